import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Main-menu entry 4 shows the controls help, and Back returns to the menu. */
public class HelpTest {
    @Test
    public void helpShowsTheKeysAndBackReturns() {
        Phone.startToMainMenu(false);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(121, GameCanvas.menuState);
        Phone.sleep(200);
        // Four lines of black text with a white outline.
        assertTrue(Phone.count(Phone.screen(), 0, 90, 240, 100, 0xFFFFFF) > 200);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameCanvas.menuState);
    }
}
