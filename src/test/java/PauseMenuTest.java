/*
 * Opens the pause menu (state 6) with the soft key and turns on the cheat keys with five '#'. FIRE
 * goes back to play (state 4) with the same player object still at column 20, which shows no
 * reload happened. It then toggles free move with 0, skips a stage with '*' and leaves for the
 * title through row 2 of the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The soft key's pause menu: back to the game, the cheat keys, exit to the title. */
public class PauseMenuTest {

    @Test
    public void pauseMenu() {
        Phone.start();
        Phone.startGame();
        Phone.freezeEnemies();
        Phone.place(GameScreen2.player, 20, 5);
        GameObject player = GameScreen2.player;
        Phone.press(Phone.SOFT);
        assertEquals("pause menu", 6, GameScreen2.state);
        for (int i = 0; i < 5; i++) Phone.press(Phone.HASH);
        assertTrue("cheat keys on", GameScreen2.cheatsOn);
        Phone.press(Phone.FIRE);
        assertEquals("back to the game", 4, GameScreen2.state);
        // assertSame compares references, so a reloaded level with a new player object would fail
        // here.
        assertSame("no reload", player, GameScreen2.player);
        assertEquals(20, (player.x >> 7) / 22);

        Phone.press(Phone.KEY0);
        assertTrue("free move", GameScreen2.freeMove);
        Phone.press(Phone.KEY0);
        Phone.press(Phone.STAR);
        Phone.waitFor("the next stage", () -> GameScreen2.stage == 1);
        Phone.waitPlay();

        Phone.press(Phone.SOFT);
        Phone.choose(2);
        Phone.waitTitle();
        // With state 4 marked uninitialised, entering play again loads the level anew.
        assertFalse("the level reloads next time", GameScreen2.stateInitialized[4]);
    }
}
