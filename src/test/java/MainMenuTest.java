/*
 * Checks that the main-menu cursor wraps both ways, then opens all seven entries in turn. Each
 * entry goes back with the right soft key, except the exit question, which is answered "no".
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Up and down roll the seven main-menu entries, and OK opens each entry's screen. */
public class MainMenuTest {
    /**
     * Indexed by entry, these are the menuState values each entry opens. Entries 1 and 2 share
     * 103, and only entry 2 sets endGameFlag.
     */
    private static final int[] SCREENS = {110, 103, 103, 120, 121, 119, 124};

    @Test
    public void everyEntryOpensItsScreen() {
        Phone.startToMainMenu(false);
        Phone.press(Phone.UP);
        assertEquals(6, Phone.field("menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.field("menuIndex"));
        for (int entry = 0; entry < 7; entry++) {
            while (!Phone.field("menuIndex").equals(new Integer(entry))) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertEquals("entry " + entry, SCREENS[entry], GameCanvas.menuState);
            assertEquals("entry " + entry, entry == 2, Phone.field("endGameFlag"));
            if (entry == 6) {
                // The exit question: "no" goes back.
                Phone.press(Phone.DOWN);
                Phone.press(Phone.FIRE);
            } else {
                Phone.press(Phone.RIGHT_SOFT);
            }
            assertEquals(101, GameCanvas.menuState);
        }
    }
}
