import static org.junit.Assert.assertEquals;

/** Steps of a cup that the rule tests share. */
final class Cup {
    private Cup() {
    }

    /** From the start, a new cup with team 4 (group 1), up to its first group tables. */
    static void start() {
        Phone.startToMainMenu(false);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the group tables", 3000, () -> GameCanvas.menuState == 114);
    }

    /** The player's match of this round ends home:away, its post-match screen is confirmed and then the round's results. */
    static void record(int home, int away) {
        Phone.pause();
        GameState.homeTeam.score = home;
        GameState.awayTeam.score = away;
        GameCanvas.setMenuState(106);
        Phone.resume();
        Phone.press(Phone.FIRE);
        assertEquals(115, GameCanvas.menuState);
    }
}
