/*
 * After the key at column 9 raises keys to 6, a fall into the pit at column 30 costs a life. The
 * stage restarts at the checkpoint with the key and the enemies back in play and keys back at 5. A
 * touch at energy 1 costs the second life, and the last fall brings game over (state 7), which
 * FIRE leaves for the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A fall or no energy costs a life and restarts the stage; no lives left is game over. */
public class LoseLifeTest {

    @Test
    public void livesRetriesAndGameOver() {
        Phone.start();
        Phone.startGame();
        Phone.freezeEnemies();
        GameObject key = Phone.find(16), wanderer = Phone.find(10);
        Phone.place(GameScreen2.player, 9, 5);
        Phone.waitFor("the key", () -> GameScreen2.keys == 6);
        Phone.place(GameScreen2.player, 30, 5);
        Phone.waitFor("the fall", () -> "NEVER GIVE UP!!!".equals(GameScreen2.message));
        assertEquals(2, GameScreen2.lives);
        Phone.waitPlay();
        assertEquals("back at the start", GameScreen2.checkpoint.x, GameScreen2.player.x);
        // flags >>> 24 is the object type, so 16 here plus bit 1 set means the key object is back
        // in play.
        assertEquals("the key is back", 16, key.flags >>> 24);
        assertTrue((key.flags & 1) != 0);
        assertTrue("the enemies are back", (wanderer.flags & 1) != 0);
        assertEquals(5, GameScreen2.keys);

        // The restart brought the enemies back, so they are frozen again before the deliberate
        // touch.
        Phone.freezeEnemies();
        GameScreen2.energy = 1;
        Phone.place(wanderer, 18, 5);
        wanderer.flags |= 1;
        Phone.waitFor("no energy", () -> GameScreen2.lives == 1);
        Phone.waitPlay();
        Phone.place(GameScreen2.player, 30, 5);
        // FIRE is sent only once state 7 is initialised and its transition has run out.
        Phone.waitFor("game over", () -> GameScreen2.state == 7 && GameScreen2.stateInitialized[7] && GameScreen2.transitionFrames == 0);
        assertEquals(0, GameScreen2.lives);
        Phone.press(Phone.FIRE);
        Phone.waitTitle();
    }
}
