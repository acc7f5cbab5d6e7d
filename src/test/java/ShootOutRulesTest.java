import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shoot-out's rules: the sides take turns with a new kicker each, every kick goes on the
 * tally, and it ends after five kicks each, or in sudden death once a round is not level.
 */
public class ShootOutRulesTest {
    @BeforeClass
    public static void boot() {
        Phone.startToMainMenu(false);
    }

    @Before
    public void startShootOut() {
        Phone.startMatch(2);
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 2;
            }
        };
    }

    @After
    public void backToTheMenu() {
        Phone.waitFor("the post-match screen", 15000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 106);
        // The match loader draws distinct random kits, so the draws are random again.
        GameCanvas.random = new Random();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", 5000, () -> GameCanvas.menuState == 101);
        Phone.frames(3);
    }

    @Test
    public void theSidesTakeTurnsAndLevelAfterFiveGoesToSuddenDeath() {
        for (int kick = 0; kick < 12; kick++) {
            Phone.waitFor("a kick", 10000, () -> GameState.mode == 8 && GameState.modeStep == 3);
            int side = kick % 2;
            assertEquals(side, GameState.eventSide);
            assertTrue(GameState.taker == GameState.teams[side].players[10 - kick / 2]);
            // Both sides score in the first five rounds; in the sixth only home does.
            Penalties.take(true, kick < 10);
            assertEquals(kick + 1 < 12 ? 8 : 9, GameState.mode);
            assertEquals(kick / 2 < 5 || side == 0 ? true : kick < 10, GameState.shotHit[kick % 10]);
        }
        assertEquals(6, GameState.homeTeam.score);
        assertEquals(5, GameState.awayTeam.score);
    }

    @Test
    public void withoutAnEarlyDecisionItEndsAfterFiveKicksEach() {
        // Home: four goals and a miss; away: three goals and two misses.
        boolean[] home = {true, true, true, true, false};
        boolean[] away = {true, true, true, false, false};
        for (int round = 0; round < 5; round++) {
            Penalties.take(home[round], false);
            Penalties.take(true, away[round]);
            assertEquals(round < 4 ? 8 : 9, GameState.mode);
        }
        assertEquals(10, GameState.shotCount);
        assertEquals(4, GameState.homeTeam.score);
        assertEquals(3, GameState.awayTeam.score);
    }
}
