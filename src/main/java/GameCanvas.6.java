/*
 * Runs the menu front end of a team match game on a 240×320 canvas. Each frame, processMenuState
 * picks a screen routine by gameStatus, and that routine draws through the shared static
 * canvasGraphics and SpriteSheet fields. setMenuState is the one place that switches screens. It
 * zeroes menuIndex and animCounter and sets inputChanged, so screens that repaint their fixed
 * layer only on change draw it once. Every field is static and shared, so the sprites, arrays and
 * canvasGraphics must be set up before any screen routine runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * Screens talk to each other only through these static fields: for example, moveSelection changes
 * menuIndex and inputChanged, and the draw routines read them on the next frame.
 */
public final class GameCanvas extends Canvas implements Runnable, LocalizedStrings {
  static int frameCount;
  static int timeLimit = 30000;
  static boolean enabled = true;
  static boolean canvasReady = true;
  static Image backgroundImage;
  static Graphics screenGraphics;
  static Image bannerImage;
  static Image iconImage;
  static Image backgroundImage2;
  static SpriteSheet currentSprite;
  public static int highlightColor = 145;
  public static int barOffset;
  static int nextScreen;
  static int activeScreen;
  static int gameMode;
  static boolean needsRedraw;
  static Random random;
  static int scoreHome;
  static int scoreAway;
  static byte[] tableData;
  static int numTiles;
  static int rosterSize;
  static int animFrame;
  static int focusIndex;
  static int homeIndex;
  static int chainLength;
  static int counter;
  static int auxValue;
  static int rosterSlot;
  static int pendingEvent;
  static int pendingEventArg;
  static short[][] playerPositions;
  static byte[] eventLog;
  static String[] labelTexts;
  static byte[] bitData;
  static String[][] menuTexts;
  static String[] buttonLabels;
  static byte[][] frameTables;
  static byte[] kitBytesA;
  static byte[] teamBytes;
  private static boolean effectsOn;
  static byte[][] chunks;
  static boolean dirtyFlag;
  static VolumeControl volumeControl;
  static byte[][] cellStates;
  static byte[] teamIds;
  static int introStep;
  static int currentSlot;
  static byte[] lineupIndexBytes;
  static boolean allowSkip;
  static int boardSize;
  static int selectedTeamSlot;
  static int gameMode2;
  static int leagueSaveSlot;
  static int cupTeamSlot;
  static byte[] resultData;
  public static int loadingStep;
  public static boolean titleMusicPending;
  private static Graphics canvasGraphics;
  public static String[] labelTexts2;
  public static SpriteSheet digitFont;
  public static SpriteSheet flagActor;
  public static SpriteSheet ingameSprite;
  public static SpriteSheet bonusSprite;
  public static Image backdropImage;
  static SpriteSheet cachedEntityA;
  static SpriteSheet cachedEntityB;
  static SpriteSheet mainMenuSprite;
  static SpriteSheet arrowSprite;
  static SpriteSheet clothingSprite;
  static PaletteResource clothingResourceA;
  static PaletteResource clothingResourceB;
  static SpriteSheet clothingIconA;
  static SpriteSheet clothingIconB;
  static int[] elapsedTimer;
  static int currentLevel;
  static int currentRegion;
  static int cursorValue;
  /**
   * The menu state number that processMenuState switches on; change it through setMenuState so the
   * per-screen resets happen.
   */
  public static int gameStatus;
  public static int entityTypeCount;
  /**
   * Counts frames since the last setMenuState, which zeroes it; processMenuState adds one at the
   * end of every frame.
   */
  private static int animCounter;
  private static int menuIndex;
  private static int lastMenuId;
  /**
   * Holds two team slots: index 0 is the left/home side and index 1 the right/away side, as read
   * by drawTeamSelectBar and drawClothingScreen.
   */
  private static int[] candidates;
  public static byte[] positionRowBytes;
  public static int shownEntries;
  public static int pendingEntries;
  private static boolean rateFlag;
  public static int animProgress;
  private static int menuBaseY;
  public static int stripeX;
  public static int stripeFrame;
  public static int stripeWidthStep;
  public static int entityCount;
  public static int entities;
  private static boolean finalShown;
  private static boolean endGameFlag;
  private static boolean inputChanged;
  static int clothingIndexA;
  static int clothingIndexB;
  /**
   * The roll arrays need at least seven entries, because drawBallRollScreen indexes items 0 to 6.
   */
  static int[] rollOffsetX;
  static int[] rollOffsetY;
  static int[] rollOffsetDelta;
  static int rollDirection;
  static int rollFrame;
  static boolean cameraSnapped;

  /**
   * Column 0 of the first boardSize rows is cleared, and eight fixed rows get 20 instead. For
   * example, with boardSize 10, rows 3, 4 and 8 become 20 and the rest 0. cellStates must have at
   * least boardSize rows.
   */
  private static void resetCellStates() {
    for (int i = 0; i < boardSize; ++i) {
      cellStates[i][0] = 0;
      if (i == 3 || i == 4 || i == 8 || i == 12 || i == 20 || i == 24 || i == 27 || i == 28) {
        cellStates[i][0] = 20;
      }
    }

  }

  public static void setMenuState(int state) {
    // animProgress is reset only when neither the old nor the new state is 3, so entering or
    // leaving gameplay keeps the scroll position.
    if (gameStatus != 3 && state != 3) {
      resetScroll();
    }

    finalShown = false;
    gameStatus = state;
    inputChanged = true;
    menuIndex = 0;
    animCounter = 0;
    System.out.println("menuStatus   " + gameStatus);
    if (state == 103) {
      lastMenuId = 0;
      // Both team slots start on the same cursor value; loadEntry receives it reduced modulo 16.
      candidates[0] = candidates[1] = cursorValue;
      loadEntry(lastMenuId, candidates[0] % 16, 0);
    } else if (state == 106) {
      return;
    } else if (state == 116 || state == 114 || state == 126) {
      System.out.println("s_humanTeamId  " + currentSlot);
      // Outside gameMode2 1 the selection starts on cupTeamSlot. In mode 1 with introStep below 3
      // it starts on currentSlot >> 2 (slot 9 gives 2) and returns early. Otherwise menuIndex
      // stays 0.
      if (gameMode2 != 1) {
        menuIndex = cupTeamSlot;
      } else if (introStep < 3) {
        selectedTeamSlot = currentSlot >> 2;
        menuIndex = selectedTeamSlot;
        return;
      }
    } else if (state == 101) {
      menuIndex = entityTypeCount;
      endGameFlag = false;

      // Start the menu items off-screen so they slide in.
      for (int i = 0; i < rollOffsetY.length; ++i) {
        rollOffsetX[i] = -240 - i * 48;
        rollOffsetY[i] = 320 + i * 32;
      }
    } else if (state == 110) {
      allowSkip = false;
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
    if (isKeyPressed(16)) {
      menuIndex = wrapIndex(++menuIndex, count);
      inputChanged = true;
    } else if (isKeyPressed(1)) {
      menuIndex = wrapIndex(--menuIndex, count);
      inputChanged = true;
    }

  }

  private static void drawRateFlagBar() {
    // Nothing is drawn while loadingStep is 0. Otherwise the progress value is loadingStep+16 out
    // of 33.
    if (loadingStep != 0) {
      fillGradientBand(20, 156, 20, 254, 254, 0);
      if (rateFlag) {
        drawRateFrame(loadingStep + 16, 33);
      } else {
        drawRateFrameSimple(loadingStep + 16, 33);
      }

    }
  }

  private static void drawRateBar() {
    if (loadingStep != 0) {
      fillGradientBand(20, 156, 20, 254, 254, 0);
      drawRateFrame(loadingStep + 16, 33);
    }
  }

  /**
   * Frame 4 is drawn at full width, then frame 5 is clipped to 240·value/max pixels. For value 17
   * that is 4080/33 = 123 pixels, and the log prints 51.
   */
  private static void drawRateFrame(int value, int max) {
    System.out.println("rate" + 100 * value / max);
    cachedEntityB.drawFrame(canvasGraphics, 120, 160, 4);
    cachedEntityB.setClip(0, 0, 240 * value / max, 320);
    cachedEntityB.drawFrame(canvasGraphics, 120, 160, 5);
    cachedEntityB.resetClip();
    setupSprite(cachedEntityA, 120, 160, false);
    setupSprite(cachedEntityB, 120, 160, false);
  }

  private static void drawRateFrameSimple(int value, int max) {
    System.out.println("rate" + 100 * value / max);
    cachedEntityB.drawFrame(canvasGraphics, 120, 160, 4);
    cachedEntityB.setClip(0, 0, 240 * value / max, 320);
    cachedEntityB.drawFrame(canvasGraphics, 120, 160, 5);
    cachedEntityB.resetClip();
    setupSprite(cachedEntityA, 120, 160, false);
    setupSprite(cachedEntityB, 120, 160, false);
  }

  /**
   * The text is drawn four times, shifted one pixel left, right, up and down in outlineColor, and
   * then once on top in color, giving a one-pixel outline. Font.getFont(0, 0, 8) requests the
   * system face, plain style, small size.
   */
  private static void drawShadowText(int color, int outlineColor, String text, int x, int y, int anchor) {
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

  private static void drawDialogSlide(int labelIndex) {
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
      drawLabel(canvasGraphics, LocalizedStrings.menuLabels[labelIndex], 120, 126, 1, 1, 2);
    }
  }

  private static void drawTeamSelectBar() {
    // Not drawn in gameMode 2. In gameMode2 0 the candidate is used directly as the flag frame;
    // otherwise its teamIds entry plus 64 is used.
    if (gameMode != 2) {
      ingameSprite.drawFrame(canvasGraphics, 0, 188, 0);
      flagActor.drawFrame(canvasGraphics, 24, 209, gameMode2 == 0 ? candidates[0] : teamIds[candidates[0]] + 64);
      flagActor.drawFrame(canvasGraphics, 216, 209, gameMode2 == 0 ? candidates[1] : teamIds[candidates[1]] + 64);
      drawSpriteNumber(ingameSprite, 93, 209, 14, GameState.homeTeam.score, 14);
      drawSpriteNumber(ingameSprite, 147, 209, 14, GameState.awayTeam.score, 14);
      ingameSprite.drawFrame(canvasGraphics, 120, 209, 24);
    }
  }

  private static void drawWaitingPanel() {
    // Waits for phaseTimer to pass 40 when matchPhase is 6, and 240 in any other phase.
    if (GameState.matchPhase == 6 ? GameState.phaseTimer > 40 : GameState.phaseTimer > 240) {
      shutdownGame();
      if (pendingEntries == shownEntries) {
        ingameSprite.drawFrame(canvasGraphics, 30, 233, 26);
        drawWrappedText(canvasGraphics, highlightColor, 73, 248, 2, 9);
      } else {
        drawTeamList(animProgress < 17 ? 3 : 0);
        if (animProgress == 29 && pendingEntries != shownEntries) {
          pendingEntries = shownEntries;
        }

      }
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
      // row 0 give index 4. kitBytesA is read as 10-byte records, and byte 7 selects a label from
      // labelTexts2 starting at 82.
      drawLabel(canvasGraphics, labelTexts2[82 + kitBytesA[0 + positionRowBytes[row + offset + 3 - pendingEntries] * 10 + 7]] + "    " + menuTexts[0][positionRowBytes[row + offset + 3 - pendingEntries]], 74, 215 + 19 * row, 1, 0, offset == 3 ? 2 : 0);
    }

  }

  /**
   * Rows are 27 pixels tall. menuBaseY is set to y+2 for use by other code.
   */
  private static void drawPanelGrid(int x, int y, int width, int rows, int markerX, int markerW, boolean drawMarkers, boolean stripes) {
    canvasGraphics.setClip(0, 0, 240, 320);
    canvasGraphics.setColor(16777215);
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
        if (gameStatus != 120 || row <= 2 && (rows != 2 || row <= 0)) {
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
    entityCount = entityCount < 11403263 ? (entityCount += 257) : 11403263;

    for (int i = 0; i < 2; ++i) {
      // The second set is drawn 420 pixels left of the first. The first set is skipped once
      // stripeX passes 240.
      if (i != 0 || stripeX <= 240) {
        int x = stripeX - i * 420;
        int y = 70;
        x += stripeWidthStep * 5;
        y += stripeWidthStep * 5;
        int color = entityCount;
        int size = entities;
        drawConcentricCircles(x, y, color, size);
      }
    }

    // stripeFrame cycles through 1 to 80 and then wraps to 1.
    stripeFrame = stripeFrame == 80 ? 1 : ++stripeFrame;
    // Once the circles grow past 70, the size drops back to 5, the colour resets and a new offset
    // is taken from randomRange(10, 30). The increment after this makes the next size 6.
    if (entities > 70) {
      entities = 5;
      entityCount = 11381418;
      stripeWidthStep = randomRange(10, 30);
    }

    ++entities;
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

  private static void updateIntroAnimation() {
    fillScreen(16777215);
    drawWrappedText(canvasGraphics, 88, animProgress - 70, 160, 2, 25);
    // The scroll moves by 5 per frame but slows to 1 per frame between 165 and 224. From 0 the
    // intro therefore lasts 33 + 60 + 46 = 139 frames before finishIntro.
    if (animProgress >= 165 && animProgress < 225) {
      ++animProgress;
    } else {
      animProgress += 5;
    }

    if (animProgress > 450) {
      finishIntro();
    }

    updateMenu();
  }

  private static void finishIntro() {
    // Entering state 101 through setMenuState also places the roll items off-screen for their
    // slide-in.
    setMenuState(101);
    introStep = 0;
    resetScroll();
    finalShown = false;
  }

  private static void startLoadSavedGame() {
    elapsedTimer = null;
    introStep = 0;
    // The record name is chosen by the ternary: "cup_sav" in gameMode2 1, otherwise "league_sav"
    // followed by the slot, for example "league_sav2".
    saveToRecordStore(true, gameMode2 == 1 ? "cup_sav" : "league_sav" + leagueSaveSlot);
    resetScroll();
    finalShown = false;
    setMenuState(101);
  }

  public static void resetScroll() {
    animProgress = 0;
  }

  // Runs one frame of the screen that belongs to the current menu state.
  private static void processMenuState() {
    switch (gameStatus) {
      case 3:
        updateGameplay();
        break;
      case 50:
        updateLoading();
        break;
      case 51:
        // State 51 lasts a single frame: it copies nextScreen into activeScreen and hands over to
        // the loading state 50.
        cameraSnapped = true;
        activeScreen = nextScreen;
        setMenuState(50);
        break;
      case 101:
        // If the switch into 101 happened inside processMenuState, the trailing increment has
        // already made animCounter 1, so the sound plays on the first title frame. The pending
        // flag is cleared only when effectsOn is set, so with effects off the sound repeats on
        // each entry.
        if (animCounter == 1 && titleMusicPending) {
          playSound(11);
          if (effectsOn) {
            titleMusicPending = false;
          }
        }
        drawBallRollScreen();
        updateMenu();
        break;
      case 103:
        drawTeamPicker();
        updateMenu();
        break;
      case 106:
        drawConfirmScreen();
        break;
      case 110:
        drawOptionsScreen();
        updateMenu();
        break;
      case 111:
        updateMenu();
        break;
      case 112:
        updateIntroAnimation();
        break;
      case 113:
        updateMenu();
        break;
      case 114:
        drawAwardScreen();
        updateMenu();
        break;
      case 115:
        drawLineupScreen();
        updateMenu();
        break;
      case 116:
        drawSquadScreen();
        updateMenu();
        break;
      case 117:
        drawClothingScreen(candidates[0], candidates[1]);
        updateMenu();
        break;
      case 118:
        drawTacticsScreen();
        updateMenu();
        break;
      case 119:
        drawMatchSetup();
        break;
      case 120:
        drawPanelMenu();
        break;
      case 121:
        drawResultsScreen();
        break;
      case 124:
        drawStandingsScreen();
        break;
      case 126:
        drawCupTeamScreen();
        break;
      case 128:
        // State 128 only forwards to 114, so the award screen's setMenuState setup runs.
        setMenuState(114);
        break;
      case 131:
        drawHelpScreen();
        break;
      default:
        break;
    }
    // Runs after any setMenuState made during this frame, so a fresh state starts its first frame
    // with animCounter at 1.
    animCounter++;
  }

  private static void drawLineupScreen() {
    // The fixed layer is repainted only after a state change or a selection move, and the flag is
    // cleared at once so it is painted a single time.
    if (inputChanged) {
      canvasGraphics.drawImage(backdropImage, 0, 0, 0);
      inputChanged = false;
      canvasGraphics.setClip(0, 0, 240, 320);
      drawFrameBox(13426141, 21, 65, 198, 194);
      drawFrameBox(13426141, 21, 113, 197, 2);
      drawFrameBox(13426141, 21, 186, 197, 2);
      digitFont.drawFrame(canvasGraphics, 120, 160, 137);
      if (introStep < 6) {
        digitFont.drawFrame(canvasGraphics, 120, 160, 138);
      }

      // lineupIndexBytes holds 8 bytes per entry, so menuIndex 2 reads bytes 16 to 23. Each byte
      // indexes teamIds. A name frame is that team id plus 22 and a flag frame is the id plus 0.
      digitFont.drawFrame(canvasGraphics, 143, 94, 68 + menuIndex);
      digitFont.drawFrame(canvasGraphics, 65, 170, teamIds[lineupIndexBytes[menuIndex * 8]] + 22);
      digitFont.drawFrame(canvasGraphics, 175, 170, teamIds[lineupIndexBytes[menuIndex * 8 + 1]] + 22);
      flagActor.drawFrame(canvasGraphics, 65, 140, teamIds[lineupIndexBytes[menuIndex * 8]] + 0);
      flagActor.drawFrame(canvasGraphics, 175, 140, teamIds[lineupIndexBytes[menuIndex * 8 + 1]] + 0);

      drawSpriteNumber(digitFont, 105, 140, 14, teamIds[lineupIndexBytes[menuIndex * 8 + 2]], 77);
      drawSpriteNumber(digitFont, 135, 140, 14, teamIds[lineupIndexBytes[menuIndex * 8 + 3]], 77);

      // Bytes 4 to 7, the second pair, are shown only while introStep is below 6.
      if (introStep < 6) {
        digitFont.drawFrame(canvasGraphics, 65, 247, teamIds[lineupIndexBytes[menuIndex * 8 + 4]] + 22);
        digitFont.drawFrame(canvasGraphics, 175, 247, teamIds[lineupIndexBytes[menuIndex * 8 + 5]] + 22);
        flagActor.drawFrame(canvasGraphics, 65, 217, teamIds[lineupIndexBytes[menuIndex * 8 + 4]] + 0);
        flagActor.drawFrame(canvasGraphics, 175, 217, teamIds[lineupIndexBytes[menuIndex * 8 + 5]] + 0);
        drawSpriteNumber(digitFont, 105, 217, 14, teamIds[lineupIndexBytes[menuIndex * 8 + 6]], 77);
        drawSpriteNumber(digitFont, 135, 217, 14, teamIds[lineupIndexBytes[menuIndex * 8 + 7]], 77);
      }

      // The arrow is drawn only on a change, and only while introStep is below 5.
      if (introStep < 5) {
        setupSprite(arrowSprite, 120, 160, false);
      }
    }

    drawSideMarkers(0, -1);
  }

  private static void drawTacticsScreen() {
    if (inputChanged) {
      inputChanged = false;
      canvasGraphics.drawImage(backdropImage, 0, 0, 0);
      canvasGraphics.setClip(0, 0, 240, 320);
      drawFrameBox(13426141, 21, 65, 198, 49);
      drawFrameBox(13426141, 21, 118, 197, 48);
      drawFrameBox(13426141, 21, 170, 197, 88);
      digitFont.drawFrame(canvasGraphics, 120, 160, 130);
      digitFont.drawFrame(canvasGraphics, 143, 90, 68 + currentLevel);
      digitFont.drawFrame(canvasGraphics, 120, 160, 131 + currentRegion);
      digitFont.drawFrame(canvasGraphics, 120, 160, 139 + currentLevel);
    }

    // The arrow is drawn every frame and moves 50 pixels per selection: y 156, 206, 256.
    setupSprite(arrowSprite, 120, 156 + menuIndex * 50, false);
    drawSideMarkers(0, 1);
  }

  private static void drawClothingScreen(int homeTeam, int awayTeam) {
    if (inputChanged) {
      inputChanged = false;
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

      flagActor.drawFrame(canvasGraphics, 67, 97, 0 + homeTeam);
      flagActor.drawFrame(canvasGraphics, 173, 97, 0 + awayTeam);
      clothingIconA.drawFrame(canvasGraphics, 67, 222, 0);
      clothingIconB.drawFrame(canvasGraphics, 173, 222, 0);
    }

    setupSprite(clothingSprite, 120, 160, false);
    drawSideMarkers(0, 1);
  }

  /**
   * Unlike drawLineupScreen, this repaints the whole layout on every frame, and no numbers are
   * drawn.
   */
  private static void drawSquadScreen() {
    if (inputChanged) {
      inputChanged = false;
    }

    canvasGraphics.drawImage(backdropImage, 0, 0, 0);
    canvasGraphics.setClip(0, 0, 240, 320);
    drawFrameBox(13426141, 21, 65, 198, 194);
    drawFrameBox(13426141, 21, 113, 197, 2);
    drawFrameBox(13426141, 21, 186, 197, 2);
    digitFont.drawFrame(canvasGraphics, 120, 160, 57);
    digitFont.drawFrame(canvasGraphics, 143, 94, 68 + menuIndex);
    digitFont.drawFrame(canvasGraphics, 65, 170, teamIds[lineupIndexBytes[menuIndex * 8]] + 22);
    digitFont.drawFrame(canvasGraphics, 175, 170, teamIds[lineupIndexBytes[menuIndex * 8 + 1]] + 22);
    flagActor.drawFrame(canvasGraphics, 65, 140, teamIds[lineupIndexBytes[menuIndex * 8]] + 0);
    flagActor.drawFrame(canvasGraphics, 175, 140, teamIds[lineupIndexBytes[menuIndex * 8 + 1]] + 0);
    if (introStep < 6) {
      digitFont.drawFrame(canvasGraphics, 65, 247, teamIds[lineupIndexBytes[menuIndex * 8 + 4]] + 22);
      digitFont.drawFrame(canvasGraphics, 175, 247, teamIds[lineupIndexBytes[menuIndex * 8 + 5]] + 22);
      flagActor.drawFrame(canvasGraphics, 65, 217, teamIds[lineupIndexBytes[menuIndex * 8 + 4]] + 0);
      flagActor.drawFrame(canvasGraphics, 175, 217, teamIds[lineupIndexBytes[menuIndex * 8 + 5]] + 0);
    }

    if (introStep < 5) {
      setupSprite(arrowSprite, 120, 160, false);
    }

    drawSideMarkers(0, 1);
  }

  private static void drawAwardScreen() {
    if (inputChanged) {
      canvasGraphics.drawImage(backdropImage, 0, 0, 0);
      inputChanged = false;
      // The ranking is painted only when the layout is repainted, and only while introStep is
      // below 3. The arrow and markers follow every frame.
      if (introStep < 3) {
        drawRanking();
      }
    }

    setupSprite(arrowSprite, 120, 160, false);
    drawSideMarkers(0, 1);
  }

  private static void drawBallRollScreen() {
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
    drawSideMarkers(0, -1);
  }
}
