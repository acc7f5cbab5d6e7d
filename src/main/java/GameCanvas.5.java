/*
 * Loads game assets step by step and runs the menu and tournament screens of a canvas-based game,
 * with all state held in static fields. runStateStep does one loading task for the current
 * gameStatus: images, sprite sheets and work buffers. Before the palette font is decoded,
 * pixelBuffer must be allocated, which case 19 does just ahead of loadPaletteImage. loadResources
 * reads one packed stream whose sections must be consumed in order: strings, data block, actor
 * tables, then models. updateMenu polls key masks with isKeyPressed and moves between screens with
 * setMenuState. It tracks cup progress in introStep, currentSlot and opponentSlot, and keeps
 * per-slot result tallies in backupBuffer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, LocalizedStrings {
   /**
    * Filled by readDataBlock while the stream is advanced past its block, then dropped again.
    */
   static byte[] resourceBytes;
   static int frameCount;
   /**
    * Multiplied by 60000 to give timeLimit in milliseconds; for example, step 0 gives 3 × 60000 =
    * 180000.
    */
   static final byte[] speedSteps = {3, 5, 7, 10, 20};
   static int timeLimit = 30000;
   static boolean extraTime = true;
   static boolean allowSkip = true;
   static boolean canvasReady = true;
   static Image backgroundImage;
   static Image bannerImage;
   static Image iconImage;
   static Image backgroundImage2;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   /**
    * Filled by readConfig type 3 with two arrays of 39 and 52 bytes.
    */
   static byte[][] frames;
   public static boolean gamePaused;
   static short[] shortBuffer;
   static int stateTimer;
   static int animationFrame;
   static boolean redrawAll;
   static boolean menuChanged;
   static int gameMode;
   static int screenX;
   static int screenY;
   static boolean showHint;
   static Random random;
   static int idleTicks;
   static int blinkCounter;
   private static boolean effectsOn;
   static boolean menuLoaded;
   static byte bgIndex;
   static boolean inLeague;
   static byte[] teamData;
   static byte[][] fixtures;
   static byte[] scheduleData;
   static final byte[] groupOrder;
   static final short[] groupSizes;
   static byte[] compressedBuf;
   static int introStep;
   static int currentSlot;
   static int opponentSlot;
   static byte resultCode;
   static boolean isCritical;
   /**
    * Set to 32 for a new cup; boardSize >> 2 (8) is the wrap bound for paging in state 114.
    */
   static int boardSize;
   static int selectedTeamSlot;
   static int competitionMode;
   static int leagueSaveSlot;
   static int levelCounter;
   /**
    * Three counters per slot, at 3*slot, 3*slot+1 and 3*slot+2, for home win, draw and other
    * result.
    */
   static byte[] backupBuffer;
   public static int gameMode3;
   public static int gameStatus;
   private static Graphics graphics;
   public static String[] labelTexts;
   public static SpriteSheet flagAtlas;
   public static Sprite flagActor;
   static SpriteSheet gtAtlas;
   static Sprite gtActor;
   static SpriteSheet frameArea;
   static Sprite[] actorsRow;
   static Sprite[] actorsExtra;
   /**
    * Target of the run-length decoder in loadPaletteImage; case 19 allocates it and case 25
    * releases it.
    */
   static int[] pixelBuffer;
   /**
    * Palettes read by loadPaletteImage, one row per palette; kept after decoding only when
    * gameMode3 is 5 or 6.
    */
   static int[][] layoutTable;
   /**
    * Filled by loadTileTables with 12240 entries each, four times the 3060 bytes of each mask
    * array below.
    */
   private static short[] colorTableA;
   private static short[] colorTableB;
   private static short[] colorTableC;
   private static byte[] maskR;
   private static byte[] maskG;
   private static byte[] maskB;
   static final String[] labelNames;
   static int currentLevel;
   static int currentRegion;
   static int cursorValue;
   public static int inPathPreview;
   public static int nextScreen;
   private static Image fontImage;
   public static int entityTypeCount;
   private static boolean retryFlag;
   private static int lastMenuCode;
   private static int menuIndex;
   private static int difficultyIndex;
   private static int lastMenuId;
   /**
    * Index 0 holds the player's slot and index 1 the opponent or second pick; updateMenu writes
    * both.
    */
   private static int[] candidates;
   /**
    * Eight (x, y) pairs read by readConfig type 4.
    */
   public static short[][] cornerPoints;
   private static boolean finalShown;
   private static boolean continueAllowed;
   private static boolean endGameFlag;
   public static boolean fastForward;
   private static int endMode;
   public static int leftScore;
   public static int rightScore;
   private static boolean inputChanged;
   private static int itemCount;
   private static byte lives;
   static Random rng;
   /**
    * Set to 0 when the menu moves forward and to -32 when it moves back, together with
    * rollDirection.
    */
   static int[] rollOffsetDelta;
   static int rollDirection;
   static int checksumA;
   static int checksumB;

   /**
    * Dispatches on gameStatus, and only the listed codes do work; any other value just runs the
    * garbage collector. An exception is caught here, so the caller keeps going, but fields this
    * step should have set stay null for later steps.
    */
   private static void runStateStep() {
      try {
         if ((gameStatus & 1) != 0) {
            new StringBuffer().append(gameStatus).append(" begin: ").toString();
         }

         switch(gameStatus) {
         case 1:
            // Menu resources are freed before the chunk load so that both do not sit in memory at
            // once.
            releaseMenuResources();
            loadChunks(2047);
            menuLoaded = false;
            break;
         case 3:
            createBuffer();
            break;
         case 5:
            fillPatternBuffer(16777215, 5);
            iconImage = Image.createImage("/f1");
            break;
         case 7:
            loadBackground();
            Model.images[1] = Image.createImage("/cg.png");
            break;
         case 9:
            gtAtlas = new SpriteSheet();
            gtAtlas.load("/GT");
            gtAtlas.setOffset(0, 0);
            gtActor = new Sprite(-1, -1, 7, -1, gtAtlas, false);
            resetSnow();
            frameArea = new SpriteSheet();
            frameArea.load("/SCF");
            frameArea.setOffset(0, 80);
            // A single loop builds both arrays on the same sheet: the row actors use frames 0 to
            // 12, and the extra actors continue at 13 to 18.
            actorsRow = new Sprite[13];
            actorsExtra = new Sprite[6];

            int i;
            for(i = 0; i < actorsRow.length; ++i) {
               actorsRow[i] = new Sprite(-1, -1, 8, i, frameArea, true);
               if (i < actorsExtra.length) {
                  actorsExtra[i] = new Sprite(-1, -1, 8, 13 + i, frameArea, true);
               }
            }
            break;
         case 11:
            i = 0;
            // currentLevel is 0 or 1 and region 0 adds nothing, so variants run 1 to 4; for
            // example, level 1 in region 2 loads "/grass4".
            int grassVariant = 1 + currentLevel;
            if (currentRegion > 0) {
               grassVariant += 2;
            }

            backgroundImage2 = Image.createImage(new StringBuffer().append("/grass").append(grassVariant).toString());
            // The flag sheet and its actor are built only once and then reused on later passes.
            if (flagAtlas == null) {
               flagAtlas = new SpriteSheet();
               flagAtlas.load("/FLAG");
               flagAtlas.setOffset(0, 0);
               flagActor = new Sprite(-1, -1, 1, -1, flagAtlas, false);
            }
            break;
         case 13:
            bannerImage = Image.createImage("/f1.bin");
            break;
         case 15:
            loadIngameMenuImages();
            break;
         case 17:
            loadTitle(1);
            shortBuffer = new short[2580];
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
            // The current colour index of each team is kept in leftScore and rightScore and
            // applied again to its team.
            leftScore = Match.homeTeam.colorIndex;
            rightScore = Match.awayTeam.colorIndex;
            Match.homeTeam.setColor(leftScore);
            Match.awayTeam.setColor(rightScore);
            // canvasReady is true only at introStep 0; only then, with levelCounter not positive
            // and endGameFlag clear, is gameMode forced to 6.
            canvasReady = introStep == 0;
            if (levelCounter <= 0 && canvasReady && !endGameFlag) {
               gameMode = 6;
               Match.opponentLevel = levelCounter;
            }

            playMusic(1);
            setGameState(3);
            break;
         default:
            System.gc();
            break;
         }

         if ((gameStatus & 1) != 0) {
            new StringBuffer().append(gameStatus).append(" end: ").toString();
         }
      } catch (Exception e) {
         graphics.drawString("Исключение", 0, 0, 0);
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
      int colorMask = 255 >> 8 - runShift;
      stream.readInt();
      int paletteCount = stream.readUnsignedByte();
      int colorCount = stream.readUnsignedByte();
      // When gameMode3 is 5 the existing table is written in place, so it must already have at
      // least these dimensions.
      if (gameMode3 != 5) {
         layoutTable = new int[paletteCount][];
      }

      for(int palette = 0; palette < paletteCount; ++palette) {
         if (gameMode3 != 5) {
            layoutTable[palette] = new int[colorCount];
         }

         for(int entry = 0; entry < colorCount; ++entry) {
            int color;
            // A colour whose alpha byte is zero becomes 0, so every fully transparent entry has
            // one value.
            if (((color = stream.readInt()) & -16777216) == 0) {
               color = 0;
            }

            layoutTable[palette][entry] = color;
         }
      }

      // Run-length pixels: the high bits hold the run length minus one, the low bits the palette entry.
      int pos = 0;
      int pixelCount = width * height;

      while(pos < pixelCount) {
         int code = 255 & stream.readUnsignedByte();
         int runLength = (code >> runShift) + 1;
         // Example with runShift 5: code 0x45 gives run (0x45 >> 5) + 1 = 3 and palette entry 0x45
         // & 31 = 5.
         int color = layoutTable[paletteIndex][code & colorMask];
         int end = pos + runLength;

         while(pos < end) {
            pixelBuffer[pos++] = color;
         }
      }

      if (gameMode3 != 5 && gameMode3 != 6) {
         layoutTable = (int[][])null;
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
         DataInputStream stream;
         int skip = (stream = new DataInputStream("/bo".getClass().getResourceAsStream("/bo"))).readUnsignedShort() * 4;
         stream.skipBytes(skip);
         readStrings(stream);
         readDataBlock(stream);
         readTables(stream);
         readGroups(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The resource path is picked by currentLevel from labelNames.
    */
   private static void loadBackground() {
      try {
         DataInputStream stream;
         loadTileTables(stream = new DataInputStream(labelNames.getClass().getResourceAsStream(labelNames[currentLevel])));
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
         int offset = 0;
         colorTableA = new short[12240];
         colorTableB = new short[12240];
         colorTableC = new short[12240];

         for(int i = 0; i < 12240; ++i) {
            colorTableA[i] = (short)stream.readUnsignedByte();
         }

         for(int i = 0; i < 12240; ++i) {
            colorTableB[i] = (short)stream.readUnsignedByte();
         }

         for(int i = 0; i < 12240; ++i) {
            colorTableC[i] = (short)stream.readUnsignedByte();
         }

         maskR = new byte[3060];
         maskG = new byte[3060];
         maskB = new byte[3060];
         stream.readFully(maskR);
         stream.readFully(maskG);
         stream.readFully(maskB);
      } catch (IOException e) {
         IOException error = e;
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
      labelTexts = (String[])null;
      labelTexts = new String[count];

      for(int i = 0; i < count; ++i) {
         labelTexts[i] = stream.readUTF();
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
      checksumA = 2639;
      checksumB = 767;
      resourceBytes = null;
   }

   private static void readTables(DataInputStream stream) throws Exception {
      int count = stream.readUnsignedShort();
      stream.skipBytes(count * 4);
      // Actor.readAll must run before readGroups, which links every actor read here to its model.
      Actor.readAll(stream);
   }

   /**
    * Each model record is preceded by 2 bytes that are skipped. Once all models exist, each actor
    * gets the model at its modelIndex and has its current state applied again, so a modelIndex
    * outside the model count would throw.
    */
   private static void readGroups(DataInputStream stream) throws Exception {
      int count = stream.readUnsignedShort();
      Model.models = new Model[count];

      for(int i = 0; i < count; ++i) {
         stream.skipBytes(2);
         Model.models[i] = new Model();
         Model.models[i].index = i;
         Model.models[i].read(stream);
      }

      for(int i = 0; i < Actor.count; ++i) {
         Actor.actors[i].model = Model.models[Actor.actors[i].modelIndex];
         Actor.actors[i].applyState(Actor.actors[i].state, true);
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
    * Dispatches on inPathPreview as the current screen, tests key masks with isKeyPressed and
    * changes screen through setMenuState. In most states mask 8448 accepts and mask 4096 steps
    * back. Most branches return right after changing state, so a later key test in the same case
    * does not see that change.
    */
   private static void updateMenu() {
      switch(inPathPreview) {
         case 15:
            if (isKeyPressed(8448)) {
               effectsOn = menuIndex == 0;
               setMenuState(101);
               return;
            }
            break;
         case 101:
            lastMenuCode = 101;
            if (isKeyPressed(16)) {
               // Seven entries wrap both ways; adding 7 before the modulo keeps the result
               // non-negative, so 0 moving back gives 6.
               menuIndex = (menuIndex + 1) % 7;
               rollDirection = 1;

               for(int i = 0; i < rollOffsetDelta.length; ++i) {
                  rollOffsetDelta[i] = 0;
               }
            } else if (isKeyPressed(1)) {
               menuIndex = (menuIndex - 1 + 7) % 7;
               rollDirection = -1;

               for(int i = 0; i < rollOffsetDelta.length; ++i) {
                  rollOffsetDelta[i] = -32;
               }
            } else if (isKeyPressed(8448)) {
               // Entries 1 and 2 set up a single match limited to speedSteps[0] minutes; entry 2
               // also sets endGameFlag and advances rng twice. Entry 0 starts a cup at introStep
               // 0. Entries 3 to 5 open other screens, and entry 6 sets endMode 1 for state 124.
               entityTypeCount = menuIndex;
               continueAllowed = false;
               if (menuIndex == 1) {
                  inLeague = false;
                  competitionMode = 0;
                  timeLimit = 60000 * speedSteps[0];
                  extraTime = true;
                  allowSkip = true;
                  setMenuState(103);
                  return;
               }

               if (menuIndex == 0) {
                  inLeague = false;
                  competitionMode = 1;
                  leagueSaveSlot = 0;
                  introStep = 0;
                  saveToRecordStore(false, "cup_sav");
                  setMenuState(110);
                  return;
               }

               if (menuIndex == 2) {
                  inLeague = false;
                  competitionMode = 0;
                  timeLimit = 60000 * speedSteps[0];
                  extraTime = true;
                  allowSkip = true;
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
            if (isKeyPressed(8448)) {
               inputChanged = true;
               if (competitionMode == 1) {
                  int index = 0;
                  // In a cup one pick is enough: selectedTeamSlot is the group of four holding the
                  // slot, so slot 13 gives group 3.
                  setupLeague();
                  candidates[0] = currentSlot = cursorValue;
                  selectedTeamSlot = currentSlot >> 2;
                  setMenuState(113);
                  return;
               }

               // Outside a cup two picks are made: the first fills candidates[0] and resets the
               // cursor, and the second fills candidates[1] and moves on.
               if (lastMenuId == 0) {
                  candidates[0] = currentSlot = cursorValue;
                  ++lastMenuId;
                  cursorValue = 0;
               } else {
                  candidates[lastMenuId] = cursorValue;
                  setMenuState(113);
               }
            } else if (isKeyPressed(4096)) {
               inputChanged = true;
               if (lastMenuId > 0) {
                  --lastMenuId;
               } else {
                  setMenuState(101);
               }
            }

            // Mask 85 is the union of 1, 4, 16 and 64. The cursor moves on a grid of four columns:
            // 4 and 64 move one row, and 1 and 16 wrap inside the row. For example, moving from 4
            // with mask 1 gives 3, and 3 % 4 == 3 turns it into 7. Moving from 0 with mask 1 gives
            // -1, and Java's -1 % 4 is -1, so the second branch sets 3.
            if (lastMenuId < 2 && isKeyPressed(85)) {
               inputChanged = true;
               if (isKeyPressed(4)) {
                  cursorValue += 4;
               } else if (isKeyPressed(64)) {
                  cursorValue -= 4;
               } else if (isKeyPressed(1)) {
                  --cursorValue;
                  if (cursorValue % 4 == 3) {
                     cursorValue += 4;
                  } else if (cursorValue < 0) {
                     cursorValue = 3;
                  }
               } else if (isKeyPressed(16)) {
                  ++cursorValue;
                  if (cursorValue % 4 == 0) {
                     cursorValue -= 4;
                  } else if (cursorValue > itemCount) {
                     cursorValue = itemCount - 4;
                  }
               }

               // Wraps rows over itemCount; with 32 items, 1 - 4 = -3 becomes 29.
               cursorValue = (cursorValue + itemCount) % itemCount;
               candidates[lastMenuId] = cursorValue;
            }
            break;
         case 106:
            if (isKeyPressed(8448)) {
               // After a single match the home goal total picks which of the slot's three counters
               // is incremented.
               if (competitionMode == 0) {
                  setMenuState(101);
                  if (Match.homeTeam.goals > Match.awayTeam.goals && backupBuffer[3 * candidates[0]] < 255) {
                     ++backupBuffer[3 * candidates[0]];
                  } else if (Match.homeTeam.goals == Match.awayTeam.goals && backupBuffer[3 * candidates[0] + 1] < 255) {
                     ++backupBuffer[3 * candidates[0] + 1];
                  } else if (backupBuffer[3 * candidates[0] + 2] < 255) {
                     ++backupBuffer[3 * candidates[0] + 2];
                  }

                  if (inLeague) {
                     ;
                  }
               } else {
                  // resultCode 3, 2 and 1 stand for home win, draw and loss. The counter index is
                  // 3 × entry + 3 - resultCode; with entry 5 and a draw that is 15 + 1 = 16.
                  if (Match.homeTeam.goals > Match.awayTeam.goals) {
                     resultCode = 3;
                  } else if (Match.homeTeam.goals == Match.awayTeam.goals) {
                     resultCode = 2;
                  } else {
                     resultCode = 1;
                  }

                  if (backupBuffer[3 * compressedBuf[candidates[0]] + 3 - resultCode] < 255) {
                     ++backupBuffer[3 * compressedBuf[candidates[0]] + 3 - resultCode];
                  }

                  if (competitionMode == 1) {
                     updateCupResults();
                     ++introStep;
                     // Cup progress is saved after each round only before round 7 and while
                     // isCritical is clear.
                     if (introStep < 7 && !isCritical) {
                        saveToRecordStore(true, "cup_sav");
                     }
                  } else {
                     tallyMoves();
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
            } else if (isKeyPressed(4096)) {
               setMenuState(101);
               return;
            }
            break;
         case 110:
            moveSelection(2);
            if (isKeyPressed(4096)) {
               setMenuState(101);
               return;
            }

            if (isKeyPressed(8448)) {
               // Entry 0 clears team progress for a new start; any other entry restores the saved
               // record first.
               if (menuIndex == 0) {
                  bgIndex = 0;

                  for(int i = 0; i < teamData.length; ++i) {
                     teamData[i] = 0;
                  }
               } else {
                  saveOrLoadRecord(false);
               }

               if (competitionMode == 1) {
                  if (menuIndex == 0) {
                     // A new cup uses 32 slots and takes its time limit from the chosen difficulty
                     // step.
                     boardSize = 32;
                     resetBoard();
                     lastMenuCode = 110;
                     setMenuState(103);
                     timeLimit = 60000 * speedSteps[difficultyIndex];
                     return;
                  }

                  // A cup that was resumed past round 0 goes straight to pairing, with the
                  // player's entry loaded from its record.
                  if (introStep > 0) {
                     setMenuState(111);
                     loadEntry(0, compressedBuf[currentSlot] % 16, 0);
                     return;
                  }
               }
            }
            break;
         case 111:
            // Rounds 0 to 2 are a round robin inside the player's group of four. Round 0 pairs
            // slots 0-1 and 2-3, so slot 5 meets 4. Round 1 pairs 0-2 and 1-3, so slot 5 meets 7.
            // Round 2 pairs 0-3 and 1-2, so slot 5 gives 5 + 3 - 2 = 6.
            if (introStep == 0) {
               opponentSlot = currentSlot + (currentSlot % 2 == 0 ? 1 : -1);
            } else if (introStep == 1) {
               if (currentSlot % 4 / 2 == 0) {
                  opponentSlot = (byte)(currentSlot + 2);
               } else {
                  opponentSlot = (byte)(currentSlot - 2);
               }
            } else if (introStep == 2) {
               opponentSlot = (byte)(currentSlot + 3 - 2 * (currentSlot % 4));
            } else if (introStep < 7) {
               System.out.println("123123");
               // Rounds 3 to 6 are knockout rounds drawn from scheduleData: groupOrder gives the
               // start of each round and groupSizes[7 - introStep] its length. A slot at an even
               // index meets the next entry, and one at an odd index meets the previous entry.
               if (isCritical) {
                  setMenuState(112);
                  return;
               }

               // Find the current slot in this round's pairing list; the opponent is its pair.
               int k;
               for(k = 0; k < groupSizes[7 - introStep] && scheduleData[groupOrder[introStep - 3] + k] != currentSlot; ++k) {
                  ;
               }

               opponentSlot = scheduleData[groupOrder[introStep - 3] + k + (k % 2 == 0 ? 1 : -1)];
            } else if (introStep == 7) {
               // After round 7 a loss goes to state 112; anything else goes to 113 and saves.
               if (resultCode == 1) {
                  setMenuState(112);
                  return;
               }

               setMenuState(113);
               saveOrLoadRecord(true);
               return;
            }

            candidates[1] = opponentSlot;
            loadEntry(1, compressedBuf[candidates[1]] % 16, 0);
            // Extra time and skipping are on only in knockout rounds; group rounds first show
            // state 114, and knockout rounds go straight to 116.
            extraTime = allowSkip = introStep > 2;
            if (introStep <= 2) {
               setMenuState(114);
               return;
            }

            setMenuState(116);
            buildMoveList();
            return;
         case 112:
            if (isKeyPressed(8448)) {
               finishIntro();
               return;
            }
            break;
         case 113:
            if (competitionMode == 1) {
               // At the cup's end the saved game is loaded; the first time also sets finalShown.
               if (introStep == 7) {
                  if (!finalShown) {
                     finalShown = true;
                     startLoadSavedGame();
                     return;
                  }

                  startLoadSavedGame();
                  return;
               }

               // Pairing is shown again at round 0, and at round 3 or 4 depending on whether
               // leagueSaveSlot is even or odd.
               if (introStep == 3 + leagueSaveSlot % 2) {
                  setMenuState(111);
               } else if (introStep == 0) {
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
            if (isKeyPressed(8448)) {
               if (competitionMode == 1) {
                  setMenuState(116);
                  buildMoveList();
               } else {
                  setMenuState(116);
                  // With retryFlag set, the league restarts at round 0, is saved under its slot
                  // and returns to the main menu instead of saving progress.
                  if (retryFlag) {
                     introStep = 0;
                     saveToRecordStore(true, new StringBuffer().append("league_sav").append(leagueSaveSlot).toString());
                     setMenuState(101);
                     retryFlag = false;
                  } else {
                     saveProgress();
                  }
               }
            } else if (isKeyPressed(4096)) {
               setMenuState(101);
            }

            // In a cup this pages over boardSize / 4 groups; otherwise moveSelection gets
            // boardSize - 3.
            if (competitionMode == 1) {
               if (isKeyPressed(4)) {
                  inputChanged = true;
                  menuIndex = wrapIndex(++menuIndex, boardSize >> 2);
               } else if (isKeyPressed(64)) {
                  inputChanged = true;
                  menuIndex = wrapIndex(--menuIndex, boardSize >> 2);
               }
            } else {
               moveSelection(boardSize - 3);
            }
            break;
         case 115:
            int i;
            // The page count halves as the knockout narrows: 8 up to round 3, then 4 at round 4, 2
            // at round 5 and 1 from round 6.
            if (introStep <= 3) {
               i = 8;
            } else if (introStep >= 6) {
               i = 1;
            } else {
               i = 4 - (introStep - 4) * 2;
            }

            if (isKeyPressed(8448)) {
               // Confirming at round 3 or 4, chosen by the same parity rule as state 113, opens
               // state 126 first.
               if (introStep == 3 + leagueSaveSlot % 2 && competitionMode == 1) {
                  setMenuState(126);
               } else {
                  if (competitionMode == 1) {
                     setMenuState(111);
                     return;
                  }

                  setMenuState(114);
               }
            } else if (isKeyPressed(4)) {
               inputChanged = true;
               menuIndex = wrapIndex(++menuIndex, i);
            } else if (isKeyPressed(64)) {
               inputChanged = true;
               menuIndex = wrapIndex(--menuIndex, i);
            }
            break;
         case 116:
            // The same halving shifted one round earlier: 8 before round 3, 4 at round 3, 2 at
            // round 4 and 1 from round 5.
            if (introStep < 3) {
               i = 8;
            } else if (introStep >= 5) {
               i = 1;
            } else {
               i = 4 - (introStep - 3) * 2;
            }

            if (isKeyPressed(4096)) {
               if (introStep <= 2) {
                  setMenuState(114);
               } else {
                  setMenuState(101);
               }

               return;
            }

            if (isKeyPressed(8448)) {
               setMenuState(117);
               return;
            }

            if (isKeyPressed(4)) {
               inputChanged = true;
               menuIndex = wrapIndex(++menuIndex, i);
               return;
            }

            if (isKeyPressed(64)) {
               inputChanged = true;
               menuIndex = wrapIndex(--menuIndex, i);
               return;
            }
            break;
         case 117:
            // Four entries wrap both ways; stepping back goes to team picking if a second pick was
            // made, otherwise to state 116.
            if (isKeyPressed(64)) {
               inputChanged = true;
               menuIndex = wrapIndex(--menuIndex, 4);
            } else if (isKeyPressed(4)) {
               inputChanged = true;
               menuIndex = wrapIndex(++menuIndex, 4);
            } else if (isKeyPressed(8448)) {
               setMenuState(118);
            } else if (isKeyPressed(4096)) {
               if (lastMenuId > 0) {
                  setMenuState(103);
               } else {
                  setMenuState(116);
               }
            }
            break;
         case 118:
            if (isKeyPressed(64)) {
               inputChanged = true;
               // Entry 0 changes currentLevel over 2 values and entry 1 changes currentRegion over
               // 3; both feed the grass variant in runStateStep.
               if (menuIndex == 0) {
                  currentLevel = wrapIndex(--currentLevel, 2);
               } else {
                  currentRegion = wrapIndex(--currentRegion, 3);
               }

               return;
            }

            if (isKeyPressed(4)) {
               inputChanged = true;
               if (menuIndex == 0) {
                  currentLevel = wrapIndex(++currentLevel, 2);
               } else {
                  currentRegion = wrapIndex(++currentRegion, 3);
               }

               return;
            }

            // Masks 1 and 16 both move forward, which amounts to a toggle with two entries.
            if (isKeyPressed(1)) {
               inputChanged = true;
               menuIndex = wrapIndex(++menuIndex, 2);
               return;
            }

            if (isKeyPressed(16)) {
               inputChanged = true;
               menuIndex = wrapIndex(++menuIndex, 2);
               return;
            }

            if (isKeyPressed(8448)) {
               // lives is decremented only while positive, so it never goes below zero here.
               if (lives > 0) {
                  --lives;
               }

               resetColors();
               rng.nextInt();
               setGameState(6);
               return;
            }

            if (isKeyPressed(4096)) {
               setMenuState(117);
            }
            break;
         case 119:
         case 121:
            if (isKeyPressed(4096)) {
               setMenuState(101);
               return;
            }
            break;
         case 120:
            return;
         case 124:
            if (isKeyPressed(8448)) {
               // With endMode 0 the level is set up again, and the next screen is 131 when
               // gameMode is 2, otherwise 101. endMode 1 shuts the game down and endMode 2 returns
               // to the main menu. Any entry other than 0 goes to 3 when fastForward is set,
               // otherwise to 101.
               if (menuIndex == 0) {
                  if (endMode == 0) {
                     initLevel();
                     nextScreen = gameMode == 2 ? 131 : 101;
                     fastForward = false;
                  } else if (endMode != 2) {
                     shutdownGame();
                  } else {
                     setMenuState(101);
                  }
               } else {
                  setMenuState(fastForward ? 3 : 101);
               }
            }

            // The two-entry selection is updated on every call, including the call that handled
            // the confirm key.
            moveSelection(2);
            return;
         case 126:
            // Uses the same page counts as state 115; confirming goes to 112 when isCritical is
            // set, otherwise back to pairing.
            if (introStep <= 3) {
               i = 8;
            } else if (introStep >= 6) {
               i = 1;
            } else {
               i = 4 - (introStep - 4) * 2;
            }

            if (isKeyPressed(8448)) {
               inputChanged = true;
               setMenuState(isCritical ? 112 : 111);
               return;
            }

            if (isKeyPressed(4)) {
               inputChanged = true;
               menuIndex = wrapIndex(++menuIndex, i);
            } else if (isKeyPressed(64)) {
               inputChanged = true;
               menuIndex = wrapIndex(--menuIndex, i);
            }
            break;
         case 128:
            // Passes straight on to state 114 without waiting for a key.
            setMenuState(114);
            return;
         case 131:
            if (isKeyPressed(8448)) {
               // Entry 2 selects gameMode 2; entries 0 and 1 select gameMode 6 and become
               // Match.opponentLevel.
               if (menuIndex == 2) {
                  gameMode = 2;
               } else {
                  gameMode = 6;
                  Match.opponentLevel = menuIndex;
               }

               randomRange(0, 1);
               rng.nextInt();
               setGameState(6);
            } else if (isKeyPressed(4096)) {
               setMenuState(101);
            }
            break;
         default:
            break;
      }

   }
}
