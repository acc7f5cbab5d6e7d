import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The group stage. Every round the other matches are played from the ratings; the tables add
 * up each team's results (3 points a win, 1 a draw, goal difference), every group plays its round
 * robin, and after the third round each group's top two by points, then goal difference, go
 * through, the runners-up of neighbouring groups crossed. The player's team 4 loses every match,
 * so the cup ends for it with "Игра окончена".
 */
public class CupGroupsTest {
    @Test
    public void tablesAddUpTheResultsAndTheTopTwoGoThrough() {
        Cup.start();
        // The player's matches end 0:2, 1:3 and 2:4.
        int[][] expected = new int[32][5];
        boolean[][] met = new boolean[32][32];
        for (int round = 0; round < 3; round++) {
            Cup.record(round, round + 2);
            byte[] records = GameCanvas.roundResults;
            for (int m = 0; m < 16; m++) {
                int a = records[m * 4];
                int b = records[m * 4 + 1];
                assertEquals(a >> 2, b >> 2);
                assertTrue(!met[a][b]);
                met[a][b] = met[b][a] = true;
                tally(expected[a], records[m * 4 + 2], records[m * 4 + 3]);
                tally(expected[b], records[m * 4 + 3], records[m * 4 + 2]);
            }
            assertEquals(-2 * (round + 1), expected[4][4]);
            for (int team = 0; team < 32; team++) {
                byte[] row = GameCanvas.teamStandings[team];
                assertEquals("points of " + team, expected[team][0], row[1]);
                assertEquals(expected[team][1], row[2]);
                assertEquals(expected[team][2], row[3]);
                assertEquals(expected[team][3], row[4]);
                assertEquals("goal difference of " + team, expected[team][4], (short) (row[5] << 8 | row[6] & 255));
            }
            Phone.press(Phone.FIRE);
        }
        assertEquals(3, GameCanvas.competitionRound);
        assertEquals(0, expected[4][0]);

        // Group g's winner and runner-up, by points and then goal difference.
        int[][] top = new int[8][];
        for (int g = 0; g < 8; g++) {
            int[] order = {4 * g, 4 * g + 1, 4 * g + 2, 4 * g + 3};
            for (int i = 0; i < 4; i++) {
                for (int j = i + 1; j < 4; j++) {
                    if (rank(expected[order[j]]) > rank(expected[order[i]])) {
                        int t = order[i];
                        order[i] = order[j];
                        order[j] = t;
                    }
                }
            }
            top[g] = order;
        }
        byte[] drawn = GameCanvas.scheduleData;
        for (int pair = 0; pair < 4; pair++) {
            int a = 2 * pair;
            int b = a + 1;
            // (A winner, B runner-up) and (B winner, A runner-up); a tie may pick either side.
            int[] places = {a, 0, b, 1, b, 0, a, 1};
            for (int k = 0; k < 4; k++) {
                int slot = drawn[pair * 4 + k];
                assertEquals(places[k * 2], slot >> 2);
                assertEquals(rank(expected[top[places[k * 2]][places[k * 2 + 1]]]), rank(expected[slot]));
            }
        }
        assertTrue((Boolean) Phone.field("isCritical"));
        assertEquals(126, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        assertEquals(112, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        assertEquals(101, GameCanvas.menuState);
    }

    /** Points, wins, draws, losses and goal difference. */
    private static void tally(int[] row, int scored, int conceded) {
        assertTrue(scored >= 0 && conceded >= 0);
        row[0] += scored > conceded ? 3 : scored == conceded ? 1 : 0;
        row[scored > conceded ? 1 : scored == conceded ? 2 : 3]++;
        row[4] += scored - conceded;
    }

    private static int rank(int[] row) {
        return row[0] * 1000 + row[4];
    }
}
