import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A friendly's home and away teams picked on the 8x4 grid (Back undoes a pick), the kits cycled
 * and recoloured for the chosen teams, the stadium and conditions set, and OK starts the match
 * loader of a match between the teams picked.
 */
public class FriendlySetupTest {
    @Test
    public void picksTeamsKitsAndStadiumThenLoadsTheMatch() throws IOException {
        Phone.startToMainMenu(false);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(103, GameCanvas.menuState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(5, GameCanvas.cursorValue);
        Phone.press(Phone.FIRE);
        assertEquals(5, ((int[]) Phone.field("matchTeams"))[0]);
        assertEquals(1, Phone.field("pickIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.field("pickIndex"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(117, GameCanvas.menuState);
        assertEquals(8, ((int[]) Phone.field("matchTeams"))[0]);
        assertEquals(4, ((int[]) Phone.field("matchTeams"))[1]);

        // The kit icons take the shirt colour of the kits shown: 8's home kit and 4's away kit,
        // then the other way round.
        Phone.sleep(200);
        assertEquals(16, Phone.field("clothingIndexA"));
        assertEquals(9, Phone.field("clothingIndexB"));
        assertEquals(shirt(16), Phone.screen()[222 * 240 + 67] & 0xFFFFFF);
        assertEquals(shirt(9), Phone.screen()[222 * 240 + 173] & 0xFFFFFF);
        Phone.press(Phone.RIGHT);
        Phone.sleep(200);
        assertEquals(17, Phone.field("clothingIndexA"));
        assertEquals(8, Phone.field("clothingIndexB"));
        assertEquals(shirt(17), Phone.screen()[222 * 240 + 67] & 0xFFFFFF);
        assertEquals(shirt(8), Phone.screen()[222 * 240 + 173] & 0xFFFFFF);

        Phone.press(Phone.FIRE);
        assertEquals(118, GameCanvas.menuState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.pitchIndex);
        assertEquals(1, GameCanvas.currentRegion);
        Phone.press(Phone.FIRE);
        assertEquals(6, GameCanvas.gameState);

        // The match is between the two teams picked, with their names and their levels in /db.bin.
        Phone.waitFor("the match", 20000, () -> GameCanvas.gameState == 4);
        String[] names = (String[]) Phone.field("labelTexts");
        assertEquals(LocalizedStrings.countryNames[8], names[0]);
        assertEquals(LocalizedStrings.countryNames[4], names[1]);
        assertEquals(4, GameState.homeTeam.level);
        assertEquals(4, GameState.awayTeam.level);
    }

    /** Colour 1, the shirt, of the kit's palette in /CLTH. */
    private static int shirt(int kit) throws IOException {
        DataInputStream in = new DataInputStream(FriendlySetupTest.class.getResourceAsStream("/CLTH"));
        in.skipBytes(4);
        int colors = in.readUnsignedByte();
        in.skipBytes(1 + (kit * colors + 1) * 4);
        return in.readInt() & 0xFFFFFF;
    }
}
