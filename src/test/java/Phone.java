import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for tests: MicroEmulator in-process and headless, wired as org.microemu.app.Headless
 * does, running BehindSplashCheck. One game per JVM (surefire forks per test class).
 * The game's classes live in MicroEmulator's MIDlet class loader: read them with get/set/call.
 */
public final class Phone {
    /**
     * Game keys are negative codes. The digits and symbols use their character codes: '0' is 48,
     * '5' is 53, '*' is 42, '#' is 35.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48, KEY_5 = 53, STAR = 42, POUND = 35;
    public static final int W = 240, H = 320;

    private Phone() {
    }

    /** Starts the game behind the splash check; returns once the MIDlet is current. */
    public static void start() {
        // A second start in the same JVM is refused, because the MIDlet bridge holds one current
        // MIDlet.
        if (MIDletBridge.getCurrentMIDlet() != null) throw new IllegalStateException("one game per JVM");
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the MIDlet's own class, so they resolve in its class loader.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every URL request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        String appClassPath = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath();
        // "--rms memory" keeps record stores in memory, so each forked JVM starts with empty
        // saves.
        List<String> params = new ArrayList<>(List.of("--rms", "memory", "--resizableDevice", "" + W, "" + H,
                "--appclasspath", appClassPath, "BehindSplashCheck"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // Only a resizable device display is set to 240x320.
        if (display.isResizable()) display.setDisplayRectangle(new Rectangle(0, 0, W, H));
        common.initMIDlet(true);
        // Fails if no MIDlet becomes current within 10 s.
        if (!waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10_000))
            throw new IllegalStateException("MIDlet did not start");
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The current Displayable (SplashCanvas, GameCanvas, ...). */
    public static Object current() {
        return display().getCurrent();
    }

    // ---- input (events go through MicroEmulator's event queue; each call waits until handled)

    /** Press and release, held ~2 game frames so per-frame key polling sees it too. */
    public static void key(int code) {
        // 100 ms spans about two 60 ms frames.
        hold(code, 100);
    }

    public static void hold(int code, long ms) {
        display().keyPressed(code);
        // Flushing before the sleep makes the hold time count from a press already handled.
        flush();
        sleep(ms);
        display().keyReleased(code);
        flush();
    }

    /** A touch: pointer press and release at (x, y) on the 240x320 canvas. */
    public static void pointer(int x, int y) {
        pointer(x, y, 100);
    }

    /** A touch held for ms (the game polls some keys per 60 ms frame). */
    public static void pointer(int x, int y, long ms) {
        display().pointerPressed(x, y);
        flush();
        sleep(ms);
        display().pointerReleased(x, y);
        flush();
    }

    /** Holds a key until cond holds (or the timeout), then releases it; returns the last result. */
    public static boolean holdUntil(int code, BooleanSupplier cond, long timeoutMs) {
        display().keyPressed(code);
        flush();
        // The key is released even when cond times out.
        boolean ok = waitFor(cond, timeoutMs);
        display().keyReleased(code);
        flush();
        return ok;
    }

    /** Holds left or right until the hero stands in tile column x. */
    public static void walkX(int x) {
        // The direction is chosen once. An overshoot runs to the 10 s timeout and fails the
        // assertion.
        walk(x > tile(1) ? RIGHT : LEFT, () -> tile(1) == x);
        org.junit.jupiter.api.Assertions.assertEquals(x, tile(1), "hero x");
    }

    /** Holds up or down until the hero stands in tile row y. */
    public static void walkY(int y) {
        walk(y > tile(2) ? DOWN : UP, () -> tile(2) == y);
        org.junit.jupiter.api.Assertions.assertEquals(y, tile(2), "hero y");
    }

    private static void walk(int code, BooleanSupplier there) {
        // Already there: no key is sent, so the hero does not step.
        if (there.getAsBoolean()) return;
        holdUntil(code, there, 10_000);
        // Gives the hero 200 ms to settle after the release, before the position is asserted.
        sleep(200);
    }

    /** Holds a key for holdMs, again and again, until cond holds after a press (or the timeout). */
    public static boolean repeatUntil(int code, long holdMs, BooleanSupplier cond, long timeoutMs) {
        // cond is read only after a press, so at least one press always happens.
        return waitFor(() -> {
            hold(code, holdMs);
            return cond.getAsBoolean();
        }, timeoutMs);
    }

    /** Waits until every event queued so far has been handled. */
    public static void flush() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event queued before it, so the countdown marks them all as
        // handled.
        Display.getDisplay(midlet()).callSerially(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event queue stuck");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- waiting (the game runs in real time, 60 ms frames)

    /** Polls cond (exceptions count as false) until true or timeout; returns the last result. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        // cond is evaluated at least once, even with a zero timeout, and is polled every 20 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                // Only RuntimeException counts as false. An AssertionError thrown inside cond
                // still fails the test.
                if (cond.getAsBoolean()) return true;
            } catch (RuntimeException notYet) {
                // e.g. a field still null
            }
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reflection into the game's classes (MicroEmulator's MIDlet class loader)

    public static Class<?> cls(String className) {
        try {
            // The game's classes must come from the MIDlet loader. The same name loaded by the
            // test loader would be a different class.
            return Class.forName(className, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className, e);
        }
    }

    /** Static field of a game class. */
    public static Object get(String className, String field) {
        return read(cls(className), null, field);
    }

    /** Instance field (declared in the object's class or a superclass). */
    public static Object get(Object obj, String field) {
        return read(obj.getClass(), obj, field);
    }

    public static int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    public static int getInt(Object obj, String field) {
        return ((Number) get(obj, field)).intValue();
    }

    public static void set(String className, String field, Object value) {
        write(cls(className), null, field, value);
    }

    public static void set(Object obj, String field, Object value) {
        write(obj.getClass(), obj, field, value);
    }

    /** Calls a method by name and argument count; target is an object, or a class name for a static method. */
    public static Object call(Object target, String method, Object... args) {
        // A String target is always read as a class name, never as an object whose methods are
        // called.
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        Object obj = target instanceof String ? null : target;
        // The first method matching name and argument count wins, looking in the class before its
        // superclasses. getDeclaredMethods returns methods in no fixed order, so overloads with
        // equal counts may resolve to either.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        // An exception thrown by the game method arrives wrapped in an
                        // InvocationTargetException and is rethrown as IllegalStateException.
                        return m.invoke(obj, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(method, e);
                    }
                }
        throw new IllegalArgumentException(c.getName() + "." + method + "/" + args.length);
    }

    /** The running GameCanvas (Midlet.screen), or null before the splash ends. */
    public static Object screen() {
        return get("Midlet", "screen");
    }

    // ---- the game's state, read often

    /** An int field of the running GameCanvas (phase, subPhase, menuIndex, ...). */
    public static int game(String field) {
        return getInt(screen(), field);
    }

    /** GameCanvas.phase: 3 main menu, 4 play. */
    public static int phase() {
        return game("phase");
    }

    /** GameCanvas.subPhase: 0 walking, 2 game menu, 127 a Dialog scene, ... */
    public static int sub() {
        return game("subPhase");
    }

    public static int map() {
        return getInt("GameCanvas", "currentMap");
    }

    /** GameCanvas.hud, the MenuScreen (built once the main menu is up). */
    public static Object hud() {
        return get("GameCanvas", "hud");
    }

    /** The hero: GameCanvas.world, a Player. */
    public static Object world() {
        return get("GameCanvas", "world");
    }

    /** The hero's states: [1] x, [2] y, [5] action, [6] facing. */
    public static int[] hero() {
        return states(world());
    }

    /** The hero's stats: [5] HP, [6] MP, [12] money, [22..26] equipment, ... */
    public static int[] heroStats() {
        return stats(world());
    }

    public static int[] states(Object unit) {
        return (int[]) get(unit, "states");
    }

    public static int[] stats(Object unit) {
        return (int[]) get(unit, "stats");
    }

    /** The potion and skill shortcut slots (GameData.stageStates). */
    public static int[] shortcuts() {
        return (int[]) get("GameData", "stageStates");
    }

    /** The hero's tile: axis 1 x, 2 y. */
    public static int tile(int axis) {
        // Pixels to tile: 232 >> 4 = 14.
        return hero()[axis] >> 4;
    }

    /** GameData.flags[i], set by the script's X0 command. */
    public static boolean flag(int i) {
        return ((boolean[]) get("GameData", "flags"))[i];
    }

    /** GameData.questProgress[q][column]: 0 received, 1 completed, 2 rewarded. */
    public static boolean quest(int q, int column) {
        // True only for the value 1 in that column.
        return ((byte[][]) get("GameData", "questProgress"))[q][column] == 1;
    }

    /** A line of the hero's log (GameCanvas.messageQueue, colour digit first). */
    public static boolean logged(String text) {
        for (Object e : (Vector<?>) get("GameCanvas", "messageQueue"))
            if (((String[]) e)[0].substring(1).equals(text)) return true;
        return false;
    }

    // ---- steps many tests take

    /** Starts the game and waits for the main menu. */
    public static void toMainMenu(long timeoutMs) {
        start();
        awaitMainMenu(timeoutMs);
    }

    /** Waits for the main menu: enterMenu sets phase 3, then builds the MenuScreen (GameCanvas.hud). */
    public static void awaitMainMenu(long timeoutMs) {
        assertTrue(waitFor(() -> phase() == 3 && hud() != null, timeoutMs), "main menu");
    }

    /** From the main menu: 初入江湖 (5), the intro on map 1, skipped (left soft key), walking on map 0. */
    public static void newGameOnMap0() {
        key(FIRE);
        // canSkip is unboxed. A null there throws, and waitFor counts that as false.
        assertTrue(waitFor(() -> phase() == 4 && (Boolean) get("GameCanvas", "canSkip"), 30_000), "intro");
        key(LEFT_SOFT);
        assertTrue(waitFor(() -> map() == 0 && sub() == 0, 30_000), "map 0");
    }

    /** Map 0 from the start: down to row 24, then west through the exit to map 1, walking there. */
    public static void walkMap0ToMap1() {
        // Row 24 starts at pixel 24 * 16 = 384.
        assertTrue(repeatUntil(DOWN, 100, () -> hero()[2] >= 24 * 16, 30_000), "down to the exit row");
        assertTrue(repeatUntil(LEFT, 300, () -> map() == 1, 30_000), "map 1");
        assertTrue(waitFor(() -> sub() == 0, 20_000), "map 1 entered");
    }

    /** The soldiers on the map: the Creature sprites in GameCanvas.sprites. */
    public static Vector<Object> creatures() {
        Vector<Object> out = new Vector<>();
        Hashtable<?, ?> sprites = (Hashtable<?, ?>) get("GameCanvas", "sprites");
        for (Object u : sprites.values())
            if (u.getClass().getName().equals("Creature")) out.add(u);
        return out;
    }

    /** The soldier nearest to the hero, or null. */
    public static Object nearestCreature() {
        Object best = null;
        // Returns null when there are no soldiers.
        for (Object u : creatures())
            if (best == null || distance(u) < distance(best)) best = u;
        return best;
    }

    /** From the hero to u, in pixels along x plus along y. */
    public static int distance(Object u) {
        // Manhattan distance in pixels.
        return Math.abs(states(u)[1] - hero()[1]) + Math.abs(states(u)[2] - hero()[2]);
    }

    /** The hero's direction towards u: 0 left, 1 right, 2 up, 3 down. */
    public static int face(Object u) {
        int dx = states(u)[1] - hero()[1], dy = states(u)[2] - hero()[2];
        // Ties go to the horizontal direction.
        return Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy < 0 ? 2 : 3);
    }

    /** The arrow key for face(u). */
    public static int faceKey(Object u) {
        return new int[] { LEFT, RIGHT, UP, DOWN }[face(u)];
    }

    /** Walks towards the nearest soldier until one is 40 px away or nearer; false on timeout. */
    public static boolean walkToNearestCreature(long timeoutMs) {
        // With no soldiers, distance(null) throws, and waitFor keeps polling until the timeout.
        return waitFor(() -> {
            Object s = nearestCreature();
            if (distance(s) > 40) hold(faceKey(s), 200);
            return distance(s) <= 40;
        }, timeoutMs);
    }

    private static Field field(Class<?> c, String name) {
        // Searches the class first, then its superclasses, so a subclass field hides a same-named
        // one above it.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(c.getName() + "." + name);
    }

    private static Object read(Class<?> c, Object obj, String name) {
        try {
            // For a static field obj is null.
            return field(c, name).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Class<?> c, Object obj, String name, Object value) {
        try {
            field(c, name).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- debugging

    /** Paints the current displayable into a 240x320 image and saves it as PNG. */
    public static void shot(File png) {
        Image img = Image.createImage(W, H);
        // Paints into an off-screen image, not onto the device screen.
        display().paint(img.getGraphics());
        int[] rgb = new int[W * H];
        img.getRGB(rgb, 0, W, 0, 0, W, H);
        // TYPE_INT_RGB drops the alpha byte of each pixel.
        BufferedImage out = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, W, H, rgb, 0, W);
        try {
            ImageIO.write(out, "png", png);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
