import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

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
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3
                && Phone.get("GameCanvas", "hud") != null, 30_000), "main menu");
        killedBySoldier();
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("Dialog", "dismissed"), "the unpaid notice is up");
        assertEquals(127, sub(), "still in the revive offer");
        Phone.key(Phone.FIRE);
        assertEquals(3, sub(), "您光荣退出战场！");
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3, 20_000), "back to the main menu");
        assertFalse((Boolean) Phone.get("Dialog", "paid"));
    }

    @Test
    @Order(2)
    void paidReviveRestoresTheHero() {
        assertTrue(Phone.waitFor(() -> Phone.get("GameCanvas", "hud") != null, 20_000));
        killedBySoldier();
        Phone.set("Dialog", "paid", true);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> sub() == 0, 5_000), "back to play");
        int[] stats = (int[]) Phone.get(world(), "stats");
        assertEquals(stats[7], stats[5], "HP full");
        assertEquals(1, map(), "revived where he fell");
        int x = hero()[1];
        Phone.hold(Phone.LEFT, 500);
        assertTrue(hero()[1] < x, "the hero walks again");
    }

    /** New game, intro skipped, map 0 → map 1, next to a soldier; HP 1; waits for the blow. */
    private static void killedBySoldier() {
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
        assertTrue(Phone.waitFor(() -> {
            Object s = nearestSoldier();
            int dx = ((int[]) Phone.get(s, "states"))[1] - hero()[1];
            int dy = ((int[]) Phone.get(s, "states"))[2] - hero()[2];
            if (Math.abs(dx) + Math.abs(dy) <= 40) return true;
            Phone.hold(Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? Phone.LEFT : Phone.RIGHT)
                    : (dy < 0 ? Phone.UP : Phone.DOWN), 200);
            return false;
        }, 30_000), "next to a soldier");
        ((int[]) Phone.get(world(), "stats"))[5] = 1;
        assertTrue(Phone.waitFor(() -> sub() == 127, 30_000), "the revive offer");
        assertEquals(2, Phone.getInt(Phone.screen(), "sceneId"));
        assertEquals(7, hero()[5], "the hero lies dead");
    }

    private static Object nearestSoldier() {
        Object best = null;
        int bestD = Integer.MAX_VALUE;
        for (Object u : ((Hashtable<?, ?>) Phone.get("GameCanvas", "sprites")).values()) {
            if (!u.getClass().getName().equals("Creature")) continue;
            int[] s = (int[]) Phone.get(u, "states");
            int d = Math.abs(s[1] - hero()[1]) + Math.abs(s[2] - hero()[2]);
            if (d < bestD) {
                bestD = d;
                best = u;
            }
        }
        return best;
    }

    private static Object world() {
        return Phone.get("GameCanvas", "world");
    }

    private static int[] hero() {
        return (int[]) Phone.get(world(), "states");
    }

    private static int sub() {
        return Phone.getInt(Phone.screen(), "subPhase");
    }

    private static int map() {
        return Phone.getInt("GameCanvas", "currentMap");
    }
}
