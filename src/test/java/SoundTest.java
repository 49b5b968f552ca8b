/*
 * Opens the main menu from the title and confirms row 2, SOUND, after which the setting is on and
 * the title music plays. FIRE turns it off and stops the music. After each change the stored
 * record is read back to check the saved value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SOUND toggles the title music and is saved in record 2 of the store "Nor". */
public class SoundTest {

    @Test
    public void soundTogglesPlaysAndIsSaved() {
        Phone.start();
        Phone.choose(2);
        assertEquals("on", 1, GameScreen.settings[0]);
        assertEquals("SOUND ON", GameScreen2.menuItems[2]);
        assertTrue("music plays", GameData.sounds[GameData.lastSound].playing);
        // Overwriting the in-memory value before loadSettings proves the value read back comes
        // from the record store.
        GameScreen.settings[0] = 0;
        GameScreen.loadSettings();
        assertEquals("saved on", 1, GameScreen.settings[0]);

        Phone.press(Phone.FIRE);
        assertEquals("off", 0, GameScreen.settings[0]);
        assertFalse("music stops", GameData.sounds[GameData.lastSound].playing);
        // Forcing the value to 1 first means the 0 read back can only come from the stored record.
        GameScreen.settings[0] = 1;
        GameScreen.loadSettings();
        assertEquals("saved off", 0, GameScreen.settings[0]);
    }
}
