/*
 * Checks single game rules by calling game methods through reflection inside one running game,
 * which inGame starts once for the whole class. Most tests build their own standalone units with
 * the helpers below (player, creature, card, mob) instead of touching the world's hero. They then
 * call attack, updateAction, setEquipped or update and read the changed stats and states arrays.
 * Only the shooting test takes a value from the live game: the camera position, used to place its
 * arrows. The int arrays are read and written in place, so setting an index before a call changes
 * what the game sees.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules job 6 rests on, called by reflection in the running game (the integrity gates need the
 * splash loop to have run): BattleUnit.attack (damage and defence, dodge, crit, knock-back, death,
 * element effects and their wearing off),
 * Player.grantReward with level-ups, GameData.buildBattleUnit and Stage slots, and the activation
 * of hidden attributes by Player.linkCards (elementIndexOf) when equipping, and Mob.update's flight
 * of an archer's arrows.
 */
class CombatRulesTest {

    @BeforeAll
    static void inGame() {
        // The integrity gates only pass once the splash loop has run, so the game must reach the
        // main menu before any rule method is called.
        Phone.toMainMenu(30_000);
        Phone.newGameOnMap0();
    }

    @Test
    void damageIsRolledAttackLessDefenceWithAQuarterAlwaysThrough() {
        Object soldier = creature(100, 0);
        // Each defence value gets a fresh hero, so the first pass's knock-back state and lost HP
        // cannot carry into the second.
        for (int defence : new int[] { 20, 1000 }) {
            Object hero = player();
            Phone.stats(hero)[10] = defence;
            int hp = Phone.stats(hero)[5];
            Phone.call(soldier, "attack", hero);
            int loss = hp - Phone.stats(hero)[5];
            Set<Integer> possible = new HashSet<>();
            // The attack of 100 is rolled at 90 to 109 percent. Take r = 0 and defence 20: rolled
            // is 90, 90*75/100 = 67, 67 - 20 = 47, plus 90*25/100 = 22, giving 69. With defence
            // 1000 the first part clamps to 0, so only the quarter (22) gets through.
            for (int r = 0; r < 20; r++) {
                int rolled = 100 * (90 + r) / 100;
                possible.add(Math.max(0, rolled * 75 / 100 - defence) + rolled * 25 / 100);
            }
            assertTrue(possible.contains(loss), "defence " + defence + ": lost " + loss + ", expected one of " + possible);
            assertEquals("-" + loss, lastMessage(hero), "the damage shown");
            // State index 5 holds the action; 6 is knock-back, 7 (below) is fallen.
            assertEquals(6, Phone.states(hero)[5], "knocked back");
        }
    }

    @Test
    void dodgeTakesNoDamage() {
        Object hero = player();
        // Dodge is set high enough that the hit is expected to miss every time; the test asserts
        // no HP loss and no knock-back.
        Phone.stats(hero)[28] = 100;
        int hp = Phone.stats(hero)[5];
        Phone.call(creature(100, 0), "attack", hero);
        assertEquals(hp, Phone.stats(hero)[5]);
        assertEquals("s闪避", lastMessage(hero));
        assertEquals(0, Phone.states(hero)[5], "no knock-back");
    }

    @Test
    void elementWeakensUnlessOvercomeAndWearsOff() {
        Object soldier = creature(10, 0);
        Phone.stats(soldier)[13] = 3; // 火
        // A soldier of level 0, as the creature helper makes, applies no element effect at all.
        Phone.stats(soldier)[14] = 10; // level: effects need level > 0
        Object hero = player();
        Phone.stats(hero)[9] = 100;
        Phone.stats(hero)[10] = 50;
        Phone.stats(hero)[13] = 2; // 水克火: the soldier's fire does nothing to water
        Phone.call(soldier, "attack", hero);
        assertEquals(-1, Phone.getInt(hero, "action"), "no effect on an element that overcomes it");

        Phone.stats(hero)[13] = 0; // 火克金
        Phone.call(soldier, "attack", hero);
        assertEquals(3, Phone.getInt(hero, "action"), "weakened");
        // The weakening scales both values to 30 percent: 100 becomes 30 and 50 becomes 15.
        assertEquals(30, Phone.stats(hero)[9], "attack to 30 percent");
        assertEquals(15, Phone.stats(hero)[10], "defence to 30 percent");
        // The bound of 1000 ticks keeps the test from hanging if the effect never ends. The
        // asserts below then report the failure.
        for (int i = 0; i < 1000 && Phone.getInt(hero, "action") != -1; i++)
            Phone.call(hero, "updateAction");
        assertEquals(-1, Phone.getInt(hero, "action"), "wears off");
        assertEquals(100, Phone.stats(hero)[9], "attack back");
        assertEquals(50, Phone.stats(hero)[10], "defence back");
    }

    @Test
    void heroCritDoublesTheAttack() {
        Object hero = player();
        Phone.stats(hero)[9] = 100;
        // Per the cap, crits land on about a fifth of the hits, so 300 hits almost surely show
        // both kinds.
        Phone.stats(hero)[27] = 100; // capped at 20 percent
        Object soldier = creature(0, 0);
        // Huge HP keeps the soldier alive through all 300 hits; at most 218 × 300 = 65,400 is
        // lost.
        Phone.stats(soldier)[5] = Phone.stats(soldier)[7] = 1_000_000;
        boolean normal = false, crit = false;
        for (int i = 0; i < 300; i++) {
            int hp = Phone.stats(soldier)[5];
            Phone.call(hero, "attack", soldier);
            int loss = hp - Phone.stats(soldier)[5];
            // With defence 0 the loss is about the rolled attack, 90 to 109. A crit doubles the
            // attack to 200, giving about 180 to 218; the bounds leave a margin of one.
            assertTrue(loss >= 89 && loss <= 109 || loss >= 179 && loss <= 218, "loss " + loss);
            normal |= loss <= 109;
            crit |= loss >= 179;
        }
        assertTrue(normal && crit, "both plain hits and crits");
    }

    @Test
    void killGivesExpAndLevelsWithPoints() {
        Object hero = player();
        int[] s = Phone.stats(hero);
        s[9] = 100;
        s[2] = 1;
        // The hero starts exactly at the level-1 threshold, so the kill's experience decides how
        // many levels follow.
        s[21] = (Integer) Phone.call("Player", "experienceNeeded", 1);
        s[11] = 0;
        s[5] = 10;
        s[6] = 0;
        Object soldier = creature(0, 0);
        Phone.stats(soldier)[5] = 1;
        // Traced through the level-ups: 250 - 120 = 130 is enough for level 3's 122, and 130 - 122
        // = 8 remains.
        Phone.stats(soldier)[11] = 250; // 120 for level 2, 122 for level 3, 8 left
        Phone.call(hero, "attack", soldier);

        assertEquals(7, Phone.states(soldier)[5], "the soldier falls");
        assertEquals(1, Phone.getInt(hero, "eventCount"), "combo count");
        assertEquals(3, s[2], "two levels");
        assertEquals(8, s[11], "exp carried over");
        assertEquals((Integer) Phone.call("Player", "experienceNeeded", 3), s[21], "next threshold");
        // Two level-ups: 2 × 5 = 10 stat points and 2 × 1 = 2 skill points.
        assertEquals(10, s[15], "5 stat points a level");
        assertEquals(2, s[16], "1 skill point a level");
        assertEquals(s[7], s[5], "HP refilled");
        assertEquals(s[8], s[6], "MP refilled");
        boolean logged = false;
        for (Object e : (Vector<?>) Phone.get("GameCanvas", "messageQueue"))
            logged |= ((String[]) e)[0].equals("0升级 3");
        assertTrue(logged, "升级 3 in the log");
    }

    @Test
    void itemsAreBuiltWithHiddenAttributesUnmarked() {
        // Item 0 with element 2. Each slot row is read as {node, value, active flag}.
        Object weapon = Phone.call("GameData", "buildBattleUnit", 0, 2);
        int[][] slots = (int[][]) Phone.get(weapon, "slots");
        assertEquals(2, Phone.getInt(weapon, "subIndex"));
        assertEquals(0, slots[0][0], "base attack node");
        assertEquals(81, slots[0][1], "{0,80,80} rolls 81");
        assertEquals(1, slots[0][2], "base counts at once");
        boolean hidden = false;
        for (int[] slot : slots)
            hidden |= slot[0] == 14 && slot[2] == 0; // node 12 + element: level of 水, not yet active
        assertTrue(hidden, "the element's hidden attribute");
        assertTrue((Boolean) Phone.call(weapon, "hasUnmarked"));
        assertTrue((Boolean) Phone.call(weapon, "hasAnyReady"));

        // Element 7 exceeds the element range by 5: it yields element 2 but only the base slot.
        Object plain = Phone.call("GameData", "buildBattleUnit", 0, 7); // 5 + element: base only
        assertEquals(2, Phone.getInt(plain, "subIndex"));
        assertEquals(-1, ((int[][]) Phone.get(plain, "slots"))[1][0], "nothing after the base");
        assertFalse((Boolean) Phone.call(plain, "hasUnmarked"));
        assertFalse((Boolean) Phone.call(plain, "hasAnyReady"));
    }

    @Test
    void equippingAGeneratingElementActivatesHiddenAttributes() {
        Object hero = player();
        // weapon 金 (slot 22) → 护符 slot 25: 金生水 activates a 水 item; 土生金 from slot 26 closes the ring
        Object weapon = card(0, 0, 9);
        Object charm = card(20, 2, 5);
        Object ring = card(15, 4, 3);
        for (Object c : new Object[] { weapon, charm, ring })
            Phone.call(hero, "addCard", c);
        // The charm alone (below) gets no link yet; its dodge counts only once the weapon is on.
        Phone.call(hero, "setEquipped", 0, true, 0);
        Phone.call(hero, "setEquipped", 1, true, 1);
        assertEquals(5, Phone.stats(hero)[28], "the charm's hidden dodge counts");
        Phone.call(hero, "setEquipped", 2, true, 2);
        assertEquals(5 + 9, Phone.stats(hero)[28], "the weapon's too, through the ring");
        Phone.call(hero, "setEquipped", 1, false, 1);
        assertEquals(9, Phone.stats(hero)[28], "unequipped: the charm's part is gone");

        // The charm is changed in place while unequipped, so re-equipping re-runs linkCards with
        // the new element.
        Phone.set(charm, "subIndex", 1); // 金克木: no link
        Phone.call(hero, "setEquipped", 1, true, 1);
        assertEquals(9, Phone.stats(hero)[28], "an overcome element stays inactive");
    }

    @Test
    void aShotFiredDownwardFliesOnWhileAnArcEnds() {
        // The arrows start 100 pixels above the camera point, presumably to keep them in the view
        // that update acts on.
        int x = Phone.getInt("GameCanvas", "cameraX"), y = Phone.getInt("GameCanvas", "cameraY") - 100;
        Object down = mob(3, x + 100, y), arc = mob(1, x - 50, y);
        for (int i = 0; i < 11; i++) {
            Phone.call(down, "update");
            Phone.call(arc, "update");
        }
        assertEquals(0, Phone.getInt(down, "state"), "the downward shot still flies");
        // The downward shot moves 9 per update, so after 11 updates y = start + 99.
        assertEquals(y + 11 * 9, Phone.getInt(down, "y"));
        assertEquals(1, Phone.getInt(arc, "state"), "the arc ends once it falls faster than 6");
    }

    // ---- helpers

    /** An archer's arrow (mob kind 0) fired in the given direction, 3 being down. */
    private static Object mob(int direction, int x, int y) {
        try {
            // The arguments are kind 0, x, y, direction and 10.
            return Phone.cls("Mob").getConstructor(int.class, int.class, int.class, int.class, int.class)
                    .newInstance(0, x, y, direction, 10);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A hero standing alone: 1000 HP, no defence, no dodge, no crit. */
    private static Object player() {
        Object p = newInstance("Player");
        // Type 0 with the action at index 5 set to 0, so the hero starts standing.
        Phone.call(p, "setStates", (Object) new int[] { 0, 100, 100, 100, 100, 0, 0, 0, 0 });
        int[] s = new int[37];
        s[5] = s[7] = 1000;
        s[8] = 50;
        // Indices 22 to 26 are the equipment slots, and -1 marks an empty slot.
        for (int i = 22; i <= 26; i++)
            s[i] = -1;
        Phone.call(p, "setStats", (Object) s);
        return p;
    }

    /** A soldier (type 19) with the given attack and defence, level 0 (no element effect). */
    private static Object creature(int attack, int defence) {
        Object c;
        try {
            c = Phone.cls("Creature").getConstructor(int.class, int.class).newInstance(0, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Type 19 in index 0 makes this unit a soldier.
        Phone.call(c, "setStates", (Object) new int[] { 19, 130, 100, 130, 100, 0, 0, 0, 0 });
        int[] s = new int[26];
        s[5] = s[7] = 1000;
        s[9] = attack;
        s[10] = defence;
        Phone.call(c, "setStats", (Object) s);
        // Without this the soldier's attack method is not exercised with a power of 1.
        Phone.set(c, "attackPower", 1);
        return c;
    }

    /** An item with one hidden dodge attribute (node 5 → stat 28, source 2: needs a link). */
    private static Object card(int item, int element, int dodge) {
        Object c = newInstance("Stage");
        Phone.set(c, "stageIndex", item);
        Phone.set(c, "subIndex", element);
        int[][] slots = (int[][]) Phone.get(c, "slots");
        // Replaces the first slot row, so the item carries only this one hidden attribute,
        // inactive until linked.
        slots[0] = new int[] { 5, dodge, 0 };
        return c;
    }

    private static Object newInstance(String cls) {
        try {
            // setAccessible lets the test use a no-argument constructor that may not be public.
            var k = Phone.cls(cls).getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String lastMessage(Object unit) {
        Vector<?> m = (Vector<?>) Phone.get(unit, "messages");
        // Vector.lastElement throws if the unit has logged no message, which fails the test
        // instead of returning null.
        return ((String[]) m.lastElement())[0];
    }
}
