import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 6: on map 1 (outdoor, soldier markers) a soldier chases and hits the hero; the hero strikes
 * with 5 until the soldier falls (knock-back, exp, combo count); the skill keys spend MP and start
 * the cooldown, and not while it cools down, even in a strike. One game: new game, intro skipped,
 * walk from map 0 through its west exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CombatTest {

    @Test
    @Order(1)
    void soldierChasesAndHitsAndFallsToTheHero() {
        Phone.toMainMenu(30_000);
        Phone.newGameOnMap0();
        // map 0 is indoor: 5 strikes nothing (the start tile is next to no one to talk to)
        assertFalse((Boolean) Phone.get("TileMapRenderer", "outdoor"));
        // holdUntil is true once hero[5] is 5 (striking). 500 ms of FIRE without one shows strikes
        // are off indoors.
        boolean struck = Phone.holdUntil(Phone.FIRE, () -> Phone.hero()[5] == 5, 500);
        assertFalse(struck, "no strike indoors");
        assertEquals(0, Phone.sub());
        Phone.walkMap0ToMap1();
        assertTrue((Boolean) Phone.get("TileMapRenderer", "outdoor"));
        assertTrue(Phone.creatures().size() > 0, "soldiers placed from the map 1 markers");

        // walk up to the nearest soldier; it starts chasing (state 9) and hits without a key pressed
        Sampler seen = new Sampler();
        // Started before the walk, so it sees state 9, which shows only while a soldier closes in.
        seen.start();
        assertTrue(Phone.walkToNearestCreature(30_000), "reached a soldier");
        int hp0 = Phone.heroStats()[5];
        assertTrue(Phone.waitFor(() -> Phone.heroStats()[5] < hp0, 20_000), "the soldier hits the hero");
        assertTrue(seen.chased, "the soldier chased the hero");

        // strike with 5 until a soldier falls
        int exp0 = Phone.heroStats()[11];
        Vector<Object> before = Phone.creatures();
        assertTrue(Phone.waitFor(() -> {
            Object s = Phone.nearestCreature();
            // Stop on any sign of a kill: no soldier left, one fallen (7), or the combo count
            // moved.
            if (s == null || Phone.states(s)[5] == 7 || Phone.getInt(Phone.world(), "eventCount") > 0) return true;
            // Beyond 40 or facing away: step toward the soldier, longer steps when far. Otherwise
            // strike.
            if (Phone.distance(s) > 40 || Phone.hero()[6] != Phone.face(s))
                Phone.hold(Phone.faceKey(s), Phone.distance(s) > 40 ? 200 : 60);
            else
                Phone.hold(Phone.FIRE, 150);
            return false;
        }, 60_000), () -> "a soldier falls; hero " + java.util.Arrays.toString(Phone.hero()) + ", soldier "
                + java.util.Arrays.toString(Phone.states(Phone.nearestCreature()))
                + " hp " + Phone.stats(Phone.nearestCreature())[5] + ", tick " + Phone.get("GameCanvas", "tickCount"));
        seen.done = true;
        // Removal can lag the fall. eventCount 1 together with one creature fewer shows this kill
        // was counted.
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.world(), "eventCount") == 1 && Phone.creatures().size() < before.size(),
                5_000), "kill counted, the soldier removed");
        assertTrue(seen.knocked, "hits knock the soldier back (state 6)");
        // before now holds only the creature that left. Its stats still give the exp it was worth.
        before.removeAll(Phone.creatures());
        assertEquals(1, before.size(), "the fallen soldier left the map");
        assertEquals(exp0 + Phone.stats(before.get(0))[11], Phone.heroStats()[11], "the soldier's exp goes to the hero");
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.hud(), "lastCombo") == 1, 5_000),
                "the HUD shows the combo count");
    }

    @Test
    @Order(2)
    void skillKeysSpendMpAndStartTheCooldown() {
        int[] slots = Phone.shortcuts();
        byte[] keys = (byte[]) Phone.get("GameData", "activeStages");
        int skill = slots[2];
        int cost = (Integer) Phone.call("GameData", "getSkillCost", 0, skill);
        int cooldown = (Integer) Phone.call("GameData", "getSkillCooldown", 0, skill);
        assertTrue(Phone.waitFor(() -> Phone.hero()[5] == 0, 10_000), "hero standing");
        // the new hero's MP comes from random equipment: the setup gives him MP for two uses of
        // skill 2, and less than skill 3 needs once skill 2 is used
        assertTrue((Integer) Phone.call("GameData", "getSkillCost", 0, slots[3]) > cost);
        // Max MP and MP at 2 × cost: after one use exactly cost is left, which the assert above
        // puts below skill 3's cost.
        Phone.heroStats()[8] = Phone.heroStats()[6] = 2 * cost;
        int mp0 = Phone.heroStats()[6];
        Phone.key(keys[2]); // '7'
        int[] cd = (int[]) Phone.get(Phone.world(), "cooldowns");
        assertTrue(Phone.waitFor(() -> cd[skill] > 0, 10_000), "cooldown started");
        // Allows up to 100 of countdown between the press and this read.
        assertTrue(cd[skill] <= cooldown && cd[skill] > cooldown - 100, "cooldown from getSkillCooldown: " + cd[skill]);
        assertEquals(mp0 - cost, Phone.heroStats()[6], "MP cost from getSkillCost");

        // a soldier's blow may stun the hero for a moment (no input read): press until answered
        int mp1 = Phone.heroStats()[6];
        // A stunned hero reads no input, so the key is pressed every 100 ms until the notice
        // shows.
        assertTrue(Phone.repeatUntil(keys[2], 100, () -> log().contains("技能冷却中！"), 10_000), "still cooling down");
        assertEquals(mp1, Phone.heroStats()[6], "no MP spent while cooling down");
        assertTrue(Phone.heroStats()[6] < (Integer) Phone.call("GameData", "getSkillCost", 0, slots[3]), "MP short for skill 3");
        // keys[3] is '9'
        assertTrue(Phone.repeatUntil(keys[3], 100, () -> log().contains("真气不足！"), 10_000), "not enough MP");
        assertEquals(0, cd[slots[3]], "a refused skill starts no cooldown");
    }

    /** A skill key pressed while it cools down changes nothing in a strike under way. */
    @Test
    @Order(3)
    void aCoolingSkillKeyLeavesAStrikeAsItIs() {
        byte[] keys = (byte[]) Phone.get("GameData", "activeStages");
        int skill = Phone.shortcuts()[2];
        int[] cd = (int[]) Phone.get(Phone.world(), "cooldowns");
        assertTrue(Phone.waitFor(() -> Phone.hero()[5] == 0, 10_000), "hero standing");
        // A cooldown far longer than the test, so it cannot end during the strike.
        cd[skill] = 100_000;
        int mp = Phone.heroStats()[6] = Phone.heroStats()[8];
        // Press and release are sent by hand, so 5 stays held until the strike state shows.
        Phone.display().keyPressed(Phone.KEY_5);
        Phone.flush();
        assertTrue(Phone.waitFor(() -> Phone.hero()[5] == 5, 2_000), "a strike");
        Phone.display().keyReleased(Phone.KEY_5);
        Phone.flush();
        Phone.key(keys[2]);
        assertTrue(Phone.waitFor(() -> Phone.hero()[5] != 5, 5_000), "the strike ends");
        assertEquals(mp, Phone.heroStats()[6], "no MP spent");
        assertTrue(cd[skill] > 99_000, "the cooldown goes on: " + cd[skill]);
    }

    // ---- helpers

    /** Watches the soldiers' states between key presses: 9 chase, 6 knocked back. */
    private static final class Sampler extends Thread {
        /**
         * Written by the sampler thread and read by the test thread, hence volatile.
         */
        volatile boolean done, chased, knocked;

        Sampler() {
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!done) {
                try {
                    for (Object u : Phone.creatures()) {
                        chased |= Phone.states(u)[5] == 9;
                        knocked |= Phone.states(u)[5] == 6;
                    }
                } catch (RuntimeException busy) {
                    // the table changed while read
                }
                Phone.sleep(10);
            }
        }
    }

    private static String log() {
        StringBuilder b = new StringBuilder();
        for (Object e : (Vector<?>) Phone.get("GameCanvas", "messageQueue"))
            b.append(((String[]) e)[0]).append('\n');
        return b.toString();
    }
}
