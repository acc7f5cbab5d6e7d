/*
 * An image atlas that Sprite draws its frames from. Its file is a paletted image: big-endian u16
 * width and height, u8 colour count, u8 palette count, the palettes as ARGB ints (palette after
 * palette), then one colour index per pixel, row by row. load(path) builds the image with palette
 * 0. The kit atlas /CLTH holds one palette per kit, and reset, open and load(kit, colours) rebuild
 * its image with the first colours of that kit's palette. setOrigin shifts everything drawn from
 * the atlas, and release drops it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class Camera {
    Image image;
    int originX;
    int originY;
    private int width;
    private int height;
    private int colorCount;
    private int[] palettes;
    private byte[] pixels;

    void load(String path) {
        open(path);
        load(0, colorCount);
    }

    void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    void release() {
        image = null;
        palettes = null;
        pixels = null;
    }

    void reset() {
        release();
    }

    /** Reads the atlas file, keeping its palettes and pixels for load(int, int). */
    void open(String path) {
        try {
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            width = in.readUnsignedShort();
            height = in.readUnsignedShort();
            colorCount = in.readUnsignedByte();
            palettes = new int[colorCount * in.readUnsignedByte()];
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = in.readInt();
            }
            pixels = new byte[width * height];
            in.readFully(pixels);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the image: colour indices below colors take palette index's colours, the others keep
     * palette 0's.
     */
    void load(int index, int colors) {
        if (pixels == null) {
            return;
        }
        int[] argb = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i] & 255;
            argb[i] = palettes[(c < colors ? index * colorCount : 0) + c];
        }
        image = Image.createRGBImage(argb, width, height, true);
    }
}
