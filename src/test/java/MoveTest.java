/*
 * Holds keys for fixed times on stage 0 and checks the player's position. Positions are fixed
 * point with 7 fraction bits, so x >> 7 gives pixels and dividing by 22 gives the column. For
 * example, pixel 374 is column 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking with the camera leading, a wall that blocks, jumping, and the ladder both ways. */
public class MoveTest {

    static GameObject player() {
        return GameScreen2.player;
    }

    @Test
    public void walkJumpClimb() {
        Phone.start();
        Phone.startGame();
        Phone.freezeEnemies();
        int x = player().x;
        Phone.hold(Phone.RIGHT, 700);
        assertTrue("walks right", player().x > x);
        Phone.waitStanding();
        // Both x and camX are fixed point, so the shift turns their difference into screen pixels.
        assertTrue("the camera leads: the player left of centre", (player().x - TileMap.camX >> 7) < 88);

        Phone.hold(Phone.LEFT, 2500);
        assertEquals("the wall at column 16 stops the walk at 17", 17, (player().x >> 7) / 22);

        Phone.waitStanding();
        int ground = player().y;
        Phone.press(Phone.KEY5);
        // The jump must rise more than one 22-pixel tile above the ground it left.
        assertTrue("jumps up", player().y < ground - (22 << 7));
        Phone.waitStanding();
        assertEquals("lands", ground, player().y);

        Phone.place(player(), 21, 5);
        Phone.hold(Phone.UP, 1500);
        Phone.waitStanding();
        // The * binds before the <<, so this is row 3's top, 66 pixels, in fixed point: 8448.
        assertEquals("steps off at the ladder's top", 3 * 22 << 7, player().y);
        Phone.hold(Phone.DOWN, 1500);
        Phone.waitStanding();
        assertEquals("steps off at the ladder's foot", ground, player().y);
    }
}
