import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Main-menu entry 5 shows the credits, and Back returns to the menu. */
public class CreditsTest {
    @Test
    public void creditsShowAndBackReturns() {
        Phone.startToMainMenu(false);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(119, GameCanvas.menuState);
        Phone.sleep(200);
        // Nine lines of black text with a white outline, from y 64 to 224.
        assertTrue(Phone.count(Phone.screen(), 0, 50, 240, 180, 0xFFFFFF) > 400);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameCanvas.menuState);
    }
}
