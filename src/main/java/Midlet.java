/*
 * Serves as the program's entry point. The first startApp call hands the display to a
 * SplashCanvas. That splash's thread later calls prepare and then startScreen, which register this
 * instance and build the GameCanvas kept in screen. The pendingStart flag lets createScreen build
 * a canvas at most once per registerInstance call, so later startApp calls, such as a resume,
 * build nothing more. The class also holds three static three-level byte tables.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    public static GameCanvas screen;
    public static Midlet instance;
    public boolean pendingStart;
    /**
     * Five outer entries, two of them empty; every innermost array is either empty or holds
     * exactly four values.
     */
    public static final byte[][][] frameActions = {
        {{}, {}, {}, {}, {}, {}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {}, {}, {}, {}, {}, {}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 1, 0}, {1, 0, 1, 0}, {1, 0, 1, 0}},
        {},
        {},
        {{}, {}, {}, {}, {}, {}, {1, 3, 0, 0}, {1, 3, 0, 0}, {1, 3, 0, 0}, {0, -3, -1, 0}, {0, -3, -1, 0}, {0, -3, -1, 0}, {0, -4, -1, 0}, {0, -4, -1, 0}, {0, -4, -1, 0}, {}, {}, {}},
        {{}, {}, {}, {}, {}, {}, {1, 3, 0, 0}, {1, 3, 0, 0}, {1, 3, 0, 0}, {0, -5, -1, 0}, {0, -5, -1, 0}, {0, -5, -1, 0}, {0, -5, -1, 0}, {0, -5, -1, 0}, {0, -5, -1, 0}, {}, {}, {}}
    };
    /**
     * Same three-level shape with seven outer entries of differing sizes, two of them empty.
     */
    public static byte[][][] animationIds = {
        {{0, 1, 2}, {3, 4, 5}, {0, 1, 2}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8, 9, 10, 11, 18, 19, 20, 21, 21, 21, 22, 23, 24}, {12, 13, 14}, {15, 16, 17}, {17, 17, 17}, {17, 17, 17}, {0, 1, 2, 3, 3, 3, 25, 26, 27, 31, 31, 31, 32, 32, 32, 33, 33, 33, 34, 34, 34, 35, 35, 35, 36, 36, 36, 37, 37, 37, 38, 38, 38}},
        {},
        {{0, 0, 0, 0}},
        {{0, 1, 2}, {3, 4, 5}, {0, 1, 2}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11, 12, 13, 14, 15, 16, 17}, {21, 22, 23}, {18, 19, 20}, {3, 4, 5}},
        {{0, 1, 2}, {3, 4, 5}, {0, 1, 2}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8, 13, 13, 13}, {9, 10, 11, 9, 10, 11}, {12, 12, 12}, {0, 1, 2}, {3, 4, 5}},
        {},
        {{0, 0, 0}, {1, 1, 1}}
    };
    /**
     * Ten outer entries, four of them empty; every value shown is 1 or 2.
     */
    public static byte[][][] frameDurations = {
        {{1}, {1}, {1}, {1}, {1}, {1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1}, {1}, {1}, {1}, {1}, {1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}},
        {},
        {{1}},
        {{1}, {1}, {1}, {1}, {1}, {1}, {1, 1}, {1, 1}, {1, 1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}},
        {{1}, {1}, {1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1}, {1, 1}, {1, 1}, {2, 2, 2, 2}, {1, 1, 1, 1, 1, 1, 1}},
        {},
        {{1}, {1, 1, 1, 1}},
        {},
        {},
        {{1}, {1}, {1}, {1, 1, 1, 1, 1, 1, 1, 1}}
    };
    /* Number of startApp calls handled so far; the first one shows the splash */
    public static int startCount = 0;

    public Midlet() {
    }

    /* Midlet's Start Screen*/
    public final void startApp() {
        // Only the first call shows the splash, and the splash thread later creates the game
        // screen itself, so this branch never calls createScreen.
        if (startCount == 0) {
            SplashCanvas splash = new SplashCanvas(this);
            splash.start2();
            startCount++;
        } else {
            // Later calls build the screen only if registerInstance has set pendingStart and no
            // canvas has been built since.
            createScreen();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * instance is null before registerInstance runs and again after a quit, so a call at either
     * time throws NullPointerException.
     */
    public static final void quit() {
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Must run before createScreen can build anything; it also publishes this object for quit.
     */
    public void registerInstance() {
        pendingStart = true;
        instance = this;
    }

    public void createScreen() {
        // Clearing the flag after construction means repeated calls, for example from startApp on
        // resume, keep the one existing GameCanvas.
        if (pendingStart) {
            screen = new GameCanvas(this);
            pendingStart = false;
        }
    }

    /**
     * Called from the splash thread's exitApp and followed by startScreen; together the two calls
     * give registerInstance and then createScreen.
     */
    public void prepare() {
        registerInstance();
    }

    public void startScreen() {
        createScreen();
    }
}
