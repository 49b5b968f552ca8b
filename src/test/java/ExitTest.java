import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** EXIT in the main menu stops the sounds and ends the game loop and the MIDlet. */
public class ExitTest {

    @Test
    public void exitStopsSoundsAndTheLoop() throws Exception {
        Phone.start();
        // Kept before the exit, which sets gameThread to null.
        Thread loop = GameScreen.gameThread;
        Phone.choose(2);
        // Row 2 turns the sound on, so the exit has music to stop; row 4 then exits.
        Phone.choose(4);
        loop.join(5000);
        assertFalse("loop ended", loop.isAlive());
        assertFalse("music stopped", GameData.sounds[GameData.lastSound].playing);
        assertNull(GameScreen.gameThread);
    }
}
