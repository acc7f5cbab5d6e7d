/*
 * An animated sprite drawn from a Camera atlas. The seven static tables hold every slot's
 * modules, frames and animations as loadLevelData reads them from /anim.bin.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
    static short[][] pixelData;
    static short[][] rowOffsets;
    static short[][] indexData;
    static short[][] tileOffsets;
    static byte[][] tileData;
    static byte[][] maskData;
    static byte[][] paletteData;
    /** Every sprite made, indexed by the number that replay recording stores. */
    static Sprite[] sprites;

    boolean done;
    int cpre;
    int kind;

    Sprite(int id, int slot, int anim, Camera atlas, boolean animated) {
    }

    Sprite(int id, int index, int slot, int anim, Camera atlas, boolean animated) {
    }

    static void releaseAll() {
    }

    static int flipMode(boolean flipX, boolean flipY) {
        return 0;
    }

    void drawFrame(Graphics g, int x, int y, int frame) {
    }

    void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
    }

    void drawFrameTransformed(Graphics g, int x, int y, int frame, int transform) {
    }

    void drawSized(Graphics g, int x, int y, int frame, int anchor) {
    }

    void drawPart(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int index) {
    }

    void setClip(int x, int y, int width, int height) {
    }

    void resetClip() {
    }

    void setPosition(int x, int y) {
    }

    void update() {
    }

    void draw(Graphics g, boolean flip) {
    }
}
