/*
 * The MIDlet of the suite: it creates GameCanvas and shows it.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    static GameMIDlet midlet;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
