import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Radar, sound, difficulty and match length change in the settings and stay changed. */
public class SettingsTest {
    @Test
    public void settingsChangeAndStayChanged() {
        Phone.startToMainMenu(true);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The press is heard: its click, sound 10, takes the one player. Building a player holds
        // up the frame, and a key pressed and released meanwhile would go unseen, so the next
        // press waits for the frames after it.
        Phone.waitFor("the settings", 3000, () -> GameCanvas.menuState == 120);
        assertEquals(10, Phone.field("currentSound"));
        assertNotNull(Phone.field("musicPlayer"));
        Phone.frames(2);

        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.field("radarEnabled"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.field("soundOn"));
        assertNull(Phone.field("musicPlayer"));
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.field("soundOn"));
        assertNotNull(Phone.field("musicPlayer"));
        Phone.frames(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.field("difficulty"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.field("matchLengthIndex"));

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameCanvas.menuState);
        Phone.press(Phone.FIRE);
        assertEquals(120, GameCanvas.menuState);
        assertEquals(Boolean.FALSE, Phone.field("radarEnabled"));
        assertEquals(1, Phone.field("difficulty"));
        assertEquals(2, Phone.field("matchLengthIndex"));
    }
}
