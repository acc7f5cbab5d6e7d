import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/**
 * The rules the match rests on, each set up on a friendly in progress (the home side, the human's,
 * attacks +x in the first half): the ball out of play, offside, fouls and the clock.
 */
public class RefereeTest {
    private static Unit home(int slot) {
        return GameState.homeTeam.players[slot];
    }

    private static Unit away(int slot) {
        return GameState.awayTeam.players[slot];
    }

    @BeforeClass
    public static void startMatch() {
        Phone.startOpenPlay();
    }

    /**
     * Open play in the first half, home attacking +x, with everybody on his place and the ball
     * free at the centre; the loop is paused.
     */
    @Before
    public void openPlay() {
        Phone.pause();
        GameCanvas.random = new Random();
        GameCanvas.timeLimit = 600000;
        GameCanvas.matchPeriod = 1;
        GameState.homeTeam.attacking = true;
        GameState.awayTeam.attacking = false;
        GameState.mode = 0;
        GameState.modeStep = 0;
        Unit.carrier = null;
        Unit.receiver = null;
        for (int i = 0; i < 11; i++) {
            for (int side = 0; side < 2; side++) {
                Unit unit = GameState.teams[side].players[i];
                unit.posX = unit.homeX();
                unit.posY = unit.homeY();
                unit.resetState();
                unit.snapToPosition(false);
            }
        }
        Entity.placeBall(0, 0);
    }

    /** Sends the ball from (x, y) at the given speed, last played by the unit. */
    private static void ball(int x, int y, int velX, int velY, Unit lastTouch) {
        Entity.placeBall(x, y);
        Entity.ball.velX = velX;
        Entity.ball.velY = velY;
        Entity.ball.lastTouch = lastTouch;
    }

    private static void waitForEvent() {
        Phone.resume();
        Phone.waitFor("an event", 3000, () -> GameState.mode != 0);
    }

    @Test
    public void theBallOutGivesAThrowInACornerOrAGoalKickToTheRightSide() {
        ball(20000, Entity.WIDTH - 1000, 0, 3000, home(8));
        waitForEvent();
        assertEquals(3, GameState.mode);
        assertEquals(1, GameState.eventSide);

        openPlay();
        away(0).posY = -40000;
        ball(Entity.LENGTH - 2000, 30000, 3000, 0, away(2));
        waitForEvent();
        assertEquals(5, GameState.mode);
        assertEquals(0, GameState.eventSide);

        openPlay();
        away(0).posY = -40000;
        ball(Entity.LENGTH - 2000, 30000, 3000, 0, home(9));
        waitForEvent();
        assertEquals(4, GameState.mode);
        assertEquals(1, GameState.eventSide);
        assertEquals(GameState.awayTeam.keeper, GameState.taker);
    }

    @Test
    public void aPassToAPlayerBeyondTheLastDefenderIsOffside() {
        for (int i = 1; i < 11; i++) {
            away(i).posX = 40000;
            away(i).posY = -60000 + i * 12000;
            away(i).snapToPosition(false);
        }
        home(9).posX = 100000;
        home(9).posY = 0;
        home(6).posX = 20000;
        home(6).posY = 0;
        Entity.placeBall(20000, 0);
        Unit.carrier = home(6);
        Unit.carrierTicks = 20;
        Phone.resume();
        Phone.frames(3);
        Phone.press('#');
        Phone.waitFor("an event", 5000, () -> GameState.mode != 0);
        assertEquals(6, GameState.mode);
        assertEquals(1, GameState.eventSide);
    }

    @Test
    public void aFoulGivesAFreeKickAndInTheBoxAPenalty() {
        slideFromBehind(-30000);
        assertEquals(7, GameState.mode);
        assertEquals(1, GameState.eventSide);

        openPlay();
        slideFromBehind(-110000);
        assertEquals(8, GameState.mode);
        assertEquals(1, GameState.eventSide);
    }

    /**
     * An away carrier runs at the home goal and the human's defender slides in from behind, with
     * every random draw 45: the slide misses the ball and is a foul.
     */
    private static void slideFromBehind(int x) {
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 45;
            }
        };
        Unit victim = away(2);
        victim.posX = x;
        victim.posY = 0;
        victim.direction = 7;
        Unit tackler = home(3);
        tackler.posX = x + 2000;
        tackler.posY = 0;
        Entity.placeBall(x, 0);
        Unit.carrier = victim;
        Unit.carrierTicks = 20;
        Team.select(tackler);
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed('0');
        Phone.resume();
        Phone.waitFor("an event", 3000, () -> GameState.mode != 0);
        keys.keyReleased('0');
        Phone.frames(2);
    }

    @Test
    public void aPeriodEndCallsAdvanceTurnWhichChangesEnds() {
        GameCanvas.matchPeriod = 1;
        boolean homeAttacking = GameState.homeTeam.attacking;
        int kickoff = GameState.kickoffSide;
        GameCanvas.timeLimit = 1;
        Phone.resume();
        Phone.waitFor("the period's end", 3000, () -> GameState.mode == 9);
        Phone.waitFor("endPeriod", 10000, () -> GameState.mode == 2);
        assertEquals(2, GameCanvas.matchPeriod);
        assertEquals(!homeAttacking, GameState.homeTeam.attacking);
        assertEquals(1 - kickoff, GameState.kickoffSide);
    }
}
