import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 12: a soldier's blow kills the hero (Player.handleEnd → 100 → Dialog scene 2, the revive
 * offer). Unpaid: "购买未成功！", then GameCanvas.beginRetreat ("您光荣退出战场！") and the main menu.
 * Paid (the test sets Dialog.paid): revived in place with full HP and back to play.
 * A soldier does 5 or so per blow to a fresh hero, so the setup lowers the hero's HP to 1 next to
 * a soldier; the death itself comes from the soldier's hit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeathReviveTest {

    @Test
    @Order(1)
    void unpaidReviveLeavesTheField() {
        Phone.toMainMenu(30_000);
        killedBySoldier();
        // paid is false, so answering the offer only raises the unpaid notice. The scene stays at
        // 127.
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("Dialog", "dismissed"), "the unpaid notice is up");
        assertEquals(127, Phone.sub(), "still in the revive offer");
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.sub(), "您光荣退出战场！");
        assertTrue(Phone.waitFor(() -> Phone.phase() == 3, 20_000), "back to the main menu");
        assertFalse((Boolean) Phone.get("Dialog", "paid"));
    }

    @Test
    @Order(2)
    void paidReviveRestoresTheHero() {
        // Order 2 starts where order 1 ended, after the return to the main menu.
        assertTrue(Phone.waitFor(() -> Phone.hud() != null, 20_000));
        killedBySoldier();
        // Set while the offer is up and before it is answered, so the answer takes the paid path.
        Phone.set("Dialog", "paid", true);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 0, 5_000), "back to play");
        int[] stats = Phone.heroStats();
        assertEquals(stats[7], stats[5], "HP full");
        assertEquals(1, Phone.map(), "revived where he fell");
        int x = Phone.hero()[1];
        // Walking left shows input is read again after the revive.
        Phone.hold(Phone.LEFT, 500);
        assertTrue(Phone.hero()[1] < x, "the hero walks again");
    }

    /** New game, intro skipped, map 0 → map 1, next to a soldier; HP 1; waits for the blow. */
    private static void killedBySoldier() {
        Phone.newGameOnMap0();
        Phone.walkMap0ToMap1();
        assertTrue(Phone.walkToNearestCreature(30_000), "next to a soldier");
        // HP 1, so the soldier's next blow kills and the death goes through the game's own
        // handling.
        Phone.heroStats()[5] = 1;
        assertTrue(Phone.waitFor(() -> Phone.sub() == 127, 30_000), "the revive offer");
        assertEquals(2, Phone.game("sceneId"));
        assertEquals(7, Phone.hero()[5], "the hero lies dead");
    }
}
