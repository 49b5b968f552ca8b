import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable {

    public static MainMidlet midlet = null;
    public static boolean paused = true;
    public static boolean started = false;

    public static Graphics graphics = null;
    public static Display display;
    // Direct graphics target (null until first paint)
    public static DirectGraphics directGraphics = null;
    // Thread driving the gameplay loop

    public static Thread gameThread = null;
    // Pressed-keys bitmask

    public static int pressedKeys = 0;
    // Released-keys bitmask

    public static int releasedKeys = 0;

    // settings[0] is the sound flag
    public static byte[] settings = {0, 0, 0};
    // System.currentTimeMillis at the top of the current tick

    public static long frameStart, elapsedAccum;
    /**
     * frameCounter drives blinkOn, and fpsCounter counts frames between fps samples.
     */
    public static int frameTime, frameCounter, fpsCounter;

    // blink phase (4 ticks on, 4 off) and a flag flipped every tick
    public static boolean blinkOn, toggle = false;
    // whether the loop throttles frames and measures fps
    public static volatile boolean timing = true;
    /**
     * Volatile so a write from another thread ends the loop in run.
     */
    public static volatile boolean running = false;
    // measured frames-per-second
    public static int fps = 0;
    // Centering offsets + screen dimensions
    public static int offsetX, offsetY, screenWidth, screenHeight;

    public static byte[] stateBytes = new byte[4];

    public static final int TICK_MS = 90;
    private static final Runtime runtime = Runtime.getRuntime();

    // Toggles the sound setting and saves it

    public static final int toggleSound() {
        // Flips bit 0 of the stored sound flag: 0 becomes 1, and 1 becomes 0.
        int i = settings[0] ^ 1;
        applySound(i == 1);
        saveSettings();
        return i;
    }

    // Applies sound setting - starts/stops the music

    public static final void applySound(boolean b) {
        if (b) {
            settings[0] = 1;
            GameData.playClip(GameData.lastSound, 0);
        } else {
            settings[0] = 0;
            GameData.stopAllSounds();
        }
    }


    // Writes either state bytes or settings to the record store
    public static final void writeRecord(int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Nor", true);
            // Record 1 holds the 4 state bytes and record 2 holds the settings. Both must already
            // exist, as readRecord creates them; otherwise setRecord throws, the store is closed
            // and the write is silently dropped.
            if (recordId == 1) rs.setRecord(1, stateBytes, 0, 4);
            else rs.setRecord(2, settings, 0, settings.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    // Reads either state bytes or settings from the record store
    public static final boolean readRecord(int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore("Nor", true);
            // On a fresh store, both records are added in order so they get ids 1 and 2. The state
            // is zeroed after its bytes are written.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(stateBytes, 0, 4);
                rs.addRecord(settings, 0, settings.length);
                rs.closeRecordStore();
                for (int i = 0; i < 4; i++) stateBytes[i] = 0;
                return true;
            }
            if (recordId == 1) rs.getRecord(1, stateBytes, 0);
            else rs.getRecord(2, settings, 0);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            // All storage failures are reported only through this return value; the load wrappers
            // ignore it.
            return false;
        }
    }

    public static final void setMidlet(MainMidlet m) {
        midlet = m;
        display = Display.getDisplay(midlet);
    }

    public static final void launch() {
        GameScreen2.startGame();
        started = true;
        paused = false;
    }

    // Continuous loop - ticks the engine, throttles to 90ms, tracks FPS
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The 176x208 play area is centered on the screen. On a 176x208 screen both offsets are 0.
        offsetX = (screenWidth - 176) / 2;
        offsetY = (screenHeight - 208) / 2;
        running = true;
        while (running) {
            frameStart = System.currentTimeMillis();
            repaint();
            // serviceRepaints blocks until paint has run, so exactly one game tick happens per
            // loop pass.
            serviceRepaints();
            Thread.yield();
            frameCounter++;
            fpsCounter++;
            // This gives 4 frames on and 4 frames off: counter values 0-3 are on and 4-7 are off.
            blinkOn = (frameCounter & 7) < 4;
            toggle = !toggle;
            if (timing) {
                frameTime = (int) (System.currentTimeMillis() - frameStart);
                // For example, a 30 ms frame sleeps 60 ms to reach a 90 ms tick. A frame longer
                // than 90 ms does not sleep at all.
                int wait = TICK_MS - frameTime;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (Exception e) {
                    }
                }
                // Only the work time is added here, not the sleep. So fps is the number of frames
                // that took about one second of work, not one second of wall time.
                elapsedAccum += frameTime;
                if (elapsedAccum > 999L) {
                    fps = fpsCounter;
                    fpsCounter = 0;
                    elapsedAccum = 0L;
                }
            }
        }
    }

    // FullCanvas paint callback: caches Graphics, centers it, runs one tick
    public void paint(Graphics g) {
        graphics = g;
        // Subtracting the current translation first makes the result absolute, so the offset is
        // never added more than once.
        graphics.translate(-graphics.getTranslateX() + offsetX,
                -graphics.getTranslateY() + offsetY);
        // The DirectGraphics wrapper is fetched again each paint because the Graphics object can
        // change between paints.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        GameScreen2.tick();
    }

    // Stops sound, drops the thread reference, GCs, quits MIDlet
    public static final void shutdown() {
        GameData.stopAllSounds();
        gameThread = null;
        System.gc();
        // midlet must already be set through setMidlet, or this throws.
        midlet.quit();
    }

    public void hideNotify() {
        paused = true;
        // Clears held input so keys pressed before the screen was hidden do not stay active.
        GameScreen2.clearInput();
    }

    public void showNotify() {
        paused = false;
    }

    // Maps Nokia key codes + game actions into the pressed-keys bitmask
    public void keyPressed(int code) {
        // Raw codes map to bits 9-23: -5, -6 and -7 are the soft and select keys. Bits 0-8 come
        // from the game-action switch below.
        switch (code) {
            case -7:
                pressedKeys |= 1 << 22;
                break;
            case -6:
                pressedKeys |= 1 << 21;
                break;
            case -5:
                pressedKeys |= 1 << 23;
                break;
            case KEY_NUM0:
                pressedKeys |= 1 << 9;
                break;
            case KEY_NUM1:
                pressedKeys |= 1 << 10;
                break;
            case KEY_NUM2:
                pressedKeys |= 1 << 11;
                break;
            case KEY_NUM3:
                pressedKeys |= 1 << 12;
                break;
            case KEY_NUM4:
                pressedKeys |= 1 << 13;
                break;
            case KEY_NUM5:
                pressedKeys |= 1 << 14;
                break;
            case KEY_NUM6:
                pressedKeys |= 1 << 15;
                break;
            case KEY_NUM7:
                pressedKeys |= 1 << 16;
                break;
            case KEY_NUM8:
                pressedKeys |= 1 << 17;
                break;
            case KEY_NUM9:
                pressedKeys |= 1 << 18;
                break;
            case KEY_STAR:
                pressedKeys |= 1 << 19;
                break;
            case KEY_POUND:
                pressedKeys |= 1 << 20;
                break;
        }
        // Both switches run, so a single key such as 2 can set both its digit bit and the UP bit.
        switch (getGameAction(code)) {
            case Canvas.UP:
                pressedKeys |= 4;
                break;
            case Canvas.LEFT:
                pressedKeys |= 1;
                break;
            case Canvas.RIGHT:
                pressedKeys |= 2;
                break;
            case Canvas.DOWN:
                pressedKeys |= 8;
                break;
            case Canvas.FIRE:
                pressedKeys |= 16;
                break;
            case Canvas.GAME_A:
                pressedKeys |= 32;
                break;
            case Canvas.GAME_B:
                pressedKeys |= 64;
                break;
            case Canvas.GAME_C:
                pressedKeys |= 128;
                break;
            case Canvas.GAME_D:
                pressedKeys |= 256;
                break;
        }
    }

    // Maps Nokia key codes + game actions into the released-keys bitmask
    public void keyReleased(int code) {
        // Uses the same bit layout as keyPressed so the two masks can be compared bit by bit.
        switch (code) {
            case -7:
                releasedKeys |= 1 << 22;
                break;
            case -6:
                releasedKeys |= 1 << 21;
                break;
            case -5:
                releasedKeys |= 1 << 23;
                break;
            case KEY_NUM0:
                releasedKeys |= 1 << 9;
                break;
            case KEY_NUM1:
                releasedKeys |= 1 << 10;
                break;
            case KEY_NUM2:
                releasedKeys |= 1 << 11;
                break;
            case KEY_NUM3:
                releasedKeys |= 1 << 12;
                break;
            case KEY_NUM4:
                releasedKeys |= 1 << 13;
                break;
            case KEY_NUM5:
                releasedKeys |= 1 << 14;
                break;
            case KEY_NUM6:
                releasedKeys |= 1 << 15;
                break;
            case KEY_NUM7:
                releasedKeys |= 1 << 16;
                break;
            case KEY_NUM8:
                releasedKeys |= 1 << 17;
                break;
            case KEY_NUM9:
                releasedKeys |= 1 << 18;
                break;
            case KEY_STAR:
                releasedKeys |= 1 << 19;
                break;
            case KEY_POUND:
                releasedKeys |= 1 << 20;
                break;
        }
        switch (getGameAction(code)) {
            case Canvas.UP:
                releasedKeys |= 4;
                break;
            case Canvas.LEFT:
                releasedKeys |= 1;
                break;
            case Canvas.RIGHT:
                releasedKeys |= 2;
                break;
            case Canvas.DOWN:
                releasedKeys |= 8;
                break;
            case Canvas.FIRE:
                releasedKeys |= 16;
                break;
            case Canvas.GAME_A:
                releasedKeys |= 32;
                break;
            case Canvas.GAME_B:
                releasedKeys |= 64;
                break;
            case Canvas.GAME_C:
                releasedKeys |= 128;
                break;
            case Canvas.GAME_D:
                releasedKeys |= 256;
                break;
        }
    }


    public static final void saveState() {
        writeRecord(1);
    }

    public static final void saveSettings() {
        writeRecord(2);
    }

    public static final void loadState() {
        readRecord(1);
    }

    public static final void loadSettings() {
        readRecord(2);
    }

    // Forces a garbage collection cycle

    public static final void collectGarbage() {
        try {
            System.gc();
        } catch (Exception e) {
        }
    }
}
