/*
 * Anything drawn on the pitch: the players (Unit), the ball, markers and stamps. The statics list
 * every entity and the ones that GameCanvas draws by name.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Entity {
    static Entity[] entities;
    static int entityCount;
    static Entity[] drawOrder;
    static int drawCount;
    /** The ball. */
    static Entity ball;
    /** A stamp that the HUD draws markers and shot icons with. */
    static Entity ballEntity;
    static Entity arrowEntity;
    static Entity cursorEntity;
    static Entity overlayEntity;
    static Entity playerMarker;
    static Entity targetMarker;
    static Entity regionAnchor;
    static int markerKind;
    static boolean markerHidden;
    static int markerX;
    static int markerY;
    static int[] pathPoints;
    static int pathLength;
    static int pathStride;
    static int mode;
    static boolean inPathPreview;
    static boolean touchActive;
    static int spawnTileX;
    static int spawnTileY;

    int posX;
    int posY;
    int posZ;
    int velX;
    int velY;
    int velZ;
    int offsetX;
    int offsetY;
    int refX;
    int refY;
    int animId;
    int animIndex;
    int animProgress;
    int pathStep;
    boolean finished;
    boolean visible;
    int kind;
    int type;
    int state;
    int modelIndex;
    Model model;
    Sprite sprite;

    static void readAll(DataInputStream stream) throws IOException {
    }

    static void placeBall(int x, int y) {
    }

    static boolean isReversed() {
        return false;
    }

    void setAnimation(int anim, boolean restart) {
    }

    void advanceAnimation() {
    }

    void updateScreenPos(int cameraX, int cameraY) {
    }

    void draw(Graphics g, int cameraX, int cameraY) {
    }

    void drawMarker(Graphics g, int cameraX, int cameraY, int value) {
    }

    void applyState(int state, boolean reset) {
    }

    void step() {
    }

    void move() {
    }
}
