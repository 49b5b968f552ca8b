import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touching an enemy costs energy and blinks the player; a stomp stuns (not the flag-8 enemy);
 * fireballs stun, then kill (the flag-0x40 enemy sends them back); the aiming enemy's shots fly and
 * end.
 */
public class EnemyTest {

    /** Jumps straight up and keeps the enemy under the player as it comes down. */
    static void jumpOnto(GameObject enemy, int energy) {
        Phone.waitStanding();
        Phone.place(GameScreen2.player, 19, 5);
        Phone.press(Phone.KEY5);
        // Flag 1 puts the enemy into play, since freezeEnemies took it out.
        enemy.flags |= 1;
        Phone.waitFor("the fall onto the enemy", () -> {
            // While the player falls, the enemy is kept under the player's column. x >> 7 gives
            // pixels, and / 22 gives the tile.
            if (GameScreen2.player.velY > 0) Phone.place(enemy, (GameScreen2.player.x >> 7) / 22, 5);
            // Ends on a stomp (action 10) or on a hit that took energy, as the flag-8 enemy gives.
            return Phone.action(enemy) == 10 || GameScreen2.energy < energy;
        });
    }

    /** Puts the player at the column and the enemy two tiles ahead, and throws. */
    static void throwAt(GameObject enemy, int column) {
        // out of the player's reach until it is ready; a patrol that walks away from the fireball
        // meets it once
        Phone.place(enemy, column + 6, 5);
        enemy.flags |= 1;
        // Waits until the enemy is out of the stun (10) and kill (11) actions and faces right, so
        // the fireball meets it.
        Phone.waitFor("the enemy ready", () -> Phone.action(enemy) < 9 && !enemy.facingLeft);
        Phone.waitStanding();
        Phone.place(GameScreen2.player, column, 5);
        GameScreen2.player.facingLeft = false;
        // The enemy is moved two tiles ahead only now, so it cannot touch the player while getting
        // ready.
        Phone.place(enemy, column + 2, 5);
        Phone.press(Phone.KEY7);
    }

    @Test
    public void enemies() {
        Phone.start();
        Phone.startGame();
        Phone.freezeEnemies();
        // These four types must all be live on stage 0, or find returns null.
        GameObject wanderer = Phone.find(10), chaser = Phone.find(8), patrol = Phone.find(9), aimer = Phone.find(11);

        Phone.place(wanderer, 18, 5);
        wanderer.flags |= 1;
        Phone.waitFor("the touch", () -> GameScreen2.energy == 4);
        // The touch starts the invulnerability timer, and the blink clears flag 0x10 while it
        // runs.
        assertTrue(GameScreen2.invulnTimer > 0);
        Phone.waitFor("the blink", () -> (GameScreen2.player.flags & 0x10) == 0);
        // Taken out of play before the blink ends, so it cannot touch the player again.
        wanderer.flags &= ~1;
        Phone.waitFor("the blink's end", () -> GameScreen2.invulnTimer == 0);

        jumpOnto(wanderer, 4);
        assertEquals("stomped", 10, Phone.action(wanderer));
        // params[3] counts the hits left: a stomp takes one of two.
        assertEquals("one hit left", 1, wanderer.params[3]);
        assertEquals(4, GameScreen2.energy);
        wanderer.flags &= ~1;

        jumpOnto(chaser, 4);
        assertEquals("the flag-8 enemy hurts instead", 3, GameScreen2.energy);
        assertEquals(2, chaser.params[3]);
        chaser.flags &= ~1;
        Phone.waitFor("the blink's end", () -> GameScreen2.invulnTimer == 0);

        // With one hit left after the stomp, the fireball ends the wanderer.
        throwAt(wanderer, 19);
        Phone.waitFor("killed by the second hit", () -> Phone.action(wanderer) == 11);
        Phone.waitFor("gone", () -> (wanderer.flags & 1) == 0);
        throwAt(patrol, 33);
        // The patrol turns the fireball: flag 0x40 is set and it flies left.
        Phone.waitFor("the fireball sent back", () -> (GameScreen2.fireballs[0].flags & 0x40) != 0 && GameScreen2.fireballs[0].facingLeft);
        assertEquals("not hurt", 2, patrol.params[3]);
        patrol.flags &= ~1;

        Phone.place(aimer, 30, 5);
        aimer.flags |= 1;
        // Action 7 is the aimer's shot, as aimStep's 7 shows. It is set twice for two shots of
        // type 12.
        aimer.setAction(7, true);
        Phone.waitFor("a shot", () -> Phone.find(12) != null);
        aimer.setAction(7, true);
        // Gives the second shot time to spawn before waiting for none.
        Phone.sleep(500);
        Phone.waitFor("both shots ended", () -> Phone.find(12) == null);
        assertNull(Phone.find(12));
        assertFalse(GameScreen.paused);
    }
}
