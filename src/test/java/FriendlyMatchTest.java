import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A friendly from the main menu: the first one is a lesson, skipped to the real match;
 * the walk-on skipped, the kick-off taken, a goal scored with a shot, and the clock run out to the
 * post-match screen, whose figures count the shot and whose OK records the win. Once the goal is
 * in, each period is cut to a moment.
 */
public class FriendlyMatchTest {
    @Test
    public void playsAFriendlyToThePostMatchScreenWhichRecordsIt() throws Exception {
        Phone.startToMainMenu(false);
        Phone.startFriendly();
        assertEquals(6, GameCanvas.gameMode);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the real match", 5000, () -> GameCanvas.gameMode == 0 && GameState.mode == 101);
        Phone.kickOff();

        Phone.scoreFromTheSpot();
        assertEquals(2, GameState.mode);
        assertEquals(1, GameState.eventSide);

        Phone.playUntil("the post-match screen", 60000, () -> {
            GameCanvas.timeLimit = 1;
            return GameCanvas.gameState == 2 && GameCanvas.menuState == 106;
        });
        assertEquals(2, GameCanvas.matchPeriod);
        assertEquals(1, GameState.homeTeam.score);
        assertEquals(0, GameState.awayTeam.score);
        short[][] figures = (short[][]) Phone.field("teamStats");
        assertTrue(figures[0][0] >= 1 && figures[0][1] >= 1);

        Phone.press(Phone.FIRE);
        assertEquals(101, GameCanvas.menuState);
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(GameMIDlet.midlet));
        RecordStore store = RecordStore.openRecordStore("gc2007", false);
        // Team 8's first counter is its wins.
        assertEquals(1, store.getRecord(1)[3 * 8]);
        store.closeRecordStore();
    }
}
