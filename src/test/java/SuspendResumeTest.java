/*
 * Observes pause and resume from outside, through private fields read with Phone.field and the
 * public frame counter; music is judged by whether the player object exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Hiding the canvas pauses the loop and stops the music; showing it resumes both. */
public class SuspendResumeTest {
    @Test
    public void hideAndShowPauseAndResumeLoopAndMusic() {
        Phone.startToMainMenu(true);
        assertNotNull(Phone.field("musicPlayer"));
        Display display = Display.getDisplay(GameMIDlet.midlet);
        Displayable canvas = display.getCurrent();

        // Putting any other screen on the display hides the canvas.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the canvas to be hidden", 3000, () -> Boolean.TRUE.equals(Phone.field("paused")));
        assertNull(Phone.field("musicPlayer"));
        // The 300 ms settle lets a frame already under way finish before the count is taken, so
        // the following 500 ms with an unchanged count shows the loop has stopped.
        Phone.sleep(300);
        int frames = GameCanvas.stateFrameCount;
        Phone.sleep(500);
        assertEquals(frames, GameCanvas.stateFrameCount);

        // Showing the same canvas object saved before hiding it brings the game back.
        display.setCurrent(canvas);
        Phone.waitFor("the music to restart", 3000, () -> Phone.field("musicPlayer") != null);
        assertEquals(Boolean.FALSE, Phone.field("paused"));
        Phone.waitFor("frames to run", 3000, () -> GameCanvas.stateFrameCount > frames);
    }
}
