import java.util.Random;

import static org.junit.Assert.assertEquals;

/** Takes the shoot-out's kicks as the human: his kicks and his dives, with the random draws at 2. */
final class Penalties {
    private Penalties() {
    }

    /**
     * One kick: the home side's scores when homeScores (aimed right, the keeper dives left), the
     * away side's is saved unless awayScores (the dive is to the right, where it is aimed).
     */
    static void take(boolean homeScores, boolean awayScores) {
        Phone.waitFor("a kick", 10000, () -> GameState.mode == 8 && GameState.modeStep == 3);
        int shots = GameState.shotCount;
        if (GameState.eventSide == 0) {
            Phone.press(homeScores ? Phone.RIGHT : Phone.LEFT);
            Phone.press('0');
        } else {
            Phone.press(awayScores ? Phone.LEFT : Phone.RIGHT);
        }
        Phone.waitFor("the kick", 10000, () -> GameState.shotCount != shots);
        assertEquals(shots + 1, GameState.shotCount);
    }

    /** From the first kick to the post-match screen: the home side scores three, the away side misses three. */
    static void homeWinsThreeNil() {
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 2;
            }
        };
        for (int kick = 0; kick < 6; kick++) {
            take(true, false);
        }
        Phone.waitFor("the post-match screen", 15000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 106);
    }
}
