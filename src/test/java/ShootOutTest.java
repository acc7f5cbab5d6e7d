import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Main-menu entry 2 goes straight to a shoot-out. The human kicks for the home side (arrows
 * to aim, 0 to shoot) and dives in goal for it; every random draw is 2, so the computer's keeper
 * dives left and its kicker aims right. Home scores three, away misses three, and the shoot-out is
 * over early, on to the post-match screen.
 */
public class ShootOutTest {
    @Test
    public void scoresAndSavesUntilTheShootOutIsDecided() {
        Phone.startToMainMenu(false);
        Phone.startMatch(2);
        Penalties.homeWinsThreeNil();
        assertEquals(99, GameCanvas.matchPeriod);
        assertEquals(3, GameState.homeTeam.score);
        assertEquals(0, GameState.awayTeam.score);
        assertEquals(6, GameState.shotCount);
        for (int kick = 0; kick < 6; kick++) {
            assertEquals(kick % 2 == 0, GameState.shotHit[kick]);
        }
        assertTrue(GameState.lastKicker == GameState.awayTeam.players[8]);
    }
}
