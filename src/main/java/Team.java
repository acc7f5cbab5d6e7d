/*
 * One side of a match: its eleven players, score and control.
 */
final class Team {
    Unit[] players = new Unit[11];
    Unit keeper;
    int score;
    int count;
    int controlType;
    int startX;
    int startY;
    int colorIndex;
    int primaryTally;
    int secondaryTally;
    boolean attacking;
    boolean facingRight;

    void update() {
    }

    void setLevel(int level) {
    }

    void setColor(int color) {
    }
}
