/*
 * One side of a match: its eleven players (players[0] is the keeper), its score, who controls it
 * (controlType 0 the human, 1 the computer) and which way it attacks (attacking: towards +x).
 */
final class Team {
    Unit[] players = new Unit[11];
    Unit keeper;
    int score;
    /** Goals logged for this side in GameCanvas.eventLog. */
    int loggedEvents;
    int controlType;
    /** Where the side lines up in practice, in metres from its kick-off place. */
    int startX;
    int startY;
    int colorIndex;
    int primaryTally;
    int secondaryTally;
    boolean attacking;
    /** Strength from /db.bin: the computer's players run, tackle and shoot better with it. */
    int level;

    int side() {
        return this == GameState.homeTeam ? 0 : 1;
    }

    /**
     * Picks the player who chases the ball, and for the human's side the player under control:
     * the carrier, the player a pass is meant for, or else the one nearest the ball.
     */
    void update() {
        int side = side();
        Unit chaser = null;
        for (int i = 1; i < 11; i++) {
            Unit unit = players[i];
            if (unit.actionState.actionIndex != 1 && (chaser == null || unit.distanceTo(Entity.ball) < chaser.distanceTo(Entity.ball))) {
                chaser = unit;
            }
        }
        Unit.chasers[side] = chaser;
        // Outside open play the event picks who is under control.
        if (controlType != 0 || GameState.mode != 0) {
            return;
        }
        Unit control = Unit.selectedUnit;
        if (Unit.carrier != null && Unit.carrier.team == this) {
            control = Unit.carrier;
        } else if (Unit.receiver != null && Unit.receiver.team == this) {
            control = Unit.receiver;
        } else if (control == null || control.team != this || control.slotIndex == 0
                || chaser.distanceTo(Entity.ball) * 5 < control.distanceTo(Entity.ball) * 4) {
            control = chaser;
        }
        select(control);
    }

    /** Puts the unit under the human's control; the marker and the shot bar follow it. */
    static void select(Unit unit) {
        Unit.selectedUnit = unit;
        Unit.controller = unit.actionState;
        Unit.controlledId = Unit.indexOf(unit);
        GameState.selectedEntity = unit;
        // The shot bar's window widens with the distance to the goal.
        int half = Entity.GOAL_WIDTH + GameCanvas.approxDistance(unit.forward() * Entity.LENGTH - unit.posX, unit.posY) / 3;
        Unit.rangeMin = -half;
        Unit.rangeMax = half;
        Unit.startY = -half;
        Unit.endY = half;
    }

    /**
     * How well the computer plays this side: its level, moved by the settings' difficulty and by
     * the opponent level that the menus set.
     */
    int skill() {
        return controlType == 0 ? level : level + GameCanvas.pickByDifficulty(-1, 0, 1) + GameState.opponentLevel;
    }

    void setLevel(int level) {
        this.level = level;
    }

    void setColor(int color) {
        colorIndex = color;
    }
}
