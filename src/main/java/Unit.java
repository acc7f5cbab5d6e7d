/*
 * A player on the pitch. The statics hold who is selected, carrying or receiving the ball and the
 * shot bar's range that GameCanvas draws.
 */
final class Unit extends Entity {
    static Unit selectedUnit;
    static Unit activeUnit;
    static Unit defaultUnit;
    static Unit carrier;
    static Unit receiver;
    static Unit pendingTarget;
    static Unit[] teamTargets;
    static boolean[] teamFlags;
    static Control controller;
    static int carrierTicks;
    static int controlledId;
    static int currentTurn;
    static int lastTurn;
    static int progressValue;
    static int rangeMin;
    static int rangeMax;
    static int stateCode;
    static int startY;
    static int endY;
    static boolean flipVertical;

    Control actionState;
    PlayerInfo info;
    int slotIndex;
    int score;
    int direction;
    int idleTimer;
    boolean active;
    long elapsed;

    static void updateAll() {
    }

    void act() {
    }

    void resetState() {
    }

    void snapToPosition(boolean now) {
    }
}
