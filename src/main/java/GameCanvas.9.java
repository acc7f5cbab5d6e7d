/*
 * Scrolls a tiled map through a wrapping off-screen buffer, draws the game's entities over it in
 * row order, and loads packed sprite data from a stream. updateViewport compares the visible tile
 * range with the range already painted, which is kept in the dirty fields. It has drawTileLayers
 * and drawTileRows paint only the newly exposed strips through screenGraphics, then copies the
 * window from backgroundImage onto canvasGraphics. renderEntities rebuilds Entity.drawOrder every
 * call, draws path previews and the overlay, and advances animations. loadLevelData uses the small
 * read helpers to fill one slot of the Sprite tables.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and methods are static, so the tile buffer, camera, dirty range and draw list are a
 * single shared set that every method reads and writes.
 */
public final class GameCanvas extends Canvas implements Runnable, LocalizedStrings {
   static int savedViewX;
   static int frameCount;
   static final byte[] stepTable = {3, 5, 7, 10, 20};
   static int maxTicks = 30000;
   static boolean optionEnabled = true;
   static boolean secondOptionEnabled = true;
   static Image backgroundImage;
   static Graphics screenGraphics;
   static Image bannerImage;
   static Image iconImage;
   static Image backgroundImage2;
   static Animation mainAnimation;
   public static boolean fireHeld;
   public static int cameraCurrentY;
   public static int cameraTargetY;
   public static boolean cameraDragging;
   static int screenState;
   static int nextScreenState;
   static boolean paused;
   static int menuIndex;
   static int gameMode;
   static Random random;
   static int selectedIndex;
   static int scrollOffset;
   static int itemCount;
   static int lastKey;
   static short[][] levelTable;
   static String[] menuItems;
   static byte[] saveData;
   static int textScroll;
   static int textLines;
   static int blinkTimer;
   /**
    * Every final composite goes to canvasGraphics, and drawClippedImage resets its clip on each
    * call.
    */
   private static Graphics canvasGraphics;
   public static boolean inFrame;
   public static String[] messages;
   static Sprite firstSprite;
   static Sprite secondSprite;
   static Animation secondAnimation;
   static Sprite thirdSprite;
   static Animation thirdAnimation;
   static Sprite fourthSprite;
   static Animation fourthAnimation;
   static Sprite fifthSprite;
   static Animation fifthAnimation;
   static Animation sixthAnimation;
   static int[][] gridData;
   private static short[] colorTableA;
   private static short[] colorTableB;
   private static short[] colorTableC;
   private static byte[] maskR;
   private static byte[] maskG;
   private static byte[] maskB;
   static final String[] labels;
   static int cursorX;
   static int cursorY;
   static int cursorState;
   public static int selectedSlot;
   public static int currentLevel;
   public static byte[] levelFlags;
   public static int timeLeft;
   public static int timeElapsed;
   public static int timeBonus;
   public static int targetCount;
   public static int targetsHit;
   public static short[][] routeTable;
   public static String[] levelNames;
   public static boolean levelCleared;
   static Random altRandom;
   static int tutorialStep;
   protected static int cameraX2;
   protected static int cameraY;
   /**
    * When true, the next updateViewport repaints the whole visible tile range instead of only the
    * strips that were newly exposed, then clears this flag.
    */
   static boolean cameraSnapped;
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
   private static final int[] bitMaskA;
   private static final int[] bitMaskB;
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

   // Redraws newly exposed tiles into the wrapping 256x336 buffer, then copies the visible window to the screen.
   private static void updateViewport(int x, int y) {
         // Tiles are 16 pixels, so a shift of 4 converts pixels to tiles; for x = 100 the columns
         // run from 6 to 340 >> 4 = 21, both inclusive.
         int tileX0 = x >> 4;
         int tileY0 = y >> 4;
         int tileX1 = x + 240 >> 4;
         int tileY1 = y + 320 >> 4;
         if (cameraSnapped) {
            cameraSnapped = false;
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
    * Paints one tile rectangle from three layers in turn: backgroundImage2 with 5 tiles per sheet
    * row, then bannerImage and iconImage with 8, so later layers cover earlier ones. pixelX is
    * passed as the row skip, so after a row of endX - startX + 1 tiles the index moves on by 180
    * in total (for 5..20, that is 16 + 164). pixelY is passed as the buffer column of startX.
    */
   private static void drawTileLayers(int startX, int startY, int endX, int endY) {
         int pixelX = 179 - endX + startX;
         int pixelY = (startX << 4) % 256;
         drawTileRows(backgroundImage2, colorTableC, maskB, 5, startX, startY, endX, endY, 0, 0, 0, 0, 0, 0, (short)0, pixelX, pixelY);
         drawTileRows(bannerImage, colorTableA, maskR, 8, startX, startY, endX, endY, 0, 0, 0, 0, 0, 0, (short)0, pixelX, pixelY);
         drawTileRows(iconImage, colorTableB, maskG, 8, startX, startY, endX, endY, 0, 0, 0, 0, 0, 0, (short)0, pixelX, pixelY);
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
                  int transform = TileFlip.flipMode((flags & (bitMaskA)[tileIndex % 4]) != 0, (flags & (bitMaskB)[tileIndex % 4]) != 0);
                  // The sheet is laid out in rows of tilesPerRow; for example, tile 13 with 8 per
                  // row sits at column 5, row 1, which is source (80, 16).
                  int sourceX = (tile % tilesPerRow) << 4;
                  int sourceY = (tile / tilesPerRow) << 4;
                  // The clip limits drawing to one 16x16 cell, so the untransformed path can draw
                  // the whole sheet shifted and show only the wanted tile.
                  screenGraphics.setClip(bufferX, bufferY, 16, 16);
                  if (transform == 0) {
                     screenGraphics.drawImage(image, bufferX - sourceX, bufferY - sourceY, 0);
                  } else {
                     screenGraphics.drawRegion(image, sourceX, sourceY, 16, 16, transform, bufferX, bufferY, 0);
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
    * Copies a width-by-height rectangle of backgroundImage from (srcX, srcY) to (destX, destY) on
    * the canvas by clipping the destination and offsetting the whole image.
    */
   private static void drawClippedImage(int srcX, int srcY, int width, int height, int destX, int destY) {
         canvasGraphics.setClip(0, 0, 240, 320);
         canvasGraphics.clipRect(destX, destY, width, height);
         canvasGraphics.drawImage(backgroundImage, destX - srcX, destY - srcY, 0);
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
         resetSendBuffer();
         // The draw list is rebuilt from scratch on every call.
         Entity.drawCount = 0;
         int savedTileX = 0;
         int savedTileY = 0;

         Entity entity;
         for (int i = 0; i < Entity.entityCount; i++) {
            // Entities of type 3 are skipped here and are left out of the non-kind-2 animation
            // pass too.
            if ((entity = Entity.entities[i]).type != 3) {
               entity.updateScreenPos(cameraX2, cameraY);
               if (entity.visible || entity.kind == 2) {
                  // Type 2 entities are drawn at once, before the sorted list, so everything in
                  // the list draws over them.
                  if (entity.type == 2) {
                     entity.draw(canvasGraphics, cameraX2, cameraY);
                  } else {
                     // A kind-2 entity sorts by the spawn tile, one row higher when
                     // Unit.flipVertical is set, and its own tile values are written back through
                     // Entity.playerEntity after the loop.
                     if (entity.kind == 2) {
                        savedTileX = entity.tileX;
                        savedTileY = entity.tileY;
                        entity.tileX = Entity.spawnTileX;
                        entity.tileY = Entity.spawnTileY;
                        if (Unit.flipVertical) {
                           entity.tileY--;
                        }
                     }

                     // An entity is left out of the list only when gameMode is 1 or 2, its kind is
                     // 0, its controller's actionState is 1 and its idleTimer is nonzero.
                     if (gameMode != 2 && gameMode != 1 || entity.kind != 0 || ((Unit)entity).controller.actionState != 1 || ((Unit)entity).idleTimer == 0) {
                        // Insert into the draw list sorted by tile row
                        int insertAt;
                        // The search stops at the first entry whose row is not less than the new
                        // one, so the new entity goes before equal rows; for rows [2,5,5,9], a new
                        // row 5 is inserted at index 1.
                        for (insertAt = 0; insertAt < Entity.drawCount && Entity.drawOrder[insertAt].tileY < entity.tileY; insertAt++) {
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

         Entity.playerEntity.tileX = savedTileX;
         Entity.playerEntity.tileY = savedTileY;
         // Past ±135168 on X, the kind-2 entity's place relative to the last kind-3 entity is set
         // by Entity.isReversed instead of row. When that is false it is moved just before the
         // kind-3 entity, and when true just after, with the entries between shifted by one.
         if (Entity.playerEntity.posX > 135168 || Entity.playerEntity.posX < -135168) {
            int otherIndex = -1;
            int playerIndex = -1;

            for (int index = 0; index < Entity.drawCount; index++) {
               if ((entity = Entity.drawOrder[index]).kind == 3) {
                  otherIndex = index;
               } else if (entity.kind == 2) {
                  playerIndex = index;
               }
            }

            if (otherIndex != -1 && playerIndex != -1) {
               if (otherIndex < playerIndex) {
                  if (!Entity.isReversed()) {
                     for (int index = playerIndex; index > otherIndex; index--) {
                        Entity.drawOrder[index] = Entity.drawOrder[index - 1];
                     }

                     Entity.drawOrder[otherIndex] = Entity.playerEntity;
                  }
               } else if (Entity.isReversed()) {
                  for (int index = playerIndex; index < otherIndex; index++) {
                     Entity.drawOrder[index] = Entity.drawOrder[index + 1];
                  }

                  Entity.drawOrder[otherIndex] = Entity.playerEntity;
               }
            }
         }

         if (GameCanvas.cameraDragging) {
            int cursorWorldX = GameState.activeSide.facingRight ? 135168 : -135168;
            // Y is interpolated over the 67 pixels of drag: a difference of 0 gives Unit.startY,
            // and 67 gives Unit.endY.
            int cursorWorldY = Unit.startY + (Unit.endY - Unit.startY) * (GameCanvas.cameraCurrentY - GameCanvas.cameraTargetY) / 67;
            Entity.cursorEntity.setAnimation(GameState.activeSide.facingRight ? 23 : 24, true);
            applyCameraOffset(cursorWorldX, cursorWorldY, 0);
            // After applyCameraOffset, the cursor takes its tile position from savedViewX and
            // frameCount.
            Entity.cursorEntity.tileX = savedViewX;
            Entity.cursorEntity.tileY = frameCount;
            Entity.cursorEntity.draw(canvasGraphics, cameraX2, cameraY);
         }

         for (int drawIndex = 0; drawIndex < Entity.drawCount; drawIndex++) {
            if (Entity.drawOrder[drawIndex].kind == 2
               && ((Entity.touchActive && fireHeld && Unit.selectedUnit.controller.moveState == 0) || overlayActive)) {
               // Draw the path preview, then restore the entity's state
               Entity.inPathPreview = true;
               Entity previewEntity;
               // The preview overwrites position, animation progress and path step, so all of them
               // are saved first.
               int savedPosX = (previewEntity = Entity.drawOrder[drawIndex]).posX;
               int savedPosY = previewEntity.posY;
               int savedPosZ = previewEntity.posZ;
               int savedAnimProgress = previewEntity.animProgress;
               int savedPathStep = previewEntity.pathStep;

               // Each step reads three coordinates at step * pathStride, and the animation index
               // counts down. With pathLength 3 the steps use animations 3, 2, 1, or 7, 6, 5 in
               // mode 9 or with the overlay active. The loop stops if Entity.mode is 7.
               for (int step = 0; step < Entity.pathLength && Entity.mode != 7; step++) {
                  int point = step;
                  previewEntity.posX = Entity.pathPoints[point * Entity.pathStride];
                  previewEntity.posY = Entity.pathPoints[point * Entity.pathStride + 1];
                  previewEntity.posZ = Entity.pathPoints[point * Entity.pathStride + 2];
                  if (Entity.mode != 9 && !overlayActive) {
                     previewEntity.setAnimation(1 + Entity.pathLength - step - 1, true);
                  } else {
                     previewEntity.setAnimation(5 + Entity.pathLength - step - 1, true);
                  }

                  previewEntity.updateScreenPos(cameraX2, cameraY);
                  previewEntity.draw(canvasGraphics, cameraX2, cameraY);
               }

               previewEntity.posX = savedPosX;
               previewEntity.posY = savedPosY;
               previewEntity.posZ = savedPosZ;
               // animProgress is restored after setAnimation, so the saved value is the one that
               // remains.
               previewEntity.setAnimation(0, true);
               previewEntity.animProgress = savedAnimProgress;
               previewEntity.pathStep = savedPathStep;
               previewEntity.updateScreenPos(cameraX2, cameraY);
               Entity.inPathPreview = false;
            }

            // Every listed entity is drawn after its optional preview, so the preview sits beneath
            // it.
            Entity.drawOrder[drawIndex].draw(canvasGraphics, cameraX2, cameraY);
         }

         // The overlay is drawn last, above everything, and is advanced one frame per call.
         if (overlayActive) {
            Entity.overlayEntity.draw(canvasGraphics, cameraX2, cameraY);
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

         flushSendBuffer();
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

            int unusedCounter = 0;
            // Type 4 falls to the unsigned-short branch, and four shorts are read per counted
            // entry.
            int pixelCount = readPackedNumber(stream, 4);
            (Sprite.pixelData)[slot] = readShortArray(stream, pixelCount << 2);
            int rowCount = readPackedNumber(stream, 3);
            (Sprite.rowOffsets)[slot] = new short[rowCount + 1];
            int indexTotal = 0;

            for (int row = 1; row <= rowCount; row++) {
               indexTotal += readPackedNumber(stream, 3) * 4;
               (Sprite.rowOffsets)[slot][row] = (short)indexTotal;
            }

            (Sprite.indexData)[slot] = readShortArray(stream, indexTotal);
            System.gc();
            int tileCount = readPackedNumber(stream, 3);
            (Sprite.tileOffsets)[slot] = new short[tileCount + 1];
            int tileTotal = 0;

            for (int tile = 1; tile <= tileCount; tile++) {
               tileTotal += readPackedNumber(stream, 3);
               (Sprite.tileOffsets)[slot][tile] = (short)tileTotal;
            }

            (Sprite.tileData)[slot] = readByteArray(stream, tileTotal);
            (Sprite.maskData)[slot] = readByteArray(stream, tileTotal);
            (Sprite.paletteData)[slot] = readByteArray(stream, tileTotal << 1);
            return true;
         } catch (Exception exception) {
            Exception caught = exception;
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
            Exception caught = exception;
            exception.printStackTrace();
         }

         return data;
   }

   private static byte[] readByteArray(DataInputStream dis, int count) {
         // One read call fills as many bytes as the stream delivers at once; any entries it does
         // not reach stay zero.
         byte[] data = new byte[count];

         try {
            dis.read(data);
         } catch (Exception exception) {
            Exception caught = exception;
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
            Exception caught = exception;
            exception.printStackTrace();
            // A failed read yields 0, so loadLevelData sees zero counts and goes on rather than
            // stopping.
            return 0;
         }
   }

   /**
    * The sprite is positioned, updated, then drawn onto canvasGraphics, so the draw uses the
    * updated state; flag is passed straight to draw.
    */
   private static void setupSprite(Sprite sprite, int x, int y, boolean flag) {
         sprite.setPosition(x, y);
         sprite.update();
         sprite.draw(canvasGraphics, flag);
   }
}
