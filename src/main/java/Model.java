/*
 * Models read from /bo after the actor tables, and the images that they draw with.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class Model {
    static Image[] images;
    static Model[] models;

    int index;

    void read(DataInputStream stream) throws IOException {
    }
}
