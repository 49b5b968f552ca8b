/*
 * Throws two fireballs, one standing and one mid-jump, checking that each throw costs a key and
 * that the first fireball bounces and leaves play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 7 or 9 throws a fireball, standing or jumping, which bounces once and is gone. */
public class ThrowTest {

    /**
     * Counts the six fireball slots whose flag bit 1 is set, the ones in flight.
     */
    static int flying() {
        int n = 0;
        for (int i = 0; i < 6; i++) {
            if ((GameScreen2.fireballs[i].flags & 1) != 0) n++;
        }
        return n;
    }

    @Test
    public void throwStandingAndJumping() {
        Phone.start();
        Phone.startGame();
        Phone.freezeEnemies();
        Phone.press(Phone.KEY7);
        Phone.waitFor("a fireball", () -> flying() == 1);
        assertEquals(4, GameScreen2.keys);
        Phone.waitFor("its bounce", () -> (GameScreen2.fireballs[0].flags & 0x80) != 0);
        Phone.waitFor("the fireball gone", () -> flying() == 0);
        assertTrue("it flew", GameScreen2.fireballs[0].x != GameScreen2.player.x);

        Phone.waitStanding();
        GameScreen2.player.facingLeft = false;
        MainMidlet.engine.keyPressed(Phone.KEY5);
        // Facing right and holding 5 starts the straight-up jump, seen as action 4; only then is 5
        // released so that 7 acts in the air.
        Phone.waitFor("the jump", () -> Phone.action(GameScreen2.player) == 4);
        MainMidlet.engine.keyReleased(Phone.KEY5);
        Phone.press(Phone.KEY7);
        Phone.waitFor("a fireball thrown in the air", () -> flying() == 1);
        assertEquals(3, GameScreen2.keys);
    }
}
