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
    /** Its image is set from images[image] when an entity of this model is drawn. */
    Camera atlas = new Camera();
    private Sprite sprite;

    /** The one sprite that every entity of this model draws with; its id is the model's index. */
    Sprite sprite() {
        if (sprite == null) {
            sprite = new Sprite(index, -1, slot, -1, atlas, false);
        }
        return sprite;
    }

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
