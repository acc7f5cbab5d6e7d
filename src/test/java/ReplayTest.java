import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A goal in a friendly is followed by its replay. It plays on its own to the end (the bar
 * fills), 4 held steps back and 6 held steps forward, and "Пропустить" goes back to the match for
 * the kick-off.
 */
public class ReplayTest {
    /** The replay's progress bar: how many pixels of its 68 are filled. */
    private static int bar() {
        return Phone.count(Phone.screen(), 92, 284, 68, 1, 0xf37300);
    }

    @Test
    public void aGoalIsReplayedSteppedThroughAndLeftForTheKickOff() {
        Phone.startToMainMenu(false);
        Phone.startFriendly();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the real match", 5000, () -> GameCanvas.gameMode == 0 && GameState.mode == 101);
        Phone.kickOff();

        Phone.scoreFromTheSpot();

        Phone.waitFor("the replay", 5000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 50);
        Phone.waitFor("the replay's end", 15000, () -> bar() == 68);
        Phone.hold('4', 600);
        int back = bar();
        assertTrue(back < 60);
        Phone.hold('6', 300);
        assertTrue(bar() > back);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(2, GameState.mode);
        assertEquals(1, GameState.eventSide);
        Phone.playUntil("the kick-off", 10000, () -> GameState.mode == 0);
        assertTrue(Math.abs(Entity.ball.posX) < 20000);
        assertEquals(1, GameState.homeTeam.score);
        assertEquals(0, GameState.awayTeam.score);
    }
}
