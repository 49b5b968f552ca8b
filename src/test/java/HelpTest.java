import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** HELP shows the help picture and its paged text; its end returns to the title. */
public class HelpTest {

    @Test
    public void helpPagesThenTitle() {
        Phone.start();
        Phone.choose(3);
        // State 3 is help. A non-zero offset means its text track has opened.
        Phone.waitFor("the help text", () -> GameScreen2.state == 3 && GameScreen2.trackOffset != 0);
        assertEquals("three pages", 3, Phone.readPages());
        Phone.waitTitle();
    }
}
