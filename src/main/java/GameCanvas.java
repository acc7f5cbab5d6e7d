/*
 * Draws the match HUD on a 240×320 full-screen MIDP canvas and holds the program's shared static
 * state. Fields for menus, saves, fixtures, cameras, sprites, match clock and effects are all
 * static and get their starting values in one static initializer. projectToScreen maps pitch
 * coordinates to screen pixels through a fixed-point oblique projection and leaves the result in
 * screenX/screenY, which drawing code reads right after each call. drawHud is the per-frame entry:
 * it picks what to draw from GameState.mode, modeStep and modeTimer plus gameMode and matchType,
 * then calls the banner, scoreboard and text helpers, which all paint into screenGraphics.
 * Entity.ballEntity serves as a shared stamp for markers and shot icons, so each use overwrites
 * its animation and offset.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share one state; the drawing helpers below are static
 * too and read GameState, Entity and Unit directly instead of taking parameters.
 */
public final class GameCanvas extends Canvas implements Runnable, LocalizedStrings {

    // Member variables
    static byte[] loadedBytes;
    /**
     * Output registers, not positions: projectToScreen writes pixel coordinates here, and
     * screenToWorld writes world coordinates divided by 256 into the same two fields, so read them
     * immediately after the call.
     */
    static int screenX;
    static int screenY;
    /**
     * Read by pickForScreenSize: 0 selects the small value, 2 the large one, any other value the
     * medium one.
     */
    static int screenSizeClass;
    static int startupStage = 0;
    static final byte[] stepValues = {3, 5, 7, 10, 20};
    static int timeoutMillis = 30000;
    static boolean optionFlag = true;
    static boolean settingFlag = true;
    static boolean featureFlag = true;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static Image backgroundImage;
    static Image overlayImage;
    static Image splashImage;
    static Sprite mainSprite;
    static Camera mainCamera;
    /**
     * drawHud sets this to false each frame before its mode switch; the default branch, and mode 9
     * on its first tick, turn it back on, and it then decides whether the marker and scoreboard
     * are drawn.
     */
    private static boolean drawDefaultHud = true;
    /**
     * Text id drawn in the mode 9 panel once its slide has settled.
     */
    public static int menuTextId = 145;
    public static boolean paused;
    private static boolean firstFrame;
    public static boolean redrawNeeded;
    private static boolean initPending;
    static byte[][] tileRows;
    public static int selectedIndex;
    public static boolean inputEnabled;
    public static int maxItems;
    public static boolean busy;
    static short[] pathBuffer;
    static int pathLength;
    static int pathStart;
    static int pathEnd;
    static boolean pathValid;
    static short[] positionTable;
    static int positionCount;
    static boolean positionsDirty;
    static boolean keyLocked;
    static int keyRepeat;
    static boolean keyHeld;
    private static long[] keyPressTimes;
    private static long[] keyReleaseTimes;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int lastKey;
    static int gameMode;
    static int nextMode;
    static int previousMode;
    static boolean modeChanged;
    static Random random;
    static int frameBudget;
    static int elapsedTime;
    static byte[] saveData;
    static int statCount;
    static int statFirst;
    static int statSecond;
    static int statThird;
    static int statFourth;
    static int statFifth;
    static int statSixth;
    static int statSeventh;
    static int statEighth;
    static int statNinth;
    static int statTenth;
    static short[][] teamStats;
    static byte[] scratchBytes;
    static String[] teamNames;
    static byte[] teamIds;
    static String[][] playerNames;
    static String[] menuLabels;
    static byte[][] teamTactics;
    static byte[] pitchBytes;
    static byte[] teamSlots;
    private static final short[] fadeTable;
    private static boolean soundOn;
    private static Player player;
    private static int currentTrack;
    static byte[][] soundData;
    static boolean volumeSupported;
    static VolumeControl volumeControl;
    static byte[][] trackData;
    static final byte[] playerAttributes;
    static byte difficulty;
    static boolean loaded;
    static byte[] slotFlags;
    static int slotCount;
    static byte[][] teamRatings;
    static byte[] teamOrder;
    static final byte[] roundOffsets;
    static final short[] bitMasks;
    static byte[] alternateKits;
    static int cupRound;
    static int cupStage;
    static int cupTeam;
    static byte[] fixtures;
    static int fixtureIndex;
    static byte fixtureRound;
    static boolean fixturesReady;
    static int leaguePosition;
    static int leaguePoints;
    /**
     * When 0 the banner uses a team's kit frame directly; otherwise it uses 64 plus that kit's
     * entry in alternateKits.
     */
    static int kitStyle;
    static int seasonWeek;
    static RecordStore recordStore;
    static byte[] recordBytes;
    static byte[][] records;
    static int recordIndex;
    static int recordSize;
    static int recordCount;
    static byte[] saveBuffer;
    static byte[] backupBuffer;
    static byte[] settingsBytes;
    static byte[] profileBytes;
    static byte profileVersion;
    static byte saveVersion;
    static boolean saveRequested;
    static boolean loadRequested;
    private static boolean firstRun;
    public static long startTime;
    public static long lastFrameTime;
    static int lineHeight;
    public static int menuState;
    public static int menuSelection;
    public static boolean menuVisible;
    private static Graphics screenGraphics;
    public static boolean keysBlocked;
    static boolean pendingRepaint;
    private static long lastTick;
    public static String[] texts;
    public static Camera menuCamera;
    public static Camera pitchCamera;
    public static Camera playerCamera;
    public static Camera goalCamera;
    public static Camera effectCamera;
    public static Sprite menuSprite;
    public static Sprite iconSprite;
    public static Sprite kitSprite;
    public static Sprite bottomBar;
    public static Sprite numberSprite;
    public static Image logoImage;
    static String statusText;
    static Camera crowdCamera;
    static Sprite crowdSprite;
    static Sprite boardSprite;
    static Camera boardCamera;
    static Sprite netSprite;
    static Camera netCamera;
    static Sprite cornerFlagSprite;
    static Camera flagCamera;
    static Sprite refereeSprite;
    static Camera refereeCamera;
    static Sprite[] homeSprites;
    static Sprite[] awaySprites;
    static Sprite keeperSprite;
    static Sprite shadowSprite;
    static Camera shadowCamera;
    static Camera keeperCamera;
    static Sprite ballSprite;
    static Sprite arrowSprite;
    static Sprite markerSprite;
    static Image pitchImage;
    static Graphics pitchGraphics;
    static int[] pitchPalette;
    static int[][] pitchPalettes;
    private static short[] pitchLinesX;
    private static short[] pitchLinesY;
    private static short[] pitchLinesLength;
    private static byte[] pitchLineTypes;
    private static byte[] pitchLineColors;
    private static byte[] pitchLineWidths;
    static final String[] pitchFiles;
    static int pitchIndex;
    static int pitchOffset;
    static int pitchHeight;
    public static int viewTop;
    public static int viewMode;
    static Image radarImage;
    static Image radarBackground;
    private static Image cachedImage;
    static Graphics radarGraphics;
    /**
     * Below 2 the gameMode 6 screen shows text 34, otherwise text 35.
     */
    public static int textVariant;
    private static boolean radarVisible;
    private static int radarMode;
    private static boolean radarDirty;
    private static int radarX;
    private static int radarY;
    private static int radarScaleX;
    private static int radarScaleY;
    private static int radarOffset;
    /**
     * Kit frame index per side, 0 home and 1 away; the scoreboard adds 32 to it and the banner
     * uses it directly or through alternateKits.
     */
    private static int[] teamKits;
    public static byte[] teamOrderTable;
    public static boolean tableSorted;
    public static byte[] selectedTeams;
    public static int attemptLimit;
    public static int attemptsLeft;
    private static boolean hintsEnabled;
    private static boolean hintShown;
    private static int[] hintTimers;
    private static final String[] helpLines;
    /**
     * Slide progress for the mode 9 panel, raised by 5 per frame until it reaches 60.
     */
    public static int slideOffset;
    public static int slideTarget;
    private static int blinkTimer;
    public static int panelWidth;
    public static int panelX;
    public static int panelY;
    public static int panelColor;
    public static int panelPadding;
    public static short[][] replayFrames;
    private static boolean replayActive;
    private static boolean replayPaused;
    /**
     * When true, drawScoreboard returns at once and the mode 8 banner 12 is skipped.
     */
    private static boolean hudHidden;
    public static String[] scorerNames;
    public static boolean scorerVisible;
    private static int scorerTimer;
    public static int messageId;
    public static int messageTimer;
    private static boolean messageVisible;
    private static int messageWidth;
    private static byte messageLines;
    static Random shuffleRandom;
    static int fireworkCount;
    static int fireworkTimer;
    static int[] fireworkX;
    static int[] fireworkY;
    static int[] fireworkPhase;
    static int halfNumber;
    static int clockMinutes;
    static int clockSeconds;
    static int clockTicks;
    static int[] goalTimes;
    /**
     * The value 99 makes mode 8 show the shot grid and turn prompts in place of the scoreboard and
     * banner.
     */
    static int matchType;
    static long matchStartTime;
    static long matchPauseTime;
    /**
     * drawScoreboard shows each score as two digits, so only 0 to 99 map to digit frames.
     */
    static int homeScore;
    static int awayScore;
    static int homePenalties;
    static int awayPenalties;
    static boolean extraTime;
    static int[] eventTimes;
    static int[] eventTypes;
    static int[] eventTeams;
    static int eventCount;
    static int shakeOffset;
    static int shakeSpeed;
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Passed to paintAt as the view offset when entities are drawn over the HUD.
     */
    protected static int cameraX;
    protected static int cameraY;
    static int cameraSpeedX;
    static int cameraSpeedY;
    static int cameraZoom;
    static boolean cameraLocked;
    static Entity focusEntity;
    static boolean focusChanged;
    static int cursorX;
    static int cursorY;
    static int cursorTargetX;
    static int cursorTargetY;
    static int cursorStep;
    static int cursorTimer;
    static int cursorFrame;
    static boolean cursorVisible;
    static boolean cursorMoving;
    static int dragStartX;
    static int dragStartY;
    static int dragEndX;
    static int dragEndY;
    private static final int[] highBitMasks;
    private static final int[] lowBitMasks;
    static final short[] particleX;
    static final short[] particleY;
    static final byte[] particleSpeedX;
    static final byte[] particleSpeedY;
    static final int[] particleColors;
    static int particleCount;
    static boolean particlesActive;

    static {
        new StringBuffer();
        paused = false;
        firstFrame = true;
        redrawNeeded = true;
        initPending = true;
        byte[] firstPair = {17, 9};
        byte[] secondPair = {2, 1};
        byte[] thirdPair = {6, 3};
        byte[] fourthPair = {4, 3};
        byte[] fifthPair = {15, 7};
        selectedIndex = 0;
        inputEnabled = true;
        maxItems = 7;
        busy = false;
        positionTable = new short[228];
        positionsDirty = true;
        keyRepeat = 0;
        keyHeld = false;
        // Fourteen slots per array, one time stamp per tracked key for presses and releases.
        keyPressTimes = new long[14];
        keyReleaseTimes = new long[14];
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        lastKey = 0;
        nextMode = 0;
        previousMode = 0;
        random = new Random();
        frameBudget = 480;
        elapsedTime = 0;
        statCount = 10;
        statFirst = 0;
        statSecond = 1;
        statThird = 2;
        statFourth = 3;
        statFifth = 4;
        statSixth = 5;
        statSeventh = 6;
        statEighth = 7;
        statNinth = 8;
        statTenth = 9;
        // One row per team with statCount columns; statFirst through statTenth hold the column
        // indices 0 to 9.
        teamStats = new short[2][statCount];
        scratchBytes = new byte[500];
        teamNames = new String[2];
        playerNames = new String[2][32];
        menuLabels = new String[11];
        teamTactics = new byte[2][4];
        pitchBytes = new byte[640];
        teamSlots = new byte[2];
        fadeTable = new short[]{20, 250, 86, 173, 101, 170, 174, 166, 154, 149, 153, 85, 170, 234, 89, 86, 255};
        soundOn = true;
        volumeSupported = false;
        playerAttributes = new byte[693];
        int[] rowOffsets = {0, 76, 169, 257};
        (new int[1][])[0] = new int[]{-1};
        (new byte[1])[0] = 12;
        difficulty = 0;
        loaded = false;
        slotFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        teamRatings = new byte[32][7];
        teamOrder = new byte[32];
        // The gaps between entries are 16, 8, 4 and 2, each half the one before.
        roundOffsets = new byte[]{0, 16, 24, 28, 30};
        // bitMasks[i] equals 1 << i for i from 0 to 8.
        bitMasks = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
        alternateKits = new byte[32];
        cupRound = 0;
        cupStage = 0;
        cupTeam = 0;
        fixtures = new byte[64];
        fixtureIndex = 0;
        fixtureRound = 0;
        leaguePosition = 0;
        leaguePoints = 0;
        kitStyle = 0;
        seasonWeek = 0;
        recordStore = null;
        recordIndex = 0;
        recordSize = 0;
        recordCount = 0;
        // saveBuffer and backupBuffer share the same 263-byte size.
        saveBuffer = new byte[263];
        backupBuffer = new byte[263];
        settingsBytes = new byte[14];
        profileBytes = new byte[18];
        profileVersion = 0;
        saveVersion = 2;
        firstRun = true;
        startTime = 0L;
        lastFrameTime = 0L;
        lineHeight = 13;
        menuState = 16;
        menuSelection = 0;
        menuVisible = true;
        Font.getDefaultFont().getHeight();
        statusText = "";
        pitchFiles = new String[]{"/pitch_2009_1.bin", "/pitch_2009_2.bin"};
        pitchIndex = 0;
        pitchOffset = 0;
        viewMode = 101;
        textVariant = 0;
        radarVisible = false;
        radarMode = 101;
        radarScaleX = 1;
        radarScaleY = 1;
        radarOffset = 0;
        teamKits = new int[2];
        // Identity order 0 to 32, 33 entries, until something reorders it; tableSorted starts
        // false to match.
        teamOrderTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
                26, 27, 28, 29, 30, 31, 32};
        tableSorted = false;
        // -1 marks each of the six slots as empty.
        selectedTeams = new byte[]{-1, -1, -1, -1, -1, -1};
        attemptLimit = 3;
        // attemptsLeft starts full, equal to attemptLimit.
        attemptsLeft = attemptLimit;
        hintsEnabled = true;
        hintTimers = new int[3];
        // Eight help lines, kept as Unicode escapes.
        helpLines = new String[]{"\u041a\u043b\u0430\u0432\u0438\u0448\u0430 \u041e\u041a: \u0412\u044b\u0431\u043e\u0440",
                "\u041a\u043b\u0432\u0438\u0448\u0430 5: \u043f\u0430\u0441 / \u043e\u0442\u0431\u043e\u0440",
                "\u041a\u043b\u0430\u0432\u0438\u0448\u0430 0: \u0443\u0434\u0430\u0440 / \u043f\u043e\u0434\u043a\u0430\u0442",
                "\u041a\u043b\u0430\u0432\u0438\u0448\u0430 #: \u043d\u0430\u0432\u0435\u0441 / \u0434\u043b\u0438\u043d\u043d\u044b\u0439 \u043f\u0430\u0441",
                "\u041d\u0430\u0436\u043c\u0438 2 \u0434\u043b\u044f \u0443\u0441\u043a\u043e\u0440\u0435\u043d\u0438\u044f \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f",
                "\u0427\u0435\u043c \u0434\u043e\u043b\u044c\u0448\u0435 \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0448\u044c 0, \u0442\u0435\u043c \u0443\u0434\u0430\u0440 \u0441\u0438\u043b\u044c\u043d\u0435\u0435",
                "\u041f\u0435\u0440\u0435\u043b\u044e\u0447\u0438\u0442\u044c \u0420\u041b\u0421",
                "\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a"};
        slideOffset = 0;
        slideTarget = 0;
        int[] colorPair = {748054, 2327587};
        panelWidth = 240;
        panelX = 0;
        panelY = 0;
        panelColor = 16755370;
        panelPadding = 5;
        replayActive = false;
        replayPaused = false;
        hudHidden = false;
        scorerNames = new String[2];
        scorerVisible = false;
        scorerTimer = 0;
        messageId = 0;
        messageTimer = 0;
        messageVisible = false;
        messageWidth = 32;
        messageLines = 1;
        shuffleRandom = new Random();
        fireworkCount = 0;
        fireworkTimer = 0;
        // Seven firework slots in three parallel arrays, indexed together.
        fireworkX = new int[]{0, 0, 0, 0, 0, 0, 0};
        fireworkY = new int[]{0, 0, 0, 0, 0, 0, 0};
        fireworkPhase = new int[]{0, 0, 0, 0, 0, 0, 0};
        halfNumber = 1;
        clockMinutes = 0;
        clockSeconds = 0;
        clockTicks = 0;
        // Room for 20 match events in three parallel arrays that share eventCount as their length.
        eventTimes = new int[20];
        eventTypes = new int[20];
        eventTeams = new int[20];
        eventCount = 0;
        shakeOffset = -4;
        shakeSpeed = 8;
        // Together these split a byte into four two-bit fields: lowBitMasks holds the lower bit
        // and highBitMasks the higher bit of each pair, e.g. index 2 gives 16 and 32.
        highBitMasks = new int[]{2, 8, 32, 128};
        lowBitMasks = new int[]{1, 4, 16, 64};
        // Sixty particles in parallel arrays for position, velocity and colour, all indexed
        // together.
        particleX = new short[60];
        particleY = new short[60];
        particleSpeedX = new byte[60];
        particleSpeedY = new byte[60];
        particleColors = new int[60];
    }

    // Projects pitch coordinates (with height) into screen coordinates
    static void projectToScreen(int worldX, int worldY, int height) {
        // Because + binds tighter than >>, the two terms are added before the final shift, so
        // world coordinates carry 16 fractional bits overall; the origin maps to (1391, 560), and
        // worldX = 65536 gives 98304 >> 8 = 384, so screenX = 1775.
        screenX = 1391 + ((worldY * 420 >> 8) + (worldX * 384 >> 8) >> 8);
        // Height is subtracted before the final shift, so 256 height units lift the point one
        // pixel; worldX = 65536 gives -32768 >> 8 = -128, so screenY = 432.
        screenY = 560 + ((worldY * 140 >> 8) + (worldX * -128 >> 8) - height >> 8);
    }

    // Inverse of projectToScreen at ground level
    static void screenToWorld(int x, int y) {
        // Solves the 2×2 system of projectToScreen using its determinant 384·140 + 420·128 =
        // 107520, but shifts left only 8, so the result is in world units divided by 256; e.g.
        // (1775, 432) gives dx 384, dy -128 and 107520·256 / 107520 = 256, matching worldX 65536.
        // Integer division truncates toward zero, and height is taken as 0.
        screenX = ((y - 560) * 420 - (x - 1391) * 140 << 8) / -107520;
        // Same solve for the second axis; its world/256 result also lands in screenY, even though
        // that field name says screen.
        screenY = ((x - 1391) * -128 - (y - 560) * 384 << 8) / -107520;
    }

    /**
     * Returns the argument matching screenSizeClass, and treats any class other than 0 or 2 as
     * medium.
     */
    static int pickForScreenSize(int small, int medium, int large) {
        if (screenSizeClass == 0) {
            return small;
        }
        if (screenSizeClass == 2) {
            return large;
        }
        return medium;
    }

    /**
     * Full-screen mode is set before initCanvas runs, and one value is drawn from shuffleRandom
     * first, advancing that shared generator.
     */
    public GameCanvas() {
        setFullScreenMode(true);

        shuffleRandom.nextInt();

        initCanvas();
    }

    /**
     * Draws frame 43 of bottomBar at (0, 320), the bottom edge of the 240×320 area that the other
     * routines clip to.
     */
    private static void drawBottomBar() {
        bottomBar.drawFrame(screenGraphics, 0, 320, 43);
    }

    /**
     * Per-frame HUD pass; every draw goes to screenGraphics, and the last step resets the clip to
     * the full screen so clips set along the way don't limit later drawing.
     */
    private static void drawHud() {
        // The bottom bar is skipped in mode 9, in mode 1 while modeStep is 0, and whenever
        // gameMode is 6.
        if (GameState.mode != 9 && (GameState.mode != 1 || GameState.modeStep != 0) && gameMode != 6) {
            drawBottomBar();
        }
        if (gameMode == 6) {
            // gameMode 6 shows only these two wrapped texts, because the block below requires a
            // gameMode other than 2 and 6.
            drawWrappedText(screenGraphics, textVariant < 2 ? 34 : 35, 5, 300, 0, 25);
            drawWrappedText(screenGraphics, 110, 200, 300, 0, 25);
        }
        if (gameMode != 2 && gameMode != 6) {
            // Modes 101 to 104 add text 35 at y 204 on top of whatever the mode switch draws.
            if (GameState.mode >= 101 && GameState.mode <= 104) {
                drawWrappedText(screenGraphics, 35, 204, 300, 0, 25);
            }
            // Cleared here so that only branches which set it again get the marker and scoreboard
            // after the switch.
            drawDefaultHud = false;
            switch (GameState.mode) {
                case 1:
                    // Mode 1 shows the scoreboard for its first three steps, then the team banner
                    // while modeTimer is at most 100.
                    if (GameState.modeStep <= 2) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        drawScoreboard(screenGraphics);
                    }
                    if (GameState.modeTimer > 100) {
                        break;
                    }
                    drawTeamBanner();
                    break;
                case 2:
                    if (GameState.modeStep == 3) {
                        drawModePanel();
                    }
                    break;
                case 3:
                    // Modes 3 to 7 share one pattern: the panel at modeStep 3, then a banner with
                    // a mode-specific id (11, 8, 9, 7, 13) while modeTimer is at most 250.
                    if (GameState.modeStep == 3) {
                        drawEventPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(11);
                    break;
                case 4:
                    if (GameState.modeStep == 3) {
                        new StringBuffer().append(texts[94]).append(' ').append(texts[95]).toString();
                        drawEventPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(8);
                    break;
                case 5:
                    if (GameState.modeStep == 3) {
                        drawEventPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(9);
                    break;
                case 6:
                    if (GameState.modeStep == 3) {
                        drawEventPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(7);
                    break;
                case 7:
                    if (GameState.modeStep == 3) {
                        drawEventPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(13);
                    break;
                case 8:
                    // At modeStep 3 with playerSide 1, the ball entity is stamped ahead of or
                    // behind the home team's first member, depending on GameState.direction; other
                    // direction values draw nothing.
                    if (GameState.modeStep == 3 && GameState.playerSide == 1) {
                        Entity leader = GameState.homeTeam.members[0];
                        if (GameState.direction == -1) {
                            // The left offset is projected first; when matchType isn't 99 and the
                            // ball holder's action state isn't locked, the second call overwrites
                            // screenX/screenY with the right-hand point, so only one point is
                            // drawn.
                            projectToScreen(leader.worldX - 1280, leader.worldY - 7680, 0);
                            if (matchType != 99 && !GameState.ballHolder.actionState.isLocked) {
                                projectToScreen(leader.worldX + 1280, leader.worldY - 7680, 0);
                            }
                            Entity.ballEntity.offsetX = screenX;
                            Entity.ballEntity.offsetY = screenY;
                            // The animation is set only when it differs, so the running one isn't
                            // restarted every frame; updateAnimation then advances it once per
                            // draw.
                            if (Entity.ballEntity.animId != 27) {
                                Entity.ballEntity.setAnimation(27, true);
                            }
                            Entity.ballEntity.paintAt(screenGraphics, cameraX, cameraY);
                            Entity.ballEntity.updateAnimation();
                        } else if (GameState.direction == 1) {
                            // Direction 1 uses +5888 in worldY and animation 28, in place of the
                            // -7680 and animation 27 used for direction -1.
                            projectToScreen(leader.worldX - 1280, leader.worldY + 5888, 0);
                            if (matchType != 99 && !GameState.ballHolder.actionState.isLocked) {
                                projectToScreen(leader.worldX + 1280, leader.worldY + 5888, 0);
                            }
                            Entity.ballEntity.offsetX = screenX;
                            Entity.ballEntity.offsetY = screenY;
                            if (Entity.ballEntity.animId != 28) {
                                Entity.ballEntity.setAnimation(28, true);
                            }
                            Entity.ballEntity.paintAt(screenGraphics, cameraX, cameraY);
                            Entity.ballEntity.updateAnimation();
                        }
                    }
                    if (GameState.modeTimer > 245) {
                        break;
                    }
                    // matchType 99 with at least one shot draws the shot tally instead of banner
                    // 12, and only while modeTimer is at most 245.
                    if (matchType == 99 && GameState.shotCount != 0) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.fillRect(0, 240, 127, 4);
                        screenGraphics.drawLine(0, 238, 127, 238);
                        screenGraphics.fillRect(113, 276, 127, 4);
                        screenGraphics.drawLine(113, 282, 240, 282);
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(992248);
                        screenGraphics.drawLine(88, 258, 176, 258);
                        // Shows (shotCount - 1) % 10 + 1 icons, so the count cycles through 1 to
                        // 10: shotCount 10 shows 10, 11 shows 1, 12 shows 2.
                        for (int shot = 0; shot < (GameState.shotCount - 1) % 10 + 1; shot++) {
                            // The box colour alternates by shot parity; the icon frame is 22 for a
                            // hit and 21 for a miss, taken from GameState.shotHit.
                            screenGraphics.setColor(shot % 2 == 0 ? 1966335 : 16711680);
                            Entity.ballEntity.setAnimation(GameState.shotHit[shot] ? 22 : 21, false);
                            // Two rows of up to five columns: column shot / 2, row shot % 2, 18
                            // pixels apart; shot 3 lands at (115, 270), with its 12×11 box
                            // starting 6 pixels up and left.
                            screenGraphics.fillRect(97 + 18 * (shot / 2) - 6, 252 + 18 * (shot % 2) - 6, 12, 11);
                            Entity.ballEntity.sprite.drawPart(screenGraphics, 97 + 18 * (shot / 2), 252 + 18 * (shot % 2), false, false, Entity.ballEntity.animIndex, 0);
                        }
                        break;
                    }
                    // Banner 12 is skipped when the HUD is hidden or in matchType 99.
                    if (!hudHidden && matchType != 99) {
                        screenGraphics.setColor(0);
                        drawEventBanner(12);
                    }
                    break;
                case 9:
                    // Mode 9 turns the default HUD back on only on its first timer tick.
                    if (GameState.modeTimer == 1) {
                        drawDefaultHud = true;
                    }
                    if (menuState == 5) {
                        drawFieldAt(cameraX, cameraY);
                        finishFieldDraw();
                    }
                    // Mode 9 timeline: the panel through tick 54, the final menu at tick 55, then
                    // the frame 28 slide, then the settled frame 26 with menuTextId.
                    if (GameState.modeTimer < 55) {
                        drawModePanel();
                        break;
                    } else if (GameState.modeTimer == 55) {
                        showFinalMenu();
                        break;
                    } else if (slideOffset < 60) {
                        // The offset rises before drawing; x = 30 + 190·(60 - slideOffset)/30, so
                        // offset 5 gives 378 (past the 240-wide screen), 30 gives 220, 55 gives 61
                        // and 60 gives 30, where the settled frame 26 is drawn on later frames.
                        slideOffset += 5;
                        bottomBar.drawFrame(screenGraphics, 30 + 190 * (60 - slideOffset) / 30, 233, 28);
                        break;
                    } else {
                        bottomBar.drawFrame(screenGraphics, 30, 233, 26);
                        drawWrappedText(screenGraphics, menuTextId, 73, 248, 2, 9);
                        break;
                    }
                default:
                    drawDefaultHud = true;
                    break;
            }

            // In matchType 99 neither the marker nor the scoreboard is drawn here.
            if (drawDefaultHud) {
                if (matchType != 99) {
                    // Marker kinds 1 and 10 reuse the ball entity with animation 10 at the
                    // projected marker position, replacing any animation set on it earlier in the
                    // frame.
                    if ((Entity.markerKind == 1 || Entity.markerKind == 10) && !Entity.markerHidden) {
                        projectToScreen(Entity.markerX, Entity.markerY, 0);
                        Entity.ballEntity.offsetX = screenX;
                        Entity.ballEntity.offsetY = screenY;
                        Entity.ballEntity.setAnimation(10, true);
                        Entity.ballEntity.paintAt(screenGraphics, cameraX, cameraY);
                    }
                    drawScoreboard(screenGraphics);
                }
            } else if (GameState.mode == 8 && GameState.modeStep > 1) {
                screenGraphics.setClip(0, 0, 240, 320);
                if (matchType != 99) {
                    drawScoreboard(screenGraphics);
                } else if (Unit.currentTurn != Unit.lastTurn) {
                    // shootHint needs a selected unit at action index 0 and GameState.hintShown;
                    // selectHint appears when no unit is selected or its action index isn't 0, so
                    // a unit at index 0 with hintShown false gets no prompt.
                    if (Unit.selectedUnit != null && Unit.selectedUnit.actionState.actionIndex == 0 && GameState.hintShown) {
                        String shootHint = "Нажмите клавишу 0 для удара";
                        drawStyledText(screenGraphics, shootHint, 120, 300, 1, 1, 2);
                    } else if (Unit.selectedUnit == null || Unit.selectedUnit.actionState.actionIndex != 0) {
                        String selectHint = "Стрелки для выбора";
                        drawStyledText(screenGraphics, selectHint, 120, 300, 1, 1, 2);
                    }
                }
            } else if ((GameState.mode == 7 || GameState.mode == 3 || GameState.mode == 6 || GameState.mode == 5 || GameState.mode == 4) && GameState.modeStep > 3) {
                screenGraphics.setClip(0, 0, 240, 320);
                drawScoreboard(screenGraphics);
            }
            screenGraphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Returns at once when hudHidden; otherwise draws the two background frames at screen centre,
     * the team names and kit icons, then each score as a tens digit frame and a units digit frame.
     */
    private static void drawScoreboard(Graphics graphics) {
        if (hudHidden) {
            return;
        }
        bottomBar.drawFrame(graphics, 120, 160, 29, 4);
        bottomBar.drawFrame(graphics, 120, 160, 30);
        drawMenuTexts(bottomBar, 104, 9, 6, GameState.homeTeam.nameTexts, 3);
        drawMenuTexts(bottomBar, 136, 9, 6, GameState.awayTeam.nameTexts, 3);
        kitSprite.drawFrame(graphics, 77, 9, 32 + teamKits[0]);
        kitSprite.drawFrame(graphics, 163, 9, 32 + teamKits[1]);
        // Digit frames start at 3: a score of 7 gives frames 3 and 10, a score of 12 gives frames
        // 4 and 5.
        bottomBar.drawFrame(graphics, 104, 26, 3 + homeScore / 10);
        bottomBar.drawFrame(graphics, 112, 26, 3 + homeScore % 10);
        bottomBar.drawFrame(graphics, 128, 26, 3 + awayScore / 10);
        bottomBar.drawFrame(graphics, 136, 26, 3 + awayScore % 10);
    }

    /**
     * Draws nothing in gameMode 2 or during the first eight ticks of modeTimer.
     */
    private static void drawTeamBanner() {
        if (gameMode == 2) {
            return;
        }
        int barY = 188;
        int rowY = 209;
        if (GameState.modeTimer >= 8) {
            bottomBar.drawFrame(screenGraphics, 0, barY, 0);
            // kitStyle 0 uses the kit index directly; otherwise, e.g., kit 5 with alternateKits[5]
            // = 2 gives frame 66.
            int homeKit = kitStyle == 0 ? teamKits[0] : 64 + alternateKits[teamKits[0]];
            int awayKit = kitStyle == 0 ? teamKits[1] : 64 + alternateKits[teamKits[1]];
            kitSprite.drawFrame(screenGraphics, 24, rowY, homeKit);
            kitSprite.drawFrame(screenGraphics, 216, rowY, awayKit);
            // In mode 1 the side that isn't playerSide blinks: modeTimer % 6 < 3 shows its name
            // for 3 ticks of every 6; outside mode 1 both names are always drawn.
            if (GameState.mode != 1 || GameState.playerSide == 0 || GameState.modeTimer % 6 < 3) {
                drawMenuTexts(bottomBar, 93, rowY, 14, GameState.homeTeam.nameTexts, 14);
            }
            if (GameState.mode != 1 || GameState.playerSide == 1 || GameState.modeTimer % 6 < 3) {
                drawMenuTexts(bottomBar, 147, rowY, 14, GameState.awayTeam.nameTexts, 14);
            }
            bottomBar.drawFrame(screenGraphics, 120, rowY, 24);
        }
    }

    /**
     * Draws two arrow copies spread pixels either side of (x, y + 5); orientation 1 places them
     * left and right, any other value places them above and below.
     */
    private static void drawArrowPair(int x, int y, int spread, int orientation) {
        y += 5;
        // Uses animation 13 + orientation and advances it once per call, so the arrows animate
        // only while this is called every frame.
        Entity.arrowEntity.setAnimation(13 + orientation, false);
        Entity.arrowEntity.updateAnimation();
        if (orientation == 1) {
            // The left copy passes true as the first flag, and in the vertical case the lower copy
            // passes true as the second flag; that flag is the only difference between the two
            // copies of a pair.
            Entity.arrowEntity.sprite.drawPart(screenGraphics, x - spread, y, true, false, Entity.arrowEntity.animIndex, 0);
            Entity.arrowEntity.sprite.drawPart(screenGraphics, x + spread, y, false, false, Entity.arrowEntity.animIndex, 0);
        } else {
            Entity.arrowEntity.sprite.drawPart(screenGraphics, x, y - spread, false, false, Entity.arrowEntity.animIndex, 0);
            Entity.arrowEntity.sprite.drawPart(screenGraphics, x, y + spread, false, true, Entity.arrowEntity.animIndex, 0);
        }
    }

    /**
     * Null text draws nothing; the clip is reset first so a clip left by a caller can't cut the
     * string.
     */
    private static void drawStyledText(Graphics graphics, String text, int x, int y, int fontType, int anchorType, int colorType) {
        if (text == null) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        
        int color = 0;
        // Colours are 0xRRGGBB, e.g. 16777215 is white and 16711680 red; an unlisted colorType
        // keeps 0, the same as type 2.
        switch (colorType) {
            case 0: color = 16777215; break;
            case 1: color = 16711680; break;
            case 2: color = 0; break;
            case 3: color = 7368816; break;
            case 4: color = 21760; break;
        }
        
        // Types 0 and 1 pick the plain system face in large and small size; any other value keeps
        // the font already set on graphics.
        switch (fontType) {
            case 0:
                graphics.setFont(Font.getFont(0, 0, 16));
                break;
            case 1:
                graphics.setFont(Font.getFont(0, 0, 8));
                break;
        }
        
        graphics.setColor(color);
        int anchor = 0;
        // Anchors are MIDP Graphics masks: 20 is TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT and 65
        // BASELINE|HCENTER; an unlisted type leaves 0, which drawString treats as TOP|LEFT.
        switch (anchorType) {
            case 0:
                anchor = 20;
                break;
            case 1:
                anchor = 17;
                break;
            case 2:
                anchor = 24;
                break;
            case 3:
                anchor = 65;
                break;
        }
        graphics.drawString(text, x, y, anchor);
    }

}
