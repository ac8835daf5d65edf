import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Test-side helper, not a start of the program (the start is Midlet, which ends at the splash
 * protection check). It begins the game behind that check, from the point where the splash image
 * would have loaded, and changes nothing else:
 * startCount = 1, so the inherited startApp makes no splash and calls createScreen; on that first
 * call a SplashCanvas gets the settings of SplashCanvas(MIDlet) (midlet, 50 ms frames, 2000 ms),
 * is shown full screen and started. Its own loop decodes keyTable and calls exitApp, which reaches
 * createScreen again and builds GameCanvas as usual.
 * start2() is called once the splash is really shown: MicroEmulator shows a Displayable later, on
 * its event thread, and the splash loop spins on isShown() (non-volatile fields), which HotSpot's
 * JIT may hoist out of the loop so it never sees the splash shown. Via callSerially, the start
 * runs after the show event.
 *
 * Loaded by MicroEmulator's MIDlet class loader (rewriter reads old class files): keep it free of
 * lambdas, inner classes and string concatenation.
 *
 * Window: java -jar target/emu/microemulator.jar --resizableDevice 240 320
 *         --appclasspath target/classes:target/test-classes BehindSplashCheck
 */
public class BehindSplashCheck extends Midlet implements Runnable {

    private SplashCanvas splash;

    public BehindSplashCheck() {
        // Set in the constructor, so the count already holds when MicroEmulator calls the
        // inherited startApp.
        Midlet.startCount = 1;
    }

    /* First call: from startApp (the MIDlet is running). Later calls: from the splash's exitApp. */
    public void createScreen() {
        // splash is assigned only in showSplash, so every later call (from the splash's exitApp)
        // goes straight to the inherited createScreen.
        if (splash == null) {
            showSplash();
        }
        super.createScreen();
    }

    private void showSplash() {
        splash = new SplashCanvas();
        // These values match what SplashCanvas(MIDlet) sets. Each name and boxed type must match
        // the declared field, or setField throws.
        setField(splash, "frameDelayMs", Integer.valueOf(50));
        setField(splash, "durationMs", Long.valueOf(2000L));
        setField(splash, "elapsedMs", Long.valueOf(0L));
        SplashCanvas.midlet = this;
        splash.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(splash);
        // Queued after setCurrent, so run first executes on the event thread after the show
        // request.
        Display.getDisplay(this).callSerially(this);
    }

    /* On MicroEmulator's event thread, after the show event. */
    public void run() {
        if (splash.isShown()) {
            splash.start2();
        } else {
            // Not shown yet: wait 10 ms and queue again. Returning frees the event thread, so the
            // show event can still be handled.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            Display.getDisplay(this).callSerially(this);
        }
    }

    private static void setField(Object obj, String name, Object value) {
        try {
            Field f = SplashCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(obj, value);
        } catch (Exception e) {
            // Any reflective failure becomes unchecked, so a renamed or retyped field stops the
            // start at once.
            throw new RuntimeException(e.toString());
        }
    }
}
