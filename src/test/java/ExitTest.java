/*
 * Opens the exit question twice through the simulated phone: the "no" answer must bring back the
 * main menu, and the "yes" answer must clear the MIDlet reference and stop the running flag.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Main-menu entry 6 asks; "no" goes back, "yes" destroys the MIDlet. */
public class ExitTest {
    @Test
    public void noReturnsAndYesDestroysTheMidlet() {
        Phone.startToMainMenu(false);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(124, GameCanvas.menuState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(101, GameCanvas.menuState);

        // The cursor still rests on the exit entry, so FIRE asks again, opening at index 0, "yes".
        Phone.press(Phone.FIRE);
        assertEquals(124, GameCanvas.menuState);
        assertEquals(0, Phone.field("menuIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to be destroyed", 3000, () -> GameMIDlet.midlet == null);
        assertEquals(Boolean.FALSE, Phone.field("running"));
    }
}
