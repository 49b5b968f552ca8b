/*
 * Suspends the app, sends a key that must not act, then resumes and checks that the same engine
 * and game thread carry on.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** pauseApp stops play until startApp, which goes on with the same engine and thread. */
public class SuspendTest {

    @Test
    public void pauseThenResumeWithoutASecondEngine() {
        Phone.start();
        GameScreen2 engine = MainMidlet.engine;
        Thread thread = GameScreen.gameThread;
        GameScreen.midlet.pauseApp();
        Phone.press(Phone.FIRE);
        // 300 ms gives the game thread time to act on FIRE if the pause did not hold, so a title
        // still showing proves the key waited.
        Phone.sleep(300);
        assertTrue("the key waits while suspended", GameScreen2.titleActive);
        GameScreen.midlet.startApp();
        Phone.waitFor("the menu", () -> !GameScreen2.titleActive);
        assertSame(engine, MainMidlet.engine);
        assertSame(thread, GameScreen.gameThread);
        assertTrue(thread.isAlive());
        assertFalse(GameScreen.paused);
    }
}
