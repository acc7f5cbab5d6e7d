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

    /**
     * Reads the actor table of /bo: u8 count, then for each actor u8 kind, type, model, team and
     * slot. Kind 0 makes a Unit, the player at that slot of that team; kind 2 is the ball, 3 a
     * goal, and kinds 4 to 10 the ball stamp, the arrow stamp, the shot cursor, the overlay, the
     * player marker, the target marker and the region anchor.
     */
    static void readAll(DataInputStream stream) throws IOException {
        entityCount = stream.readUnsignedByte();
        entities = new Entity[entityCount];
        drawOrder = new Entity[entityCount];
        for (int i = 0; i < entityCount; i++) {
            int kind = stream.readUnsignedByte();
            Entity entity = kind == 0 ? new Unit() : new Entity();
            entity.kind = kind;
            entity.type = stream.readUnsignedByte();
            entity.modelIndex = stream.readUnsignedByte();
            int team = stream.readUnsignedByte();
            int slot = stream.readUnsignedByte();
            switch (kind) {
                case 0:
                    GameState.teams[team].players[slot] = (Unit) entity;
                    ((Unit) entity).slotIndex = slot;
                    break;
                case 2:
                    ball = entity;
                    break;
                case 4:
                    ballEntity = entity;
                    break;
                case 5:
                    arrowEntity = entity;
                    break;
                case 6:
                    cursorEntity = entity;
                    break;
                case 7:
                    overlayEntity = entity;
                    break;
                case 8:
                    playerMarker = entity;
                    break;
                case 9:
                    targetMarker = entity;
                    break;
                case 10:
                    regionAnchor = entity;
                    break;
                default:
                    break;
            }
            entities[i] = entity;
        }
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
