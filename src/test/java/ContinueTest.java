/*
 * Plays stage 0 with the cheat keys on and skips to stage 1 with '*'. It then quits to the title
 * through the pause menu and checks that the main menu opens on CONTINUE, and that confirming it
 * plays stage 1 again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** CONTINUE starts the saved stage with 3 lives, and is preselected when a save exists. */
public class ContinueTest {

    @Test
    public void continueTheSavedStage() {
        Phone.start();
        Phone.startGame();
        Phone.cheatKeys();
        Phone.press(Phone.STAR);
        Phone.waitFor("stage 1", () -> GameScreen2.stage == 1);
        Phone.waitPlay();
        // Dropping lives to 1 before quitting makes the final check of 3 show that CONTINUE gives
        // fresh lives and does not carry the last count.
        GameScreen2.lives = 1;
        Phone.press(Phone.SOFT);
        Phone.choose(2);
        Phone.waitTitle();
        assertEquals("CONTINUE preselected", 1, GameScreen2.menuSelection);

        // The first FIRE leaves the title for the main menu, and the second confirms the
        // preselected row 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitPlay();
        assertEquals(1, GameScreen2.stage);
        assertEquals(3, GameScreen2.lives);
    }
}
