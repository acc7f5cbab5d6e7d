/*
 * Runs a group stage and knockout tournament, plays its sounds, draws its tables and saves it, all
 * through static state shared by every method. Each team owns a 7-byte row in cellStates.
 * buildMoveList pairs the teams for the current introStep and finds the player's opponent.
 * computeMoves then plays that round through evaluateMove, which either takes the player's real
 * score from Match or simulates one from ratings, and updates points, win, draw and loss counts
 * and goal difference. After the third group round the top two of each group go into scheduleData,
 * and knockout rounds move winners forward through the slots that groupOrder points to. saveState
 * and loadState copy this state to and from a fixed byte layout that saveToRecordStore keeps as
 * record 1, while playSound and playMusic share one Player, so starting either one stops whatever
 * was playing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// 游戏画面类
public final class GameCanvas extends Canvas implements Runnable, LocalizedStrings {

    static int frameCount = 0;

    static int difficulty;

    // 可选的时限（分钟）
    static final byte[] speedSteps = {3, 5, 7, 10, 20};

    // 时限（毫秒）
    static int timeLimit = 30000;

    static boolean flagK = true;

    static boolean canvasReady = true;

    static Image backgroundImage;

    // 画笔
    static Graphics screenGraphics;

    static Image bannerImage;

    static Camera currentMap;

    public static int highlightColor = 145;

    public static boolean fireHeld = false;

    public static boolean flagW = false;

    static byte[][] frames;

    public static int barOffset = 0;

    public static boolean barDirection;

    public static int countA = 0;

    static int countI = 0;

    // 标志是否播放音乐
    private static boolean effectsOn;

    // 媒体播放器
    private static Player musicPlayer;

    // 当前播放的音乐索引
    private static int currentSound;

    // 加载音效
    static byte[][] chunks;

    // 音量控制
    static VolumeControl volumeControl;

    // 加载音乐
    static byte[][] stripData;

    /**
     * Current photo index, kept in 0..17 by drawPhotoSelect.
     */
    static int decodeCount = 0;

    /**
     * One 7-byte row per team: [0] the rating used to simulate results, [1] points, [2] wins, [3]
     * draws, [4] losses, and [5]-[6] goal difference as a signed short written high byte first.
     */
    static byte[][] cellStates;

    /**
     * Knockout bracket. Group qualifiers go into bytes 0-15 or 16-31, chosen by leagueSaveSlot,
     * and later rounds write winners at offsets taken from groupOrder. After resetBoard, -1 marks
     * an empty slot.
     */
    static byte[] scheduleData;

    /**
     * Start offsets into scheduleData for each knockout round. Round introStep reads its pairs
     * from entry introStep-3 and writes its winners from entry introStep-2, so rounds 3-6 use five
     * entries.
     */
    static final byte[] groupOrder;

    /**
     * Saved and restored unchanged as 32 bytes at offset 325 of the save layout.
     */
    static byte[] compressedBuf;

    // 比赛轮次：0-2为小组赛，3-6为淘汰赛
    static int introStep = 0;

    // 玩家所选队伍的索引
    static int currentSlot;

    // 本轮比赛记录，每场4字节：双方索引和比分
    static byte[] lineupIndexBytes;

    // 比赛场数
    static int moveCount = 0;

    // 玩家比赛结果：3胜，2平，1负
    static byte resultCode = 0;

    // 玩家是否已被淘汰
    static boolean isCritical = false;

    // 参赛队伍数
    static int boardSize;

    /**
     * A value of 1 selects the 365-byte save buffer and the single-group table in drawRanking; any
     * other value selects the 1394-byte buffer and ranks all boardSize teams.
     */
    static int gameMode2;

    /**
     * Its parity picks which 16-byte half of scheduleData receives the group qualifiers.
     */
    static int leagueSaveSlot = 0;

    // 存档记录
    static RecordStore recordStore;

    // 游戏快照
    static byte[] saveBuffer;

    /**
     * Checked per photo in drawPhotoSelect; a zero entry at decodeCount makes it draw the
     * placeholder page.
     */
    static byte[] elapsedTimer;

    public static int gameStatus = 0;

    // 画笔
    private static Graphics canvasGraphics;

    public static String[] labelTexts2;

    public static Sprite digitFont;

    public static Sprite flagActor;

    public static int nextScreen;

    /**
     * Stored in byte 364 of the save layout.
     */
    private static boolean hasSave = false;

    /**
     * In drawRanking it picks which group of four, teams menuIndex*4 to menuIndex*4+3, is ranked
     * and drawn.
     */
    private static int menuIndex = 0;

    // 按键是否被按下
    private static boolean inputChanged;

    /**
     * Index into speedSteps; loadState turns the selected entry into timeLimit.
     */
    private static int difficultyIndex = 0;

    // [0]为玩家队伍，[1]为其本轮对手
    private static int[] candidates;

    /**
     * drawPhotoSelect advances it by one value when leaving the photo screen.
     */
    static Random rng;

    public static void playSound(int soundIndex) {
        if (soundIndex != 4) {
            return;
        }
        if (soundIndex == 1 || soundIndex == 2) {
            return;
        }

        if (!effectsOn) {
            return;
        }
        if (chunks[soundIndex] == null) {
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
            ByteArrayInputStream inputStream = new ByteArrayInputStream(chunks[soundIndex]);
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
        if (!effectsOn) {
            return;
        }
        if (stripData[musicIndex] == null) {
            return;
        }
        try {
            if (musicPlayer != null) {
                stopPlayer();
            }
            stopPlayer();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(stripData[musicIndex]);
            musicPlayer = Manager.createPlayer(inputStream, "audio/mpeg");
            inputStream.close();
            currentSound = musicIndex;
            musicPlayer.realize();
            // VolumeControl may be absent, so the level of 40 on the 0-100 scale is set only when
            // the control exists.
            volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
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
        // Reads the resource /title<index> from the jar root into stripData[index], sizing the
        // buffer from available(). Any I/O error leaves that slot unchanged and is only printed.
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/title").append(index).toString()));
        try {
            stripData[index] = new byte[dataInputStream.available()];
            dataInputStream.read(stripData[index]);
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
                drawText(graphics, subStrings[i], x, y + i * 16, 1, 0, width);
            }
        } else {
            drawText(graphics, LocalizedStrings.gameMessages[textIndex], x, y, 1, 0, width);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void showMenuState() {
        System.gc();
        try {
            if (gameStatus == 1) {
                releaseMenuResources();
            } else if (gameStatus != 2 && gameStatus > 7 && gameStatus > 13) {
                setGameState(11);
            }
        } catch (Throwable throwable) {
            System.out.println("\u0418\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
        }
        // Status 0 draws nothing. Every other status gets the band and the rate frame for
        // gameStatus+1, and status 2 draws that frame a second time.
        if (gameStatus == 0) {
            return;
        }
        fillGradientBand(20, 156, 20, 254, 254, 0);
        drawRateFrame(gameStatus + 1, 8);
        if (gameStatus == 2) {
            drawRateFrame(gameStatus + 1, 8);
        }
    }

    // 照片选择
    private static void drawPhotoSelect(Graphics graphics) {
        // Cycles through 18 photos. The 8516 key mask steps forward by one; if mask 64 is also
        // down the step is 17, which modulo 18 moves back one (0 + 17 = 17).
        int nextDecodeCount = 1;
        if (isKeyJustPressed(8516)) {
            if (isKeyJustPressed(64)) {
                nextDecodeCount = 18 - 1;
            }
            decodeCount += nextDecodeCount;
            decodeCount %= 18;
            inputChanged = true;
        } else if (isKeyJustPressed(4096)) {
            nextScreen = 101;
            rng.nextInt();
            setGameState(5);
            return;
        }
        // A photo with a zero elapsedTimer entry gets a white placeholder page showing its 1-based
        // number and labelTexts2[102].
        if (elapsedTimer[decodeCount] == 0) {
            // 白色背景
            fillScreen(16777215);
            drawText(graphics, new StringBuffer().append("Photo ").append(decodeCount + 1).toString(), 120, 160, 1, 1, 2);
            drawText(graphics, labelTexts2[102], 120, 180, 1, 1, 2);
            inputChanged = false;
        } else if (inputChanged) {
            inputChanged = false;
        }
    }

    // 每场决斗的具体信息记下来,每一场有4个byte,第一个byte是A的索引,第二个byte是B的索引
    private static byte evaluateMove(int indexA, int indexB) {
        // Returns the result as seen from indexA (3 win, 2 draw, 1 loss) and appends a 4-byte
        // record at moveCount: indexA, indexB, A's goals, B's goals. When the player's team is
        // indexA, the real score from Match.home and Match.away is recorded and resultCode,
        // already on the player's side, is returned.
        if (indexA == currentSlot) {
            lineupIndexBytes[moveCount * 4] = (byte) indexA;
            lineupIndexBytes[moveCount * 4 + 1] = (byte) indexB;
            lineupIndexBytes[moveCount * 4 + 2] = (byte) Match.home.goals;
            lineupIndexBytes[moveCount * 4 + 3] = (byte) Match.away.goals;
            moveCount++;
            // The goal difference in bytes 5-6 is updated by each side's goal margin and split
            // back into a high byte and a low byte.
            short stateA = readShort(cellStates[indexA], 5);
            short newState = (short) (stateA + (Match.home.goals - Match.away.goals));
            (cellStates[indexA])[5] = (byte) ((newState & 65280) >> 8);
            (cellStates[indexA])[6] = (byte) (newState & 255);
            short stateC = readShort(cellStates[indexB], 5);
            short stateE = (short) (stateC + (Match.away.goals - Match.home.goals));
            (cellStates[indexB])[5] = (byte) ((stateE & 65280) >> 8);
            (cellStates[indexB])[6] = (byte) (stateE & 255);
            return resultCode;
        }
        // With the player as indexB, the player's goals from Match.home are stored as B's. 4 -
        // resultCode turns the player's result into A's, so a player win of 3 becomes 1.
        if (indexB == currentSlot) {
            lineupIndexBytes[moveCount * 4 + 1] = (byte) indexB;
            lineupIndexBytes[moveCount * 4] = (byte) indexA;
            lineupIndexBytes[moveCount * 4 + 3] = (byte) Match.home.goals;
            lineupIndexBytes[moveCount * 4 + 2] = (byte) Match.away.goals;
            moveCount++;
            short stateA = readShort(cellStates[indexA], 5);
            int stateC = stateA + (Match.away.goals - Match.home.goals);
            (cellStates[indexA])[5] = (byte) ((stateC & 65280) >> 8);
            (cellStates[indexA])[6] = (byte) (stateC & 255);
            short stateD = readShort(cellStates[indexB], 5);
            int stateF = stateD + (Match.home.goals - Match.away.goals);
            (cellStates[indexB])[5] = (byte) ((stateF & 65280) >> 8);
            (cellStates[indexB])[6] = (byte) (stateF & 255);
            return (byte) (4 - resultCode);
        }
        // Neither side is the player, so a score is simulated from the ratings in byte 0. The
        // stronger side (indexA on a tie) scores prob plus a random part, and the other side only
        // a random part. Example: ratings 90 and 50 average 70, so prob = (90 - 70) / 10 = 2; a
        // gap too small to reach 10 still gives prob 1.
        int[] stateRatings;
        (stateRatings = new int[2])[0] = (cellStates[indexA])[0];
        stateRatings[1] = (cellStates[indexB])[0];
        int totalRating = (stateRatings[0] + stateRatings[1]) / 2;
        int winnerIndex = stateRatings[0] >= stateRatings[1] ? 0 : 1;
        int prob = (stateRatings[winnerIndex] - totalRating) / 10;
        if (prob == 0) {
            prob = 1;
        }
        int smoothB;
        if ((smoothB = prob + randomRange(0, 2)) < 0) {
            smoothB = 0;
        }
        int smoothBasketX = randomRange(0, 2);
        // In knockout rounds (introStep 3 and up) a level simulated score gives the stronger side
        // one more goal, so these games never end in a draw.
        if (introStep > 2 && smoothBasketX == smoothB) {
            smoothB++;
        }
        if (winnerIndex == 0) {
            short smoothA = readShort(cellStates[indexA], 5);
            short smoothSat = (short) (smoothA + (smoothB - smoothBasketX));
            (cellStates[indexA])[5] = (byte) ((smoothSat & 65280) >> 8);
            (cellStates[indexA])[6] = (byte) (smoothSat & 255);
            short smoothBrightness = readShort(cellStates[indexB], 5);
            short smoothBlurBasketX = (short) (smoothBrightness + (smoothBasketX - smoothB));
            (cellStates[indexB])[5] = (byte) ((smoothBlurBasketX & 65280) >> 8);
            (cellStates[indexB])[6] = (byte) (smoothBlurBasketX & 255);
            lineupIndexBytes[moveCount * 4] = (byte) indexA;
            lineupIndexBytes[moveCount * 4 + 1] = (byte) indexB;
            lineupIndexBytes[moveCount * 4 + 2] = (byte) smoothB;
            lineupIndexBytes[moveCount * 4 + 3] = (byte) smoothBasketX;
            moveCount++;
            if (smoothB > smoothBasketX) {
                return 3;
            }
            if (smoothB == smoothBasketX) {
                return 2;
            }
            return 1;
        }
        // Here indexB is the stronger side, so its goals smoothB go into the B slot and the result
        // is mirrored: B scoring more is a loss, 1, for indexA.
        short smoothBasket = readShort(cellStates[indexB], 5);
        int smoothY = smoothBasket + (smoothB - smoothBasketX);
        (cellStates[indexB])[5] = (byte) ((smoothY & 65280) >> 8);
        (cellStates[indexB])[6] = (byte) (smoothY & 255);
        short indexAByte = readShort(cellStates[indexA], 5);
        int indexASum = indexAByte + (smoothBasketX - smoothB);
        (cellStates[indexA])[5] = (byte) ((indexASum & 65280) >> 8);
        (cellStates[indexA])[6] = (byte) (indexASum & 255);
        lineupIndexBytes[moveCount * 4] = (byte) indexA;
        lineupIndexBytes[moveCount * 4 + 1] = (byte) indexB;
        lineupIndexBytes[moveCount * 4 + 2] = (byte) smoothBasketX;
        lineupIndexBytes[moveCount * 4 + 3] = (byte) smoothB;
        moveCount++;
        if (smoothB > smoothBasketX) {
            return 1;
        }
        if (smoothB == smoothBasketX) {
            return 2;
        }
        return 3;
    }

    // 模拟本轮所有比赛并更新积分；小组赛结束后决出各组前两名，淘汰赛记录晋级队伍
    private static void computeMoves() {
        // Clears all 16 four-byte match records to -1 before this round refills them.
        moveCount = 0;
        for (int i = 0; i < 64; i++) {
            lineupIndexBytes[i] = -1;
        }
        if (introStep < 3) {
            // Each group of four plays two games per round as a round-robin over introStep 0-2.
            // Round 0 pairs slots 0-1 and 2-3, round 1 pairs 0-2 and 1-3, and round 2 pairs 0-3
            // and 1-2, from (4 - introStep) / 2 and 3 - introStep / 2.
            for (int group = 0; group < boardSize / 4; group++) {
                // Byte 5 - result counts the home side's win (3 gives byte 2), draw (byte 3) or
                // loss (byte 4), and 1 + result counts the opposite outcome for the away side. A
                // win adds 3 points to byte 1, and a draw adds 1 point to each side.
                byte result1 = evaluateMove(group * 4, group * 4 + introStep + 1);
                (cellStates[group * 4])[5 - result1]++;
                (cellStates[group * 4 + introStep + 1])[1 + result1]++;
                if (result1 == 3) {
                    (cellStates[group * 4])[1] = (byte) ((cellStates[group * 4])[1] + 3);
                } else if (result1 == 2) {
                    (cellStates[group * 4])[1] = (byte) ((cellStates[group * 4])[1] + 1);
                    (cellStates[group * 4 + introStep + 1])[1] = (byte) ((cellStates[group * 4 + introStep + 1])[1] + 1);
                } else {
                    (cellStates[group * 4 + introStep + 1])[1] = (byte) ((cellStates[group * 4 + introStep + 1])[1] + 3);
                }
                byte result2 = evaluateMove(group * 4 + (4 - introStep) / 2, group * 4 + 3 - introStep / 2);
                (cellStates[group * 4 + (4 - introStep) / 2])[5 - result2]++;
                (cellStates[group * 4 + 3 - introStep / 2])[1 + result2]++;
                if (result2 == 3) {
                    (cellStates[group * 4 + (4 - introStep) / 2])[1] = (byte) ((cellStates[group * 4 + (4 - introStep) / 2])[1] + 3);
                } else if (result2 == 2) {
                    (cellStates[group * 4 + (4 - introStep) / 2])[1] = (byte) ((cellStates[group * 4 + (4 - introStep) / 2])[1] + 1);
                    (cellStates[group * 4 + 3 - introStep / 2])[1] = (byte) ((cellStates[group * 4 + 3 - introStep / 2])[1] + 1);
                } else {
                    (cellStates[group * 4 + 3 - introStep / 2])[1] = (byte) ((cellStates[group * 4 + 3 - introStep / 2])[1] + 3);
                }
            }
            // After the third group round the tables are final. Each group is sorted by points and
            // then goal difference, and rankingIndices carries each team's slot through the swaps.
            if (introStep == 2) {
                for (int group = 0; group < boardSize / 4; group++) {
                    byte[] roundData = new byte[4];
                    short[] blurData = new short[4];
                    for (int i = 0; i < 4; i++) {
                        roundData[i] = (cellStates[group * 4 + i])[1];
                        blurData[i] = readShort(cellStates[group * 4 + i], 5);
                    }
                    byte[] rankingIndices = {0, 1, 2, 3};
                    for (int i = 0; i < 4; i++) {
                        for (int j = i + 1; j < 4; j++) {
                            if (roundData[i] < roundData[j] || (roundData[i] == roundData[j] && blurData[i] < blurData[j])) {
                                byte tempRound;
                                short tempBlur;
                                tempRound = roundData[i];
                                roundData[i] = roundData[j];
                                roundData[j] = tempRound;
                                tempBlur = rankingIndices[i];
                                rankingIndices[i] = rankingIndices[j];
                                rankingIndices[j] = (byte) tempBlur;
                                tempBlur = blurData[i];
                                blurData[i] = blurData[j];
                                blurData[j] = tempBlur;
                            }
                        }
                    }
                    // Only the player's group is checked here. After the tie rule, isCritical ends
                    // true when the player's team is outside the top two.
                    if (group * 4 <= currentSlot && currentSlot <= group * 4 + 3) {
                        // 积分与净胜球都相同时，玩家队伍排到第二名
                        if (rankingIndices[3] + group * 4 == currentSlot) {
                            if (roundData[3] == roundData[1] && blurData[3] == blurData[1]) {
                                byte tmp1 = rankingIndices[3];
                                rankingIndices[3] = rankingIndices[1];
                                rankingIndices[1] = tmp1;
                            }
                        } else if (rankingIndices[2] + group * 4 == currentSlot) {
                            if (roundData[2] == roundData[1] && blurData[2] == blurData[1]) {
                                byte tmp2 = rankingIndices[2];
                                rankingIndices[2] = rankingIndices[1];
                                rankingIndices[1] = tmp2;
                            }
                        }
                        if (rankingIndices[0] + group * 4 == currentSlot || rankingIndices[1] + group * 4 == currentSlot) {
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
                for (int pair = 0; pair < boardSize / 8; pair++) {
                    // With 32 teams boardSize/16 is 2, so the swaps exchange slots 1 and 3, then 5
                    // and 7, and so on. The runners-up of two neighbouring groups change places,
                    // giving the pairs (A winner, B runner-up) and (B winner, A runner-up).
                    byte swap = scheduleData[leagueSaveSlot % 2 * 16 + pair * 4 + 1];
                    scheduleData[leagueSaveSlot % 2 * 16 + pair * 4 + 1] = scheduleData[leagueSaveSlot % 2 * 16 + pair * 4 + boardSize / 16 + 1];
                    scheduleData[leagueSaveSlot % 2 * 16 + pair * 4 + boardSize / 16 + 1] = swap;
                }
            }
        } else if (introStep < 7) {
            // Knockout rounds 3-6 play 8, 4, 2 and 1 games (2 to the power of 6 - introStep).
            // isCritical starts true and is cleared only when the player's team, candidates[0],
            // advances.
            isCritical = true;
            for (int i = 0; i < intPower(2, 6 - introStep); i++) {
                // A home result of 3 sends the first team of the pair on; any other result sends
                // the second team.
                if (evaluateMove(scheduleData[(groupOrder[introStep - 3] + i * 2)], scheduleData[(groupOrder[introStep - 3] + i * 2 + 1)]) == 3) {
                    scheduleData[(groupOrder[introStep - 2] + i)] = scheduleData[(groupOrder[introStep - 3] + i * 2)];
                    if (scheduleData[(groupOrder[introStep - 3] + i * 2)] == candidates[0]) {
                        isCritical = false;
                    }
                } else {
                    scheduleData[(groupOrder[introStep - 2] + i)] = scheduleData[(groupOrder[introStep - 3] + i * 2 + 1)];
                    if (scheduleData[(groupOrder[introStep - 3] + i * 2 + 1)] == candidates[0]) {
                        isCritical = false;
                    }
                }
            }
        }
    }

    /**
     * Fills the current round's match records with team indices only, leaving the goal bytes at
     * -1, and sets candidates[1] to the player's opponent using the same pairings that
     * computeMoves plays. In group rounds it scans boardSize/2 records and stops at the first one
     * holding candidates[0]; if none holds it, candidates[1] keeps its old value.
     */
    private static void buildMoveList() {
        moveCount = 0;
        for (int i = 0; i < 64; i++) {
            lineupIndexBytes[i] = -1;
        }
        if (introStep < 3) {
            for (int group = 0; group < (boardSize >> 2); group++) {
                lineupIndexBytes[moveCount * 4] = (byte) (group * 4);
                lineupIndexBytes[moveCount * 4 + 1] = (byte) (group * 4 + introStep + 1);
                moveCount++;
                lineupIndexBytes[moveCount * 4] = (byte) (group * 4 + (4 - introStep) / 2);
                lineupIndexBytes[moveCount * 4 + 1] = (byte) (group * 4 + 3 - introStep / 2);
                moveCount++;
            }
            for (int i = 0; i < (boardSize >> 1); i++) {
                if (lineupIndexBytes[i << 2] == candidates[0]) {
                    candidates[1] = lineupIndexBytes[(i << 2) + 1];
                    return;
                } else if (lineupIndexBytes[(i << 2) + 1] == candidates[0]) {
                    candidates[1] = lineupIndexBytes[i << 2];
                    return;
                }
            }
            return;
        } else if (introStep < 7) {
            for (int i = 0; i < intPower(2, 6 - introStep); i++) {
                lineupIndexBytes[moveCount * 4] = scheduleData[(groupOrder[introStep - 3] + i * 2)];
                lineupIndexBytes[moveCount * 4 + 1] = scheduleData[(groupOrder[introStep - 3] + i * 2 + 1)];
                if (lineupIndexBytes[moveCount * 4] == candidates[0]) {
                    candidates[1] = lineupIndexBytes[moveCount * 4 + 1];
                } else if (lineupIndexBytes[moveCount * 4 + 1] == candidates[0]) {
                    candidates[1] = lineupIndexBytes[moveCount * 4];
                }
                moveCount++;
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
     * Restarts the tournament at round 0. Every team row is zeroed and the first cellStates.length
     * bracket slots are set to -1, so scheduleData must be at least that long.
     */
    private static void resetBoard() {
        introStep = 0;
        for (int i = 0; i < cellStates.length; i++) {
            for (int j = 0; j < 7; j++) {
                (cellStates[i])[j] = 0;
                scheduleData[i] = -1;
            }
        }
    }

    /**
     * Ranks teams by points (byte 1) and then by goal difference, using the same exchange sort as
     * computeMoves. Here scores holds team positions that move with the swaps, and antIds holds
     * the points. Only gameMode2 1 draws the four table rows; any other mode draws a frame
     * instead.
     */
    private static void drawRanking() {
        int finalCount;
        byte[] scores = new byte[finalCount = (gameMode2 == 1 ? 4 : boardSize)];
        byte i;
        for (i = 0; i < finalCount; i = (byte) (i + 1)) {
            scores[i] = i;
        }
        byte[] antIds = new byte[finalCount];
        short[] roundRanks = new short[finalCount];
        if (gameMode2 == 1) {
            for (int k = 0; k < 4; k++) {
                antIds[k] = (cellStates[menuIndex * 4 + k])[1];
                roundRanks[k] = readShort(cellStates[menuIndex * 4 + k], 5);
            }
        } else {
            for (int k = 0; k < finalCount; k++) {
                antIds[k] = (cellStates[k])[1];
                roundRanks[k] = readShort(cellStates[k], 5);
            }
        }
        for (int k = 0; k < finalCount; k++) {
            for (int j = k + 1; j < finalCount; j++) {
                if (antIds[k] < antIds[j] || (antIds[k] == antIds[j] && roundRanks[k] < roundRanks[j])) {
                    byte tAntId;
                    short tRoundRank;
                    tAntId = antIds[k];
                    antIds[k] = antIds[j];
                    antIds[j] = tAntId;
                    tRoundRank = scores[k];
                    scores[k] = scores[j];
                    scores[j] = (byte) tRoundRank;
                    tRoundRank = roundRanks[k];
                    roundRanks[k] = roundRanks[j];
                    roundRanks[j] = tRoundRank;
                }
            }
        }
        digitFont.paint(canvasGraphics, 120, 160, 0x3c);
        digitFont.paint(canvasGraphics, 143, 94, 68 + menuIndex);
        canvasGraphics.setClip(0, 0, 240, 320);
        drawFrameBox(13426141, 23, 65, 217 - 23, 259 - 65);
        drawSideMarkers(0, -1);
        for (int row = 0; row < 4; row++) {
            if (gameMode2 == 1) {
                flagActor.paint(canvasGraphics, 38, 150 + row * 28, 64 + menuIndex * 4 + scores[row]); // 旗子
                digitFont.paint(canvasGraphics, 68, 150 + row * 27, 87 + (row + 1)); // 排名
                for (int col = 1; col < 5; col++) {
                    // Columns 1-4 print points, wins, draws and losses from the team row, 24 px
                    // apart.
                    drawNumber(digitFont, 111 + (col - 1) * 24, 150 + row * 27, 10, (cellStates[menuIndex * 4 + scores[row]])[col], 87);
                }
                short score;
                // Goal difference is shown clamped to 0 because drawNumber draws nothing for
                // negative values.
                if ((score = readShort(cellStates[menuIndex * 4 + scores[row]], 5)) < 0) {
                    score = 0;
                }
                drawNumber(digitFont, 207, 150 + row * 27, 10, score, 87);
            }
        }
        if (gameMode2 != 1) {
            drawFrame(120, 141, 43, 0);
        }
        canvasGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Centres the decimal digits on x: digit k lands at x + (spacing/2)(len-1) - spacing(len-1-k),
     * so 12 with spacing 10 puts '1' at x-5 and '2' at x+5. Each digit is drawn as frame frameBase
     * + digit, and negative values draw nothing.
     */
    private static void drawNumber(Sprite digitFont, int x, int y, int spacing, int value, int frameBase) {
        String txt = "";
        txt = new StringBuffer().append(txt).append(value).toString();
        if (value < 0) {
            return;
        }
        for (int k = 0; k < txt.length(); k++) {
            digitFont.paint(canvasGraphics, x + (spacing / 2) * (txt.length() - 1) - spacing * (txt.length() - 1 - k), y, Character.digit(txt.charAt(k), 10) + frameBase);
        }
    }

    /**
     * Writes a fixed layout. Bytes 0-2 hold the round, player slot and team count; 3-226 the 32
     * team rows of 7 bytes; 227-258 scheduleData; 259-322 the match records; 323 difficultyIndex;
     * 324 difficulty; 325-356 compressedBuf; 357 isCritical; 358 resultCode; 364 hasSave. All 32
     * rows are copied whatever boardSize is, so cellStates needs 32 rows and saveBuffer at least
     * 365 bytes.
     */
    private static void saveState() {
        saveBuffer[0] = (byte) introStep;
        saveBuffer[1] = (byte) currentSlot;
        saveBuffer[2] = (byte) boardSize;
        if (hasSave) {
            saveBuffer[364] = 1;
        } else {
            saveBuffer[364] = 0;
        }
        for (int i = 0; i < 32; i++) {
            System.arraycopy(cellStates[i], 0, saveBuffer, 3 + i * 7, 7);
        }
        System.arraycopy(scheduleData, 0, saveBuffer, 3 + 32 * 7, 32);
        System.arraycopy(lineupIndexBytes, 0, saveBuffer, 3 + 32 * 7 + 32, 64);
        saveBuffer[(227 + 96)] = (byte) difficultyIndex;
        saveBuffer[(227 + 96) + 1] = (byte) difficulty;
        for (int i = 0; i < 32; i++) {
            saveBuffer[(227 + 96) + 2 + i] = compressedBuf[i];
        }
        if (isCritical) {
            saveBuffer[227 + 96 + 2 + 32] = 1;
        } else {
            saveBuffer[227 + 96 + 2 + 32] = 0;
        }
        saveBuffer[227 + 96 + 2 + 32 + 1] = resultCode;
    }

    /**
     * Reverses saveState with the same offsets, and also sets candidates[0] to the saved player
     * slot so buildMoveList can find the opponent straight after loading.
     */
    private static void loadState() {
        introStep = saveBuffer[0];
        candidates[0] = saveBuffer[1];
        currentSlot = saveBuffer[1];
        boardSize = saveBuffer[2];
        if (saveBuffer[364] > 0) {
            hasSave = true;
        } else {
            hasSave = false;
        }
        for (int i = 0; i < 32; i++) {
            System.arraycopy(saveBuffer, 3 + i * 7, cellStates[i], 0, 7);
        }
        System.arraycopy(saveBuffer, 3 + 32 * 7, scheduleData, 0, 32);
        System.arraycopy(saveBuffer, 3 + 32 * 7 + 32, lineupIndexBytes, 0, 64);
        // speedSteps holds minutes, so index 1 gives 60 × 1000 × 5 = 300000 ms, taken from the
        // current difficultyIndex.
        timeLimit = 60 * 1000 * speedSteps[difficultyIndex];
        difficulty = saveBuffer[(227 + 96) + 1];
        for (int i = 0; i < 32; i++) {
            compressedBuf[i] = saveBuffer[(227 + 96) + 2 + i];
        }
        if (saveBuffer[227 + 96 + 2 + 32] == 1) {
            isCritical = true;
        } else {
            isCritical = false;
        }
        resultCode = saveBuffer[227 + 96 + 2 + 32 + 1];
    }

    /**
     * Opens the record store named by entry, creating it if absent, and moves the state through
     * record 1. With save true, record 1 is overwritten with the current state. With save false,
     * record 1 is loaded if any record exists; otherwise the current state is written as the first
     * record so later saves can overwrite it. The buffer is dropped after use, and any exception,
     * including setRecord on a store with no record 1, is only printed.
     */
    private static void saveToRecordStore(boolean save, String entry) {
        try {
            if (gameMode2 == 1) {
                saveBuffer = new byte[365];
            } else {
                saveBuffer = new byte[1394];
            }
            recordStore = RecordStore.openRecordStore(entry, true);
            if (save) {
                saveState();
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveBuffer, 0);
                loadState();
            } else {
                saveState();
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            recordStore.closeRecordStore();
            saveBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
