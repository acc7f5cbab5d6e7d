import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The knock-out. Team 4 wins its three group matches, so it heads group 1 and meets
 * group 0's runner-up in the round of 16. That match is level after 90 minutes and after extra
 * time, so the shoot-out decides it (the human scores three, the computer misses three, as in
 * ShootOutTest); the winners of the round's eight matches make up the quarter-final pairs. The
 * periods are cut short once play is under way.
 */
public class CupKnockOutTest {
    @Test
    public void aLevelKnockOutGoesToExtraTimeAndPenaltiesAndTheWinnersArePairedOn() {
        Cup.start();
        for (int round = 0; round < 3; round++) {
            Cup.record(3, 0);
            Phone.press(Phone.FIRE);
        }
        assertEquals(126, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the fixtures", 3000, () -> GameCanvas.menuState == 116);
        byte[] drawn = GameCanvas.scheduleData;
        assertEquals(4, drawn[2]);
        int[] teams = (int[]) Phone.field("matchTeams");
        assertEquals(drawn[3], teams[1]);
        assertTrue((Boolean) Phone.field("extraTimeEnabled") && (Boolean) Phone.field("penaltiesEnabled"));

        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", 20000, () -> GameCanvas.gameState == 4);
        assertEquals(0, GameCanvas.gameMode);
        Phone.press(Phone.RIGHT_SOFT);
        boolean[] periods = new boolean[5];
        Phone.playUntil("the shoot-out", 120000, () -> {
            GameCanvas.timeLimit = 1;
            if (GameCanvas.matchPeriod < 5) {
                periods[GameCanvas.matchPeriod] = true;
                GameState.homeTeam.score = 1;
                GameState.awayTeam.score = 1;
            }
            return GameCanvas.matchPeriod == 99;
        });
        assertTrue(periods[3] && periods[4]);
        Penalties.homeWinsThreeNil();
        GameCanvas.random = new Random();
        assertEquals(4, GameState.homeTeam.score);
        assertEquals(1, GameState.awayTeam.score);

        Phone.press(Phone.FIRE);
        assertEquals(115, GameCanvas.menuState);
        assertFalse((Boolean) Phone.field("isCritical"));
        byte[] records = GameCanvas.roundResults;
        for (int m = 0; m < 8; m++) {
            assertEquals(drawn[2 * m], records[m * 4]);
            assertEquals(drawn[2 * m + 1], records[m * 4 + 1]);
            assertTrue(records[m * 4 + 2] != records[m * 4 + 3]);
            assertEquals(records[m * 4 + (records[m * 4 + 2] > records[m * 4 + 3] ? 0 : 1)], drawn[16 + m]);
        }
        assertEquals(4, records[1 * 4 + 2]);
        assertEquals(4, drawn[17]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the quarter-final", 3000, () -> GameCanvas.menuState == 116);
        assertEquals(4, GameCanvas.competitionRound);
        assertEquals(drawn[16], ((int[]) Phone.field("matchTeams"))[1]);
    }
}
