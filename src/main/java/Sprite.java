/*
 * An animated sprite drawn from a Camera atlas. The seven static tables hold, for each of the 13
 * slots of /anim.bin, what loadLevelData reads:
 * - moduleRects[slot]: four shorts per module, its x, y, width and height in the atlas image;
 * - frameStarts[slot]: frame f is made of the entries frameStarts[f] .. frameStarts[f + 1] - 1 of
 *   frameParts, four shorts each: module, x offset, y offset and a MIDP transform;
 * - animStarts[slot]: animation a runs through the steps animStarts[a] .. animStarts[a + 1] - 1;
 * - stepFrameIds[slot]: the frame of each step, stepDurations[slot]: how many updates the step lasts, and
 *   stepOffsets[slot]: two signed bytes per step, the x and y offset the frame is drawn at.
 * A sprite made with an id of 0 or more is kept in sprites[id], and its drawPart calls are recorded
 * for the replay under that id.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    static short[][] moduleRects;
    static short[][] frameStarts;
    static short[][] frameParts;
    static short[][] animStarts;
    static byte[][] stepFrameIds;
    static byte[][] stepDurations;
    static byte[][] stepOffsets;
    /** Every sprite made with an id, indexed by it. */
    static Sprite[] sprites = new Sprite[16];

    /** The animation has played to its end at least once. */
    boolean done;
    /** Updates spent in the current step. */
    int stepTicks;
    /** The current step of the animation. */
    int currentStep;

    private final int id;
    private final int frame;
    private final int slot;
    private final int anim;
    private final Camera atlas;
    private final boolean animated;
    private int x;
    private int y;
    private boolean clipped;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    Sprite(int id, int slot, int anim, Camera atlas, boolean animated) {
        this(id, -1, slot, anim, atlas, animated);
    }

    /**
     * frame is what draw(Graphics, boolean) shows for a sprite with no animation (anim -1).
     */
    Sprite(int id, int frame, int slot, int anim, Camera atlas, boolean animated) {
        this.id = id;
        this.frame = frame;
        this.slot = slot;
        this.anim = anim;
        this.atlas = atlas;
        this.animated = animated;
        if (id >= 0) {
            sprites[id] = this;
        }
    }

    static void releaseAll() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
    }

    /** The MIDP transform for a horizontal and a vertical flip. */
    static int flipMode(boolean flipX, boolean flipY) {
        if (flipX) {
            return flipY ? 3 : 2;
        }
        return flipY ? 1 : 0;
    }

    void drawFrame(Graphics g, int x, int y, int frame) {
        paint(g, frame, x, y, 0, -1);
    }

    /**
     * anchor places the frame's bounding box as a Graphics anchor places text: 1 or 2 centre it
     * across or down, 4 and 8 put its left or right edge at x, 16 and 32 its top or bottom at y.
     */
    void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
        int[] box = bounds(frame);
        if ((anchor & 1) != 0) {
            x -= (box[0] + box[2]) / 2;
        } else if ((anchor & 4) != 0) {
            x -= box[0];
        } else if ((anchor & 8) != 0) {
            x -= box[2];
        }
        if ((anchor & 2) != 0) {
            y -= (box[1] + box[3]) / 2;
        } else if ((anchor & 16) != 0) {
            y -= box[1];
        } else if ((anchor & 32) != 0) {
            y -= box[3];
        }
        paint(g, frame, x, y, 0, -1);
    }

    void drawFrameTransformed(Graphics g, int x, int y, int frame, int transform) {
        paint(g, frame, x, y, transform, -1);
    }

    /** Draws the frame with the corner that anchor names at (x, y), top edge included. */
    void drawSized(Graphics g, int x, int y, int frame, int anchor) {
        drawFrame(g, x, y, frame, anchor | 16);
    }

    /** Draws the whole frame when part is 0, otherwise only its entry part - 1. */
    void drawPart(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int part) {
        if (id >= 0) {
            // releaseAll empties the table, so the replay finds what it recorded only if kept here.
            sprites[id] = this;
            GameCanvas.recordDrawCommand(id, x, y, flipX, flipY, frame, part);
        }
        paint(g, frame, x, y, flipMode(flipX, flipY), part - 1);
    }

    void setClip(int x, int y, int width, int height) {
        clipped = true;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    void resetClip() {
        clipped = false;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** One tick of the animation: the step changes once it has lasted its count of updates. */
    void update() {
        if (!animated || anim < 0) {
            return;
        }
        int first = animStarts[slot][anim];
        int steps = animStarts[slot][anim + 1] - first;
        if (++stepTicks >= (stepDurations[slot][first + currentStep] & 255)) {
            stepTicks = 0;
            if (++currentStep >= steps) {
                currentStep = 0;
                done = true;
            }
        }
    }

    /** Draws the current step at the position, mirrored when flip is set. */
    void draw(Graphics g, boolean flip) {
        if (anim < 0) {
            if (frame >= 0) {
                paint(g, frame, x, y, flip ? 2 : 0, -1);
            }
            return;
        }
        int step = animStarts[slot][anim] + currentStep;
        int dx = stepOffsets[slot][step * 2];
        int dy = stepOffsets[slot][step * 2 + 1];
        paint(g, stepFrameIds[slot][step] & 255, x + (flip ? -dx : dx), y + dy, flip ? 2 : 0, -1);
    }

    /** The frame's box relative to its origin: left, top, right, bottom. */
    private int[] bounds(int frame) {
        int[] box = new int[4];
        short[] entries = frameParts[slot];
        int start = frameStarts[slot][frame];
        for (int e = start; e < frameStarts[slot][frame + 1]; e += 4) {
            int module = entries[e] * 4;
            int left = entries[e + 1];
            int top = entries[e + 2];
            int right = left + moduleRects[slot][module + 2];
            int bottom = top + moduleRects[slot][module + 3];
            if (e == start || left < box[0]) {
                box[0] = left;
            }
            if (e == start || top < box[1]) {
                box[1] = top;
            }
            if (e == start || right > box[2]) {
                box[2] = right;
            }
            if (e == start || bottom > box[3]) {
                box[3] = bottom;
            }
        }
        return box;
    }

    /**
     * Draws the frame's entries (only entry part when part is 0 or more) with the whole frame
     * turned by transform around (x, y).
     */
    private void paint(Graphics g, int frame, int x, int y, int transform, int part) {
        Image image = atlas == null ? null : atlas.image;
        if (image == null) {
            return;
        }
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedWidth = g.getClipWidth();
        int savedHeight = g.getClipHeight();
        if (clipped) {
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
        short[] entries = frameParts[slot];
        short[] modules = moduleRects[slot];
        int start = frameStarts[slot][frame];
        for (int e = start; e < frameStarts[slot][frame + 1]; e += 4) {
            if (part >= 0 && e != start + part * 4) {
                continue;
            }
            int module = entries[e] * 4;
            int width = modules[module + 2];
            int height = modules[module + 3];
            int left = entries[e + 1];
            int top = entries[e + 2];
            int dx;
            int dy;
            // Where the module's box lands once the frame is turned about its origin.
            switch (transform) {
                case 1:
                    dx = left;
                    dy = -top - height;
                    break;
                case 2:
                    dx = -left - width;
                    dy = top;
                    break;
                case 3:
                    dx = -left - width;
                    dy = -top - height;
                    break;
                case 4:
                    dx = top;
                    dy = left;
                    break;
                case 5:
                    dx = -top - height;
                    dy = left;
                    break;
                case 6:
                    dx = top;
                    dy = -left - width;
                    break;
                case 7:
                    dx = -top - height;
                    dy = -left - width;
                    break;
                default:
                    dx = left;
                    dy = top;
                    break;
            }
            g.drawRegion(image, modules[module], modules[module + 1], width, height,
                    transform != 0 ? transform : entries[e + 3],
                    x + dx + atlas.originX, y + dy + atlas.originY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(savedX, savedY, savedWidth, savedHeight);
    }
}
