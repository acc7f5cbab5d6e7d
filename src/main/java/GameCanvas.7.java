/*
 * Draws and runs the menu-side screens of a 240x320 game canvas: the main menu, a progress bar
 * with a replay exit, team selection with a six-sided shape preview, a two-team stats comparison,
 * save confirmation, credits, controls help and settings. Every routine draws through the shared
 * static canvasGraphics and reads shared static state such as menuIndex, candidates, fastForward
 * and playerPositions. Most screens redraw their static background only while inputChanged is set,
 * then clear it. Input is polled with isKeyJustPressed or isKeyHeld, the row is moved with
 * moveSelection, and screens are left through setGameState or setMenuState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, LocalizedStrings {

    static int frameCounter;
    static int difficulty;
    static final byte[] speedSteps = {3, 5, 7, 10, 20};
    static int idleTimeout = 30000;
    static boolean firstLaunch = true;
    static Image logoImage;
    static Image titleImage;
    static Image loadingImage;
    static Image pitchImage;
    static Controller controller;
    /**
     * Toggled by settings row 0 outside demo mode and shown as optionsSprite frame 19 when true,
     * 20 when false.
     */
    private static boolean drawOverlay;
    static int cameraX;
    static int currentTick;
    static int selectedIndex;
    static boolean blinkState;
    static boolean paused;
    static short[][] playerPositions;
    static byte[] teamCodes;
    static String[] teamNames;
    static byte[] teamRatings;
    static String[][] textPages;
    static String[] menuLabels;
    static byte[][] formationData;
    static byte[] lineupOrder;
    static byte[] tacticsData;
    /**
     * Sound switch: turning it off calls stopPlayer and turning it on calls playMusic; shown as
     * frame 19 when on and 20 when off.
     */
    private static boolean effectsOn;
    private static Player musicPlayer;
    static int introStep;
    static int loadStep;
    static int gameMode2;
    static boolean backgrounded;
    /**
     * Shared drawing target for every helper in this class, so it must be non-null before any
     * screen routine runs.
     */
    private static Graphics canvasGraphics;
    public static Sprite menuSprite;
    public static Sprite flagSprite;
    public static Sprite hudSprite;
    public static Sprite optionsSprite;
    public static Image allBg;
    static Sprite softKeySprite;
    static Sprite cursorSprite;
    static int cursorValue;
    /**
     * Read only modulo 10 here: blinking frames show while the remainder is 0 to 4, which is half
     * of every ten counts.
     */
    private static int animCounter;
    private static int menuIndex;
    private static int difficultyIndex;
    private static int pickedCount;
    /**
     * candidates[0] holds the first team picked and candidates[1] the second; both are used as
     * sprite frame offsets (22 + team, 64 + team).
     */
    private static int[] candidates;
    private static boolean endGameFlag;
    public static boolean fastForward;
    private static int endMode;
    /**
     * Dirty flag: screens redraw their background only while it is set, and setting it forces a
     * full redraw on the next call.
     */
    private static boolean inputChanged;
    static int timeLimit;
    static int progressPosition;
    /**
     * Holds 0x1e00 = 7680 ints, exactly one 240x32 strip of ARGB pixels, which drawPatternRegion
     * tiles down the screen.
     */
    static int[] pixelBuffer2;
    static int difficultyCode;
    protected static int cameraX2;
    protected static int cameraY;
    static boolean cameraSnapped;

    /**
     * Draws softKeySprite frame i at the left corner (20, 311) and frame j at the right corner
     * (220, 311); a negative value skips that side, so drawSideMarkers(-1, 1) draws only the right
     * frame 1.
     */
    private static void drawSideMarkers(int i, int j) {
        if (i >= 0) {
            softKeySprite.draw(canvasGraphics, 20, 311, i);
        }
        if (j >= 0) {
            softKeySprite.draw(canvasGraphics, 220, 311, j);
        }
    }

    /**
     * Four-row main menu: rows 0 to 3 act on key code 8448, and key code 4096 does the same as row
     * 0.
     */
    private static void updateMainMenu() {

        if (inputChanged) {
            updateViewport(cameraX2, cameraY);
            renderEntities();
            drawSidePanel(canvasGraphics);
            drawPatternRegion(48, 100, 146, 142);
            hudSprite.draw(canvasGraphics, 120, 160, 31);
            hudSprite.draw(canvasGraphics, 120, 160, 32);
            // The pointer frame moves 34 px per row, so menuIndex 2 puts it at y = 228.
            hudSprite.draw(canvasGraphics, 120, 160 + menuIndex * 34, 33);
            // The highlighted label frame is 34 + menuIndex, which keeps frames 34 to 37 matched
            // to rows 0 to 3.
            hudSprite.draw(canvasGraphics, 120, 160, 34 + menuIndex);
            // When backgrounded is set, this pass clears only backgrounded and leaves inputChanged
            // set, so the screen is drawn in full once more on the next call.
            if (backgrounded) {
                backgrounded = false;
            } else {
                inputChanged = false;
            }
        }

        drawSideMarkers(0, 1);

        moveSelection(4);

        // Holds the selected row, not a key code.
        int keyCode = menuIndex;
        if (isKeyJustPressed(8448)) {
            if (keyCode == 0) {
                // A failure while stopping the player is swallowed so the state change below still
                // happens.
                try {
                    if (musicPlayer != null) {
                        stopPlayer();
                    }
                } catch (Exception _ex) {
                }
                setGameState(4);
                fastForward = false;
                return;
            }
            if (keyCode == 1) {
                setGameState(2);
                setMenuState(120);
                return;
            }
            if (keyCode == 2) {
                // endMode records which of rows 2 and 3 led to menu state 124: 0 for row 2, 1 for
                // row 3.
                endMode = 0;
                setMenuState(124);
                return;
            }
            if (keyCode == 3) {
                endMode = 1;
                setMenuState(124);
                return;
            }
        } else if (isKeyJustPressed(4096)) {
            try {
                if (musicPlayer != null) {
                    stopPlayer();
                }
            } catch (Exception _ex) {
            }
            setGameState(4);
            fastForward = false;
        }
    }

    /**
     * Draws the progress bar every call until the screen exits; processReceiveQueue runs first so
     * selectedIndex and currentTick are current before they are compared.
     */
    private static void updateProgress() {
        processReceiveQueue();
        if (isKeyJustPressed(256)) {
            blinkState = !blinkState;
        }

        // Stays on this screen unless key code 8192 is pressed, or key code 256 is pressed while
        // selectedIndex has caught up with currentTick; either one jumps to the exit steps at the
        // bottom.
        if (!isKeyJustPressed(8192) && (selectedIndex != currentTick || !isKeyJustPressed(256))) {
            hudSprite.draw(canvasGraphics, 0, 0, 57);
            hudSprite.drawWithMode(canvasGraphics, 80, 280, 50, 4);
            hudSprite.draw(canvasGraphics, 80, 280, 51);

            // Frame 56 shows once caught up; otherwise frame 52 or 53, picked by blinkState,
            // blinks on the animCounter cycle.
            if (selectedIndex == currentTick) {
                hudSprite.draw(canvasGraphics, 80, 280, 56);
            } else if (blinkState) {
                if (animCounter % 10 < 5) {
                    hudSprite.draw(canvasGraphics, 80, 280, 52);
                }
            } else if (animCounter % 10 < 5) {
                hudSprite.draw(canvasGraphics, 80, 280, 53);
            }

            // Holding key code 64 or 4 clears blinkState and draws frame 54 or 55 on top.
            if (isKeyJustPressed(64) || isKeyHeld(64)) {
                blinkState = false;
                hudSprite.draw(canvasGraphics, 80, 280, 54);
            } else if (isKeyJustPressed(4) || isKeyHeld(4)) {
                blinkState = false;
                hudSprite.draw(canvasGraphics, 80, 280, 55);
            }

            // positions wrap around after 2580 entries
            progressPosition = selectedIndex;
            // A currentTick below cameraX means the range has wrapped, so both ends are unwrapped
            // by 2580. Example: cameraX 2500, currentTick 100, selectedIndex 50 gives timeLimit
            // 2680 and progressPosition 2630.
            if (currentTick < cameraX) {
                timeLimit = currentTick + 2580;
                if (progressPosition < cameraX) {
                    progressPosition += 2580;
                }
            } else {
                timeLimit = currentTick;
            }

            int duration = timeLimit - cameraX;
            // Forcing 1 avoids dividing by zero when the range is empty; the bar width then
            // becomes 68 * (progressPosition - cameraX).
            if (duration == 0) {
                duration = 1;
            }
            // Scales the position to at most 68 px; for the example above, 68 * 130 / 180 = 49.
            int barWidth = 68 * (progressPosition - cameraX) / duration;
            canvasGraphics.setClip(0, 0, 240, 320);
            canvasGraphics.setColor(0xf37300);
            // The bar is two 2-px stripes in different colors, starting at x = 92.
            canvasGraphics.fillRect(92, 284, barWidth, 2);
            canvasGraphics.setColor(0xeb3600);
            canvasGraphics.fillRect(92, 286, barWidth, 2);
            drawLabel(canvasGraphics, 81, 5, 300, 0, 25);
            return;
        }

        // Exit path: sets blinkState, cameraSnapped and Match.replayDone before switching to game
        // state 4.
        blinkState = true;
        cameraSnapped = true;
        Match.replayDone = true;
        setGameState(4);
    }

    /**
     * Team selection over 32 teams arranged as 8 columns of 4; the background and previews redraw
     * only when inputChanged is set, and the cursor is placed on every call.
     */
    private static void drawTeamSelect() {
        if (inputChanged) {
            canvasGraphics.drawImage(allBg, 0, 0, 0);
            inputChanged = false;
            menuSprite.draw(canvasGraphics, 120, 160, 17);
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

            // gameMode2 1 shows only the team under the cursor. Otherwise, before any pick the
            // cursor team sits in the top slot; after the first pick candidates[0] stays on top
            // with a yellow shape and the cursor team fills the lower slot with a red shape.
            if (gameMode2 == 1) {
                menuSprite.draw(canvasGraphics, 67, 109, 22 + cursorValue);
                flagSprite.draw(canvasGraphics, 67, 80, cursorValue);
                drawRedPlayerShape(cursorValue);
                drawRowMarkers(67, 128, cursorValue);
            } else {
                if (pickedCount == 0) {
                    menuSprite.draw(canvasGraphics, 82, 68, 22 + cursorValue);
                    menuSprite.draw(canvasGraphics, 120, 160, 18);
                    flagSprite.draw(canvasGraphics, 32, 68, 64 + cursorValue);
                    drawRedPlayerShape(cursorValue);
                    drawRowMarkers(82, 85, cursorValue);
                } else {
                    menuSprite.draw(canvasGraphics, 82, 68, 22 + candidates[0]);
                    flagSprite.draw(canvasGraphics, 32, 68, 64 + candidates[0]);
                    menuSprite.draw(canvasGraphics, 82, 109, 22 + cursorValue);
                    flagSprite.draw(canvasGraphics, 32, 109, 64 + cursorValue);
                    drawPlayerShape(candidates[0], 0xffff00);
                    drawRowMarkers(82, 85, candidates[0]);
                    drawRedPlayerShape(cursorValue);
                    drawRowMarkers(82, 128, cursorValue);
                }
            }
            flagSprite.draw(canvasGraphics, 120, 160, 96);
        }
        // The cursor cell comes from cursorValue: column cursorValue / 4, row cursorValue % 4.
        // Example: 13 gives column 3 and row 1, so x = 97 and y = 193.
        setupSprite(cursorSprite, 25 + cursorValue / 4 * 24, 166 + cursorValue % 4 * 27, false);
        drawSideMarkers(0, 1);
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
     * Draws data[index] markers centered on x, 12 px apart, so index must be 0 to 31. Odd count 5:
     * k = 0, 2, 4 puts markers at x, x±12 and x±24, with the center drawn twice. Even count 4: k =
     * 1, 3 puts them at x±6 and x±18.
     */
    private static void drawRowMarkers(int x, int y, int index) {
        byte[] data = {3, 4, 3, 5, 5, 3, 2, 3, 5, 3, 3, 3, 5, 3, 3, 3, 5, 4, 3, 3, 5, 3, 2, 3, 5, 2, 2, 4, 5, 4, 2, 3};

        byte limit = data[index];
        int k = (limit % 2 == 0) ? 1 : 0;

        while (k < limit) {
            menuSprite.draw(canvasGraphics, x + k * 6, y, 129);
            menuSprite.draw(canvasGraphics, x - k * 6, y, 129);
            k += 2;
        }
    }

    private static void drawRedPlayerShape(int index) {
        drawPlayerShape(index, 0xff0000);
    }

    /**
     * Draws a closed six-sided outline around (170, 94). offsets 0 to 3 are points straight up the
     * axis, and offsets 4 to 7 are points up and to the left. Each pattern row gives six choices
     * from 0 to 3, and Math.abs mirrors a point to the right or downward.
     */
    private static void drawPlayerShape(int index, int color) {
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
                            170 + offsets[patterns[index][segment]][0],
                            94 + offsets[patterns[index][segment]][1],
                            170 + Math.abs(offsets[patterns[index][segment + 1] + 4][0]),
                            94 + offsets[patterns[index][segment + 1] + 4][1]
                    );
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[index][segment]][0],
                            94 + offsets[patterns[index][segment]][1] + 1,
                            170 + Math.abs(offsets[patterns[index][segment + 1] + 4][0]),
                            94 + offsets[patterns[index][segment + 1] + 4][1] + 1
                    );
                    break;
                // Upper-right to lower-right: the end point's y is mirrored downward.
                case 1:
                    canvasGraphics.drawLine(
                            170 + Math.abs(offsets[patterns[index][segment] + 4][0]),
                            94 + offsets[patterns[index][segment] + 4][1],
                            170 + Math.abs(offsets[patterns[index][segment + 1] + 4][0]),
                            94 + Math.abs(offsets[patterns[index][segment + 1] + 4][1])
                    );
                    canvasGraphics.drawLine(
                            170 + Math.abs(offsets[patterns[index][segment] + 4][0]),
                            94 + offsets[patterns[index][segment] + 4][1] + 1,
                            170 + Math.abs(offsets[patterns[index][segment + 1] + 4][0]) - 1,
                            94 + Math.abs(offsets[patterns[index][segment + 1] + 4][1])
                    );
                    break;
                // Lower-right to the bottom point on the axis, made by mirroring an upward axis
                // offset.
                case 2:
                    canvasGraphics.drawLine(
                            170 + Math.abs(offsets[patterns[index][segment] + 4][0]),
                            94 + Math.abs(offsets[patterns[index][segment] + 4][1]),
                            170 + Math.abs(offsets[patterns[index][segment + 1]][0]),
                            94 + Math.abs(offsets[patterns[index][segment + 1]][1])
                    );
                    canvasGraphics.drawLine(
                            170 + Math.abs(offsets[patterns[index][segment] + 4][0]) - 1,
                            94 + Math.abs(offsets[patterns[index][segment] + 4][1]),
                            170 + Math.abs(offsets[patterns[index][segment + 1]][0]),
                            94 + Math.abs(offsets[patterns[index][segment + 1]][1]) - 1
                    );
                    break;
                // Bottom point to lower-left: x keeps its negative sign and only y is mirrored.
                case 3:
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[index][segment]][0],
                            94 + Math.abs(offsets[patterns[index][segment]][1]),
                            170 + offsets[patterns[index][segment + 1] + 4][0],
                            94 + Math.abs(offsets[patterns[index][segment + 1] + 4][1])
                    );
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[index][segment]][0],
                            94 + Math.abs(offsets[patterns[index][segment]][1]) - 1,
                            170 + offsets[patterns[index][segment + 1] + 4][0],
                            94 + Math.abs(offsets[patterns[index][segment + 1] + 4][1]) - 1
                    );
                    break;
                // Lower-left to upper-left, whose end point is used unmirrored.
                case 4:
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[index][segment] + 4][0],
                            94 + Math.abs(offsets[patterns[index][segment] + 4][1]),
                            170 + offsets[patterns[index][segment + 1] + 4][0],
                            94 + offsets[patterns[index][segment + 1] + 4][1]
                    );
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[index][segment] + 4][0],
                            94 + Math.abs(offsets[patterns[index][segment] + 4][1]) - 1,
                            170 + offsets[patterns[index][segment + 1] + 4][0] - 1,
                            94 + offsets[patterns[index][segment + 1] + 4][1]
                    );
                    break;
                // Upper-left back to the top point from pattern entry 0, which closes the outline.
                case 5:
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[index][segment] + 4][0],
                            94 + offsets[patterns[index][segment] + 4][1],
                            170 + offsets[patterns[index][0]][0],
                            94 + offsets[patterns[index][0]][1]
                    );
                    canvasGraphics.drawLine(
                            170 + offsets[patterns[index][segment] + 4][0] - 1,
                            94 + offsets[patterns[index][segment] + 4][1],
                            170 + offsets[patterns[index][0]][0],
                            94 + offsets[patterns[index][0]][1] - 1
                    );
                    break;
            }
        }
    }

    /**
     * Draws the two picked teams, their scores and eight stat rows on every call, whatever the
     * state of inputChanged.
     */
    private static void drawStatsComparison() {
        final int horizontalCenter = 120;

        // Only the flag is reset here; nothing below depends on it.
        if (inputChanged) {
            inputChanged = false;
        }

        canvasGraphics.drawImage(allBg, 0, 0, 0);
        menuSprite.draw(canvasGraphics, 120, 160, 58);
        menuSprite.draw(canvasGraphics, 120, 160, 59);

        menuSprite.draw(canvasGraphics, 60, 100, candidates[0] + 22);
        menuSprite.draw(canvasGraphics, 180, 100, candidates[1] + 22);
        flagSprite.draw(canvasGraphics, 60, 80, 64 + candidates[0]);
        flagSprite.draw(canvasGraphics, 180, 80, 64 + candidates[1]);

        menuSprite.draw(canvasGraphics, horizontalCenter, 80, 76);
        drawNumber(menuSprite, 100, 80, 14, Match.homeTeam.score, 77);
        drawNumber(menuSprite, 140, 80, 14, Match.awayTeam.score, 77);
        canvasGraphics.setClip(0, 0, 240, 320);

        drawFrameBox(0xccdddd, 21, 54, 198, 225);
        drawFrameBox(0xccdddd, 21, 110, 198, 2);

        // Row y is 123 + index * 20, from 123 for row 0 to 263 for row 7. The larger value is
        // drawn with digit base 107 and the other with 97; equal values both get 97.
        int index = 0;
        while (index < 8) {
            if (index > 3 && index < 6) {   // for these two rows the lower value is highlighted
                drawNumber(menuSprite, 60, 123 + index * 20, 6, playerPositions[0][index], playerPositions[0][index] < playerPositions[1][index] ? 107 : 97);
                drawNumber(menuSprite, 180, 123 + index * 20, 6, playerPositions[1][index], playerPositions[1][index] < playerPositions[0][index] ? 107 : 97);
            } else {
                drawNumber(menuSprite, 60, 123 + index * 20, 6, playerPositions[0][index], playerPositions[0][index] > playerPositions[1][index] ? 107 : 97);
                drawNumber(menuSprite, 180, 123 + index * 20, 6, playerPositions[1][index], playerPositions[1][index] > playerPositions[0][index] ? 107 : 97);
            }

            // Rows 6 and 7 also get frame 141 beside the larger value and 142 beside the other.
            if (index > 5 && index < 8) {
                menuSprite.draw(canvasGraphics, 60, 123 + index * 20, playerPositions[0][index] > playerPositions[1][index] ? 141 : 142);
                menuSprite.draw(canvasGraphics, 180, 123 + index * 20, playerPositions[1][index] > playerPositions[0][index] ? 141 : 142);
            }
            ++index;
        }
        drawSideMarkers(0, -1);
        updateMenu();
    }

    /**
     * Two-row save screen, redrawn only when inputChanged is set. Row 0 shows the overwrite
     * warning. Row 1 shows the no-save message unless gameMode2 is 1 and introStep is nonzero.
     */
    private static void drawSaveConfirm() {
        if (inputChanged) {
            inputChanged = false;
            canvasGraphics.drawImage(allBg, 0, 0, 0);
            canvasGraphics.setClip(0, 0, 240, 320);

            drawFrameBox(0xccdddd, 51, 120, 138, 34);
            drawFrameBox(0xccdddd, 51, 160, 138, 34);

            menuSprite.draw(canvasGraphics, 120, 160, 61);

            if (menuIndex == 0) {
                drawCenteredText(canvasGraphics, "Старое сохранение будет перезаписано", 120, 240, 1, 1, 2);
            } else if (gameMode2 != 1 || introStep == 0) {
                drawCenteredText(canvasGraphics, "Нет сохранений", 120, 240, 1, 1, 2);
            }

            // Draws highlight frame 62 + menuIndex, and only for rows 0 and 1.
            for (int idx = 0; idx < 2; idx++) {
                if (menuIndex == idx) {
                    menuSprite.draw(canvasGraphics, 120, 160, 62 + idx);
                }
            }
        }

        drawSideMarkers(0, 1);
    }

    /**
     * Fills the whole strip with one color whose top byte comes from bands[index], which drawRGB
     * reads as ARGB alpha. Index 0 gives alpha 0, so nothing shows. Example: color 0x000000 with
     * index 3 gives 0x4c000000 in every pixel.
     */
    private static void fillPatternBuffer(int color, int index) {
        pixelBuffer2 = null;
        pixelBuffer2 = new int[0x1e00];

        int[] bands = {0, 0x07000000, 0x32000000, 0x4c000000, 0x65000000, 0x7f000000, 0x98000000, 0xb1000000};
        for (int i = 0; i < bands.length; i++) {
            // The color is ORed in, so any high byte in color mixes into the band alpha; a plain
            // 24-bit RGB value keeps the band alpha as listed.
            bands[i] = color | bands[i];
        }

        for (int i = 0; i < pixelBuffer2.length; i++) {
            pixelBuffer2[i] = bands[index];
        }
    }

    /**
     * Clips to the rectangle, then stamps the 240x32 strip at y = 0, 32, ... 288 to cover all 320
     * rows; only the clipped area changes. drawRGB is called with alpha processing on, so pixels
     * blend over the existing scene. fillPatternBuffer must have run first.
     */
    private static void drawPatternRegion(int x, int y, int width, int height) {
        canvasGraphics.setClip(x, y, width, height);

        for (int row = 0; row < 10; row++) {
            canvasGraphics.drawRGB(pixelBuffer2, 0, 240, 0, row * 32, 240, 32, true);
        }
    }

    /**
     * Draws the credits every call: nine lines centered at x = 120, 20 px apart from y = 64 to
     * 224, over a background drawn only when inputChanged is set.
     */
    private static void drawCreditsScreen() {
        if (inputChanged) {
            canvasGraphics.drawImage(allBg, 0, 0, 0);
            optionsSprite.draw(canvasGraphics, 0, 100, 3);
            inputChanged = false;
        }
        if (!fastForward) {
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

        drawSideMarkers(-1, 1);
        updateMenu();
    }

    private static void drawControlsHelp() {
        if (inputChanged) {
            canvasGraphics.drawImage(allBg, 0, 0, 0);
            optionsSprite.draw(canvasGraphics, 0, 100, 5);
            inputChanged = false;
        }
        if (!fastForward) {
            canvasGraphics.setClip(0, 0, 240, 320);
        }

        optionsSprite.draw(canvasGraphics, 0, 100, 5);
        canvasGraphics.setClip(0, 0, 240, 320);
        drawOutlinedText(0, 0xffffff, "Клавиша ОК: Выбор", 120, 130, 65);
        drawOutlinedText(0, 0xffffff, "Клвиша 5: пас / отбор", 120, 155, 65);
        drawOutlinedText(0, 0xffffff, "Клавиша 0: удар / подкат", 120, 180, 65);
        drawOutlinedText(0, 0xffffff, "Клавиша #: навес / толчек", 120, 205, 65);

        drawSideMarkers(-1, 1);
        updateMenu();
    }

    /**
     * Row count: 4 on the main settings screen, 2 when fastForward is set, and 1, sound only, when
     * fastForward is set together with endGameFlag or difficultyCode 99.
     */
    private static void updateSettingsMenu() {
        int menuItems = fastForward ? 2 : 4;
        boolean isDemoMode = false;

        if (fastForward && (endGameFlag || difficultyCode == 99)) {
            isDemoMode = true;
            menuItems = 1;
        }

        if (inputChanged) {
            if (fastForward) {
                updateViewport(cameraX2, cameraY);
                renderEntities();
                // Inside a match the side panel is drawn with its clip limited to the left 100 px.
                canvasGraphics.setClip(0, 0, 100, 320);
                drawSidePanel(canvasGraphics);
            } else {
                canvasGraphics.drawImage(allBg, 0, 0, 0);
            }

            drawPatternRegion(3, 99, 144, 143);
            optionsSprite.draw(canvasGraphics, 0, 100, 6);
            optionsSprite.draw(canvasGraphics, 0, 100, 2);

            drawSelectRows(canvasGraphics, 0, 105, menuItems, menuIndex);

            if (menuItems == 4) {
                optionsSprite.draw(canvasGraphics, 0, 100, 7);
            } else if (menuItems == 3) {
                optionsSprite.draw(canvasGraphics, 0, 100, 7);
            } else if (menuItems == 2) {
                optionsSprite.draw(canvasGraphics, 0, 100, 9);
            } else {
                optionsSprite.draw(canvasGraphics, 0, 100, 11);
            }

            if (backgrounded) {
                backgrounded = false;
            } else {
                inputChanged = false;
            }
        }

        // In demo mode the single row shows effectsOn; otherwise row 0 shows drawOverlay and row 1
        // shows effectsOn.
        if (isDemoMode) {
            optionsSprite.draw(canvasGraphics, 120, 125, effectsOn ? 19 : 20);
        } else if (menuItems == 3) {
            optionsSprite.draw(canvasGraphics, 120, 125, drawOverlay ? 19 : 20);
        } else {
            optionsSprite.draw(canvasGraphics, 120, 125, drawOverlay ? 19 : 20);
            optionsSprite.draw(canvasGraphics, 120, 151, effectsOn ? 19 : 20);
        }

        // The difficulty frames (15 + difficulty and 21 + difficultyIndex) appear only outside
        // fastForward, which is when rows 2 and 3 exist.
        if (!fastForward) {
            if (menuItems == 3) {
                optionsSprite.draw(canvasGraphics, 105, 151, 15 + difficulty);
                optionsSprite.draw(canvasGraphics, 95, 177, 21 + difficultyIndex);
            } else {
                optionsSprite.draw(canvasGraphics, 105, 177, 15 + difficulty);
                optionsSprite.draw(canvasGraphics, 95, 203, 21 + difficultyIndex);
            }
        }

        drawSideMarkers(2, 1);

        updateMenu();
        moveSelection(menuItems);

        // There is no return after the menu state changes, so row actions below still run within
        // the same call.
        if (isKeyJustPressed(4096)) {
            if (fastForward) {
                setMenuState(3);
            } else {
                setMenuState(101);
            }
        }
        if (menuIndex == 0) {
            if (isKeyJustPressed(8448)) {
                // In demo mode row 0 controls sound, because sound is then the only row.
                if (isDemoMode) {
                    effectsOn = !effectsOn;
                    if (!effectsOn) {
                        try {
                            stopPlayer();
                        } catch (Exception _ex) {
                            _ex.printStackTrace();
                        }
                    } else {
                        try {
                            // Calls playMusic(0) from the full four-row screen and playMusic(1)
                            // otherwise; failures are printed and effectsOn stays toggled.
                            playMusic(menuItems == 4 ? 0 : 1);
                        } catch (Exception _ex) {
                            _ex.printStackTrace();
                        }
                    }
                } else {
                    drawOverlay = !drawOverlay;
                }
                inputChanged = true;
            }
        } else if (menuIndex == 1) {
            if (isKeyJustPressed(8448)) {
                inputChanged = true;
                effectsOn = !effectsOn;
                if (!effectsOn) {
                    try {
                        stopPlayer();
                    } catch (Exception _ex) {
                        _ex.printStackTrace();
                    }
                } else {
                    try {
                        playMusic(menuItems == 4 ? 0 : 1);
                    } catch (Exception _ex) {
                        _ex.printStackTrace();
                    }
                }
            }
        } else if (menuIndex == 2) {
            if (isKeyJustPressed(8448)) {
                inputChanged = true;
                // difficulty is pre-incremented and replaced by what wrapIndex returns for that
                // value and 3; it also serves as a sprite frame offset (15 + difficulty).
                difficulty = wrapIndex(++difficulty, 3);
            }
        } else if (menuIndex == 3) {
            if (isKeyJustPressed(8448)) {
                inputChanged = true;
                difficultyIndex = wrapIndex(++difficultyIndex, 3);
            }
        }
        // Outside fastForward, frame 2 is drawn again on top and the right soft-key marker is
        // drawn a second time after the pair drawn earlier.
        if (!fastForward) {
            optionsSprite.draw(canvasGraphics, 0, 100, 2);
            drawSideMarkers(-1, 1);
        }
    }

}
