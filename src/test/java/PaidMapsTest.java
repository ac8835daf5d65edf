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
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3
                && Phone.get("GameCanvas", "hud") != null, 30_000), "main menu");
        walkIntoMapTwo();
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("Dialog", "dismissed"), "the unpaid notice is up");
        Phone.key(Phone.FIRE);
        assertEquals(3, sub(), "您光荣退出战场！");
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3, 20_000), "back to the main menu");
        assertTrue(Phone.getInt("Dialog", "dialogProgress") < Phone.getInt("Dialog", "dialogLength"), "still unbought");
    }

    @Test
    @Order(2)
    void paidMapTwoOpens() {
        assertTrue(Phone.waitFor(() -> Phone.get("GameCanvas", "hud") != null, 20_000));
        walkIntoMapTwo();
        Phone.set("Dialog", "paid", true);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> sub() == 0, 5_000), "back to play");
        assertEquals(2, map());
        int x = hero()[1];
        Phone.hold(Phone.LEFT, 600);
        assertTrue(hero()[1] < x, "the hero walks on map 2");
        assertEquals(0, sub(), "no purchase asked again");
    }

    private static void walkIntoMapTwo() {
        Phone.key(Phone.FIRE); // 初入江湖
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 4
                && (Boolean) Phone.get("GameCanvas", "canSkip"), 30_000), "intro");
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> map() == 0 && sub() == 0, 30_000), "map 0");
        assertTrue(Phone.waitFor(() -> {
            Phone.hold(Phone.DOWN, 300);
            return hero()[2] >= 24 * 16;
        }, 30_000));
        assertTrue(Phone.waitFor(() -> {
            Phone.hold(Phone.LEFT, 300);
            return map() == 1;
        }, 30_000), "map 1");
        assertTrue(Phone.waitFor(() -> sub() == 0, 20_000));
        // west along rows 13..15 (the exit's rows); soldiers may push the hero off them
        assertTrue(Phone.waitFor(() -> {
            int row = hero()[2] >> 4;
            Phone.hold(row < 13 ? Phone.DOWN : row > 15 ? Phone.UP : Phone.LEFT, 400);
            return map() == 2;
        }, 90_000), "map 2");
        assertTrue(Phone.waitFor(() -> sub() == 127, 20_000), "the purchase takes over");
        assertEquals(0, Phone.getInt(Phone.screen(), "sceneId"));
    }

    private static int[] hero() {
        return (int[]) Phone.get(Phone.get("GameCanvas", "world"), "states");
    }

    private static int sub() {
        return Phone.getInt(Phone.screen(), "subPhase");
    }

    private static int map() {
        return Phone.getInt("GameCanvas", "currentMap");
    }
}
