/*
 * Opens the in-match menu during a friendly and checks each of its paths with real key presses:
 * resume, settings, the quit-game question and quitting the match. After each step it reads
 * GameCanvas.gameState and menuState, and it reads radarEnabled and endMode through Phone's
 * reflection. Each menu move starts from wherever the previous step left the cursor.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The left soft key opens the in-match menu over the match: it resumes, opens the settings
 * (the radar is switched off there), asks before quitting the game, and quits the match.
 */
public class InMatchMenuTest {
    /**
     * These are the RGB values of the home and away radar dots, matched against the low 24 bits of
     * each pixel by Phone.count.
     */
    private static final int HOME_DOT = 11418623;
    private static final int AWAY_DOT = 16187136;

    @Test
    public void resumesSetsTheRadarAndQuitsTheMatch() {
        Phone.startOpenPlay();
        Phone.frames(3);
        // The radar shows both teams.
        int[] screen = Phone.screen();
        assertTrue(Phone.count(screen, 123, 228, 105, 68, HOME_DOT) > 0 && Phone.count(screen, 123, 228, 105, 68, AWAY_DOT) > 0);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(3, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameCanvas.gameState);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(120, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.field("radarEnabled"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", 3000, () -> GameCanvas.gameState == 4);
        Phone.frames(3);
        // Only the home colour is counted here: zero home dots in the radar's 105x68 rectangle
        // shows the radar is no longer drawn.
        assertEquals(0, Phone.count(Phone.screen(), 123, 228, 105, 68, HOME_DOT));

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // endMode tells the quit questions apart: 1 here, and 0 for the entry two steps further
        // up, which returns to the main menu.
        assertEquals(124, GameCanvas.menuState);
        assertEquals(1, Phone.field("endMode"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.menuState);

        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(124, GameCanvas.menuState);
        assertEquals(0, Phone.field("endMode"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", 10000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 101);
    }
}
