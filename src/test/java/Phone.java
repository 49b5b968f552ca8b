import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode in this JVM (one MIDlet per JVM:
 * the game keeps its state in statics), presses its keys and waits for its state.
 */
public class Phone {

    // key codes: MicroEmulator's game actions, the soft key and the keypad
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
    /**
     * Keypad keys report their character codes.
     */
    public static final int KEY1 = '1', KEY3 = '3', KEY5 = '5', KEY7 = '7', KEY0 = '0', STAR = '*', HASH = '#';

    /** Starts the MIDlet and waits for the title's PRESS ANY KEY. */
    public static void start() {
        boot();
        waitTitle();
    }

    public static void waitTitle() {
        // State 2 is the title. titleActive with no transition frames left means PRESS ANY KEY is
        // showing.
        waitFor("the title", () -> GameScreen2.state == 2 && GameScreen2.titleActive && GameScreen2.transitionFrames == 0);
    }

    public static void boot() {
        // The system class loader lets the tests read the game's statics directly. The memory
        // record store keeps saves only for this JVM.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MainMidlet" });
    }

    /** From the title, opens the main menu and confirms the given row. */
    public static void choose(int row) {
        // From the title, the first FIRE opens the menu; otherwise the menu is already open.
        if (GameScreen2.titleActive) press(FIRE);
        while (GameScreen2.menuSelection != row) press(DOWN);
        press(FIRE);
    }

    /** Starts a game from the title and waits until the stage is in play. */
    public static void startGame() {
        choose(0);
        waitPlay();
    }

    /** Waits for a stage to be loaded or restarted: its zoom-out, then play. */
    public static void waitPlay() {
        // A negative transitionTarget means no state change is pending. Then the zoom-out's frames
        // must run out.
        waitFor("the stage", () -> GameScreen2.state == 4 && GameScreen2.transitionTarget < 0);
        waitFor("play", () -> GameScreen2.transitionFrames == 0);
    }

    /** Reads the open text track to its end, confirming each page once typed; returns the pages. */
    public static int readPages() {
        int pages = 0;
        while (GameScreen2.trackOffset != 0) {
            // Either the page is fully typed, or the track closed by itself.
            waitFor("a page typed", () -> GameScreen2.trackDone || GameScreen2.trackOffset == 0);
            if (GameScreen2.trackOffset == 0) break;
            pages++;
            press(KEY5);
        }
        return pages;
    }

    /** In play: '#' five times in the pause menu turns on the cheat keys; back to the game. */
    public static void cheatKeys() {
        press(SOFT);
        for (int i = 0; i < 5; i++) press(HASH);
        press(FIRE);
    }

    /** The first object of the type among the live slots, or null. */
    public static GameObject find(int type) {
        for (int i = 0; i < SpritePool.liveCount; i++) {
            // The top byte of flags holds the object's type.
            if (SpritePool.objects[i].flags >>> 24 == type) return SpritePool.objects[i];
        }
        return null;
    }

    /** Puts an object at a tile, standing on the tile below it, as the map places it. */
    public static void place(GameObject obj, int tx, int ty) {
        TileMap.placeObject(obj, tx, ty);
        // Also records the new spot as the object's last position.
        GameScreen2.saveLastPosition(obj);
    }

    /** Takes the enemies out of play, so that a test of something else is not hurt by them. */
    public static void freezeEnemies() {
        for (int i = 0; i < SpritePool.liveCount; i++) {
            // Top five bits equal to 1 means types 8 to 15, the enemies. Clearing flag 1 takes
            // each one out of play.
            if (SpritePool.objects[i].flags >>> 27 == 1) SpritePool.objects[i].flags &= ~1;
        }
    }

    /** Stops the game loop's ticks (as a phone's pauseApp does), for a test to set or read state. */
    public static void pause() {
        GameScreen.paused = true;
        // Gives a tick already under way time to finish before the test touches state.
        sleep(150);
    }

    public static void resume() {
        GameScreen.paused = false;
    }

    /** The action an object is in: the entry point that setAction or a goto last chose. */
    public static int action(GameObject obj) {
        // Bits 8 to 15 of flags.
        return obj.flags >>> 8 & 0xFF;
    }

    /** Waits for the player to stand still on the ground. */
    public static void waitStanding() {
        // Action 2 together with blockedFlag means standing on the ground.
        waitFor("the player standing", () -> action(GameScreen2.player) == 2 && GameScreen2.blockedFlag);
    }

    public static void press(int code) {
        // The key is held 200 ms, so the game loop sees it for several ticks.
        hold(code, 200);
    }

    public static void hold(int code, int ms) {
        MainMidlet.engine.keyPressed(code);
        sleep(ms);
        MainMidlet.engine.keyReleased(code);
        // The gap after release keeps two presses from merging into one.
        sleep(200);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 s, then fails.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(20)) {
            if (condition.getAsBoolean()) return;
        }
        GameObject p = GameScreen2.player;
        // Reports the state and the player's action and pixel position, to show where it stuck.
        fail("timed out waiting for " + what + " (state " + GameScreen2.state
                + (p == null ? ")" : ", player action " + action(p) + " at " + (p.x >> 7) + "," + (p.y >> 7) + ")"));
    }
}
