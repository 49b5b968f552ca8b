/*
 * Walks the player onto a marble, a sign and two quest givers on stage 0, with the enemies frozen,
 * and reads each dialog to its end while counting the pages. The first giver hands over its reward
 * at once and leaves. The second gives no reward until the quest item at column 22, row 2 has been
 * taken, and only then gives its reward and leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A marble, a sign and the quest givers open the dialog; confirm turns its pages. */
public class DialogTest {

    /** Reads the open dialog to its end, page by page; returns the pages. */
    static int read() {
        // A non-zero trackOffset marks an open text track, and the speaker's portrait is expected
        // in pending slot 3.
        Phone.waitFor("a dialog", () -> GameScreen2.trackOffset != 0);
        assertNotNull("portrait", SpriteSheet.pendingPool[3]);
        return Phone.readPages();
    }

    /**
     * Passing a null array makes collectObjects only count the live objects of type 21, the pickup
     * that PickupTest sees raise the lives.
     */
    static int lifeUps() {
        return SpritePool.collectObjects(null, 21, 21);
    }

    @Test
    public void dialogs() {
        Phone.start();
        Phone.startGame();
        Phone.freezeEnemies();
        Phone.place(GameScreen2.player, 14, 5);
        assertEquals("marble", 1, read());
        assertEquals(1, GameScreen2.bilyeCount);

        Phone.place(GameScreen2.player, 12, 5);
        assertEquals("sign", 1, read());

        // The count taken before the dialog lets the wait below spot a reward that arrives as a
        // new type-21 object; lives reaching 4 covers a reward already collected.
        int rewards = lifeUps();
        GameObject giverA = Phone.find(56);
        Phone.place(GameScreen2.player, 26, 5);
        assertEquals("quest", 2, read());
        Phone.waitFor("the reward before the quest", () -> lifeUps() > rewards || GameScreen2.lives == 4);
        // Bit 1 of flags is the in-play bit that freezeEnemies and the pickups clear, so 0 means
        // the giver has left.
        assertEquals("the giver leaves", 0, giverA.flags & 1);

        GameObject giverB = Phone.find(57);
        Phone.place(GameScreen2.player, 38, 5);
        assertEquals("quest", 2, read());
        assertNull("no reward before the quest", GameScreen2.rewardGiver);
        assertTrue((giverB.flags & 1) != 0);
        // Stepping two columns away from the giver is what makes it release the player.
        Phone.place(GameScreen2.player, 36, 5);
        Phone.waitFor("the giver let go", () -> GameScreen2.questGiver == null);
        GameObject quest = Phone.find(19);
        Phone.place(GameScreen2.player, 22, 2);
        Phone.waitFor("the quest item", () -> (quest.flags & 1) == 0);
        Phone.place(GameScreen2.player, 38, 5);
        assertEquals("finish", 2, read());
        Phone.waitFor("the reward after the quest", () -> (giverB.flags & 1) == 0);
    }
}
