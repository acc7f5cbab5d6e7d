/*
 * A player on the pitch. Each frame act() steers him: the human's keys for the player under the
 * human's control, otherwise the team's plan: chase the ball, keep his place in the formation,
 * carry, pass or shoot, and for the keeper guard the goal and save. The statics hold who has the
 * ball, who a pass is meant for, who is under control and the shot bar that drawShotBar draws.
 */
final class Unit extends Entity {
    /**
     * World vectors, about 1024 long, for the eight screen directions: 0 up-left, then clockwise
     * (1 up, 2 up-right, 3 right ... 7 left). They invert projectToScreen's 2x2 matrix, so a player
     * moving in direction 3 goes straight right on the screen.
     */
    static final int[] DIRECTION_X = {491, 756, 931, 756, -491, -756, -931, -756};
    static final int[] DIRECTION_Y = {-898, -691, -426, 691, 898, 691, 426, -691};
    /** The key mask for each direction: 1..128 clockwise from 2/up, so direction d is bit d - 1. */
    private static final int[] KEY_MASKS = {128, 1, 2, 4, 8, 16, 32, 64};
    /** Places in a 4-4-2 for a side that attacks +x, in 1/64 of the half length and half width. */
    private static final byte[] FORMATION_X = {-61, -40, -44, -44, -40, -16, -19, -19, -16, 6, 6};
    private static final byte[] FORMATION_Y = {0, -40, -14, 14, 40, -40, -13, 13, 40, -12, 12};
    private static final int REACH = 3200;
    private static final int TACKLE_REACH = 4600;
    private static final int SLIDE_REACH = 7000;
    private static final int RUN = 1000;

    static Unit selectedUnit;
    /** The unit that last played the ball; pushAction credits it. */
    static Unit activeUnit;
    /** Stands for nobody in pushAction; its score is the match's running rating of the goals. */
    static Unit defaultUnit = new Unit();
    static Unit carrier;
    /** The unit a pass in flight is meant for. */
    static Unit receiver;
    /** The unit a pass in flight is meant for, kept until someone touches the ball. */
    static Unit pendingTarget;
    /** Each side's player chasing the ball. */
    static Unit[] chasers = new Unit[2];
    /** Each side is defending: the other side has the ball. */
    static boolean[] defending = new boolean[2];
    /** The human's player's control, which the shot bar reads. */
    static Control controller;
    static int carrierTicks;
    static int controlledId = -1;
    static int currentTurn;
    static int lastTurn;
    /** Shot power 0..12 while 0 is held. */
    static int shotPower;
    /** The goal line's y range that the 67 pixels of the shot bar stand for. */
    static int rangeMin = -GOAL_WIDTH * 2;
    static int rangeMax = GOAL_WIDTH * 2;
    /** 3 while the human holds 0 for a shot. */
    static int stateCode;
    static int startY;
    static int endY;
    /** The carrier faces away from the viewer, so the ball is drawn behind him. */
    static boolean ballBehindCarrier;

    Control actionState;
    PlayerInfo info;
    int slotIndex;
    int score;
    int direction;
    int benched;
    boolean active;
    long elapsed;
    Team team;
    /** Where the player walks to when he is not playing the ball. */
    int targetX;
    int targetY;
    private int sprint;
    private int cooldown;
    private int downTime;
    private boolean offside;

    Unit() {
        actionState = new Control(this);
        info = new PlayerInfo();
    }

    void join(Team team, int slot) {
        this.team = team;
        slotIndex = slot;
        info.side = team == GameState.homeTeam ? 0 : 1;
        info.keeperFlag = slot == 0 ? 1 : 0;
        if (slot == 0) {
            team.keeper = this;
        }
    }

    int side() {
        return info.side;
    }

    /** +1 when the side attacks the goal at +x, -1 otherwise. */
    int forward() {
        return team.attacking ? 1 : -1;
    }

    /** The slot's fixed 4-4-2 formation place, mirrored to the end that the side attacks. */
    int homeX() {
        return forward() * FORMATION_X[slotIndex] * LENGTH / 64;
    }

    int homeY() {
        return forward() * FORMATION_Y[slotIndex] * WIDTH / 64;
    }

    static void updateAll() {
        if (carrier != null) {
            carrierTicks++;
        }
        ballBehindCarrier = carrier != null && carrier.direction <= 2;
        for (int i = 0; i < 2; i++) {
            defending[i] = carrier != null && carrier.side() != i;
        }
        if (GameState.mode != 0 || carrier != null || Math.abs(ball.posX) > LENGTH) {
            return;
        }
        // A loose ball that passed a player's feet since the last frame is his, the nearest first;
        // a keeper in his box reaches up to the bar.
        Unit best = null;
        int bestDistance = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].kind == 0) {
                Unit unit = (Unit) entities[i];
                int d = GameCanvas.approxDistance(unit.posX - ball.posX, unit.posY - ball.posY);
                int height = unit.slotIndex == 0 && unit.inOwnBox() ? BAR_HEIGHT : 4000;
                boolean near = d < REACH || GameCanvas.isNearSegment(unit.posX >> 8, unit.posY >> 8,
                        ball.posX - ball.velX >> 8, ball.posY - ball.velY >> 8, ball.posX >> 8, ball.posY >> 8, REACH >> 8);
                if (near && ball.posZ < height && unit.cooldown == 0 && unit.downTime == 0
                        && unit.actionState.actionIndex != 1 && (best == null || d < bestDistance)) {
                    best = unit;
                    bestDistance = d;
                }
            }
        }
        if (best != null) {
            best.gain();
        }
    }

    /**
     * The unit takes the ball: the referee checks offside; a keeper stopping a shot saves it,
     * catching it or, the harder the shot, the likelier, pushing it away.
     */
    private void gain() {
        if (offside && GameState.offside(this)) {
            return;
        }
        if (slotIndex == 0 && lastTouch() != null && lastTouch().team != team && Math.abs(ball.velX) > 1500) {
            GameCanvas.incrementCounter(side(), 3);
            if (GameCanvas.randomRange(0, 99) > 30 + team.skill() * 10 - Math.abs(ball.velX) / 200) {
                touch();
                cooldown = 8;
                ball.velX = -ball.velX / 3;
                ball.velY = GameCanvas.randomRange(-1500, 1500);
                return;
            }
        }
        if (pendingTarget != null && pendingTarget.team == team && lastTouch() != null && lastTouch().team == team) {
            GameCanvas.incrementCounter(side(), 6);
        }
        touch();
        carrier = this;
        carrierTicks = 0;
        receiver = null;
        pendingTarget = null;
        GameState.passTargetIndex = -1;
        GameState.setActive(side());
    }

    static Unit lastTouch() {
        return ball.lastTouch;
    }

    /** Playing the ball: offside positions of the other side no longer count. */
    private void touch() {
        ball.lastTouch = this;
        activeUnit = this;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].kind == 0 && ((Unit) entities[i]).team != team) {
                ((Unit) entities[i]).offside = false;
            }
        }
        offside = false;
    }

    void act() {
        if (cooldown > 0) {
            cooldown--;
        }
        if (downTime > 0) {
            downTime--;
            velX = 0;
            velY = 0;
            return;
        }
        if (GameState.mode != 0) {
            walkTo(targetX, targetY, RUN);
            return;
        }
        if (this == selectedUnit && team.controlType == 0) {
            human();
        } else if (this == carrier) {
            carry();
        } else if (slotIndex == 0) {
            keep();
        } else if (this == chasers[side()] || this == receiver) {
            chase();
        } else {
            int push = defending[side()] ? 0 : forward() * 16000;
            walkTo(GameCanvas.clamp(homeX() + ball.posX / 2 + push, -LENGTH + 8000, LENGTH - 8000),
                    homeY() * 3 / 4 + ball.posY / 4, RUN * 3 / 4);
        }
        if (carrier != null && carrier.team != team && carrier != this && this != selectedUnit
                && distanceTo(carrier) < TACKLE_REACH && cooldown == 0
                && GameCanvas.randomRange(0, 99) < 3 + team.skill()) {
            tackle(false);
        }
    }

    /** The human's player: 1-9 move (a double tap sprints), 5 passes or tackles, 0 shoots, # crosses. */
    private void human() {
        int dir = -1;
        for (int d = 0; d < 8; d++) {
            if (GameCanvas.isKeyTapped(KEY_MASKS[d])) {
                sprint = 20;
            }
            if (GameCanvas.isKeyHeld(KEY_MASKS[d])) {
                dir = d;
            }
        }
        if (sprint > 0) {
            sprint--;
        }
        if (dir >= 0) {
            direction = dir;
            run(DIRECTION_X[dir], DIRECTION_Y[dir], sprint > 0 ? RUN * 3 / 2 : RUN);
        } else {
            velX = velX / 2;
            velY = velY / 2;
        }
        if (this == carrier) {
            if (GameCanvas.isKeyHeld(1024)) {
                stateCode = 3;
                actionState.kind = 4;
                if (shotPower < 12 && (GameState.modeTimer & 1) == 0) {
                    shotPower++;
                }
            } else if (GameCanvas.isKeyJustReleased(1024) && stateCode == 3) {
                shoot(rangeMin + (rangeMax - rangeMin) * GameCanvas.barOffset / 67, shotPower);
            } else if (GameCanvas.isKeyJustPressed(256)) {
                Unit mate = mateToward(direction, false);
                if (mate != null) {
                    pass(mate, false);
                }
            } else if (GameCanvas.isKeyJustPressed(512)) {
                Unit mate = mateToward(direction, true);
                if (mate != null) {
                    pass(mate, true);
                }
            }
        } else if (carrier != null && carrier.team != team) {
            if (GameCanvas.isKeyJustPressed(256)) {
                tackle(false);
            } else if (GameCanvas.isKeyJustPressed(1024 | 512)) {
                tackle(true);
            }
        }
    }

    /** The computer's carrier: runs at goal, passes when pressed, shoots in range. */
    private void carry() {
        int goalX = forward() * LENGTH;
        int toGoal = GameCanvas.approxDistance(goalX - posX, -posY);
        if (slotIndex == 0) {
            velX = 0;
            velY = 0;
            if (carrierTicks > 20) {
                pass(mateToward(forward() > 0 ? 3 : 7, true), true);
            }
            return;
        }
        if (toGoal < 60000 + team.skill() * 5000 && carrierTicks > 3) {
            int spread = GOAL_WIDTH + 4000 - team.skill() * 600;
            shoot(GameCanvas.randomRange(-spread, spread), 6 + team.skill());
            return;
        }
        Unit opponent = nearestOpponent();
        int pressure = distanceTo(opponent);
        if (pressure < 10000 && carrierTicks > 4 && GameCanvas.randomRange(0, 9) < 3 + team.skill()) {
            Unit mate = mateToward(-1, false);
            if (mate != null) {
                pass(mate, distanceTo(mate) > 40000);
                return;
            }
        }
        // Heads for goal, swerving away from the nearest opponent when he comes close.
        int dx = goalX - posX;
        int dy = -posY / 2;
        if (pressure < 14000) {
            dy += (posY - opponent.posY) * 3;
            dx += (posX - opponent.posX);
        }
        run(dx, dy, RUN + team.skill() * 20);
    }

    /** Runs to where the ball will be. */
    private void chase() {
        walkTo(ball.posX + ball.velX * 4, ball.posY + ball.velY * 4, RUN);
    }

    /** The keeper stays between the ball and the goal, comes for a loose ball near him and saves. */
    private void keep() {
        int goalX = -forward() * LENGTH;
        int ballToGoal = GameCanvas.approxDistance(ball.posX - goalX, ball.posY);
        if (carrier == null && inOwnBox() && ballToGoal < 30000) {
            chase();
            return;
        }
        int y = GameCanvas.clamp(ball.posY / 3, -GOAL_WIDTH + 1000, GOAL_WIDTH - 1000);
        // A shot on its way: the keeper goes for the point where it crosses his line.
        if (carrier == null && ball.velX * forward() < -1500) {
            int frames = (goalX - ball.posX) / ball.velX;
            if (frames >= 0 && frames < 30) {
                y = GameCanvas.clamp(ball.posY + ball.velY * frames, -GOAL_WIDTH - 1000, GOAL_WIDTH + 1000);
                walkTo(goalX + forward() * 2000, y, RUN / 2 + team.skill() * 40);
                return;
            }
        }
        walkTo(goalX + forward() * 2500, y, RUN);
    }

    boolean inOwnBox() {
        return -forward() * posX > LENGTH - BOX_DEPTH && Math.abs(posY) < BOX_WIDTH;
    }

    private void walkTo(int x, int y, int speed) {
        int dx = x - posX;
        int dy = y - posY;
        if (Math.abs(dx) + Math.abs(dy) < speed) {
            velX = dx;
            velY = dy;
            return;
        }
        run(dx, dy, speed);
    }

    /** Moves at speed along (dx, dy) and faces the nearest of the eight directions. */
    private void run(int dx, int dy, int speed) {
        int length = GameCanvas.approxLength(dx, dy);
        if (length == 0) {
            velX = 0;
            velY = 0;
            return;
        }
        velX = dx * speed / length;
        velY = dy * speed / length;
        int best = -1;
        for (int d = 0; d < 8; d++) {
            if (best < 0 || DIRECTION_X[d] * dx + DIRECTION_Y[d] * (long) dy > DIRECTION_X[best] * dx + DIRECTION_Y[best] * (long) dy) {
                best = d;
            }
        }
        direction = best;
        flipX = direction >= 5;
    }

    int distanceTo(Entity other) {
        return GameCanvas.approxDistance(other.posX - posX, other.posY - posY);
    }

    private Unit nearestOpponent() {
        Team other = GameState.teams[1 - side()];
        Unit best = null;
        for (int i = 0; i < 11; i++) {
            if (best == null || distanceTo(other.players[i]) < distanceTo(best)) {
                best = other.players[i];
            }
        }
        return best;
    }

    /**
     * The team-mate to play to: the one most in direction dir (-1: most forward and free), or for
     * a long ball the one furthest up the pitch.
     */
    Unit mateToward(int dir, boolean longBall) {
        Unit best = null;
        long bestScore = 0;
        for (int i = 1; i < 11; i++) {
            Unit mate = team.players[i];
            if (mate == this || mate.actionState.actionIndex == 1) {
                continue;
            }
            int dx = mate.posX - posX;
            int dy = mate.posY - posY;
            int d = GameCanvas.approxLength(dx, dy);
            long score;
            if (longBall) {
                score = (long) forward() * dx;
            } else if (dir >= 0) {
                score = ((long) DIRECTION_X[dir] * dx + (long) DIRECTION_Y[dir] * dy) * 1024 / (d + 1) - d / 8;
            } else {
                Unit marker = mate.nearestOpponent();
                score = (long) forward() * dx / 4 + Math.min(mate.distanceTo(marker), 20000) - d / 4;
            }
            if (best == null || score > bestScore) {
                best = mate;
                bestScore = score;
            }
        }
        return best;
    }

    /** Kicks the ball towards (x, y) at speed, lifted by lift. */
    void kick(int x, int y, int speed, int lift) {
        int dx = x - ball.posX;
        int dy = y - ball.posY;
        int length = GameCanvas.approxLength(dx, dy);
        if (length == 0) {
            length = 1;
        }
        touch();
        carrier = null;
        ball.posZ = 1;
        ball.velX = dx * speed / length;
        ball.velY = dy * speed / length;
        ball.velZ = lift;
        cooldown = 6;
        stateCode = 0;
        shotPower = 0;
        actionState.kind = 0;
        if (this == selectedUnit) {
            GameCanvas.barOffset = 2;
        }
    }

    /** A pass along the ground, or lofted for a long ball; team-mates in offside places are noted. */
    void pass(Unit mate, boolean lofted) {
        if (mate == null) {
            return;
        }
        int d = distanceTo(mate);
        int speed = GameCanvas.clamp(d / 21 + 400, 900, lofted ? 3600 : 3000);
        int lead = d / speed;
        for (int i = 1; i < 11; i++) {
            Unit u = team.players[i];
            u.offside = u != this && GameState.isOffsidePosition(u);
        }
        int miss = team.controlType == 0 && this == selectedUnit ? 0 : d / (8 + team.skill() * 2);
        kick(mate.posX + mate.velX * lead + GameCanvas.randomRange(-miss, miss) / 4,
                mate.posY + mate.velY * lead + GameCanvas.randomRange(-miss, miss), speed, lofted ? 2400 + d / 40 : 0);
        receiver = mate;
        pendingTarget = mate;
        GameState.passTargetIndex = indexOf(mate);
        actionState.kind = lofted ? 2 : 1;
    }

    /** A shot at the goal line's point y with power 0..12. */
    void shoot(int y, int power) {
        shootAt(forward(), y, power);
    }

    /** A shot at the goal at end (+1: the +x goal). */
    void shootAt(int end, int y, int power) {
        int goalX = end * LENGTH;
        int lift = power * 70 + GameCanvas.randomRange(0, 400);
        GameCanvas.incrementCounter(side(), 0);
        if (Math.abs(y) < GOAL_WIDTH) {
            GameCanvas.incrementCounter(side(), 1);
        }
        kick(goalX + end * 4000, y, 2600 + power * 250, lift);
        receiver = null;
        pendingTarget = null;
    }

    /**
     * Goes for the ball at the carrier's feet. A standing tackle reaches less; a slide reaches
     * further, leaves the tackler down, and from behind or missing it is a foul.
     */
    void tackle(boolean slide) {
        cooldown = 12;
        // A player who has only just got the ball cannot be tackled yet.
        if (carrier == null || carrier.team == team || carrierTicks < 8) {
            return;
        }
        Unit victim = carrier;
        int d = distanceTo(victim);
        boolean behind = (long) (posX - victim.posX) * DIRECTION_X[victim.direction]
                + (long) (posY - victim.posY) * DIRECTION_Y[victim.direction] < 0;
        if (slide) {
            downTime = 15;
            run(victim.posX - posX, victim.posY - posY, RUN * 2);
        }
        boolean won = d < (slide ? SLIDE_REACH : TACKLE_REACH)
                && GameCanvas.randomRange(0, 99) < (behind ? 25 : 45) + team.skill() * 5 - victim.team.skill() * 3;
        if (won) {
            GameCanvas.incrementCounter(side(), 7);
            touch();
            carrier = null;
            victim.cooldown = 10;
            ball.velX = (posX - victim.posX) / 4;
            ball.velY = (posY - victim.posY) / 4;
            if (!slide) {
                gain();
            }
        } else if (d < (slide ? SLIDE_REACH : TACKLE_REACH) && (slide || behind)
                && GameCanvas.randomRange(0, 99) < (slide ? 50 : 30)) {
            GameState.foul(this, victim);
        }
    }

    static int indexOf(Entity entity) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == entity) {
                return i;
            }
        }
        return -1;
    }

    void clearOffside() {
        offside = false;
    }

    void resetState() {
        velX = 0;
        velY = 0;
        sprint = 0;
        cooldown = 0;
        downTime = 0;
        offside = false;
        active = true;
        benched = 0;
        actionState.reset();
    }

    /** Stands still where he is; with now set, drawn there at once. */
    void snapToPosition(boolean now) {
        targetX = posX;
        targetY = posY;
        velX = 0;
        velY = 0;
        if (now) {
            updateScreenPos(GameCanvas.cameraX, GameCanvas.cameraY);
        }
    }
}
