/*
 * The suite's MIDlet: the first start creates GameCanvas and shows it, later starts show it again.
 * GameCanvas.run calls destroyApp once the game has been quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    static GameMIDlet midlet;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
