import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Once the first friendly's welcome is read, the left soft key leaves the lesson for the
 * training menu 131, which starts the attacking lesson, the defending one and practice, and the
 * left soft key leaves a lesson started there for it again. Practice has no clock and lines the
 * home side up from its start position.
 */
public class TrainingMenuTest {
    @Test
    public void theTrainingMenuStartsEachLessonAndPractice() {
        Phone.startToMainMenu(false);
        Phone.startFriendly();
        TrainingTest.read(158);
        TrainingTest.text(161, 20000);
        leave();

        choose(1);
        assertEquals(6, GameCanvas.gameMode);
        assertEquals(1, GameState.opponentLevel);
        TrainingTest.text(165, 20000);
        leave();

        choose(0);
        assertEquals(0, GameState.opponentLevel);
        TrainingTest.text(161, 20000);
        leave();

        choose(2);
        assertEquals(2, GameCanvas.gameMode);
        Phone.waitFor("the kick-off", 20000, () -> GameState.mode == 2 && GameState.modeStep == 3);
        Unit back = GameState.homeTeam.players[1];
        assertEquals(Math.min(back.homeX(), -3000) + GameCanvas.startX * 2575, back.targetX);
        Phone.press('5');
        Phone.waitFor("open play", 5000, () -> GameState.mode == 0);
        Phone.frames(40);
        assertFalse(GameState.paused);
        assertEquals(0, GameCanvas.clockMinutes * 60 + GameCanvas.clockSeconds);
    }

    private static void leave() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the training menu", 10000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 131);
        Phone.frames(3);
    }

    private static void choose(int entry) {
        while (!Phone.field("menuIndex").equals(new Integer(entry))) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", 20000, () -> GameCanvas.gameState == 4);
    }
}
