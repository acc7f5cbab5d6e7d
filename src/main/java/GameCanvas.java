/*
 * Draws the match HUD on a 240×320 full-screen MIDP canvas and holds the program's shared static
 * state. Fields for menus, saves, fixtures, cameras, sprites, match clock and effects are all
 * static and get their starting values in one static initializer. projectToScreen maps pitch
 * coordinates to screen pixels through a fixed-point oblique projection and leaves the result in
 * screenX/screenY, which drawing code reads right after each call. drawHud is the per-frame entry:
 * it picks what to draw from GameState.mode, modeStep and modeTimer plus gameMode and matchPeriod,
 * then calls the banner, scoreboard and text helpers, which all paint into canvasGraphics.
 * Entity.ballEntity serves as a shared stamp for markers and shot icons, so each use overwrites
 * its animation and offset.
 */

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share one state; the drawing helpers below are static
 * too and read GameState, Entity and Unit directly instead of taking parameters.
 */
public final class GameCanvas extends Canvas implements Runnable, LocalizedStrings {

    /**
     * Filled by readDataBlock while the stream is advanced past its block, then dropped again.
     */
    static byte[] resourceBytes;
    /**
     * Output registers, not positions: projectToScreen writes pixel coordinates here, and
     * screenToWorld writes world coordinates divided by 256 into the same two fields, so read them
     * immediately after the call.
     */
    static int screenX;
    static int screenY;
    /**
     * Read by pickByDifficulty: 0 selects the easy value, 2 the hard one, any other value the
     * normal one.
     */
    static int difficulty;
    static int savedLevel = 0;
    // 可选的时限（分钟）
    /**
     * Multiplied by 60000 to give timeLimit in milliseconds; for example, step 0 gives 3 × 60000 =
     * 180000.
     *
     * Indexed by matchLengthIndex in startNextPeriod, each entry being the real minutes a 90-minute
     * period lasts; index 1 gives 5 * 60 * 1000 = 300000 ms.
     */
    static final byte[] speedSteps = {3, 5, 7, 10, 20};
    // 时限（毫秒）
    /**
     * Real milliseconds over which updateClock spreads 90 game minutes; outside league play
     * startNextPeriod replaces this default from speedSteps.
     */
    static int timeLimit = 30000;
    static boolean extraTimeEnabled = true;
    static boolean penaltiesEnabled = true;
    static boolean lessonSkippable = true;
    static Image offscreenImage;
    // 画笔
    static Graphics offscreenGraphics;
    static Image middleImage;
    static Image topImage;
    static Image grassImage;
    static Sprite logoSprite;
    static Camera logoAtlas;
    /**
     * drawHud sets this to false each frame before its mode switch; the default branch, and mode 9
     * on its first tick, turn it back on, and it then decides whether the marker and scoreboard
     * are drawn.
     */
    private static boolean drawDefaultHud = true;
    /**
     * Text id drawn in the mode 9 panel once its slide has settled.
     */
    public static int eventTextId = 145;
    public static boolean fireHeld;
    private static boolean firstFrame;
    public static boolean showTargetMarker;
    /**
     * Toggled by settings row 0 when that row is not sound alone, and shown as bonusSprite frame
     * 19 when true, 20 when false.
     */
    private static boolean radarEnabled;
    /**
     * Filled by readConfig type 3 with two arrays of 39 and 52 bytes.
     */
    static byte[][] frames;
    public static int barOffset;
    public static boolean barDirection;
    public static int maxItems;
    public static boolean shotBarVisible;
    /**
     * Ring buffer of recorded packets, indexed modulo 2580. Each packet starts and ends with its
     * own length.
     */
    static short[] replayBuffer;
    /**
     * Start of the oldest packet still held. commitReplayPacket advances it as packets are dropped.
     */
    static int replayStart;
    /**
     * Write position where the next packet is committed.
     */
    static int replayEnd;
    /**
     * Playback position, kept on a packet boundary by both step directions.
     */
    static int replayPosition;
    /**
     * Set by the first commit; before that, equal heads count as an empty buffer.
     */
    static boolean replayHasData;
    static short[] packetBuf;
    static int packetLength;
    /**
     * When set, every playReplayStep call steps forward without a key.
     */
    static boolean replayAutoPlay;
    static boolean keyLocked;
    /**
     * Number of forward playback steps not yet undone.
     */
    static int replayStepCount;
    static boolean refreshNeeded;
    /**
     * Indexed by the bit number of a key mask. Masks reach 8192, so slots 0..13 are used.
     */
    private static long[] lastPressTime;
    private static long[] pressInterval;
    /**
     * Bitmask of keys currently held, set by keyPressed and cleared bit by bit in keyReleased.
     */
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int keysPrev;
    static int gameMode;
    static int colorA;
    static int colorB;
    static boolean markerBlink;
    static Random random;
    static int frameBudget;
    static int tableRowCount;
    static byte[] tableData;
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
    /**
     * Five bytes per record and at most 100 records, written by pushAction.
     */
    static byte[] eventLog;
    static String[] labelTexts;
    static byte[] dbBytes;
    static String[][] playerNames;
    static String[] buttonLabels;
    static byte[][] frameTables;
    /**
     * Ten bytes per slot and 320 per team, filled by loadSlots and then loadEntry.
     */
    static byte[] playerRecords;
    static byte[] kitBytesB;
    private static final short[] packedFlags2;
    // 标志是否播放音乐
    /**
     * Sound switch: turning it off calls stopPlayer and turning it on calls playMusic; shown as
     * frame 19 when on and 20 when off.
     */
    private static boolean soundOn;
    // 媒体播放器
    private static Player musicPlayer;
    // 当前播放的音乐索引
    private static int currentSound;
    /**
     * Sound chunks kept by loadChunks. Entries whose mask bit was clear stay null.
     */
    // 加载音效
    static byte[][] soundChunks;
    static boolean menuSoundsLoaded;
    // 音量控制
    static VolumeControl volumeControl;
    // 加载音乐
    static byte[][] titleMusic;
    static final byte[] playerAttributes;
    static byte savedRound;
    static boolean inLeague;
    static byte[] savedProgress;
    /**
     * Current photo index, kept in 0..17 by drawPhotoSelect.
     */
    static int photoIndex;
    /**
     * One 7-byte row per team: [0] the rating used to simulate results, [1] points, [2] wins, [3]
     * draws, [4] losses, and [5]-[6] goal difference as a signed short written high byte first.
     */
    static byte[][] teamStandings;
    /**
     * Knockout bracket. Group qualifiers go into bytes 0-15 or 16-31, chosen by leagueSaveSlot,
     * and later rounds write winners at offsets taken from groupOrder. After resetBoard, -1 marks
     * an empty slot.
     */
    static byte[] scheduleData;
    /**
     * Start offsets into scheduleData for each knockout round. Round competitionRound reads its pairs
     * from entry competitionRound-3 and writes its winners from entry competitionRound-2, so rounds 3-6 use five
     * entries.
     */
    static final byte[] groupOrder;
    static final short[] groupSizes;
    /**
     * Saved and restored unchanged as 32 bytes at offset 325 of the save layout.
     */
    static byte[] slotTeamIds;
    // 比赛轮次：0-2为小组赛，3-6为淘汰赛
    static int competitionRound;
    // 玩家所选队伍的索引
    static int playerSlot;
    static int opponentSlot;
    // 本轮比赛记录，每场4字节：双方索引和比分
    /**
     * Holds the current round's pairings at a stride of four bytes: pair k has its home team at 4k
     * and its away team at 4k+1.
     */
    static byte[] roundResults;
    // 比赛场数
    static int roundResultCount;
    // 玩家比赛结果：3胜，2平，1负
    static byte resultCode;
    // 玩家是否已被淘汰
    static boolean isCritical;
    // 参赛队伍数
    /**
     * Set to 32 for a new cup; teamCount >> 2 (8) is the wrap bound for paging in state 114.
     */
    static int teamCount;
    static int playerGroup;
    /**
     * When 0 the banner uses a team's kit frame directly; otherwise it uses 64 plus that kit's
     * entry in slotTeamIds.
     *
     * A value of 1 selects the 365-byte save buffer and the single-group table in drawRanking; any
     * other value selects the 1394-byte buffer and ranks all teamCount teams.
     */
    static int competitionMode;
    /**
     * Its parity picks which 16-byte half of scheduleData receives the group qualifiers.
     */
    static int leagueSaveSlot;
    // 存档记录
    static RecordStore recordStore;
    // 游戏快照
    static byte[] recordBytes;
    /**
     * schedule[home][away] holds the round in which home hosts away; a cell equal to competitionRound
     * marks a match of that round.
     */
    static byte[][] schedule;
    static int matchesPlayed;
    static int cupTeamSlot;
    static int recordCount;
    /**
     * Fixed layout: 0..215 backupBuffer, 216 matchesPlayed, 217..230 savedSettings, 231 cupTeamSlot, 232
     * radarEnabled, 233 savedLevel, 234 matchLengthIndex, 243..260 savedRecords, 261 savedBest, 262
     * savedScore, 263..270 savedProgress, 272 savedRound, so it needs at least 273 bytes.
     */
    static byte[] saveBuffer;
    /**
     * Three counters per slot, at 3*slot, 3*slot+1 and 3*slot+2, for home win, draw and other
     * result.
     */
    static byte[] backupBuffer;
    static byte[] savedSettings;
    /**
     * Checked per photo in drawPhotoSelect; a zero entry at photoIndex makes it draw the
     * placeholder page.
     */
    static byte[] savedRecords;
    static byte savedScore;
    static byte savedBest;
    static boolean paused;
    static boolean wasHidden;
    private static boolean running;
    public static long tickCount;
    public static long frameCounter;
    /**
     * Divisor for the frame budget in run(): 20 gives 1000/20 = 50 ms per frame. It must not be
     * zero.
     */
    static int targetFps;
    public static int gameState;
    /**
     * Frame count within the current game state; setGameState zeroes it and paintState increments
     * it after each frame.
     */
    public static int stateFrameCount;
    public static boolean menuTunePending;
    // 画笔
    /**
     * Shared drawing target for every helper in this class, so it must be non-null before any
     * screen routine runs.
     *
     * Every final composite goes to canvasGraphics, and drawClippedImage resets its clip on each
     * call.
     */
    private static Graphics canvasGraphics;
    public static boolean inFrame;
    /**
     * Set for the length of paintState so that a nested paint call returns at once instead of
     * re-entering the state machine.
     */
    static boolean painting;
    /**
     * Time the intro ended; state 8 uses it to keep the screen blank for its first second.
     */
    private static long stateStartTime;
    public static String[] texts;
    public static Camera introAtlas;
    public static Camera menuAtlas;
    public static Camera flagAtlas;
    public static Camera ingameAtlas;
    public static Camera bonusAtlas;
    public static Sprite introSprite;
    public static Sprite digitFont;
    public static Sprite flagSprite;
    public static Sprite ingameSprite;
    public static Sprite bonusSprite;
    public static Image backdropImage;
    static String loadLog;
    static Camera loadAtlas;
    static Sprite loadingSpriteA;
    static Sprite loadingSpriteB;
    static Camera mainMenuAtlas;
    static Sprite mainMenuSprite;
    static Camera softKeyAtlas;
    static Sprite softKeySprite;
    static Camera gtAtlas;
    static Sprite gtSprite;
    static Camera sceneryAtlas;
    static Sprite[] scenerySprites;
    static Sprite[] debrisSprites;
    static Sprite arrowSprite;
    static Sprite clothingSprite;
    static Camera clothingResourceA;
    static Camera clothingResourceB;
    static Sprite clothingIconA;
    static Sprite clothingIconB;
    static Sprite cursorSprite;
    static Image tileImage;
    static Graphics tileGraphics;
    /**
     * Target of the run-length decoder in loadPaletteImage; case 19 allocates it and case 25
     * releases it.
     */
    static int[] pixelBuffer;
    /**
     * Palettes read by loadPaletteImage, one row per palette; kept after decoding only when
     * gameState is 5 or 6.
     */
    static int[][] paletteTable;
    /**
     * Filled by loadTileTables with 12240 entries each, four times the 3060 bytes of each mask
     * array below.
     */
    private static short[] middleTiles;
    private static short[] topTiles;
    private static short[] grassTiles;
    private static byte[] middleFlips;
    private static byte[] topFlips;
    private static byte[] grassFlips;
    static final String[] pitchFiles;
    static int pitchIndex;
    static int currentRegion;
    static int cursorValue;
    /**
     * The menu state number that processMenuState switches on; change it through setMenuState so the
     * per-screen resets happen.
     */
    public static int menuState;
    public static int nextScreen;
    static Image stageImage;
    static Image overlayImage;
    private static Image fontImage;
    static Graphics fontGraphics;
    /**
     * Below 2 the gameMode 6 screen shows text 34, otherwise text 35.
     */
    public static int mainMenuRow;
    /**
     * Stored in byte 364 of the save layout.
     */
    private static boolean hasSave;
    private static int lastMenuCode;
    // 按键是否被按下
    private static boolean photoChanged;
    /**
     * Counts frames since the last setMenuState, which zeroes it; processMenuState adds one at the
     * end of every frame.
     *
     * Read only modulo 10 here: blinking frames show while the remainder is 0 to 4, which is half
     * of every ten counts.
     */
    private static int animCounter;
    /**
     * In drawRanking it picks which group of four, teams menuIndex*4 to menuIndex*4+3, is ranked
     * and drawn.
     */
    private static int menuIndex;
    /**
     * Index into speedSteps; loadState turns the selected entry into timeLimit.
     */
    private static int matchLengthIndex;
    private static int pickIndex;
    private static int radarOffset;
    // [0]为玩家队伍，[1]为其本轮对手
    /**
     * Kit frame index per side, 0 home and 1 away; the scoreboard adds 32 to it and the banner
     * uses it directly or through slotTeamIds.
     *
     * Index 0 is compared against the round pairings to find the team whose opponent goes into
     * index 1.
     *
     * Index 0 holds the player's slot and index 1 the opponent or second pick; updateMenu writes
     * both.
     *
     * Holds two team slots: index 0 is the left/home side and index 1 the right/away side, as read
     * by drawScoreBar and drawClothingScreen.
     *
     * matchTeams[0] holds the first team picked and matchTeams[1] the second; both are used as
     * sprite frame offsets (22 + team, 64 + team).
     */
    private static int[] matchTeams;
    public static byte[] packedFlags;
    public static boolean tableSorted;
    public static byte[] positionRowBytes;
    public static int shownEntries;
    public static int pendingEntries;
    private static boolean ingameLoaded;
    private static boolean rateFlag;
    /**
     * Filled by setGameState(6) with three distinct values from randomRange(0, 17), none of them
     * 13.
     */
    private static int[] chosenKeys;
    private static final String[] helpLines;
    /**
     * Slide progress for the mode 9 panel, raised by 5 per frame until it reaches 60.
     */
    public static int animProgress;
    public static int slideTarget;
    private static int menuBaseY;
    public static int circleX;
    public static int stripeFrame;
    public static int circleOffset;
    public static int circleColor;
    public static int circleSize;
    /**
     * Eight (x, y) pairs read by readConfig type 4.
     */
    public static short[][] cornerPoints;
    private static boolean finalShown;
    private static boolean continueAllowed;
    /**
     * When true, drawScoreboard returns at once and the mode 8 banner 12 is skipped.
     */
    private static boolean endGameFlag;
    public static String[] scorerNames;
    /**
     * While set, every frame adds one to the elapsed time of the 11 sprites on each side of GameState.
     */
    public static boolean matchSuspended;
    private static int endMode;
    public static int homeLevel;
    public static int awayLevel;
    /**
     * Dirty flag: screens redraw their background only while it is set, and setting it forces a
     * full redraw on the next call.
     */
    private static boolean redrawPending;
    private static int itemCount;
    private static byte lives;
    /**
     * drawPhotoSelect advances it by one value when leaving the photo screen.
     */
    static Random rng;
    static int clothingIndexA;
    static int clothingIndexB;
    /**
     * Per-entry start positions, reset each time state 2 is entered; see setGameState.
     *
     * The roll arrays need at least seven entries, because drawMainMenu indexes items 0 to 6.
     */
    static int[] rollOffsetX;
    static int[] rollOffsetY;
    /**
     * Set to 0 when the menu moves forward and to -32 when it moves back, together with
     * rollDirection.
     */
    static int[] rollOffsetDelta;
    static int rollDirection;
    static int rollFrame;
    static int progressEnd;
    static int progressPosition;
    /**
     * Holds 0x1e00 = 7680 ints, exactly one 240x32 strip of ARGB pixels, which drawShade
     * tiles down the screen.
     */
    static int[] stripPixels;
    /**
     * The value 99 makes mode 8 show the shot grid and turn prompts in place of the scoreboard and
     * banner.
     */
    static int matchPeriod;
    static long periodElapsedMs;
    static long lastTickMs;
    /**
     * drawScoreboard shows the minutes and the seconds as two digits each, so only 0 to 99 map to
     * digit frames.
     */
    static int clockMinutes;
    static int clockSeconds;
    static int shownSeconds;
    static int periodEndMinute;
    static boolean timerPaused;
    /**
     * snowX, snowY and snowSpeed are parallel arrays in screen pixels, shared by drawSnow,
     * resetSnow and drawDebris, so only one of those effects can own the particles at a time.
     */
    static int[] snowX;
    static int[] snowY;
    static int[] snowSpeed;
    static int windX;
    static int startX;
    static int startY;
    /**
     * cameraMaxX and cameraMaxY are used only as the upper bounds when clamping camera X and Y.
     */
    static int cameraMaxX;
    static int cameraMaxY;
    /**
     * Passed to draw as the view offset when entities are drawn over the HUD.
     *
     * World position of the top-left corner of the 240x320 view; drawSpriteAt subtracts it to get
     * screen coordinates.
     */
    protected static int cameraX;
    protected static int cameraY;
    static int cameraVx;
    static int cameraVy;
    /**
     * 0 follows the carrier, receiver or ball automatically, 1 follows a fixed entity, and 2
     * glides to a fixed point set by focusCamera.
     */
    static int cameraMode;
    static boolean cameraSnapRequest;
    static Entity cameraFocus;
    static boolean cameraFocusIsUnit;
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * In mode 2 these are per-step deltas in 8.8 fixed point; in modes 0 and 1 moveCamera
     * overwrites them with the focus's offset from its reference point and uses that as a speed
     * cap.
     */
    static int stepX;
    static int stepY;
    static int stepCount;
    static int startCamX;
    static int startCamY;
    static boolean cameraArrived;
    /**
     * When true, the next updateViewport repaints the whole visible tile range instead of only the
     * strips that were newly exposed, then clears this flag.
     */
    static boolean fullRedrawPending;
    /**
     * These four fields hold the inclusive tile rectangle the buffer currently holds, which is
     * compared against the new window to find the exposed strips.
     */
    static int dirtyLeft;
    static int dirtyTop;
    static int dirtyRight;
    static int dirtyBottom;
    /**
     * Both tables are indexed by tileIndex % 4 and pick a tile's two flip bits out of the flags
     * byte it shares with three neighbours.
     */
    private static final int[] highBitMasks;
    private static final int[] lowBitMasks;
    /**
     * initParticles writes indices 0 to 59, so each particle array must hold at least 60 entries.
     */
    static final short[] particleX;
    static final short[] particleY;
    static final byte[] particleSize;
    static final byte[] particleSpeed;
    static final int[] particleColor;
    /**
     * One counter is shared by every kind-2 entity in renderEntities' animation pass.
     */
    static int frameSkipCounter;
    /**
     * Forces the path preview while set, and renderEntities clears it once Entity.overlayEntity
     * reports finished.
     */
    static boolean overlayActive;

    static {
        fireHeld = false;
        firstFrame = true;
        showTargetMarker = true;
        radarEnabled = true;
        barOffset = 0;
        barDirection = true;
        maxItems = 7;
        shotBarVisible = false;
        packetBuf = new short[228];
        replayAutoPlay = true;
        replayStepCount = 0;
        refreshNeeded = false;
        // Fourteen slots per array, one per tracked key: the tick of its last press, and the ticks
        // since the press before.
        lastPressTime = new long[14];
        pressInterval = new long[14];
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysPrev = 0;
        colorA = 0;
        colorB = 0;
        random = new Random();
        frameBudget = 480;
        tableRowCount = 0;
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
        eventLog = new byte[500];
        labelTexts = new String[2];
        playerNames = new String[2][32];
        buttonLabels = new String[11];
        frameTables = new byte[2][4];
        playerRecords = new byte[640];
        kitBytesB = new byte[2];
        packedFlags2 = new short[]{20, 250, 86, 173, 101, 170, 174, 166, 154, 149, 153, 85, 170, 234, 89, 86, 255};
        soundOn = true;
        menuSoundsLoaded = false;
        playerAttributes = new byte[693];
        savedRound = 0;
        inLeague = false;
        savedProgress = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        teamStandings = new byte[32][7];
        scheduleData = new byte[32];
        // The gaps between entries are 16, 8, 4 and 2, each half the one before.
        groupOrder = new byte[]{0, 16, 24, 28, 30};
        // groupSizes[i] equals 1 << i for i from 0 to 8.
        groupSizes = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
        slotTeamIds = new byte[32];
        competitionRound = 0;
        playerSlot = 0;
        opponentSlot = 0;
        roundResults = new byte[64];
        roundResultCount = 0;
        resultCode = 0;
        teamCount = 0;
        playerGroup = 0;
        competitionMode = 0;
        leagueSaveSlot = 0;
        recordStore = null;
        matchesPlayed = 0;
        cupTeamSlot = 0;
        recordCount = 0;
        // saveBuffer holds the first 216 bytes of backupBuffer and the fields after them.
        saveBuffer = new byte[273];
        backupBuffer = new byte[263];
        savedSettings = new byte[14];
        savedRecords = new byte[18];
        savedScore = 0;
        savedBest = 2;
        running = true;
        tickCount = 0L;
        frameCounter = 0L;
        targetFps = 13;
        gameState = 16;
        stateFrameCount = 0;
        menuTunePending = true;
        Font.getDefaultFont().getHeight();
        loadLog = "";
        pitchFiles = new String[]{"/pitch_2009_1.bin", "/pitch_2009_2.bin"};
        pitchIndex = 0;
        currentRegion = 0;
        nextScreen = 101;
        mainMenuRow = 0;
        hasSave = false;
        lastMenuCode = 101;
        matchLengthIndex = 1;
        pickIndex = 1;
        radarOffset = 0;
        matchTeams = new int[2];
        // Identity order 0 to 32, 33 entries, until something reorders it; tableSorted starts
        // false to match.
        packedFlags = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
                26, 27, 28, 29, 30, 31, 32};
        tableSorted = false;
        // -1 marks each of the six slots as empty.
        positionRowBytes = new byte[]{-1, -1, -1, -1, -1, -1};
        shownEntries = 3;
        // pendingEntries starts full, equal to shownEntries.
        pendingEntries = shownEntries;
        ingameLoaded = true;
        chosenKeys = new int[3];
        // Eight help lines, kept as Unicode escapes.
        helpLines = new String[]{"\u041a\u043b\u0430\u0432\u0438\u0448\u0430 \u041e\u041a: \u0412\u044b\u0431\u043e\u0440",
                "\u041a\u043b\u0432\u0438\u0448\u0430 5: \u043f\u0430\u0441 / \u043e\u0442\u0431\u043e\u0440",
                "\u041a\u043b\u0430\u0432\u0438\u0448\u0430 0: \u0443\u0434\u0430\u0440 / \u043f\u043e\u0434\u043a\u0430\u0442",
                "\u041a\u043b\u0430\u0432\u0438\u0448\u0430 #: \u043d\u0430\u0432\u0435\u0441 / \u0434\u043b\u0438\u043d\u043d\u044b\u0439 \u043f\u0430\u0441",
                "\u041d\u0430\u0436\u043c\u0438 2 \u0434\u043b\u044f \u0443\u0441\u043a\u043e\u0440\u0435\u043d\u0438\u044f \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f",
                "\u0427\u0435\u043c \u0434\u043e\u043b\u044c\u0448\u0435 \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0448\u044c 0, \u0442\u0435\u043c \u0443\u0434\u0430\u0440 \u0441\u0438\u043b\u044c\u043d\u0435\u0435",
                "\u041f\u0435\u0440\u0435\u043b\u044e\u0447\u0438\u0442\u044c \u0420\u041b\u0421",
                "\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a"};
        animProgress = 0;
        slideTarget = 0;
        circleX = 240;
        stripeFrame = 0;
        circleOffset = 0;
        circleColor = 16755370;
        circleSize = 5;
        finalShown = false;
        continueAllowed = false;
        endGameFlag = false;
        scorerNames = new String[2];
        matchSuspended = false;
        endMode = 0;
        homeLevel = 0;
        awayLevel = 0;
        redrawPending = false;
        itemCount = 32;
        lives = 1;
        rng = new Random();
        clothingIndexA = 0;
        clothingIndexB = 0;
        // Seven menu rows' roll offsets in three parallel arrays, indexed together.
        rollOffsetX = new int[]{0, 0, 0, 0, 0, 0, 0};
        rollOffsetY = new int[]{0, 0, 0, 0, 0, 0, 0};
        rollOffsetDelta = new int[]{0, 0, 0, 0, 0, 0, 0};
        rollDirection = 1;
        rollFrame = 0;
        progressEnd = 0;
        progressPosition = 0;
        // Room for 20 snow or debris particles in three parallel arrays; windX is their shared drift.
        snowX = new int[20];
        snowY = new int[20];
        snowSpeed = new int[20];
        windX = 0;
        startX = -4;
        startY = 8;
        // Together these split a byte into four two-bit fields: lowBitMasks holds the lower bit
        // and highBitMasks the higher bit of each pair, e.g. index 2 gives 16 and 32.
        highBitMasks = new int[]{2, 8, 32, 128};
        lowBitMasks = new int[]{1, 4, 16, 64};
        // Sixty particles in parallel arrays for position, velocity and colour, all indexed
        // together.
        particleX = new short[60];
        particleY = new short[60];
        particleSize = new byte[60];
        particleSpeed = new byte[60];
        particleColor = new int[60];
    }

    // Projects pitch coordinates (with height) into screen coordinates
    static void projectToScreen(int worldX, int worldY, int height) {
        // Because + binds tighter than >>, the two terms are added before the final shift, so
        // world coordinates carry 16 fractional bits overall; the origin maps to (1391, 560), and
        // posX = 65536 gives 98304 >> 8 = 384, so screenX = 1775.
        screenX = 1391 + ((worldY * 420 >> 8) + (worldX * 384 >> 8) >> 8);
        // Height is subtracted before the final shift, so 256 height units lift the point one
        // pixel; posX = 65536 gives -32768 >> 8 = -128, so screenY = 432.
        screenY = 560 + ((worldY * 140 >> 8) + (worldX * -128 >> 8) - height >> 8);
    }

    // Inverse of projectToScreen at ground level
    static void screenToWorld(int x, int y) {
        // Solves the 2×2 system of projectToScreen using its determinant 384·140 + 420·128 =
        // 107520, but shifts left only 8, so the result is in world units divided by 256; e.g.
        // (1775, 432) gives dx 384, dy -128 and 107520·256 / 107520 = 256, matching posX 65536.
        // Integer division truncates toward zero, and height is taken as 0.
        screenX = ((y - 560) * 420 - (x - 1391) * 140 << 8) / -107520;
        // Same solve for the second axis; its world/256 result also lands in screenY, even though
        // that field name says screen.
        screenY = ((x - 1391) * -128 - (y - 560) * 384 << 8) / -107520;
    }

    /**
     * Returns the argument matching difficulty, and treats any difficulty other than 0 or 2 as
     * normal.
     */
    static int pickByDifficulty(int easy, int normal, int hard) {
        if (difficulty == 0) {
            return easy;
        }
        if (difficulty == 2) {
            return hard;
        }
        return normal;
    }

    /**
     * Full-screen mode is set before initCanvas runs, and one value is drawn from rng
     * first, advancing that shared generator.
     */
    public GameCanvas() {
        setFullScreenMode(true);

        rng.nextInt();

        initCanvas();
    }

    /**
     * The static initializer has already set the first state (16), running and targetFps, so only
     * the frame loop is left to start.
     */
    private void initCanvas() {
        new Thread(this).start();
    }

    /**
     * Draws frame 43 of ingameSprite at (0, 320), the bottom edge of the 240×320 area that the other
     * routines clip to.
     */
    private static void drawBottomBar() {
        ingameSprite.drawFrame(canvasGraphics, 0, 320, 43);
    }

    /**
     * Per-frame HUD pass; every draw goes to canvasGraphics, and the last step resets the clip to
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
            drawWrappedText(canvasGraphics, mainMenuRow < 2 ? 34 : 35, 5, 300, 0, 25);
            drawWrappedText(canvasGraphics, 110, 200, 300, 0, 25);
        }
        if (gameMode != 2 && gameMode != 6) {
            // Modes 101 to 104 add text 35 at y 204 on top of whatever the mode switch draws.
            if (GameState.mode >= 101 && GameState.mode <= 104) {
                drawWrappedText(canvasGraphics, 35, 204, 300, 0, 25);
            }
            // Cleared here so that only branches which set it again get the marker and scoreboard
            // after the switch.
            drawDefaultHud = false;
            switch (GameState.mode) {
                case 1:
                    // Mode 1 shows the scoreboard for its first three steps, then the team banner
                    // while modeTimer is at most 100.
                    if (GameState.modeStep <= 2) {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        drawScoreboard(canvasGraphics);
                    }
                    if (GameState.modeTimer > 100) {
                        break;
                    }
                    drawTeamBanner();
                    break;
                case 2:
                    if (GameState.modeStep == 3) {
                        drawScoreBar();
                    }
                    break;
                case 3:
                    // Modes 3 to 7 share one pattern: the panel at modeStep 3, then a banner with
                    // a mode-specific id (11, 8, 9, 7, 13) while modeTimer is at most 250.
                    if (GameState.modeStep == 3) {
                        drawWaitingPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(11);
                    break;
                case 4:
                    if (GameState.modeStep == 3) {
                        drawWaitingPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(8);
                    break;
                case 5:
                    if (GameState.modeStep == 3) {
                        drawWaitingPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(9);
                    break;
                case 6:
                    if (GameState.modeStep == 3) {
                        drawWaitingPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(7);
                    break;
                case 7:
                    if (GameState.modeStep == 3) {
                        drawWaitingPanel();
                    }
                    if (GameState.modeTimer > 250) {
                        break;
                    }
                    drawEventBanner(13);
                    break;
                case 8:
                    // At modeStep 3 with eventSide 1, the ball entity is stamped ahead of or
                    // behind the home team's first member, depending on GameState.keeperDive; other
                    // direction values draw nothing.
                    if (GameState.modeStep == 3 && GameState.eventSide == 1) {
                        Entity leader = GameState.homeTeam.players[0];
                        if (GameState.keeperDive == -1) {
                            // The left offset is projected first; when matchPeriod isn't 99 and the
                            // ball holder's action state isn't locked, the second call overwrites
                            // screenX/screenY with the right-hand point, so only one point is
                            // drawn.
                            projectToScreen(leader.posX - 1280, leader.posY - 7680, 0);
                            if (matchPeriod != 99 && !GameState.penaltyKicker.actionState.isLocked) {
                                projectToScreen(leader.posX + 1280, leader.posY - 7680, 0);
                            }
                            Entity.ballEntity.offsetX = screenX;
                            Entity.ballEntity.offsetY = screenY;
                            // The animation is set only when it differs, so the running one isn't
                            // restarted every frame; advanceAnimation then advances it once per
                            // draw.
                            if (Entity.ballEntity.animId != 27) {
                                Entity.ballEntity.setAnimation(27, true);
                            }
                            Entity.ballEntity.draw(canvasGraphics, cameraX, cameraY);
                            Entity.ballEntity.advanceAnimation();
                        } else if (GameState.keeperDive == 1) {
                            // Direction 1 uses +5888 in posY and animation 28, in place of the
                            // -7680 and animation 27 used for direction -1.
                            projectToScreen(leader.posX - 1280, leader.posY + 5888, 0);
                            if (matchPeriod != 99 && !GameState.penaltyKicker.actionState.isLocked) {
                                projectToScreen(leader.posX + 1280, leader.posY + 5888, 0);
                            }
                            Entity.ballEntity.offsetX = screenX;
                            Entity.ballEntity.offsetY = screenY;
                            if (Entity.ballEntity.animId != 28) {
                                Entity.ballEntity.setAnimation(28, true);
                            }
                            Entity.ballEntity.draw(canvasGraphics, cameraX, cameraY);
                            Entity.ballEntity.advanceAnimation();
                        }
                    }
                    if (GameState.modeTimer > 245) {
                        break;
                    }
                    // matchPeriod 99 with at least one shot draws the shot tally instead of banner
                    // 12, and only while modeTimer is at most 245.
                    if (matchPeriod == 99 && GameState.shotCount != 0) {
                        canvasGraphics.setClip(0, 0, 240, 320);
                        canvasGraphics.fillRect(0, 240, 127, 4);
                        canvasGraphics.drawLine(0, 238, 127, 238);
                        canvasGraphics.fillRect(113, 276, 127, 4);
                        canvasGraphics.drawLine(113, 282, 240, 282);
                        canvasGraphics.setClip(0, 0, 240, 320);
                        canvasGraphics.setColor(992248);
                        canvasGraphics.drawLine(88, 258, 176, 258);
                        // Shows (shotCount - 1) % 10 + 1 icons, so the count cycles through 1 to
                        // 10: shotCount 10 shows 10, 11 shows 1, 12 shows 2.
                        for (int shot = 0; shot < (GameState.shotCount - 1) % 10 + 1; shot++) {
                            // The box colour alternates by shot parity; the icon frame is 22 for a
                            // hit and 21 for a miss, taken from GameState.shotHit.
                            canvasGraphics.setColor(shot % 2 == 0 ? 1966335 : 16711680);
                            Entity.ballEntity.setAnimation(GameState.shotHit[shot] ? 22 : 21, false);
                            // Two rows of up to five columns: column shot / 2, row shot % 2, 18
                            // pixels apart; shot 3 lands at (115, 270), with its 12×11 box
                            // starting 6 pixels up and left.
                            canvasGraphics.fillRect(97 + 18 * (shot / 2) - 6, 252 + 18 * (shot % 2) - 6, 12, 11);
                            Entity.ballEntity.sprite.drawPart(canvasGraphics, 97 + 18 * (shot / 2), 252 + 18 * (shot % 2), false, false, Entity.ballEntity.animIndex, 0);
                        }
                        break;
                    }
                    // Banner 12 is skipped when the HUD is hidden or in matchPeriod 99.
                    if (!endGameFlag && matchPeriod != 99) {
                        canvasGraphics.setColor(0);
                        drawEventBanner(12);
                    }
                    break;
                case 9:
                    // Mode 9 turns the default HUD back on only on its first timer tick.
                    if (GameState.modeTimer == 1) {
                        drawDefaultHud = true;
                    }
                    if (gameState == 5) {
                        updateViewport(cameraX, cameraY);
                        renderEntities();
                    }
                    // Mode 9 timeline: the panel through tick 54, the final menu at tick 55, then
                    // the frame 28 slide, then the settled frame 26 with eventTextId.
                    if (GameState.modeTimer < 55) {
                        drawScoreBar();
                        break;
                    } else if (GameState.modeTimer == 55) {
                        endPeriod();
                        break;
                    } else if (animProgress < 60) {
                        // The offset rises before drawing; x = 30 + 190·(60 - animProgress)/30, so
                        // offset 5 gives 378 (past the 240-wide screen), 30 gives 220, 55 gives 61
                        // and 60 gives 30, where the settled frame 26 is drawn on later frames.
                        animProgress += 5;
                        ingameSprite.drawFrame(canvasGraphics, 30 + 190 * (60 - animProgress) / 30, 233, 28);
                        break;
                    } else {
                        ingameSprite.drawFrame(canvasGraphics, 30, 233, 26);
                        drawWrappedText(canvasGraphics, eventTextId, 73, 248, 2, 9);
                        break;
                    }
                default:
                    drawDefaultHud = true;
                    break;
            }

            // In matchPeriod 99 neither the marker nor the scoreboard is drawn here.
            if (drawDefaultHud) {
                if (matchPeriod != 99) {
                    // Marker kinds 1 and 10 reuse the ball entity with animation 10 at the
                    // projected marker position, replacing any animation set on it earlier in the
                    // frame.
                    if ((Entity.markerKind == 1 || Entity.markerKind == 10) && !Entity.markerHidden) {
                        projectToScreen(Entity.markerX, Entity.markerY, 0);
                        Entity.ballEntity.offsetX = screenX;
                        Entity.ballEntity.offsetY = screenY;
                        Entity.ballEntity.setAnimation(10, true);
                        Entity.ballEntity.draw(canvasGraphics, cameraX, cameraY);
                    }
                    drawScoreboard(canvasGraphics);
                }
            } else if (GameState.mode == 8 && GameState.modeStep > 1) {
                canvasGraphics.setClip(0, 0, 240, 320);
                if (matchPeriod != 99) {
                    drawScoreboard(canvasGraphics);
                } else if (Unit.currentTurn != Unit.lastTurn) {
                    // The shot hint needs a selected unit at action index 0 and GameState.hintShown;
                    // the arrows hint appears when no unit is selected or its action index isn't 0,
                    // so a unit at index 0 with hintShown false gets no prompt.
                    if (Unit.selectedUnit != null && Unit.selectedUnit.actionState.actionIndex == 0 && GameState.hintShown) {
                        drawStyledText(canvasGraphics, "Нажмите клавишу 0 для удара", 120, 300, 1, 1, 2);
                    } else if (Unit.selectedUnit == null || Unit.selectedUnit.actionState.actionIndex != 0) {
                        drawStyledText(canvasGraphics, "Стрелки для выбора", 120, 300, 1, 1, 2);
                    }
                }
            } else if ((GameState.mode == 7 || GameState.mode == 3 || GameState.mode == 6 || GameState.mode == 5 || GameState.mode == 4) && GameState.modeStep > 3) {
                canvasGraphics.setClip(0, 0, 240, 320);
                drawScoreboard(canvasGraphics);
            }
            canvasGraphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Returns at once when endGameFlag; otherwise draws the two background frames at screen centre,
     * the scores and the flags, then the clock's minutes and seconds, each as a tens digit frame and
     * a units digit frame.
     */
    private static void drawScoreboard(Graphics graphics) {
        if (endGameFlag) {
            return;
        }
        ingameSprite.drawFrame(graphics, 120, 160, 29, 4);
        ingameSprite.drawFrame(graphics, 120, 160, 30);
        drawNumber(ingameSprite, 104, 9, 6, GameState.homeTeam.score, 3);
        drawNumber(ingameSprite, 136, 9, 6, GameState.awayTeam.score, 3);
        flagSprite.drawFrame(graphics, 77, 9, 32 + matchTeams[0]);
        flagSprite.drawFrame(graphics, 163, 9, 32 + matchTeams[1]);
        // Digit frames start at 3: minute 7 gives frames 3 and 10, minute 12 gives frames 4 and
        // 5.
        ingameSprite.drawFrame(graphics, 104, 26, 3 + clockMinutes / 10);
        ingameSprite.drawFrame(graphics, 112, 26, 3 + clockMinutes % 10);
        ingameSprite.drawFrame(graphics, 128, 26, 3 + clockSeconds / 10);
        ingameSprite.drawFrame(graphics, 136, 26, 3 + clockSeconds % 10);
    }

    /**
     * Draws nothing in gameMode 2 or during the first eight ticks of modeTimer.
     */
    private static void drawTeamBanner() {
        if (gameMode == 2) {
            return;
        }
        int rowY = 209;
        if (GameState.modeTimer >= 8) {
            ingameSprite.drawFrame(canvasGraphics, 0, 188, 0);
            // competitionMode 0 uses the kit index directly; otherwise, e.g., kit 5 with slotTeamIds[5]
            // = 2 gives frame 66.
            int homeKit = competitionMode == 0 ? matchTeams[0] : 64 + slotTeamIds[matchTeams[0]];
            int awayKit = competitionMode == 0 ? matchTeams[1] : 64 + slotTeamIds[matchTeams[1]];
            flagSprite.drawFrame(canvasGraphics, 24, rowY, homeKit);
            flagSprite.drawFrame(canvasGraphics, 216, rowY, awayKit);
            // In mode 1 the side that isn't eventSide blinks: modeTimer % 6 < 3 shows its name
            // for 3 ticks of every 6; outside mode 1 both names are always drawn.
            if (GameState.mode != 1 || GameState.eventSide == 0 || GameState.modeTimer % 6 < 3) {
                drawNumber(ingameSprite, 93, rowY, 14, GameState.homeTeam.score, 14);
            }
            if (GameState.mode != 1 || GameState.eventSide == 1 || GameState.modeTimer % 6 < 3) {
                drawNumber(ingameSprite, 147, rowY, 14, GameState.awayTeam.score, 14);
            }
            ingameSprite.drawFrame(canvasGraphics, 120, rowY, 24);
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
        Entity.arrowEntity.advanceAnimation();
        if (orientation == 1) {
            // The left copy passes true as the first flag, and in the vertical case the lower copy
            // passes true as the second flag; that flag is the only difference between the two
            // copies of a pair.
            Entity.arrowEntity.sprite.drawPart(canvasGraphics, x - spread, y, true, false, Entity.arrowEntity.animIndex, 0);
            Entity.arrowEntity.sprite.drawPart(canvasGraphics, x + spread, y, false, false, Entity.arrowEntity.animIndex, 0);
        } else {
            Entity.arrowEntity.sprite.drawPart(canvasGraphics, x, y - spread, false, false, Entity.arrowEntity.animIndex, 0);
            Entity.arrowEntity.sprite.drawPart(canvasGraphics, x, y + spread, false, true, Entity.arrowEntity.animIndex, 0);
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

    /*
     * Holds the game's shared static state and the helpers around it: key edge and double-tap
     * detection, overlay drawing (a sliding banner, two 67-pixel bars with a bouncing marker, a
     * minimap), fixed-point geometry, and loading of tables, team data and sound chunks from jar
     * resources. Each frame's drawing can be recorded into a ring buffer of shorts.
     * beginReplayPacket starts a packet, recordDrawCommand appends 4-short commands and
     * commitReplayPacket commits it.
     * playReplayStep later walks the packets forward or back and redraws them. updateKeyState
     * must run once per frame before the isKey queries, and loadDb must fill dbBytes before loadEntry,
     * loadSlots or readString read it.
     */

    private static void drawProgress() {
        drawStyledText(canvasGraphics, LocalizedStrings.menuLabels[15], 120, 1, 1, 1, 2);

        // Each call adds 5 to animProgress, so the sprite slides in over six calls. The first call
        // draws it at x = 30 + 190*25/30 = 188 and the sixth at 30. Only the calls after that
        // switch to frame 26 and add the text.
        if (animProgress < 30) {
            animProgress += 5;
            ingameSprite.drawFrame(canvasGraphics, 30 + 190 * (30 - animProgress) / 30, 233, 28);
        } else {
            ingameSprite.drawFrame(canvasGraphics, 30, 233, 26);
            drawWrappedText(canvasGraphics, GameState.lessonText, 73, 248, 2, 9);
        }

        drawWrappedText(canvasGraphics, 34, 5, 300, 2, 25);
        drawWrappedText(canvasGraphics, 109, 198, 300, 2, 25);
    }

    private static void drawShotBar() {
        // shotBarVisible both gates this drawing and stays set for other code to read. Its last
        // term keeps rangeMax - rangeMin nonzero for the divisions below.
        shotBarVisible = ((GameState.mode == 0 && matchPeriod != 99) || GameState.opActive)
                && (Unit.activeUnit == null || Unit.activeUnit.info.keeperFlag == 0)
                && Unit.controller != null && Unit.controller.isReady()
                && Unit.rangeMin != Unit.rangeMax;

        if (!shotBarVisible) {
            return;
        }

        // The window from -9728 to +9728 (19456 units, and 1303552 = 19456*67) is mapped onto 67
        // pixels relative to [rangeMin, rangeMax]. Example: a range of -19456..19456 gives
        // rangeWidth 1303552/38912 = 33 and barX 9728*67/38912 = 16, so the white segment spans
        // pixels 16..49.
        int rangeWidth = 1303552 / (Unit.rangeMax - Unit.rangeMin);
        int barX = (-Entity.GOAL_WIDTH - Unit.rangeMin) * 67 / (Unit.rangeMax - Unit.rangeMin);
        // Width is cut at the right end here and at the left end just below, so the segment never
        // leaves the 67-pixel bar.
        int drawWidth = barX + rangeWidth <= 67 ? rangeWidth : 67 - barX;

        if (barX < 0) {
            drawWidth += barX;
            barX = 0;
        }

        canvasGraphics.setClip(0, 0, 240, 320);
        canvasGraphics.drawRegion(fontImage, 0, 0, 67, 7, 0, 25, 280, 0);
        canvasGraphics.drawRegion(fontImage, 0, 7, 67, 7, 0, 25, 290, 0);

        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(25 + barX, 281, drawWidth, 5);

        canvasGraphics.setColor(0);
        // shotPower is read on a 0..12 scale and black covers the bar from its mark to the
        // right end. For example, 6 gives x = 25+33 = 58 and width 34.
        canvasGraphics.fillRect(25 + Unit.shotPower * 67 / 12, 291, 67 - Unit.shotPower * 67 / 12, 5);

        // The marker moves 5 px per call. It freezes only when stateCode is 3 or the controller
        // kind is 4, and at the same time GameState.mode is 0 or GameState.modeStep is 8.
        if ((Unit.stateCode != 3 && (Unit.controller == null || Unit.controller.kind != 4))
                || (GameState.mode != 0 && GameState.modeStep != 8)) {

            barOffset += barDirection ? 5 : -5;

            // Clamping at 61 and 2 keeps the 7-pixel marker inside the 67-pixel bar. Starting from
            // 2 it runs 7, 12, ..., 57, then 62 is clamped to 61 and it turns back.
            if (barOffset >= 61) {
                barDirection = false;
                barOffset = 61;
            } else if (barOffset <= 2) {
                barDirection = true;
                barOffset = 2;
            }
        }

        canvasGraphics.drawRegion(fontImage, 69, 0, 7, 5, 0, 25 + barOffset, 280, 0);
    }

    private static boolean notRecording() {
        // Returns false only when gameState is 4 and the state matches one of these phases. The
        // recording methods below write only in that false case.
        if (gameState == 4 && (GameState.mode == 0 || GameState.modeStep == 9
                || (GameState.mode == 1 && GameState.modeStep == 0 && GameState.modeTimer <= 14))) {
            return false;
        }

        return true;
    }

    private static void beginReplayPacket() {
        if (notRecording()) {
            return;
        }

        // Slot 0 is left for the length written at flush. Slots 1 and 2 hold the camera position
        // that playback passes to updateViewport.
        packetLength = 3;
        packetBuf[1] = (short) cameraX;
        packetBuf[2] = (short) cameraY;
    }

    static void recordDrawCommand(int kind, int x, int y, boolean flipX, boolean flipY, int frame, int index) {
        if (notRecording()) {
            return;
        }

        // Each command takes four shorts. kind goes in the high byte and index in the low byte, so
        // index must stay within 0..255. x and y are shifted left to make room for a flip bit, so
        // they must fit 15 signed bits once cast to short.
        packetBuf[packetLength++] = (short) ((kind << 8) + index);
        packetBuf[packetLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
        packetBuf[packetLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
        packetBuf[packetLength++] = (short) frame;
    }

    // Appends the current packet to the ring buffer, dropping the oldest packets when space runs out.
    private static void commitReplayPacket() {
        if (notRecording()) {
            return;
        }

        // freeSpace is the gap between the write head replayEnd and the start of the oldest
        // packet, replayStart. With replayHasData still false and both heads at 0 this gives the full
        // 2580.
        int freeSpace;

        if (replayStart >= replayEnd && replayHasData) {
            freeSpace = replayStart - replayEnd;
        } else {
            freeSpace = 2580 - replayEnd + replayStart;
        }

        // Reserves one more slot for a trailing copy of the length, which lets playback find a
        // packet's start from the short just before the next one.
        packetLength++;

        // Drops whole oldest packets by jumping replayStart over each one's leading length until the
        // new packet fits with at least one slot to spare, so the write head never lands on the
        // tail.
        while (freeSpace <= packetLength) {
            freeSpace += replayBuffer[replayStart];
            replayStart += replayBuffer[replayStart];

            if (replayStart >= 2580) {
                replayStart -= 2580;
            }
        }

        packetBuf[0] = (short) packetLength;
        packetBuf[packetLength - 1] = (short) packetLength;

        // Example: replayEnd 2570 and a 12-short packet give wrapIndex 10. Ten shorts go to
        // 2570..2579, two go to 0..1, and replayEnd becomes 2. A packet ending exactly at 2580
        // also takes the else path, so the head wraps to 0 instead of reaching 2580.
        if (replayEnd + packetLength < 2580) {
            System.arraycopy(packetBuf, 0, replayBuffer, replayEnd, packetLength);
            replayEnd += packetLength;
        } else {
            int wrapIndex = 2580 - replayEnd;
            System.arraycopy(packetBuf, 0, replayBuffer, replayEnd, wrapIndex);
            System.arraycopy(packetBuf, wrapIndex, replayBuffer, 0, packetLength - wrapIndex);
            replayEnd = packetLength - wrapIndex;
        }

        replayHasData = true;
    }

    // Steps forward or backward through the ring buffer and draws the packet found there.
    private static boolean playReplayStep() {
        try {
            // 68 is 64|4, the masks keyCodeToMask gives '4'/-3 (step back) and '6'/-4 (step
            // forward). Nothing happens unless one of them is active, replayAutoPlay runs automatic
            // playback, or refreshNeeded asks for a redraw.
            if (!refreshNeeded && !replayAutoPlay && !isKeyJustPressed(68) && !isKeyHeld(68)) {
                return false;
            }

            if (replayAutoPlay) {
                // In automatic playback this busy wait paces the steps at about 80 ms each, and
                // the step is always forward.
                long endTime = System.currentTimeMillis() + 80L;
                while (System.currentTimeMillis() < endTime) {
                    // Задержка
                }
            }

            if (!replayAutoPlay && (isKeyJustPressed(4) || isKeyHeld(4)) || replayAutoPlay) {
                // Reaching the write head ends forward playback and is the only case that returns
                // true. While refreshNeeded is set this check is skipped.
                if (replayPosition == replayEnd && !refreshNeeded) {
                    return true;
                }

                packetLength = replayBuffer[replayPosition];

                if (!refreshNeeded) {
                    // replayStepCount counts forward steps taken, so stepping back also stops once
                    // it returns to 0, not only at the oldest packet replayStart.
                    replayStepCount++;
                }

                if (replayPosition + packetLength < 2580) {
                    System.arraycopy(replayBuffer, replayPosition, packetBuf, 0, packetLength);
                } else {
                    int first = 2580 - replayPosition;
                    System.arraycopy(replayBuffer, replayPosition, packetBuf, 0, first);
                    System.arraycopy(replayBuffer, 0, packetBuf, first, packetLength - first);
                }

                replayPosition += packetLength;

                if (replayPosition >= 2580) {
                    replayPosition -= 2580;
                }
            } else if (!replayAutoPlay && (isKeyJustPressed(64) || isKeyHeld(64))) {
                if (replayPosition == replayStart) {
                    return false;
                }

                if (replayStepCount <= 0) {
                    return false;
                }

                replayStepCount--;
                int prev = replayPosition - 1;

                if (prev < 0) {
                    prev += 2580;
                }

                // The short just before replayPosition is the previous packet's trailing length,
                // written by commitReplayPacket.
                packetLength = replayBuffer[prev];

                if (replayPosition - packetLength >= 0) {
                    System.arraycopy(replayBuffer, replayPosition - packetLength, packetBuf, 0, packetLength);
                } else {
                    // Wrapped case example: replayPosition 2 and length 12 copy replayBuffer[0..1]
                    // into packetBuf[10..11] and replayBuffer[2570..2579] into packetBuf[0..9].
                    System.arraycopy(replayBuffer, 0, packetBuf, packetLength - replayPosition, replayPosition);
                    System.arraycopy(replayBuffer, 2580 - (packetLength - replayPosition), packetBuf, 0, packetLength - replayPosition);
                }

                replayPosition -= packetLength;

                if (replayPosition < 0) {
                    replayPosition += 2580;
                }
            }

            // When no step was taken, as with refreshNeeded alone, the packet already in packetBuf is
            // drawn again.
            updateViewport(packetBuf[1], packetBuf[2]);

            for (int i = 3; i < packetLength - 1; i += 4) {
                // Reverses recordDrawCommand's packing. The arithmetic shifts keep negative x and y
                // signed, and the loop bound stops before the trailing length slot.
                int kind = packetBuf[i] >> 8;
                int index = packetBuf[i] & 0xFF;
                int x = packetBuf[i + 1] >> 1;
                int y = packetBuf[i + 2] >> 1;
                boolean flipX = (packetBuf[i + 1] & 1) == 1;
                boolean flipY = (packetBuf[i + 2] & 1) == 1;
                short frame = packetBuf[i + 3];
                Sprite.sprites[kind].drawPart(canvasGraphics, x, y, flipX, flipY, frame, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // refreshNeeded is a one-shot request, cleared on every exit that reaches here, including after
        // an exception.
        refreshNeeded = false;
        return false;
    }

    private static void updateKeyState() {
        // keysDown holds the bitmask of keys currently down. Comparing it with the mask from the
        // previous call gives the bits that went down (keysPressed) or up (keysReleased) since
        // then.
        keysPressed = ~keysPrev & keysDown;
        keysReleased = keysPrev & ~keysDown;
        keysPrev = keysDown;
    }

    protected final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);

        // A press is recorded only when no other key is down, so a second simultaneous key is
        // ignored. pressInterval stores the ticks since the same key's previous press, and slot is
        // the bit number: mask 8192 uses slot 13. An unmapped key gives mask 0, which leaves
        // keysDown at 0 and updates slot 0.
        if (keysDown == 0) {
            keysDown = mask;
            int slot = ilog2(mask);
            pressInterval[slot] = tickCount - lastPressTime[slot];
            lastPressTime[slot] = tickCount;
        }
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        keysDown &= ~mask;
    }

    public static boolean isKeyHeld(int keyMask) {
        if ((keysDown & keyMask) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isKeyJustPressed(int keyMask) {
        // 12544 is 4096|8192|256, the masks for -7, -6 and -5/'5'. In gameState 2, a fresh press
        // that touches them also plays sound 10 as a side effect of this query.
        if (gameState == 2 && (keysPressed & keyMask) != 0 && (keysPressed & 12544) != 0) {
            playSound(10);
        }

        if ((keysPressed & keyMask) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isKeyJustReleased(int keyMask) {
        if ((keysReleased & keyMask) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isKeyTapped(int keyMask) {
        if (!isKeyJustPressed(keyMask)) {
            return false;
        }

        // Returns true when the key went down again soon after its previous press: within 12 ticks
        // for mask 256 and within 5 for every other mask.
        int slot = ilog2(keyMask);

        if (keyMask == 256) {
            if (pressInterval[slot] < 12L) {
                return true;
            }
        } else if (pressInterval[slot] < 5L) {
            return true;
        }

        return false;
    }

    public static boolean anyKeyJustPressed() {
        // 4095 covers bits 0..11, so masks 4096 and 8192 are excluded.
        return isKeyJustPressed(4095);
    }

    private static int keyCodeToMask(int keyCode) {
        // Positive codes are the keypad characters '0'..'9', '*' and '#'. The negative codes share
        // masks with '2', '8', '4', '6' and '5', so either input acts as the same key. Any other
        // code gives 0.
        switch (keyCode) {
            case -7:
                return 4096;
            case -6:
                return 8192;
            case -5:
                return 256;
            case -4:
                return 4;
            case -3:
                return 64;
            case -2:
            case 56:
                return 16;
            case -1:
            case 50:
                return 1;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 51:
                return 2;
            case 52:
                return 64;
            case 53:
                return 256;
            case 54:
                return 4;
            case 55:
                return 32;
            case 57:
                return 8;
        }

        return 0;
    }

    private static void resetColors() {
        colorA = 16777215;
        colorB = 0;
    }

    private static void drawRadar() {
        // The overlay spans x 123..227 and y 228..295, with a centre line at x=175 and a circle
        // centred on (175,261). That point is the origin used for every marker below.
        ingameSprite.drawSized(canvasGraphics, 123, 228, 49, 4);
        canvasGraphics.setColor(16777215);
        canvasGraphics.setClip(0, 0, 240, 320);
        canvasGraphics.drawRect(123, 228, 104, 67);
        canvasGraphics.drawLine(175, 228, 175, 294);
        canvasGraphics.drawRect(123, 243, 17, 37);
        canvasGraphics.drawRect(210, 243, 17, 37);
        canvasGraphics.drawArc(165, 251, 20, 20, 0, 360);

        int x;
        int y;
        int i;
        Entity entity;

        for (i = 0; i < 11; i++) {
            if ((entity = GameState.awayTeam.players[i]) != null) {
                // posX and posY are read as 8.8 fixed point and scaled by 1/10: posX 2560 (10.0)
                // lands at x = 175 + 1 - 1 = 175. Null slots among the 11 are skipped.
                x = 175 + (entity.posX >> 8) / 10 - 1;
                y = 261 + (entity.posY >> 8) / 10 - 1;
                canvasGraphics.setColor(16187136);
                canvasGraphics.drawRect(x - 1, y - 1, 3, 3);
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(x, y, 2, 2);
            }
        }

        for (i = 0; i < 11; i++) {
            if ((entity = GameState.homeTeam.players[i]) != null) {
                x = 175 + (entity.posX >> 8) / 10 - 1;
                y = 261 + (entity.posY >> 8) / 10 - 1;
                canvasGraphics.setColor(11418623);
                canvasGraphics.drawRect(x - 1, y - 1, 3, 3);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(x, y, 2, 2);
            }
        }

        // markerBlink flips on every call, so the cursor and selected markers alternate between
        // two shades from frame to frame.
        if (markerBlink) {
            markerBlink = false;
            canvasGraphics.setColor(16768134);
        } else {
            markerBlink = true;
            canvasGraphics.setColor(15310398);
        }

        Entity ball = Entity.ball;
        x = 175 + (ball.posX >> 8) / 10 - 1;
        y = 261 + (ball.posY >> 8) / 10 - 1;
        canvasGraphics.fillRect(x, y, 4, 4);
        canvasGraphics.setColor(13193474);
        canvasGraphics.drawRect(x - 1, y - 1, 5, 5);

        if (GameState.selectedEntity != null) {
            if (markerBlink) {
                canvasGraphics.setColor(4494062);
            } else {
                canvasGraphics.setColor(4486894);
            }

            x = 175 + (GameState.selectedEntity.posX >> 8) / 10 - 1;
            y = 261 + (GameState.selectedEntity.posY >> 8) / 10 - 1;
            canvasGraphics.fillRect(x, y, 4, 4);
            canvasGraphics.setColor(20172);
            canvasGraphics.drawRect(x - 1, y - 1, 5, 5);
        }
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian. Masking each byte with 255 prevents sign extension.
        return (data[offset] & 255) << 24
                | (data[offset + 1] & 255) << 16
                | (data[offset + 2] & 255) << 8
                | data[offset + 3] & 255;
    }

    static short readShort(byte[] data, int offset) {
        // Example: bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2 because the result is a signed
        // short.
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    private static int readIntLittle(byte[] data, int offset) {
        // Same as readInt with the byte order reversed; loadChunks uses it for the sound archive
        // header.
        return (data[offset + 3] & 255) << 24
                | (data[offset + 2] & 255) << 16
                | (data[offset + 1] & 255) << 8
                | data[offset] & 255;
    }

    private static int ilog2(int value) {
        // Returns the index of the highest set bit by a binary search from thresholds 2^8, 2^16 or
        // 2^24 with halving steps. For example, 64 passes 16 and 64 but not 128, giving 4+2 = 6.
        // Zero and negative values give 0.
        int result = 0;
        int threshold = 256;

        if (value >= 65536) {
            result = 16;
            threshold = 16777216;
        }

        if (value >= threshold) {
            result += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }

        if (value >= threshold) {
            result += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }

        if (value >= threshold) {
            result += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }

        if (value >= threshold) {
            result += 1;
        }

        return result;
    }

    static int clamp(int value, int min, int max) {
        // max is tested first, so when min exceeds max the result is max.
        if (value > max) {
            return max;
        }

        if (value < min) {
            return min;
        }

        return value;
    }

    static int randomRange(int min, int max) {
        // Both bounds are inclusive and may be passed in either order: randomRange(1, 100) yields
        // 1..100.
        if (max == min) {
            return min;
        }

        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }

        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    static int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // Estimates the length as roughly max + 0.375*min of |dx| and |dy|, with the shifts
        // rounding down. (300, 400) gives 700 - 150 - 75 + 37 = 512, where the true length is 500.
        int min = dx > dy ? dy : dx;
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // Inputs are 8.8 fixed point, so (dx>>8)*dx is dx squared in the same scale, and sqrtInt
        // returns the root in 8.8 as well.
        return sqrtInt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    static int approxMagnitude(int a, int b) {
        // Applies a fixed linear mix to a and b, doubles the second component, and measures the
        // result with approxLength.
        return approxLength(
                a * 1584 / 1056 + b * 1104 / 672,
                a * -529 / 1056 + b * 370 / 672 << 1);
    }

    static boolean projectsBetween(int px, int py, int ax, int ay, int bx, int by) {
        int dx = ax - bx;
        int dy = ay - by;
        int cross = bx * px - ax * px + by * py - ay * py;
        // The two sums are (a-b)·(a-p) and (a-b)·(b-p). They differ in sign exactly when p's
        // projection onto line ab falls between a and b, and that is when this returns true.
        return dx * ax + dy * ay + cross > 0 ^ dx * bx + dy * by + cross > 0;
    }

    static boolean isNearSegment(int px, int py, int ax, int ay, int bx, int by, int tolerance) {
        // A point equal to either endpoint always counts as near.
        if ((px != ax || py != ay) && (px != bx || py != by)) {
            int dx = ax - bx;
            int dy = ay - by;
            int cross = bx * px - ax * px + by * py - ay * py;
            boolean sideA = dx * ax + dy * ay + cross > 0;
            boolean sideB = dx * bx + dy * by + cross > 0;

            if (sideA ^ sideB) {
                // The left side is the perpendicular distance from p to line ab times |ab|, so it
                // is compared with tolerance times the approximate |ab|. A point whose projection
                // falls outside the segment gives false.
                return Math.abs(-dy * px + dx * py + bx * ay - ax * by) <= tolerance * approxLength(dx, dy);
            }

            return false;
        }

        return true;
    }

    static int sqrtInt(int value) {
        if (value == 0) {
            return 0;
        }

        int guess = value;
        int next = 0;

        do {
            // Newton steps move toward g*g = 256*value, so an 8.8 input gives an 8.8 root. The
            // loop stops when two estimates differ by under 256 and returns the earlier one: for
            // 1024 (4.0) the estimates run 1024, 640, 448, and 640 is returned.
            next = guess + (value / guess << 8) >> 1;

            if (guess >= next) {
                if (guess - next < 256) {
                    break;
                }
            } else if (next - guess < 256) {
                break;
            }

            guess = next;
        } while (true);

        return guess;
    }

    static void logError(String message) {
        try {
            // Builds an exception only to print the message with a stack trace; execution then
            // continues.
            throw new Exception(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadTable() {
        try {
            DataInputStream in = new DataInputStream("/fo".getClass().getResourceAsStream("/fo"));
            // The first byte, read as signed, gives the number of 67-byte rows. In byte
            // arithmetic, 255 - b equals b with every bit inverted. Failures are printed and not
            // rethrown.
            tableRowCount = in.readByte();
            tableData = new byte[tableRowCount * 67];

            for (int i = 0; i < tableData.length; i++) {
                tableData[i] = (byte) (255 - in.readByte());
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void incrementCounter(int side, int stat) {
        teamStats[side][stat]++;
    }

    static void pushAction(int action) {
        Unit actor;

        if (matchPeriod == 99) {
            actor = GameState.lastKicker;
        } else if (Unit.activeUnit != null) {
            actor = Unit.activeUnit;
        } else {
            actor = Unit.defaultUnit;
        }

        // Each record is 5 bytes, placed at the index given by both teams' counts minus one, so a
        // count must have been raised first. From the 101st event on nothing is stored. Byte 0 is
        // the action, 1 the actor's slot, 2 its side, 3 a time value and 4 clockSeconds.
        int index = GameState.homeTeam.loggedEvents + GameState.awayTeam.loggedEvents - 1;

        if (index >= 100) {
            return;
        }

        eventLog[index * 5] = (byte) action;
        eventLog[index * 5 + 2] = (byte) actor.info.side;

        if (matchPeriod == 3 || matchPeriod == 4) {
            // matchPeriod 3 and 4 add 90 to clockMinutes. Code 99 stores -2 or -1, chosen by
            // endGameFlag, instead of a time.
            eventLog[index * 5 + 3] = (byte) (clockMinutes + 90);
        } else if (matchPeriod == 99) {
            if (endGameFlag) {
                eventLog[index * 5 + 3] = -2;
            } else {
                eventLog[index * 5 + 3] = -1;
            }
        } else {
            eventLog[index * 5 + 3] = (byte) clockMinutes;
        }

        eventLog[index * 5 + 4] = (byte) clockSeconds;

        if (actor.info.side == 0) {
            for (int i = 0; i < 32; i++) {
                // Compares references, not string contents. playerRecords[i*10+8] holds i as set by
                // loadSlots, so this stores the team-0 slot whose name object is the actor's
                // label. With no match, byte 1 keeps its old value.
                if (buttonLabels[actor.slotIndex] == playerNames[0][i]) {
                    eventLog[index * 5 + 1] = playerRecords[i * 10 + 8];
                    break;
                }
            }
        } else {
            eventLog[index * 5 + 1] = (byte) actor.slotIndex;
        }

        // defaultUnit gains 5 when the action equals the actor's side and loses 5 otherwise.
        if (action == actor.info.side) {
            Unit.defaultUnit.score += 5;
        } else {
            Unit.defaultUnit.score -= 5;
        }
    }

    private static void loadDb() {
        dbBytes = new byte[19000];
        readResource("/db.bin", dbBytes);
    }

    private static void loadEntry(int team, int index, int kitColor) {
        // Entries are 16 bytes each, starting at offset 32. The increments skip to byte 12, which
        // holds the team level, followed by the big-endian slot id at bytes 13-14.
        int offset = 32 + 16 * index;
        offset += 2;
        offset++;
        labelTexts[team] = LocalizedStrings.countryNames[index];
        offset += 3;
        offset++;
        offset++;
        offset++;
        offset++;
        offset++;
        offset++;

        if (team == 0) {
            homeLevel = dbBytes[offset++];
            GameState.homeTeam.setLevel(homeLevel);
        } else {
            awayLevel = dbBytes[offset++];
            GameState.awayTeam.setLevel(awayLevel);
        }

        // Index 55, and index 47 for team 1 in gameMode 6, are stored as -1 or -2 depending on
        // kitColor instead of the index itself.
        if (index != 55 && (gameMode != 6 || index != 47 || team != 1)) {
            kitBytesB[team] = (byte) index;
        } else if (kitColor == 0) {
            kitBytesB[team] = -1;
        } else {
            kitBytesB[team] = -2;
        }

        loadSlots(team, readShort(dbBytes, offset));
        // packedFlags2 holds four 2-bit fields per index. They are read from the high bits down
        // and stored inverted as 3 - field.
        frameTables[team][0] = (byte) (3 - (packedFlags2[index] >> 6 & 3));
        frameTables[team][1] = (byte) (3 - (packedFlags2[index] >> 4 & 3));
        frameTables[team][2] = (byte) (3 - (packedFlags2[index] >> 2 & 3));
        frameTables[team][3] = (byte) (3 - (packedFlags2[index] & 3));

        // Runs after loadSlots, so it overwrites byte 9 of each slot, which loadSlots had set from
        // dbBytes.
        for (int i = 0; i < 32; i++) {
            int idx = team * 320 + i * 10 + 9;

            if (index != 55 && (gameMode != 6 || index != 47 || team != 1)) {
                playerRecords[idx] = (byte) index;
            } else {
                playerRecords[idx] = (byte) team;
            }
        }
    }

    private static void loadSlots(int team, int id) {
        for (int i = 0; i < 32; i++) {
            // Each team owns 320 bytes of playerRecords: 10 per slot for 32 slots. id counts from 1,
            // since slot i reads at 544 + 6*(id + i - 1).
            int baseIndex = team * 320 + i * 10;
            int offset = 544 + 6 * (id + i - 1);

            // Names come through readString, which adds 5152 to this offset.
            short nameOffset = readShort(dbBytes, offset);
            offset += 2;
            byte nameLength = dbBytes[offset];
            offset++;
            playerNames[team][i] = readString(nameOffset, nameLength);

            playerRecords[baseIndex + 7] = (byte) (dbBytes[offset] & 3);
            playerRecords[baseIndex + 9] = dbBytes[offset];
            offset++;

            short packed = dbBytes[offset];
            // Four 2-bit fields, stored inverted as 3 - field, go into bytes 0..3 from the low
            // bits up. The masks discard the byte's sign extension.
            playerRecords[baseIndex + 0] = (byte) (3 - (packed & 3));
            playerRecords[baseIndex + 1] = (byte) (3 - (packed >> 2 & 3));
            playerRecords[baseIndex + 2] = (byte) (3 - (packed >> 4 & 3));
            playerRecords[baseIndex + 3] = (byte) (3 - (packed >> 6 & 3));

            // Byte 4 is written only here: when menuState is 103 or 110, or finalShown is
            // set. Otherwise it keeps its previous value.
            if (menuState == 103 || menuState == 110 || finalShown) {
                randomizeSlot(team, i);
            }

            offset++;
            playerRecords[baseIndex + 5] = dbBytes[offset];
            offset++;
            playerRecords[baseIndex + 6] = dbBytes[offset];
            playerRecords[baseIndex + 8] = (byte) i;
        }
    }

    private static void randomizeSlot(int team, int slot) {
        int baseIndex = team * 320 + slot * 10;
        int roll;

        // Rolls 1..100: 1..50 gives 1 (50%), 51..70 gives 0 (20%) and 71..100 gives 2 (30%).
        if ((roll = randomRange(1, 100)) <= 50) {
            playerRecords[baseIndex + 4] = 1;
        } else if (roll <= 70) {
            playerRecords[baseIndex + 4] = 0;
        } else {
            playerRecords[baseIndex + 4] = 2;
        }
    }

    private static int readResource(String name, byte[] buffer) {
        InputStream in = null;

        try {
            in = name.getClass().getResourceAsStream(name);
            // Reads until the buffer is full or the stream ends, since one read may return fewer
            // bytes, and returns the byte count, or -1 on any failure. A missing resource makes
            // getResourceAsStream return null, so the read throws and ends in the catch.
            int len = 0;
            int n;
            while (len < buffer.length && (n = in.read(buffer, len, buffer.length - len)) > 0) {
                len += n;
            }
            in.close();
            return len;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static String readString(int offset, int length) {
        char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            // Each byte is masked to 0..255 and used directly as the char code.
            chars[i] = (char) (dbBytes[offset + 5152 + i] & 255);
        }

        return new String(chars);
    }

    // Reads the sound archive; only the chunks whose bit is set in the mask are kept.
    private static void loadChunks(int mask) {
        try {
            // Any playing music is stopped before the chunk array is replaced. chunks is cleared
            // first, so a failure leaves it null or partly filled.
            if (musicPlayer != null) {
                stopPlayer();
            }

            soundChunks = null;
            DataInputStream in = new DataInputStream("/so".getClass().getResourceAsStream("/so"));
            byte[] countBytes = new byte[4];
            in.readFully(countBytes);
            int count = readIntLittle(countBytes, 0);
            byte[] offsets = new byte[count * 4];
            in.readFully(offsets, 0, count * 4);

            // The header holds count offsets, so there are count - 1 chunks, each the gap between
            // two neighbouring offsets. Every chunk is read even when discarded, which keeps the
            // stream aligned with the offsets.
            int chunkCount = count - 1;
            soundChunks = new byte[chunkCount][];

            for (int i = 0; i < chunkCount; i++) {
                int length = readIntLittle(offsets, (i + 1) * 4) - readIntLittle(offsets, i * 4);
                byte[] chunk = new byte[length];
                in.readFully(chunk, 0, length);

                // Java masks an int shift count to 5 bits, so chunk 32 would test bit 0 again.
                if ((mask & 1 << i) != 0) {
                    soundChunks[i] = chunk;
                }
            }

            in.close();
        } catch (Exception e) {
            System.out.println("Исключение");
        }
    }

    /*
     * Runs a group stage and knockout tournament, plays its sounds, draws its tables and saves it, all
     * through static state shared by every method. Each team owns a 7-byte row in teamStandings.
     * listRoundFixtures pairs the teams for the current competitionRound and finds the player's opponent.
     * playRound then plays that round through playFixture, which either takes the player's real
     * score from GameState or simulates one from ratings, and updates points, win, draw and loss counts
     * and goal difference. After the third group round the top two of each group go into scheduleData,
     * and knockout rounds move winners forward through the slots that groupOrder points to. saveState
     * and loadState copy this state to and from a fixed byte layout that saveToRecordStore keeps as
     * record 1, while playSound and playMusic share one Player, so starting either one stops whatever
     * was playing.
     */

    public static void playSound(int soundIndex) {
        if (soundIndex == 4) {
            return;
        }
        if (soundIndex == 1 || soundIndex == 2) {
            return;
        }

        if (!soundOn) {
            return;
        }
        if (soundChunks[soundIndex] == null) {
            return;
        }
        // A repeated request for the sound already playing, or for sound 10 while 11 plays, is
        // ignored while the player is in state 400, the STARTED constant of Player.
        if ((currentSound == soundIndex || (soundIndex == 10 && currentSound == 11)) && musicPlayer != null) {
            if (musicPlayer.getState() == 400) {
                return;
            }
        }
        try {
            // Only one Player exists at a time, so the previous sound or music is released before
            // the new one is built.
            stopPlayer();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(soundChunks[soundIndex]);
            // Indices below 5 are handed to the player as WAV data and the rest as MIDI, all read
            // from the in-memory chunks array.
            musicPlayer = Manager.createPlayer(inputStream, soundIndex < 5 ? "audio/x-wav" : "audio/midi");
            inputStream.close();
            currentSound = soundIndex;
            System.out.println(new StringBuffer().append("soundID").append(soundIndex).toString());
            musicPlayer.realize();
            // Sound 11 repeats 100 times and sound 5 five times; every other sound plays once.
            if (soundIndex == 11) {
                musicPlayer.setLoopCount(100);
            } else if (soundIndex == 5) {
                musicPlayer.setLoopCount(5);
            }
            musicPlayer.start();
        } catch (Exception e) {
            System.out.println("playSound方法异常");
            e.printStackTrace();
        }
    }

    // 播放音乐
    public static void playMusic(int musicIndex) {
        // Music stays off when effects are disabled, and an index whose data was never loaded is
        // skipped instead of failing.
        if (!soundOn) {
            return;
        }
        if (titleMusic[musicIndex] == null) {
            return;
        }
        try {
            if (musicPlayer != null) {
                stopPlayer();
            }
            stopPlayer();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(titleMusic[musicIndex]);
            musicPlayer = Manager.createPlayer(inputStream, "audio/mpeg");
            inputStream.close();
            currentSound = musicIndex;
            musicPlayer.realize();
            // VolumeControl may be absent, so the level of 40 on the 0-100 scale is set only when
            // the control exists.
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(40);
            }
            musicPlayer.prefetch();
            // A loop count of -1 repeats the track until stopPlayer releases it.
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("stopSound();stopSound();stopSound();stopSound();stopSound();");
        }
    }

    // 加载标题音乐数据
    private static void loadTitle(int index) {
        // Reads the resource /title<index> from the jar root into titleMusic[index], sizing the
        // buffer from available(). Any I/O error leaves that slot unchanged and is only printed.
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/title").append(index).toString()));
        try {
            titleMusic[index] = new byte[dataInputStream.available()];
            dataInputStream.readFully(titleMusic[index]);
            dataInputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 停止音乐
    private static void stopPlayer() throws Exception {
        try {
            // Frees the player in the order stop, deallocate, close, then clears the reference so
            // that later null checks in playSound and playMusic see no player. Failures are
            // printed and swallowed.
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                System.gc();
            }
        } catch (Exception exception) {
            System.out.println("\u0418\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
        }
    }

    /**
     * Splits gameMessages[textIndex] into chunks of maxLineLength characters, drawn 16 px apart
     * from y, then restores the full 240×320 clip. Example: 25 characters with a limit of 10 push
     * totalChars to 30 for three lines, 0-10, 10-20 and 20-25, with endIndex clamped to the length
     * on the last line.
     */
    private static void drawWrappedText(Graphics graphics, int textIndex, int x, int y, int width, int maxLineLength) {
        int totalLength;
        // 获取游戏消息的总长度
        if ((totalLength = LocalizedStrings.gameMessages[textIndex].length()) > maxLineLength) {
            int totalChars = 0;
            int lineCount = 0;
            do {
                totalChars += maxLineLength;
                lineCount++;
            } while (totalChars <= totalLength);
            String[] subStrings = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                int startIndex = i * maxLineLength;
                int endIndex = i * maxLineLength + maxLineLength;
                subStrings[i] = LocalizedStrings.gameMessages[textIndex].substring(startIndex, endIndex > totalLength ? totalLength : endIndex);
                // 绘制文本
                drawStyledText(graphics, subStrings[i], x, y + i * 16, 1, 0, width);
            }
        } else {
            drawStyledText(graphics, LocalizedStrings.gameMessages[textIndex], x, y, 1, 0, width);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void showMenuState() {
        System.gc();
        try {
            if (stateFrameCount == 1) {
                releaseMenuResources();
            } else if (stateFrameCount != 2 && stateFrameCount > 7 && stateFrameCount > 13) {
                setGameState(11);
            }
        } catch (Throwable throwable) {
            System.out.println("\u0418\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
        }
        // Status 0 draws nothing. Every other status gets the band and the rate frame for
        // stateFrameCount+1, and status 2 draws that frame a second time.
        if (stateFrameCount == 0) {
            return;
        }
        fillGradientBand(20, 156, 20, 254, 254, 0);
        drawRateFrame(stateFrameCount + 1, 8);
        if (stateFrameCount == 2) {
            drawRateFrame(stateFrameCount + 1, 8);
        }
    }

    // 照片选择
    private static void drawPhotoSelect(Graphics graphics) {
        // Cycles through 18 photos. The 8516 key mask steps forward by one; if mask 64 is also
        // down the step is 17, which modulo 18 moves back one (0 + 17 = 17).
        int photoStep = 1;
        if (isKeyJustPressed(8516)) {
            if (isKeyJustPressed(64)) {
                photoStep = 18 - 1;
            }
            photoIndex += photoStep;
            photoIndex %= 18;
            photoChanged = true;
        } else if (isKeyJustPressed(4096)) {
            nextScreen = 101;
            rng.nextInt();
            setGameState(5);
            return;
        }
        // A photo with a zero savedRecords entry gets a white placeholder page showing its 1-based
        // number and texts[102].
        if (savedRecords[photoIndex] == 0) {
            // 白色背景
            fillScreen(16777215);
            drawStyledText(graphics, new StringBuffer().append("Photo ").append(photoIndex + 1).toString(), 120, 160, 1, 1, 2);
            drawStyledText(graphics, texts[102], 120, 180, 1, 1, 2);
            photoChanged = false;
        } else if (photoChanged) {
            photoChanged = false;
        }
    }

    // 每场决斗的具体信息记下来,每一场有4个byte,第一个byte是A的索引,第二个byte是B的索引
    private static byte playFixture(int indexA, int indexB) {
        // Returns the result as seen from indexA (3 win, 2 draw, 1 loss) and appends a 4-byte
        // record at roundResultCount: indexA, indexB, A's goals, B's goals. When the player's team is
        // indexA, the real score from GameState.home and GameState.away is recorded and resultCode,
        // already on the player's side, is returned.
        if (indexA == playerSlot) {
            roundResults[roundResultCount * 4] = (byte) indexA;
            roundResults[roundResultCount * 4 + 1] = (byte) indexB;
            roundResults[roundResultCount * 4 + 2] = (byte) GameState.homeTeam.score;
            roundResults[roundResultCount * 4 + 3] = (byte) GameState.awayTeam.score;
            roundResultCount++;
            // The goal difference in bytes 5-6 is updated by each side's goal margin and split
            // back into a high byte and a low byte.
            short goalDiffA = readShort(teamStandings[indexA], 5);
            short newGoalDiffA = (short) (goalDiffA + (GameState.homeTeam.score - GameState.awayTeam.score));
            teamStandings[indexA][5] = (byte) ((newGoalDiffA & 65280) >> 8);
            teamStandings[indexA][6] = (byte) (newGoalDiffA & 255);
            short goalDiffB = readShort(teamStandings[indexB], 5);
            short newGoalDiffB = (short) (goalDiffB + (GameState.awayTeam.score - GameState.homeTeam.score));
            teamStandings[indexB][5] = (byte) ((newGoalDiffB & 65280) >> 8);
            teamStandings[indexB][6] = (byte) (newGoalDiffB & 255);
            return resultCode;
        }
        // With the player as indexB, the player's goals from GameState.home are stored as B's. 4 -
        // resultCode turns the player's result into A's, so a player win of 3 becomes 1.
        if (indexB == playerSlot) {
            roundResults[roundResultCount * 4 + 1] = (byte) indexB;
            roundResults[roundResultCount * 4] = (byte) indexA;
            roundResults[roundResultCount * 4 + 3] = (byte) GameState.homeTeam.score;
            roundResults[roundResultCount * 4 + 2] = (byte) GameState.awayTeam.score;
            roundResultCount++;
            short goalDiffA = readShort(teamStandings[indexA], 5);
            int newGoalDiffA = goalDiffA + (GameState.awayTeam.score - GameState.homeTeam.score);
            teamStandings[indexA][5] = (byte) ((newGoalDiffA & 65280) >> 8);
            teamStandings[indexA][6] = (byte) (newGoalDiffA & 255);
            short goalDiffB = readShort(teamStandings[indexB], 5);
            int newGoalDiffB = goalDiffB + (GameState.homeTeam.score - GameState.awayTeam.score);
            teamStandings[indexB][5] = (byte) ((newGoalDiffB & 65280) >> 8);
            teamStandings[indexB][6] = (byte) (newGoalDiffB & 255);
            return (byte) (4 - resultCode);
        }
        // Neither side is the player, so a score is simulated from the ratings in byte 0. The
        // stronger side (indexA on a tie) scores bonus plus a random part, and the other side only
        // a random part. Example: ratings 90 and 50 average 70, so bonus = (90 - 70) / 10 = 2; a
        // gap too small to reach 10 still gives bonus 1.
        int[] ratings = new int[2];
        ratings[0] = teamStandings[indexA][0];
        ratings[1] = teamStandings[indexB][0];
        int averageRating = (ratings[0] + ratings[1]) / 2;
        int strongerSide = ratings[0] >= ratings[1] ? 0 : 1;
        int bonus = (ratings[strongerSide] - averageRating) / 10;
        if (bonus == 0) {
            bonus = 1;
        }
        int strongerGoals;
        if ((strongerGoals = bonus + randomRange(0, 2)) < 0) {
            strongerGoals = 0;
        }
        int weakerGoals = randomRange(0, 2);
        // In knockout rounds (competitionRound 3 and up) a level simulated score gives the stronger side
        // one more goal, so these games never end in a draw.
        if (competitionRound > 2 && weakerGoals == strongerGoals) {
            strongerGoals++;
        }
        if (strongerSide == 0) {
            short goalDiffA = readShort(teamStandings[indexA], 5);
            short newGoalDiffA = (short) (goalDiffA + (strongerGoals - weakerGoals));
            teamStandings[indexA][5] = (byte) ((newGoalDiffA & 65280) >> 8);
            teamStandings[indexA][6] = (byte) (newGoalDiffA & 255);
            short goalDiffB = readShort(teamStandings[indexB], 5);
            short newGoalDiffB = (short) (goalDiffB + (weakerGoals - strongerGoals));
            teamStandings[indexB][5] = (byte) ((newGoalDiffB & 65280) >> 8);
            teamStandings[indexB][6] = (byte) (newGoalDiffB & 255);
            roundResults[roundResultCount * 4] = (byte) indexA;
            roundResults[roundResultCount * 4 + 1] = (byte) indexB;
            roundResults[roundResultCount * 4 + 2] = (byte) strongerGoals;
            roundResults[roundResultCount * 4 + 3] = (byte) weakerGoals;
            roundResultCount++;
            if (strongerGoals > weakerGoals) {
                return 3;
            }
            if (strongerGoals == weakerGoals) {
                return 2;
            }
            return 1;
        }
        // Here indexB is the stronger side, so its goals strongerGoals go into the B slot and the result
        // is mirrored: B scoring more is a loss, 1, for indexA.
        short goalDiffB = readShort(teamStandings[indexB], 5);
        int newGoalDiffB = goalDiffB + (strongerGoals - weakerGoals);
        teamStandings[indexB][5] = (byte) ((newGoalDiffB & 65280) >> 8);
        teamStandings[indexB][6] = (byte) (newGoalDiffB & 255);
        short goalDiffA = readShort(teamStandings[indexA], 5);
        int newGoalDiffA = goalDiffA + (weakerGoals - strongerGoals);
        teamStandings[indexA][5] = (byte) ((newGoalDiffA & 65280) >> 8);
        teamStandings[indexA][6] = (byte) (newGoalDiffA & 255);
        roundResults[roundResultCount * 4] = (byte) indexA;
        roundResults[roundResultCount * 4 + 1] = (byte) indexB;
        roundResults[roundResultCount * 4 + 2] = (byte) weakerGoals;
        roundResults[roundResultCount * 4 + 3] = (byte) strongerGoals;
        roundResultCount++;
        if (strongerGoals > weakerGoals) {
            return 1;
        }
        if (strongerGoals == weakerGoals) {
            return 2;
        }
        return 3;
    }

    // 模拟本轮所有比赛并更新积分；小组赛结束后决出各组前两名，淘汰赛记录晋级队伍
    private static void playRound() {
        // Clears all 16 four-byte match records to -1 before this round refills them.
        roundResultCount = 0;
        for (int i = 0; i < 64; i++) {
            roundResults[i] = -1;
        }
        if (competitionRound < 3) {
            // Each group of four plays two games per round as a round-robin over competitionRound 0-2.
            // Round 0 pairs slots 0-1 and 2-3, round 1 pairs 0-2 and 1-3, and round 2 pairs 0-3
            // and 1-2, from (4 - competitionRound) / 2 and 3 - competitionRound / 2.
            for (int group = 0; group < teamCount / 4; group++) {
                // Byte 5 - result counts the home side's win (3 gives byte 2), draw (byte 3) or
                // loss (byte 4), and 1 + result counts the opposite outcome for the away side. A
                // win adds 3 points to byte 1, and a draw adds 1 point to each side.
                byte result1 = playFixture(group * 4, group * 4 + competitionRound + 1);
                teamStandings[group * 4][5 - result1]++;
                teamStandings[group * 4 + competitionRound + 1][1 + result1]++;
                if (result1 == 3) {
                    teamStandings[group * 4][1] = (byte) (teamStandings[group * 4][1] + 3);
                } else if (result1 == 2) {
                    teamStandings[group * 4][1] = (byte) (teamStandings[group * 4][1] + 1);
                    teamStandings[group * 4 + competitionRound + 1][1] = (byte) (teamStandings[group * 4 + competitionRound + 1][1] + 1);
                } else {
                    teamStandings[group * 4 + competitionRound + 1][1] = (byte) (teamStandings[group * 4 + competitionRound + 1][1] + 3);
                }
                byte result2 = playFixture(group * 4 + (4 - competitionRound) / 2, group * 4 + 3 - competitionRound / 2);
                teamStandings[group * 4 + (4 - competitionRound) / 2][5 - result2]++;
                teamStandings[group * 4 + 3 - competitionRound / 2][1 + result2]++;
                if (result2 == 3) {
                    teamStandings[group * 4 + (4 - competitionRound) / 2][1] = (byte) (teamStandings[group * 4 + (4 - competitionRound) / 2][1] + 3);
                } else if (result2 == 2) {
                    teamStandings[group * 4 + (4 - competitionRound) / 2][1] = (byte) (teamStandings[group * 4 + (4 - competitionRound) / 2][1] + 1);
                    teamStandings[group * 4 + 3 - competitionRound / 2][1] = (byte) (teamStandings[group * 4 + 3 - competitionRound / 2][1] + 1);
                } else {
                    teamStandings[group * 4 + 3 - competitionRound / 2][1] = (byte) (teamStandings[group * 4 + 3 - competitionRound / 2][1] + 3);
                }
            }
            // After the third group round the tables are final. Each group is sorted by points and
            // then goal difference, and rankingIndices carries each team's slot through the swaps.
            if (competitionRound == 2) {
                for (int group = 0; group < teamCount / 4; group++) {
                    byte[] points = new byte[4];
                    short[] goalDiffs = new short[4];
                    for (int i = 0; i < 4; i++) {
                        points[i] = teamStandings[group * 4 + i][1];
                        goalDiffs[i] = readShort(teamStandings[group * 4 + i], 5);
                    }
                    byte[] rankingIndices = {0, 1, 2, 3};
                    for (int i = 0; i < 4; i++) {
                        for (int j = i + 1; j < 4; j++) {
                            if (points[i] < points[j] || (points[i] == points[j] && goalDiffs[i] < goalDiffs[j])) {
                                byte swapPoints;
                                short swap;
                                swapPoints = points[i];
                                points[i] = points[j];
                                points[j] = swapPoints;
                                swap = rankingIndices[i];
                                rankingIndices[i] = rankingIndices[j];
                                rankingIndices[j] = (byte) swap;
                                swap = goalDiffs[i];
                                goalDiffs[i] = goalDiffs[j];
                                goalDiffs[j] = swap;
                            }
                        }
                    }
                    // Only the player's group is checked here. After the tie rule, isCritical ends
                    // true when the player's team is outside the top two.
                    if (group * 4 <= playerSlot && playerSlot <= group * 4 + 3) {
                        // 积分与净胜球都相同时，玩家队伍排到第二名
                        if (rankingIndices[3] + group * 4 == playerSlot) {
                            if (points[3] == points[1] && goalDiffs[3] == goalDiffs[1]) {
                                byte swapRank = rankingIndices[3];
                                rankingIndices[3] = rankingIndices[1];
                                rankingIndices[1] = swapRank;
                            }
                        } else if (rankingIndices[2] + group * 4 == playerSlot) {
                            if (points[2] == points[1] && goalDiffs[2] == goalDiffs[1]) {
                                byte swapRank = rankingIndices[2];
                                rankingIndices[2] = rankingIndices[1];
                                rankingIndices[1] = swapRank;
                            }
                        }
                        if (rankingIndices[0] + group * 4 == playerSlot || rankingIndices[1] + group * 4 == playerSlot) {
                            isCritical = false;
                        } else {
                            isCritical = true;
                        }
                    }

                    // 各组前两名出线
                    scheduleData[leagueSaveSlot % 2 * 16 + group * 2] = (byte) (rankingIndices[0] + group * 4);
                    scheduleData[leagueSaveSlot % 2 * 16 + group * 2 + 1] = (byte) (rankingIndices[1] + group * 4);
                }
                // 交叉对阵
                for (int pair = 0; pair < teamCount / 8; pair++) {
                    // With 32 teams teamCount/16 is 2, so the swaps exchange slots 1 and 3, then 5
                    // and 7, and so on. The runners-up of two neighbouring groups change places,
                    // giving the pairs (A winner, B runner-up) and (B winner, A runner-up).
                    byte swap = scheduleData[leagueSaveSlot % 2 * 16 + pair * 4 + 1];
                    scheduleData[leagueSaveSlot % 2 * 16 + pair * 4 + 1] = scheduleData[leagueSaveSlot % 2 * 16 + pair * 4 + teamCount / 16 + 1];
                    scheduleData[leagueSaveSlot % 2 * 16 + pair * 4 + teamCount / 16 + 1] = swap;
                }
            }
        } else if (competitionRound < 7) {
            // Knockout rounds 3-6 play 8, 4, 2 and 1 games (2 to the power of 6 - competitionRound).
            // isCritical starts true and is cleared only when the player's team, matchTeams[0],
            // advances.
            isCritical = true;
            for (int i = 0; i < intPower(2, 6 - competitionRound); i++) {
                // A home result of 3 sends the first team of the pair on; any other result sends
                // the second team.
                if (playFixture(scheduleData[groupOrder[competitionRound - 3] + i * 2], scheduleData[groupOrder[competitionRound - 3] + i * 2 + 1]) == 3) {
                    scheduleData[groupOrder[competitionRound - 2] + i] = scheduleData[groupOrder[competitionRound - 3] + i * 2];
                    if (scheduleData[groupOrder[competitionRound - 3] + i * 2] == matchTeams[0]) {
                        isCritical = false;
                    }
                } else {
                    scheduleData[groupOrder[competitionRound - 2] + i] = scheduleData[groupOrder[competitionRound - 3] + i * 2 + 1];
                    if (scheduleData[groupOrder[competitionRound - 3] + i * 2 + 1] == matchTeams[0]) {
                        isCritical = false;
                    }
                }
            }
        }
    }

    /**
     * Fills the current round's match records with team indices only, leaving the goal bytes at
     * -1, and sets matchTeams[1] to the player's opponent using the same pairings that
     * playRound plays. In group rounds it scans teamCount/2 records and stops at the first one
     * holding matchTeams[0]; if none holds it, matchTeams[1] keeps its old value.
     */
    private static void listRoundFixtures() {
        roundResultCount = 0;
        for (int i = 0; i < 64; i++) {
            roundResults[i] = -1;
        }
        if (competitionRound < 3) {
            for (int group = 0; group < (teamCount >> 2); group++) {
                roundResults[roundResultCount * 4] = (byte) (group * 4);
                roundResults[roundResultCount * 4 + 1] = (byte) (group * 4 + competitionRound + 1);
                roundResultCount++;
                roundResults[roundResultCount * 4] = (byte) (group * 4 + (4 - competitionRound) / 2);
                roundResults[roundResultCount * 4 + 1] = (byte) (group * 4 + 3 - competitionRound / 2);
                roundResultCount++;
            }
            for (int i = 0; i < (teamCount >> 1); i++) {
                if (roundResults[i << 2] == matchTeams[0]) {
                    matchTeams[1] = roundResults[(i << 2) + 1];
                    return;
                } else if (roundResults[(i << 2) + 1] == matchTeams[0]) {
                    matchTeams[1] = roundResults[i << 2];
                    return;
                }
            }
            return;
        } else if (competitionRound < 7) {
            for (int i = 0; i < intPower(2, 6 - competitionRound); i++) {
                roundResults[roundResultCount * 4] = scheduleData[groupOrder[competitionRound - 3] + i * 2];
                roundResults[roundResultCount * 4 + 1] = scheduleData[groupOrder[competitionRound - 3] + i * 2 + 1];
                if (roundResults[roundResultCount * 4] == matchTeams[0]) {
                    matchTeams[1] = roundResults[roundResultCount * 4 + 1];
                } else if (roundResults[roundResultCount * 4 + 1] == matchTeams[0]) {
                    matchTeams[1] = roundResults[roundResultCount * 4];
                }
                roundResultCount++;
            }
        }
    }

    /**
     * Multiplies by base exponent times, so an exponent of 0 or below returns 1.
     */
    private static int intPower(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Restarts the tournament at round 0. Every team row is zeroed and the first teamStandings.length
     * bracket slots are set to -1, so scheduleData must be at least that long.
     */
    private static void resetBoard() {
        competitionRound = 0;
        for (int i = 0; i < teamStandings.length; i++) {
            for (int j = 0; j < 7; j++) {
                teamStandings[i][j] = 0;
                scheduleData[i] = -1;
            }
        }
    }

    /**
     * Ranks teams by points (byte 1) and then by goal difference, using the same exchange sort as
     * playRound; order carries each team's position through the swaps. Only competitionMode 1
     * draws the four table rows; any other mode draws a frame instead.
     */
    private static void drawRanking() {
        int rowCount = competitionMode == 1 ? 4 : teamCount;
        byte[] order = new byte[rowCount];
        byte i;
        for (i = 0; i < rowCount; i = (byte) (i + 1)) {
            order[i] = i;
        }
        byte[] points = new byte[rowCount];
        short[] goalDiffs = new short[rowCount];
        if (competitionMode == 1) {
            for (int k = 0; k < 4; k++) {
                points[k] = teamStandings[menuIndex * 4 + k][1];
                goalDiffs[k] = readShort(teamStandings[menuIndex * 4 + k], 5);
            }
        } else {
            for (int k = 0; k < rowCount; k++) {
                points[k] = teamStandings[k][1];
                goalDiffs[k] = readShort(teamStandings[k], 5);
            }
        }
        for (int k = 0; k < rowCount; k++) {
            for (int j = k + 1; j < rowCount; j++) {
                if (points[k] < points[j] || (points[k] == points[j] && goalDiffs[k] < goalDiffs[j])) {
                    byte swapPoints;
                    short swap;
                    swapPoints = points[k];
                    points[k] = points[j];
                    points[j] = swapPoints;
                    swap = order[k];
                    order[k] = order[j];
                    order[j] = (byte) swap;
                    swap = goalDiffs[k];
                    goalDiffs[k] = goalDiffs[j];
                    goalDiffs[j] = swap;
                }
            }
        }
        digitFont.drawFrame(canvasGraphics, 120, 160, 0x3c);
        digitFont.drawFrame(canvasGraphics, 143, 94, 68 + menuIndex);
        canvasGraphics.setClip(0, 0, 240, 320);
        drawFrameBox(13426141, 23, 65, 217 - 23, 259 - 65);
        drawSoftKeys(0, -1);
        for (int row = 0; row < 4; row++) {
            if (competitionMode == 1) {
                flagSprite.drawFrame(canvasGraphics, 38, 150 + row * 27, 64 + menuIndex * 4 + order[row]); // 旗子
                digitFont.drawFrame(canvasGraphics, 68, 150 + row * 27, 87 + (row + 1)); // 排名
                for (int col = 1; col < 5; col++) {
                    // Columns 1-4 print points, wins, draws and losses from the team row, 24 px
                    // apart.
                    drawNumber(digitFont, 111 + (col - 1) * 24, 150 + row * 27, 10, teamStandings[menuIndex * 4 + order[row]][col], 87);
                }
                short goalDiff;
                // Goal difference is shown clamped to 0 because drawNumber draws nothing for
                // negative values.
                if ((goalDiff = readShort(teamStandings[menuIndex * 4 + order[row]], 5)) < 0) {
                    goalDiff = 0;
                }
                drawNumber(digitFont, 207, 150 + row * 27, 10, goalDiff, 87);
            }
        }
        if (competitionMode != 1) {
            drawArrowPair(120, 141, 43, 0);
        }
        canvasGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Centres the decimal digits on x: digit k lands at x + (spacing/2)(len-1) - spacing(len-1-k),
     * so 12 with spacing 10 puts '1' at x-5 and '2' at x+5. Each digit is drawn as frame frameBase
     * + digit, and negative values draw nothing.
     */
    private static void drawNumber(Sprite digitFont, int x, int y, int spacing, int value, int frameBase) {
        String txt = String.valueOf(value);
        if (value < 0) {
            return;
        }
        for (int k = 0; k < txt.length(); k++) {
            digitFont.drawFrame(canvasGraphics, x + (spacing / 2) * (txt.length() - 1) - spacing * (txt.length() - 1 - k), y, Character.digit(txt.charAt(k), 10) + frameBase);
        }
    }

    /**
     * Writes a fixed layout. Bytes 0-2 hold the round, player slot and team count; 3-226 the 32
     * team rows of 7 bytes; 227-258 scheduleData; 259-322 the match records; 323 matchLengthIndex;
     * 324 difficulty; 325-356 slotTeamIds; 357 isCritical; 358 resultCode; 364 hasSave. All 32
     * rows are copied whatever teamCount is, so teamStandings needs 32 rows and recordBytes at least
     * 365 bytes.
     */
    private static void saveState() {
        recordBytes[0] = (byte) competitionRound;
        recordBytes[1] = (byte) playerSlot;
        recordBytes[2] = (byte) teamCount;
        if (hasSave) {
            recordBytes[364] = 1;
        } else {
            recordBytes[364] = 0;
        }
        for (int i = 0; i < 32; i++) {
            System.arraycopy(teamStandings[i], 0, recordBytes, 3 + i * 7, 7);
        }
        System.arraycopy(scheduleData, 0, recordBytes, 3 + 32 * 7, 32);
        System.arraycopy(roundResults, 0, recordBytes, 3 + 32 * 7 + 32, 64);
        recordBytes[(227 + 96)] = (byte) matchLengthIndex;
        recordBytes[(227 + 96) + 1] = (byte) difficulty;
        for (int i = 0; i < 32; i++) {
            recordBytes[(227 + 96) + 2 + i] = slotTeamIds[i];
        }
        if (isCritical) {
            recordBytes[227 + 96 + 2 + 32] = 1;
        } else {
            recordBytes[227 + 96 + 2 + 32] = 0;
        }
        recordBytes[227 + 96 + 2 + 32 + 1] = resultCode;
    }

    /**
     * Reverses saveState with the same offsets, except byte 323, the match length, which it leaves
     * to the current matchLengthIndex; it also sets matchTeams[0] to the saved player
     * slot so listRoundFixtures can find the opponent straight after loading.
     */
    private static void loadState() {
        competitionRound = recordBytes[0];
        matchTeams[0] = recordBytes[1];
        playerSlot = recordBytes[1];
        teamCount = recordBytes[2];
        if (recordBytes[364] > 0) {
            hasSave = true;
        } else {
            hasSave = false;
        }
        for (int i = 0; i < 32; i++) {
            System.arraycopy(recordBytes, 3 + i * 7, teamStandings[i], 0, 7);
        }
        System.arraycopy(recordBytes, 3 + 32 * 7, scheduleData, 0, 32);
        System.arraycopy(recordBytes, 3 + 32 * 7 + 32, roundResults, 0, 64);
        // speedSteps holds minutes, so index 1 gives 60 × 1000 × 5 = 300000 ms, taken from the
        // current matchLengthIndex.
        timeLimit = 60 * 1000 * speedSteps[matchLengthIndex];
        difficulty = recordBytes[(227 + 96) + 1];
        for (int i = 0; i < 32; i++) {
            slotTeamIds[i] = recordBytes[(227 + 96) + 2 + i];
        }
        if (recordBytes[227 + 96 + 2 + 32] == 1) {
            isCritical = true;
        } else {
            isCritical = false;
        }
        resultCode = recordBytes[227 + 96 + 2 + 32 + 1];
    }

    /**
     * Opens the record store named storeName, creating it if absent, and moves the state through
     * record 1. With save true, record 1 is overwritten with the current state. With save false,
     * record 1 is loaded if any record exists; otherwise the current state is written as the first
     * record so later saves can overwrite it. The buffer is dropped after use, and any exception,
     * including setRecord on a store with no record 1, is only printed.
     */
    private static void saveToRecordStore(boolean save, String storeName) {
        try {
            if (competitionMode == 1) {
                recordBytes = new byte[365];
            } else {
                recordBytes = new byte[1394];
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (save) {
                saveState();
                recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, recordBytes, 0);
                loadState();
            } else {
                saveState();
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            }
            recordStore.closeRecordStore();
            recordBytes = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Runs the game on one canvas. A thread started on run() repaints at targetFps, and paintState
     * dispatches on gameState to boot loading, the logo, staged resource loading, the intro, the sound
     * prompt, the menus and the match. stateFrameCount counts frames inside the current state, so the
     * loaders run one numbered step per frame. setGameState resets that counter. All state is held in
     * static fields and shared by every method: image atlases, sprites, the league schedule and
     * standings, and the save buffer. The save buffer is packed at fixed byte offsets and stored as
     * record 1 of a record store. hideNotify and showNotify pause and resume the loop and the music.
     */

    // Collects the pairings of the current round and finds the opponent of the player's team.
    private static void findRoundOpponent() {
        // With a stride of four and one pair per team, the highest index written is below
        // 2*teamCount, so this clears every slot used. Unused slots stay -1.
        for (int i = 0; i < teamCount * 2; ++i) {
            roundResults[i] = -1;
        }
        int pairCount = 0;
        for (byte home = 0; home < teamCount; ++home) {
            for (byte away = 0; away < teamCount; ++away) {
                // Any cell matching the round is a fixture, so each pair is found once, in
                // row-major order of home then away.
                if (schedule[home][away] == competitionRound) {
                    roundResults[4 * pairCount] = home;
                    roundResults[4 * pairCount + 1] = away;
                    // If the tracked team is home, the opponent is the away team; if it is away,
                    // the opponent is the home team. If it plays in no pair, matchTeams[1] keeps
                    // its old value.
                    if (roundResults[pairCount * 4] == matchTeams[0]) {
                        matchTeams[1] = roundResults[pairCount * 4 + 1];
                    } else if (roundResults[pairCount * 4 + 1] == matchTeams[0]) {
                        matchTeams[1] = roundResults[pairCount * 4];
                    }
                    ++pairCount;
                }
            }
        }
        // Loads the opponent into slot 1, using its slotTeamIds entry modulo 16; an entry of 21
        // would select 5.
        GameCanvas.loadEntry(1, slotTeamIds[matchTeams[1]] % 16, 0);
    }

    // Adds the results of all matches of the current round to the standings.
    private static void applyRoundResults() {
        roundResultCount = 0;
        for (int home = 0; home < teamCount; ++home) {
            for (int away = 0; away < teamCount; ++away) {
                if (schedule[home][away] == competitionRound) {
                    // Going by the branches below, 3 counts as a home win, 2 as a draw, and any
                    // other value as an away win.
                    byte result = GameCanvas.playFixture(home, away);
                    // For result 3, home gets column 2 and away gets column 4. For 2, both get
                    // column 3. For 1, home gets column 4 and away gets column 2. So columns 2, 3
                    // and 4 tally wins, draws and losses for these values.
                    teamStandings[home][5 - result]++;
                    teamStandings[away][1 + result]++;
                    // Column 1 collects points: 3 for a win, 1 each for a draw.
                    if (result == 3) {
                        teamStandings[home][1] += 3;
                    } else if (result == 2) {
                        teamStandings[home][1]++;
                        teamStandings[away][1]++;
                    } else {
                        teamStandings[away][1] += 3;
                    }
                }
            }
        }
    }

    // Writes the game state into the save buffer.
    private static void packSaveData() {
        // When lastMenuCode is 120, bytes 0..231 keep whatever the buffer already held, and only
        // the later fields are refreshed.
        if (lastMenuCode != 120) {
            for (int i = 0; i < 216; ++i) {
                saveBuffer[i] = backupBuffer[i];
            }
            saveBuffer[216] = (byte) matchesPlayed;
            System.arraycopy(savedSettings, 0, saveBuffer, 217, 14);
            saveBuffer[231] = (byte) cupTeamSlot;
        }
        saveBuffer[232] = (byte) (radarEnabled ? 1 : 0);
        saveBuffer[233] = (byte) savedLevel;
        saveBuffer[234] = (byte) matchLengthIndex;
        System.arraycopy(savedProgress, 0, saveBuffer, 263, savedProgress.length);
        // savedRound is written one byte past the end of the progress bytes, leaving a single-byte
        // gap.
        saveBuffer[263 + savedProgress.length + 1] = savedRound;
        System.arraycopy(savedRecords, 0, saveBuffer, 243, 18);
        // The score goes at 262 and the best at 261, the reverse of their order in the source
        // fields.
        saveBuffer[262] = savedScore;
        saveBuffer[261] = savedBest;
    }

    // Restores the game state from the save buffer.
    private static void unpackSaveData() {
        // Reads each field at the same offset packSaveData writes it, so a change to the layout
        // has to be made in both methods.
        for (int i = 0; i < 216; ++i) {
            backupBuffer[i] = saveBuffer[i];
        }
        matchesPlayed = saveBuffer[216];
        System.arraycopy(saveBuffer, 217, savedSettings, 0, 14);
        cupTeamSlot = saveBuffer[231];
        // Only a stored byte of exactly 1 restores the flag as true.
        radarEnabled = saveBuffer[232] == 1;
        savedLevel = saveBuffer[233];
        matchLengthIndex = saveBuffer[234];
        System.arraycopy(saveBuffer, 263, savedProgress, 0, savedProgress.length);
        savedRound = saveBuffer[263 + savedProgress.length + 1];
        System.arraycopy(saveBuffer, 243, savedRecords, 0, 18);
        savedScore = saveBuffer[262];
        savedBest = saveBuffer[261];
    }

    /**
     * With save set, it packs the state and writes it as record 1. Without it, it reads record 1
     * and unpacks it. On first run it writes the current defaults instead, so record 1 exists
     * afterwards. The store is opened with create enabled, and any exception is printed and
     * swallowed.
     */
    private static void saveOrLoadRecord(boolean save) {
        try {
            if (save) {
                recordStore = RecordStore.openRecordStore("gc2007", true);
                GameCanvas.packSaveData();
                // In a new record store the first added record gets ID 1, which is the ID later
                // calls read and overwrite.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                } else {
                    recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                }
            } else {
                recordStore = RecordStore.openRecordStore("gc2007", true);
                if (recordStore.getNumRecords() > 0) {
                    // Fills saveBuffer from offset 0, so the buffer must be at least as long as
                    // the stored record.
                    recordStore.getRecord(1, saveBuffer, 0);
                    GameCanvas.unpackSaveData();
                } else {
                    GameCanvas.packSaveData();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen. It pauses the frame loop and stops
     * the music. A running match is sent to menu state 3 of state 2, with matchSuspended set. Menu 50
     * is re-entered with replayAutoPlay cleared.
     */
    protected final void hideNotify() {
        paused = true;
        wasHidden = true;
        keysDown = 0;
        if (gameState == 4) {
            GameCanvas.setGameState(2);
            GameCanvas.setMenuState(3);
            matchSuspended = true;
        } else if (gameState == 2 && menuState == 50) {
            replayAutoPlay = false;
            GameCanvas.setMenuState(50);
        }
        try {
            GameCanvas.stopPlayer();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called when the canvas is shown again. It resumes the loop, marks the screen for a redraw,
     * and adjusts the menu cursor. It restarts music unless the game is in the boot or load states
     * (16, 1) or in menu state 1 or a negative one. Menus 3 and 50 get track 1 and
     * others track 0.
     */
    protected final void showNotify() {
        paused = false;
        redrawPending = true;
        if (gameState == 2 && menuState == 124 && menuIndex == 0) {
            menuIndex = 1;
        }
        // In state 9 this puts the cursor back on the first of the two options.
        if (gameState == 2 && menuState == 3 || gameState == 9) {
            menuIndex = 0;
        }
        refreshNeeded = true;
        if ((menuState > 1 || menuState == 0) && gameState != 16 && gameState != 1) {
            if (menuState == 3 || menuState == 50) {
                GameCanvas.playMusic(1);
                return;
            }
            GameCanvas.playMusic(0);
        }
    }

    /**
     * Frame loop. Each pass repaints synchronously, so a full paintState finishes before timing.
     * It then yields until the frame budget is used; at 25 fps each frame lasts at least 40 ms.
     * While paused it only yields. Once running is cleared the midlet is destroyed and its
     * reference dropped.
     */
    public final void run() {
        while (running) {
            if (paused) {
                Thread.yield();
                continue;
            }
            long t = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            ++frameCounter;
            // The wait spins on Thread.yield rather than sleeping, so a frame that overran its
            // budget starts the next one at once.
            while (System.currentTimeMillis() - t < 1000 / targetFps) {
                Thread.yield();
            }
        }
        GameMIDlet.midlet.destroyApp(true);
        GameMIDlet.midlet = null;
    }

    /**
     * Stops the music first, then clears running; run() finishes its current frame and then exits.
     */
    private static void quitGame() {
        try {
            GameCanvas.stopPlayer();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        running = false;
    }

    /**
     * Every caller restarts stateFrameCount at 0. Because paintState adds one after the frame that made
     * the call, the first frame of the new state sees stateFrameCount 1, which is why the loaders start
     * their steps at 1.
     */
    public static void setGameState(int gameState) {
        GameCanvas.gameState = gameState;
        System.out.println("s_gameState" + GameCanvas.gameState);
        stateFrameCount = 0;
        if (gameState == 2) {
            // Staggers the entries off-screen: entry i starts at x = -240 - 48i and y = 320 + 32i,
            // so entry 2 starts at (-336, 384).
            for (int i = 0; i < rollOffsetY.length; ++i) {
                GameCanvas.rollOffsetX[i] = -240 - i * 48;
                GameCanvas.rollOffsetY[i] = 320 + i * 32;
            }
        }
        if (gameState == 6) {
            // Picks three distinct random values, skipping 13.
            int i = 0;
            while (i < 3) {
                while (true) {
                    int candidate = GameCanvas.randomRange(0, 17);
                    if (candidate == 13) continue;
                    int j = 0;
                    // Scans the values already chosen; reaching j == i means the candidate is new
                    // and is kept, otherwise the draw is repeated.
                    while (j < i && chosenKeys[j] != candidate) {
                        ++j;
                    }
                    if (j == i) {
                        chosenKeys[i++] = candidate;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Resets the clip first so the fill covers the whole 240x320 screen even if an earlier draw
     * narrowed it.
     */
    private static final void fillScreen(int color) {
        canvasGraphics.setClip(0, 0, 240, 320);
        canvasGraphics.setColor(color);
        canvasGraphics.fillRect(0, 0, 240, 320);
    }

    protected final void paint(Graphics g) {
        this.paintState(g);
    }

    /**
     * Key state is sampled once per frame before dispatch, so every isKeyJustPressed check in the
     * states below sees the same input.
     */
    private void paintState(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        canvasGraphics = g;
        GameCanvas.updateKeyState();
        switch (gameState) {
            case 1: {
                // The boot load state. Its first frame sees stateFrameCount 1: it loads or creates
                // the save and then holds for three seconds. On every frame it draws progress
                // against 27 and runs the matching loadBootResources step.
                GameCanvas.fillGradientBand(20, 156, 20, 254, 254, 0);
                if (stateFrameCount == 1) {
                    try {
                        GameCanvas.saveOrLoadRecord(false);
                        System.gc();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (stateFrameCount == 1) {
                    long ti = System.currentTimeMillis();
                    // This busy wait runs inside paint, so the whole frame loop stalls for those
                    // three seconds.
                    while (System.currentTimeMillis() - ti < 3000L) {
                        Thread.yield();
                    }
                }
                GameCanvas.drawRateFrameSimple(stateFrameCount, 27);
                GameCanvas.loadBootResources();
                break;
            }
            case 2: {
                GameCanvas.processMenuState();
                break;
            }
            case 3: {
                // Runs for a single frame: the match is prepared, and the next frame goes to state
                // 4.
                GameCanvas.resetGame();
                GameCanvas.setGameState(4);
                overlayImage = null;
                break;
            }
            case 4: {
                GameCanvas.update();
                break;
            }
            case 5: {
                GameCanvas.loadMenuResources();
                GameCanvas.drawRateFlagBar();
                break;
            }
            case 6: {
                GameCanvas.loadMatchResources();
                GameCanvas.drawRateBar();
                break;
            }
            case 8: {
                // For the first second after the intro, the screen is filled with the current
                // colour; only after that is the prompt shown and the key read.
                if (System.currentTimeMillis() - stateStartTime < 1000L) {
                    g.fillRect(0, 0, 240, 320);
                    break;
                }
                if (null != backdropImage) {
                    g.drawImage(backdropImage, 0, 0, 0);
                }
                // Blinks the prompt: shown for frames 0..9 of every 20 and hidden for 10..19.
                if (stateFrameCount % 20 < 10) {
                    GameCanvas.drawStyledText(g, "\u041d\u0430\u0436\u043c\u0438 5 \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u0447\u0430\u0442\u044c \u0438\u0433\u0440\u0443", 120, 300, 1, 1, 2);
                }
                if (!GameCanvas.isKeyJustPressed(256)) break;
                // Drops the intro sprite and atlas before the menu so their memory can be
                // collected. The backdrop is reloaded below because it was cleared here.
                if (null != introSprite) {
                    Sprite.releaseAll();
                    introSprite = null;
                }
                if (null != introAtlas) {
                    introAtlas.release();
                    introAtlas = null;
                }
                GameCanvas.backdropImage = null;
                GameCanvas.stageImage = null;
                System.gc();
                try {
                    Thread.sleep(500L);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameCanvas.setGameState(2);
                GameCanvas.setMenuState(GameCanvas.nextScreen);
                if (null == backdropImage) {
                    try {
                        backdropImage = Image.createImage("/mainmenu_bg.png");
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(500L);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 9: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(15742261);
                GameCanvas.drawStyledText(g, "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?", 120, 160 - 54, 1, 1, 0);
                GameCanvas.drawStyledText(g, "\u0414\u0430", 120, 160 - 34, 1, 1, 0);
                GameCanvas.drawStyledText(g, "\u041d\u0435\u0442", 120, 160 - 16, 1, 1, 0);
                // The cursor row is 106 + 20 = 126 for option 0 and 106 + 38 = 144 for option 1,
                // matching the two option lines.
                GameCanvas.drawStyledText(g, "<        >", 120, 160 - 54 + (menuIndex == 0 ? 20 : 38), 1, 1, 0);
                GameCanvas.drawStyledText(g, "\u041e\u041a", 5, 295, 1, 0, 0);
                if (GameCanvas.isKeyJustPressed(17)) {
                    menuIndex = 1 - menuIndex;
                }
                if (!GameCanvas.isKeyJustPressed(8448)) break;
                // Choosing the first option turns sound on. The intro (state 13) then starts, with
                // music requested at the same time.
                soundOn = menuIndex == 0;
                GameCanvas.setGameState(13);
                GameCanvas.playMusic(0);
                menuTunePending = false;
                rateFlag = true;
                break;
            }
            case 11: {
                GameCanvas.drawPhotoSelect(g);
                break;
            }
            case 12: {
                GameCanvas.showMenuState();
                break;
            }
            case 13: {
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                // Plays the intro animation. For each listed step, drawFadeLayers draws the shade
                // region extra times according to how far stepTicks is from the given frame. Pressing
                // key mask 8192, or the end of the animation, moves to state 8 and records the
                // time for its one-second blank.
                GameCanvas.drawSprite(introSprite, 120, 160, false);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 0, introSprite.stepTicks, 25, false);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 0, introSprite.stepTicks, 5, true);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 3, introSprite.stepTicks, 5, true);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 4, introSprite.stepTicks, 25, false);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 4, introSprite.stepTicks, 5, true);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 5, introSprite.stepTicks, 5, true);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 6, introSprite.stepTicks, 0, false);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 9, introSprite.stepTicks, 5, true);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 10, introSprite.stepTicks, 5, false);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 12, introSprite.stepTicks, 5, true);
                GameCanvas.drawFadeLayers(0, 0, 240, 320, 13, introSprite.stepTicks, 0, false);
                g.setColor(0xFFFFFF);
                GameCanvas.drawStyledText(g, "\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", 5, 295, 1, 0, 0);
                if (introSprite.done || GameCanvas.isKeyJustPressed(8192)) {
                    GameCanvas.setGameState(8);
                    introSprite = null;
                    introAtlas = null;
                    stateStartTime = System.currentTimeMillis();
                    break;
                }
                break;
            }
            case 15: {
                GameCanvas.fillScreen(0xFFFFFF);
                GameCanvas.drawSprite(logoSprite, 120, 160, false);
                // Waits until the logo animation has finished, then frees it and starts the boot
                // load in state 1.
                if (!logoSprite.done) break;
                logoAtlas.release();
                logoAtlas = null;
                logoSprite = null;
                GameCanvas.setGameState(1);
                break;
            }
            case 16: {
                GameCanvas.fillScreen(0xFFFFFF);
                try {
                    // Allocates 13 slots for each animation table, then lets loadLevelData fill
                    // them one block at a time until it returns false.
                    DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    Sprite.moduleRects = new short[13][];
                    Sprite.frameStarts = new short[13][];
                    Sprite.frameParts = new short[13][];
                    Sprite.animStarts = new short[13][];
                    Sprite.stepFrameIds = new byte[13][];
                    Sprite.stepDurations = new byte[13][];
                    Sprite.stepOffsets = new byte[13][];
                    while (GameCanvas.loadLevelData(dis)) {
                    }
                    dis.close();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                logoAtlas = new Camera();
                logoAtlas.load("/LG");
                logoAtlas.setOrigin(0, 0);
                logoSprite = new Sprite(-1, 5, 0, logoAtlas, true);
                loadAtlas = new Camera();
                loadAtlas.load("/LOAD");
                loadAtlas.setOrigin(0, 0);
                loadingSpriteA = new Sprite(-1, 11, 0, loadAtlas, true);
                loadingSpriteB = new Sprite(-1, 11, 1, loadAtlas, true);
                GameCanvas.setGameState(15);
                // Starts with the identity mapping, so team i refers to entry i until a save or
                // load changes it.
                for (byte i = 0; i < slotTeamIds.length; ++i) {
                    slotTeamIds[i] = i;
                }
                break;
            }
            default: {
                break;
            }
        }
        ++stateFrameCount;
        // Applied after the state's own work, once per frame, whatever the current state;
        // GameState.homeTeam and awayTeam must exist while the flag is set.
        if (GameCanvas.matchSuspended) {
            for (int i = 0; i < 11; ++i) {
                GameState.homeTeam.players[i].elapsed += 1L;
                GameState.awayTeam.players[i].elapsed += 1L;
            }
        }
        painting = false;
    }

    /**
     * Acts only when introSprite.currentStep equals n. In reverse mode it draws the region end - anim times
     * when anim is below end; otherwise anim - end times when anim is above end. With anim 3 and
     * end 5 in reverse it draws twice.
     */
    private static void drawFadeLayers(int x, int y, int w, int h, int n, int anim, int end, boolean reverse) {
        if (introSprite.currentStep == n) {
            if (reverse) {
                if (anim < end) {
                    for (int i = 0; i < end - anim; ++i) {
                        GameCanvas.drawShade(x, y, w, h);
                    }
                }
            } else if (anim > end) {
                for (int i = 0; i < anim - end; ++i) {
                    GameCanvas.drawShade(x, y, w, h);
                }
            }
        }
    }

    /**
     * One boot load step per frame, keyed by stateFrameCount. Odd frames 1, 3, 5 and 7 load the table,
     * the resources, config 3 and the board. Frame 13 collects garbage and moves on to state 5.
     * Even frames and any frame past 13 only call System.gc, so each loader starts with freed
     * memory.
     */
    private static void loadBootResources() {
        try {
            switch (stateFrameCount) {
                case 1: {
                    GameCanvas.loadTable();
                    break;
                }
                case 3: {
                    GameCanvas.loadResources();
                    break;
                }
                case 5: {
                    // The resource is read into a fixed 1113-byte buffer, which must be large
                    // enough to hold it.
                    byte[] rd = new byte[1113];
                    GameCanvas.readResource("/ray", rd);
                    GameCanvas.readConfig(rd, 3);
                    break;
                }
                case 7: {
                    GameCanvas.resetBoard();
                    break;
                }
                case 9: 
                case 11: {
                    break;
                }
                case 13: {
                    GameCanvas.collectGarbage();
                    GameCanvas.setGameState(5);
                    break;
                }
                default: {
                    System.gc();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu load, one step per frame keyed by stateFrameCount. Step 1 frees everything held, and later
     * steps rebuild the atlases, sprites and backdrop. Step 31 leaves the state. Steps not listed
     * only collect garbage. After ingame play the path leads to the sound prompt and intro;
     * otherwise it goes to the menu screen in nextScreen.
     */
    private static void loadMenuResources() {
        loadLog = "" + stateFrameCount;
        switch (stateFrameCount) {
            case 1: {
                // Music is only stopped when not coming from ingame play, so menu music keeps
                // playing through a reload.
                GameCanvas.releaseMenuResources();
                if (!ingameLoaded) {
                    try {
                        GameCanvas.stopPlayer();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
            case 3: {
                titleMusic = new byte[2][];
                GameCanvas.loadTitle(0);
                break;
            }
            case 4: {
                menuAtlas = new Camera();
                menuAtlas.load("/MMU");
                menuAtlas.setOrigin(0, 100);
                // These four sprites all draw from menuAtlas, so it has to be loaded before them
                // and outlive them.
                digitFont = new Sprite(-1, -1, 0, -1, menuAtlas, false);
                arrowSprite = new Sprite(-1, -1, 0, 1, menuAtlas, true);
                clothingSprite = new Sprite(-1, -1, 0, 0, menuAtlas, true);
                cursorSprite = new Sprite(-1, -1, 0, 2, menuAtlas, true);
                try {
                    if (ingameLoaded) {
                        backdropImage = Image.createImage("/sp");
                    } else {
                        backdropImage = Image.createImage("/mainmenu_bg.png");
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                mainMenuAtlas = new Camera();
                mainMenuAtlas.load("/MMB");
                mainMenuAtlas.setOrigin(0, 0);
                mainMenuSprite = new Sprite(-1, -1, 10, -1, mainMenuAtlas, false);
                break;
            }
            case 5: {
                // Built only when absent. releaseMenuImages clears flagAtlas, so it is rebuilt on
                // each reload, but bonusAtlas is not released there and is built once.
                if (flagAtlas == null) {
                    flagAtlas = new Camera();
                    flagAtlas.load("/FLAG");
                    flagAtlas.setOrigin(0, 20);
                    flagSprite = new Sprite(-1, -1, 1, -1, flagAtlas, false);
                }
                loadLog = loadLog + "9";
                if (bonusAtlas == null) {
                    bonusAtlas = new Camera();
                    bonusAtlas.load("/BX");
                    bonusAtlas.setOrigin(0, 0);
                    bonusSprite = new Sprite(-1, -1, 3, -1, bonusAtlas, false);
                }
                // Working table that lives only from step 5 until step 16 drops it, together with
                // pixelBuffer.
                paletteTable = new int[4][256];
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                GameCanvas.loadDb();
                break;
            }
            case 8: {
                softKeyAtlas = new Camera();
                softKeyAtlas.load("/HT1");
                softKeyAtlas.setOrigin(0, 5);
                softKeySprite = new Sprite(-1, -1, 6, -1, softKeyAtlas, false);
                clothingResourceA = new Camera();
                clothingResourceA.load("/CLTH");
                clothingResourceA.setOrigin(0, 4);
                clothingResourceB = new Camera();
                clothingResourceB.load("/CLTH");
                clothingResourceB.setOrigin(0, 4);
                clothingIconA = new Sprite(-1, -1, 9, -1, clothingResourceA, false);
                clothingIconB = new Sprite(-1, -1, 9, -1, clothingResourceB, false);
                break;
            }
            case 10: {
                GameCanvas.fillShadeStrip(0, 4);
                break;
            }
            case 11: {
                // The intro sprite is only needed on the ingame path, which goes on through states
                // 9 and 13 that draw it.
                if (ingameLoaded) {
                    introAtlas = new Camera();
                    introAtlas.load("/OP");
                    introAtlas.setOrigin(0, 0);
                    introSprite = new Sprite(-1, -1, 4, 0, introAtlas, true);
                }
                break;
            }
            case 15: {
                // Allocated just before the palette image is loaded and freed again one step
                // later, at step 16.
                GameCanvas.pixelBuffer = new int[4582];
                try {
                    GameCanvas.fontImage = GameCanvas.loadPaletteImage("/duh", 0);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 16: {
                pixelBuffer = null;
                paletteTable = null;
                break;
            }
            case 27: {
                byte[] rd = new byte[1113];
                GameCanvas.readResource("/ray", rd);
                for (int i = 0; i < 5; ++i) {
                    // Config 3 is skipped here because boot step 5 already reads it from the same
                    // resource.
                    if (i != 3) {
                        GameCanvas.readConfig(rd, i);
                    }
                }
                break;
            }
            case 29: {
                GameCanvas.gameMode = 0;
                // menuSoundsLoaded makes the chunk load happen only once, however many times the menu is
                // reloaded.
                if (!menuSoundsLoaded) {
                    GameCanvas.loadChunks(3072);
                    menuSoundsLoaded = true;
                }
                break;
            }
            case 31: {
                matchSuspended = false;
                // Clearing ingameLoaded here means the next menu load takes the plain path
                // straight to the menu.
                if (ingameLoaded) {
                    GameCanvas.setGameState(9);
                    menuIndex = 1;
                    ingameLoaded = false;
                    overlayImage = null;
                    System.gc();
                    break;
                }
                overlayImage = null;
                GameCanvas.setGameState(2);
                // Music is only started when no player exists, so music that is already playing is
                // not restarted.
                if (musicPlayer == null) {
                    GameCanvas.playMusic(0);
                }
                GameCanvas.setMenuState(nextScreen);
                break;
            }
            default: {
                System.gc();
                break;
            }
        }
    }

    /**
     * Drops the references to all menu-time buffers, images and tables, releases the menu and
     * ingame atlases, and then requests a collection so the memory is freed before the next load
     * step.
     */
    private static void releaseMenuResources() {
        if (Model.images[1] != null) {
            Model.images[1] = null;
        }
        if (GameCanvas.stageImage != null) {
            GameCanvas.stageImage = null;
        }
        if (cornerPoints != null) {
            cornerPoints = null;
        }
        if (GameCanvas.fontImage != null) {
            GameCanvas.fontImage = null;
        }
        if (GameCanvas.fontGraphics != null) {
            GameCanvas.fontGraphics = null;
        }
        if (GameCanvas.pixelBuffer != null) {
            GameCanvas.pixelBuffer = null;
        }
        if (GameCanvas.offscreenImage != null) {
            GameCanvas.offscreenImage = null;
        }
        if (GameCanvas.offscreenGraphics != null) {
            GameCanvas.offscreenGraphics = null;
        }
        if (GameCanvas.topImage != null) {
            GameCanvas.topImage = null;
        }
        if (GameCanvas.middleImage != null) {
            GameCanvas.middleImage = null;
        }
        if (middleTiles != null) {
            middleTiles = null;
        }
        if (topTiles != null) {
            topTiles = null;
        }
        if (grassTiles != null) {
            grassTiles = null;
        }
        if (GameCanvas.tileImage != null) {
            GameCanvas.tileImage = null;
        }
        if (GameCanvas.tileGraphics != null) {
            GameCanvas.tileGraphics = null;
        }
        if (dbBytes != null) {
            dbBytes = null;
        }
        if (GameCanvas.replayBuffer != null) {
            GameCanvas.replayBuffer = null;
        }
        GameCanvas.releaseMenuImages();
        GameCanvas.releaseIngameImages();
        System.gc();
    }

    /**
     * Each atlas is released through Camera.release before its reference is cleared. Each sprite
     * still held triggers Sprite.releaseAll. The backdrop reference is dropped too, so callers
     * that need it must reload it.
     */
    private static void releaseMenuImages() {
        if (null != mainMenuAtlas) {
            mainMenuAtlas.release();
            mainMenuAtlas = null;
        }
        if (null != mainMenuSprite) {
            Sprite.releaseAll();
            mainMenuSprite = null;
        }
        if (null != digitFont) {
            Sprite.releaseAll();
            digitFont = null;
        }
        if (null != menuAtlas) {
            menuAtlas.release();
            menuAtlas = null;
        }
        if (null != arrowSprite) {
            Sprite.releaseAll();
            arrowSprite = null;
        }
        if (null != clothingSprite) {
            Sprite.releaseAll();
            clothingSprite = null;
        }
        if (null != cursorSprite) {
            Sprite.releaseAll();
            cursorSprite = null;
        }
        if (null != flagAtlas) {
            flagAtlas.release();
            flagAtlas = null;
        }
        if (null != flagSprite) {
            Sprite.releaseAll();
            flagSprite = null;
        }
        if (null != clothingResourceA) {
            clothingResourceA.release();
            clothingResourceA = null;
        }
        if (null != clothingIconA) {
            Sprite.releaseAll();
            clothingIconA = null;
        }
        if (null != clothingResourceB) {
            clothingResourceB.release();
            clothingResourceB = null;
        }
        if (null != clothingIconB) {
            Sprite.releaseAll();
            clothingIconB = null;
        }
        backdropImage = null;
    }

    /**
     * Builds the ingame atlas with its origin at (0, 50) and the one sprite drawn from it;
     * releaseIngameImages undoes both.
     */
    private static void loadIngameMenuImages() {
        ingameAtlas = new Camera();
        ingameAtlas.load("/INGM");
        ingameAtlas.setOrigin(0, 50);
        ingameSprite = new Sprite(-1, -1, 2, -1, ingameAtlas, false);
    }

    /**
     * Releases the ingame atlas, the extra atlases and their sprites. scenerySprites is only
     * dereferenced, with no release call on its entries.
     */
    private static void releaseIngameImages() {
        if (null != ingameSprite) {
            Sprite.releaseAll();
            ingameSprite = null;
        }
        if (null != ingameAtlas) {
            ingameAtlas.release();
            ingameAtlas = null;
        }
        if (null != gtSprite) {
            Sprite.releaseAll();
            gtSprite = null;
        }
        if (null != gtAtlas) {
            gtAtlas.release();
            gtAtlas = null;
        }
        if (null != scenerySprites) {
            scenerySprites = null;
        }
        if (null != sceneryAtlas) {
            sceneryAtlas.release();
            sceneryAtlas = null;
        }
    }

    /*
     * Loads game assets step by step and runs the menu and tournament screens of a canvas-based game,
     * with all state held in static fields. loadMatchResources does one loading task for the current
     * stateFrameCount: images, sprite sheets and work buffers. Before the palette font is decoded,
     * pixelBuffer must be allocated, which case 19 does just ahead of loadPaletteImage. loadResources
     * reads one packed stream whose sections must be consumed in order: strings, data block, actor
     * tables, then models. updateMenu polls key masks with isKeyJustPressed and moves between screens with
     * setMenuState. It tracks cup progress in competitionRound, playerSlot and opponentSlot, and keeps
     * per-slot result tallies in backupBuffer.
     */

    /**
     * Dispatches on stateFrameCount, and only the listed codes do work; any other value just runs the
     * garbage collector. An exception is caught here, so the caller keeps going, but fields this
     * step should have set stay null for later steps.
     */
    private static void loadMatchResources() {
        try {

            switch(stateFrameCount) {
            case 1:
                // Menu resources are freed before the chunk load so that both do not sit in memory at
                // once.
                releaseMenuResources();
                loadChunks(2047);
                menuSoundsLoaded = false;
                break;
            case 3:
                createBuffer();
                break;
            case 5:
                fillShadeStrip(16777215, 5);
                topImage = Image.createImage("/f1");
                break;
            case 7:
                loadPitch();
                Model.images[1] = Image.createImage("/cg.png");
                break;
            case 9:
                gtAtlas = new Camera();
                gtAtlas.load("/GT");
                gtAtlas.setOrigin(0, 0);
                gtSprite = new Sprite(-1, -1, 7, -1, gtAtlas, false);
                resetSnow();
                sceneryAtlas = new Camera();
                sceneryAtlas.load("/SCF");
                sceneryAtlas.setOrigin(0, 80);
                // A single loop builds both arrays on the same sheet: the row actors use frames 0 to
                // 12, and the extra actors continue at 13 to 18.
                scenerySprites = new Sprite[13];
                debrisSprites = new Sprite[6];

                int i;
                for(i = 0; i < scenerySprites.length; ++i) {
                    scenerySprites[i] = new Sprite(-1, -1, 8, i, sceneryAtlas, true);
                    if (i < debrisSprites.length) {
                        debrisSprites[i] = new Sprite(-1, -1, 8, 13 + i, sceneryAtlas, true);
                    }
                }
                break;
            case 11:
                // pitchIndex is 0 or 1 and region 0 adds nothing, so variants run 1 to 4; for
                // example, pitch 1 in region 2 loads "/grass4".
                int grassVariant = 1 + pitchIndex;
                if (currentRegion > 0) {
                    grassVariant += 2;
                }

                grassImage = Image.createImage(new StringBuffer().append("/grass").append(grassVariant).toString());
                // The flag sheet and its actor are built only once and then reused on later passes.
                if (flagAtlas == null) {
                    flagAtlas = new Camera();
                    flagAtlas.load("/FLAG");
                    flagAtlas.setOrigin(0, 0);
                    flagSprite = new Sprite(-1, -1, 1, -1, flagAtlas, false);
                }
                break;
            case 13:
                middleImage = Image.createImage("/f1.bin");
                break;
            case 15:
                loadIngameMenuImages();
                break;
            case 17:
                loadTitle(1);
                replayBuffer = new short[2580];
                break;
            case 19:
                // Allocated here because loadPaletteImage on the next line decodes into it.
                pixelBuffer = new int[4293];
                fontImage = loadPaletteImage("/duh", 0);
                break;
            case 21:
            case 23:
                break;
            case 25:
                pixelBuffer = null;
                break;
            case 43:
                // The current colour index of each team is kept in homeLevel and awayLevel and
                // applied again to its team.
                homeLevel = GameState.homeTeam.colorIndex;
                awayLevel = GameState.awayTeam.colorIndex;
                GameState.homeTeam.setColor(homeLevel);
                GameState.awayTeam.setColor(awayLevel);
                // lessonSkippable is true only at competitionRound 0; only then, with matchesPlayed not
                // positive and endGameFlag clear, is gameMode forced to 6.
                lessonSkippable = competitionRound == 0;
                if (matchesPlayed <= 0 && lessonSkippable && !endGameFlag) {
                    gameMode = 6;
                    GameState.opponentLevel = matchesPlayed;
                }

                playMusic(1);
                setGameState(3);
                break;
            default:
                System.gc();
                break;
            }

        } catch (Exception e) {
            canvasGraphics.drawString("Исключение", 0, 0, 0);
            e.printStackTrace();
        }

    }

    /**
     * Header layout: 4 skipped bytes, width and height as unsigned shorts, 1 skipped byte, the run
     * shift, an int that is read and dropped, then palette and colour counts. After that come
     * paletteCount × colorCount ARGB ints, then the run-length pixel bytes. paletteIndex picks
     * which palette colours the pixels.
     */
    private static Image loadPaletteImage(String path, int paletteIndex) throws Exception {
        DataInputStream stream;
        (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skipBytes(4);
        int width = stream.readUnsignedShort();
        int height = stream.readUnsignedShort();
        stream.skipBytes(1);
        int runShift = stream.readUnsignedByte();
        // Shift binds looser than minus, so this is 255 >> (8 - runShift); with runShift 5 it gives
        // 31, leaving 5 index bits and 3 run bits for runs of 1 to 8.
        int indexMask = 255 >> 8 - runShift;
        stream.readInt();
        int paletteCount = stream.readUnsignedByte();
        int colorCount = stream.readUnsignedByte();
        // When gameState is 5 the existing table is written in place, so it must already have at
        // least these dimensions.
        if (gameState != 5) {
            paletteTable = new int[paletteCount][];
        }

        for(int palette = 0; palette < paletteCount; ++palette) {
            if (gameState != 5) {
                paletteTable[palette] = new int[colorCount];
            }

            for(int entry = 0; entry < colorCount; ++entry) {
                int color;
                // A colour whose alpha byte is zero becomes 0, so every fully transparent entry has
                // one value.
                if (((color = stream.readInt()) & -16777216) == 0) {
                    color = 0;
                }

                paletteTable[palette][entry] = color;
            }
        }

        // Run-length pixels: the high bits hold the run length minus one, the low bits the palette entry.
        int pos = 0;
        int pixelCount = width * height;

        while(pos < pixelCount) {
            int code = stream.readUnsignedByte();
            int runLength = (code >> runShift) + 1;
            // Example with runShift 5: code 0x45 gives run (0x45 >> 5) + 1 = 3 and palette entry 0x45
            // & 31 = 5.
            int color = paletteTable[paletteIndex][code & indexMask];
            int end = pos + runLength;

            while(pos < end) {
                pixelBuffer[pos++] = color;
            }
        }

        if (gameState != 5 && gameState != 6) {
            paletteTable = null;
        }

        stream.close();
        // The alpha flag is true, so the transparent entries stay see-through in the result.
        return Image.createRGBImage(pixelBuffer, width, height, true);
    }

    /**
     * The stream starts with a count of 4-byte entries that is skipped. Four sections follow, each
     * with its own count, and they must be read in this order because each reader starts where the
     * last stopped. On any failure the trace is printed and whatever was read so far remains.
     */
    private static void loadResources() {
        try {
            DataInputStream stream = new DataInputStream("/bo".getClass().getResourceAsStream("/bo"));
            stream.skipBytes(stream.readUnsignedShort() * 4);
            readStrings(stream);
            readDataBlock(stream);
            readEntities(stream);
            readModels(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The resource path is picked by pitchIndex from pitchFiles.
     */
    private static void loadPitch() {
        try {
            DataInputStream stream;
            loadTileTables(stream = new DataInputStream(pitchFiles.getClass().getResourceAsStream(pitchFiles[pitchIndex])));
            stream.close();
        } catch (IOException e) {
            System.out.println("adfadsf");
        }

    }

    /**
     * Skips a 3-byte header, then reads three tables of 12240 unsigned bytes widened to short (0 to
     * 255), then three 3060-byte masks. A read error prints its trace and leaves the later arrays
     * unfilled.
     */
    private static void loadTileTables(DataInputStream stream) {
        try {
            stream.skip(3L);
            middleTiles = new short[12240];
            topTiles = new short[12240];
            grassTiles = new short[12240];

            for(int i = 0; i < 12240; ++i) {
                middleTiles[i] = (short)stream.readUnsignedByte();
            }

            for(int i = 0; i < 12240; ++i) {
                topTiles[i] = (short)stream.readUnsignedByte();
            }

            for(int i = 0; i < 12240; ++i) {
                grassTiles[i] = (short)stream.readUnsignedByte();
            }

            middleFlips = new byte[3060];
            topFlips = new byte[3060];
            grassFlips = new byte[3060];
            stream.readFully(middleFlips);
            stream.readFully(topFlips);
            stream.readFully(grassFlips);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The offset table of count × 4 bytes is skipped; the strings are read in order as modified UTF
     * entries.
     */
    private static void readStrings(DataInputStream stream) throws Exception {
        int count = stream.readUnsignedShort();
        stream.skipBytes(count * 4);
        texts = new String[count];

        for(int i = 0; i < count; ++i) {
            texts[i] = stream.readUTF();
        }

    }

    /**
     * The length of the block comes from the first offset entry minus the 12 bytes skipped just
     * before it; for example, a first offset of 112 reads 100 bytes. Reading the block moves the
     * stream to the start of the next section.
     */
    private static void readDataBlock(DataInputStream stream) throws Exception {
        int count = stream.readUnsignedShort();
        byte[] offsets = new byte[count * 4];
        stream.readFully(offsets);
        stream.skip(12L);
        int length = readInt(offsets, 0) - 12;
        resourceBytes = new byte[length];
        stream.readFully(resourceBytes);
        cameraMaxX = 2639;
        cameraMaxY = 767;
        resourceBytes = null;
    }

    private static void readEntities(DataInputStream stream) throws Exception {
        int count = stream.readUnsignedShort();
        stream.skipBytes(count * 4);
        // Entity.readAll must run before readModels, which links every actor read here to its model.
        Entity.readAll(stream);
    }

    /**
     * Each model record is preceded by 2 bytes that are skipped. Once all models exist, each actor
     * gets the model at its modelIndex and has its current state applied again, so a modelIndex
     * outside the model count would throw.
     */
    private static void readModels(DataInputStream stream) throws Exception {
        int count = stream.readUnsignedShort();
        Model.models = new Model[count];

        for(int i = 0; i < count; ++i) {
            stream.skipBytes(2);
            Model.models[i] = new Model();
            Model.models[i].index = i;
            Model.models[i].read(stream);
        }

        for(int i = 0; i < Entity.entityCount; ++i) {
            Entity.entities[i].model = Model.models[Entity.entities[i].modelIndex];
            Entity.entities[i].applyState(Entity.entities[i].state, true);
        }

    }

    /**
     * Type 4 reads eight pairs four bytes apart from offset 93; for example, pair 2 has x at 101
     * and y at 103. Type 3 copies data[1..39] and data[41..92], so byte 40 is not copied. Other
     * types change nothing.
     */
    private static void readConfig(byte[] data, int type) {
        if (type == 4) {
            cornerPoints = new short[8][];

            for(int i = 0; i < 8; ++i) {
                cornerPoints[i] = new short[2];
                cornerPoints[i][0] = readShort(data, 93 + i * 4);
                cornerPoints[i][1] = readShort(data, 93 + i * 4 + 2);
            }
        } else if (type == 3) {
            frames = new byte[2][];
            frames[0] = new byte[39];
            frames[1] = new byte[52];

            for(int i = 0; i < frames[0].length; ++i) {
                frames[0][i] = data[1 + i];
            }

            for(int i = 0; i < frames[1].length; ++i) {
                frames[1][i] = data[41 + i];
            }
        }

    }

    /**
     * Runs the collector, then pauses 200 ms before returning.
     */
    private static void collectGarbage() {
        System.gc();

        try {
            Thread.sleep(200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on menuState as the current screen, tests key masks with isKeyJustPressed and
     * changes screen through setMenuState. In most states mask 8448 accepts and mask 4096 steps
     * back. Most branches return right after changing state, so a later key test in the same case
     * does not see that change.
     */
    private static void updateMenu() {
        switch(menuState) {
            case 15:
                if (isKeyJustPressed(8448)) {
                    soundOn = menuIndex == 0;
                    setMenuState(101);
                    return;
                }
                break;
            case 101:
                lastMenuCode = 101;
                if (isKeyJustPressed(16)) {
                    // Seven entries wrap both ways; adding 7 before the modulo keeps the result
                    // non-negative, so 0 moving back gives 6.
                    menuIndex = (menuIndex + 1) % 7;
                    rollDirection = 1;

                    for(int i = 0; i < rollOffsetDelta.length; ++i) {
                        rollOffsetDelta[i] = 0;
                    }
                } else if (isKeyJustPressed(1)) {
                    menuIndex = (menuIndex - 1 + 7) % 7;
                    rollDirection = -1;

                    for(int i = 0; i < rollOffsetDelta.length; ++i) {
                        rollOffsetDelta[i] = -32;
                    }
                } else if (isKeyJustPressed(8448)) {
                    // Entries 1 and 2 set up a single match limited to speedSteps[0] minutes; entry 2
                    // also sets endGameFlag and advances rng twice. Entry 0 starts a cup at competitionRound
                    // 0. Entries 3 to 5 open other screens, and entry 6 sets endMode 1 for state 124.
                    mainMenuRow = menuIndex;
                    continueAllowed = false;
                    if (menuIndex == 1) {
                        inLeague = false;
                        competitionMode = 0;
                        timeLimit = 60000 * speedSteps[0];
                        extraTimeEnabled = true;
                        penaltiesEnabled = true;
                        setMenuState(103);
                        return;
                    }

                    if (menuIndex == 0) {
                        inLeague = false;
                        competitionMode = 1;
                        leagueSaveSlot = 0;
                        competitionRound = 0;
                        saveToRecordStore(false, "cup_sav");
                        setMenuState(110);
                        return;
                    }

                    if (menuIndex == 2) {
                        inLeague = false;
                        competitionMode = 0;
                        timeLimit = 60000 * speedSteps[0];
                        extraTimeEnabled = true;
                        penaltiesEnabled = true;
                        endGameFlag = true;
                        rng.nextInt();
                        rng.nextInt();
                        setMenuState(103);
                        return;
                    }

                    if (menuIndex == 3) {
                        setMenuState(120);
                        return;
                    }

                    if (menuIndex == 5) {
                        setMenuState(119);
                        return;
                    }

                    if (menuIndex == 4) {
                        setMenuState(121);
                        return;
                    }

                    if (menuIndex == 6) {
                        endMode = 1;
                        setMenuState(124);
                        return;
                    }
                }
                break;
            case 103:
                if (isKeyJustPressed(8448)) {
                    redrawPending = true;
                    if (competitionMode == 1) {
                        // In a cup one pick is enough: playerGroup is the group of four holding the
                        // slot, so slot 13 gives group 3.
                        resetRatings();
                        matchTeams[0] = playerSlot = cursorValue;
                        loadEntry(0, slotTeamIds[playerSlot] % 16, 0);
                        playerGroup = playerSlot >> 2;
                        setMenuState(113);
                        return;
                    }

                    // Outside a cup two picks are made: the first fills matchTeams[0] and resets the
                    // cursor, and the second fills matchTeams[1] and moves on.
                    loadEntry(pickIndex, cursorValue % 16, 0);
                    if (pickIndex == 0) {
                        matchTeams[0] = playerSlot = cursorValue;
                        ++pickIndex;
                        cursorValue = 0;
                    } else {
                        matchTeams[pickIndex] = cursorValue;
                        setMenuState(113);
                    }
                } else if (isKeyJustPressed(4096)) {
                    redrawPending = true;
                    if (pickIndex > 0) {
                        --pickIndex;
                    } else {
                        setMenuState(101);
                    }
                }

                // Mask 85 is the union of 1, 4, 16 and 64. The cursor moves on a grid of four columns:
                // 4 and 64 move one row, and 1 and 16 wrap inside the row. For example, moving from 4
                // with mask 1 gives 3, and 3 % 4 == 3 turns it into 7. Moving from 0 with mask 1 gives
                // -1, and Java's -1 % 4 is -1, so the second branch sets 3.
                if (pickIndex < 2 && isKeyJustPressed(85)) {
                    redrawPending = true;
                    if (isKeyJustPressed(4)) {
                        cursorValue += 4;
                    } else if (isKeyJustPressed(64)) {
                        cursorValue -= 4;
                    } else if (isKeyJustPressed(1)) {
                        --cursorValue;
                        if (cursorValue % 4 == 3) {
                            cursorValue += 4;
                        } else if (cursorValue < 0) {
                            cursorValue = 3;
                        }
                    } else if (isKeyJustPressed(16)) {
                        ++cursorValue;
                        if (cursorValue % 4 == 0) {
                            cursorValue -= 4;
                        } else if (cursorValue > itemCount) {
                            cursorValue = itemCount - 4;
                        }
                    }

                    // Wraps rows over itemCount; with 32 items, 1 - 4 = -3 becomes 29.
                    cursorValue = (cursorValue + itemCount) % itemCount;
                    matchTeams[pickIndex] = cursorValue;
                }
                break;
            case 106:
                if (isKeyJustPressed(8448)) {
                    // After a single match the home goal total picks which of the slot's three counters
                    // is incremented.
                    if (competitionMode == 0) {
                        setMenuState(101);
                        if (GameState.homeTeam.score > GameState.awayTeam.score && (backupBuffer[3 * matchTeams[0]] & 255) < 255) {
                            ++backupBuffer[3 * matchTeams[0]];
                        } else if (GameState.homeTeam.score == GameState.awayTeam.score && (backupBuffer[3 * matchTeams[0] + 1] & 255) < 255) {
                            ++backupBuffer[3 * matchTeams[0] + 1];
                        } else if ((backupBuffer[3 * matchTeams[0] + 2] & 255) < 255) {
                            ++backupBuffer[3 * matchTeams[0] + 2];
                        }
                    } else {
                        // resultCode 3, 2 and 1 stand for home win, draw and loss. The counter index is
                        // 3 × entry + 3 - resultCode; with entry 5 and a draw that is 15 + 1 = 16.
                        if (GameState.homeTeam.score > GameState.awayTeam.score) {
                            resultCode = 3;
                        } else if (GameState.homeTeam.score == GameState.awayTeam.score) {
                            resultCode = 2;
                        } else {
                            resultCode = 1;
                        }

                        if ((backupBuffer[3 * slotTeamIds[matchTeams[0]] + 3 - resultCode] & 255) < 255) {
                            ++backupBuffer[3 * slotTeamIds[matchTeams[0]] + 3 - resultCode];
                        }

                        if (competitionMode == 1) {
                            playRound();
                            ++competitionRound;
                            // Cup progress is saved after each round only before round 7 and while
                            // isCritical is clear.
                            if (competitionRound < 7 && !isCritical) {
                                saveToRecordStore(true, "cup_sav");
                            }
                        } else {
                            applyRoundResults();
                            saveToRecordStore(true, new StringBuffer().append("league_sav").append(leagueSaveSlot).toString());
                        }
                    }

                    if (competitionMode == 1) {
                        setMenuState(115);
                    } else if (!inLeague) {
                        setMenuState(101);
                    }

                    saveOrLoadRecord(true);
                    return;
                } else if (isKeyJustPressed(4096)) {
                    setMenuState(101);
                    return;
                }
                break;
            case 110:
                moveSelection(2);
                if (isKeyJustPressed(4096)) {
                    setMenuState(101);
                    return;
                }

                if (isKeyJustPressed(8448)) {
                    // Entry 0 clears team progress for a new start; any other entry restores the saved
                    // record first.
                    if (menuIndex == 0) {
                        savedRound = 0;

                        for(int i = 0; i < savedProgress.length; ++i) {
                            savedProgress[i] = 0;
                        }
                    } else {
                        saveOrLoadRecord(false);
                    }

                    if (competitionMode == 1) {
                        if (menuIndex == 0) {
                            // A new cup uses 32 slots and takes its time limit from the chosen difficulty
                            // step.
                            teamCount = 32;
                            resetBoard();
                            lastMenuCode = 110;
                            setMenuState(103);
                            timeLimit = 60000 * speedSteps[matchLengthIndex];
                            return;
                        }

                        // A cup that was resumed past round 0 goes straight to pairing, with the
                        // player's entry loaded from its record.
                        if (competitionRound > 0) {
                            setMenuState(111);
                            loadEntry(0, slotTeamIds[playerSlot] % 16, 0);
                            return;
                        }
                    }
                }
                break;
            case 111:
                // Rounds 0 to 2 are a round robin inside the player's group of four. Round 0 pairs
                // slots 0-1 and 2-3, so slot 5 meets 4. Round 1 pairs 0-2 and 1-3, so slot 5 meets 7.
                // Round 2 pairs 0-3 and 1-2, so slot 5 gives 5 + 3 - 2 = 6.
                if (competitionRound == 0) {
                    opponentSlot = playerSlot + (playerSlot % 2 == 0 ? 1 : -1);
                } else if (competitionRound == 1) {
                    if (playerSlot % 4 / 2 == 0) {
                        opponentSlot = (byte)(playerSlot + 2);
                    } else {
                        opponentSlot = (byte)(playerSlot - 2);
                    }
                } else if (competitionRound == 2) {
                    opponentSlot = (byte)(playerSlot + 3 - 2 * (playerSlot % 4));
                } else if (competitionRound < 7) {
                    System.out.println("123123");
                    // Rounds 3 to 6 are knockout rounds drawn from scheduleData: groupOrder gives the
                    // start of each round and groupSizes[7 - competitionRound] its length. A slot at an even
                    // index meets the next entry, and one at an odd index meets the previous entry.
                    if (isCritical) {
                        setMenuState(112);
                        return;
                    }

                    // Find the current slot in this round's pairing list; the opponent is its pair.
                    int k;
                    for(k = 0; k < groupSizes[7 - competitionRound] && scheduleData[groupOrder[competitionRound - 3] + k] != playerSlot; ++k) {
                        ;
                    }

                    opponentSlot = scheduleData[groupOrder[competitionRound - 3] + k + (k % 2 == 0 ? 1 : -1)];
                } else if (competitionRound == 7) {
                    // After round 7 a loss goes to state 112; anything else goes to 113 and saves.
                    if (resultCode == 1) {
                        setMenuState(112);
                        return;
                    }

                    setMenuState(113);
                    saveOrLoadRecord(true);
                    return;
                }

                matchTeams[1] = opponentSlot;
                loadEntry(1, slotTeamIds[matchTeams[1]] % 16, 0);
                // Extra time and penalties are on only in knockout rounds; group rounds first show
                // state 114, and knockout rounds go straight to 116.
                extraTimeEnabled = penaltiesEnabled = competitionRound > 2;
                if (competitionRound <= 2) {
                    setMenuState(114);
                    return;
                }

                setMenuState(116);
                listRoundFixtures();
                return;
            case 112:
                if (isKeyJustPressed(8448)) {
                    leaveKnockedOutScreen();
                    return;
                }
                break;
            case 113:
                if (competitionMode == 1) {
                    // At the cup's end the game is saved; the first time also sets finalShown.
                    if (competitionRound == 7) {
                        if (!finalShown) {
                            finalShown = true;
                            saveAndReturnToMainMenu();
                            return;
                        }

                        saveAndReturnToMainMenu();
                        return;
                    }

                    // Pairing is shown again at round 0, and at round 3 or 4 depending on whether
                    // leagueSaveSlot is even or odd.
                    if (competitionRound == 3 + leagueSaveSlot % 2) {
                        setMenuState(111);
                    } else if (competitionRound == 0) {
                        setMenuState(111);
                    }
                } else {
                    setMenuState(117);
                }

                if (!finalShown) {
                    pixelBuffer = null;
                    return;
                }
                break;
            case 114:
                if (isKeyJustPressed(8448)) {
                    if (competitionMode == 1) {
                        setMenuState(116);
                        listRoundFixtures();
                    } else {
                        setMenuState(116);
                        // With hasSave set, the league restarts at round 0, is saved under its slot
                        // and returns to the main menu instead of saving progress.
                        if (hasSave) {
                            competitionRound = 0;
                            saveToRecordStore(true, new StringBuffer().append("league_sav").append(leagueSaveSlot).toString());
                            setMenuState(101);
                            hasSave = false;
                        } else {
                            findRoundOpponent();
                        }
                    }
                } else if (isKeyJustPressed(4096)) {
                    setMenuState(101);
                }

                // In a cup this pages over teamCount / 4 groups; otherwise moveSelection gets
                // teamCount - 3.
                if (competitionMode == 1) {
                    if (isKeyJustPressed(4)) {
                        redrawPending = true;
                        menuIndex = wrapIndex(++menuIndex, teamCount >> 2);
                    } else if (isKeyJustPressed(64)) {
                        redrawPending = true;
                        menuIndex = wrapIndex(--menuIndex, teamCount >> 2);
                    }
                } else {
                    moveSelection(teamCount - 3);
                }
                break;
            case 115:
                int pageCount;
                // The page count halves as the knockout narrows: 8 up to round 3, then 4 at round 4, 2
                // at round 5 and 1 from round 6.
                if (competitionRound <= 3) {
                    pageCount = 8;
                } else if (competitionRound >= 6) {
                    pageCount = 1;
                } else {
                    pageCount = 4 - (competitionRound - 4) * 2;
                }

                if (isKeyJustPressed(8448)) {
                    // Confirming at round 3 or 4, chosen by the same parity rule as state 113, opens
                    // state 126 first.
                    if (competitionRound == 3 + leagueSaveSlot % 2 && competitionMode == 1) {
                        setMenuState(126);
                    } else {
                        if (competitionMode == 1) {
                            setMenuState(111);
                            return;
                        }

                        setMenuState(114);
                    }
                } else if (isKeyJustPressed(4)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(++menuIndex, pageCount);
                } else if (isKeyJustPressed(64)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(--menuIndex, pageCount);
                }
                break;
            case 116:
                // The same halving shifted one round earlier: 8 before round 3, 4 at round 3, 2 at
                // round 4 and 1 from round 5.
                if (competitionRound < 3) {
                    pageCount = 8;
                } else if (competitionRound >= 5) {
                    pageCount = 1;
                } else {
                    pageCount = 4 - (competitionRound - 3) * 2;
                }

                if (isKeyJustPressed(4096)) {
                    if (competitionRound <= 2) {
                        setMenuState(114);
                    } else {
                        setMenuState(101);
                    }

                    return;
                }

                if (isKeyJustPressed(8448)) {
                    setMenuState(117);
                    return;
                }

                if (isKeyJustPressed(4)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(++menuIndex, pageCount);
                    return;
                }

                if (isKeyJustPressed(64)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(--menuIndex, pageCount);
                    return;
                }
                break;
            case 117:
                // Four entries wrap both ways; stepping back goes to team picking if a second pick was
                // made, otherwise to state 116.
                if (isKeyJustPressed(64)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(--menuIndex, 4);
                } else if (isKeyJustPressed(4)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(++menuIndex, 4);
                } else if (isKeyJustPressed(8448)) {
                    // The kits shown become the teams' colours, which the match loader applies.
                    GameState.homeTeam.setColor(clothingIndexA);
                    GameState.awayTeam.setColor(clothingIndexB);
                    setMenuState(118);
                } else if (isKeyJustPressed(4096)) {
                    if (pickIndex > 0) {
                        setMenuState(103);
                    } else {
                        setMenuState(116);
                    }
                }
                break;
            case 118:
                if (isKeyJustPressed(64)) {
                    redrawPending = true;
                    // Entry 0 changes pitchIndex over 2 values and entry 1 changes currentRegion over
                    // 3; both feed the grass variant in loadMatchResources.
                    if (menuIndex == 0) {
                        pitchIndex = wrapIndex(--pitchIndex, 2);
                    } else {
                        currentRegion = wrapIndex(--currentRegion, 3);
                    }

                    return;
                }

                if (isKeyJustPressed(4)) {
                    redrawPending = true;
                    if (menuIndex == 0) {
                        pitchIndex = wrapIndex(++pitchIndex, 2);
                    } else {
                        currentRegion = wrapIndex(++currentRegion, 3);
                    }

                    return;
                }

                // Masks 1 and 16 both move forward, which amounts to a toggle with two entries.
                if (isKeyJustPressed(1)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(++menuIndex, 2);
                    return;
                }

                if (isKeyJustPressed(16)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(++menuIndex, 2);
                    return;
                }

                if (isKeyJustPressed(8448)) {
                    // lives is decremented only while positive, so it never goes below zero here.
                    if (lives > 0) {
                        --lives;
                    }

                    resetColors();
                    rng.nextInt();
                    setGameState(6);
                    return;
                }

                if (isKeyJustPressed(4096)) {
                    setMenuState(117);
                }
                break;
            case 119:
            case 121:
                if (isKeyJustPressed(4096)) {
                    setMenuState(101);
                    return;
                }
                break;
            case 120:
                return;
            case 124:
                if (isKeyJustPressed(8448)) {
                    // With endMode 0 the level is set up again, and the next screen is 131 when
                    // gameMode is 2, otherwise 101. endMode 1 shuts the game down and endMode 2 returns
                    // to the main menu. Any entry other than 0 goes to 3 when matchSuspended is set,
                    // otherwise to 101.
                    if (menuIndex == 0) {
                        if (endMode == 0) {
                            leaveMatch();
                            nextScreen = gameMode == 2 ? 131 : 101;
                            matchSuspended = false;
                        } else if (endMode != 2) {
                            quitGame();
                        } else {
                            setMenuState(101);
                        }
                    } else {
                        setMenuState(matchSuspended ? 3 : 101);
                    }
                }

                // The two-entry selection is updated on every call, including the call that handled
                // the confirm key.
                moveSelection(2);
                return;
            case 126:
                // Uses the same page counts as state 115; confirming goes to 112 when isCritical is
                // set, otherwise back to pairing.
                if (competitionRound <= 3) {
                    pageCount = 8;
                } else if (competitionRound >= 6) {
                    pageCount = 1;
                } else {
                    pageCount = 4 - (competitionRound - 4) * 2;
                }

                if (isKeyJustPressed(8448)) {
                    redrawPending = true;
                    setMenuState(isCritical ? 112 : 111);
                    return;
                }

                if (isKeyJustPressed(4)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(++menuIndex, pageCount);
                } else if (isKeyJustPressed(64)) {
                    redrawPending = true;
                    menuIndex = wrapIndex(--menuIndex, pageCount);
                }
                break;
            case 128:
                // Passes straight on to state 114 without waiting for a key.
                setMenuState(114);
                return;
            case 131:
                if (isKeyJustPressed(8448)) {
                    // Entry 2 selects gameMode 2; entries 0 and 1 select gameMode 6 and become
                    // GameState.opponentLevel.
                    if (menuIndex == 2) {
                        gameMode = 2;
                    } else {
                        gameMode = 6;
                        GameState.opponentLevel = menuIndex;
                    }

                    randomRange(0, 1);
                    rng.nextInt();
                    setGameState(6);
                } else if (isKeyJustPressed(4096)) {
                    setMenuState(101);
                }
                break;
            default:
                break;
        }

    }

    /*
     * Runs the menu front end of a team match game on a 240×320 canvas. Each frame, processMenuState
     * picks a screen routine by menuState, and that routine draws through the shared static
     * canvasGraphics and Sprite fields. setMenuState is the one place that switches screens. It
     * zeroes menuIndex and animCounter and sets redrawPending, so screens that repaint their fixed
     * layer only on change draw it once. Every field is static and shared, so the sprites, arrays and
     * canvasGraphics must be set up before any screen routine runs.
     */

    /**
     * Column 0 of the first teamCount rows is cleared, and eight fixed rows get 20 instead. For
     * example, with teamCount 10, rows 3, 4 and 8 become 20 and the rest 0. teamStandings must have at
     * least teamCount rows.
     */
    private static void resetRatings() {
        for (int i = 0; i < teamCount; ++i) {
            teamStandings[i][0] = 0;
            if (i == 3 || i == 4 || i == 8 || i == 12 || i == 20 || i == 24 || i == 27 || i == 28) {
                teamStandings[i][0] = 20;
            }
        }

    }

    public static void setMenuState(int state) {
        // animProgress is reset only when neither the old nor the new state is 3, so entering or
        // leaving gameplay keeps the scroll position.
        if (menuState != 3 && state != 3) {
            resetScroll();
        }

        finalShown = false;
        menuState = state;
        redrawPending = true;
        menuIndex = 0;
        animCounter = 0;
        System.out.println("menuStatus   " + menuState);
        if (state == 103) {
            pickIndex = 0;
            // Both team slots start on the same cursor value; loadEntry receives it reduced modulo 16.
            matchTeams[0] = matchTeams[1] = cursorValue;
            loadEntry(pickIndex, matchTeams[0] % 16, 0);
        } else if (state == 106) {
            return;
        } else if (state == 116 || state == 114 || state == 126) {
            System.out.println("s_humanTeamId  " + playerSlot);
            // Outside competitionMode 1 the selection starts on cupTeamSlot. In mode 1 with competitionRound below 3
            // it starts on playerSlot >> 2 (slot 9 gives 2) and returns early. Otherwise menuIndex
            // stays 0.
            if (competitionMode != 1) {
                menuIndex = cupTeamSlot;
            } else if (competitionRound < 3) {
                playerGroup = playerSlot >> 2;
                menuIndex = playerGroup;
                return;
            }
        } else if (state == 101) {
            menuIndex = mainMenuRow;
            endGameFlag = false;

            // Start the menu items off-screen so they slide in.
            for (int i = 0; i < rollOffsetY.length; ++i) {
                rollOffsetX[i] = -240 - i * 48;
                rollOffsetY[i] = 320 + i * 32;
            }
        } else if (state == 110) {
            isCritical = false;
        }
    }

    /**
     * Adding count first keeps the result non-negative for values down to −count: with count 5, −1
     * gives 4 and 5 gives 0. count must not be zero.
     */
    private static int wrapIndex(int value, int count) {
        return (value + count) % count;
    }

    /**
     * Key 16 is checked first, so it wins if both keys report pressed. The pre-increment only feeds
     * wrapIndex, whose result replaces menuIndex.
     */
    private static void moveSelection(int count) {
        if (isKeyJustPressed(16)) {
            menuIndex = wrapIndex(++menuIndex, count);
            redrawPending = true;
        } else if (isKeyJustPressed(1)) {
            menuIndex = wrapIndex(--menuIndex, count);
            redrawPending = true;
        }

    }

    private static void drawRateFlagBar() {
        // Nothing is drawn while stateFrameCount is 0. Otherwise the progress value is stateFrameCount+16 out
        // of 33.
        if (stateFrameCount != 0) {
            fillGradientBand(20, 156, 20, 254, 254, 0);
            if (rateFlag) {
                drawRateFrame(stateFrameCount + 16, 33);
            } else {
                drawRateFrameSimple(stateFrameCount + 16, 33);
            }

        }
    }

    private static void drawRateBar() {
        if (stateFrameCount != 0) {
            fillGradientBand(20, 156, 20, 254, 254, 0);
            drawRateFrame(stateFrameCount + 16, 33);
        }
    }

    /**
     * Frame 4 is drawn at full width, then frame 5 is clipped to 240·value/max pixels. For value 17
     * that is 4080/33 = 123 pixels, and the log prints 51.
     */
    private static void drawRateFrame(int value, int max) {
        System.out.println("rate" + 100 * value / max);
        loadingSpriteB.drawFrame(canvasGraphics, 120, 160, 4);
        loadingSpriteB.setClip(0, 0, 240 * value / max, 320);
        loadingSpriteB.drawFrame(canvasGraphics, 120, 160, 5);
        loadingSpriteB.resetClip();
        drawSprite(loadingSpriteA, 120, 160, false);
        drawSprite(loadingSpriteB, 120, 160, false);
    }

    private static void drawRateFrameSimple(int value, int max) {
        System.out.println("rate" + 100 * value / max);
        loadingSpriteB.drawFrame(canvasGraphics, 120, 160, 4);
        loadingSpriteB.setClip(0, 0, 240 * value / max, 320);
        loadingSpriteB.drawFrame(canvasGraphics, 120, 160, 5);
        loadingSpriteB.resetClip();
        drawSprite(loadingSpriteA, 120, 160, false);
        drawSprite(loadingSpriteB, 120, 160, false);
    }

    /**
     * The text is drawn four times, shifted one pixel left, right, up and down in outlineColor, and
     * then once on top in color, giving a one-pixel outline. Font.getFont(0, 0, 8) requests the
     * system face, plain style, small size.
     */
    private static void drawOutlinedText(int color, int outlineColor, String text, int x, int y, int anchor) {
        canvasGraphics.setFont(Font.getFont(0, 0, 8));
        canvasGraphics.setColor(outlineColor);
        canvasGraphics.drawString(text, x - 1, y, anchor);
        canvasGraphics.drawString(text, x + 1, y, anchor);
        canvasGraphics.drawString(text, x, y - 1, anchor);
        canvasGraphics.drawString(text, x, y + 1, anchor);
        canvasGraphics.setColor(color);
        canvasGraphics.drawString(text, x, y, anchor);
    }

    /**
     * The screen is painted as 64 bands of 5 pixels, 320 in total. Integer division truncates each
     * step, so the end colour is usually not reached: red 20→254 steps by 3 and ends at 209, and
     * blue 20→0 gets step 0 and stays 20. The clip is reset to the full screen for every band.
     */
    private static void fillGradientBand(int red, int green, int blue, int endRed, int endGreen, int endBlue) {
        int stepRed = (red - endRed) / 64;
        int stepGreen = (green - endGreen) / 64;
        int stepBlue = (blue - endBlue) / 64;

        for (int i = 0; i < 64; ++i) {
            canvasGraphics.setColor(red - i * stepRed, green - i * stepGreen, blue - i * stepBlue);
            canvasGraphics.setClip(0, 0, 240, 320);
            canvasGraphics.fillRect(0, i * 5, 240, 5);
        }

    }

    private static void drawEventBanner(int labelIndex) {
        // animProgress only times the dialog; its position is fixed. Starting from 0, ten steps of 15
        // reach 150, then steps of 3 reach 183, then steps of 15 resume. The dialog draws on every
        // frame while the value is below 220.
        if (animProgress < 220) {
            if (animProgress > 140 && animProgress <= 180) {
                animProgress += 3;
            } else {
                animProgress += 15;
            }

            bonusSprite.drawFrame(canvasGraphics, 120, 124, 0);
            ingameSprite.drawFrame(canvasGraphics, 120, 124, 44);
            drawStyledText(canvasGraphics, LocalizedStrings.menuLabels[labelIndex], 120, 126, 1, 1, 2);
        }
    }

    private static void drawScoreBar() {
        // Not drawn in gameMode 2. In competitionMode 0 the candidate is used directly as the flag frame;
        // otherwise its slotTeamIds entry plus 64 is used.
        if (gameMode != 2) {
            ingameSprite.drawFrame(canvasGraphics, 0, 188, 0);
            flagSprite.drawFrame(canvasGraphics, 24, 209, competitionMode == 0 ? matchTeams[0] : slotTeamIds[matchTeams[0]] + 64);
            flagSprite.drawFrame(canvasGraphics, 216, 209, competitionMode == 0 ? matchTeams[1] : slotTeamIds[matchTeams[1]] + 64);
            drawNumber(ingameSprite, 93, 209, 14, GameState.homeTeam.score, 14);
            drawNumber(ingameSprite, 147, 209, 14, GameState.awayTeam.score, 14);
            ingameSprite.drawFrame(canvasGraphics, 120, 209, 24);
        }
    }

    private static void drawWaitingPanel() {
        // Waits for GameState.modeTimer to pass 40 when GameState.mode is 6, and 240 in any other phase.
        if (GameState.mode == 6 ? GameState.modeTimer > 40 : GameState.modeTimer > 240) {
            advancePanel();
            if (pendingEntries == shownEntries) {
                ingameSprite.drawFrame(canvasGraphics, 30, 233, 26);
                drawWrappedText(canvasGraphics, eventTextId, 73, 248, 2, 9);
            } else {
                drawTeamList(animProgress < 17 ? 3 : 0);
                if (animProgress == 29 && pendingEntries != shownEntries) {
                    pendingEntries = shownEntries;
                }

            }
        }
    }

    /**
     * One frame of the panel that drawWaitingPanel shows after an event banner: it counts
     * animProgress up to 29, where drawWaitingPanel settles the list of entries.
     */
    private static void advancePanel() {
        if (animProgress < 29) {
            animProgress++;
        }
    }

    /**
     * Draws one row for each entry in pendingEntries − shownEntries, 19 pixels apart, clipped to the
     * box at (50, 208) of size 190×65.
     */
    private static void drawTeamList(int offset) {
        canvasGraphics.setClip(0, 0, 240, 320);
        drawFrameOutline();
        canvasGraphics.setClip(0, 0, 240, 320);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(70, 143, 100, 37);
        canvasGraphics.drawArc(94, 34, 52, 52, 180, 180);
        canvasGraphics.setColor(13421772);

        for (int row = 0; row < pendingEntries - shownEntries; ++row) {
            canvasGraphics.setColor(offset == 3 ? 13421772 : 10066329);
            canvasGraphics.setClip(50, 208, 190, 65);
            canvasGraphics.fillRect(68, 211 + 19 * row, 155, 18);
            canvasGraphics.setColor(offset == 3 ? 39168 : 16737792);
            int arrowY = 228 + 19 * row;
            // With offset 3 the triangle's base is at arrowY and its tip 5 pixels above it. Otherwise
            // the base is 5 pixels up and the tip points down.
            canvasGraphics.fillTriangle(210, arrowY - (offset == 3 ? 0 : 5), 219, arrowY - (offset == 3 ? 0 : 5), 214, arrowY - (offset == 3 ? 5 : 0));
            // Reads positionRowBytes at row+offset+3−pendingEntries; offset 3, two pending entries and
            // row 0 give index 4. playerRecords is read as 10-byte records, and byte 7 selects a label from
            // texts starting at 82.
            drawStyledText(canvasGraphics, texts[82 + playerRecords[0 + positionRowBytes[row + offset + 3 - pendingEntries] * 10 + 7]] + "    " + playerNames[0][positionRowBytes[row + offset + 3 - pendingEntries]], 74, 215 + 19 * row, 1, 0, offset == 3 ? 2 : 0);
        }

    }

    /**
     * Rows are 27 pixels tall. menuBaseY is set to y+2 for use by other code.
     */
    private static void drawPanelGrid(int x, int y, int width, int rows, int markerX, int markerW, boolean drawMarkers, boolean stripes) {
        canvasGraphics.setClip(0, 0, 240, 320);
        menuBaseY = y + 2;
        canvasGraphics.setColor(5592405);
        canvasGraphics.fillRect(x + 1, y + 1, width - 1, 27 * rows - 1);
        int row;
        if (stripes) {
            // When stripes is true, every odd row is overdrawn in a darker grey.
            for(row = 1; row < rows; row += 2) {
                canvasGraphics.setColor(3355443);
                canvasGraphics.fillRect(x + 1, y + 1 + 27 * row, width - 1, 27);
            }
        }

        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(x, y, width, 27 * rows);
        canvasGraphics.setColor(0);
        // These black lines sit one pixel outside the right and bottom edges of the white border.
        canvasGraphics.drawLine(x + 1, y + 27 * rows + 1, x + width, y + 27 * rows + 1);
        canvasGraphics.drawLine(x + width + 1, y + 1, x + width + 1, y + 27 * rows + 1);
        canvasGraphics.setColor(16777215);
        canvasGraphics.setColor(15425025);
        canvasGraphics.setColor(16752128);
        if (drawMarkers) {
            for(row = 0; row < rows; ++row) {
                // In state 120, markers go only on rows 0 to 2, and only on row 0 when there are exactly
                // two rows. All other states mark every row.
                if (menuState != 120 || row <= 2 && (rows != 2 || row <= 0)) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(x + markerX, y + 2 + 27 * row + 1 - 1, markerW, 19);
                    canvasGraphics.setColor(0);
                    canvasGraphics.drawLine(x + markerX, y + 2 + 27 * row + 1 - 1, x + markerX, y + 2 + 27 * row + 20 - 3 + 1);
                    canvasGraphics.drawLine(x + markerX, y + 2 + 27 * row + 1 - 1, x + markerX + markerW, y + 2 + 27 * row + 1-1);
                }
            }

        }
    }

    private static void drawSelectRows(Graphics g, int x, int y, int count, int selected) {
        for (int row = 0; row < count; ++row) {
            // The clip limits each row to a 200×27 band and is left set after the loop. Only the
            // selected row gets frame 1, centred 14 pixels down.
            g.setClip(x, y, 200, 27);
            if (selected == row) {
                bonusSprite.drawFrame(g, x + 3, y + 14, 1);
            }

            y += 27;
        }

    }

    private static void drawFrameOutline() {
        // Draws a trapezoid: the top edge runs from 72 to 166 at y 58 and the wider bottom edge from
        // 24 to 216 at y 194.
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawLine(72, 58, 166, 58);
        canvasGraphics.drawLine(166, 58, 216, 194);
        canvasGraphics.drawLine(216, 194, 24, 194);
        canvasGraphics.drawLine(24, 194, 72, 58);
    }

    private static void drawStripeAnimation(int mode) {
        canvasGraphics.setColor(16777215);
        canvasGraphics.setClip(0, 0, 240, 320);
        canvasGraphics.fillRect(0, 40, 240, 320);
        canvasGraphics.setColor(6433918);
        canvasGraphics.fillRect(120, 66, 120, 4);
        canvasGraphics.fillRect(60, 279, 180, 4);
        // Each step of 257 adds one to both low bytes of the colour. From the reset value 11381418 it
        // reaches the cap 11403263 after exactly 85 frames (85 × 257 = 21845).
        circleColor = circleColor < 11403263 ? circleColor + 257 : 11403263;

        for (int i = 0; i < 2; ++i) {
            // The second set is drawn 420 pixels left of the first. The first set is skipped once
            // circleX passes 240.
            if (i != 0 || circleX <= 240) {
                int x = circleX - i * 420;
                int y = 70;
                x += circleOffset * 5;
                y += circleOffset * 5;
                drawConcentricCircles(x, y, circleColor, circleSize);
            }
        }

        // stripeFrame cycles through 1 to 80 and then wraps to 1.
        stripeFrame = stripeFrame == 80 ? 1 : stripeFrame + 1;
        // Once the circles grow past 70, the size drops back to 5, the colour resets and a new offset
        // is taken from randomRange(10, 30). The increment after this makes the next size 6.
        if (circleSize > 70) {
            circleSize = 5;
            circleColor = 11381418;
            circleOffset = randomRange(10, 30);
        }

        ++circleSize;
    }

    private static void drawStripeDefault() {
        drawStripeAnimation(-1);
    }

    /**
     * x and y are the top-left corner of the outer ring's box. Each inner ring is 5 pixels smaller
     * and shifted by i·5/2 (0, 2, 5), which keeps it roughly centred. At most three rings are drawn,
     * and none when size is below 5; size 12 gives rings of 12 and 7.
     */
    private static void drawConcentricCircles(int x, int y, int color, int size) {
        canvasGraphics.setColor(color);

        int rings = Math.min(size / 5, 3);
        for (int i = 0; i < rings; ++i) {
            canvasGraphics.drawArc(x + i * 5 / 2, y + i * 5 / 2, size - i * 5, size - i * 5, 0, 360);
        }

    }

    private static void updateKnockedOutScreen() {
        fillScreen(16777215);
        drawWrappedText(canvasGraphics, 88, animProgress - 70, 160, 2, 25);
        // The scroll moves by 5 per frame but slows to 1 per frame between 165 and 224. From 0 the
        // screen therefore lasts 33 + 60 + 46 = 139 frames before leaveKnockedOutScreen.
        if (animProgress >= 165 && animProgress < 225) {
            ++animProgress;
        } else {
            animProgress += 5;
        }

        if (animProgress > 450) {
            leaveKnockedOutScreen();
        }

        updateMenu();
    }

    private static void leaveKnockedOutScreen() {
        // Entering state 101 through setMenuState also places the roll items off-screen for their
        // slide-in.
        setMenuState(101);
        competitionRound = 0;
        resetScroll();
        finalShown = false;
    }

    private static void saveAndReturnToMainMenu() {
        pixelBuffer = null;
        competitionRound = 0;
        // The record name is chosen by the ternary: "cup_sav" in competitionMode 1, otherwise "league_sav"
        // followed by the slot, for example "league_sav2".
        saveToRecordStore(true, competitionMode == 1 ? "cup_sav" : "league_sav" + leagueSaveSlot);
        resetScroll();
        finalShown = false;
        setMenuState(101);
    }

    public static void resetScroll() {
        animProgress = 0;
    }

    // Runs one frame of the screen that belongs to the current menu state.
    private static void processMenuState() {
        switch (menuState) {
            case 3:
                updateInMatchMenu();
                break;
            case 50:
                updateReplayScreen();
                break;
            case 51:
                // State 51 lasts a single frame: it copies replayStart into replayPosition and hands over to
                // the replay screen, state 50.
                fullRedrawPending = true;
                replayPosition = replayStart;
                setMenuState(50);
                break;
            case 101:
                // If the switch into 101 happened inside processMenuState, the trailing increment has
                // already made animCounter 1, so the sound plays on the first title frame. The pending
                // flag is cleared only when soundOn is set, so with effects off the sound repeats on
                // each entry.
                if (animCounter == 1 && menuTunePending) {
                    playSound(11);
                    if (soundOn) {
                        menuTunePending = false;
                    }
                }
                drawMainMenu();
                updateMenu();
                break;
            case 103:
                drawTeamSelect();
                updateMenu();
                break;
            case 106:
                drawStatsComparison();
                break;
            case 110:
                drawSaveConfirm();
                updateMenu();
                break;
            case 111:
                updateMenu();
                break;
            case 112:
                updateKnockedOutScreen();
                break;
            case 113:
                updateMenu();
                break;
            case 114:
                drawGroupTable();
                updateMenu();
                break;
            case 115:
                drawRoundResults();
                updateMenu();
                break;
            case 116:
                drawRoundFixtures();
                updateMenu();
                break;
            case 117:
                drawClothingScreen(matchTeams[0], matchTeams[1]);
                updateMenu();
                break;
            case 118:
                drawPitchSelect();
                updateMenu();
                break;
            case 119:
                drawCreditsScreen();
                break;
            case 120:
                updateSettingsMenu();
                break;
            case 121:
                drawControlsHelp();
                break;
            case 124:
                drawConfirmMenu();
                break;
            case 126:
                drawBoard();
                break;
            case 128:
                // State 128 only forwards to 114, so the award screen's setMenuState setup runs.
                setMenuState(114);
                break;
            case 131:
                drawTrainingMenu();
                break;
            default:
                break;
        }
        // Runs after any setMenuState made during this frame, so a fresh state starts its first frame
        // with animCounter at 1.
        animCounter++;
    }

    private static void drawRoundResults() {
        // The fixed layer is repainted only after a state change or a selection move, and the flag is
        // cleared at once so it is painted a single time.
        if (redrawPending) {
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            redrawPending = false;
            canvasGraphics.setClip(0, 0, 240, 320);
            drawFrameBox(13426141, 21, 65, 198, 194);
            drawFrameBox(13426141, 21, 113, 197, 2);
            drawFrameBox(13426141, 21, 186, 197, 2);
            digitFont.drawFrame(canvasGraphics, 120, 160, 137);
            if (competitionRound < 6) {
                digitFont.drawFrame(canvasGraphics, 120, 160, 138);
            }

            // roundResults holds 8 bytes per entry, so menuIndex 2 reads bytes 16 to 23. Each byte
            // indexes slotTeamIds. A name frame is that team id plus 22 and a flag frame is the id plus 0.
            digitFont.drawFrame(canvasGraphics, 143, 94, 68 + menuIndex);
            digitFont.drawFrame(canvasGraphics, 65, 170, slotTeamIds[roundResults[menuIndex * 8]] + 22);
            digitFont.drawFrame(canvasGraphics, 175, 170, slotTeamIds[roundResults[menuIndex * 8 + 1]] + 22);
            flagSprite.drawFrame(canvasGraphics, 65, 140, slotTeamIds[roundResults[menuIndex * 8]] + 0);
            flagSprite.drawFrame(canvasGraphics, 175, 140, slotTeamIds[roundResults[menuIndex * 8 + 1]] + 0);

            drawNumber(digitFont, 105, 140, 14, slotTeamIds[roundResults[menuIndex * 8 + 2]], 77);
            drawNumber(digitFont, 135, 140, 14, slotTeamIds[roundResults[menuIndex * 8 + 3]], 77);

            // Bytes 4 to 7, the second pair, are shown only while competitionRound is below 6.
            if (competitionRound < 6) {
                digitFont.drawFrame(canvasGraphics, 65, 247, slotTeamIds[roundResults[menuIndex * 8 + 4]] + 22);
                digitFont.drawFrame(canvasGraphics, 175, 247, slotTeamIds[roundResults[menuIndex * 8 + 5]] + 22);
                flagSprite.drawFrame(canvasGraphics, 65, 217, slotTeamIds[roundResults[menuIndex * 8 + 4]] + 0);
                flagSprite.drawFrame(canvasGraphics, 175, 217, slotTeamIds[roundResults[menuIndex * 8 + 5]] + 0);
                drawNumber(digitFont, 105, 217, 14, slotTeamIds[roundResults[menuIndex * 8 + 6]], 77);
                drawNumber(digitFont, 135, 217, 14, slotTeamIds[roundResults[menuIndex * 8 + 7]], 77);
            }

            // The arrow is drawn only on a change, and only while competitionRound is below 5.
            if (competitionRound < 5) {
                drawSprite(arrowSprite, 120, 160, false);
            }
        }

        drawSoftKeys(0, -1);
    }

    private static void drawPitchSelect() {
        if (redrawPending) {
            redrawPending = false;
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            canvasGraphics.setClip(0, 0, 240, 320);
            drawFrameBox(13426141, 21, 65, 198, 49);
            drawFrameBox(13426141, 21, 118, 197, 48);
            drawFrameBox(13426141, 21, 170, 197, 88);
            digitFont.drawFrame(canvasGraphics, 120, 160, 130);
            digitFont.drawFrame(canvasGraphics, 143, 90, 68 + pitchIndex);
            digitFont.drawFrame(canvasGraphics, 120, 160, 131 + currentRegion);
            digitFont.drawFrame(canvasGraphics, 120, 160, 139 + pitchIndex);
        }

        // The arrow is drawn every frame and moves 50 pixels per selection: y 156 or 206.
        drawSprite(arrowSprite, 120, 156 + menuIndex * 50, false);
        drawSoftKeys(0, 1);
    }

    private static void drawClothingScreen(int homeTeam, int awayTeam) {
        if (redrawPending) {
            redrawPending = false;
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            digitFont.drawFrame(canvasGraphics, 120, 160, 54);
            digitFont.drawFrame(canvasGraphics, 67, 131, 22 + homeTeam);
            digitFont.drawFrame(canvasGraphics, 173, 131, 22 + awayTeam);
            canvasGraphics.setClip(0, 0, 240, 320);
            drawFrameBox(13426141, 20, 66, 98, 88);
            drawFrameBox(13426141, 120, 66, 98, 88);
            drawFrameBox(13426141, 22, 170, 96, 16);
            drawFrameBox(13426141, 22, 170, 96, 88);
            drawFrameBox(13426141, 120, 170, 96, 16);
            drawFrameBox(13426141, 120, 170, 96, 88);
            // Each team has two kits: even entries are home kits, odd ones away kits.
            if (menuIndex % 2 == 0) {
                // Kit entry team·2 is labelled with frame 55 and team·2+1 with frame 56. Each load resets
                // the resource and opens "/CLTH" again.
                clothingIndexA = homeTeam << 1;
                clothingResourceA.reset();
                clothingResourceA.open("/CLTH");
                clothingResourceA.load(clothingIndexA, 4);
                digitFont.drawFrame(canvasGraphics, 67, 160, 55);
            } else {
                clothingIndexA = (homeTeam << 1) + 1;
                clothingResourceA.reset();
                clothingResourceA.open("/CLTH");
                clothingResourceA.load(clothingIndexA, 4);
                digitFont.drawFrame(canvasGraphics, 67, 160, 56);
            }

            // The right side shows its odd kit only for menuIndex 0 and 3. Over the four choices this
            // gives even/odd, odd/even, even/even and odd/odd for the two teams.
            if (menuIndex != 0 && menuIndex != 3) {
                clothingIndexB = awayTeam << 1;
                clothingResourceB.reset();
                clothingResourceB.open("/CLTH");
                clothingResourceB.load(clothingIndexB, 4);
                digitFont.drawFrame(canvasGraphics, 173, 160, 55);
            } else {
                clothingIndexB = (awayTeam << 1) + 1;
                clothingResourceB.reset();
                clothingResourceB.open("/CLTH");
                clothingResourceB.load(clothingIndexB, 4);
                digitFont.drawFrame(canvasGraphics, 173, 160, 56);
            }

            flagSprite.drawFrame(canvasGraphics, 67, 97, 0 + homeTeam);
            flagSprite.drawFrame(canvasGraphics, 173, 97, 0 + awayTeam);
            clothingIconA.drawFrame(canvasGraphics, 67, 222, 0);
            clothingIconB.drawFrame(canvasGraphics, 173, 222, 0);
        }

        drawSprite(clothingSprite, 120, 160, false);
        drawSoftKeys(0, 1);
    }

    /**
     * Unlike drawRoundResults, this repaints the whole layout on every frame, and no numbers are
     * drawn.
     */
    private static void drawRoundFixtures() {
        if (redrawPending) {
            redrawPending = false;
        }

        canvasGraphics.drawImage(backdropImage, 0, 0, 0);
        canvasGraphics.setClip(0, 0, 240, 320);
        drawFrameBox(13426141, 21, 65, 198, 194);
        drawFrameBox(13426141, 21, 113, 197, 2);
        drawFrameBox(13426141, 21, 186, 197, 2);
        digitFont.drawFrame(canvasGraphics, 120, 160, 57);
        digitFont.drawFrame(canvasGraphics, 143, 94, 68 + menuIndex);
        digitFont.drawFrame(canvasGraphics, 65, 170, slotTeamIds[roundResults[menuIndex * 8]] + 22);
        digitFont.drawFrame(canvasGraphics, 175, 170, slotTeamIds[roundResults[menuIndex * 8 + 1]] + 22);
        flagSprite.drawFrame(canvasGraphics, 65, 140, slotTeamIds[roundResults[menuIndex * 8]] + 0);
        flagSprite.drawFrame(canvasGraphics, 175, 140, slotTeamIds[roundResults[menuIndex * 8 + 1]] + 0);
        if (competitionRound < 6) {
            digitFont.drawFrame(canvasGraphics, 65, 247, slotTeamIds[roundResults[menuIndex * 8 + 4]] + 22);
            digitFont.drawFrame(canvasGraphics, 175, 247, slotTeamIds[roundResults[menuIndex * 8 + 5]] + 22);
            flagSprite.drawFrame(canvasGraphics, 65, 217, slotTeamIds[roundResults[menuIndex * 8 + 4]] + 0);
            flagSprite.drawFrame(canvasGraphics, 175, 217, slotTeamIds[roundResults[menuIndex * 8 + 5]] + 0);
        }

        if (competitionRound < 5) {
            drawSprite(arrowSprite, 120, 160, false);
        }

        drawSoftKeys(0, 1);
    }

    private static void drawGroupTable() {
        if (redrawPending) {
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            redrawPending = false;
            // The ranking is painted only when the layout is repainted, and only while competitionRound is
            // below 3. The arrow and markers follow every frame.
            if (competitionRound < 3) {
                drawRanking();
            }
        }

        drawSprite(arrowSprite, 120, 160, false);
        drawSoftKeys(0, 1);
    }

    private static void drawMainMenu() {
        canvasGraphics.drawImage(backdropImage, 0, 0, 0);
        // rollFrame counts 0 to 165 and then wraps to 0.
        if (rollFrame >= 165) {
            rollFrame = 0;
        } else {
            ++rollFrame;
        }

        int i;
        for (i = 0; i < 6; ++i) {
            digitFont.drawFrameTransformed(canvasGraphics, 120 + rollOffsetX[i], 160 + i * 33, 0, 3);
        }

        for (i = 0; i < 7; ++i) {
            // Each item first rises by 32 per frame until its Y offset is at most 0, and only then
            // slides right by 48 until its X offset is no longer negative. These steps match the start
            // values set by setMenuState(101).
            if (rollOffsetY[i] > 0) {
                rollOffsetY[i] -= 32;
            } else if (rollOffsetX[i] < 0) {
                rollOffsetX[i] += 48;
            }

            // rollOffsetDelta eases by 8 per frame, toward −32 when rollDirection is positive and toward
            // 0 otherwise, so a roll takes four frames. Any other value means the row is mid-roll.
            if (rollDirection > 0) {
                if (rollOffsetDelta[i] > -32) {
                    rollOffsetDelta[i] -= 8;
                } else {
                    rollOffsetDelta[i] = -32;
                }
            } else if (rollOffsetDelta[i] < 0) {
                rollOffsetDelta[i] += 8;
            } else {
                rollOffsetDelta[i] = 0;
            }

            // Labels rotate with the selection. Rolling forward with menuIndex 0, row 3 holds label 0
            // ((3+4+0) % 7); rolling backward shifts every row one label further.
            int itemIndex = (i + 4 + menuIndex) % 7;
            if (rollDirection < 0) {
                itemIndex = (i + 5 + menuIndex) % 7;
            }

            // The list is clipped to the band from y 52 to 250.
            digitFont.setClip(0, 52, 240, 199);
            int anchorRow = rollDirection < 0 ? 3 : 2;
            // While row 3 is mid-roll, positive X offsets are pulled back by 4 per frame. At rest, the
            // anchor row's X grows by 4 per frame up to 16, after the neighbouring row's Y offset is
            // forced to 0. This nudges the highlighted label drawn below.
            if (rollOffsetDelta[3] != 0 && rollOffsetDelta[3] != -32) {
                if (rollOffsetX[i] > 0) {
                    rollOffsetX[i] -= 4;
                }
            } else if (rollOffsetX[anchorRow] < 16 && rollOffsetY[anchorRow + rollDirection] <= 0) {
                if (rollOffsetY[anchorRow + rollDirection] != 0) {
                    rollOffsetY[anchorRow + rollDirection] = 0;
                } else {
                    rollOffsetX[anchorRow] += 4;
                }
            }

            // The highlight at y 226 (frame 9 plus label frame 10+i) waits until the last item has
            // arrived and the row is at rest. Its X uses the anchor row's offset, clamped at 0.
            if (menuIndex == i && rollOffsetY[6] <= 0) {
                if (rollOffsetDelta[i] == 0 || rollOffsetDelta[i] == -32) {
                    digitFont.drawFrame(canvasGraphics, 120 + (rollOffsetX[anchorRow] >= 0 ? rollOffsetX[anchorRow] : 0), 226, 9);
                    digitFont.drawFrame(canvasGraphics, 120 + (rollOffsetX[anchorRow] >= 0 ? rollOffsetX[anchorRow] : 0), 226, 10 + i);
                }
            }

            // At rest, the row whose label equals menuIndex is left out of the list. Rows mid-roll keep
            // their own X offset, clamped at 0, while rows at rest sit at x 120.
            if (itemIndex != menuIndex || rollOffsetDelta[i] != 0 && rollOffsetDelta[i] != -32) {
                if (rollOffsetDelta[i] != 0 && rollOffsetDelta[i] != -32) {
                    digitFont.drawFrameTransformed(canvasGraphics, 120 + (rollOffsetX[i] >= 0 ? rollOffsetX[i] : 0), 160 + rollOffsetY[i] + i * 33 + rollOffsetDelta[i], 8, 6);
                    digitFont.drawFrame(canvasGraphics, 120 + (rollOffsetX[i] >= 0 ? rollOffsetX[i] : 0), 160 + rollOffsetY[i] + i * 33 + rollOffsetDelta[i], 1 + itemIndex);
                } else {
                    digitFont.drawFrameTransformed(canvasGraphics, 120, 160 + rollOffsetY[i] + i * 33 + rollOffsetDelta[i], 8, 6);
                    digitFont.drawFrame(canvasGraphics, 120, 160 + rollOffsetY[i] + i * 33 + rollOffsetDelta[i], 1 + itemIndex);
                }
            }

            digitFont.resetClip();
        }

        // The menu frame is drawn last so it covers the list.
        mainMenuSprite.drawFrame(canvasGraphics, 120, 160, 0);
        drawSoftKeys(0, -1);
    }

    /*
     * Draws and runs the menu-side screens of a 240x320 game canvas: the main menu, a progress bar
     * with a replay exit, team selection with a six-sided shape preview, a two-team stats comparison,
     * save confirmation, credits, controls help and settings. Every routine draws through the shared
     * static canvasGraphics and reads shared static state such as menuIndex, matchTeams, matchSuspended
     * and teamStats. Most screens redraw their static background only while redrawPending is set,
     * then clear it. Input is polled with isKeyJustPressed or isKeyHeld, the row is moved with
     * moveSelection, and screens are left through setGameState or setMenuState.
     */

    /**
     * Draws softKeySprite frame left at the left corner (20, 311) and frame right at the right corner
     * (220, 311); a negative value skips that side, so drawSoftKeys(-1, 1) draws only the right
     * frame 1.
     */
    private static void drawSoftKeys(int left, int right) {
        if (left >= 0) {
            softKeySprite.drawFrame(canvasGraphics, 20, 311, left);
        }
        if (right >= 0) {
            softKeySprite.drawFrame(canvasGraphics, 220, 311, right);
        }
    }

    /**
     * Four-row in-match menu: rows 0 to 3 act on key code 8448, and key code 4096 does the same as row
     * 0.
     */
    private static void updateInMatchMenu() {

        if (redrawPending) {
            updateViewport(cameraX, cameraY);
            renderEntities();
            drawScoreboard(canvasGraphics);
            drawShade(48, 100, 146, 142);
            ingameSprite.drawFrame(canvasGraphics, 120, 160, 31);
            ingameSprite.drawFrame(canvasGraphics, 120, 160, 32);
            // The pointer frame moves 34 px per row, so menuIndex 2 puts it at y = 228.
            ingameSprite.drawFrame(canvasGraphics, 120, 160 + menuIndex * 34, 33);
            // The highlighted label frame is 34 + menuIndex, which keeps frames 34 to 37 matched
            // to rows 0 to 3.
            ingameSprite.drawFrame(canvasGraphics, 120, 160, 34 + menuIndex);
            // When wasHidden is set, this pass clears only wasHidden and leaves redrawPending
            // set, so the screen is drawn in full once more on the next call.
            if (wasHidden) {
                wasHidden = false;
            } else {
                redrawPending = false;
            }
        }

        drawSoftKeys(0, 1);

        moveSelection(4);

        int selectedRow = menuIndex;
        if (isKeyJustPressed(8448)) {
            if (selectedRow == 0) {
                // A failure while stopping the player is swallowed so the state change below still
                // happens.
                try {
                    if (musicPlayer != null) {
                        stopPlayer();
                    }
                } catch (Exception e) {
                }
                setGameState(4);
                matchSuspended = false;
                return;
            }
            if (selectedRow == 1) {
                setGameState(2);
                setMenuState(120);
                return;
            }
            if (selectedRow == 2) {
                // endMode records which of rows 2 and 3 led to menu state 124: 0 for row 2, 1 for
                // row 3.
                endMode = 0;
                setMenuState(124);
                return;
            }
            if (selectedRow == 3) {
                endMode = 1;
                setMenuState(124);
                return;
            }
        } else if (isKeyJustPressed(4096)) {
            try {
                if (musicPlayer != null) {
                    stopPlayer();
                }
            } catch (Exception e) {
            }
            setGameState(4);
            matchSuspended = false;
        }
    }

    /**
     * Draws the progress bar every call until the screen exits; playReplayStep runs first so
     * replayPosition and replayEnd are current before they are compared.
     */
    private static void updateReplayScreen() {
        playReplayStep();
        if (isKeyJustPressed(256)) {
            replayAutoPlay = !replayAutoPlay;
        }

        // Stays on this screen unless key code 8192 is pressed, or key code 256 is pressed while
        // replayPosition has caught up with replayEnd; either one jumps to the exit steps at the
        // bottom.
        if (!isKeyJustPressed(8192) && (replayPosition != replayEnd || !isKeyJustPressed(256))) {
            ingameSprite.drawFrame(canvasGraphics, 0, 0, 57);
            ingameSprite.drawFrame(canvasGraphics, 80, 280, 50, 4);
            ingameSprite.drawFrame(canvasGraphics, 80, 280, 51);

            // Frame 56 shows once caught up; otherwise frame 52 or 53, picked by replayAutoPlay,
            // blinks on the animCounter cycle.
            if (replayPosition == replayEnd) {
                ingameSprite.drawFrame(canvasGraphics, 80, 280, 56);
            } else if (replayAutoPlay) {
                if (animCounter % 10 < 5) {
                    ingameSprite.drawFrame(canvasGraphics, 80, 280, 52);
                }
            } else if (animCounter % 10 < 5) {
                ingameSprite.drawFrame(canvasGraphics, 80, 280, 53);
            }

            // Holding key code 64 or 4 clears replayAutoPlay and draws frame 54 or 55 on top.
            if (isKeyJustPressed(64) || isKeyHeld(64)) {
                replayAutoPlay = false;
                ingameSprite.drawFrame(canvasGraphics, 80, 280, 54);
            } else if (isKeyJustPressed(4) || isKeyHeld(4)) {
                replayAutoPlay = false;
                ingameSprite.drawFrame(canvasGraphics, 80, 280, 55);
            }

            // positions wrap around after 2580 entries
            progressPosition = replayPosition;
            // A replayEnd below replayStart means the range has wrapped, so both ends are unwrapped
            // by 2580. Example: replayStart 2500, replayEnd 100, replayPosition 50 gives progressEnd
            // 2680 and progressPosition 2630.
            if (replayEnd < replayStart) {
                progressEnd = replayEnd + 2580;
                if (progressPosition < replayStart) {
                    progressPosition += 2580;
                }
            } else {
                progressEnd = replayEnd;
            }

            int duration = progressEnd - replayStart;
            // Forcing 1 avoids dividing by zero when the range is empty; the bar width then
            // becomes 68 * (progressPosition - replayStart).
            if (duration == 0) {
                duration = 1;
            }
            // Scales the position to at most 68 px; for the example above, 68 * 130 / 180 = 49.
            int barWidth = 68 * (progressPosition - replayStart) / duration;
            canvasGraphics.setClip(0, 0, 240, 320);
            canvasGraphics.setColor(0xf37300);
            // The bar is two 2-px stripes in different colors, starting at x = 92.
            canvasGraphics.fillRect(92, 284, barWidth, 2);
            canvasGraphics.setColor(0xeb3600);
            canvasGraphics.fillRect(92, 286, barWidth, 2);
            drawWrappedText(canvasGraphics, 81, 5, 300, 0, 25);
            return;
        }

        // Exit path: sets replayAutoPlay, fullRedrawPending and GameState.replayDone before switching to game
        // state 4.
        replayAutoPlay = true;
        fullRedrawPending = true;
        GameState.replayDone = true;
        setGameState(4);
    }

    /**
     * Team selection over 32 teams arranged as 8 columns of 4; the background and previews redraw
     * only when redrawPending is set, and the cursor is placed on every call.
     */
    private static void drawTeamSelect() {
        if (redrawPending) {
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            redrawPending = false;
            digitFont.drawFrame(canvasGraphics, 120, 160, 17);
            canvasGraphics.setClip(0, 0, 240, 320);

            int boxColor = 0xccdddd;
            drawFrameBox(boxColor, 21, 49, 98, 88);
            drawFrameBox(boxColor, 121, 49, 98, 88);

            // Each column has a 22x15 header box at y = 149 and four 22x25 cells stepped 27 px
            // apart, starting at y = 166.
            for (int col = 0; col < 8; col++) {
                final int x = 25 + col * 24;

                drawFrameBox(boxColor, x, 149, 22, 15);
                for (int row = 0; row < 4; row++) {
                    drawFrameBox(boxColor, x, 166 + row * 27, 22, 25);
                }
            }

            // competitionMode 1 shows only the team under the cursor. Otherwise, before any pick the
            // cursor team sits in the top slot; after the first pick matchTeams[0] stays on top
            // with a yellow shape and the cursor team fills the lower slot with a red shape.
            if (competitionMode == 1) {
                digitFont.drawFrame(canvasGraphics, 67, 109, 22 + cursorValue);
                flagSprite.drawFrame(canvasGraphics, 67, 80, cursorValue);
                drawRedTeamHexagon(cursorValue);
                drawRowMarkers(67, 128, cursorValue);
            } else {
                if (pickIndex == 0) {
                    digitFont.drawFrame(canvasGraphics, 82, 68, 22 + cursorValue);
                    digitFont.drawFrame(canvasGraphics, 120, 160, 18);
                    flagSprite.drawFrame(canvasGraphics, 32, 68, 64 + cursorValue);
                    drawRedTeamHexagon(cursorValue);
                    drawRowMarkers(82, 85, cursorValue);
                } else {
                    digitFont.drawFrame(canvasGraphics, 82, 68, 22 + matchTeams[0]);
                    flagSprite.drawFrame(canvasGraphics, 32, 68, 64 + matchTeams[0]);
                    digitFont.drawFrame(canvasGraphics, 82, 109, 22 + cursorValue);
                    flagSprite.drawFrame(canvasGraphics, 32, 109, 64 + cursorValue);
                    drawTeamHexagon(matchTeams[0], 0xffff00);
                    drawRowMarkers(82, 85, matchTeams[0]);
                    drawRedTeamHexagon(cursorValue);
                    drawRowMarkers(82, 128, cursorValue);
                }
            }
            flagSprite.drawFrame(canvasGraphics, 120, 160, 96);
        }
        // The cursor cell comes from cursorValue: column cursorValue / 4, row cursorValue % 4.
        // Example: 13 gives column 3 and row 1, so x = 97 and y = 193.
        drawSprite(cursorSprite, 25 + cursorValue / 4 * 24, 166 + cursorValue % 4 * 27, false);
        drawSoftKeys(0, 1);
    }

    /**
     * Draws only the four edge lines, one pixel in from each corner, so the corner pixels stay
     * unset; the box spans x to x + width, which is width + 1 pixels.
     */
    private static void drawFrameBox(int color, int x, int y, int width, int height) {
        canvasGraphics.setColor(color);
        canvasGraphics.drawLine(x + 1, y, x + width - 1, y);
        canvasGraphics.drawLine(x, y + 1, x, y + height - 1);
        canvasGraphics.drawLine(x + width, y + 1, x + width, y + height - 1);
        canvasGraphics.drawLine(x + 1, y + height, x + width - 1, y + height);
    }

    /**
     * Draws markerCounts[team] markers centered on x, 12 px apart, so team must be 0 to 31. Odd count 5:
     * k = 0, 2, 4 puts markers at x, x±12 and x±24, with the center drawn twice. Even count 4: k =
     * 1, 3 puts them at x±6 and x±18.
     */
    private static void drawRowMarkers(int x, int y, int team) {
        byte[] markerCounts = {3, 4, 3, 5, 5, 3, 2, 3, 5, 3, 3, 3, 5, 3, 3, 3, 5, 4, 3, 3, 5, 3, 2, 3, 5, 2, 2, 4, 5, 4, 2, 3};

        byte limit = markerCounts[team];
        int k = (limit % 2 == 0) ? 1 : 0;

        while (k < limit) {
            digitFont.drawFrame(canvasGraphics, x + k * 6, y, 129);
            digitFont.drawFrame(canvasGraphics, x - k * 6, y, 129);
            k += 2;
        }
    }

    private static void drawRedTeamHexagon(int team) {
        drawTeamHexagon(team, 0xff0000);
    }

    /**
     * Draws a closed six-sided outline around (170, 94). offsets 0 to 3 are points straight up the
     * axis, and offsets 4 to 7 are points up and to the left. Each pattern row gives six choices
     * from 0 to 3, and Math.abs mirrors a point to the right or downward.
     */
    private static void drawTeamHexagon(int team, int color) {
        final int[][] offsets = new int[][]{
                {0, -6}, {0, -10}, {0, -14}, {0, -18},
                {-5, -3}, {-9, -6}, {-13, -8}, {-17, -9}
        };

        final int[][] patterns = new int[][]{
                {2, 2, 2, 3, 2, 3}, {2, 2, 2, 3, 1, 3}, {2, 1, 3, 3, 2, 3}, {3, 2, 3, 3, 1, 3},
                {2, 2, 2, 2, 3, 2}, {2, 2, 2, 3, 3, 1}, {2, 2, 2, 2, 1, 2}, {3, 2, 2, 1, 2, 3},
                {3, 2, 3, 2, 2, 3}, {2, 3, 2, 2, 3, 2}, {1, 2, 2, 1, 2, 2}, {0, 1, 2, 2, 1, 2},
                {3, 3, 2, 2, 2, 2}, {1, 2, 2, 1, 2, 1}, {2, 1, 2, 1, 2, 3}, {2, 2, 3, 1, 2, 2},
                {3, 2, 3, 3, 2, 3}, {2, 1, 2, 1, 2, 2}, {1, 1, 1, 2, 1, 2}, {1, 2, 3, 2, 2, 2},
                {2, 2, 2, 3, 2, 3}, {1, 1, 1, 2, 0, 2}, {1, 0, 1, 0, 1, 1}, {2, 0, 1, 2, 1, 1},
                {3, 3, 3, 3, 2, 3}, {0, 0, 1, 1, 1, 1}, {3, 2, 2, 2, 1, 1}, {2, 2, 2, 3, 1, 3},
                {3, 3, 3, 3, 2, 3}, {2, 2, 1, 2, 2, 2}, {1, 2, 2, 2, 1, 1}, {2, 2, 1, 1, 2, 2}
        };

        // Resets the clip to the full screen so earlier clipped drawing cannot cut off the shape.
        canvasGraphics.setClip(0, 0, 240, 320);
        canvasGraphics.setColor(color);

        // Runs six times, one edge per pattern entry; each edge is drawn twice with a one-pixel
        // shift so the outline is two pixels thick.
        for (int segment = 0; segment < patterns[0].length; segment++) {
            switch (segment) {
                // Top point to upper-right point: the x of the +4 point is mirrored by Math.abs.
                // Index 0 goes from offsets[2] = (170, 80) to offsets[6] mirrored = (183, 86).
                case 0:
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[team][segment]][0],
                            94 + offsets[patterns[team][segment]][1],
                            170 + Math.abs(offsets[patterns[team][segment + 1] + 4][0]),
                            94 + offsets[patterns[team][segment + 1] + 4][1]
                    );
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[team][segment]][0],
                            94 + offsets[patterns[team][segment]][1] + 1,
                            170 + Math.abs(offsets[patterns[team][segment + 1] + 4][0]),
                            94 + offsets[patterns[team][segment + 1] + 4][1] + 1
                    );
                    break;
                // Upper-right to lower-right: the end point's y is mirrored downward.
                case 1:
                    canvasGraphics.drawLine(
                            170 + Math.abs(offsets[patterns[team][segment] + 4][0]),
                            94 + offsets[patterns[team][segment] + 4][1],
                            170 + Math.abs(offsets[patterns[team][segment + 1] + 4][0]),
                            94 + Math.abs(offsets[patterns[team][segment + 1] + 4][1])
                    );
                    canvasGraphics.drawLine(
                            170 + Math.abs(offsets[patterns[team][segment] + 4][0]),
                            94 + offsets[patterns[team][segment] + 4][1] + 1,
                            170 + Math.abs(offsets[patterns[team][segment + 1] + 4][0]) - 1,
                            94 + Math.abs(offsets[patterns[team][segment + 1] + 4][1])
                    );
                    break;
                // Lower-right to the bottom point on the axis, made by mirroring an upward axis
                // offset.
                case 2:
                    canvasGraphics.drawLine(
                            170 + Math.abs(offsets[patterns[team][segment] + 4][0]),
                            94 + Math.abs(offsets[patterns[team][segment] + 4][1]),
                            170 + Math.abs(offsets[patterns[team][segment + 1]][0]),
                            94 + Math.abs(offsets[patterns[team][segment + 1]][1])
                    );
                    canvasGraphics.drawLine(
                            170 + Math.abs(offsets[patterns[team][segment] + 4][0]) - 1,
                            94 + Math.abs(offsets[patterns[team][segment] + 4][1]),
                            170 + Math.abs(offsets[patterns[team][segment + 1]][0]),
                            94 + Math.abs(offsets[patterns[team][segment + 1]][1]) - 1
                    );
                    break;
                // Bottom point to lower-left: x keeps its negative sign and only y is mirrored.
                case 3:
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[team][segment]][0],
                            94 + Math.abs(offsets[patterns[team][segment]][1]),
                            170 + offsets[patterns[team][segment + 1] + 4][0],
                            94 + Math.abs(offsets[patterns[team][segment + 1] + 4][1])
                    );
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[team][segment]][0],
                            94 + Math.abs(offsets[patterns[team][segment]][1]) - 1,
                            170 + offsets[patterns[team][segment + 1] + 4][0],
                            94 + Math.abs(offsets[patterns[team][segment + 1] + 4][1]) - 1
                    );
                    break;
                // Lower-left to upper-left, whose end point is used unmirrored.
                case 4:
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[team][segment] + 4][0],
                            94 + Math.abs(offsets[patterns[team][segment] + 4][1]),
                            170 + offsets[patterns[team][segment + 1] + 4][0],
                            94 + offsets[patterns[team][segment + 1] + 4][1]
                    );
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[team][segment] + 4][0],
                            94 + Math.abs(offsets[patterns[team][segment] + 4][1]) - 1,
                            170 + offsets[patterns[team][segment + 1] + 4][0] - 1,
                            94 + offsets[patterns[team][segment + 1] + 4][1]
                    );
                    break;
                // Upper-left back to the top point from pattern entry 0, which closes the outline.
                case 5:
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[team][segment] + 4][0],
                            94 + offsets[patterns[team][segment] + 4][1],
                            170 + offsets[patterns[team][0]][0],
                            94 + offsets[patterns[team][0]][1]
                    );
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[team][segment] + 4][0] - 1,
                            94 + offsets[patterns[team][segment] + 4][1],
                            170 + offsets[patterns[team][0]][0],
                            94 + offsets[patterns[team][0]][1] - 1
                    );
                    break;
            }
        }
    }

    /**
     * Draws the two picked teams, their scores and eight stat rows on every call, whatever the
     * state of redrawPending.
     */
    private static void drawStatsComparison() {
        // Only the flag is reset here; nothing below depends on it.
        if (redrawPending) {
            redrawPending = false;
        }

        canvasGraphics.drawImage(backdropImage, 0, 0, 0);
        digitFont.drawFrame(canvasGraphics, 120, 160, 58);
        digitFont.drawFrame(canvasGraphics, 120, 160, 59);

        digitFont.drawFrame(canvasGraphics, 60, 100, matchTeams[0] + 22);
        digitFont.drawFrame(canvasGraphics, 180, 100, matchTeams[1] + 22);
        flagSprite.drawFrame(canvasGraphics, 60, 80, 64 + matchTeams[0]);
        flagSprite.drawFrame(canvasGraphics, 180, 80, 64 + matchTeams[1]);

        digitFont.drawFrame(canvasGraphics, 120, 80, 76);
        drawNumber(digitFont, 100, 80, 14, GameState.homeTeam.score, 77);
        drawNumber(digitFont, 140, 80, 14, GameState.awayTeam.score, 77);
        canvasGraphics.setClip(0, 0, 240, 320);

        drawFrameBox(0xccdddd, 21, 54, 198, 225);
        drawFrameBox(0xccdddd, 21, 110, 198, 2);

        // Row y is 123 + index * 20, from 123 for row 0 to 263 for row 7. The larger value is
        // drawn with digit base 107 and the other with 97; equal values both get 97.
        int index = 0;
        while (index < 8) {
            if (index > 3 && index < 6) {   // for these two rows the lower value is highlighted
                drawNumber(digitFont, 60, 123 + index * 20, 6, teamStats[0][index], teamStats[0][index] < teamStats[1][index] ? 107 : 97);
                drawNumber(digitFont, 180, 123 + index * 20, 6, teamStats[1][index], teamStats[1][index] < teamStats[0][index] ? 107 : 97);
            } else {
                drawNumber(digitFont, 60, 123 + index * 20, 6, teamStats[0][index], teamStats[0][index] > teamStats[1][index] ? 107 : 97);
                drawNumber(digitFont, 180, 123 + index * 20, 6, teamStats[1][index], teamStats[1][index] > teamStats[0][index] ? 107 : 97);
            }

            // Rows 6 and 7 also get frame 141 beside the larger value and 142 beside the other.
            if (index > 5 && index < 8) {
                digitFont.drawFrame(canvasGraphics, 60, 123 + index * 20, teamStats[0][index] > teamStats[1][index] ? 141 : 142);
                digitFont.drawFrame(canvasGraphics, 180, 123 + index * 20, teamStats[1][index] > teamStats[0][index] ? 141 : 142);
            }
            ++index;
        }
        drawSoftKeys(0, -1);
        updateMenu();
    }

    /**
     * Two-row save screen, redrawn only when redrawPending is set. Row 0 shows the overwrite
     * warning. Row 1 shows the no-save message unless competitionMode is 1 and competitionRound is nonzero.
     */
    private static void drawSaveConfirm() {
        if (redrawPending) {
            redrawPending = false;
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            canvasGraphics.setClip(0, 0, 240, 320);

            drawFrameBox(0xccdddd, 51, 120, 138, 34);
            drawFrameBox(0xccdddd, 51, 160, 138, 34);

            digitFont.drawFrame(canvasGraphics, 120, 160, 61);

            if (menuIndex == 0) {
                drawStyledText(canvasGraphics, "Старое сохранение будет перезаписано", 120, 240, 1, 1, 2);
            } else if (competitionMode != 1 || competitionRound == 0) {
                drawStyledText(canvasGraphics, "Нет сохранений", 120, 240, 1, 1, 2);
            }

            // Draws highlight frame 62 + menuIndex, and only for rows 0 and 1.
            for (int idx = 0; idx < 2; idx++) {
                if (menuIndex == idx) {
                    digitFont.drawFrame(canvasGraphics, 120, 160, 62 + idx);
                }
            }
        }

        drawSoftKeys(0, 1);
    }

    /**
     * Fills the whole strip with one color whose top byte comes from bands[index], which drawRGB
     * reads as ARGB alpha. Index 0 gives alpha 0, so nothing shows. Example: color 0x000000 with
     * index 3 gives 0x4c000000 in every pixel.
     */
    private static void fillShadeStrip(int color, int index) {
        stripPixels = null;
        stripPixels = new int[0x1e00];

        int[] bands = {0, 0x07000000, 0x32000000, 0x4c000000, 0x65000000, 0x7f000000, 0x98000000, 0xb1000000};
        for (int i = 0; i < bands.length; i++) {
            // The color is ORed in, so any high byte in color mixes into the band alpha; a plain
            // 24-bit RGB value keeps the band alpha as listed.
            bands[i] = color | bands[i];
        }

        for (int i = 0; i < stripPixels.length; i++) {
            stripPixels[i] = bands[index];
        }
    }

    /**
     * Clips to the rectangle, then stamps the 240x32 strip at y = 0, 32, ... 288 to cover all 320
     * rows; only the clipped area changes. drawRGB is called with alpha processing on, so pixels
     * blend over the existing scene. fillShadeStrip must have run first.
     */
    private static void drawShade(int x, int y, int width, int height) {
        canvasGraphics.setClip(x, y, width, height);

        for (int row = 0; row < 10; row++) {
            canvasGraphics.drawRGB(stripPixels, 0, 240, 0, row * 32, 240, 32, true);
        }
    }

    /**
     * Draws the credits every call: nine lines centered at x = 120, 20 px apart from y = 64 to
     * 224, over a background drawn only when redrawPending is set.
     */
    private static void drawCreditsScreen() {
        if (redrawPending) {
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 3);
            redrawPending = false;
        }
        if (!matchSuspended) {
            canvasGraphics.setClip(0, 0, 240, 320);
        }

        canvasGraphics.setColor(0);
        drawOutlinedText(0, 0xffffff, "Название игры:", 120, 64, 65);
        drawOutlinedText(0, 0xffffff, "Чемпионат мира", 120, 84, 65);
        drawOutlinedText(0, 0xffffff, "Издатели: Северная Студия", 120, 104, 65);
        drawOutlinedText(0, 0xffffff, "Copyrights:", 120, 124, 65);
        drawOutlinedText(0, 0xffffff, "(с) http://studio-one.example", 120, 144, 65);
        drawOutlinedText(0, 0xffffff, "(c) http://studio-two.example", 120, 164, 65);
        drawOutlinedText(0, 0xffffff, "E-mail Обслуживания клиентов:", 120, 184, 65);
        drawOutlinedText(0, 0xffffff, "service@publisher.example", 120, 204, 65);
        drawOutlinedText(0, 0xffffff, "Перевод: Alex_K.", 120, 224, 65);

        drawSoftKeys(-1, 1);
        updateMenu();
    }

    private static void drawControlsHelp() {
        if (redrawPending) {
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 5);
            redrawPending = false;
        }
        if (!matchSuspended) {
            canvasGraphics.setClip(0, 0, 240, 320);
        }

        bonusSprite.drawFrame(canvasGraphics, 0, 100, 5);
        canvasGraphics.setClip(0, 0, 240, 320);
        drawOutlinedText(0, 0xffffff, "Клавиша ОК: Выбор", 120, 130, 65);
        drawOutlinedText(0, 0xffffff, "Клвиша 5: пас / отбор", 120, 155, 65);
        drawOutlinedText(0, 0xffffff, "Клавиша 0: удар / подкат", 120, 180, 65);
        drawOutlinedText(0, 0xffffff, "Клавиша #: навес / толчек", 120, 205, 65);

        drawSoftKeys(-1, 1);
        updateMenu();
    }

    /**
     * Row count: 4 on the main settings screen, 2 when matchSuspended is set, and 1, sound only, when
     * matchSuspended is set together with endGameFlag or matchPeriod 99.
     */
    private static void updateSettingsMenu() {
        int menuItems = matchSuspended ? 2 : 4;
        boolean soundRowOnly = false;

        if (matchSuspended && (endGameFlag || matchPeriod == 99)) {
            soundRowOnly = true;
            menuItems = 1;
        }

        if (redrawPending) {
            if (matchSuspended) {
                updateViewport(cameraX, cameraY);
                renderEntities();
                // Inside a match the side panel is drawn with its clip limited to the left 100 px.
                canvasGraphics.setClip(0, 0, 100, 320);
                drawScoreboard(canvasGraphics);
            } else {
                canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            }

            drawShade(3, 99, 144, 143);
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 6);
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 2);

            drawSelectRows(canvasGraphics, 0, 105, menuItems, menuIndex);

            if (menuItems == 4) {
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 7);
            } else if (menuItems == 3) {
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 7);
            } else if (menuItems == 2) {
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 9);
            } else {
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 11);
            }

            if (wasHidden) {
                wasHidden = false;
            } else {
                redrawPending = false;
            }
        }

        // With the sound row alone it shows soundOn; otherwise row 0 shows radarEnabled and row 1
        // shows soundOn.
        if (soundRowOnly) {
            bonusSprite.drawFrame(canvasGraphics, 120, 125, soundOn ? 19 : 20);
        } else if (menuItems == 3) {
            bonusSprite.drawFrame(canvasGraphics, 120, 125, radarEnabled ? 19 : 20);
        } else {
            bonusSprite.drawFrame(canvasGraphics, 120, 125, radarEnabled ? 19 : 20);
            bonusSprite.drawFrame(canvasGraphics, 120, 151, soundOn ? 19 : 20);
        }

        // The difficulty frames (15 + difficulty and 21 + matchLengthIndex) appear only outside
        // matchSuspended, which is when rows 2 and 3 exist.
        if (!matchSuspended) {
            if (menuItems == 3) {
                bonusSprite.drawFrame(canvasGraphics, 105, 151, 15 + difficulty);
                bonusSprite.drawFrame(canvasGraphics, 95, 177, 21 + matchLengthIndex);
            } else {
                bonusSprite.drawFrame(canvasGraphics, 105, 177, 15 + difficulty);
                bonusSprite.drawFrame(canvasGraphics, 95, 203, 21 + matchLengthIndex);
            }
        }

        drawSoftKeys(2, 1);

        updateMenu();
        moveSelection(menuItems);

        // There is no return after the menu state changes, so row actions below still run within
        // the same call.
        if (isKeyJustPressed(4096)) {
            if (matchSuspended) {
                setMenuState(3);
            } else {
                setMenuState(101);
            }
        }
        if (menuIndex == 0) {
            if (isKeyJustPressed(8448)) {
                // With the sound row alone, row 0 controls sound.
                if (soundRowOnly) {
                    soundOn = !soundOn;
                    if (!soundOn) {
                        try {
                            stopPlayer();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Calls playMusic(0) from the full four-row screen and playMusic(1)
                            // otherwise; failures are printed and soundOn stays toggled.
                            playMusic(menuItems == 4 ? 0 : 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    radarEnabled = !radarEnabled;
                }
                redrawPending = true;
            }
        } else if (menuIndex == 1) {
            if (isKeyJustPressed(8448)) {
                redrawPending = true;
                soundOn = !soundOn;
                if (!soundOn) {
                    try {
                        stopPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        playMusic(menuItems == 4 ? 0 : 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (menuIndex == 2) {
            if (isKeyJustPressed(8448)) {
                redrawPending = true;
                // difficulty is pre-incremented and replaced by what wrapIndex returns for that
                // value and 3; it also serves as a sprite frame offset (15 + difficulty).
                difficulty = wrapIndex(++difficulty, 3);
            }
        } else if (menuIndex == 3) {
            if (isKeyJustPressed(8448)) {
                redrawPending = true;
                matchLengthIndex = wrapIndex(++matchLengthIndex, 3);
            }
        }
        // Outside matchSuspended, frame 2 is drawn again on top and the right soft-key marker is
        // drawn a second time after the pair drawn earlier.
        if (!matchSuspended) {
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 2);
            drawSoftKeys(-1, 1);
        }
    }

    /*
     * Runs one game screen's per-frame logic and drawing from static state. update() advances a tick
     * counter, handles the pause and exit keys, runs the match clock, steps every entity and both
     * teams, moves the camera, and then draws world layers, weather, HUD, radar and markers in a fixed
     * order. Period state (matchPeriod, periodElapsedMs, clockMinutes, clockSeconds, periodEndMinute) is written by
     * startNextPeriod and resetGame and is read by updateClock, isMatchOver and endPeriod. Camera state is
     * set by followPlay, followEntity and focusCamera and is applied each frame by
     * moveCamera, whose position drawSpriteAt uses to cull sprites placed in world coordinates.
     */

    /**
     * Repaints the backdrop only on the frame after redrawPending is set, then draws three labels
     * 27 px apart starting at menuBaseY + 5, with style 2 for menuIndex and style 3 for the
     * others.
     */
    private static void drawTrainingMenu() {
        if (redrawPending) {
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            redrawPending = false;
        }
        if (!matchSuspended) {
            drawStripeDefault();
        }
        drawPanelGrid(40, 125, 160, 3, 30, 100, false, true);
        for (int i = 0; i < 3; i++) {
            drawStyledText(canvasGraphics, texts[31 + i], 120, menuBaseY + i * 27 + 5, 1, 1, i == menuIndex ? 2 : 3);
        }
        updateMenu();
        moveSelection(3);
    }

    /**
     * On a repaint frame, shows either the live map clipped to the left 100 px (while matchSuspended)
     * or the full backdrop, plus the selection panel unless endMode is 2.
     */
    private static void drawConfirmMenu() {
        if (redrawPending) {
            if (matchSuspended) {
                updateViewport(cameraX, cameraY);
                renderEntities();
                canvasGraphics.setClip(0, 0, 100, 320);
                drawScoreboard(canvasGraphics);
            } else {
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            }
            if (endMode != 2) {
                drawShade(3, 99, 144, 143);
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 6);
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 4);
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 13);
                drawSelectRows(canvasGraphics, 0, 105, 2, menuIndex);
            }
            // When wasHidden is set it is consumed here instead of redrawPending, so the full
            // repaint runs once more on the next frame.
            if (wasHidden) {
                wasHidden = false;
            } else {
                redrawPending = false;
            }
        }
        // These frames are redrawn every frame, not just on repaint frames, except while
        // matchSuspended is set.
        if (!matchSuspended && endMode != 2) {
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 6);
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 4);
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 13);
            drawSelectRows(canvasGraphics, 0, 105, 2, menuIndex);
        }
        if (!matchSuspended && endMode == 1) {
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 4);
        }
        drawSoftKeys(0, -1);
        updateMenu();
    }

    /**
     * Draws the ranking only on the repaint frame and draws the arrow sprite at the screen centre
     * (120, 160) every frame.
     */
    private static void drawBoard() {
        if (redrawPending) {
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            redrawPending = false;
            drawRanking();
        }
        drawSprite(arrowSprite, 120, 160, false);
        updateMenu();
    }

    /**
     * Starts the next period. Outside league play the period length is reset from speedSteps; for
     * example speedSteps[2] = 7 gives 420000 ms. clockMinutes is seeded with the displayed offset
     * (45 for code 2, 15 for code 4), and periodEndMinute is the cap at which updateClock stops the
     * period: 45 for codes up to 2 and 15 after that.
     */
    private static void startNextPeriod() {
        if (!inLeague) {
            timeLimit = ((speedSteps[matchLengthIndex] * 60) * 1000);
        }
        matchPeriod++;
        periodElapsedMs = 0L;
        clockMinutes = (matchPeriod == 2 ? 45 : (matchPeriod == 4 ? 15 : 0));
        clockSeconds = 0;
        timerPaused = false;
        periodEndMinute = ((matchPeriod <= 2) ? 45 : 15);
    }

    /**
     * Advances the game clock only in normal play, meaning stateFrameCount is not 1, phase is 0, the
     * mode is not 2 or 6, and matchPeriod is not 99.
     */
    private static void updateClock() {
        if (stateFrameCount == 1 || GameState.mode != 0) {
            // Outside running play only the reference time moves forward, so time spent in other
            // phases is never added to periodElapsedMs.
            lastTickMs = System.currentTimeMillis();
        } else {
            if ((gameMode != 2) && (gameMode != 6)) {
                if (matchPeriod != 99) {
                    if (!timerPaused) {
                        long currentTimeMillis = System.currentTimeMillis();
                        periodElapsedMs += (currentTimeMillis - lastTickMs);
                        lastTickMs = currentTimeMillis;
                        // 90 game minutes are spread over timeLimit real milliseconds
                        clockSeconds = (int) (90 * 60 * periodElapsedMs / timeLimit);
                        clockMinutes = clockSeconds / 60;
                        clockSeconds %= 60;
                    }
                    // At the cap, the period ends with event 9 only when the ball is within 67584
                    // of zero on X, or past that line with the phase-3 attacking condition shown.
                    // Otherwise timerPaused holds the clock at periodEndMinute:00 until the condition
                    // is met on a later frame.
                    if (clockMinutes >= periodEndMinute) {
                        boolean periodCanEnd = false;
                        if ((Entity.ball.posX <= 67584) && (Entity.ball.posX >= -67584)) {
                            periodCanEnd = true;
                        } else if (Entity.ball.posX > 67584) {
                            if (GameState.mode == 3) {
                                if (!GameState.teams[GameState.activeTeam].attacking) {
                                    periodCanEnd = true;
                                }
                            }
                        } else if ((Entity.ball.posX < -67584)
                                && (GameState.mode == 3)
                                && (GameState.teams[GameState.activeTeam].attacking)) {
                            periodCanEnd = true;
                        }
                        if (periodCanEnd) {
                            GameState.startEvent(9, GameState.kickoffSide, Entity.ball.posX, Entity.ball.posY);
                            timerPaused = false;
                        } else {
                            timerPaused = true;
                        }
                        clockMinutes = periodEndMinute;
                        clockSeconds = 0;
                    }
                    // Adds the display offset after the cap check, so the cap compares elapsed
                    // minutes of this period only. Code 2 shows 45 to 90 and code 4 shows 15 to
                    // 30.
                    if (matchPeriod == 2) {
                        clockMinutes += 45;
                    } else if (matchPeriod == 4) {
                        clockMinutes += 15;
                    }
                    // shownSeconds follows clockSeconds only in coarse jumps: a move of more than 14
                    // seconds either way, or a wrap to 0. From shownSeconds 0, clockSeconds 15 updates
                    // it but clockSeconds 14 does not.
                    if ((clockSeconds > shownSeconds + 14) || ((clockSeconds == 0) || (clockSeconds + 14 < shownSeconds))) {
                        shownSeconds = clockSeconds;
                    }
                }
            }
        }
    }

    /**
     * Per-frame entry. It handles keys, then either renders a frozen paused frame or runs clock,
     * objects and camera before drawing. The viewport is rebuilt after moveCamera, so each frame
     * draws with that frame's camera.
     */
    private static void update() {
        tickCount++;
        // Key 8192 is ignored in phase 9, and in phase 1 unless modeStep is 0.
        if (isKeyJustPressed(8192) && (GameState.mode != 9) && ((GameState.mode != 1) || (GameState.modeStep == 0))) {
            if (gameMode == 6) {
                GameState.paused = false;
                // In mode 6 this leaves through leaveMatch to screen 131 when the lesson can't be
                // skipped, the end-game flag is set or a cup round is under way; otherwise it
                // drops to mode 0 and state 3.
                if ((!lessonSkippable) || (endGameFlag) || (competitionRound != 0)) {
                    leaveMatch();
                    nextScreen = 131;
                    GameState.paused = true;
                } else {
                    gameMode = 0;
                    setGameState(3);
                }
            } else {
                // In every other mode the key opens menu state 3 over the match and sets
                // matchSuspended, so updateInMatchMenu paints the live map behind it.
                setGameState(2);
                setMenuState(3);
                playMusic(0);
                matchSuspended = true;
            }
        }
        if ((!GameState.paused) && (gameMode == 6)
                && ((GameState.mode == 0) || ((GameState.mode == 2) && (GameState.modeStep == 3)) || (GameState.mode == 1))) {
            GameState.runLesson();
        }
        if ((gameMode == 6) && (!GameState.paused) && (isKeyJustPressed(4096))) {
            GameState.paused = true;
        } else if ((GameState.paused) && (gameState != 5)) {
            if ((tickCount > GameState.resumeTick) && (isKeyJustPressed(4352))) {
                GameState.paused = false;
            }
            updateViewport(cameraX, cameraY);
            renderEntities();
            drawProgress();
            return;
        }
        updateClock();
        updateObjects();
        moveCamera(false);
        updateViewport(cameraX, cameraY);
        drawClouds();
        inFrame = true;
        renderEntities();
        drawScenery();
        drawSnow();
        inFrame = false;
        drawHud();
        // The radar is hidden in the code-99 state and in modes 2 and 6, and is shown only in open
        // play (outside mode 5) or in the listed phase and modeStep pairs.
        if ((radarEnabled) && (matchPeriod != 99)) {
            if ((((GameState.mode == 0) && (gameMode != 5))
                    || ((GameState.mode <= 7) && (GameState.mode > 0) && (GameState.modeStep == 4))
                    || ((GameState.mode == 8) && (GameState.modeStep == 7)))
                    && (gameMode != 2)
                    && (gameMode != 6)) {
                drawRadar();
            }
        }
        // Markers are drawn after the HUD so they stay on top; the target marker also needs showTargetMarker
        // and is skipped in phase 8.
        if ((GameState.mode == 0) || (GameState.mode == 1) || (GameState.mode == 2) || (GameState.modeStep > 3)
                || (GameState.stepCounter >= 10010)) {
            Entity.playerMarker.drawMarker(canvasGraphics, cameraX, cameraY, Unit.controlledId);
            if ((showTargetMarker) && (GameState.mode != 8)) {
                Entity.targetMarker.drawMarker(canvasGraphics, cameraX, cameraY, GameState.passTargetIndex);
            }
        }
        drawShotBar();
    }

    /**
     * Places fixed scenery at world positions; drawSpriteAt drops anything outside the view, and
     * later calls paint over earlier ones where they overlap. Debris falls only during phases 101
     * to 104, which resetGame starts with event 101.
     */
    private static void drawScenery() {
        drawSpriteAt(2352, 192, scenerySprites[0]);
        drawSpriteAt(2384, 176, scenerySprites[4]);
        drawSpriteAt(2288, 144, scenerySprites[4]);
        drawSpriteAt(2192, 112, scenerySprites[4]);
        drawSpriteAt(2096, 80, scenerySprites[4]);
        drawSpriteAt(2000, 48, scenerySprites[4]);
        drawSpriteAt(1904, 16, scenerySprites[4]);
        drawSpriteAt(400, 192, scenerySprites[5]);
        drawSpriteAt(240, 96, scenerySprites[6]);
        drawSpriteAt(464, 96, scenerySprites[6]);
        drawSpriteAt(512, 96, scenerySprites[6]);
        drawSpriteAt(496, 192, scenerySprites[6]);
        drawSpriteAt(160, 256, scenerySprites[7]);
        drawSpriteAt(64, 208, scenerySprites[7]);
        drawSpriteAt(560, 128, scenerySprites[7]);
        drawSpriteAt(464, 128, scenerySprites[7]);
        drawSpriteAt(368, 48, scenerySprites[7]);
        drawSpriteAt(160, 272, scenerySprites[8]);
        drawSpriteAt(96, 224, scenerySprites[8]);
        drawSpriteAt(240, 128, scenerySprites[8]);
        drawSpriteAt(256, 240, scenerySprites[8]);
        drawSpriteAt(288, 352, scenerySprites[9]);
        drawSpriteAt(384, 320, scenerySprites[9]);
        drawSpriteAt(480, 288, scenerySprites[9]);
        drawSpriteAt(576, 256, scenerySprites[9]);
        drawSpriteAt(672, 224, scenerySprites[9]);
        drawSpriteAt(768, 192, scenerySprites[9]);
        drawSpriteAt(864, 160, scenerySprites[9]);
        drawSpriteAt(240, 368, scenerySprites[10]);
        drawSpriteAt(400, 112, scenerySprites[10]);
        drawSpriteAt(336, 336, scenerySprites[10]);
        drawSpriteAt(432, 304, scenerySprites[10]);
        drawSpriteAt(528, 272, scenerySprites[10]);
        drawSpriteAt(624, 240, scenerySprites[10]);
        drawSpriteAt(720, 208, scenerySprites[10]);
        drawSpriteAt(816, 176, scenerySprites[10]);
        drawSpriteAt(2160, 80, scenerySprites[0]);
        drawSpriteAt(2464, 80, scenerySprites[0]);
        drawSpriteAt(2656, 160, scenerySprites[0]);
        drawSpriteAt(2032, 32, scenerySprites[0]);
        drawSpriteAt(2320, 128, scenerySprites[0]);
        drawSpriteAt(2352, 192, scenerySprites[1]);
        drawSpriteAt(2480, 240, scenerySprites[1]);
        drawSpriteAt(2592, 128, scenerySprites[1]);
        drawSpriteAt(1952, 64, scenerySprites[1]);
        drawSpriteAt(2640, 288, scenerySprites[2]);
        drawSpriteAt(2496, 128, scenerySprites[2]);
        drawSpriteAt(2288, 64, scenerySprites[2]);
        drawSpriteAt(2064, 96, scenerySprites[2]);
        drawSpriteAt(2176, 144, scenerySprites[2]);
        drawSpriteAt(2384, 96, scenerySprites[3]);
        drawSpriteAt(2240, 144, scenerySprites[3]);
        drawSpriteAt(2560, 208, scenerySprites[3]);
        drawSpriteAt(2400, 176, scenerySprites[3]);
        drawSpriteAt(288, 288, scenerySprites[0]);
        drawSpriteAt(528, 320, scenerySprites[0]);
        drawSpriteAt(240, 256, scenerySprites[0]);
        drawSpriteAt(384, 144, scenerySprites[0]);
        drawSpriteAt(608, 256, scenerySprites[0]);
        drawSpriteAt(576, 128, scenerySprites[0]);
        drawSpriteAt(816, 176, scenerySprites[0]);
        drawSpriteAt(336, 240, scenerySprites[1]);
        drawSpriteAt(400, 192, scenerySprites[1]);
        drawSpriteAt(304, 128, scenerySprites[1]);
        drawSpriteAt(496, 224, scenerySprites[1]);
        drawSpriteAt(480, 128, scenerySprites[1]);
        drawSpriteAt(608, 192, scenerySprites[1]);
        drawSpriteAt(592, 80, scenerySprites[1]);
        drawSpriteAt(224, 432, scenerySprites[1]);
        drawSpriteAt(784, 224, scenerySprites[1]);
        drawSpriteAt(688, 272, scenerySprites[1]);
        drawSpriteAt(464, 352, scenerySprites[2]);
        drawSpriteAt(256, 208, scenerySprites[2]);
        drawSpriteAt(416, 256, scenerySprites[2]);
        drawSpriteAt(528, 96, scenerySprites[2]);
        drawSpriteAt(416, 128, scenerySprites[2]);
        drawSpriteAt(592, 304, scenerySprites[2]);
        drawSpriteAt(784, 96, scenerySprites[2]);
        drawSpriteAt(688, 160, scenerySprites[2]);
        drawSpriteAt(176, 336, scenerySprites[2]);
        drawSpriteAt(320, 400, scenerySprites[3]);
        drawSpriteAt(368, 320, scenerySprites[3]);
        drawSpriteAt(480, 288, scenerySprites[3]);
        drawSpriteAt(224, 176, scenerySprites[3]);
        drawSpriteAt(704, 224, scenerySprites[3]);
        drawSpriteAt(880, 208, scenerySprites[3]);
        drawSpriteAt(736, 128, scenerySprites[3]);
        drawSpriteAt(256, 368, scenerySprites[3]);
        if ((GameState.mode >= 101) && (GameState.mode <= 104)) {
            drawDebris();
        }
    }

    /**
     * Draws five diagonal rows stepping 48 px in X and 16 px in Y. The first row has 3 sprites,
     * the next three have 5, and the last has 7. For example, i = 2 in the first row gives (1056,
     * 240).
     */
    private static void drawClouds() {
        for (int i = 0; i < 7; i++) {
            if (i < 3) {
                drawSpriteAt(960 + (i * 48), 272 - (i * 16), scenerySprites[12]);
            }
            if (i < 5) {
                drawSpriteAt(96 + (i * 48), 560 - (i * 16), scenerySprites[12]);
                drawSpriteAt(1296 + (i * 48), 160 - (i * 16), scenerySprites[12]);
                drawSpriteAt(1728 + (i * 48), 96 + (i * 16), scenerySprites[11]);
            }
            drawSpriteAt(2400 + (i * 48), 320 + (i * 16), scenerySprites[11]);
        }
    }

    /**
     * Runs only when currentRegion is above 1. Positions are screen pixels, not world coordinates,
     * so the camera does not move the snow.
     */
    private static void drawSnow() {
        if (currentRegion > 1) {
            for (int i = 0; i < snowX.length; i++) {
                // A flake that falls below the 320 px screen height respawns above the top edge at
                // a new X. It gets a respawn speed of 20 to 25, compared with 2 to 4 from
                // resetSnow, and the shared wind is set to 2.
                if (snowY[i] > 320) {
                    snowX[i] = randomRange(0, 240);
                    snowSpeed[i] = randomRange(20, 25);
                    snowY[i] = -randomRange(5, 120);
                    windX = 2;
                }
                // The frame index 56 + i % 4 spreads four flake frames evenly across the
                // particles.
                scenerySprites[0].drawFrame(canvasGraphics, snowX[i], snowY[i], 56 + (i % 4), 3);
                snowY[i] += snowSpeed[i];
                snowX[i] += windX;
            }
        }
    }

    private static void resetSnow() {
        for (int i = 0; i < snowX.length; i++) {
            snowX[i] = randomRange(0, 240);
            snowSpeed[i] = randomRange(2, 4);
            snowY[i] = -randomRange(5, 120);
        }
    }

    /**
     * Reuses the snow arrays with the debrisSprites sprites. windX is shared by all particles, so
     * each respawn redraws the drift of every particle: 0 when randomRange(0, 10) exceeds 7,
     * otherwise 1 or 2.
     */
    private static void drawDebris() {
        for (int i = 0; i < snowX.length; i++) {
            if (snowY[i] > 320) {
                snowX[i] = randomRange(0, 240);
                snowSpeed[i] = randomRange(2, 4);
                snowY[i] = -randomRange(5, 120);
                windX = randomRange(0, 10) > 7 ? 0 : randomRange(1, 2);
            }
            drawSprite(debrisSprites[i % 6], snowX[i], snowY[i], false);
            snowY[i] += snowSpeed[i];
            snowX[i] += windX;
        }
    }

    // Draws a sprite given in world coordinates if it lies inside the visible area
    private static void drawSpriteAt(int x, int y, Sprite sprite) {
        // The left and top tests are strict but the right and bottom tests are inclusive. With
        // cameraX at 100, x = 100 is skipped while x = 340 is drawn at screen X 240.
        if (((x - cameraX) <= 240) && (x > cameraX) && (y > cameraY) && ((y - cameraY) <= 320)) {
            drawSprite(sprite, x - cameraX, y - cameraY, false);
        }
    }

    /**
     * Puts both teams, scores, plays and players back to their start state, then begins according
     * to gameMode. Mode 4 places the ball and enters phase 0 without touching the period clock.
     * Modes 1, 2 and 6 start kickoff event 2. Other modes start the event-101 intro with players
     * lined up off to one side.
     */
    private static void resetGame() {
        // The home team defaults to control type 0 and the away team to 1; mode 3 sets both to 1.
        GameState.homeTeam.controlType = 0;
        GameState.awayTeam.controlType = 1;
        if (gameMode == 3) {
            GameState.homeTeam.controlType = 1;
        } else if (gameMode == 2) {
            GameState.homeTeam.startX = startX;
            GameState.homeTeam.startY = startY;
        }
        GameState.kickoffSide = 0;
        GameState.homeTeam.attacking = true;
        GameState.awayTeam.attacking = false;
        // Only the first statCount entries of each teamStats row are cleared.
        for (int i = 0; i < statCount; i++) {
            teamStats[0][i] = 0;
            teamStats[1][i] = 0;
        }
        GameState.homeTeam.score = 0;
        GameState.awayTeam.score = 0;
        GameState.taker = null;
        GameState.lastTaker = null;
        Unit.pendingTarget = null;
        Unit.chasers[0] = null;
        Unit.chasers[1] = null;
        Unit.defending[0] = false;
        Unit.defending[1] = false;
        GameState.penaltyAim = -1;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                GameState.teams[i].players[j].resetState();
            }
        }
        for (int i = 0; i < 2; i++) {
            GameState.teams[i].primaryTally = 0;
            GameState.teams[i].secondaryTally = 0;
        }
        GameState.paused = false;
        GameState.lessonText = 0;
        GameState.modeTimer = -1;
        if (gameMode == 4) {
            Entity.placeBall(1312 * 64, 0);
            moveCamera(true);
            GameState.mode = 0;
        } else {
            if ((gameMode == 2) || (gameMode == 1) || (gameMode == 6)) {
                GameState.startEvent(2, GameState.kickoffSide, 0, 60 * 64);
            } else {
                GameState.resetPhase();
                GameState.mode = -1;
                GameState.previousPhase = GameState.mode;
                // With endGameFlag set, the intro camera, event and ball placement are skipped,
                // because the block further down jumps straight to the code-99 state.
                if (!endGameFlag) {
                    focusCamera(true, 2436, 3 * 64 + 39, 0, -1);
                    GameState.startEvent(101, GameState.kickoffSide, 0, 0);
                    moveCamera(true);
                    Entity.placeBall(0, 0);
                }
                for (int i = 0; i < 11; i++) {
                    Unit homePlayer = GameState.homeTeam.players[i];
                    homePlayer.posX = -16 * 16;
                    homePlayer.posY = -102656;
                    homePlayer.direction = 4;
                    homePlayer.snapToPosition(true);
                    Unit awayPlayer = GameState.awayTeam.players[i];
                    awayPlayer.posX = 64 * 64;
                    awayPlayer.posY = -102656;
                    awayPlayer.direction = 4;
                    awayPlayer.snapToPosition(true);
                }
            }
            // matchPeriod is kept only in league play when matchTeams[1] is 7. Otherwise it
            // restarts at 0, so startNextPeriod makes it 1, the first period with a 45-minute cap.
            if (!inLeague || (matchTeams[1] != 7)) {
                matchPeriod = 0;
            }
            startNextPeriod();
        }
        if (endGameFlag) {
            matchPeriod = 99;
            GameState.roundCount = 0;
            GameState.kickoffSide = 0;
            GameState.homeTeam.attacking = true;
            GameState.awayTeam.attacking = false;
            Entity.placeBall(Entity.PENALTY_SPOT, 4 * 64);
            moveCamera(true);
            GameState.startEvent(8, GameState.kickoffSide, 1592 * 64, 16 * 64);
        }
        replayStart = 0;
        replayEnd = 0;
        replayHasData = false;
        if ((gameMode == 0) || (gameMode == 3)) {
            playSound(5);
        }
    }

    static void leaveMatch() {
        // The returned value is discarded; the call only advances the shared generator.
        rng.nextInt();
        // Switches to state 5, draws one last world frame, and resets the 32 slots: packedFlags
        // becomes 0 to 31 in order and the first six positionRowBytes become -1.
        setGameState(5);
        updateViewport(cameraX, cameraY);
        drawClouds();
        renderEntities();
        menuTunePending = true;
        for (int i = 0; i < 32; i++) {
            randomizeSlot(0, i);
            packedFlags[i] = (byte) i;
            if (i < 6) {
                positionRowBytes[i] = -1;
            }
        }
        shownEntries = 3;
        pendingEntries = 3;
    }

    /**
     * Codes 1 and 3 never end the level. Code 2 ends it when extraTimeEnabled is cleared or the scores
     * differ, code 4 does the same with penaltiesEnabled, and code 99 always ends it.
     */
    static boolean isMatchOver() {
        boolean result = false;
        if (matchPeriod == 2) {
            result = (!extraTimeEnabled) || (GameState.homeTeam.score != GameState.awayTeam.score);
        } else if (matchPeriod == 4) {
            result = (!penaltiesEnabled) || (GameState.homeTeam.score != GameState.awayTeam.score);
        } else if (matchPeriod == 99) {
            result = true;
        }
        return result;
    }

    /**
     * Called between periods. Example: code 1 is never over, so sides swap, kickoff event 2
     * starts, and startNextPeriod moves to code 2. A tie at code 2 with extraTimeEnabled set leads to
     * codes 3 and 4, and a tie after code 4 moves to the code-99 state with event 8.
     */
    static void endPeriod() {
        if (isMatchOver()) {
            leaveMatch();
            nextScreen = 106;
            // matchesPlayed saturates at 255 instead of growing without limit.
            if (matchesPlayed < 255) {
                matchesPlayed++;
            }
        } else {
            if (matchPeriod == 4) {
                matchPeriod = 99;
                GameState.roundCount = 0;
                GameState.kickoffSide = 0;
                GameState.homeTeam.attacking = true;
                GameState.awayTeam.attacking = false;
                GameState.startEvent(8, GameState.kickoffSide, 1592 * 64, 16 * 64);
            } else {
                GameState.kickoffSide = 1 - GameState.kickoffSide;
                GameState.homeTeam.attacking = !GameState.homeTeam.attacking;
                GameState.awayTeam.attacking = !GameState.awayTeam.attacking;
                GameState.startEvent(2, GameState.kickoffSide, 0, 60 * 64);
                startNextPeriod();
            }
        }
    }

    /**
     * Steps every state-0 entity from the end of Entity.entities to the front, then units. While
     * GameState is halted only the ball moves. Otherwise teams and players act, and the ball moves
     * last so it reacts to this frame's player actions.
     */
    private static void updateObjects() {
        for (int i = Entity.entityCount - 1; i >= 0; i--) {
            Entity entity;
            if ((entity = Entity.entities[i]).state == 0) {
                entity.step();
            }
        }
        Unit.updateAll();
        if (GameState.isHalted()) {
            Entity.ball.move();
            return;
        }
        GameState.update();
        // In modes 1 and 4 the home team's update is skipped; in mode 4 only the away keeper acts
        // among players.
        if ((gameMode != 1) && (gameMode != 4)) {
            GameState.homeTeam.update();
        }
        GameState.awayTeam.update();
        if (gameMode == 4) {
            GameState.awayTeam.keeper.act();
        } else {
            for (int i = 10; i >= 0; i--) {
                // In mode 6, once GameState.modeTimer reaches 50, only home players flagged active keep
                // acting.
                if ((gameMode != 6) || (GameState.modeTimer < 50) || (GameState.homeTeam.players[i].active)) {
                    GameState.homeTeam.players[i].act();
                }
                // Modes 1 and 2 never run away outfield players, only the keeper at i = 0. Mode 6
                // in phase 0 runs player 0 always and player 9 once GameState.modeTimer reaches 50.
                if (((gameMode != 2) && (gameMode != 1))
                        && ((gameMode != 6) || (i == 0) || (GameState.mode != 0) || ((GameState.modeTimer >= 50) && (i == 9)))) {
                    GameState.awayTeam.players[i].act();
                } else if (i == 0) {
                    GameState.awayTeam.keeper.act();
                }
            }
        }
        Entity.ball.move();
    }

    /**
     * Sets automatic follow; with snap set, the next moveCamera jumps instead of easing.
     */
    static void followPlay(boolean snap) {
        cameraMode = 0;
        cameraSnapRequest = snap;
    }

    /**
     * Follows the given entity; focusIsUnit enables the look-ahead that moveCamera derives from a
     * Unit's direction.
     */
    static void followEntity(boolean snap, Entity focus, boolean focusIsUnit) {
        cameraMode = 1;
        cameraSnapRequest = snap;
        cameraFocus = focus;
        cameraFocusIsUnit = focusIsUnit;
    }

    /**
     * Starts a straight glide so that the point (x, y), nudged by the look-ahead for dir, sits at
     * the centre of the 240x320 view, clamped to the camera bounds. A repeated call with the same
     * target keeps the current glide instead of restarting it.
     */
    static void focusCamera(boolean snap, int x, int y, int speed, int dir) {
        switch (dir) {
            case 0:
                x -= 40;
                y -= 20;
                break;
            case 1:
                y -= 20;
                break;
            case 2:
                x += 40;
                y -= 20;
                break;
            case 3:
                x += 40;
                break;
            case 4:
                x += 40;
                y += 20;
                break;
            case 5:
                y += 20;
                break;
            case 6:
                x -= 40;
                y += 20;
                break;
            case 7:
                x -= 40;
                break;
            default:
                break;
        }
        cameraMode = 2;
        cameraSnapRequest = snap;
        if ((cameraTargetX != x - 120) || (cameraTargetY != y - 160)) {
            cameraTargetX = x - 120;
            cameraTargetY = y - 160;
            cameraTargetX = clamp(cameraTargetX, 0, cameraMaxX);
            cameraTargetY = clamp(cameraTargetY, 0, cameraMaxY);
            int absDx = Math.abs(cameraTargetX - cameraX);
            int absDy = Math.abs(cameraTargetY - cameraY);
            // The longer axis moves at speed px per frame (at most its distance) in 8.8 fixed
            // point, and the shorter axis is scaled to keep a straight line. From (0, 0) to (200,
            // 100) at speed 4, stepX is 1024 and stepY is 512, which is 4 px and 2 px per frame.
            if ((absDx == 0) || (absDy == 0)) {
                stepX = clamp(speed, 0, absDx) << 8;
                stepY = clamp(speed, 0, absDy) << 8;
            } else if (absDx > absDy) {
                stepX = clamp(speed, 0, absDx) << 8;
                stepY = (stepX * absDy) / absDx;
            } else {
                stepY = clamp(speed, 0, absDy) << 8;
                stepX = (stepY * absDx) / absDy;
            }
            if (cameraTargetX < cameraX) {
                stepX = -stepX;
            }
            if (cameraTargetY < cameraY) {
                stepY = -stepY;
            }
            stepCount = 1;
            startCamX = cameraX;
            startCamY = cameraY;
        }
    }

    /**
     * Applies one frame of camera movement for the current mode, clamps the result to the bounds,
     * and then sets Entity.regionAnchor from the camera X band.
     */
    static void moveCamera(boolean snapNow) {
        // cameraSnapRequest is a one-shot request: it forces a jump on this call and is then cleared.
        if (cameraSnapRequest) {
            snapNow = true;
            cameraSnapRequest = false;
        }
        if (cameraMode == 0) {
            // A carrier becomes the focus after holding the ball for more than 2 ticks in phase 0,
            // or at once in other phases; otherwise a receiver is used, and otherwise the ball.
            if (((Unit.carrier != null) && ((Unit.carrierTicks > 2) || (GameState.mode != 0))) || (Unit.receiver != null)) {
                if (Unit.carrier != null) {
                    cameraFocus = Unit.carrier;
                } else {
                    cameraFocus = Unit.receiver;
                }
                cameraFocusIsUnit = true;
            } else {
                cameraFocus = Entity.ball;
                cameraFocusIsUnit = false;
            }
        }
        if ((cameraMode == 0) || (cameraMode == 1)) {
            // The projected point is read back from screenX and screenY. The step limits
            // become the focus's offset from its own reference point, and the target places the
            // point at the view centre.
            projectToScreen(cameraFocus.posX, cameraFocus.posY, 0);
            stepX = screenX - cameraFocus.refX;
            stepY = screenY - cameraFocus.refY;
            cameraTargetX = screenX - 120;
            cameraTargetY = screenY - 160;
            if (cameraFocusIsUnit) {
                // Look ahead in the direction the unit is facing
                switch (((Unit) cameraFocus).direction) {
                    case 0:
                        cameraTargetX -= 40;
                        cameraTargetY -= 20;
                        break;
                    case 1:
                        cameraTargetY -= 20;
                        break;
                    case 2:
                        cameraTargetX += 40;
                        cameraTargetY -= 20;
                        break;
                    case 3:
                        cameraTargetX += 40;
                        break;
                    case 4:
                        cameraTargetX += 40;
                        cameraTargetY += 20;
                        break;
                    case 5:
                        cameraTargetY += 20;
                        break;
                    case 6:
                        cameraTargetX -= 40;
                        cameraTargetY += 20;
                        break;
                    case 7:
                        cameraTargetX -= 40;
                        break;
                    default:
                        break;
                }
            }
        }
        if (snapNow) {
            fullRedrawPending = true;
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            cameraVx = 0;
            cameraVy = 0;
        } else {
            if (cameraMode == 2) {
                cameraArrived = false;
                // Each position is computed from the start point and stepCount instead of being
                // accumulated, so 8.8 rounding never drifts. When projectsBetween holds, the camera
                // lands exactly on the target, and once it sits there cameraArrived is set.
                int nextX = startCamX + ((stepX * stepCount) >> 8);
                int nextY = startCamY + ((stepY * stepCount) >> 8);
                if (projectsBetween(cameraTargetX, cameraTargetY, cameraX, cameraY, nextX, nextY)) {
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                } else if ((cameraX == cameraTargetX) && (cameraY == cameraTargetY)) {
                    cameraArrived = true;
                } else {
                    cameraX = nextX;
                    cameraY = nextY;
                    stepCount++;
                }
            } else {
                int dx = cameraTargetX - cameraX;
                int dy = cameraTargetY - cameraY;
                int moveX = limitStep(dx, stepX);
                int moveY = limitStep(dy, stepY);
                // A move against the current velocity is cancelled for one frame, so the camera
                // comes to rest before reversing. With cameraVx 3 and dx -10, moveX becomes 0 on
                // this frame and turns negative on the next.
                if (((cameraVx > 0) && (moveX < 0)) || ((cameraVx < 0) && (moveX > 0))) {
                    moveX = 0;
                }
                if (((cameraVy > 0) && (moveY < 0)) || ((cameraVy < 0) && (moveY > 0))) {
                    moveY = 0;
                }
                cameraX += moveX;
                cameraY += moveY;
                cameraVx = moveX;
                cameraVy = moveY;
            }
        }
        cameraX = clamp(cameraX, 0, cameraMaxX);
        cameraY = clamp(cameraY, 0, cameraMaxY);
        // Bands of camera X select the anchor: below 599, below 1391, below 2183, and everything
        // beyond.
        if (cameraX < 599) {
            Entity.regionAnchor.refX = 48;
            Entity.regionAnchor.refY = 640;
            return;
        }
        if (cameraX < 1391) {
            Entity.regionAnchor.refX = 1152;
            Entity.regionAnchor.refY = 1008;
            return;
        }
        if (cameraX < 2183) {
            Entity.regionAnchor.refX = 1632;
            Entity.regionAnchor.refY = 112;
            return;
        }
        Entity.regionAnchor.refX = 2736;
        Entity.regionAnchor.refY = 479;
    }

    // Caps a camera move to the focus speed plus a small catch-up margin
    private static int limitStep(int value, int limit) {
        // Moves larger than the limit are cut to the limit plus 1 when under 16 px away, or plus 2
        // otherwise, keeping their sign. With limit 4, value 30 becomes 6, value 10 becomes 5, and
        // value 3 stays 3.
        if (Math.abs(value) > Math.abs(limit)) {
            value = (value < 0 ? -1 : 1) * (Math.abs(limit) + ((((Math.abs(value) < 16) ? 1 : 2))));
        }
        return value;
    }

    private static void createBuffer() {
        // The off-screen image is 16 px wider and taller than the 240x320 view, and offscreenGraphics
        // draws into it.
        offscreenImage = Image.createImage(256, 336);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    /*
     * Scrolls a tiled map through a wrapping off-screen buffer, draws the game's entities over it in
     * row order, and loads packed sprite data from a stream. updateViewport compares the visible tile
     * range with the range already painted, which is kept in the dirty fields. It has drawTileLayers
     * and drawTileRows paint only the newly exposed strips through offscreenGraphics, then copies the
     * window from offscreenImage onto canvasGraphics. renderEntities rebuilds Entity.drawOrder every
     * call, draws path previews and the overlay, and advances animations. loadLevelData uses the small
     * read helpers to fill one slot of the Sprite tables.
     */

    // Redraws newly exposed tiles into the wrapping 256x336 buffer, then copies the visible window to the screen.
    private static void updateViewport(int x, int y) {
        // Tiles are 16 pixels, so a shift of 4 converts pixels to tiles; for x = 100 the columns
        // run from 6 to 340 >> 4 = 21, both inclusive.
        int tileX0 = x >> 4;
        int tileY0 = y >> 4;
        int tileX1 = x + 240 >> 4;
        int tileY1 = y + 320 >> 4;
        if (fullRedrawPending) {
            fullRedrawPending = false;
            drawTileLayers(tileX0, tileY0, tileX1, tileY1);
            dirtyLeft = tileX0;
            dirtyTop = tileY0;
            dirtyRight = tileX1;
            dirtyBottom = tileY1;
        } else {
            int start;
            int end;
            // If both edges moved to or left of the old ones, only the columns from the new left
            // edge to the old left edge minus one are new. Otherwise the columns after the old
            // right edge are painted; for example, old 6..21 and new 5..20 paints column 5 alone.
            if (dirtyLeft != tileX0 || dirtyRight != tileX1) {
                if (dirtyLeft >= tileX0 && dirtyRight >= tileX1) {
                    start = tileX0;
                    end = dirtyLeft - 1;
                } else {
                    start = dirtyRight + 1;
                    end = tileX1;
                }

                drawTileLayers(start, tileY0, end, tileY1);
                dirtyLeft = tileX0;
                dirtyRight = tileX1;
            }

            // The vertical strip spans the new column range, so tiles exposed by a diagonal move
            // are covered as well.
            if (dirtyTop != tileY0 || dirtyBottom != tileY1) {
                if (dirtyTop >= tileY0 && dirtyBottom >= tileY1) {
                    start = tileY0;
                    end = dirtyTop - 1;
                } else {
                    start = dirtyBottom + 1;
                    end = tileY1;
                }

                drawTileLayers(tileX0, start, tileX1, end);
                dirtyTop = tileY0;
                dirtyBottom = tileY1;
            }
        }

        // The buffer wraps at 256 by 336 pixels, so when the window's right or bottom edge wraps,
        // the copy splits into two or four pieces. For x = 200, clipX is 200 and clipX2 is 440 %
        // 256 = 184, so 56 columns come from buffer column 200 and 184 columns from column 0,
        // placed at screen x 56.
        int clipX = x % 256;
        int clipY = y % 336;
        int clipX2 = (x + 240) % 256;
        int clipY2 = (y + 320) % 336;
        if (clipX2 > clipX) {
            if (clipY2 > clipY) {
                drawClippedImage(clipX, clipY, 240, 320, 0, 0);
            } else {
                drawClippedImage(clipX, clipY, 240, 320 - clipY2, 0, 0);
                drawClippedImage(clipX, 0, 240, clipY2, 0, 320 - clipY2);
            }
        } else if (clipY2 > clipY) {
            drawClippedImage(clipX, clipY, 240 - clipX2, 320, 0, 0);
            drawClippedImage(0, clipY, clipX2, 320, 240 - clipX2, 0);
        } else {
            drawClippedImage(clipX, clipY, 240 - clipX2, 320 - clipY2, 0, 0);
            drawClippedImage(clipX, 0, 240 - clipX2, clipY2, 0, 320 - clipY2);
            drawClippedImage(0, clipY, clipX2, 320 - clipY2, 240 - clipX2, 0);
            drawClippedImage(0, 0, clipX2, clipY2, 240 - clipX2, 320 - clipY2);
        }

        // drawClippedImage leaves the clip narrowed to its last piece, so the full screen clip is
        // restored here.
        canvasGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Paints one tile rectangle from three layers in turn: grassImage with 5 tiles per sheet
     * row, then middleImage and topImage with 8, so later layers cover earlier ones. After a row
     * of endX - startX + 1 tiles the index moves on by rowSkip, 180 in total (for 5..20, that is
     * 16 + 164). startPixelX is the buffer column of startX.
     */
    private static void drawTileLayers(int startX, int startY, int endX, int endY) {
        int rowSkip = 179 - endX + startX;
        int startPixelX = (startX << 4) % 256;
        drawTileRows(grassImage, grassTiles, grassFlips, 5, startX, startY, endX, endY, 0, 0, 0, 0, 0, 0, (short)0, rowSkip, startPixelX);
        drawTileRows(middleImage, middleTiles, middleFlips, 8, startX, startY, endX, endY, 0, 0, 0, 0, 0, 0, (short)0, rowSkip, startPixelX);
        drawTileRows(topImage, topTiles, topFlips, 8, startX, startY, endX, endY, 0, 0, 0, 0, 0, 0, (short)0, rowSkip, startPixelX);
    }

    // The map is 180 tiles wide; each flip byte holds the flip bits of four tiles.
    private static void drawTileRows(
        Image image, short[] tiles, byte[] flipBits, int tilesPerRow, int startX, int startY, int endX, int endY, int ignored0, int ignored1, int ignored2, int ignored3, int ignored4, int ignored5, short ignoredShort, int rowSkip, int startPixelX
    ) {
        // Tiles are stored row by row, 180 to a row, so this is the index of the top-left tile of
        // the rectangle.
        int tileIndex = startY * 180 + startX;
        // The buffer's row wraps at 336, matching the vertical wrap used in updateViewport.
        int bufferY = (startY << 4) % 336;

        for (int row = startY; row <= endY; row++) {
            int bufferX = startPixelX;

            for (int column = startX; column <= endX; column++) {
                short tile = (tiles)[tileIndex];
                int flags = (flipBits)[tileIndex >> 2];
                // A tile value of 255 or more draws nothing, so that cell keeps whatever the buffer
                // already holds.
                if (tile < 255) {
                    // updateViewport's copy and the branch below treat a transform of 0 as drawing
                    // the tile unchanged.
                    int transform = Sprite.flipMode((flags & (highBitMasks)[tileIndex % 4]) != 0, (flags & (lowBitMasks)[tileIndex % 4]) != 0);
                    // The sheet is laid out in rows of tilesPerRow; for example, tile 13 with 8 per
                    // row sits at column 5, row 1, which is source (80, 16).
                    int sourceX = (tile % tilesPerRow) << 4;
                    int sourceY = (tile / tilesPerRow) << 4;
                    // The clip limits drawing to one 16x16 cell, so the untransformed path can draw
                    // the whole sheet shifted and show only the wanted tile.
                    offscreenGraphics.setClip(bufferX, bufferY, 16, 16);
                    if (transform == 0) {
                        offscreenGraphics.drawImage(image, bufferX - sourceX, bufferY - sourceY, 0);
                    } else {
                        offscreenGraphics.drawRegion(image, sourceX, sourceY, 16, 16, transform, bufferX, bufferY, 0);
                    }
                }

                tileIndex++;
                bufferX += 16;
                // The buffer's column wraps at 256, so a strip that crosses the right edge
                // continues at column 0.
                if (bufferX >= 256) {
                    bufferX -= 256;
                }
            }

            // This jumps from one past endX to startX on the next map row.
            tileIndex += rowSkip;
            bufferY += 16;
            if (bufferY >= 336) {
                bufferY -= 336;
            }
        }
    }

    /**
     * Copies a width-by-height rectangle of offscreenImage from (srcX, srcY) to (destX, destY) on
     * the canvas by clipping the destination and offsetting the whole image.
     */
    private static void drawClippedImage(int srcX, int srcY, int width, int height, int destX, int destY) {
        canvasGraphics.setClip(0, 0, 240, 320);
        canvasGraphics.clipRect(destX, destY, width, height);
        canvasGraphics.drawImage(offscreenImage, destX - srcX, destY - srcY, 0);
    }

    private static void initParticles() {
        for (int i = 0; i < 60; i++) {
            // Random.nextInt() can be negative, so each % 100 term lies in -99..99, and x
            // therefore falls between -237 and 237.
            particleX[i] = (short)(random.nextInt() % 100 * 240 / 100);
            particleY[i] = (short)(random.nextInt() % 100 * 320 / 100);
            particleSize[i] = (byte)(6 + random.nextInt() % 100 * 6 / 100);
            particleSpeed[i] = (byte)(3 + random.nextInt() % 100 * 5 / 100);
            particleColor[i] = randomRange(0, 16777215);
        }
    }

    private static void renderEntities() {
        beginReplayPacket();
        // The draw list is rebuilt from scratch on every call.
        Entity.drawCount = 0;
        int savedTileX = 0;
        int savedTileY = 0;

        Entity entity;
        for (int i = 0; i < Entity.entityCount; i++) {
            // Entities of type 3 are skipped here and are left out of the non-kind-2 animation
            // pass too.
            if ((entity = Entity.entities[i]).type != 3) {
                entity.updateScreenPos(cameraX, cameraY);
                if (entity.visible || entity.kind == 2) {
                    // Type 2 entities are drawn at once, before the sorted list, so everything in
                    // the list draws over them.
                    if (entity.type == 2) {
                        entity.draw(canvasGraphics, cameraX, cameraY);
                    } else {
                        // A kind-2 entity sorts by the ball's shadow, one row higher when
                        // Unit.ballBehindCarrier is set, and its own tile values are written back through
                        // Entity.ball after the loop.
                        if (entity.kind == 2) {
                            savedTileX = entity.offsetX;
                            savedTileY = entity.offsetY;
                            entity.offsetX = Entity.ballShadowX;
                            entity.offsetY = Entity.ballShadowY;
                            if (Unit.ballBehindCarrier) {
                                entity.offsetY--;
                            }
                        }

                        // An entity is left out of the list only when gameMode is 1 or 2, its kind is
                        // 0, its controller's actionState is 1 and its benched is nonzero.
                        if (gameMode != 2 && gameMode != 1 || entity.kind != 0 || ((Unit)entity).actionState.actionIndex != 1 || ((Unit)entity).benched == 0) {
                            // Insert into the draw list sorted by tile row
                            int insertAt;
                            // The search stops at the first entry whose row is not less than the new
                            // one, so the new entity goes before equal rows; for rows [2,5,5,9], a new
                            // row 5 is inserted at index 1.
                            for (insertAt = 0; insertAt < Entity.drawCount && Entity.drawOrder[insertAt].offsetY < entity.offsetY; insertAt++) {
                            }

                            // The array is shifted up one slot from the end, so drawOrder needs room
                            // for every entity that passes the filter.
                            for (int slot = Entity.drawCount; slot > insertAt; slot--) {
                                Entity.drawOrder[slot] = Entity.drawOrder[slot - 1];
                            }

                            Entity.drawOrder[insertAt] = entity;
                            Entity.drawCount++;
                        }
                    }
                }
            }
        }

        Entity.ball.offsetX = savedTileX;
        Entity.ball.offsetY = savedTileY;
        // Past ±Entity.LENGTH on X, the kind-2 entity's place relative to the last kind-3 entity is set
        // by Entity.isReversed instead of row. When that is false it is moved just before the
        // kind-3 entity, and when true just after, with the entries between shifted by one.
        if (Entity.ball.posX > Entity.LENGTH || Entity.ball.posX < -Entity.LENGTH) {
            int goalIndex = -1;
            int ballIndex = -1;

            for (int index = 0; index < Entity.drawCount; index++) {
                if ((entity = Entity.drawOrder[index]).kind == 3) {
                    goalIndex = index;
                } else if (entity.kind == 2) {
                    ballIndex = index;
                }
            }

            if (goalIndex != -1 && ballIndex != -1) {
                if (goalIndex < ballIndex) {
                    if (!Entity.isReversed()) {
                        for (int index = ballIndex; index > goalIndex; index--) {
                            Entity.drawOrder[index] = Entity.drawOrder[index - 1];
                        }

                        Entity.drawOrder[goalIndex] = Entity.ball;
                    }
                } else if (Entity.isReversed()) {
                    for (int index = ballIndex; index < goalIndex; index++) {
                        Entity.drawOrder[index] = Entity.drawOrder[index + 1];
                    }

                    Entity.drawOrder[goalIndex] = Entity.ball;
                }
            }
        }

        if (GameCanvas.shotBarVisible) {
            int cursorWorldX = GameState.activeSide.attacking ? Entity.LENGTH : -Entity.LENGTH;
            // Y is interpolated over the 67 pixels of drag: a difference of 0 gives Unit.startY,
            // and 67 gives Unit.endY.
            int cursorWorldY = Unit.startY + (Unit.endY - Unit.startY) * (GameCanvas.barOffset - GameCanvas.maxItems) / 67;
            Entity.cursorEntity.setAnimation(GameState.activeSide.attacking ? 23 : 24, true);
            projectToScreen(cursorWorldX, cursorWorldY, 0);
            // After projectToScreen, the cursor takes its tile position from screenX and
            // screenY.
            Entity.cursorEntity.offsetX = screenX;
            Entity.cursorEntity.offsetY = screenY;
            Entity.cursorEntity.draw(canvasGraphics, cameraX, cameraY);
        }

        for (int drawIndex = 0; drawIndex < Entity.drawCount; drawIndex++) {
            if (Entity.drawOrder[drawIndex].kind == 2
                && ((Entity.touchActive && fireHeld && Unit.selectedUnit.actionState.moveState == 0) || overlayActive)) {
                // Draw the path preview, then restore the entity's state
                Entity.inPathPreview = true;
                Entity previewEntity;
                // The preview overwrites position, animation progress and path step, so all of them
                // are saved first.
                int savedPosX = (previewEntity = Entity.drawOrder[drawIndex]).posX;
                int savedPosY = previewEntity.posY;
                int savedPosZ = previewEntity.posZ;
                int savedAnimProgress = previewEntity.animProgress;
                int savedPathStep = previewEntity.animStep;

                // Each step reads three coordinates at step * pathStride, and the animation index
                // counts down. With pathLength 3 the steps use animations 3, 2, 1, or 7, 6, 5 in
                // mode 9 or with the overlay active. The loop stops if Entity.mode is 7.
                for (int step = 0; step < Entity.pathLength && Entity.mode != 7; step++) {
                    previewEntity.posX = Entity.pathPoints[step * Entity.pathStride];
                    previewEntity.posY = Entity.pathPoints[step * Entity.pathStride + 1];
                    previewEntity.posZ = Entity.pathPoints[step * Entity.pathStride + 2];
                    if (Entity.mode != 9 && !overlayActive) {
                        previewEntity.setAnimation(Entity.pathLength - step, true);
                    } else {
                        previewEntity.setAnimation(4 + Entity.pathLength - step, true);
                    }

                    previewEntity.updateScreenPos(cameraX, cameraY);
                    previewEntity.draw(canvasGraphics, cameraX, cameraY);
                }

                previewEntity.posX = savedPosX;
                previewEntity.posY = savedPosY;
                previewEntity.posZ = savedPosZ;
                // animProgress is restored after setAnimation, so the saved value is the one that
                // remains.
                previewEntity.setAnimation(0, true);
                previewEntity.animProgress = savedAnimProgress;
                previewEntity.animStep = savedPathStep;
                previewEntity.updateScreenPos(cameraX, cameraY);
                Entity.inPathPreview = false;
            }

            // Every listed entity is drawn after its optional preview, so the preview sits beneath
            // it.
            Entity.drawOrder[drawIndex].draw(canvasGraphics, cameraX, cameraY);
        }

        // The overlay is drawn last, above everything, and is advanced one frame per call.
        if (overlayActive) {
            Entity.overlayEntity.draw(canvasGraphics, cameraX, cameraY);
            Entity.overlayEntity.advanceAnimation();
            if (Entity.overlayEntity.finished) {
                overlayActive = false;
            }
        }

        if (inFrame) {
            for (int index = 0; index < Entity.entityCount; index++) {
                if ((entity = Entity.entities[index]).kind == 2) {
                    // Faster movement advances the animation more often
                    int speed = Math.abs(entity.velX) + Math.abs(entity.velY) + Math.abs(entity.velZ);
                    if (speed > 1024) {
                        speed = 1024;
                    }

                    int skipThreshold = 10 - (speed >> 6);
                    if (frameSkipCounter++ >= skipThreshold && skipThreshold < 8) {
                        frameSkipCounter = 0;
                        entity.advanceAnimation();
                    }
                } else if (entity.type != 3) {
                    entity.advanceAnimation();
                }
            }
        }

        commitReplayPacket();
    }

    /**
     * Returns false on an empty stream, on slot value 255, or on any exception; otherwise it fills
     * all six Sprite tables for that slot and returns true.
     */
    private static boolean loadLevelData(DataInputStream stream) {
        try {
            if (stream.available() <= 0) {
                return false;
            }

            int slot;
            if ((slot = readPackedNumber(stream, 3)) == 255) {
                return false;
            }

            // Type 4 falls to the unsigned-short branch, and four shorts are read per counted
            // entry.
            int pixelCount = readPackedNumber(stream, 4);
            Sprite.moduleRects[slot] = readShortArray(stream, pixelCount << 2);
            int rowCount = readPackedNumber(stream, 3);
            Sprite.frameStarts[slot] = new short[rowCount + 1];
            int indexTotal = 0;

            for (int row = 1; row <= rowCount; row++) {
                indexTotal += readPackedNumber(stream, 3) * 4;
                Sprite.frameStarts[slot][row] = (short)indexTotal;
            }

            Sprite.frameParts[slot] = readShortArray(stream, indexTotal);
            System.gc();
            int tileCount = readPackedNumber(stream, 3);
            Sprite.animStarts[slot] = new short[tileCount + 1];
            int tileTotal = 0;

            for (int tile = 1; tile <= tileCount; tile++) {
                tileTotal += readPackedNumber(stream, 3);
                Sprite.animStarts[slot][tile] = (short)tileTotal;
            }

            Sprite.stepFrameIds[slot] = readByteArray(stream, tileTotal);
            Sprite.stepDurations[slot] = readByteArray(stream, tileTotal);
            Sprite.stepOffsets[slot] = readByteArray(stream, tileTotal << 1);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    private static short[] readShortArray(DataInputStream dis, int count) {
        // On a read failure the array is still returned at full length, with the unread entries
        // left at zero.
        short[] data = new short[count];

        try {
            for (int i = 0; i < count; i++) {
                data[i] = dis.readShort();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return data;
    }

    private static byte[] readByteArray(DataInputStream dis, int count) {
        // Reads all count bytes; if the stream ends first, the entries it does not reach stay
        // zero.
        byte[] data = new byte[count];

        try {
            dis.readFully(data);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return data;
    }

    // type: 0 byte, 1 short, 2 int, 3 unsigned byte, otherwise unsigned short
    private static int readPackedNumber(DataInputStream dis, int type) {
        try {
            if (type == 0) {
                return dis.readByte();
            } else if (type == 1) {
                return dis.readShort();
            } else if (type == 2) {
                return dis.readInt();
            } else {
                return type == 3 ? dis.readUnsignedByte() : dis.readUnsignedShort();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // A failed read yields 0, so loadLevelData sees zero counts and goes on rather than
            // stopping.
            return 0;
        }
    }

    /**
     * The sprite is positioned, updated, then drawn onto canvasGraphics, so the draw uses the
     * updated state; flip is passed straight to draw.
     */
    private static void drawSprite(Sprite sprite, int x, int y, boolean flip) {
        sprite.setPosition(x, y);
        sprite.update();
        sprite.draw(canvasGraphics, flip);
    }
}
