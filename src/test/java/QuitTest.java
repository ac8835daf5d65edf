import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Job 15: 卸甲归田 ends the MIDlet (Midlet.quit → notifyDestroyed) and stops the game loop. */
class QuitTest {

    @Test
    void leaveTheFieldEndsTheMidlet() throws Exception {
        Phone.toMainMenu(20_000);
        Object game = Phone.screen();
        Object midlet = Phone.midlet();
        Class<?> midletClass = Phone.cls("Midlet");
        Phone.key(Phone.LEFT);
        // LEFT from the first entry wraps round to index 5, the last main menu label.
        assertTrue(Phone.waitFor(() -> Phone.getInt(game, "menuIndex") == 5, 5_000), "left wraps to 卸甲归田");
        assertEquals("卸甲归田", ((String[]) Phone.get("GameCanvas", "mainMenuLabels"))[5]);

        // after the quit there is no MIDlet to flush events through, so press without Phone.key
        Phone.display().keyPressed(Phone.LEFT_SOFT);
        // The wait is for the current MIDlet to change, not to become null, because MicroEmulator
        // puts its launcher in its place.
        assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10_000),
                "the MIDlet is destroyed (MicroEmulator shows its launcher)");
        assertFalse(Phone.get(game, "running").equals(Boolean.TRUE), "the game loop ends");
        // instance is static, so get(null) reads it without an object.
        java.lang.reflect.Field instance = midletClass.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNull(instance.get(null), "Midlet.instance released");
    }
}
