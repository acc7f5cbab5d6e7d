/*
 * Runs one game screen's per-frame logic and drawing from static state. update() advances a tick
 * counter, handles the pause and exit keys, runs the match clock, steps every entity and both
 * teams, moves the camera, and then draws world layers, weather, HUD, radar and markers in a fixed
 * order. Period state (difficultyCode, elapsedMs, minutesLeft, modeSub, warnMinutes) is written by
 * nextStage and resetGame and is read by updateClock, isLevelOver and advanceTurn. Camera state is
 * set by setTransition, setTransitionTarget and focusCamera and is applied each frame by
 * moveCamera, whose position drawSpriteAt uses to cull sprites placed in world coordinates.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, LocalizedStrings {
    static int savedViewX;
    static int frameCount;
    /**
     * Indexed by difficultyIndex in nextStage, each entry being the real minutes a 90-minute
     * period lasts; index 1 gives 5 * 60 * 1000 = 300000 ms.
     */
    static final byte[] speedSteps = {3, 5, 7, 10, 20};
    /**
     * Real milliseconds over which updateClock spreads 90 game minutes; outside league play
     * nextStage replaces this default from speedSteps.
     */
    static int timeLimit = 30000;
    static boolean flagK = true;
    static boolean allowSkip = true;
    static boolean canvasReady = true;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static Image bannerImage;
    static Image iconImage;
    static Sprite currentSprite;
    static Camera currentMap;
    public static boolean flagW;
    private static boolean drawOverlay;
    public static int barOffset;
    static int cameraX;
    static int currentTick;
    static boolean levelLoaded;
    static int gameMode;
    static boolean needsRedraw;
    static int numTiles;
    static int animFrame;
    static int focusIndex;
    static int chainLength;
    static int auxValue;
    static short[][] playerPositions;
    static byte[][] chunks;
    static boolean dirtyFlag;
    static VolumeControl volumeControl;
    static byte[][] stripData;
    static final byte[] paletteRaw;
    static byte bgIndex;
    static boolean inLeague;
    static byte[] teamData;
    static int decodeCount;
    static byte[][] cellStates;
    static byte[] scheduleData;
    static final byte[] groupOrder;
    static final short[] groupSizes;
    static byte[] compressedBuf;
    static int introStep;
    static int currentSlot;
    static int gameMode2;
    static int levelCounter;
    static boolean backgrounded;
    public static long clockTicks;
    public static int gameState;
    public static int gameMode3;
    public static boolean exitRequested;
    private static Graphics canvasGraphics;
    public static boolean inFrame;
    public static String[] labelTexts2;
    public static Sprite bonusSprite;
    public static Image backdropImage;
    static Camera cachedEntityD;
    static Sprite actorSprite;
    static Sprite[] actorsRow;
    static Sprite[] actorsExtra;
    static Sprite arrowSprite;
    static int[][] layoutTable;
    static final String[] labelNames;
    static int currentRegion;
    public static int nextScreen;
    private static int menuIndex;
    private static int difficultyIndex;
    private static int[] candidates;
    public static byte[] packedFlags;
    public static byte[] positionRowBytes;
    public static int countA3;
    public static int countB;
    private static int menuBaseY;
    private static boolean endGameFlag;
    public static boolean fastForward;
    private static int endMode;
    private static boolean inputChanged;
    static Random rng;
    static int clothingIndexA;
    static int difficultyCode;
    static long elapsedMs;
    static long lastTickMs;
    static int minutesLeft;
    static int modeSub;
    static int lastSeconds;
    static int warnMinutes;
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
     * checksumA and checksumB are used only as the upper bounds when clamping camera X and Y.
     */
    static int checksumA;
    static int checksumB;
    /**
     * World position of the top-left corner of the 240x320 view; drawSpriteAt subtracts it to get
     * screen coordinates.
     */
    protected static int cameraX2;
    protected static int cameraY;
    static int cameraVx;
    static int cameraVy;
    /**
     * 0 follows the carrier, receiver or ball automatically, 1 follows a fixed entity, and 2
     * glides to a fixed point set by focusCamera.
     */
    static int cameraMode;
    static boolean cameraSnap;
    static Entity cameraFocus;
    static boolean cameraFocusIsUnit;
    static int targetX;
    static int targetY;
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
    static boolean cameraSnapped;

    /**
     * Repaints the backdrop only on the frame after inputChanged is set, then draws three labels
     * 27 px apart starting at menuBaseY + 5, with style 2 for menuIndex and style 3 for the
     * others.
     */
    private static void drawMenu() {
        if (inputChanged) {
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            inputChanged = false;
        }
        if (!fastForward) {
            drawStripeDefault();
        }
        drawPanelGrid(40, 125, 160, 3, 30, 100, false, true);
        for (int i = 0; i < 3; i++) {
            drawLabel(canvasGraphics, labelTexts2[31 + i], 120, menuBaseY + i * 27 + 5, 1, 1, i == menuIndex ? 2 : 3);
        }
        updateMenu();
        moveSelection(3);
    }

    /**
     * On a repaint frame, shows either the live map clipped to the left 100 px (while fastForward)
     * or the full backdrop, plus the selection panel unless endMode is 2.
     */
    private static void drawStatus() {
        if (inputChanged) {
            if (fastForward) {
                updateViewport(cameraX2, cameraY);
                renderEntities();
                canvasGraphics.setClip(0, 0, 100, 320);
                drawMapView(canvasGraphics);
            } else {
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            }
            if (endMode != 2) {
                drawPatternRegion(3, 99, 144, 143);
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 6);
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 4);
                bonusSprite.drawFrame(canvasGraphics, 0, 100, 13);
                drawSelectRows(canvasGraphics, 0, 105, 2, menuIndex);
            }
            // When backgrounded is set it is consumed here instead of inputChanged, so the full
            // repaint runs once more on the next frame.
            if (backgrounded) {
                backgrounded = false;
            } else {
                inputChanged = false;
            }
        }
        // These frames are redrawn every frame, not just on repaint frames, except while
        // fastForward is set.
        if (!fastForward && endMode != 2) {
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 6);
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 4);
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 13);
            drawSelectRows(canvasGraphics, 0, 105, 2, menuIndex);
        }
        if (!fastForward && endMode == 1) {
            bonusSprite.drawFrame(canvasGraphics, 0, 100, 4);
        }
        drawSideMarkers(0, -1);
        updateMenu();
    }

    /**
     * Draws the ranking only on the repaint frame and draws the arrow sprite at the screen centre
     * (120, 160) every frame.
     */
    private static void drawBoard() {
        if (inputChanged) {
            canvasGraphics.drawImage(backdropImage, 0, 0, 0);
            inputChanged = false;
            drawRanking();
        }
        setupSprite(arrowSprite, 120, 160, false);
        updateMenu();
    }

    /**
     * Starts the next period. Outside league play the period length is reset from speedSteps; for
     * example speedSteps[2] = 7 gives 420000 ms. minutesLeft is seeded with the displayed offset
     * (45 for code 2, 15 for code 4), and warnMinutes is the cap at which updateClock stops the
     * period: 45 for codes up to 2 and 15 after that.
     */
    private static void nextStage() {
        if (!inLeague) {
            timeLimit = ((speedSteps[difficultyIndex] * 60) * 1000);
        }
        difficultyCode++;
        elapsedMs = 0L;
        minutesLeft = (difficultyCode == 2 ? 45 : (difficultyCode == 4 ? 15 : 0));
        modeSub = 0;
        timerPaused = false;
        warnMinutes = ((difficultyCode <= 2) ? 45 : 15);
    }

    /**
     * Advances the game clock only in normal play, meaning gameMode3 is not 1, phase is 0, the
     * mode is not 2 or 6, and difficultyCode is not 99.
     */
    private static void updateClock() {
        if (gameMode3 == 1 || GameState.phase != 0) {
            // Outside running play only the reference time moves forward, so time spent in other
            // phases is never added to elapsedMs.
            lastTickMs = System.currentTimeMillis();
        } else {
            if ((gameMode != 2) && (gameMode != 6)) {
                if (difficultyCode != 99) {
                    if (!timerPaused) {
                        long currentTimeMillis = System.currentTimeMillis();
                        elapsedMs += (currentTimeMillis - lastTickMs);
                        lastTickMs = currentTimeMillis;
                        // 90 game minutes are spread over timeLimit real milliseconds
                        modeSub = (int) ((((90 * 60) * elapsedMs) / ((long) timeLimit)));
                        minutesLeft = modeSub / 60;
                        modeSub %= 60;
                    }
                    // At the cap, the period ends with event 9 only when the ball is within 67584
                    // of zero on X, or past that line with the phase-3 attacking condition shown.
                    // Otherwise timerPaused holds the clock at warnMinutes:00 until the condition
                    // is met on a later frame.
                    if (minutesLeft >= warnMinutes) {
                        boolean collide = false;
                        if ((Entity.ball.posX <= 67584) && (Entity.ball.posX >= -67584)) {
                            collide = true;
                        } else if (Entity.ball.posX > 67584) {
                            if ((GameState.phase != 0) && (GameState.phase == 3)) {
                                if (!GameState.teams[GameState.activeTeam].attacking) {
                                    collide = true;
                                }
                            }
                        } else if ((Entity.ball.posX < -67584)
                                && ((GameState.phase != 0) && (GameState.phase == 3))
                                && (GameState.teams[GameState.activeTeam].attacking)) {
                            collide = true;
                        }
                        if (collide) {
                            GameState.startEvent(9, GameState.kickoffSide, Entity.ball.posX, Entity.ball.posY);
                            timerPaused = false;
                        } else {
                            timerPaused = true;
                        }
                        minutesLeft = warnMinutes;
                        modeSub = 0;
                    }
                    // Adds the display offset after the cap check, so the cap compares elapsed
                    // minutes of this period only. Code 2 shows 45 to 90 and code 4 shows 15 to
                    // 30.
                    if (difficultyCode == 2) {
                        minutesLeft += 45;
                    } else if (difficultyCode == 4) {
                        minutesLeft += 15;
                    }
                    // lastSeconds follows modeSub only in coarse jumps: a move of more than 14
                    // seconds either way, or a wrap to 0. From lastSeconds 0, modeSub 15 updates
                    // it but modeSub 14 does not.
                    if ((modeSub > lastSeconds + 14) || ((modeSub == 0) || (modeSub + 14 < lastSeconds))) {
                        lastSeconds = modeSub;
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
        clockTicks++;
        // Key 8192 is ignored in phase 9, and in phase 1 unless subPhase is 0.
        if (isKeyJustPressed(8192) && (GameState.phase != 9) && ((GameState.phase != 1) || (GameState.subPhase == 0))) {
            if (gameMode == 6) {
                GameState.paused = false;
                // In mode 6 this leaves through initLevel to screen 131 when the canvas is not
                // ready, the end-game flag is set or the intro is still running; otherwise it
                // drops to mode 0 and state 3.
                if ((!canvasReady) || (endGameFlag) || (introStep != 0)) {
                    initLevel();
                    nextScreen = 131;
                    GameState.paused = true;
                } else {
                    gameMode = 0;
                    setGameState(3);
                }
            } else {
                // In every other mode the key opens menu state 3 over the match and sets
                // fastForward, so drawStatus paints the live map behind it.
                setGameState(2);
                setMenuState(3);
                playMusic(0);
                fastForward = true;
            }
        }
        if ((!GameState.paused) && (gameMode == 6)
                && ((GameState.phase == 0) || ((GameState.phase == 2) && (GameState.subPhase == 3)) || (GameState.phase == 1))) {
            GameState.checkAutoPause();
        }
        if ((gameMode == 6) && (!GameState.paused) && (isKeyJustPressed(4096))) {
            GameState.paused = true;
        } else if ((GameState.paused) && (gameState != 5)) {
            if ((clockTicks > GameState.resumeTick) && (isKeyJustPressed(4352))) {
                GameState.paused = false;
            }
            updateViewport(cameraX2, cameraY);
            renderEntities();
            drawProgress();
            return;
        }
        updateClock();
        updateObjects();
        moveCamera(false);
        updateViewport(cameraX2, cameraY);
        drawClouds();
        inFrame = true;
        renderEntities();
        drawScenery();
        drawSnow();
        inFrame = false;
        drawHud();
        // The radar is hidden in the code-99 state and in modes 2 and 6, and is shown only in open
        // play (outside mode 5) or in the listed phase and subPhase pairs.
        if ((drawOverlay) && (difficultyCode != 99)) {
            if ((((GameState.phase == 0) && (gameMode != 5))
                    || ((GameState.phase <= 7) && (GameState.phase > 0) && (GameState.subPhase == 4))
                    || ((GameState.phase == 8) && (GameState.subPhase == 7)))
                    && (gameMode != 2)
                    && (gameMode != 6)) {
                drawRadar();
            }
        }
        // Markers are drawn after the HUD so they stay on top; the target marker also needs flagW
        // and is skipped in phase 8.
        if ((GameState.phase == 0) || (GameState.phase == 1) || (GameState.phase == 2) || (GameState.subPhase > 3)
                || (GameState.stepCounter >= 10010)) {
            Entity.playerMarker.drawMarker(canvasGraphics, cameraX2, cameraY, Unit.controlledId);
            if ((flagW) && (GameState.phase != 8)) {
                Entity.targetMarker.drawMarker(canvasGraphics, cameraX2, cameraY, GameState.markerValue);
            }
        }
        drawHealthBar();
    }

    /**
     * Places fixed scenery at world positions; drawSpriteAt drops anything outside the view, and
     * later calls paint over earlier ones where they overlap. Debris falls only during phases 101
     * to 104, which resetGame starts with event 101.
     */
    private static void drawScenery() {
        drawSpriteAt(2352, 192, actorsRow[0]);
        drawSpriteAt(2384, 176, actorsRow[4]);
        drawSpriteAt(2288, 144, actorsRow[4]);
        drawSpriteAt(2192, 112, actorsRow[4]);
        drawSpriteAt(2096, 80, actorsRow[4]);
        drawSpriteAt(2000, 48, actorsRow[4]);
        drawSpriteAt(1904, 16, actorsRow[4]);
        drawSpriteAt(400, 192, actorsRow[5]);
        drawSpriteAt(240, 96, actorsRow[6]);
        drawSpriteAt(464, 96, actorsRow[6]);
        drawSpriteAt(512, 96, actorsRow[6]);
        drawSpriteAt(496, 192, actorsRow[6]);
        drawSpriteAt(160, 256, actorsRow[7]);
        drawSpriteAt(64, 208, actorsRow[7]);
        drawSpriteAt(560, 128, actorsRow[7]);
        drawSpriteAt(464, 128, actorsRow[7]);
        drawSpriteAt(368, 48, actorsRow[7]);
        drawSpriteAt(160, 272, actorsRow[8]);
        drawSpriteAt(96, 224, actorsRow[8]);
        drawSpriteAt(240, 128, actorsRow[8]);
        drawSpriteAt(256, 240, actorsRow[8]);
        drawSpriteAt(288, 352, actorsRow[9]);
        drawSpriteAt(384, 320, actorsRow[9]);
        drawSpriteAt(480, 288, actorsRow[9]);
        drawSpriteAt(576, 256, actorsRow[9]);
        drawSpriteAt(672, 224, actorsRow[9]);
        drawSpriteAt(768, 192, actorsRow[9]);
        drawSpriteAt(864, 160, actorsRow[9]);
        drawSpriteAt(240, 368, actorsRow[10]);
        drawSpriteAt(400, 112, actorsRow[10]);
        drawSpriteAt(336, 336, actorsRow[10]);
        drawSpriteAt(432, 304, actorsRow[10]);
        drawSpriteAt(528, 272, actorsRow[10]);
        drawSpriteAt(624, 240, actorsRow[10]);
        drawSpriteAt(720, 208, actorsRow[10]);
        drawSpriteAt(816, 176, actorsRow[10]);
        drawSpriteAt(2160, 80, actorsRow[0]);
        drawSpriteAt(2464, 80, actorsRow[0]);
        drawSpriteAt(2656, 160, actorsRow[0]);
        drawSpriteAt(2032, 32, actorsRow[0]);
        drawSpriteAt(2320, 128, actorsRow[0]);
        drawSpriteAt(2352, 192, actorsRow[1]);
        drawSpriteAt(2480, 240, actorsRow[1]);
        drawSpriteAt(2592, 128, actorsRow[1]);
        drawSpriteAt(1952, 64, actorsRow[1]);
        drawSpriteAt(2640, 288, actorsRow[2]);
        drawSpriteAt(2496, 128, actorsRow[2]);
        drawSpriteAt(2288, 64, actorsRow[2]);
        drawSpriteAt(2064, 96, actorsRow[2]);
        drawSpriteAt(2176, 144, actorsRow[2]);
        drawSpriteAt(2384, 96, actorsRow[3]);
        drawSpriteAt(2240, 144, actorsRow[3]);
        drawSpriteAt(2560, 208, actorsRow[3]);
        drawSpriteAt(2400, 176, actorsRow[3]);
        drawSpriteAt(288, 288, actorsRow[0]);
        drawSpriteAt(528, 320, actorsRow[0]);
        drawSpriteAt(240, 256, actorsRow[0]);
        drawSpriteAt(384, 144, actorsRow[0]);
        drawSpriteAt(608, 256, actorsRow[0]);
        drawSpriteAt(576, 128, actorsRow[0]);
        drawSpriteAt(816, 176, actorsRow[0]);
        drawSpriteAt(336, 240, actorsRow[1]);
        drawSpriteAt(400, 192, actorsRow[1]);
        drawSpriteAt(304, 128, actorsRow[1]);
        drawSpriteAt(496, 224, actorsRow[1]);
        drawSpriteAt(480, 128, actorsRow[1]);
        drawSpriteAt(608, 192, actorsRow[1]);
        drawSpriteAt(592, 80, actorsRow[1]);
        drawSpriteAt(224, 432, actorsRow[1]);
        drawSpriteAt(784, 224, actorsRow[1]);
        drawSpriteAt(688, 272, actorsRow[1]);
        drawSpriteAt(464, 352, actorsRow[2]);
        drawSpriteAt(256, 208, actorsRow[2]);
        drawSpriteAt(416, 256, actorsRow[2]);
        drawSpriteAt(528, 96, actorsRow[2]);
        drawSpriteAt(416, 128, actorsRow[2]);
        drawSpriteAt(592, 304, actorsRow[2]);
        drawSpriteAt(784, 96, actorsRow[2]);
        drawSpriteAt(688, 160, actorsRow[2]);
        drawSpriteAt(176, 336, actorsRow[2]);
        drawSpriteAt(320, 400, actorsRow[3]);
        drawSpriteAt(368, 320, actorsRow[3]);
        drawSpriteAt(480, 288, actorsRow[3]);
        drawSpriteAt(224, 176, actorsRow[3]);
        drawSpriteAt(704, 224, actorsRow[3]);
        drawSpriteAt(880, 208, actorsRow[3]);
        drawSpriteAt(736, 128, actorsRow[3]);
        drawSpriteAt(256, 368, actorsRow[3]);
        if ((GameState.phase >= 101) && (GameState.phase <= 104)) {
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
                drawSpriteAt(960 + (i * 48), 272 - (i * 16), actorsRow[12]);
            }
            if (i < 5) {
                drawSpriteAt(96 + (i * 48), 560 - (i * 16), actorsRow[12]);
                drawSpriteAt(1296 + (i * 48), 160 - (i * 16), actorsRow[12]);
                drawSpriteAt(1728 + (i * 48), 96 + (i * 16), actorsRow[11]);
            }
            drawSpriteAt(2400 + (i * 48), 320 + (i * 16), actorsRow[11]);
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
                actorsRow[0].drawFrameAnchored(canvasGraphics, snowX[i], snowY[i], 56 + (i % 4), 3);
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
     * Reuses the snow arrays with the actorsExtra sprites. windX is shared by all particles, so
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
            setupSprite(actorsExtra[i % 6], snowX[i], snowY[i], false);
            snowY[i] += snowSpeed[i];
            snowX[i] += windX;
        }
    }

    // Draws a sprite given in world coordinates if it lies inside the visible area
    private static void drawSpriteAt(int x, int y, Sprite sprite) {
        // The left and top tests are strict but the right and bottom tests are inclusive. With
        // cameraX2 at 100, x = 100 is skipped while x = 340 is drawn at screen X 240.
        if (((x - cameraX2) <= 240) && (x > cameraX2) && (y > cameraY) && ((y - cameraY) <= 320)) {
            setupSprite(sprite, x - cameraX2, y - cameraY, false);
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
        // Only the first numTiles entries of each playerPositions row are cleared.
        for (int i = 0; i < numTiles; i++) {
            playerPositions[0][i] = 0;
            playerPositions[1][i] = 0;
        }
        GameState.homeTeam.score = 0;
        GameState.awayTeam.score = 0;
        GameState.currentPlay = null;
        GameState.lastPlay = null;
        Unit.pendingTarget = null;
        Unit.teamTargets[0] = null;
        Unit.teamTargets[1] = null;
        Unit.teamFlags[0] = false;
        Unit.teamFlags[1] = false;
        GameState.selectedIndex = -1;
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
        GameState.phaseTimer = -1;
        if (gameMode == 4) {
            Entity.placeBall(1312 * 64, 0);
            moveCamera(true);
            GameState.phase = 0;
        } else {
            if ((gameMode == 2) || (gameMode == 1) || (gameMode == 6)) {
                GameState.startEvent(2, GameState.kickoffSide, 0, 60 * 64);
            } else {
                GameState.resetPhase();
                GameState.phase = -1;
                GameState.previousPhase = GameState.phase;
                // With endGameFlag set, the intro camera, event and ball placement are skipped,
                // because the block further down jumps straight to the code-99 state.
                if (!endGameFlag) {
                    focusCamera(true, 2436, 3 * 64 + 39, 0, -1);
                    GameState.startEvent(101, GameState.kickoffSide, 0, 0);
                    moveCamera(true);
                    Entity.placeBall(0, 0);
                }
                for (int i = 0; i < 11; i++) {
                    Unit unitA;
                    (unitA = GameState.homeTeam.players[i]).posX = -16 * 16;
                    unitA.posY = -102656;
                    unitA.direction = 4;
                    unitA.snapToPosition(true);
                    Unit unitB;
                    (unitB = GameState.awayTeam.players[i]).posX = 64 * 64;
                    unitB.posY = -102656;
                    unitB.direction = 4;
                    unitB.snapToPosition(true);
                }
            }
            // difficultyCode is kept only in league play when candidates[1] is 7. Otherwise it
            // restarts at 0, so nextStage makes it 1, the first period with a 45-minute cap.
            if (!inLeague || (candidates[1] != 7)) {
                difficultyCode = 0;
            }
            nextStage();
        }
        if (endGameFlag) {
            difficultyCode = 99;
            GameState.roundCount = 0;
            GameState.kickoffSide = 0;
            GameState.homeTeam.attacking = true;
            GameState.awayTeam.attacking = false;
            Entity.placeBall(103936, 4 * 64);
            moveCamera(true);
            GameState.startEvent(8, GameState.kickoffSide, 1592 * 64, 16 * 64);
        }
        cameraX = 0;
        currentTick = 0;
        levelLoaded = false;
        if ((gameMode == 0) || (gameMode == 3)) {
            playSound(5);
        }
    }

    static void initLevel() {
        // The returned value is discarded; the call only advances the shared generator.
        rng.nextInt();
        // Switches to state 5, draws one last world frame, and resets the 32 slots: packedFlags
        // becomes 0 to 31 in order and the first six positionRowBytes become -1.
        setGameState(5);
        updateViewport(cameraX2, cameraY);
        drawClouds();
        renderEntities();
        exitRequested = true;
        for (int i = 0; i < 32; i++) {
            randomizeSlot(0, i);
            packedFlags[i] = (byte) i;
            if (i < 6) {
                positionRowBytes[i] = -1;
            }
        }
        countA3 = 3;
        countB = 3;
    }

    /**
     * Codes 1 and 3 never end the level. Code 2 ends it when flagK is cleared or the scores
     * differ, code 4 does the same with allowSkip, and code 99 always ends it.
     */
    static boolean isLevelOver() {
        boolean result = false;
        if (difficultyCode == 2) {
            result = (!flagK) || (GameState.homeTeam.score != GameState.awayTeam.score);
        } else if (difficultyCode == 4) {
            result = (!allowSkip) || (GameState.homeTeam.score != GameState.awayTeam.score);
        } else if (difficultyCode == 99) {
            result = true;
        }
        return result;
    }

    /**
     * Called between periods. Example: code 1 is never over, so sides swap, kickoff event 2
     * starts, and nextStage moves to code 2. A tie at code 2 with flagK set leads to codes 3 and
     * 4, and a tie after code 4 moves to the code-99 state with event 8.
     */
    static void advanceTurn() {
        if (isLevelOver()) {
            initLevel();
            nextScreen = 106;
            // levelCounter saturates at 255 instead of growing without limit.
            if (levelCounter < 255) {
                levelCounter++;
            }
        } else {
            if (difficultyCode == 4) {
                difficultyCode = 99;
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
                nextStage();
            }
        }
    }

    /**
     * Steps every state-0 entity from the end of Entity.all to the front, then units. While
     * GameState is halted only the ball moves. Otherwise teams and players act, and the ball moves
     * last so it reacts to this frame's player actions.
     */
    private static void updateObjects() {
        for (int i = Entity.count - 1; i >= 0; i--) {
            Entity entity;
            if ((entity = Entity.all[i]).state == 0) {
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
                // In mode 6, once phaseTimer reaches 50, only home players flagged active keep
                // acting.
                if ((gameMode != 6) || (GameState.phaseTimer < 50) || (GameState.homeTeam.players[i].active)) {
                    GameState.homeTeam.players[i].act();
                }
                // Modes 1 and 2 never run away outfield players, only the keeper at i = 0. Mode 6
                // in phase 0 runs player 0 always and player 9 once phaseTimer reaches 50.
                if (((gameMode != 2) && (gameMode != 1))
                        && ((gameMode != 6) || (i == 0) || (GameState.phase != 0) || ((GameState.phaseTimer >= 50) && (i == 9)))) {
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
    static void setTransition(boolean snap) {
        cameraMode = 0;
        cameraSnap = snap;
    }

    /**
     * Follows the given entity; focusIsUnit enables the look-ahead that moveCamera derives from a
     * Unit's direction.
     */
    static void setTransitionTarget(boolean snap, Entity focus, boolean focusIsUnit) {
        cameraMode = 1;
        cameraSnap = snap;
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
        cameraSnap = snap;
        if ((targetX != x - 120) || (targetY != y - 160)) {
            targetX = x - 120;
            targetY = y - 160;
            targetX = clamp(targetX, 0, checksumA);
            targetY = clamp(targetY, 0, checksumB);
            int absDx = Math.abs(targetX - cameraX2);
            int absDy = Math.abs(targetY - cameraY);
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
            if (targetX < cameraX2) {
                stepX = -stepX;
            }
            if (targetY < cameraY) {
                stepY = -stepY;
            }
            stepCount = 1;
            startCamX = cameraX2;
            startCamY = cameraY;
        }
    }

    /**
     * Applies one frame of camera movement for the current mode, clamps the result to the bounds,
     * and then sets Entity.regionAnchor from the camera X band.
     */
    static void moveCamera(boolean snapNow) {
        // cameraSnap is a one-shot request: it forces a jump on this call and is then cleared.
        if (cameraSnap) {
            snapNow = true;
            cameraSnap = false;
        }
        if (cameraMode == 0) {
            // A carrier becomes the focus after holding the ball for more than 2 ticks in phase 0,
            // or at once in other phases; otherwise a receiver is used, and otherwise the ball.
            if (((Unit.carrier != null) && ((Unit.carrierTicks > 2) || (GameState.phase != 0))) || (Unit.receiver != null)) {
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
            // The projected point is read back from savedViewX and frameCount. The step limits
            // become the focus's offset from its own reference point, and the target places the
            // point at the view centre.
            projectToScreen(cameraFocus.posX, cameraFocus.posY, 0);
            stepX = savedViewX - cameraFocus.refX;
            stepY = frameCount - cameraFocus.refY;
            targetX = savedViewX - 120;
            targetY = frameCount - 160;
            if (cameraFocusIsUnit) {
                // Look ahead in the direction the unit is facing
                switch (((Unit) cameraFocus).direction) {
                    case 0:
                        targetX -= 40;
                        targetY -= 20;
                        break;
                    case 1:
                        targetY -= 20;
                        break;
                    case 2:
                        targetX += 40;
                        targetY -= 20;
                        break;
                    case 3:
                        targetX += 40;
                        break;
                    case 4:
                        targetX += 40;
                        targetY += 20;
                        break;
                    case 5:
                        targetY += 20;
                        break;
                    case 6:
                        targetX -= 40;
                        targetY += 20;
                        break;
                    case 7:
                        targetX -= 40;
                        break;
                    default:
                        break;
                }
            }
        }
        if (snapNow) {
            cameraSnapped = true;
            cameraX2 = targetX;
            cameraY = targetY;
            cameraVx = 0;
            cameraVy = 0;
        } else {
            if (cameraMode == 2) {
                cameraArrived = false;
                // Each position is computed from the start point and stepCount instead of being
                // accumulated, so 8.8 rounding never drifts. When isSameSide holds, the camera
                // lands exactly on the target, and once it sits there cameraArrived is set.
                int nextX = startCamX + ((stepX * stepCount) >> 8);
                int nextY = startCamY + ((stepY * stepCount) >> 8);
                if (isSameSide(targetX, targetY, cameraX2, cameraY, nextX, nextY)) {
                    cameraX2 = targetX;
                    cameraY = targetY;
                } else if ((cameraX2 == targetX) && (cameraY == targetY)) {
                    cameraArrived = true;
                } else {
                    cameraX2 = nextX;
                    cameraY = nextY;
                    stepCount++;
                }
            } else {
                int dx = targetX - cameraX2;
                int dy = targetY - cameraY;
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
                cameraX2 += moveX;
                cameraY += moveY;
                cameraVx = moveX;
                cameraVy = moveY;
            }
        }
        cameraX2 = clamp(cameraX2, 0, checksumA);
        cameraY = clamp(cameraY, 0, checksumB);
        // Bands of camera X select the anchor: below 599, below 1391, below 2183, and everything
        // beyond.
        if (cameraX2 < 599) {
            Entity.regionAnchor.refX = 48;
            Entity.regionAnchor.refY = 640;
            return;
        }
        if (cameraX2 < 1391) {
            Entity.regionAnchor.refX = 1152;
            Entity.regionAnchor.refY = 1008;
            return;
        }
        if (cameraX2 < 2183) {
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
        // The off-screen image is 16 px wider and taller than the 240x320 view, and screenGraphics
        // draws into it.
        backgroundImage = Image.createImage(256, 336);
        screenGraphics = backgroundImage.getGraphics();
    }
}
