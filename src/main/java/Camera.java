/*
 * An image atlas that Sprite draws its frames from. load reads an atlas from a jar resource,
 * setOrigin shifts everything drawn from it, and release drops the image. The kit atlas is
 * recoloured per team with reset, open and load(kit, mode).
 */

final class Camera {

    void load(String path) {
    }

    void setOrigin(int x, int y) {
    }

    void release() {
    }

    void reset() {
    }

    void open(String path) {
    }

    void load(int index, int mode) {
    }
}
