/*
 * The match: both teams, the event mode that drawHud reads and the state of play.
 */
final class GameState {
    static Team homeTeam;
    static Team awayTeam;
    static Team[] teams;
    static Team activeSide;
    static int activeTeam;
    static int mode;
    static int modeStep;
    static int modeTimer;
    static int previousPhase;
    static int playerSide;
    static int kickoffSide;
    static int direction;
    static boolean paused;
    static long resumeTick;
    static int stepCounter;
    static int markerValue;
    static int iconId;
    static boolean hintShown;
    static boolean opActive;
    static boolean replayDone;
    static int shotCount;
    static boolean[] shotHit;
    static int roundCount;
    static int selectedIndex;
    static int opponentLevel;
    static Unit ballHolder;
    static Unit lastUnit;
    static Entity selectedEntity;
    static Unit currentPlay;
    static Unit lastPlay;

    static {
        homeTeam = new Team();
        awayTeam = new Team();
        teams = new Team[]{homeTeam, awayTeam};
    }

    static void startEvent(int event, int side, int x, int y) {
    }

    static void resetPhase() {
    }

    static void checkAutoPause() {
    }

    static boolean isHalted() {
        return false;
    }

    static void update() {
    }
}
