/*
 * The match: both teams, the event under way and the referee. mode is the event that drawHud
 * draws: 0 open play, 1 the first kick-off, 2 a kick-off after a goal or at a period's start, 3 a
 * throw-in, 4 a goal kick, 5 a corner, 6 offside, 7 a foul's free kick, 8 a penalty, 9 a period's
 * end and 101-104 the teams walking on. modeStep is the event's stage (3: waiting for the taker,
 * 4: the taker aiming) and modeTimer counts its frames. In open play update() calls the ball out,
 * goals, offside and fouls and starts their events with startEvent.
 */
final class GameState {
    static Team homeTeam;
    static Team awayTeam;
    static Team[] teams;
    /** The side that has the ball or the restart: its index and the team. */
    static Team activeSide;
    static int activeTeam;
    static int mode;
    static int modeStep;
    static int modeTimer;
    static int previousPhase;
    /** The side awarded the event. */
    static int eventSide;
    /** The side that kicks off the next period. */
    static int kickoffSide;
    /** The human keeper's dive in a penalty: -1 or 1. */
    static int keeperDive;
    static boolean paused;
    static long resumeTick;
    /** Frames since the match began. */
    static int stepCounter;
    /** Index in Entity.entities of the player a pass is meant for, or -1. */
    static int passTargetIndex = -1;
    static int lessonText;
    static boolean hintShown;
    /** The human is taking a kick at goal outside open play, so the shot bar shows. */
    static boolean opActive;
    /** False from a goal until its replay has been shown. */
    static boolean replayDone = true;
    static int shotCount;
    static boolean[] shotHit = new boolean[10];
    static int roundCount;
    /** The human kicker's aim in a penalty: -1, 0 or 1 across the goal, -2 before he chooses. */
    static int penaltyAim;
    static int opponentLevel;
    /** The penalty's kicker. */
    static Unit penaltyKicker;
    static Unit lastKicker;
    /** The player the radar highlights: the one under the human's control. */
    static Entity selectedEntity;
    /** The taker of the event under way, and of the one before. */
    static Unit taker;
    static Unit lastTaker;

    private static int restartX;
    private static int restartY;
    private static boolean penaltyScored;
    /** The frame of the event at which the computer takes its penalty decision. */
    private static int decideAt;
    /** Each side's goals and kicks in the shoot-out. */
    private static int[] shootOutGoals = new int[2];
    private static int[] shootOutKicks = new int[2];
    /** The lesson: its step in LESSON_TEXTS, the step after its last, and the step's progress. */
    private static int lessonStep;
    private static int lessonEnd;
    private static boolean firstTraining;
    private static boolean stepShown;
    private static int stepFrames;
    private static int heldFrames;
    /** The step's frame at which the player did what it asks, or 0. */
    private static int doneAt;

    static {
        homeTeam = new Team();
        awayTeam = new Team();
        teams = new Team[]{homeTeam, awayTeam};
    }

    static void setActive(int side) {
        activeTeam = side;
        activeSide = teams[side];
    }

    /** Starts event mode for side at (x, y): the players go to their places for it. */
    static void startEvent(int event, int side, int x, int y) {
        previousPhase = mode;
        mode = event;
        modeStep = 0;
        modeTimer = 0;
        eventSide = side;
        setActive(side);
        restartX = x;
        restartY = y;
        opActive = false;
        lastTaker = taker;
        taker = null;
        passTargetIndex = -1;
        Unit.receiver = null;
        Unit.pendingTarget = null;
        Unit.stateCode = 0;
        Unit.shotPower = 0;
        GameCanvas.animProgress = 0;
        if (event != 101) {
            GameCanvas.followPlay(false);
        }
        if (event >= 3 && event <= 8) {
            Unit.carrier = null;
            Entity.ball.velX = 0;
            Entity.ball.velY = 0;
        }
        switch (event) {
            case 1:
            case 2:
                GameCanvas.eventTextId = 145;
                taker = teams[side].players[9];
                lineUp(true);
                break;
            case 3:
                GameCanvas.eventTextId = 124;
                break;
            case 4:
                GameCanvas.eventTextId = 123;
                taker = teams[side].keeper;
                break;
            case 5:
                GameCanvas.eventTextId = 121;
                break;
            case 6:
                GameCanvas.eventTextId = 99;
                break;
            case 7:
                GameCanvas.eventTextId = GameCanvas.randomRange(126, 131);
                break;
            case 8:
                GameCanvas.eventTextId = 143;
                taker = teams[side].players[10];
                if (GameCanvas.matchPeriod == 99) {
                    // The shoot-out's first kick starts a new tally.
                    if (roundCount == 0 && side == 0) {
                        shotCount = 0;
                        for (int i = 0; i < 2; i++) {
                            shootOutGoals[i] = 0;
                            shootOutKicks[i] = 0;
                        }
                    }
                    GameCanvas.eventTextId = 129;
                    taker = teams[side].players[10 - shootOutKicks[side] % 10];
                    Unit.currentTurn = shotCount + 1;
                }
                penaltyKicker = taker;
                penaltyAim = -2;
                keeperDive = -1;
                break;
            case 9:
                GameCanvas.eventTextId = 135 + GameCanvas.matchPeriod;
                for (int i = 0; i < Entity.entityCount; i++) {
                    Entity.entities[i].velX = 0;
                    Entity.entities[i].velY = 0;
                }
                break;
            case 101:
                for (int i = 0; i < 11; i++) {
                    place(homeTeam.players[i], -12000 - i * 2400, -Entity.WIDTH + 6000);
                    place(awayTeam.players[i], 12000 + i * 2400, -Entity.WIDTH + 6000);
                }
                break;
            default:
                break;
        }
        if (event >= 3 && event <= 8) {
            if (taker == null) {
                taker = nearest(teams[side], x, y);
            }
            lineUp(false);
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                teams[i].players[j].actionState.reset();
            }
        }
        hideBench();
    }

    private static void place(Unit unit, int x, int y) {
        unit.targetX = x;
        unit.targetY = y;
    }

    /**
     * Sends everybody to his place for the event: the kick-off formation in each side's own half,
     * or the formation around the restart spot with the taker at the ball and, for a penalty,
     * nobody but the kicker and the keeper in the box.
     */
    private static void lineUp(boolean kickOff) {
        for (int i = 0; i < 2; i++) {
            Team team = teams[i];
            for (int j = 0; j < 11; j++) {
                Unit unit = team.players[j];
                int x = unit.homeX();
                int y = unit.homeY();
                if (kickOff) {
                    x = unit.forward() > 0 ? Math.min(x, -3000) : Math.max(x, 3000);
                    if (GameCanvas.gameMode == 2 && team == homeTeam) {
                        x += team.startX * 2575;
                        y += team.startY * 2575;
                    }
                } else if (j != 0) {
                    x = GameCanvas.clamp(x + restartX / 2, -Entity.LENGTH + 12000, Entity.LENGTH - 12000);
                    y = y * 3 / 4 + restartY / 4;
                }
                if (mode == 8 && j != 0 && Math.abs(x) > Entity.LENGTH - Entity.BOX_DEPTH - 4000) {
                    x = (x > 0 ? 1 : -1) * (Entity.LENGTH - Entity.BOX_DEPTH - 4000);
                }
                place(unit, x, y);
            }
        }
        if (taker != null) {
            int back = taker.forward() * 2600;
            place(taker, restartX - back, restartY);
            if (kickOff) {
                place(teams[eventSide].players[10], restartX, restartY + 5000);
            }
        }
    }

    /** In practice only the home side and the away keeper play; the others leave the pitch. */
    private static void hideBench() {
        if (GameCanvas.gameMode != 1 && GameCanvas.gameMode != 2) {
            return;
        }
        for (int i = 1; i < 11; i++) {
            Unit unit = awayTeam.players[i];
            unit.actionState.actionIndex = 1;
            unit.benched = 1;
            unit.posY = -Entity.WIDTH - 19000;
            place(unit, unit.posX, unit.posY);
        }
    }

    private static Unit nearest(Team team, int x, int y) {
        Unit best = null;
        for (int i = 1; i < 11; i++) {
            Unit unit = team.players[i];
            if (unit.actionState.actionIndex != 1 && (best == null
                    || GameCanvas.approxDistance(unit.posX - x, unit.posY - y) < GameCanvas.approxDistance(best.posX - x, best.posY - y))) {
                best = unit;
            }
        }
        return best;
    }

    /** Clears the event: everyone stands, nobody has the ball. */
    static void resetPhase() {
        mode = 0;
        modeStep = 0;
        modeTimer = 0;
        taker = null;
        Unit.carrier = null;
        Unit.receiver = null;
        Unit.pendingTarget = null;
        Entity.ball.lastTouch = null;
        stepCounter = 0;
        for (int i = 0; i < 2; i++) {
            teams[i].loggedEvents = 0;
            for (int j = 0; j < 11; j++) {
                teams[i].players[j].snapToPosition(false);
            }
        }
    }

    /**
     * The lessons, one text a step: the welcome (158), then moving (161), the sprint (162), the
     * ball control and the pass (170, 163), the shot bar and the shot (164, 171), and defending with
     * 5 (165) or 0/# (166); 169 ends the training. 158, 164 and 170 only tell; the others wait for
     * the player to do what they ask. Each of those begins at a kick-off, the defending ones at
     * the other side's, so that it has the ball.
     */
    private static final short[] LESSON_TEXTS = {158, 161, 162, 170, 163, 164, 171, 165, 166, 169};

    /**
     * The lesson of gameMode 6, each frame of play or of a kick-off waiting for its taker. The
     * first friendly runs the welcome and both lessons, then the real match; menu 131 runs lesson
     * opponentLevel (0 attacking, 1 defending), then returns there. Each step pauses with its text,
     * then answers "Правильно" (168) some frames after the player did it, and goes on, or "Ещё
     * раз" (167) when he has not done it in time, and the step begins again.
     */
    static void runLesson() {
        if (lessonText == 0) {
            firstTraining = GameCanvas.matchesPlayed <= 0;
            lessonStep = firstTraining ? 0 : opponentLevel == 0 ? 1 : 7;
            lessonEnd = opponentLevel == 0 && !firstTraining ? 7 : 9;
            stepShown = false;
            // Only the first friendly's welcome can be skipped for the real match.
            GameCanvas.lessonSkippable = firstTraining;
            // The training counts as played, so that menu 131 starts the lesson that is chosen.
            GameCanvas.matchesPlayed = Math.max(GameCanvas.matchesPlayed, 1);
        }
        int text = LESSON_TEXTS[lessonStep];
        if (!stepShown) {
            stepShown = true;
            stepFrames = 0;
            heldFrames = 0;
            doneAt = 0;
            tell(text);
        } else if (text == 169) {
            if (firstTraining) {
                GameCanvas.gameMode = 0;
                GameCanvas.setGameState(3);
            } else {
                GameCanvas.leaveMatch();
                GameCanvas.nextScreen = 131;
                paused = true;
            }
        } else if (text == 158 || text == 164 || text == 170) {
            // After the welcome, the left soft key leaves the lesson instead of skipping it.
            GameCanvas.lessonSkippable = false;
            lessonStep++;
            stepShown = false;
        } else if (mode == 0 || doneAt != 0) {
            stepFrames++;
            if (doneAt == 0 && stepDone(text)) {
                doneAt = stepFrames;
            }
            if (doneAt != 0 ? stepFrames > doneAt + 15 : stepFrames > 150) {
                tell(doneAt != 0 ? 168 : 167);
                if (doneAt != 0 && ++lessonStep == lessonEnd) {
                    lessonStep = 9;
                }
                stepShown = false;
                if (lessonStep != 9) {
                    startEvent(2, lessonStep == 7 || lessonStep == 8 ? 1 : 0, 0, 60 * 64);
                }
            }
        }
    }

    /** The player did what the step's text asks, in this frame. */
    private static boolean stepDone(int text) {
        Unit own = Unit.selectedUnit;
        boolean theirs = Unit.carrier != null && Unit.carrier.team == awayTeam;
        switch (text) {
            case 161:
                if (GameCanvas.isKeyHeld(255)) {
                    heldFrames++;
                }
                return heldFrames > 12;
            case 162:
                for (int d = 0; d < 8; d++) {
                    if (GameCanvas.isKeyTapped(1 << d)) {
                        return true;
                    }
                }
                return false;
            case 163:
                return own == Unit.carrier && GameCanvas.isKeyJustPressed(256);
            case 171:
                return own == Unit.carrier && Unit.stateCode == 3 && GameCanvas.isKeyJustReleased(1024);
            case 165:
                return theirs && GameCanvas.isKeyJustPressed(256);
            default:
                return theirs && GameCanvas.isKeyJustPressed(1024 | 512);
        }
    }

    /** Pauses the play with a lesson text, which slides in; it can be read away after a moment. */
    private static void tell(int text) {
        lessonText = text;
        paused = true;
        resumeTick = GameCanvas.tickCount + 5;
        GameCanvas.animProgress = 0;
    }

    /**
     * Only the ball moves while a period's end is shown. update() is not called then, so this
     * counts the event's frames, up to the one at which drawHud calls endPeriod.
     */
    static boolean isHalted() {
        if (mode != 9) {
            return false;
        }
        modeTimer++;
        return true;
    }

    /** One frame of the match logic. */
    static void update() {
        modeTimer++;
        stepCounter++;
        Entity.mode = mode;
        if (mode == 0) {
            referee();
        } else if (mode == 1 || mode == 2) {
            kickOff();
        } else if (mode >= 3 && mode <= 7) {
            setPiece();
        } else if (mode == 8) {
            penalty();
        } else if (mode >= 101 && mode <= 104) {
            walkOn();
        }
    }

    /** Open play: the ball over a line, into a goal, or played to a player offside. */
    private static void referee() {
        Entity ball = Entity.ball;
        Unit last = ball.lastTouch;
        int lastSide = last == null ? 1 - activeTeam : last.side();
        if (Math.abs(ball.posY) > Entity.WIDTH + 400) {
            startEvent(3, 1 - lastSide, GameCanvas.clamp(ball.posX, -Entity.LENGTH + 2000, Entity.LENGTH - 2000),
                    ball.posY > 0 ? Entity.WIDTH : -Entity.WIDTH);
            return;
        }
        if (Math.abs(ball.posX) <= Entity.LENGTH) {
            return;
        }
        int end = ball.posX > 0 ? 1 : -1;
        // The side that attacks this end.
        int attackers = homeTeam.attacking == (end > 0) ? 0 : 1;
        if (Math.abs(ball.posY) < Entity.GOAL_WIDTH && ball.posZ < Entity.BAR_HEIGHT) {
            goal(attackers);
        } else if (lastSide != attackers) {
            GameCanvas.incrementCounter(attackers, 2);
            startEvent(5, attackers, end * Entity.LENGTH, ball.posY > 0 ? Entity.WIDTH : -Entity.WIDTH);
        } else {
            startEvent(4, 1 - attackers, end * (Entity.LENGTH - 14000), ball.posY > 0 ? 14000 : -14000);
        }
    }

    /** A goal for side: the score and the event log, then the other side kicks off. */
    private static void goal(int side) {
        teams[side].score++;
        teams[side].loggedEvents++;
        GameCanvas.pushAction(side);
        Entity.overlayEntity.posX = Entity.ball.posX;
        Entity.overlayEntity.posY = Entity.ball.posY;
        Entity.overlayEntity.updateScreenPos(0, 0);
        Entity.overlayEntity.setAnimation(29, true);
        GameCanvas.overlayActive = true;
        replayDone = false;
        startEvent(2, 1 - side, 0, 60 * 64);
    }

    /** The player just got the ball having been offside when it was played: a free kick. */
    static boolean offside(Unit unit) {
        GameCanvas.incrementCounter(unit.side(), 5);
        startEvent(6, 1 - unit.side(), unit.posX, unit.posY);
        return true;
    }

    /** In the other side's half, nearer its goal line than the ball and than its last but one player. */
    static boolean isOffsidePosition(Unit unit) {
        int ahead = unit.forward();
        if (unit.posX * ahead <= 0 || (unit.posX - Entity.ball.posX) * ahead <= 0) {
            return false;
        }
        Team other = teams[1 - unit.side()];
        int deeper = 0;
        for (int i = 0; i < 11; i++) {
            if ((other.players[i].posX - unit.posX) * ahead >= 0) {
                deeper++;
            }
        }
        return deeper < 2;
    }

    /** A foul: a penalty when it is in the fouling side's own box, a free kick otherwise. */
    static void foul(Unit offender, Unit victim) {
        GameCanvas.incrementCounter(offender.side(), 4);
        if (victim.forward() * victim.posX > Entity.LENGTH - Entity.BOX_DEPTH && Math.abs(victim.posY) < Entity.BOX_WIDTH) {
            startEvent(8, victim.side(), victim.forward() * Entity.PENALTY_SPOT, 0);
        } else {
            startEvent(7, victim.side(), victim.posX, victim.posY);
        }
    }

    /** True when every player has reached his place. */
    private static boolean inPlace() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Unit unit = teams[i].players[j];
                if (GameCanvas.approxDistance(unit.targetX - unit.posX, unit.targetY - unit.posY) > 1500) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Puts everybody on his place and the ball on the spot at the taker's feet. */
    private static void settle() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Unit unit = teams[i].players[j];
                unit.posX = unit.targetX;
                unit.posY = unit.targetY;
                unit.snapToPosition(false);
            }
        }
        Entity.placeBall(restartX, restartY);
        if (taker != null) {
            taker.direction = taker.forward() > 0 ? 3 : 7;
        }
    }

    /** The taker is the human's: he is under control, and the shot bar shows for a free kick. */
    private static boolean humanTakes() {
        return taker != null && taker.team.controlType == 0;
    }

    /**
     * Kick-offs: a goal is celebrated first; the players walk to their halves, the panel shows,
     * and the kick-off is a pass to the player alongside, on any key from the human's side or
     * after a pause from the computer's.
     */
    private static void kickOff() {
        if (modeStep == 0 && previousPhase == 0 && modeTimer > 40 && !replayDone) {
            // After the celebration the replay viewer shows the goal; it comes back with replayDone.
            GameCanvas.setGameState(2);
            GameCanvas.setMenuState(51);
            return;
        }
        if (modeStep == 0 && (previousPhase != 0 || modeTimer > 40)) {
            modeStep = 1;
        }
        if (modeStep == 1 && (inPlace() || modeTimer > 120)) {
            settle();
            modeStep = 2;
        }
        if (modeStep == 2) {
            modeStep = 3;
            if (humanTakes()) {
                Team.select(taker);
            }
        } else if (modeStep == 3 && (humanTakes() ? GameCanvas.anyKeyJustPressed() : modeTimer > (mode == 1 ? 110 : 60))) {
            kick(false);
        }
    }

    /**
     * Throw-ins, goal kicks, corners and free kicks: the whistle, the taker to the ball, then he
     * waits (3) and aims (4). The human's taker aims with the arrows and plays with 5 (pass),
     * # (long ball) or, for a free kick, 0 held and let go (shot); the computer's plays on its own.
     */
    private static void setPiece() {
        if (modeStep == 0 && modeTimer > 12) {
            modeStep = 1;
        }
        if (modeStep == 1 && (inPlace() || modeTimer > 110)) {
            settle();
            modeStep = 2;
        }
        if (modeStep == 2) {
            modeStep = 3;
            if (humanTakes()) {
                Team.select(taker);
                opActive = mode == 7;
            }
            modeTimer = Math.max(modeTimer, 200);
        } else if (modeStep == 3 || modeStep == 4) {
            if (!humanTakes()) {
                if (modeTimer > 215) {
                    modeStep = 4;
                }
                if (modeTimer > 225) {
                    kick(mode == 5 || mode == 4);
                }
                return;
            }
            for (int d = 0; d < 8; d++) {
                if (GameCanvas.isKeyHeld(1 << d)) {
                    taker.direction = (d + 1) % 8;
                    modeStep = 4;
                }
            }
            Unit.carrier = taker;
            if (mode == 7 && GameCanvas.isKeyHeld(1024)) {
                modeStep = 4;
                Unit.stateCode = 3;
                taker.actionState.kind = 4;
                if (Unit.shotPower < 12 && (modeTimer & 1) == 0) {
                    Unit.shotPower++;
                }
            } else if (mode == 7 && Unit.stateCode == 3 && GameCanvas.isKeyJustReleased(1024)) {
                play();
                taker.shoot(Unit.rangeMin + (Unit.rangeMax - Unit.rangeMin) * GameCanvas.barOffset / 67, Unit.shotPower);
            } else if (GameCanvas.isKeyJustPressed(256)) {
                kickToward(taker.mateToward(modeStep == 4 ? taker.direction : -1, false), false);
            } else if (GameCanvas.isKeyJustPressed(512)) {
                kickToward(taker.mateToward(-1, true), true);
            }
        }
    }

    /** The computer's restart, or the first pass of a kick-off, to the player alongside. */
    private static void kick(boolean longBall) {
        kickToward(mode == 1 || mode == 2 ? teams[eventSide].players[10] : taker.mateToward(-1, longBall), longBall);
    }

    private static void kickToward(Unit mate, boolean longBall) {
        int from = mode;
        play();
        Unit.carrier = taker;
        taker.pass(mate, longBall || from == 3);
        if (from != 6 && from != 7) {
            // No offside from a kick-off, a throw-in, a goal kick or a corner.
            for (int i = 0; i < Entity.entityCount; i++) {
                if (Entity.entities[i].kind == 0) {
                    ((Unit) Entity.entities[i]).clearOffside();
                }
            }
        }
    }

    /** The restart is taken: open play again. */
    private static void play() {
        previousPhase = mode;
        mode = 0;
        modeStep = 0;
        opActive = false;
    }

    /**
     * A penalty, in a match or in the shoot-out (period 99), where every kick is at the +x goal:
     * the kicker at the spot and the keeper on his line. The human's kicker chooses his aim with
     * the arrows and shoots with 0; the human's keeper chooses his dive with the arrows; the
     * computer chooses for its player. The shot beats the keeper unless he dives the kicker's way,
     * which saves three times in four; one down the middle goes in two times in three.
     */
    private static void penalty() {
        Unit kicker = taker;
        Unit keeper = teams[1 - eventSide].keeper;
        int end = restartX > 0 ? 1 : -1;
        boolean shootOut = GameCanvas.matchPeriod == 99;
        if (modeStep == 0) {
            place(keeper, end * (Entity.LENGTH - 600), 0);
            if (modeTimer > 12) {
                modeStep = 1;
            }
        }
        if (modeStep == 1 && (shootOut || inPlace() || modeTimer > 110)) {
            settle();
            Entity.placeBall(end * Entity.PENALTY_SPOT, 0);
            modeStep = 3;
            decideAt = modeTimer + 15;
            kicker.actionState.actionIndex = kicker.team.controlType == 0 ? 1 : 0;
            keeper.actionState.actionIndex = keeper.team.controlType == 0 ? 1 : 0;
            hintShown = false;
            if (kicker.team.controlType == 0) {
                Team.select(kicker);
            } else if (keeper.team.controlType == 0) {
                Team.select(keeper);
            }
            if (keeper.team.controlType != 0) {
                keeperDive = GameCanvas.randomRange(0, 1) == 0 ? -1 : 1;
                keeper.actionState.isLocked = true;
            }
        }
        if (modeStep == 3) {
            if (keeper.team.controlType == 0 && (GameCanvas.isKeyJustPressed(64 | 128 | 32) || GameCanvas.isKeyJustPressed(4 | 2 | 8))) {
                keeperDive = GameCanvas.isKeyJustPressed(64 | 128 | 32) ? -1 : 1;
                keeper.actionState.isLocked = true;
                keeper.actionState.actionIndex = 0;
            }
            if (kicker.team.controlType == 0) {
                if (GameCanvas.isKeyJustPressed(64 | 128 | 32)) {
                    penaltyAim = -1;
                } else if (GameCanvas.isKeyJustPressed(1 | 16)) {
                    penaltyAim = 0;
                } else if (GameCanvas.isKeyJustPressed(4 | 2 | 8)) {
                    penaltyAim = 1;
                }
                kicker.actionState.actionIndex = penaltyAim == -2 ? 1 : 0;
                hintShown = penaltyAim != -2;
                if (penaltyAim != -2 && GameCanvas.isKeyJustPressed(1024)) {
                    shootPenalty(kicker, keeper, end);
                }
            } else if (modeTimer > decideAt && keeper.actionState.isLocked) {
                penaltyAim = GameCanvas.randomRange(-1, 1);
                shootPenalty(kicker, keeper, end);
            }
        } else if (modeStep == 7) {
            Entity ball = Entity.ball;
            if (Math.abs(ball.posX) >= Entity.LENGTH - 900 || modeTimer > 40) {
                if (shootOut) {
                    shootOutKick(penaltyScored);
                } else if (penaltyScored) {
                    goal(eventSide);
                } else {
                    GameCanvas.incrementCounter(1 - eventSide, 3);
                    play();
                    Entity.placeBall(keeper.posX, keeper.posY);
                    keeper.snapToPosition(false);
                    Unit.carrier = keeper;
                    Unit.carrierTicks = 0;
                    ball.lastTouch = keeper;
                    setActive(1 - eventSide);
                }
            }
        }
    }

    private static void shootPenalty(Unit kicker, Unit keeper, int end) {
        int aim = penaltyAim;
        penaltyScored = aim == 0 ? GameCanvas.randomRange(0, 2) != 0 : keeperDive != aim || GameCanvas.randomRange(0, 3) == 0;
        int y = aim * (Entity.GOAL_WIDTH - 2500);
        Unit.carrier = kicker;
        kicker.shootAt(end, penaltyScored ? y : keeper.posY + keeperDive * 3000, 8);
        keeper.targetY = keeperDive * (Entity.GOAL_WIDTH - 1500);
        lastKicker = kicker;
        Unit.lastTurn = Unit.currentTurn;
        modeStep = 7;
        modeTimer = 0;
    }

    /**
     * A shoot-out kick is over: it goes on the tally and a goal on the score. The sides take turns;
     * after five kicks each, or as soon as one side cannot be caught, the leader has won, and while
     * they are level after five each, every further round decides.
     */
    private static void shootOutKick(boolean scored) {
        int side = eventSide;
        shotHit[shotCount % 10] = scored;
        shotCount++;
        shootOutKicks[side]++;
        if (scored) {
            shootOutGoals[side]++;
            teams[side].score++;
            teams[side].loggedEvents++;
            GameCanvas.pushAction(side);
        }
        if (side == 1) {
            roundCount++;
        }
        if (shootOutOver()) {
            startEvent(9, side, 0, 0);
            GameCanvas.eventTextId = 140;
            return;
        }
        kickoffSide = 1 - side;
        startEvent(8, kickoffSide, 1592 * 64, 16 * 64);
    }

    private static boolean shootOutOver() {
        int home = shootOutGoals[0];
        int away = shootOutGoals[1];
        int homeKicks = shootOutKicks[0];
        int awayKicks = shootOutKicks[1];
        if (homeKicks <= 5 && awayKicks <= 5 && (home + 5 - homeKicks < away || away + 5 - awayKicks < home)) {
            return true;
        }
        return homeKicks == awayKicks && homeKicks >= 5 && home != away;
    }

    /** The teams walk on; the right soft key skips to the kick-off. */
    private static void walkOn() {
        if (modeTimer == 30 || modeTimer == 55 || modeTimer == 80) {
            mode++;
            if (mode == 103) {
                lineUp(true);
            }
        }
        if (modeTimer > 100 || GameCanvas.isKeyJustPressed(4096)) {
            startEvent(1, kickoffSide, 0, 60 * 64);
            settle();
            modeStep = 0;
        }
    }
}
