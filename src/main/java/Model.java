/*
 * How a kind of entity looks: which image its sprite draws from, which /anim.bin slot holds its
 * frames, and the animation for each of its states. The models are read from /bo after the actor
 * tables; images[1] is /cg.png, which the match loader loads.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class Model {
    static Image[] images = new Image[2];
    static Model[] models;

    int index;
    int image;
    int slot;
    int[] animations;

    /** u8 image, u8 slot, u8 count, then count animations, one per state. */
    void read(DataInputStream stream) throws IOException {
        image = stream.readUnsignedByte();
        slot = stream.readUnsignedByte();
        animations = new int[stream.readUnsignedByte()];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = stream.readUnsignedByte();
        }
    }
}
