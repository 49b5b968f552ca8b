/*
 * Boots the MIDlet and follows it from the intro picture through the zoom to the title, checking
 * that the fonts appear only after the intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The phone starts the MIDlet: intro picture, "init" loads the fonts, zoom to the title. */
public class StartTest {

    @Test
    public void introThenFontsThenTitle() {
        Phone.boot();
        Phone.waitFor("the intro", () -> GameScreen2.stateInitialized[1]);
        assertEquals("intro picture", 120, SpriteSheet.pendingPool[0].width);
        assertNull("fonts wait for init", TextRenderer.fontSecondary);
        Phone.waitFor("the zoom to the title", () -> GameScreen2.transitionTarget == 2);
        assertNotNull("font strip from init", TextRenderer.fontSecondary);
        assertNotNull("icon font from init", TextRenderer.fontPrimary);
        Phone.waitTitle();
        // The widths 120 and 176 belong to the generated intro and title images, so pool slot 0
        // has swapped pictures.
        assertEquals("title picture", 176, SpriteSheet.pendingPool[0].width);
    }
}
