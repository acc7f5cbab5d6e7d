import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the replay rests on, each on a friendly in progress (the home side, the human's,
 * attacks +x): open play is recorded and played back frame by frame in order, both ways; leaving
 * the replay resumes the kick-off, and a penalty's goal goes to the kick-off with no replay.
 */
public class ReplayRulesTest {
    @BeforeClass
    public static void startMatch() {
        Phone.startOpenPlay();
    }

    /** Open play, the loop paused, with everybody far from the +x goal and the ball free. */
    @Before
    public void openPlay() {
        Phone.playUntil("open play", 15000, () -> GameState.mode == 0);
        Phone.pause();
        GameCanvas.random = new Random();
        GameCanvas.timeLimit = 600000;
        Unit.carrier = null;
        for (int i = 0; i < 11; i++) {
            for (int side = 0; side < 2; side++) {
                Unit unit = GameState.teams[side].players[i];
                unit.posX = -Entity.LENGTH / 2;
                unit.snapToPosition(false);
            }
        }
    }

    /** The ball rolls into the +x goal from 50000 out, last played by our forward. */
    private static void rollIntoTheGoal() {
        int goals = GameState.homeTeam.score;
        Entity.placeBall(Entity.LENGTH - 50000, 0);
        Entity.ball.velX = 3500;
        Entity.ball.lastTouch = GameState.homeTeam.players[9];
        Phone.resume();
        Phone.waitFor("the goal", 5000, () -> GameState.homeTeam.score == goals + 1);
    }

    /**
     * Where the packet just played back drew the ball: on the screen, and the camera it was
     * recorded with.
     */
    private static int[] ballDrawn() {
        short[] packet = GameCanvas.packetBuf;
        for (int i = 3; i < GameCanvas.packetLength - 1; i += 4) {
            if (packet[i] >> 8 == Entity.ball.model.index) {
                return new int[]{packet[i + 1] >> 1, packet[i + 2] >> 1, packet[1], packet[2]};
            }
        }
        return null;
    }

    private static void step(int key) {
        int position = GameCanvas.replayPosition;
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(key);
        Phone.waitFor("a step", 2000, () -> GameCanvas.replayPosition != position);
        keys.keyReleased(key);
        Phone.frames(2);
    }

    @Test
    public void theRecordedFramesPlayBackInOrderBothWays() {
        // The jar's art is blank: every frame of the ball's becomes one 4x4 red square instead.
        int slot = Entity.ball.model.slot;
        short[] rows = Sprite.frameStarts[slot];
        for (int frame = 0; frame < rows.length; frame++) {
            rows[frame] = (short) (4 * frame);
        }
        Sprite.frameParts[slot] = new short[4 * rows.length];
        Sprite.moduleRects[slot] = new short[]{0, 0, 4, 4};
        int[] red = new int[16];
        Arrays.fill(red, 0xFF0000);
        Model.images[Entity.ball.model.image] = Image.createRGBImage(red, 4, 4, false);

        rollIntoTheGoal();
        Phone.waitFor("the replay", 5000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 50);
        Phone.press('5');
        assertFalse(GameCanvas.replayAutoPlay);
        List<int[]> forward = new ArrayList<>();
        while (GameCanvas.replayPosition != GameCanvas.replayEnd) {
            step('6');
            int[] ball = ballDrawn();
            forward.add(ball);
            if (ball[0] >= 4 && ball[0] < 236) {
                assertTrue(Phone.count(Phone.screen(), ball[0] - 4, ball[1], 8, 4, 0xFF0000) > 0);
            }
        }
        // The roll, frame after frame nearer the goal, up to the last one before it went in.
        int n = forward.size();
        assertTrue(n > 10);
        for (int i = n - 10; i < n; i++) {
            assertTrue(forward.get(i)[0] + forward.get(i)[2] > forward.get(i - 1)[0] + forward.get(i - 1)[2]);
        }
        GameCanvas.projectToScreen(Entity.LENGTH, 0, 0);
        assertEquals(GameCanvas.screenX, forward.get(n - 1)[0] + forward.get(n - 1)[2], 40);

        for (int i = n - 1; i >= 0; i--) {
            step('4');
            assertArrayEquals(forward.get(i), ballDrawn());
        }
    }

    @Test
    public void leavingTheReplayResumesTheKickOffAndAPenaltyGoalHasNone() {
        rollIntoTheGoal();
        assertEquals(4, GameCanvas.gameState);
        Phone.waitFor("the replay", 5000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 50);
        assertEquals(0, GameState.modeStep);
        Phone.waitFor("the replay's end", 15000, () -> GameCanvas.replayPosition == GameCanvas.replayEnd);
        Phone.press('5');
        assertTrue(GameState.replayDone);
        assertEquals(4, GameCanvas.gameState);
        Phone.waitFor("the kick-off", 10000, () -> GameState.mode == 0);
        assertTrue(Math.abs(Entity.ball.posX) < 20000);

        // A penalty to us: aimed right, the computer's keeper dives left with every draw at 2.
        openPlay();
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 2;
            }
        };
        int goals = GameState.homeTeam.score;
        GameState.startEvent(8, 0, Entity.PENALTY_SPOT, 0);
        Phone.resume();
        Phone.waitFor("the penalty", 10000, () -> GameState.mode == 8 && GameState.modeStep == 3);
        Phone.press(Phone.RIGHT);
        Phone.press('0');
        Phone.waitFor("the goal", 5000, () -> GameState.homeTeam.score == goals + 1);
        Phone.waitFor("the kick-off", 10000, () -> GameState.mode == 2 && GameState.modeStep == 3);
        assertEquals(4, GameCanvas.gameState);
    }
}
