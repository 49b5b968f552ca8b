/*
 * Checks on stage 0 that UP at a door gives KEY NOT FOUND! before the switch is touched. Touching
 * the switch at column 11 shows KEY! and sets bit 0x80 on both type-32 doors. UP at the door at
 * column 23, row 2 then carries the player to the other door's position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A shut door; the switch opens both doors; UP at one carries the player to the other. */
public class DoorTest {

    @Test
    public void switchOpensDoorsWhichLeadToEachOther() {
        Phone.start();
        Phone.startGame();
        Phone.freezeEnemies();
        // The first type-32 object in the live slots is the destination that the door at column 23
        // leads to.
        GameObject doorB = Phone.find(32);
        Phone.place(GameScreen2.player, 6, 5);
        Phone.waitStanding();
        Phone.press(Phone.UP);
        assertEquals("KEY NOT FOUND!", GameScreen2.message);

        Phone.place(GameScreen2.player, 11, 5);
        Phone.waitFor("the switch", () -> "KEY!".equals(GameScreen2.message));
        GameObject[] doors = new GameObject[2];
        assertEquals(2, SpritePool.collectObjects(doors, 32, 32));
        // ANDing the two flag words keeps 0x80 only when both doors have it.
        assertTrue("open", (doors[0].flags & doors[1].flags & 0x80) != 0);

        Phone.place(GameScreen2.player, 23, 2);
        Phone.waitStanding();
        Phone.press(Phone.UP);
        // Action 2 is standing, as waitStanding uses it, so the door's trip is over.
        Phone.waitFor("the door's end", () -> Phone.action(GameScreen2.player) == 2);
        assertEquals("at the other door", doorB.x, GameScreen2.player.x);
        assertEquals(doorB.y, GameScreen2.player.y);
    }
}
