/*
 * Skips stage after stage with the cheat key '*' until the ending state 8 shows text, then checks
 * the ending picture's width and its two pages, and expects the title to follow.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clearing stage 11 shows the ending's picture and pages, then the title. */
public class EndingTest {

    @Test
    public void endingAfterTheLastStage() {
        Phone.start();
        Phone.startGame();
        Phone.cheatKeys();
        // After each press the stage number equals the loop counter. The twelfth press clears
        // stage 11, and no stage loads after it, so waitPlay is skipped.
        for (int stage = 1; stage <= 12; stage++) {
            Phone.press(Phone.STAR);
            // The copy exists because a lambda may capture only an effectively final local.
            int next = stage;
            Phone.waitFor("stage " + next + " cleared", () -> GameScreen2.stage == next);
            if (stage < 12) Phone.waitPlay();
        }
        Phone.waitFor("the ending", () -> GameScreen2.state == 8 && GameScreen2.trackOffset != 0);
        assertEquals("ending picture", 176, SpriteSheet.pendingPool[0].width);
        assertEquals(2, Phone.readPages());
        Phone.waitTitle();
    }
}
