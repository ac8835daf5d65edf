import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 6: on map 1 (outdoor, soldier markers) a soldier chases and hits the hero; the hero strikes
 * with 5 until the soldier falls (knock-back, exp, combo count); the skill keys spend MP and start
 * the cooldown. One game: new game, intro skipped, walk from map 0 through its west exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CombatTest {

    @Test
    @Order(1)
    void soldierChasesAndHitsAndFallsToTheHero() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3
                && Phone.get("GameCanvas", "hud") != null, 30_000), "main menu");
        Phone.key(Phone.FIRE); // 初入江湖
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 4
                && (Boolean) Phone.get("GameCanvas", "canSkip"), 30_000), "intro");
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> map() == 0 && sub() == 0, 30_000), "map 0");
        // map 0 is indoor: 5 strikes nothing (the start tile is next to no one to talk to)
        assertFalse((Boolean) Phone.get("TileMapRenderer", "outdoor"));
        Phone.display().keyPressed(Phone.FIRE);
        boolean struck = Phone.waitFor(() -> states(world())[5] == 5, 500);
        Phone.display().keyReleased(Phone.FIRE);
        assertFalse(struck, "no strike indoors");
        assertEquals(0, sub());
        // map 0: down to row 24, then west through the exit to map 1
        assertTrue(Phone.waitFor(() -> {
            Phone.hold(Phone.DOWN, 300);
            return hero()[2] >= 24 * 16;
        }, 30_000), "down to the exit row");
        assertTrue(Phone.waitFor(() -> {
            Phone.hold(Phone.LEFT, 300);
            return map() == 1;
        }, 30_000), "map 1");
        assertTrue(Phone.waitFor(() -> sub() == 0, 20_000), "map 1 entered");
        assertTrue((Boolean) Phone.get("TileMapRenderer", "outdoor"));
        assertTrue(creatures().size() > 0, "soldiers placed from the map 1 markers");

        // walk up to the nearest soldier; it starts chasing (state 9) and hits without a key pressed
        Sampler seen = new Sampler();
        seen.start();
        assertTrue(Phone.waitFor(() -> {
            Object s = nearest();
            if (distance(s) > 40) Phone.hold(faceKey(s), 200);
            return distance(s) <= 40;
        }, 30_000), "reached a soldier");
        int hp0 = stats(world())[5];
        assertTrue(Phone.waitFor(() -> stats(world())[5] < hp0, 20_000), "the soldier hits the hero");
        assertTrue(seen.chased, "the soldier chased the hero");

        // strike with 5 until a soldier falls
        int exp0 = stats(world())[11];
        Vector<Object> before = creatures();
        assertTrue(Phone.waitFor(() -> {
            Object s = nearest();
            if (s == null || states(s)[5] == 7 || Phone.getInt(world(), "eventCount") > 0) return true;
            if (distance(s) > 40 || states(world())[6] != face(s))
                Phone.hold(faceKey(s), distance(s) > 40 ? 200 : 60);
            else
                Phone.hold(Phone.FIRE, 150);
            return false;
        }, 60_000), () -> "a soldier falls; hero " + java.util.Arrays.toString(hero()) + ", soldier "
                + java.util.Arrays.toString(states(nearest())) + " hp " + stats(nearest())[5]
                + ", tick " + Phone.get("GameCanvas", "tickCount"));
        seen.done = true;
        assertTrue(Phone.waitFor(() -> Phone.getInt(world(), "eventCount") == 1 && creatures().size() < before.size(),
                5_000), "kill counted, the soldier removed");
        assertTrue(seen.knocked, "hits knock the soldier back (state 6)");
        before.removeAll(creatures());
        assertEquals(1, before.size(), "the fallen soldier left the map");
        assertEquals(exp0 + stats(before.get(0))[11], stats(world())[11], "the soldier's exp goes to the hero");
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.get("GameCanvas", "hud"), "lastCombo") == 1, 5_000),
                "the HUD shows the combo count");
    }

    @Test
    @Order(2)
    void skillKeysSpendMpAndStartTheCooldown() {
        int[] slots = (int[]) Phone.get("GameData", "stageStates");
        byte[] keys = (byte[]) Phone.get("GameData", "activeStages");
        int skill = slots[2];
        int cost = (Integer) Phone.call("GameData", "getUnitHp", 0, skill);
        int cooldown = (Integer) Phone.call("GameData", "getUnitSpeed", 0, skill);
        assertTrue(Phone.waitFor(() -> states(world())[5] == 0, 10_000), "hero standing");
        // the new hero's MP comes from random equipment: the setup gives him MP for two uses of
        // skill 2, and less than skill 3 needs once skill 2 is used
        assertTrue((Integer) Phone.call("GameData", "getUnitHp", 0, slots[3]) > cost);
        stats(world())[8] = stats(world())[6] = 2 * cost;
        int mp0 = stats(world())[6];
        Phone.key(keys[2]); // '7'
        int[] cd = (int[]) Phone.get(world(), "cooldowns");
        assertTrue(Phone.waitFor(() -> cd[skill] > 0, 10_000), "cooldown started");
        assertTrue(cd[skill] <= cooldown && cd[skill] > cooldown - 100, "cooldown from getUnitSpeed: " + cd[skill]);
        assertEquals(mp0 - cost, stats(world())[6], "MP cost from getUnitHp");

        // a soldier's blow may stun the hero for a moment (no input read): press until answered
        int mp1 = stats(world())[6];
        assertTrue(Phone.waitFor(() -> {
            Phone.key(keys[2]);
            return log().contains("技能冷却中！");
        }, 10_000), "still cooling down");
        assertEquals(mp1, stats(world())[6], "no MP spent while cooling down");
        assertTrue(stats(world())[6] < (Integer) Phone.call("GameData", "getUnitHp", 0, slots[3]), "MP short for skill 3");
        assertTrue(Phone.waitFor(() -> {
            Phone.key(keys[3]); // '9'
            return log().contains("真气不足！");
        }, 10_000), "not enough MP");
        assertEquals(0, cd[slots[3]], "a refused skill starts no cooldown");
    }

    // ---- helpers

    /** Watches the soldiers' states between key presses: 9 chase, 6 knocked back. */
    private static final class Sampler extends Thread {
        volatile boolean done, chased, knocked;

        Sampler() {
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!done) {
                try {
                    for (Object u : creatures()) {
                        chased |= states(u)[5] == 9;
                        knocked |= states(u)[5] == 6;
                    }
                } catch (RuntimeException busy) {
                    // the table changed while read
                }
                Phone.sleep(10);
            }
        }
    }

    private static int sub() {
        return Phone.getInt(Phone.screen(), "subPhase");
    }

    private static int map() {
        return Phone.getInt("GameCanvas", "currentMap");
    }

    private static Object world() {
        return Phone.get("GameCanvas", "world");
    }

    private static int[] hero() {
        return states(world());
    }

    private static int[] states(Object unit) {
        return (int[]) Phone.get(unit, "states");
    }

    private static int[] stats(Object unit) {
        return (int[]) Phone.get(unit, "stats");
    }

    private static Vector<Object> creatures() {
        Vector<Object> out = new Vector<>();
        Hashtable<?, ?> sprites = (Hashtable<?, ?>) Phone.get("GameCanvas", "sprites");
        for (Object u : sprites.values())
            if (u.getClass().getName().equals("Creature")) out.add(u);
        return out;
    }

    private static Object nearest() {
        Object best = null;
        for (Object u : creatures())
            if (best == null || distance(u) < distance(best)) best = u;
        return best;
    }

    private static int distance(Object u) {
        return Math.abs(states(u)[1] - hero()[1]) + Math.abs(states(u)[2] - hero()[2]);
    }

    /** The hero's direction towards u: 0 left, 1 right, 2 up, 3 down. */
    private static int face(Object u) {
        int dx = states(u)[1] - hero()[1], dy = states(u)[2] - hero()[2];
        return Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy < 0 ? 2 : 3);
    }

    private static int faceKey(Object u) {
        return new int[] { Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN }[face(u)];
    }

    private static String log() {
        StringBuilder b = new StringBuilder();
        for (Object e : (Vector<?>) Phone.get("GameCanvas", "messageQueue"))
            b.append(((String[]) e)[0]).append('\n');
        return b.toString();
    }
}
