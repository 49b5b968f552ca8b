/*
 * Opens the title menu with a key, then steps the selection both ways to check the wrap between
 * the first and last of its five rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title waits for a key, then the main menu's five rows, wrapping both ways. */
public class TitleMenuTest {

    @Test
    public void anyKeyOpensTheMenuWhichWraps() {
        Phone.start();
        assertEquals("no save: START GAME", 0, GameScreen2.menuSelection);
        Phone.press(Phone.KEY0);
        assertFalse("menu open", GameScreen2.titleActive);
        assertEquals(5, GameScreen2.menuItems.length);
        assertEquals("SOUND OFF", GameScreen2.menuItems[2]);
        Phone.press(Phone.UP);
        // From row 0, UP wraps to the last index, 4, and the DOWN that follows wraps back to 0.
        assertEquals("up wraps to EXIT", 4, GameScreen2.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals("down wraps to START GAME", 0, GameScreen2.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen2.menuSelection);
        // State stays 2, so opening and moving through the menu keep the title state.
        assertTrue("still the title", GameScreen2.state == 2);
    }
}
