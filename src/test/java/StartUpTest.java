import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Logo, loading, sound prompt, intro, "press 5" and the main menu; the save on first start. */
public class StartUpTest {
    @Test
    public void bootsThroughThePromptAndIntroToTheMainMenuAndKeepsTheSave() throws Exception {
        Phone.start();
        Phone.waitFor("the sound prompt", 30000, () -> GameCanvas.gameState == 9);
        Phone.sleep(300);
        // The prompt is white text on black.
        assertTrue(Phone.count(Phone.screen(), 60, 100, 120, 50, 0xFFFFFF) > 50);
        // The cursor starts on "Нет"; up or down moves it to "Да".
        assertEquals(1, Phone.field("menuIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.field("menuIndex"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the intro", 5000, () -> GameCanvas.gameState == 13);
        assertEquals(Boolean.TRUE, Phone.field("soundOn"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the splash", 5000, () -> GameCanvas.gameState == 8);
        Phone.sleep(1200);
        Phone.press('5');
        Phone.waitFor("the main menu", 5000, () -> GameCanvas.gameState == 2 && GameCanvas.menuState == 101);

        // The first start made gc2007 with its 273-byte record; a later start reads it back.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(GameMIDlet.midlet));
        RecordStore store = RecordStore.openRecordStore("gc2007", false);
        byte[] record = store.getRecord(1);
        assertEquals(273, record.length);
        record[216] = 7;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        GameCanvas.setGameState(1);
        Phone.waitFor("the boot load", 10000, () -> GameCanvas.gameState == 5);
        assertEquals(7, GameCanvas.matchesPlayed);
    }
}
