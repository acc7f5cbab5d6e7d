import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Runs the game as the README starts it without a window (MicroEmulator's Headless launcher with
 * the 240x320 descriptor and --rms memory), sends keys to the canvas and reads its state and
 * screen back. Each test class runs in its own JVM, so every test starts a fresh game.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    static void start() {
        Headless.main(new String[]{"--device", "240x320/device.xml", "--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        waitFor("the canvas", 10000, () -> GameMIDlet.midlet != null && GameCanvas.gameState != 16);
    }

    /** Boots to the main menu: sound on or off at the prompt, the intro skipped, 5 on the splash. */
    static void startToMainMenu(boolean sound) {
        start();
        waitFor("the sound prompt", 30000, () -> GameCanvas.gameState == 9);
        if (field("menuIndex").equals(new Integer(sound ? 1 : 0))) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the intro", 5000, () -> GameCanvas.gameState == 13);
        press(LEFT_SOFT);
        waitFor("the splash", 5000, () -> GameCanvas.gameState == 8);
        sleep(1200);
        press('5');
        waitFor("the main menu", 5000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 101);
        frames(3);
    }

    /** Waits until the game has drawn that many more frames. */
    static void frames(int count) {
        final int end = GameCanvas.stateFrameCount + count;
        waitFor("frames", 5000, () -> GameCanvas.stateFrameCount >= end);
    }

    /**
     * From the main menu, a friendly between teams 8 (home, the human's) and 4 on the first stadium,
     * up to the match itself (state 4).
     */
    static void startFriendly() {
        startMatch(1);
    }

    /** The same from main-menu entry 1 (a friendly) or 2 (a penalty shoot-out). */
    static void startMatch(int entry) {
        while (!field("menuIndex").equals(new Integer(entry))) {
            press(DOWN);
        }
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor("the match", 20000, () -> GameCanvas.gameState == 4);
    }

    /** From the main menu, a friendly as a player who has played one: the walk-on skipped, the kick-off taken. */
    static void startOpenPlay() {
        startToMainMenu(false);
        GameCanvas.matchesPlayed = 1;
        startFriendly();
        kickOff();
    }

    /** Skips the walk-on and takes the first kick-off. */
    static void kickOff() {
        press(RIGHT_SOFT);
        waitFor("the kick-off", 5000, () -> GameState.mode == 1 && GameState.modeStep == 3);
        press('5');
        waitFor("open play", 3000, () -> GameState.mode == 0);
    }

    /**
     * Our forward at the penalty spot with the ball and the keeper strayed to one post: 0 held
     * charges the shot and freezes the aim, which is set at the far corner, and the goal is in.
     */
    static void scoreFromTheSpot() {
        pause();
        Unit forward = GameState.homeTeam.players[9];
        forward.posX = Entity.PENALTY_SPOT - 4000;
        forward.posY = 0;
        forward.direction = 3;
        Unit.carrier = forward;
        Unit.carrierTicks = 20;
        GameState.awayTeam.keeper.posY = -Entity.GOAL_WIDTH;
        for (int i = 1; i < 11; i++) {
            GameState.awayTeam.players[i].posX = -20000;
        }
        resume();
        frames(3);
        if (Unit.selectedUnit != forward) {
            fail("the forward is not under control");
        }
        int goals = GameState.homeTeam.score;
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed('0');
        frames(26);
        GameCanvas.barOffset = 47;
        frames(2);
        keys.keyReleased('0');
        waitFor("the goal", 5000, () -> GameState.homeTeam.score == goals + 1);
    }

    /** Waits as a player who only passes: 5 whenever he has the ball or a restart waits for him. */
    static void playUntil(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            boolean restart = GameState.mode >= 1 && GameState.mode <= 7 && GameState.modeStep >= 3
                    && GameState.taker != null && GameState.taker.team.controlType == 0;
            if (GameCanvas.gameState == 4 && (restart || GameState.mode == 0 && Unit.carrier != null && Unit.carrier == Unit.selectedUnit)) {
                press('5');
            } else if (GameCanvas.gameState == 2 && GameCanvas.menuState == 50) {
                press(LEFT_SOFT);
            }
            sleep(100);
        }
    }

    /** Holds the key for a few frames, then lets it go. */
    static void press(int keyCode) {
        hold(keyCode, 250);
        sleep(200);
    }

    static void hold(int keyCode, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(millis);
        display.keyReleased(keyCode);
    }

    /** Stops the frame loop, as hiding the canvas does, so a test can set up the pitch. */
    static void pause() {
        set("paused", Boolean.TRUE);
        sleep(300);
    }

    static void resume() {
        set("paused", Boolean.FALSE);
    }

    static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** The last frame the phone showed, as 240x320 RGB values. */
    static int[] screen() {
        try {
            Field context = Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            DisplayComponent display = ((org.microemu.EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
            BufferedImage image = (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) display).getDisplayImage()).getImage();
            return image.getRGB(0, 0, 240, 320, null, 0, 240);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many pixels of the rectangle have the colour (RGB). */
    static int count(int[] screen, int x, int y, int width, int height, int rgb) {
        int n = 0;
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                if ((screen[row * 240 + col] & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A static field of GameCanvas, private ones included. */
    static Object field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
