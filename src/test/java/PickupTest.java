import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Walking into a pickup: key, energy, full energy, quest item, life up, checkpoint. */
public class PickupTest {

    /** Walks the player onto the pickup and waits for it to leave play. */
    static void collect(int type, int column, int row) {
        GameObject pickup = Phone.find(type);
        Phone.place(GameScreen2.player, column, row);
        Phone.waitFor("pickup " + type + " taken", () -> (pickup.flags & 1) == 0);
        // Taking a pickup also clears its type to 0.
        assertEquals("out of play", 0, pickup.flags >>> 24);
    }

    @Test
    public void pickups() {
        Phone.start();
        Phone.startGame();
        Phone.freezeEnemies();
        GameObject checkpoint = Phone.find(22);
        collect(16, 9, 5);
        assertEquals("key", 6, GameScreen2.keys);
        // Kept below the cap of 5, so the energy pickup's +1 shows as 4.
        GameScreen2.energy = 3;
        collect(17, 10, 5);
        assertEquals("energy", 4, GameScreen2.energy);
        // Type 18 fills the energy to 5 and shows a message.
        collect(18, 20, 2);
        assertEquals(5, GameScreen2.energy);
        assertEquals("FULL ENERGY!", GameScreen2.message);
        collect(19, 22, 2);
        assertEquals("quest item", 1, GameScreen2.questDone);
        // Lives start at 3, so the life up makes 4.
        collect(21, 36, 5);
        assertEquals(4, GameScreen2.lives);
        assertEquals("LIFE UP!", GameScreen2.message);
        collect(22, 25, 5);
        // The checkpoint becomes the object the player restarts from.
        assertSame("the player comes back here", checkpoint, GameScreen2.checkpoint);
    }
}
