/*
 * Anything drawn on the pitch: the players (Unit), the ball, the goals, and the markers and
 * stamps that GameCanvas draws by name. All of them are listed in entities, read from the actor
 * table of /bo. Positions are world units: x runs from one goal line (-LENGTH) to the other
 * (LENGTH), y from touchline to touchline (-WIDTH .. WIDTH), z is the height; projectToScreen maps
 * them to map pixels, where offsetX/offsetY keep the entity's projected point.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Entity {
    /** Goal line, touchline, half the goal's width and the crossbar's height, in world units. */
    static final int LENGTH = 135168;
    static final int WIDTH = 84480;
    static final int GOAL_WIDTH = 9728;
    static final int BAR_HEIGHT = 9216;
    /** The penalty area reaches this far in from the goal line and this far either side. */
    static final int BOX_DEPTH = 43520;
    static final int BOX_WIDTH = 47360;
    static final int PENALTY_SPOT = 103936;
    private static final int GRAVITY = 400;

    static Entity[] entities;
    static int entityCount;
    static Entity[] drawOrder;
    static int drawCount;
    /** The ball. */
    static Entity ball;
    /** A stamp that the HUD draws markers and shot icons with. */
    static Entity ballEntity;
    static Entity arrowEntity;
    /** Shows where a shot is aimed, on the goal line. */
    static Entity cursorEntity;
    /** Drawn over everything while GameCanvas.overlayActive is set: the goal celebration. */
    static Entity overlayEntity;
    /** Marks the player under the human's control. */
    static Entity playerMarker;
    /** Marks the player a pass is meant for. */
    static Entity targetMarker;
    static Entity regionAnchor;
    static int markerKind;
    static boolean markerHidden;
    static int markerX;
    static int markerY;
    static int[] pathPoints;
    static int pathLength;
    static int pathStride = 3;
    /** GameState.mode, as renderEntities' path preview reads it. */
    static int mode;
    static boolean inPathPreview;
    static boolean touchActive;
    /** The map pixel of the ball's shadow, which the ball is sorted by. */
    static int ballShadowX;
    static int ballShadowY;

    int posX;
    int posY;
    int posZ;
    int velX;
    int velY;
    int velZ;
    int offsetX;
    int offsetY;
    /** The projected point of the last frame, so moveCamera can follow the entity's speed. */
    int refX;
    int refY;
    int animId = -1;
    /** The frame shown. */
    int animIndex;
    /** Updates spent in the current step of the animation. */
    int animProgress;
    /** The current step of the animation. */
    int animStep;
    boolean finished;
    boolean visible = true;
    /** 0 player, 2 ball, 3 goal, 4 .. 10 the statics above. */
    int kind;
    /** 3: never drawn in the world, 2: drawn under the sorted entities. */
    int type;
    /** 0 takes part in the frame (step). */
    int state;
    int modelIndex;
    Model model;
    Sprite sprite;
    boolean flipX;
    /** The unit that last played the ball. */
    Unit lastTouch;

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
                    ((Unit) entity).join(GameState.teams[team], slot);
                    break;
                case 2:
                    ball = entity;
                    break;
                case 3:
                    entity.posX = slot == 0 ? -LENGTH : LENGTH;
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

    /** Puts the ball down at (x, y), still and free. */
    static void placeBall(int x, int y) {
        ball.posX = x;
        ball.posY = y;
        ball.posZ = 0;
        ball.velX = 0;
        ball.velY = 0;
        ball.velZ = 0;
        Unit.carrier = null;
        Unit.carrierTicks = 0;
    }

    /** The ball is drawn after the goal it is behind when it is outside the posts. */
    static boolean isReversed() {
        return Math.abs(ball.posY) > GOAL_WIDTH;
    }

    /** Starts the animation; the running one is only restarted when restart is set. */
    void setAnimation(int anim, boolean restart) {
        if (anim == animId && !restart) {
            return;
        }
        animId = anim;
        animStep = 0;
        animProgress = 0;
        finished = false;
        animIndex = model == null ? 0 : Sprite.stepFrameIds[model.slot][Sprite.animStarts[model.slot][anim]] & 255;
    }

    void advanceAnimation() {
        if (model == null || animId < 0) {
            return;
        }
        int slot = model.slot;
        int first = Sprite.animStarts[slot][animId];
        int steps = Sprite.animStarts[slot][animId + 1] - first;
        if (++animProgress >= (Sprite.stepDurations[slot][first + animStep] & 255)) {
            animProgress = 0;
            if (++animStep >= steps) {
                animStep = 0;
                finished = true;
            }
            animIndex = Sprite.stepFrameIds[slot][first + animStep] & 255;
        }
    }

    void updateScreenPos(int cameraX, int cameraY) {
        GameCanvas.projectToScreen(posX, posY, posZ);
        offsetX = GameCanvas.screenX;
        offsetY = GameCanvas.screenY;
        if (this == ball) {
            GameCanvas.projectToScreen(posX, posY, 0);
            ballShadowX = GameCanvas.screenX;
            ballShadowY = GameCanvas.screenY;
        }
    }

    void draw(Graphics g, int cameraX, int cameraY) {
        if (sprite == null) {
            return;
        }
        // The entities' image is loaded with the match, after the models were read.
        model.atlas.image = Model.images[model.image];
        sprite.drawPart(g, offsetX - cameraX, offsetY - cameraY, flipX, false, animIndex, 0);
    }

    /** Draws this marker over the entity listed at index value; a negative value draws nothing. */
    void drawMarker(Graphics g, int cameraX, int cameraY, int value) {
        if (value < 0 || value >= entityCount) {
            return;
        }
        Entity target = entities[value];
        GameCanvas.projectToScreen(target.posX, target.posY, target.posZ + 8192);
        offsetX = GameCanvas.screenX;
        offsetY = GameCanvas.screenY;
        draw(g, cameraX, cameraY);
        advanceAnimation();
    }

    /** Takes the state and its animation from the model; the model's sprite becomes this one's. */
    void applyState(int state, boolean reset) {
        this.state = state;
        sprite = model.sprite();
        setAnimation(model.animations[state < model.animations.length ? state : 0], reset);
    }

    /** One frame: remembers where the entity was drawn, then moves it by its velocity. */
    void step() {
        GameCanvas.projectToScreen(posX, posY, 0);
        refX = GameCanvas.screenX;
        refY = GameCanvas.screenY;
        if (this == ball) {
            return;
        }
        posX += velX;
        posY += velY;
        posX = GameCanvas.clamp(posX, -LENGTH - 12000, LENGTH + 12000);
        posY = GameCanvas.clamp(posY, -WIDTH - 20000, WIDTH + 20000);
    }

    /**
     * The ball's frame: at the carrier's feet while one holds it, otherwise flying, bouncing and
     * rolling to a stop, and bouncing off the posts, the crossbar and the back of the net.
     */
    void move() {
        if (Unit.carrier != null) {
            Unit carrier = Unit.carrier;
            posX = carrier.posX + Unit.DIRECTION_X[carrier.direction] * 2;
            posY = carrier.posY + Unit.DIRECTION_Y[carrier.direction] * 2;
            posZ = 0;
            velX = carrier.velX;
            velY = carrier.velY;
            velZ = 0;
            return;
        }
        int oldX = posX;
        posX += velX;
        posY += velY;
        posZ += velZ;
        if (posZ > 0 || velZ > 0) {
            velZ -= GRAVITY;
            velX = velX * 63 / 64;
            velY = velY * 63 / 64;
        } else {
            posZ = 0;
            velZ = -velZ * 2 / 5;
            if (velZ < GRAVITY * 2) {
                velZ = 0;
            }
            velX = velX * 61 / 64;
            velY = velY * 61 / 64;
        }
        if (posZ < 0) {
            posZ = 0;
        }
        // The goal frame: a ball crossing a goal line near a post or under and near the bar is
        // turned back; one inside the net is stopped by it.
        for (int end = -1; end <= 1; end += 2) {
            int line = end * LENGTH;
            if ((oldX - line) * end <= 0 && (posX - line) * end > 0) {
                int fromPost = GOAL_WIDTH - Math.abs(posY);
                boolean post = fromPost > -600 && fromPost < 600 && posZ < BAR_HEIGHT;
                boolean bar = Math.abs(posY) < GOAL_WIDTH && posZ > BAR_HEIGHT - 600 && posZ < BAR_HEIGHT + 600;
                if (post || bar) {
                    posX = line - end;
                    velX = -velX / 2;
                    if (bar) {
                        velZ = -velZ / 2;
                    }
                }
            }
            if ((posX - line) * end > 6000 && Math.abs(posY) < GOAL_WIDTH && posZ < BAR_HEIGHT) {
                posX = line + end * 6000;
                velX = 0;
                velY = velY / 2;
            }
        }
        if (Math.abs(velX) < 24 && Math.abs(velY) < 24 && posZ == 0) {
            velX = 0;
            velY = 0;
        }
    }
}
