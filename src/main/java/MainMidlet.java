import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet
 */
public class MainMidlet extends MIDlet {

    /**
     * Static so the game classes can reach the running engine without holding a MIDlet reference.
     */
    public static GameScreen2 engine;

    public boolean started = false;

    /** Creates and launches the game if it hasn't started yet. */
    public void initGame() {
        // startApp is called again after every resume, so this guard keeps a second engine and
        // thread from being created.
        if (started)
            return;

        engine = new GameScreen2();
        GameScreen2.setMidlet(this);
        showDisplayable(engine);
        // The thread is created before launch() so the loop target exists, but it is only started
        // after the started flag is set.
        GameScreen2.gameThread = new Thread(engine);
        GameScreen2.launch();
        started = true;

        try {
            GameScreen2.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Shows the given Displayable, or the game if null. */
    public void showDisplayable(Displayable disp) {
        // A null argument returns the player to the game screen.
        if (disp == null) {
            disp = engine;
        }
        Display.getDisplay(this).setCurrent(disp);
    }

    /** Called by the app management software. */
    public void startApp() {
        initGame();
        GameScreen2.paused = false;
    }

    /** Called by the app management software. */
    public void pauseApp() {
        // The loop keeps running while paused; only this flag stops gameplay from advancing.
        GameScreen2.paused = true;
        this.notifyPaused();
    }

    /** Called by the app management software. */
    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
    }

    /** Quits the MIDlet. */
    public void quit() {
        try {
            destroyApp(true);
            // Any failure from destroyApp is swallowed so the MIDlet still tries to exit.
            this.notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
