import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The rules job 5 and 14 rest on: the X0 command's quest-0 hints in another visiting order (by
 * keys on map 0), GameCanvas.checkCondition's atoms (R/A/S with m = 0, 1, F; X0, X1, E, C, K) and
 * its strictly left-to-right & and |, the GE command's reward count by the combo count and the M
 * command's kept and relative axes.
 * Conditions and GE are called by reflection in the running game while its loop is held
 * (inKeyEvent), so the game's own scans do not share conditionResult meanwhile.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScriptRulesTest {

    /** Smith and druggist first: the X0 hint then names the old master still to be visited. */
    @Test
    @Order(1)
    void hintNamesTheMasterAfterSmithAndDruggist() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.game("phase") == 3 && Phone.get("GameCanvas", "hud") != null, 30_000), "main menu");
        Phone.sleep(300);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.game("phase") == 4 && Phone.map() == 1, 30_000), "intro on map 1");
        Phone.sleep(500);
        Phone.key(Phone.LEFT_SOFT);
        // The hero starts on map 0 at tile (14,13); the walks below go from there.
        assertTrue(Phone.waitFor(() -> Phone.map() == 0 && Phone.game("subPhase") == 0 && Phone.tile(1) == 14 && Phone.tile(2) == 13, 30_000), "map 0 at (14,13)");

        Phone.walkX(13);
        Phone.walkY(12);
        talk(); // 孔明: quest 0
        Phone.walkX(15); // the smith
        talk();
        assertTrue(Phone.flag(6));
        assertTrue(Phone.logged("找擅长武学的老者"), "smith alone: the master next");
        // Waiting until the smith's hint leaves the log means the next check sees the druggist's
        // hint, not the old one.
        assertTrue(Phone.waitFor(() -> !Phone.logged("找擅长武学的老者"), 30_000), "the smith's hint has scrolled away");
        Phone.walkX(19); // the druggist
        talk();
        assertTrue(Phone.flag(7));
        // Flag 5 stays unset: the master has not been visited.
        assertFalse(Phone.flag(5));
        assertTrue(Phone.logged("找擅长武学的老者"), "smith and druggist: the master still to visit");
        assertFalse(Phone.quest(0, 1), "two of three visits");
    }

    @Test
    @Order(2)
    void questAtomsFollowReceivedCompletedRewarded() {
        hold(true);
        try {
            // Digit 0 means the state is not reached and 1 that it is; F means exactly that state,
            // not yet the next. For example RF03 is received but not completed.
            assertConditions("quest 3 untouched", "R003 A003 S003", "R103 RF03 A103 AF03 S103 SF03");
            Phone.call("GameData", "onQuestReceived", 3);
            assertConditions("received", "R103 RF03 A003 S003", "R003 A103 AF03 S103");
            Phone.call("GameData", "onQuestComplete", 3);
            assertConditions("completed", "R103 A103 AF03 S003", "RF03 A003 S103");
            Phone.call("GameData", "markQuestRewarded", 3);
            assertConditions("rewarded", "R103 A103 S103", "RF03 AF03 S003 SF03");
        } finally {
            hold(false);
        }
    }

    @Test
    @Order(3)
    void flagChoiceCounterPlaceAndKeyAtomsAndLeftToRightJoins() {
        hold(true);
        int[] s = (int[]) Phone.get(Phone.world(), "states");
        // The C checks move the hero, so the finally restores this position.
        int x = s[1], y = s[2];
        try {
            ((boolean[]) Phone.get("GameData", "flags"))[3] = true;
            ((byte[]) Phone.get("GameData", "choiceResults"))[2] = 1;
            ((byte[]) Phone.get("GameCanvas", "eventFlags"))[40] = 2;
            // X1 takes a flag digit and its value (X131: flag 3 is set). X0 takes a choice slot
            // and its answer. E takes a hex line, 28 = 40, and must equal the count.
            assertConditions("flag 3 set, slot 2 answered 1, line 40 ran twice",
                    "X131 X140 X021 E282", "X130 X141 X020 X011 E281 E280");

            // C: tiles 13..14 x 12..12, i.e. pixels [208, 240] x [192, 208], both edges inclusive
            for (int[] p : new int[][] { { 208, 192 }, { 240, 208 }, { 216, 200 } }) {
                s[1] = p[0];
                s[2] = p[1];
                assertConditions("hero at " + p[0] + "," + p[1], "C00D0C0E0C", "");
            }
            // Each point is one pixel outside one edge of the box.
            for (int[] p : new int[][] { { 207, 200 }, { 241, 200 }, { 216, 191 }, { 216, 209 } }) {
                s[1] = p[0];
                s[2] = p[1];
                assertConditions("hero at " + p[0] + "," + p[1], "", "C00D0C0E0C");
            }

            Phone.set("GameCanvas", "lastKeyCode", 53);
            // 53 is the character code of '5'. K05 also matches the fire code 5.
            assertConditions("'5' held", "K05", "K06");
            Phone.set("GameCanvas", "lastKeyCode", 5);
            assertConditions("fire held", "K05", "");
            Phone.set("GameCanvas", "lastKeyCode", 6);
            assertConditions("another key", "", "K05");
            // Reset so no key stays held for the game afterwards.
            Phone.set("GameCanvas", "lastKeyCode", 0);

            // no precedence: a false before & ends the line, a true before | makes it
            assertConditions("joins", "X131&X021 X130|X021 X131|X130 X131&X130|X021 X130|X131&X021",
                    "X131&X020 X130|X020 X130&X131|X131 X131&X130|X020");
            // L: script index 5 is the druggist on map 0, index 6 stands for nobody here
            assertConditions("sprites", "L005 L106", "L105 L006");
            // the shape of map 11's line 47 once quest 4 is complete and the sprite is gone:
            // A004 false before & ends it, so it does not fire again
            Phone.call("GameData", "onQuestReceived", 4);
            Phone.call("GameData", "onQuestComplete", 4);
            // X130&X131|X131 is already false in the joins above: a false before & stops the line
            // even when a true follows |.
            assertConditions("line 47 after the fall", "A104|L106", "A004&X141|L106");
        } finally {
            s[1] = x;
            s[2] = y;
            hold(false);
        }
    }

    /** GE: 0 kills no item, 1-49 one, 50 two, 120 three, 200 four, 320 five, all different. */
    @Test
    @Order(4)
    void endingRewardCountScalesWithCombo() {
        Object game = Phone.screen();
        // Pairs of kills and expected rewards. The steps are at 1, 50, 120, 200 and 320; 999 stays
        // at 5.
        int[][] cases = { { 0, 0 }, { 1, 1 }, { 49, 1 }, { 50, 2 }, { 119, 2 }, { 120, 3 }, { 199, 3 },
                { 200, 4 }, { 319, 4 }, { 320, 5 }, { 999, 5 } };
        hold(true);
        try {
            for (int[] c : cases) {
                Hashtable<?, ?> rewards = new Hashtable<>();
                // A fresh table for every case, so the counts of earlier cases do not add up.
                Phone.set("GameCanvas", "noMoney", rewards);
                // Cleared so the assert sees this call set it.
                Phone.set("GameCanvas", "noEquipNotice", false);
                Phone.set(Phone.world(), "eventCount", c[0]);
                Phone.set(game, "scriptBuffer", new StringBuffer("GE#"));
                Phone.call(game, "executeScript");
                assertTrue((Boolean) Phone.get("GameCanvas", "noEquipNotice"), "clear data marked at " + c[0]);
                assertEquals(c[1], rewards.size(), c[0] + " kills");
                Set<Integer> ids = new HashSet<>();
                for (Object card : rewards.values())
                    ids.add(Phone.getInt(card, "stageIndex"));
                assertEquals(c[1], ids.size(), "no item twice");
                // Every reward id is 4 mod 5.
                for (int id : ids)
                    assertEquals(4, id % 5, "ids 4, 9, 14, 19, 24");
            }
        } finally {
            hold(false);
        }
    }

    /** M with EE on one axis keeps it; the other axis then gives a step sn of n tiles. */
    @Test
    @Order(5)
    void moveKeepsOneAxisAndStepsAlongTheOther() {
        Object game = Phone.screen();
        hold(true);
        try {
            int x = Phone.hero()[1], y = Phone.hero()[2];
            // EE keeps an axis. Otherwise the first digit gives the direction (1 down or right, 0
            // up or left) and the second the tiles, 16 pixels each: 12 is +32 px.
            Phone.set(game, "scriptBuffer", new StringBuffer("M00EE123#"));
            Phone.call(game, "executeScript");
            assertEquals(x, Phone.getInt(Phone.world(), "goalX"), "x kept");
            assertEquals(y + 2 * 16, Phone.getInt(Phone.world(), "goalY"), "two tiles down");
            Phone.set(game, "scriptBuffer", new StringBuffer("M0003EE3#"));
            Phone.call(game, "executeScript");
            assertEquals(x - 3 * 16, Phone.getInt(Phone.world(), "goalX"), "three tiles left");
            assertEquals(y, Phone.getInt(Phone.world(), "goalY"), "y kept");
        } finally {
            hold(false);
        }
    }

    // ---- helpers

    /** Holds or releases the game loop (it skips update and paint while inKeyEvent). */
    private static void hold(boolean on) {
        Phone.set(Phone.screen(), "inKeyEvent", on);
        // Lets the frame in progress finish before the reflective calls.
        Phone.sleep(300);
    }

    /** Each space-separated condition evaluated as script line 0 of the map (restored after). */
    private static void assertConditions(String when, String trueOnes, String falseOnes) {
        String[] lines = (String[]) Phone.get("GameCanvas", "scriptLines");
        String saved = lines[0];
        try {
            // Splitting "" gives one empty string, which the isEmpty test skips.
            for (String c : trueOnes.split(" "))
                if (!c.isEmpty()) {
                    lines[0] = c + "@#";
                    assertTrue((Boolean) Phone.call(Phone.screen(), "checkCondition", 0), when + ": " + c);
                }
            for (String c : falseOnes.split(" "))
                if (!c.isEmpty()) {
                    lines[0] = c + "@#";
                    assertFalse((Boolean) Phone.call(Phone.screen(), "checkCondition", 0), when + ": " + c);
                }
        } finally {
            lines[0] = saved;
        }
    }

    /** 5 under a person: the text box, then 5 until walking resumes. */
    private static void talk() {
        Phone.sleep(300);
        Phone.hold(Phone.KEY_5, 300);
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 5, 10_000), "a text box");
        Phone.sleep(200);
        // At most 20 presses, so a box that never closes fails the assert instead of hanging.
        for (int i = 0; i < 20 && Phone.game("subPhase") == 5; i++) {
            Phone.key(Phone.KEY_5);
            Phone.sleep(150);
        }
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 0, 5_000), "walking again");
        Phone.sleep(300);
    }
}
