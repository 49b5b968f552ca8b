/*
 * Boots the MIDlet, starts stage 0 once for the whole class and pauses the game loop. The tests
 * then read and set the game's statics directly, with no tick running between steps. Several tests
 * swap in their own script data, name tables, draw order or random source and put the old ones
 * back, because every test shares the same loaded stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, checked on stage 0 with the game loop stopped: tile kinds,
 * collision, the draw order, the script interpreter and its name lookup, animation, empty text,
 * pickup limits and the save record.
 */
public class RulesTest {

    @BeforeClass
    public static void stage0() {
        Phone.start();
        Phone.startGame();
        // pause sets the flag and then sleeps 150 ms so that the loop can see it.
        Phone.pause();
    }

    /**
     * Off-map columns and rows still give a tile whose flags read 0, as the last two asserts
     * require.
     */
    static int kind(int column, int row) {
        return GameScreen2.tileFlags[TileMap.tileAt(column, row)];
    }

    @Test
    public void tileKinds() {
        assertEquals("floor", 2, kind(0, 6));
        assertEquals("wall", 4, kind(16, 5));
        assertEquals("ladder", 1, kind(21, 5));
        assertEquals("ladder top", 3, kind(21, 3));
        assertEquals("pit", 0, kind(30, 6));
        assertEquals("outside the map", 0, kind(40, 6));
        assertEquals("outside the map", 0, kind(0, -1));
    }

    /**
     * Builds a bare object whose collision size comes only from its sheet's tileW and tileH. The
     * pixel position is shifted into the game's fixed point.
     */
    static GameObject at(int x, int y, int w, int h) {
        GameObject obj = new GameObject();
        obj.sheet = new SpriteSheet();
        obj.sheet.tileW = w;
        obj.sheet.tileH = h;
        obj.x = x << 7;
        obj.y = y << 7;
        return obj;
    }

    /**
     * Horizontally, 13 pixels apart overlaps and 14 does not, because (22 + 20) / 3 is 14 in
     * integer division.
     */
    @Test
    public void collisionUsesTheSheetSizes() {
        GameObject player = at(100, 100, 14, 22);
        assertTrue(GameScreen2.overlaps(player, at(113, 100, 20, 18)));
        assertFalse("beyond (22 + 20) / 3", GameScreen2.overlaps(player, at(114, 100, 20, 18)));
        assertTrue("11 above the player", GameScreen2.overlaps(player, at(100, 89, 20, 18)));
        assertFalse("12 above: 15 is not within the player's width", GameScreen2.overlaps(player, at(100, 88, 20, 18)));
        assertTrue("15 below: within the other's width", GameScreen2.overlaps(player, at(100, 115, 20, 18)));
    }

    /**
     * Order entries hold the slot index plus one, and 0 marks a cleared entry. Removing objects[4]
     * clears the 5 at index 3. Removing objects[6], the last entry 7, trims the cleared entries at
     * indexes 4, 3 and 2, which leaves a length of 2.
     */
    @Test
    public void removeFromTheDrawOrder() {
        byte[] saved = SpritePool.order.clone();
        int length = SpritePool.orderLength;
        byte[] order = { -127, 3, 0, 5, 7 };
        System.arraycopy(order, 0, SpritePool.order, 0, 5);
        SpritePool.orderLength = 5;
        SpritePool.remove(SpritePool.objects[4]);
        assertEquals("a middle entry is cleared", 0, SpritePool.order[3]);
        assertEquals(5, SpritePool.orderLength);
        SpritePool.remove(SpritePool.objects[6]);
        assertEquals("the last one trims the cleared entries", 2, SpritePool.orderLength);
        SpritePool.remove(SpritePool.objects[2]);
        assertEquals("the one before the map marker", 0, SpritePool.order[1]);
        // The stage's real order is restored for the tests that follow.
        System.arraycopy(saved, 0, SpritePool.order, 0, saved.length);
        SpritePool.orderLength = length;
    }

    /** Ends a spawned object as script opcode 19 sub 2 does. */
    static void end(GameObject obj) {
        // The object leaves the draw order before reset.
        SpritePool.remove(obj);
        obj.reset();
    }

    /**
     * Each round creates a shot before ending the previous one, so at most two are alive at once.
     * A length that stays within two of the start shows the cleared entries are reused rather than
     * appended.
     */
    @Test
    public void drawOrderOfSpawnedObjects() {
        int length = SpritePool.orderLength;
        GameObject shot = SpritePool.createObject("FireBall", 0, 0);
        for (int i = 0; i < 200; i++) {
            GameObject next = SpritePool.createObject("FireBall", 0, 0);
            end(shot);
            shot = next;
        }
        assertTrue("overlapping shots reuse the cleared entries", SpritePool.orderLength <= length + 2);
        end(shot);

        // Spawning continues until the last slot, objects[127], is handed out. Ending them all
        // must bring the length back to where it started.
        List<GameObject> spawned = new ArrayList<>();
        while (!spawned.contains(SpritePool.objects[127])) spawned.add(SpritePool.createObject("FireBall", 0, 0));
        for (GameObject obj : spawned) end(obj);
        assertEquals("the 128th slot leaves the order too", length, SpritePool.orderLength);
    }

    /**
     * The names are zero-padded to 16 bytes. "exclam1" must match only the full second entry and
     * not the start of "exclam10", which gives id 1, and a name with no full match gives 0.
     */
    @Test
    public void nameLookup() {
        byte[][] names = GameData.nameTable;
        short[] ids = GameData.idTable;
        GameData.nameTable = new byte[][] { Arrays.copyOf("exclam10".getBytes(), 16), Arrays.copyOf("exclam1".getBytes(), 16) };
        GameData.idTable = new short[] { 10, 1 };
        try {
            assertEquals("a name that begins an earlier one", 1, GameData.lookupIndex("exclam1"));
            assertEquals("unknown", 0, GameData.lookupIndex("exclam"));
        } finally {
            GameData.nameTable = names;
            GameData.idTable = ids;
        }
    }

    /**
     * The frame index sits in the step's high byte. As a short, the word 1 | 129 << 8 is negative,
     * and the test expects frame 129 to come out unsigned rather than as -127.
     */
    @Test
    public void animationFramePast127() {
        short[] data = GameData.scriptData;
        GameObject obj = at(0, 0, 0, 0);
        obj.reset();
        obj.sheet.frames = new byte[130][];
        obj.sheet.frames[129] = new byte[] { 0, 0, 10, 12, 0, 0, 0, 0 };
        GameData.scriptData = new short[] { (short) (1 | 129 << 8) }; // one step: frame 129
        try {
            obj.update();
        } finally {
            GameData.scriptData = data;
        }
        assertEquals(129, obj.packedState >>> 8 & 0xFF);
        // The update copied the frame's third byte, 10, into the sheet's tileW.
        assertEquals(10, obj.sheet.tileW);
    }

    @Test
    public void emptyByteTextDrawsNothing() {
        // A non-empty text is set first, so the 0 length afterwards shows the byte text starting
        // with 0 emptied it.
        TextRenderer.setText("LEVEL CLEAR!");
        TextRenderer.drawBytes(new byte[] { 0 }, 0, 0, 0, 0);
        assertEquals(0, TextRenderer.textLength);
    }

    @Test
    public void interpreter() {
        short[] data = GameData.scriptData;
        // The entry table starts at scriptBase 1: words 4, 20 and 24 are entries 0 to 2. From word
        // 4 the script sets params[3], the type and variables[2]. The jump by variables[2] = 1
        // takes its second target, 16, and skips word 14. The wait at word 16 stops the run with
        // pc on the goto at word 17.
        GameData.scriptData = new short[] { 0, 4, 20, 24,
                13 | 3 << 8, 7, // params[3] = 7
                14, 9, // type 9
                15 | 2 << 8, 1, // variables[2] = 1
                20 | 2 << 8, 14, 16, 0, // jump by variables[2]
                19 | 1 << 8, 0, // (not reached)
                12 | 3 << 8, // wait: two calls pass
                17 | 2 << 8, 0, 0, // goto entry 2
                19 | 1 << 8, 0, 0, 0,
                6 | 4 << 8, // hide
                19 | 1 << 8, 0, 0 };
        GameObject obj = new GameObject();
        obj.reset();
        obj.scriptBase = 1;
        obj.setPcAndRun(0, obj);
        GameData.scriptData = data;
        assertEquals(7, obj.params[3]);
        assertEquals(9, obj.flags >>> 24);
        assertEquals(1, GameData.variables[2]);
        assertEquals("waits", 2, obj.delay);
        assertEquals("at the goto", 17, obj.pc);

        // The new data keeps only the goto at word 17 and entry 2's hide and end at words 24 and
        // 25, with the same entry table. The runs below can therefore only continue from the saved
        // pc.
        GameData.scriptData = new short[] { 0, 4, 20, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                17 | 2 << 8, 0, 0, 0, 0, 0, 0, 6 | 4 << 8, 19 | 1 << 8, 0, 0 };
        obj.execute(obj);
        obj.execute(obj);
        assertEquals("still waiting", 17, obj.pc);
        // The third call is past the wait, so the goto jumps to entry 2, hides the object and ends
        // the script.
        obj.execute(obj);
        GameData.scriptData = data;
        assertEquals("goto records the entry", 2, Phone.action(obj));
        assertTrue("and flags it, having params", (obj.flags & 0x80) != 0);
        assertEquals("hidden", 0, obj.flags & 0x10);
        assertEquals("ended", -1, obj.pc);
    }

    /** Rolls the given value for the enemies' random choices. */
    static void roll(final int value) {
        // The anonymous Random returns the fixed value from every nextInt call. The enemy test
        // puts a fresh Random back when it finishes.
        GameScreen2.random = new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    @Test
    public void eachEnemyKindDecidesItsOwnWay() {
        // The + binds before the >>, so the enemy stands about 23 pixels (3000 / 128) to the right
        // of the player.
        GameObject enemy = at(GameScreen2.player.x + 3000 >> 7, 132, 20, 18);
        enemy.params = new int[] { 0, 0, 0, 2, 0, 40, 0, 0 };
        GameScreen2.tileY = 6;

        GameScreen2.spriteState = 3;
        enemy.flags = 0x80;
        GameScreen2.tileX = 20;
        // With the player on its left, the chaser answers -1, turns left and clears its 0x80 flag.
        assertEquals(-1, GameScreen2.chaseStep(enemy));
        assertTrue("the chaser turns to the player", enemy.facingLeft);
        assertEquals(0, enemy.flags & 0x80);

        enemy.flags = 2;
        enemy.facingLeft = false;
        GameScreen2.tileX = 39;
        GameScreen2.patrolStep(enemy);
        assertEquals("the patrol stops at its bound", 0, enemy.flags & 2);

        GameScreen2.spriteState = 2;
        enemy.flags = 0x80;
        enemy.facingLeft = false;
        // A roll of 120 makes the aimer shoot (action 7) toward the player, and 100 makes it wait.
        // For the wanderer, 100 means wait and 10 means walk (action 3).
        roll(120);
        assertEquals("the aimer shoots", 7, GameScreen2.aimStep(enemy));
        assertTrue("at the player", enemy.facingLeft);
        enemy.flags = 0x80;
        roll(100);
        assertEquals("the aimer waits", -1, GameScreen2.aimStep(enemy));
        enemy.flags = 0x80;
        assertEquals("the wanderer waits", -1, GameScreen2.wanderStep(enemy));
        enemy.flags = 0x80;
        roll(10);
        assertEquals("the wanderer walks", 3, GameScreen2.wanderStep(enemy));
        GameScreen2.random = new Random();
    }

    /**
     * Keys 25, energy 5 and lives 5 are the caps. With the loop paused, the player is put on each
     * pickup and one updateEntity call runs the pickup, which must leave all three counts
     * unchanged.
     */
    @Test
    public void pickupLimits() {
        GameObject player = GameScreen2.player;
        GameScreen2.keys = 25;
        GameScreen2.energy = 5;
        GameScreen2.lives = 5;
        for (int type : new int[] { 16, 17, 21 }) {
            GameObject pickup = Phone.find(type);
            player.x = pickup.x;
            player.y = pickup.y;
            GameScreen2.updateEntity(pickup);
        }
        assertEquals(25, GameScreen2.keys);
        assertEquals(5, GameScreen2.energy);
        assertEquals(5, GameScreen2.lives);
    }

    @Test
    public void saveRecord() {
        // The save keeps the stage, and loading it gives 3 lives whatever count was saved.
        GameScreen2.lives = 1;
        GameScreen2.stage = 7;
        GameScreen2.saveProgress();
        assertEquals("marker", -4, GameScreen.stateBytes[0]);
        GameScreen2.stage = 0;
        assertTrue(GameScreen2.loadProgress());
        assertEquals("stage kept", 7, GameScreen2.stage);
        assertEquals("lives back to 3", 3, GameScreen2.lives);

        // Clearing the marker and writing the record makes the next load fail. After the failed
        // load the stage reads 1.
        GameScreen.stateBytes[0] = 0;
        GameScreen.saveState();
        assertFalse("no marker, no save", GameScreen2.loadProgress());
        assertEquals(1, GameScreen2.stage);
    }
}
