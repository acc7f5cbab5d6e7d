/*
 * Runs the game on one canvas. A thread started on run() repaints at targetFps, and paintState
 * dispatches on gameMode3 to boot loading, the logo, staged resource loading, the intro, the sound
 * prompt, the menus and the match. gameStatus counts frames inside the current state, so the
 * loaders run one numbered step per frame. setGameState resets that counter. All state is held in
 * static fields and shared by every method: image atlases, sprites, the league schedule and
 * standings, and the save buffer. The save buffer is packed at fixed byte offsets and stored as
 * record 1 of a record store. hideNotify and showNotify pause and resume the loop and the music.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable,
LocalizedStrings {
    static int gameCounter;
    static int savedLevel = 0;
    static final byte[] speedSteps = {3, 5, 7, 10, 20};
    static int timeLimit = 30000;
    static boolean optionEnabled = true;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static Image bannerImage;
    static Image iconImage;
    static Image extraImage;
    static Sprite currentSprite;
    static Camera currentMap;
    public static int layoutOffset = 145;
    private static boolean savedFlag;
    static byte[][] byteTables;
    public static boolean isBusy;
    static short[] packetBuf;
    static int cursorX;
    static int cursorY;
    static int cursorStep;
    static boolean ready;
    static short[] shortBuffer;
    static int itemIndex;
    static boolean menuActive;
    static boolean keyLock;
    static int levelIndex;
    static boolean refreshNeeded;
    private static int pauseTimer;
    static int gameMode;
    static int period;
    static int homeScore;
    static int awayScore;
    static int ballX;
    static int ballY;
    static short[][] pathPoints;
    static byte[] groupOrder;
    private static boolean soundOn;
    private static Player musicPlayer;
    static boolean dirtyFlag;
    static byte[][] stripData;
    static byte savedRound;
    static byte[] savedProgress;
    static byte[][] standings;
    static final byte[] constTable;
    static byte[] compressedBuf;
    static int currentRound;
    /**
     * Holds the current round's pairings at a stride of four bytes: pair k has its home team at 4k
     * and its away team at 4k+1.
     */
    static byte[] roundPairs;
    static int resultIndex;
    static int teamCount;
    static RecordStore recordStore;
    /**
     * schedule[home][away] holds the round in which home hosts away; a cell equal to currentRound
     * marks a match of that round.
     */
    static byte[][] schedule;
    static int savedMode;
    static int savedStage;
    /**
     * Fixed layout: 0..215 saveTable, 216 savedMode, 217..230 savedSettings, 231 savedStage, 232
     * savedFlag, 233 savedLevel, 234 selectedTeam, 243..260 savedRecords, 261 savedBest, 262
     * savedScore, so it needs at least 263 bytes.
     */
    static byte[] saveBuffer;
    static byte[] saveTable;
    static byte[] savedSettings;
    static byte[] savedRecords;
    static byte savedScore;
    static byte savedBest;
    static boolean paused;
    static boolean wasHidden;
    private static boolean running;
    public static long frameCounter;
    /**
     * Divisor for the frame budget in run(): 20 gives 1000/20 = 50 ms per frame. It must not be
     * zero.
     */
    static int targetFps;
    public static int gameMode3;
    /**
     * Frame count within the current game state; setGameState zeroes it and paintState increments
     * it after each frame.
     */
    public static int gameStatus;
    public static boolean exitRequested;
    private static Graphics canvasGraphics;
    /**
     * Set for the length of paintState so that a nested paint call returns at once instead of
     * re-entering the state machine.
     */
    static boolean painting;
    /**
     * Time the intro ended; state 8 uses it to keep the screen blank for its first second.
     */
    private static long stateStartTime;
    public static Camera menuAtlasOp;
    public static Camera menuAtlas;
    public static Camera flagAtlas;
    public static Camera ingameAtlas;
    public static Camera bonusAtlas;
    public static Sprite opSprite;
    public static Sprite digitFont;
    public static Sprite flagActor;
    public static Sprite ingameSprite;
    public static Sprite bonusSprite;
    public static Image backdropImage;
    static String loadLog;
    static Camera loadAtlas;
    static Sprite cachedEntityA;
    static Sprite cachedEntityB;
    static Camera cachedEntityC;
    static Sprite mainMenuSprite;
    static Camera cachedEntityD;
    static Sprite actorSprite;
    static Camera cachedEntityF;
    static Sprite actorA;
    static Camera extraAtlas;
    static Sprite[] actorsRow;
    static Sprite arrowSprite;
    static Sprite clothingSprite;
    static Camera clothingResourceA;
    static Camera clothingResourceB;
    static Sprite clothingIconA;
    static Sprite clothingIconB;
    static Sprite menuSpriteD;
    static Image tileImage;
    static Graphics tileGraphics;
    static int[] pixelBuffer;
    static int[][] layoutTable;
    private static short[] colorTableA;
    private static short[] colorTableB;
    private static short[] colorTableC;
    public static int menuState;
    public static int nextScreen;
    static Image stageImage;
    static Image overlayImage;
    private static Image fontImage;
    static Graphics fontGraphics;
    private static int lastMenuCode;
    private static int menuIndex;
    private static int selectedTeam;
    /**
     * Index 0 is compared against the round pairings to find the team whose opponent goes into
     * index 1.
     */
    private static int[] matchTeams;
    private static boolean ingameLoaded;
    private static boolean rateFlag;
    /**
     * Filled by setGameState(6) with three distinct values from randomRange(0, 17), none of them
     * 13.
     */
    private static int[] chosenKeys;
    public static short[][] cornerPoints;
    /**
     * While set, every frame adds one to the elapsed time of the 11 sprites on each side of Pitch.
     */
    public static boolean fastForward;
    private static boolean inputChanged;
    /**
     * Per-entry start positions, reset each time state 2 is entered; see setGameState.
     */
    static int[] rollOffsetX;
    static int[] rollOffsetY;

    // Collects the pairings of the current round and finds the opponent of the player's team.
    private static void findRoundOpponent() {
        // With a stride of four and one pair per team, the highest index written is below
        // 2*teamCount, so this clears every slot used. Unused slots stay -1.
        for (int i = 0; i < teamCount * 2; ++i) {
            roundPairs[i] = -1;
        }
        int pairCount = 0;
        for (byte home = 0; home < teamCount; ++home) {
            for (byte away = 0; away < teamCount; ++away) {
                // Any cell matching the round is a fixture, so each pair is found once, in
                // row-major order of home then away.
                if (schedule[home][away] == currentRound) {
                    roundPairs[4 * pairCount] = home;
                    roundPairs[4 * pairCount + 1] = away;
                    // If the tracked team is home, the opponent is the away team; if it is away,
                    // the opponent is the home team. If it plays in no pair, matchTeams[1] keeps
                    // its old value.
                    if (roundPairs[pairCount * 4] == matchTeams[0]) {
                        matchTeams[1] = roundPairs[pairCount * 4 + 1];
                    } else if (roundPairs[pairCount * 4 + 1] == matchTeams[0]) {
                        matchTeams[1] = roundPairs[pairCount * 4];
                    }
                    ++pairCount;
                }
            }
        }
        // Loads the opponent into slot 1, using its compressedBuf entry modulo 16; an entry of 21
        // would select 5.
        GameCanvas.loadTeam(1, compressedBuf[matchTeams[1]] % 16, 0);
    }

    // Adds the results of all matches of the current round to the standings.
    private static void applyRoundResults() {
        resultIndex = 0;
        for (int home = 0; home < teamCount; ++home) {
            for (int away = 0; away < teamCount; ++away) {
                if (schedule[home][away] == currentRound) {
                    // Going by the branches below, 3 counts as a home win, 2 as a draw, and any
                    // other value as an away win.
                    byte result = GameCanvas.simulateMatch(home, away);
                    // For result 3, home gets column 2 and away gets column 4. For 2, both get
                    // column 3. For 1, home gets column 4 and away gets column 2. So columns 2, 3
                    // and 4 tally wins, draws and losses for these values.
                    standings[home][5 - result]++;
                    standings[away][1 + result]++;
                    // Column 1 collects points: 3 for a win, 1 each for a draw.
                    if (result == 3) {
                        standings[home][1] += 3;
                    } else if (result == 2) {
                        standings[home][1]++;
                        standings[away][1]++;
                    } else {
                        standings[away][1] += 3;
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
                saveBuffer[i] = saveTable[i];
            }
            saveBuffer[216] = (byte) savedMode;
            System.arraycopy(savedSettings, 0, saveBuffer, 217, 14);
            saveBuffer[231] = (byte) savedStage;
        }
        saveBuffer[232] = (byte) (savedFlag ? 1 : 0);
        saveBuffer[233] = (byte) savedLevel;
        saveBuffer[234] = (byte) selectedTeam;
        System.arraycopy(savedProgress, 0, saveBuffer, 230, savedProgress.length);
        // savedRound is written one byte past the end of the progress bytes, leaving a single-byte
        // gap.
        saveBuffer[230 + savedProgress.length + 1] = savedRound;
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
            saveTable[i] = saveBuffer[i];
        }
        savedMode = saveBuffer[216];
        System.arraycopy(saveBuffer, 217, savedSettings, 0, 14);
        savedStage = saveBuffer[231];
        // Only a stored byte of exactly 1 restores the flag as true.
        savedFlag = saveBuffer[232] == 1;
        savedLevel = saveBuffer[233];
        selectedTeam = saveBuffer[234];
        System.arraycopy(saveBuffer, 230, savedProgress, 0, savedProgress.length);
        savedRound = saveBuffer[230 + savedProgress.length + 1];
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
     * the music. A running match is sent to menu state 3 of state 2, with fastForward set. Menu 50
     * is re-entered with menuActive cleared.
     */
    protected final void hideNotify() {
        paused = true;
        wasHidden = true;
        pauseTimer = 0;
        if (gameMode3 == 4) {
            GameCanvas.setGameState(2);
            GameCanvas.setMenuState(3);
            fastForward = true;
        } else if (gameMode3 == 2 && menuState == 50) {
            menuActive = false;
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
     * Called when the canvas is shown again. It resumes the loop, marks input and the screen for
     * refresh, and adjusts the menu cursor. It restarts music unless the game is in the boot or
     * load states (16, 1) or in menu state 1 or a negative one. Menus 3 and 50 get track 1 and
     * others track 0.
     */
    protected final void showNotify() {
        paused = false;
        inputChanged = true;
        if (gameMode3 == 2 && menuState == 124 && menuIndex == 0) {
            menuIndex = 1;
        }
        // In state 9 this puts the cursor back on the first of the two options.
        if (gameMode3 == 2 && menuState == 3 || gameMode3 == 9) {
            menuIndex = 0;
        }
        refreshNeeded = true;
        if ((menuState > 1 || menuState == 0) && gameMode3 != 16 && gameMode3 != 1) {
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
            while (System.currentTimeMillis() - t < (long)(1000 / targetFps)) {
                Thread.yield();
            }
        }
        FOOTBALL2009.midlet.destroyApp(true);
        FOOTBALL2009.midlet = null;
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
     * Every caller restarts gameStatus at 0. Because paintState adds one after the frame that made
     * the call, the first frame of the new state sees gameStatus 1, which is why the loaders start
     * their steps at 1.
     */
    public static void setGameState(int gameState) {
        GameCanvas.gameMode3 = gameState;
        System.out.println("s_gameState" + GameCanvas.gameMode3);
        gameStatus = 0;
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
        switch (gameMode3) {
            case 1: {
                // The boot load state. At gameStatus 0 it loads or creates the save. At 1 it holds
                // for three seconds. On every frame from 1 on it draws progress against 27 and
                // runs the matching runLoadStep step.
                GameCanvas.fillGradientBand(20, 156, 20, 254, 254, 0);
                if (gameStatus == 0) {
                    try {
                        GameCanvas.saveOrLoadRecord(false);
                        System.gc();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                if (gameStatus == 1) {
                    long ti = System.currentTimeMillis();
                    // This busy wait runs inside paint, so the whole frame loop stalls for those
                    // three seconds.
                    while (System.currentTimeMillis() - ti < 3000L) {
                        Thread.yield();
                    }
                }
                GameCanvas.drawRateFrameSimple(gameStatus, 27);
                GameCanvas.runLoadStep();
                break;
            }
            case 2: {
                GameCanvas.updateCurrentScreen();
                break;
            }
            case 3: {
                // Runs for a single frame: the match is prepared, and the next frame goes to state
                // 4.
                GameCanvas.prepareMatch();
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
                GameCanvas.runStateStep();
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
                if (gameStatus % 20 < 10) {
                    GameCanvas.drawText(g, "\u041d\u0430\u0436\u043c\u0438 5 \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u0447\u0430\u0442\u044c \u0438\u0433\u0440\u0443", 120, 300, 1, 1, 2);
                }
                if (!GameCanvas.isKeyJustPressed(256)) break;
                // Drops the intro sprite and atlas before the menu so their memory can be
                // collected. The backdrop is reloaded below because it was cleared here.
                if (null != opSprite) {
                    Sprite.releaseAll();
                    opSprite = null;
                }
                if (null != menuAtlasOp) {
                    menuAtlasOp.release();
                    menuAtlasOp = null;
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
                g.setColor(0xFFFFFF);
                g.setColor(15742261);
                GameCanvas.drawText(g, "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?", 120, 160 - 54, 1, 1, 0);
                GameCanvas.drawText(g, "\u0414\u0430", 120, 160 - 34, 1, 1, 0);
                GameCanvas.drawText(g, "\u041d\u0435\u0442", 120, 160 - 16, 1, 1, 0);
                // The cursor row is 106 + 20 = 126 for option 0 and 106 + 38 = 144 for option 1,
                // matching the two option lines.
                GameCanvas.drawText(g, "<        >", 120, 160 - 54 + (menuIndex == 0 ? 20 : 38), 1, 1, 0);
                GameCanvas.drawText(g, "\u041e\u041a", 5, 295, 1, 0, 0);
                if (GameCanvas.isKeyJustPressed(17)) {
                    menuIndex = 1 - menuIndex;
                }
                if (!GameCanvas.isKeyJustPressed(8448)) break;
                // Choosing the first option turns sound on. The intro (state 13) then starts, with
                // music requested at the same time.
                soundOn = menuIndex == 0;
                GameCanvas.setGameState(13);
                GameCanvas.playMusic(0);
                exitRequested = false;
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
                // Plays the intro animation. For each listed kind, repeatAction draws the pattern
                // region extra times according to how far cpre is from the given frame. Pressing
                // key mask 8192, or the end of the animation, moves to state 8 and records the
                // time for its one-second blank.
                GameCanvas.setupSprite(opSprite, 120, 160, false);
                GameCanvas.repeatAction(0, 0, 240, 320, 0, opSprite.cpre, 25, false);
                GameCanvas.repeatAction(0, 0, 240, 320, 0, opSprite.cpre, 5, true);
                GameCanvas.repeatAction(0, 0, 240, 320, 3, opSprite.cpre, 5, true);
                GameCanvas.repeatAction(0, 0, 240, 320, 4, opSprite.cpre, 25, false);
                GameCanvas.repeatAction(0, 0, 240, 320, 4, opSprite.cpre, 5, true);
                GameCanvas.repeatAction(0, 0, 240, 320, 5, opSprite.cpre, 5, true);
                GameCanvas.repeatAction(0, 0, 240, 320, 6, opSprite.cpre, 0, false);
                GameCanvas.repeatAction(0, 0, 240, 320, 9, opSprite.cpre, 5, true);
                GameCanvas.repeatAction(0, 0, 240, 320, 10, opSprite.cpre, 5, false);
                GameCanvas.repeatAction(0, 0, 240, 320, 12, opSprite.cpre, 5, true);
                GameCanvas.repeatAction(0, 0, 240, 320, 13, opSprite.cpre, 0, false);
                g.setColor(0xFFFFFF);
                GameCanvas.drawText(g, "\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", 5, 295, 1, 0, 0);
                if (opSprite.done || GameCanvas.isKeyJustPressed(8192)) {
                    GameCanvas.setGameState(8);
                    opSprite = null;
                    menuAtlasOp = null;
                    stateStartTime = System.currentTimeMillis();
                    break;
                }
                break;
            }
            case 15: {
                GameCanvas.fillScreen(0xFFFFFF);
                GameCanvas.setupSprite(currentSprite, 120, 160, false);
                // Waits until the logo animation has finished, then frees it and starts the boot
                // load in state 1.
                if (!currentSprite.done) break;
                currentMap.release();
                currentMap = null;
                currentSprite = null;
                GameCanvas.setGameState(1);
                break;
            }
            case 16: {
                GameCanvas.fillScreen(0xFFFFFF);
                try {
                    // Allocates 13 slots for each animation table, then lets loadLevelData fill
                    // them one block at a time until it returns false.
                    DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    Sprite.seqA = new short[13][];
                    Sprite.seqB = new short[13][];
                    Sprite.seqC = new short[13][];
                    Sprite.seqD = new short[13][];
                    Sprite.byteSeqA = new byte[13][];
                    Sprite.byteSeqB = new byte[13][];
                    Sprite.byteSeqC = new byte[13][];
                    while (GameCanvas.loadLevelData(dis)) {
                    }
                    dis.close();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                currentMap = new Camera();
                currentMap.load("/LG");
                currentMap.setOrigin(0, 0);
                currentSprite = new Sprite(-1, 5, 0, currentMap, true);
                loadAtlas = new Camera();
                loadAtlas.load("/LOAD");
                loadAtlas.setOrigin(0, 0);
                cachedEntityA = new Sprite(-1, 11, 0, loadAtlas, true);
                cachedEntityB = new Sprite(-1, 11, 1, loadAtlas, true);
                GameCanvas.setGameState(15);
                // Starts with the identity mapping, so team i refers to entry i until a save or
                // load changes it.
                for (byte i = 0; i < compressedBuf.length; ++i) {
                    compressedBuf[i] = i;
                }
                break;
            }
            default: {
                break;
            }
        }
        ++gameStatus;
        // Applied after the state's own work, once per frame, whatever the current state;
        // Pitch.leftSide and rightSide must exist while the flag is set.
        if (GameCanvas.fastForward) {
            for (int i = 0; i < 11; ++i) {
                Pitch.leftSide.sprites[i].elapsed += 1L;
                Pitch.rightSide.sprites[i].elapsed += 1L;
            }
        }
        painting = false;
    }

    /**
     * Acts only when opSprite.kind equals n. In reverse mode it draws the region end - anim times
     * when anim is below end; otherwise anim - end times when anim is above end. With anim 3 and
     * end 5 in reverse it draws twice.
     */
    private static void repeatAction(int x, int y, int w, int h, int n, int anim, int end, boolean _reverse) {
        if (opSprite.kind == n) {
            if (_reverse) {
                if (anim < end) {
                    for (int i = 0; i < end - anim; ++i) {
                        GameCanvas.drawPatternRegion(x, y, w, h);
                    }
                }
            } else if (anim > end) {
                for (int i = 0; i < anim - end; ++i) {
                    GameCanvas.drawPatternRegion(x, y, w, h);
                }
            }
        }
    }

    /**
     * One boot load step per frame, keyed by gameStatus. Odd frames 1, 3, 5 and 7 load the table,
     * the resources, config 3 and the board. Frame 13 collects garbage and moves on to state 5.
     * Even frames and any frame past 13 only call System.gc, so each loader starts with freed
     * memory.
     */
    private static void runLoadStep() {
        try {
            if ((gameStatus & 1) != 0) {
                new StringBuffer().append(gameStatus).append(" begin: ").toString();
            }
            switch (gameStatus) {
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
            if ((gameStatus & 1) != 0) {
                new StringBuffer().append(gameStatus).append(" end: ").toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu load, one step per frame keyed by gameStatus. Step 1 frees everything held, and later
     * steps rebuild the atlases, sprites and backdrop. Step 31 leaves the state. Steps not listed
     * only collect garbage. After ingame play the path leads to the sound prompt and intro;
     * otherwise it goes to the menu screen in nextScreen.
     */
    private static void loadMenuResources() {
        if ((gameStatus & 1) != 0) {
            new StringBuffer().append(gameStatus).append(" loadMenuRes begin: ").toString();
        }
        loadLog = "" + gameStatus;
        switch (gameStatus) {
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
                stripData = new byte[2][];
                GameCanvas.loadTitle(0);
                break;
            }
            case 4: {
                menuAtlas = new Camera();
                menuAtlas.load("/MMU");
                if (menuAtlas == null) {
                    loadLog = loadLog + "A";
                }
                menuAtlas.setOrigin(0, 100);
                // These four sprites all draw from menuAtlas, so it has to be loaded before them
                // and outlive them.
                digitFont = new Sprite(-1, -1, 0, -1, menuAtlas, false);
                arrowSprite = new Sprite(-1, -1, 0, 1, menuAtlas, true);
                clothingSprite = new Sprite(-1, -1, 0, 0, menuAtlas, true);
                menuSpriteD = new Sprite(-1, -1, 0, 2, menuAtlas, true);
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
                cachedEntityC = new Camera();
                cachedEntityC.load("/MMB");
                cachedEntityC.setOrigin(0, 0);
                mainMenuSprite = new Sprite(-1, -1, 10, -1, cachedEntityC, false);
                break;
            }
            case 5: {
                // Built only when absent. releaseMenuImages clears flagAtlas, so it is rebuilt on
                // each reload, but bonusAtlas is not released there and is built once.
                if (flagAtlas == null) {
                    flagAtlas = new Camera();
                    flagAtlas.load("/FLAG");
                    flagAtlas.setOrigin(0, 20);
                    flagActor = new Sprite(-1, -1, 1, -1, flagAtlas, false);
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
                layoutTable = new int[4][256];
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
                cachedEntityD = new Camera();
                cachedEntityD.load("/HT1");
                cachedEntityD.setOrigin(0, 5);
                actorSprite = new Sprite(-1, -1, 6, -1, cachedEntityD, false);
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
                GameCanvas.fillPatternBuffer(0, 4);
                break;
            }
            case 11: {
                // The intro sprite is only needed on the ingame path, which goes on through states
                // 9 and 13 that draw it.
                if (ingameLoaded) {
                    menuAtlasOp = new Camera();
                    menuAtlasOp.load("/OP");
                    menuAtlasOp.setOrigin(0, 0);
                    opSprite = new Sprite(-1, -1, 4, 0, menuAtlasOp, true);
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
                layoutTable = null;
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
                // dirtyFlag makes the chunk load happen only once, however many times the menu is
                // reloaded.
                if (!dirtyFlag) {
                    GameCanvas.loadChunks(3072);
                    dirtyFlag = true;
                }
                break;
            }
            case 31: {
                fastForward = false;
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
        if ((gameStatus & 1) != 0) {
            new StringBuffer().append(gameStatus).append(" end: ").toString();
        }
    }

    /**
     * Drops the references to all menu-time buffers, images and tables, releases the menu and
     * ingame atlases, and then requests a collection so the memory is freed before the next load
     * step.
     */
    private static void releaseMenuResources() {
        if (ResourceCache.entries[1] != null) {
            ResourceCache.entries[1] = null;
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
        if (GameCanvas.backgroundImage != null) {
            GameCanvas.backgroundImage = null;
        }
        if (GameCanvas.screenGraphics != null) {
            GameCanvas.screenGraphics = null;
        }
        if (GameCanvas.iconImage != null) {
            GameCanvas.iconImage = null;
        }
        if (GameCanvas.bannerImage != null) {
            GameCanvas.bannerImage = null;
        }
        if (colorTableA != null) {
            colorTableA = null;
        }
        if (colorTableB != null) {
            colorTableB = null;
        }
        if (colorTableC != null) {
            colorTableC = null;
        }
        if (GameCanvas.tileImage != null) {
            GameCanvas.tileImage = null;
        }
        if (GameCanvas.tileGraphics != null) {
            GameCanvas.tileGraphics = null;
        }
        if (groupOrder != null) {
            groupOrder = null;
        }
        if (GameCanvas.packetBuf != null) {
            GameCanvas.packetBuf = null;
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
        if (null != cachedEntityC) {
            cachedEntityC.release();
            cachedEntityC = null;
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
        if (null != menuSpriteD) {
            Sprite.releaseAll();
            menuSpriteD = null;
        }
        if (null != flagAtlas) {
            flagAtlas.release();
            flagAtlas = null;
        }
        if (null != flagActor) {
            Sprite.releaseAll();
            flagActor = null;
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
     * Releases the ingame atlas, the extra atlases and their sprites. actorsRow is only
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
        if (null != actorA) {
            Sprite.releaseAll();
            actorA = null;
        }
        if (null != cachedEntityF) {
            cachedEntityF.release();
            cachedEntityF = null;
        }
        if (null != actorsRow) {
            actorsRow = null;
        }
        if (null != extraAtlas) {
            extraAtlas.release();
            extraAtlas = null;
        }
    }

}
