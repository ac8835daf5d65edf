import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 13: entering map 2 runs the purchase (GameCanvas.handleMovement: dialogProgress <
 * dialogLength → Dialog scene 0). Unpaid: "购买未成功！", then the retreat to the main menu. Paid (the
 * test sets Dialog.paid): the map opens and the hero walks on it. Route: new game, intro skipped,
 * map 0 → map 1 → west exit of map 1 → map 2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PaidMapsTest {

    @Test
    @Order(1)
    void unpaidMapTwoSendsTheHeroHome() {
        // Leaves more time than the other tests, for the walk that follows.
        Phone.toMainMenu(30_000);
        walkIntoMapTwo();
        Phone.key(Phone.FIRE);
        // The first FIRE brings up the unpaid notice, and the second answers it.
        assertTrue((Boolean) Phone.get("Dialog", "dismissed"), "the unpaid notice is up");
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.sub(), "您光荣退出战场！");
        assertTrue(Phone.waitFor(() -> Phone.phase() == 3, 20_000), "back to the main menu");
        // Nothing was bought, so the next entry to map 2 asks again.
        assertTrue(Phone.getInt("Dialog", "dialogProgress") < Phone.getInt("Dialog", "dialogLength"), "still unbought");
    }

    @Test
    @Order(2)
    void paidMapTwoOpens() {
        // Same game as Order(1), which ended on the main menu. hud shows that the menu is ready.
        assertTrue(Phone.waitFor(() -> Phone.hud() != null, 20_000));
        walkIntoMapTwo();
        // Set before the FIRE presses answer the purchase, so it succeeds.
        Phone.set("Dialog", "paid", true);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 0, 5_000), "back to play");
        assertEquals(2, Phone.map());
        int x = Phone.hero()[1];
        Phone.hold(Phone.LEFT, 600);
        assertTrue(Phone.hero()[1] < x, "the hero walks on map 2");
        assertEquals(0, Phone.sub(), "no purchase asked again");
    }

    private static void walkIntoMapTwo() {
        Phone.newGameOnMap0();
        Phone.walkMap0ToMap1();
        // west along rows 13..15 (the exit's rows); soldiers may push the hero off them
        assertTrue(Phone.waitFor(() -> {
            // Pixels to tile: >> 4 divides by 16.
            int row = Phone.hero()[2] >> 4;
            // Nudges for 100 ms back into rows 13..15 before walking west again.
            if (row < 13 || row > 15) Phone.hold(row < 13 ? Phone.DOWN : Phone.UP, 100);
            else Phone.hold(Phone.LEFT, 400);
            return Phone.map() == 2;
        }, 90_000), "map 2");
        // subPhase 127 is a Dialog scene. The sceneId check expects purchase scene 0.
        assertTrue(Phone.waitFor(() -> Phone.sub() == 127, 20_000), "the purchase takes over");
        assertEquals(0, Phone.game("sceneId"));
    }
}
