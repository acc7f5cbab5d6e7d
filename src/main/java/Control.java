/*
 * A player's control state. kind is the action under way (1 pass, 2 long ball, 4 a shot being
 * charged); actionIndex is 1 for a player left out of the game, and in a penalty 0 once the
 * kicker's aim is set; isLocked is set once a penalty's kicker or keeper has chosen his side.
 */
final class Control {
    boolean isLocked;
    int actionIndex;
    int moveState;
    int kind;
    private final Unit owner;

    Control(Unit owner) {
        this.owner = owner;
    }

    /** The player can shoot: he has the ball in open play, or is taking a kick at goal. */
    boolean isReady() {
        return owner == Unit.carrier && (GameState.mode == 0 || GameState.opActive);
    }

    void reset() {
        isLocked = false;
        actionIndex = 0;
        moveState = 0;
        kind = 0;
    }
}
