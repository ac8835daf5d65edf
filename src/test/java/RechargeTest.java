import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 11: main menu entry 4 金币充值 → the Dialog panel → unpaid notice → back to the menu entry. */
class RechargeTest {

    @Test
    void rechargePanelAnswersUnpaidAndReturns() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3
                && Phone.get("GameCanvas", "hud") != null, 30_000), "main menu");
        for (int i = 0; i < 4; i++)
            Phone.key(Phone.RIGHT);
        assertEquals(4, menuIndex(), "金币充值");
        Phone.key(Phone.FIRE);
        assertEquals(12, menuIndex(), "the panel is open");
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("Dialog", "dismissed"), "the unpaid notice is up");
        Phone.key(Phone.FIRE);
        assertEquals(4, menuIndex(), "back on 金币充值");
        Phone.key(Phone.RIGHT);
        assertEquals(5, menuIndex(), "the menu takes keys again");
    }

    private static int menuIndex() {
        return Phone.getInt(Phone.screen(), "menuIndex");
    }
}
