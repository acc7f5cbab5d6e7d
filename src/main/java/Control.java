/*
 * A player's control state: the keys for the human side, the computer's choices for the other.
 */
final class Control {
    boolean isLocked;
    int actionIndex;
    int moveState;
    int kind;

    boolean isReady() {
        return false;
    }
}
