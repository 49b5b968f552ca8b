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
    public static final int KEY1 = '1', KEY3 = '3', KEY5 = '5', KEY7 = '7', KEY0 = '0', STAR = '*', HASH = '#';

    /** Starts the MIDlet and waits for the title's PRESS ANY KEY. */
    public static void start() {
        boot();
        waitFor("the title", () -> GameScreen2.state == 2 && GameScreen2.titleActive && GameScreen2.transitionFrames == 0);
    }

    public static void boot() {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MainMidlet" });
    }

    /** From the title, opens the main menu and confirms the given row. */
    public static void choose(int row) {
        if (GameScreen2.titleActive) press(FIRE);
        while (GameScreen2.menuSelection != row) press(DOWN);
        press(FIRE);
    }

    /** Starts a game from the title and waits until the stage is in play. */
    public static void startGame() {
        choose(0);
        waitFor("play", () -> GameScreen2.state == 4 && GameScreen2.transitionFrames == 0 && GameScreen2.player != null);
    }

    public static void press(int code) {
        hold(code, 200);
    }

    public static void hold(int code, int ms) {
        MainMidlet.engine.keyPressed(code);
        sleep(ms);
        MainMidlet.engine.keyReleased(code);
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
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(20)) {
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }
}
