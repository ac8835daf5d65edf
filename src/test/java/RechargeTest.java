/*
 * Walks the main menu four steps right to 金币充值 and opens its panel (menuIndex 12). It then
 * confirms to raise the Dialog's unpaid notice and confirms again to land back on entry 4.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 11: main menu entry 4 金币充值 → the Dialog panel → unpaid notice → back to the menu entry. */
class RechargeTest {

    @Test
    void rechargePanelAnswersUnpaidAndReturns() {
        Phone.toMainMenu(30_000);
        for (int i = 0; i < 4; i++)
            Phone.key(Phone.RIGHT);
        assertEquals(4, Phone.game("menuIndex"), "金币充值");
        Phone.key(Phone.FIRE);
        assertEquals(12, Phone.game("menuIndex"), "the panel is open");
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("Dialog", "dismissed"), "the unpaid notice is up");
        Phone.key(Phone.FIRE);
        assertEquals(4, Phone.game("menuIndex"), "back on 金币充值");
        // One more RIGHT reaching entry 5 shows the menu took keys again after the dialog closed.
        Phone.key(Phone.RIGHT);
        assertEquals(5, Phone.game("menuIndex"), "the menu takes keys again");
    }
}
