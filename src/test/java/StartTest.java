import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 1: behind the splash check, the splash loop decodes the keys and the game reaches the main menu. */
class StartTest {

    @Test
    void splashLoopLeadsToMainMenu() {
        Phone.toMainMenu(20_000); // GameCanvas reaches the main menu
        assertSame(Phone.screen(), Phone.current(), "GameCanvas is on the display");

        int[] keys = (int[]) Phone.get("SplashCanvas", "keyTable");
        for (int i = 0; i < keys.length; i++)
            assertTrue(keys[i] >= 0 && keys[i] <= 0xFFFF, "keyTable[" + i + "] decoded to a char");
        // Entries 8 to 13 are the ones GameCanvas keeps in checkValue8 to checkValue13.
        for (int n = 8; n <= 13; n++)
            assertEquals(Phone.getInt("GameCanvas", "checkValue" + n), keys[n], "gate checkValue" + n);
    }
}
