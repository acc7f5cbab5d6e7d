/*
 * Holds the game's shared static state and the helpers around it: key edge and double-tap
 * detection, overlay drawing (a sliding banner, two 67-pixel bars with a bouncing marker, a
 * minimap), fixed-point geometry, and loading of tables, team data and sound chunks from jar
 * resources. Each frame's drawing can be recorded into a ring buffer of shorts. resetSendBuffer
 * starts a packet, enqueueCommand appends 4-short commands and flushSendBuffer commits it.
 * processReceiveQueue later walks the packets forward or back and redraws them. updateKeyState
 * must run once per frame before the isKey queries, and loadDb must fill bitData before loadEntry,
 * loadSlots or readString read it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, LocalizedStrings {
    private static void drawProgress() {
        drawText(canvasGraphics, LocalizedStrings.menuLabels[15], 120, 1, 1, 1, 2);

        // Each call adds 5 to animProgress, so the sprite slides in over six calls. The first call
        // draws it at x = 30 + 190*25/30 = 188 and the sixth at 30. Only the calls after that
        // switch to frame 26 and add the text.
        if (animProgress < 30) {
            animProgress += 5;
            ingameSprite.draw(canvasGraphics, 30 + 190 * (30 - animProgress) / 30, 233, 28);
        } else {
            ingameSprite.draw(canvasGraphics, 30, 233, 26);
            drawWrappedText(canvasGraphics, GameState.iconId, 73, 248, 2, 9);
        }

        drawWrappedText(canvasGraphics, 34, 5, 300, 2, 25);
        drawWrappedText(canvasGraphics, 109, 198, 300, 2, 25);
    }

    private static void drawHealthBar() {
        // cameraDragging both gates this drawing and stays set for other code to read. Its last
        // term keeps rangeMax - rangeMin nonzero for the divisions below.
        cameraDragging = ((GameState.stateMode == 0 && difficultyCode != 99) || GameState.opActive)
                && (Unit.activeUnit == null || Unit.activeUnit.info.flagBits == 0)
                && Unit.controller != null && Unit.controller.isReady()
                && Unit.rangeMin != Unit.rangeMax;

        if (!cameraDragging) {
            return;
        }

        // The window from -9728 to +9728 (19456 units, and 1303552 = 19456*67) is mapped onto 67
        // pixels relative to [rangeMin, rangeMax]. Example: a range of -19456..19456 gives
        // rangeWidth 1303552/38912 = 33 and barX 9728*67/38912 = 16, so the white segment spans
        // pixels 16..49.
        int rangeWidth = 1303552 / (Unit.rangeMax - Unit.rangeMin);
        int barX = 0 + (-9728 - Unit.rangeMin) * 67 / (Unit.rangeMax - Unit.rangeMin);
        // Width is cut at the right end here and at the left end just below, so the segment never
        // leaves the 67-pixel bar.
        int drawWidth = barX + rangeWidth <= 67 ? rangeWidth : 67 - barX;

        if (barX < 0) {
            drawWidth += barX - 0;
            barX = 0;
        }

        canvasGraphics.setClip(0, 0, 240, 320);
        canvasGraphics.drawRegion(fontImage, 0, 0, 67, 7, 0, 25, 280, 0);
        canvasGraphics.drawRegion(fontImage, 0, 7, 67, 7, 0, 25, 290, 0);

        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(25 + barX, 281, drawWidth - 0, 5);

        canvasGraphics.setColor(0);
        // progressValue is read on a 0..12 scale and black covers the bar from its mark to the
        // right end. For example, 6 gives x = 25+33 = 58 and width 34.
        canvasGraphics.fillRect(25 + Unit.progressValue * 67 / 12, 291, 67 - Unit.progressValue * 67 / 12, 5);

        // The marker moves 5 px per call. It freezes only when stateCode is 3 or the controller
        // kind is 4, and at the same time stateMode is 0 or stateSub is 8.
        if ((Unit.stateCode != 3 && (Unit.controller == null || Unit.controller.kind != 4))
                || (GameState.stateMode != 0 && GameState.stateSub != 8)) {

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

    private static boolean canSend() {
        // Returns false only when gameMode3 is 4 and the state matches one of these phases. The
        // recording methods below write only in that false case.
        if (gameMode3 == 4 && (GameState.stateMode == 0 || GameState.stateSub == 9
                || (GameState.stateMode == 1 && GameState.stateSub == 0 && GameState.stateTimer <= 14))) {
            return false;
        }

        return true;
    }

    private static void resetSendBuffer() {
        if (canSend()) {
            return;
        }

        // Slot 0 is left for the length written at flush. Slots 1 and 2 hold the camera position
        // that playback passes to updateViewport.
        packetLength = 3;
        packetBuf[1] = (short) cameraX2;
        packetBuf[2] = (short) cameraY;
    }

    static void enqueueCommand(int kind, int x, int y, boolean flipX, boolean flipY, int frame, int index) {
        if (canSend()) {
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
    private static void flushSendBuffer() {
        if (canSend()) {
            return;
        }

        // freeSpace is the gap between the write head currentTick and the start of the oldest
        // packet, cameraX. With levelLoaded still false and both heads at 0 this gives the full
        // 2580.
        int freeSpace;

        if (cameraX >= currentTick && levelLoaded) {
            freeSpace = cameraX - currentTick;
        } else {
            freeSpace = 2580 - currentTick + cameraX;
        }

        // Reserves one more slot for a trailing copy of the length, which lets playback find a
        // packet's start from the short just before the next one.
        packetLength++;

        // Drops whole oldest packets by jumping cameraX over each one's leading length until the
        // new packet fits with at least one slot to spare, so the write head never lands on the
        // tail.
        while (freeSpace <= packetLength) {
            freeSpace += cellTable[cameraX];
            cameraX += cellTable[cameraX];

            if (cameraX >= 2580) {
                cameraX -= 2580;
            }
        }

        packetBuf[0] = (short) packetLength;
        packetBuf[packetLength - 1] = (short) packetLength;

        // Example: currentTick 2570 and a 12-short packet give wrapIndex 10. Ten shorts go to
        // 2570..2579, two go to 0..1, and currentTick becomes 2. A packet ending exactly at 2580
        // also takes the else path, so the head wraps to 0 instead of reaching 2580.
        if (currentTick + packetLength < 2580) {
            System.arraycopy(packetBuf, 0, cellTable, currentTick, packetLength);
            currentTick += packetLength;
        } else {
            int wrapIndex = 2580 - currentTick;
            System.arraycopy(packetBuf, 0, cellTable, currentTick, wrapIndex);
            System.arraycopy(packetBuf, wrapIndex, cellTable, 0, packetLength - wrapIndex);
            currentTick = packetLength - wrapIndex;
        }

        levelLoaded = true;
    }

    // Steps forward or backward through the ring buffer and draws the packet found there.
    private static boolean processReceiveQueue() {
        try {
            // 68 is 64|4, the masks keyCodeToMask gives '4'/-3 (step back) and '6'/-4 (step
            // forward). Nothing happens unless one of them is active, blinkState runs automatic
            // playback, or gameOver asks for a redraw.
            if (!gameOver && !blinkState && !isKeyJustPressed(68) && !isKeyHeld(68)) {
                return false;
            }

            if (blinkState) {
                // In automatic playback this busy wait paces the steps at about 80 ms each, and
                // the step is always forward.
                long endTime = System.currentTimeMillis() + 80L;
                while (System.currentTimeMillis() < endTime) {
                    // Задержка
                }
            }

            if (!blinkState && (isKeyJustPressed(4) || isKeyHeld(4)) || blinkState) {
                // Reaching the write head ends forward playback and is the only case that returns
                // true. While gameOver is set this check is skipped.
                if (selectedIndex == currentTick && !gameOver) {
                    return true;
                }

                packetLength = cellTable[selectedIndex];

                if (!gameOver) {
                    // cameraTargetY counts forward steps taken, so stepping back also stops once
                    // it returns to 0, not only at the oldest packet cameraX.
                    cameraTargetY++;
                }

                if (selectedIndex + packetLength < 2580) {
                    System.arraycopy(cellTable, selectedIndex, packetBuf, 0, packetLength);
                } else {
                    int first = 2580 - selectedIndex;
                    System.arraycopy(cellTable, selectedIndex, packetBuf, 0, first);
                    System.arraycopy(cellTable, 0, packetBuf, first, packetLength - first);
                }

                selectedIndex += packetLength;

                if (selectedIndex >= 2580) {
                    selectedIndex -= 2580;
                }
            } else if (!blinkState && (isKeyJustPressed(64) || isKeyHeld(64))) {
                if (selectedIndex == cameraX) {
                    return false;
                }

                if (cameraTargetY <= 0) {
                    return false;
                }

                cameraTargetY--;
                int prev = selectedIndex - 1;

                if (prev < 0) {
                    prev += 2580;
                }

                // The short just before selectedIndex is the previous packet's trailing length,
                // written by flushSendBuffer.
                packetLength = cellTable[prev];

                if (selectedIndex - packetLength >= 0) {
                    System.arraycopy(cellTable, selectedIndex - packetLength, packetBuf, 0, packetLength);
                } else {
                    // Wrapped case example: selectedIndex 2 and length 12 copy cellTable[0..1]
                    // into packetBuf[10..11] and cellTable[2570..2579] into packetBuf[0..9].
                    System.arraycopy(cellTable, 0, packetBuf, packetLength - selectedIndex, selectedIndex);
                    System.arraycopy(cellTable, 2580 - (packetLength - selectedIndex), packetBuf, 0, packetLength - selectedIndex);
                }

                selectedIndex -= packetLength;

                if (selectedIndex < 0) {
                    selectedIndex += 2580;
                }
            }

            // When no step was taken, as with gameOver alone, the packet already in packetBuf is
            // drawn again.
            updateViewport(packetBuf[1], packetBuf[2]);

            for (int i = 3; i < packetLength - 1; i += 4) {
                // Reverses enqueueCommand's packing. The arithmetic shifts keep negative x and y
                // signed, and the loop bound stops before the trailing length slot.
                int kind = packetBuf[i] >> 8;
                int index = packetBuf[i] & 0xFF;
                int x = packetBuf[i + 1] >> 1;
                int y = packetBuf[i + 2] >> 1;
                boolean flipX = (packetBuf[i + 1] & 1) == 1;
                boolean flipY = (packetBuf[i + 2] & 1) == 1;
                short frame = packetBuf[i + 3];
                SpriteSet.sprites[kind].drawFlipped(canvasGraphics, x, y, flipX, flipY, frame, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // gameOver is a one-shot request, cleared on every exit that reaches here, including after
        // an exception.
        gameOver = false;
        return false;
    }

    private static void updateKeyState() {
        // idleTicks holds the bitmask of keys currently down. Comparing it with the mask from the
        // previous call gives the bits that went down (keysPressed) or up (keysReleased) since
        // then.
        keysPressed = ~keysPrev & idleTicks;
        keysReleased = keysPrev & ~idleTicks;
        keysPrev = idleTicks;
    }

    protected final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);

        // A press is recorded only when no other key is down, so a second simultaneous key is
        // ignored. pressDuration stores the ticks since the same key's previous press, and slot is
        // the bit number: mask 8192 uses slot 13. An unmapped key gives mask 0, which leaves
        // idleTicks at 0 and updates slot 0.
        if (idleTicks == 0) {
            idleTicks = mask;
            int slot = ilog2(mask);
            pressDuration[slot] = clockTicks - lastPressTime[slot];
            lastPressTime[slot] = clockTicks;
        }
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        idleTicks &= ~mask;
    }

    public static boolean isKeyHeld(int keyMask) {
        if ((idleTicks & keyMask) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isKeyJustPressed(int keyMask) {
        // 12544 is 4096|8192|256, the masks for -7, -6 and -5/'5'. In gameMode3 2, a fresh press
        // that touches them also plays sound 10 as a side effect of this query.
        if (gameMode3 == 2 && (keysPressed & keyMask) != 0 && (keysPressed & 12544) != 0) {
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
            if (pressDuration[slot] < 12L) {
                return true;
            }
        } else if (pressDuration[slot] < 5L) {
            return true;
        }

        return false;
    }

    public static boolean anyKeyHeld() {
        // 4095 covers bits 0..11, so masks 4096 and 8192 are excluded. The test is for a fresh
        // press in this frame, not a held key.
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

        // needsRedraw flips on every call, so the cursor and selected markers alternate between
        // two shades from frame to frame.
        if (needsRedraw) {
            needsRedraw = false;
            canvasGraphics.setColor(16768134);
        } else {
            needsRedraw = true;
            canvasGraphics.setColor(15310398);
        }

        Entity cursor = Entity.cursor;
        x = 175 + (cursor.posX >> 8) / 10 - 1;
        y = 261 + (cursor.posY >> 8) / 10 - 1;
        canvasGraphics.fillRect(x, y, 4, 4);
        canvasGraphics.setColor(13193474);
        canvasGraphics.drawRect(x - 1, y - 1, 5, 5);

        if (GameState.selectedEntity != null) {
            if (needsRedraw) {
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

    static boolean isSameSide(int px, int py, int ax, int ay, int bx, int by) {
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
            scoreAway = in.readByte();
            tableData = new byte[scoreAway * 67];

            for (int i = 0; i < tableData.length; i++) {
                tableData[i] = (byte) (255 - in.readByte());
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void incrementCounter(int row, int col) {
        playerPositions[row][col]++;
    }

    static void pushAction(int action) {
        Unit actor;

        if (difficultyCode == 99) {
            actor = GameState.lastUnit;
        } else if (Unit.activeUnit != null) {
            actor = Unit.activeUnit;
        } else {
            actor = Unit.defaultUnit;
        }

        // Each record is 5 bytes, placed at the index given by both teams' counts minus one, so a
        // count must have been raised first. From the 101st event on nothing is stored. Byte 0 is
        // the action, 1 the actor's slot, 2 its typeId, 3 a time value and 4 modeSub.
        int index = GameState.homeTeam.count + GameState.awayTeam.count - 1;

        if (index >= 100) {
            return;
        }

        eventLog[index * 5] = (byte) action;
        eventLog[index * 5 + 2] = (byte) actor.info.typeId;

        if (difficultyCode == 3 || difficultyCode == 4) {
            // difficultyCode 3 and 4 add 90 to minutesLeft. Code 99 stores -2 or -1, chosen by
            // endGameFlag, instead of a time.
            eventLog[index * 5 + 3] = (byte) (minutesLeft + 90);
        } else if (difficultyCode == 99) {
            if (endGameFlag) {
                eventLog[index * 5 + 3] = -2;
            } else {
                eventLog[index * 5 + 3] = -1;
            }
        } else {
            eventLog[index * 5 + 3] = (byte) minutesLeft;
        }

        eventLog[index * 5 + 4] = (byte) modeSub;

        if (actor.info.typeId == 0) {
            for (int i = 0; i < 32; i++) {
                // Compares references, not string contents. kitBytesA[i*10+8] holds i as set by
                // loadSlots, so this stores the team-0 slot whose name object is the actor's
                // label. With no match, byte 1 keeps its old value.
                if (buttonLabels[actor.slotIndex] == menuTexts[0][i]) {
                    eventLog[index * 5 + 1] = kitBytesA[i * 10 + 8];
                    break;
                }
            }
        } else {
            eventLog[index * 5 + 1] = (byte) actor.slotIndex;
        }

        // defaultUnit gains 5 when the action equals the actor's typeId and loses 5 otherwise.
        if (action == actor.info.typeId) {
            Unit.defaultUnit.score += 5;
        } else {
            Unit.defaultUnit.score -= 5;
        }
    }

    private static void loadDb() {
        bitData = new byte[19000];
        readResource("/db.bin", bitData);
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
            leftScore = bitData[offset++];
            GameState.homeTeam.setLevel(leftScore);
        } else {
            rightScore = bitData[offset++];
            GameState.awayTeam.setLevel(rightScore);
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

        loadSlots(team, readShort(bitData, offset));
        // packedFlags2 holds four 2-bit fields per index. They are read from the high bits down
        // and stored inverted as 3 - field.
        frameTables[team][0] = (byte) (3 - (packedFlags2[index] >> 6 & 3));
        frameTables[team][1] = (byte) (3 - (packedFlags2[index] >> 4 & 3));
        frameTables[team][2] = (byte) (3 - (packedFlags2[index] >> 2 & 3));
        frameTables[team][3] = (byte) (3 - (packedFlags2[index] & 3));

        // Runs after loadSlots, so it overwrites byte 9 of each slot, which loadSlots had set from
        // bitData.
        for (int i = 0; i < 32; i++) {
            int idx = team * 320 + i * 10 + 9;

            if (index != 55 && (gameMode != 6 || index != 47 || team != 1)) {
                kitBytesA[idx] = (byte) index;
            } else {
                kitBytesA[idx] = (byte) team;
            }
        }
    }

    private static void loadSlots(int team, int id) {
        for (int i = 0; i < 32; i++) {
            // Each team owns 320 bytes of kitBytesA: 10 per slot for 32 slots. id counts from 1,
            // since slot i reads at 544 + 6*(id + i - 1).
            int baseIndex = team * 320 + i * 10;
            int offset = 544 + 6 * (id + i - 1);

            // Names come through readString, which adds 5152 to this offset.
            short nameOffset = readShort(bitData, offset);
            offset += 2;
            byte nameLength = bitData[offset];
            offset++;
            menuTexts[team][i] = readString(nameOffset, nameLength);

            kitBytesA[baseIndex + 7] = (byte) (bitData[offset] & 3);
            kitBytesA[baseIndex + 9] = bitData[offset];
            offset++;

            short packed = (short) bitData[offset];
            // Four 2-bit fields, stored inverted as 3 - field, go into bytes 0..3 from the low
            // bits up. The masks discard the byte's sign extension.
            kitBytesA[baseIndex + 0] = (byte) (3 - (packed & 3));
            kitBytesA[baseIndex + 1] = (byte) (3 - (packed >> 2 & 3));
            kitBytesA[baseIndex + 2] = (byte) (3 - (packed >> 4 & 3));
            kitBytesA[baseIndex + 3] = (byte) (3 - (packed >> 6 & 3));

            // Byte 4 is written only here: when inPathPreview is 103 or 110, or confirmFlag is
            // set. Otherwise it keeps its previous value.
            if (inPathPreview == 103 || inPathPreview == 110 || confirmFlag) {
                randomizeSlot(team, i);
            }

            offset++;
            kitBytesA[baseIndex + 5] = bitData[offset];
            offset++;
            kitBytesA[baseIndex + 6] = bitData[offset];
            kitBytesA[baseIndex + 8] = (byte) i;
        }
    }

    private static void randomizeSlot(int team, int slot) {
        int baseIndex = team * 320 + slot * 10;
        int roll;

        // Rolls 1..100: 1..50 gives 1 (50%), 51..70 gives 0 (20%) and 71..100 gives 2 (30%).
        if ((roll = randomRange(1, 100)) <= 50) {
            kitBytesA[baseIndex + 4] = 1;
        } else if (roll <= 70) {
            kitBytesA[baseIndex + 4] = 0;
        } else {
            kitBytesA[baseIndex + 4] = 2;
        }
    }

    private static int readResource(String name, byte[] buffer) {
        InputStream in = null;

        try {
            in = name.getClass().getResourceAsStream(name);
            // Returns the byte count of this single read, or -1 on any failure. A missing resource
            // makes getResourceAsStream return null, so the read throws and ends in the catch.
            int len = in.read(buffer);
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
            chars[i] = (char) (bitData[offset + 5152 + i] & 255);
        }

        String result;
        return result = new String(chars);
    }

    // Reads the sound archive; only the chunks whose bit is set in the mask are kept.
    private static void loadChunks(int mask) {
        try {
            // Any playing music is stopped before the chunk array is replaced. chunks is cleared
            // first, so a failure leaves it null or partly filled.
            if (musicPlayer != null) {
                stopPlayer();
            }

            chunks = null;
            DataInputStream in = new DataInputStream("/so".getClass().getResourceAsStream("/so"));
            byte[] headerTmp = new byte[4];
            in.read(headerTmp);
            int count = readIntLittle(headerTmp, 0);
            byte[] headers = new byte[count * 4];
            in.readFully(headers, 0, count * 4);

            // The header holds count offsets, so there are count - 1 chunks, each the gap between
            // two neighbouring offsets. Every chunk is read even when discarded, which keeps the
            // stream aligned with the offsets.
            int chunkCount = count - 1;
            chunks = new byte[chunkCount][];

            for (int i = 0; i < chunkCount; i++) {
                int length = readIntLittle(headers, (i + 1) * 4) - readIntLittle(headers, i * 4);
                byte[] data = new byte[length];
                in.read(data, 0, length);

                // Java masks an int shift count to 5 bits, so chunk 32 would test bit 0 again.
                if ((mask & 1 << i) != 0) {
                    chunks[i] = data;
                }
            }

            in.close();
        } catch (Exception e) {
            System.out.println("Исключение");
        }
    }

    static int frameCount;
    static final byte[] speedSteps = new byte[]{3, 5, 7, 10, 20};
    static int timeLimit = 30000;
    static boolean optionEnabled = true;
    static boolean allowSkip = true;
    static boolean canvasReady = true;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static Image bannerImage;
    static Image iconImage;
    static Image backgroundImage2;
    static Sprite currentSprite;
    static Camera currentMap;
    public static int barOffset;
    public static boolean barDirection;
    public static boolean cameraDragging;
    /**
     * Ring buffer of recorded packets, indexed modulo 2580. Each packet starts and ends with its
     * own length.
     */
    static short[] cellTable;
    /**
     * Start of the oldest packet still held. flushSendBuffer advances it as packets are dropped.
     */
    static int cameraX;
    /**
     * Write position where the next packet is committed.
     */
    static int currentTick;
    /**
     * Playback position, kept on a packet boundary by both step directions.
     */
    static int selectedIndex;
    /**
     * Set by the first commit; before that, equal heads count as an empty buffer.
     */
    static boolean levelLoaded;
    static short[] packetBuf;
    static int packetLength;
    /**
     * When set, every processReceiveQueue call steps forward without a key.
     */
    static boolean blinkState;
    /**
     * Number of forward playback steps not yet undone.
     */
    static int cameraTargetY;
    static boolean gameOver;
    /**
     * Indexed by the bit number of a key mask. Masks reach 8192, so slots 0..13 are used.
     */
    private static long[] lastPressTime;
    private static long[] pressDuration;
    /**
     * Bitmask of keys currently held, set by keyPressed and cleared bit by bit in keyReleased.
     */
    private static int idleTicks;
    private static int keysPressed;
    private static int keysReleased;
    private static int keysPrev;
    static int gameMode;
    static int colorA;
    static int colorB;
    static boolean needsRedraw;
    static Random random;
    static int scoreAway;
    static byte[] tableData;
    static int focusIndex;
    static int homeIndex;
    static int auxCount;
    static int auxValue;
    static int pendingEvent;
    static short[][] playerPositions;
    /**
     * Five bytes per record and at most 100 records, written by pushAction.
     */
    static byte[] eventLog;
    static String[] labelTexts;
    static byte[] bitData;
    static String[][] menuTexts;
    static String[] buttonLabels;
    static byte[][] frameTables;
    /**
     * Ten bytes per slot and 320 per team, filled by loadSlots and then loadEntry.
     */
    static byte[] kitBytesA;
    static byte[] kitBytesB;
    private static final short[] packedFlags2;
    private static Player musicPlayer;
    /**
     * Sound chunks kept by loadChunks. Entries whose mask bit was clear stay null.
     */
    static byte[][] chunks;
    static int lastSlot;
    public static long clockTicks;
    public static int gameMode3;
    private static Graphics canvasGraphics;
    public static Sprite ingameSprite;
    public static int inPathPreview;
    private static Image fontImage;
    public static int animProgress;
    private static boolean confirmFlag;
    private static boolean endGameFlag;
    public static int leftScore;
    public static int rightScore;
    static int difficultyCode;
    static int minutesLeft;
    static int modeSub;
    protected static int cameraX2;
    protected static int cameraY;
}
