import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new player's first friendly is the training. Its steps come in order, each paused with
 * its text; a step done right is answered "Правильно" (168) and the next begins, one not done in
 * time "Ещё раз" (167) and it begins again. After the last, the congratulations (169) lead on to
 * the real match.
 */
public class TrainingTest {
    @Test
    public void theFirstFriendlyRunsTheLessonsToTheRealMatch() {
        Phone.startToMainMenu(false);
        Phone.startFriendly();
        assertEquals(6, GameCanvas.gameMode);
        read(158);
        read(161);
        // Moving: the arrow kicks off and, held, runs.
        Phone.hold(Phone.RIGHT, 2000);
        read(168);
        read(162);
        // The sprint is not tried (the player only passes): the step repeats.
        Phone.playUntil("lesson text 167", 40000, () -> GameState.paused && GameState.lessonText == 167);
        read(167);
        read(162);
        Phone.press('5');
        Phone.waitFor("open play", 5000, () -> GameState.mode == 0);
        Phone.hold(Phone.RIGHT, 100);
        Phone.frames(1);
        Phone.hold(Phone.RIGHT, 500);
        read(168);
        read(170);
        read(163);
        Phone.press('5');
        act(163, 0, '5', 250);
        read(164);
        read(171);
        Phone.press('5');
        act(171, 0, '0', 800);
        // Defending: the other side kicks off and has the ball.
        read(165);
        act(165, 1, '5', 250);
        read(166);
        act(166, 1, '0', 250);
        read(169);
        Phone.waitFor("the real match", 5000, () -> GameCanvas.gameMode == 0 && GameState.mode == 101);
        assertTrue(GameCanvas.matchesPlayed > 0);
    }

    /** Waits for the lesson to pause with the text, then reads it away with 5. */
    static void read(int text) {
        text(text, 20000);
        Phone.waitFor("the text to be readable", 2000, () -> GameCanvas.tickCount > GameState.resumeTick + 1);
        Phone.press('5');
        Phone.waitFor("play to go on", 2000, () -> !GameState.paused || GameState.lessonText != text);
    }

    /**
     * With the ball at the side, the step's key is held; the step is done, or, the ball lost to the
     * other side first, "Ещё раз" and the step begins again at its kick-off, up to three tries.
     */
    static void act(int text, int side, int key, long millis) {
        for (int tries = 1; ; tries++) {
            waitForTheBall(side);
            Phone.hold(key, millis);
            Phone.waitFor("the answer", 20000, () -> GameState.paused && (GameState.lessonText == 168 || GameState.lessonText == 167));
            if (GameState.lessonText == 168 || tries == 3) {
                read(168);
                return;
            }
            read(167);
            read(text);
            if (side == 0) {
                Phone.press('5');
            }
        }
    }

    static void text(int text, long millis) {
        Phone.waitFor("lesson text " + text, millis, () -> GameState.paused && GameState.lessonText == text);
    }

    /** Waits until side 0 (the human's, under his control) or side 1 has the ball in open play. */
    static void waitForTheBall(int side) {
        Phone.waitFor("the ball for side " + side, 15000, () -> GameState.mode == 0 && Unit.carrier != null
                && Unit.carrier.team == GameState.teams[side] && (side == 1 || Unit.carrier == Unit.selectedUnit));
    }
}
