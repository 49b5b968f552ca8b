/*
 * Starts the phone, picks START GAME and checks stage 0 once play begins: the loaded map, the
 * player at the checkpoint, the counters and a pixel drawn on the background.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** START GAME loads stage 0 with its map, objects, background decorations and HUD. */
public class StartGameTest {

    @Test
    public void startGameLoadsTheTrainingStage() {
        Phone.start();
        Phone.choose(0);
        Phone.waitFor("the loading screen", () -> "TRAINING".equals(TextRenderer.textBuffer.toString()));
        Phone.waitPlay();
        assertEquals(0, GameScreen2.stage);
        assertEquals("map width in cells", 5, TileMap.mapWidth);
        assertNotNull(GameScreen2.player);
        assertEquals("at the start point", GameScreen2.checkpoint.x, GameScreen2.player.x);
        // The generated map's object list holds one questItem and one marble, so each total is 1.
        assertEquals("quest items", 1, GameScreen2.questTotal);
        assertEquals("marbles", 1, GameScreen2.bilyeTotal);
        assertEquals(3, GameScreen2.lives);
        assertEquals(5, GameScreen2.energy);
        assertEquals(5, GameScreen2.keys);
        int[] pixel = new int[1];
        GameScreen2.offscreenImage.getRGB(pixel, 0, 1, 140, 30, 1, 1);
        // The decorations sheet colour 0xF3A5 widens each 4-bit channel by 17: F, 3, A and 5
        // become FF, 33, AA and 55, giving 0xFF33AA55.
        assertEquals("a decoration on the background", 0xFF33AA55, pixel[0]);
    }
}
