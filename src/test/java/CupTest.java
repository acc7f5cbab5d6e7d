import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Main-menu entry 0 starts a new cup with team 4, the first group match (a lesson,
 * skipped to the real match) is won 2:1 and recorded; the player leaves for the main menu, the
 * game starts again with the cup's memory fresh and the record stores kept, the settings come
 * back as saved, and "continue" resumes the cup at the second round with the same tables. The
 * match is cut short as the settings' length would, once play is under way.
 */
public class CupTest {
    @Test
    public void startsACupPlaysAGroupMatchAndContinuesItAfterARestart() {
        Phone.startToMainMenu(false);
        // The settings as the player left them: radar off, the longest match.
        Phone.set("radarEnabled", Boolean.FALSE);
        Phone.set("matchLengthIndex", 2);
        Phone.press(Phone.FIRE);
        assertEquals(110, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        assertEquals(103, GameCanvas.menuState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the group tables", 3000, () -> GameCanvas.menuState == 114);
        // Team 4 meets 5 in its group's first round; both come with their /db.bin levels.
        assertArrayEquals(new int[]{4, 5}, (int[]) Phone.field("matchTeams"));
        assertEquals(4, GameState.homeTeam.level);
        assertEquals(2, GameState.awayTeam.level);
        Phone.press(Phone.FIRE);
        assertEquals(116, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        // The second kit pairing: team 4's away kit against team 5's home kit.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(118, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", 20000, () -> GameCanvas.gameState == 4);
        assertEquals(9, GameState.homeTeam.colorIndex);
        assertEquals(10, GameState.awayTeam.colorIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the real match", 5000, () -> GameCanvas.gameMode == 0 && GameState.mode == 101);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.playUntil("the post-match screen", 60000, () -> {
            GameCanvas.timeLimit = 1;
            GameState.homeTeam.score = 2;
            GameState.awayTeam.score = 1;
            return GameCanvas.gameState == 2 && GameCanvas.menuState == 106;
        });
        Phone.press(Phone.FIRE);
        assertEquals(115, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the next round's tables", 3000, () -> GameCanvas.menuState == 114);
        assertEquals(1, GameCanvas.competitionRound);
        // Points, wins, draws, losses and goal difference of both sides.
        assertArrayEquals(new byte[]{3, 1, 0, 0, 0, 1}, Arrays.copyOfRange(GameCanvas.teamStandings[4], 1, 7));
        assertArrayEquals(new byte[]{0, 0, 0, 1, -1, -1}, Arrays.copyOfRange(GameCanvas.teamStandings[5], 1, 7));
        byte[][] tables = new byte[32][];
        for (int i = 0; i < 32; i++) {
            tables[i] = GameCanvas.teamStandings[i].clone();
        }
        byte[] results = GameCanvas.roundResults.clone();

        // Leave, and start again: what a new start has in memory, the record stores kept.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameCanvas.menuState);
        Phone.pause();
        GameCanvas.teamStandings = new byte[32][7];
        GameCanvas.roundResults = new byte[64];
        GameCanvas.competitionRound = 0;
        GameCanvas.playerSlot = 0;
        GameCanvas.teamCount = 0;
        GameCanvas.nextScreen = 101;
        Phone.set("matchTeams", new int[2]);
        GameState.homeTeam.level = 0;
        Phone.set("radarEnabled", Boolean.TRUE);
        Phone.set("matchLengthIndex", 1);
        GameCanvas.setGameState(1);
        Phone.resume();
        Phone.waitFor("the main menu", 20000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 101);
        // The settings come back from gc2007, saved after the match.
        assertEquals(Boolean.FALSE, Phone.field("radarEnabled"));
        assertEquals(2, Phone.field("matchLengthIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(110, GameCanvas.menuState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the group tables", 3000, () -> GameCanvas.menuState == 114);
        assertEquals(1, GameCanvas.competitionRound);
        for (int i = 0; i < 32; i++) {
            assertArrayEquals(tables[i], GameCanvas.teamStandings[i]);
        }
        assertArrayEquals(results, GameCanvas.roundResults);
        assertArrayEquals(new int[]{4, 6}, (int[]) Phone.field("matchTeams"));
        assertEquals(4, GameState.homeTeam.level);
    }
}
