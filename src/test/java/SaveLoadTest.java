/*
 * Runs a full save-and-load round trip on the emulated phone and then checks the limit on free
 * saves. The first test sets game state by reflection and saves it into slot 1 from the game
 * menu's 系统 page, keeping a snapshot(). It then changes every part of that state, quits to the
 * main menu and loads slot 1, comparing each snapshot key. The second test relies on
 * OrderAnnotation running it after the first: it keeps the loaded game, spends the chances counted
 * in GameCanvas.chapter on slot 2, and checks that the purchase prompt leaves the slot untouched
 * unless Dialog.paid is set.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 9: save from the game menu's 系统 page into a record-store slot, load it back through
 * 再征沙场 (an empty slot first: a notice); then the five free saves and the unpaid purchase prompt.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveLoadTest {

    @Test
    @Order(1)
    void saveThenLoadThroughMainMenu() {
        Phone.toMainMenu(30_000);
        Phone.newGameOnMap0();
        Phone.hold(Phone.RIGHT, 600); // a few steps away from the start

        // what play would have left behind: level 2, a quest taken, flags, a shortcut changed
        int[] s = Phone.heroStats();
        // Copying index 21 into index 11 before processLevelUps is what the summary check below
        // expects to show as 等级：2.
        s[11] = s[21];
        Phone.call(Phone.world(), "processLevelUps");
        Phone.call("GameData", "onQuestReceived", 2);
        ((boolean[]) Phone.get("GameData", "flags"))[3] = true;
        ((byte[]) Phone.get("GameCanvas", "eventFlags"))[7] = 5;
        Phone.set("GameData", "loadState", (byte) 2);
        Phone.shortcuts()[1] = 5;
        potions()[4][0] = 3;
        // The record lands in recordsById and bumps nextRecordId, both captured under the "stones"
        // key.
        Phone.call(Phone.world(), "storeRecord", new int[] {2, 7, 8}); // a stone from a kill

        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 2, 10_000), "game menu");
        openSystemPage();
        // The first FIRE opens the save prompt still offering five chances; the second confirms
        // it, taking chapter from 5 to 4.
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.hud(), "saveFull"), "有5次保存机会");
        Phone.key(Phone.FIRE);
        assertEquals(4, Phone.getInt("GameCanvas", "chapter"), "one save chance used");
        // Row 0 is slot 1's summary: place name, level, and the play time as hh:mm:ss.
        String[] summary = ((String[][]) Phone.get(Phone.hud(), "saveSummary"))[0];
        assertEquals("新野", summary[0]);
        assertEquals("等级：2", summary[1]);
        assertTrue(summary[2].matches("\\d\\d:\\d\\d:\\d\\d"), summary[2]);
        shot("saved");
        // Baseline for the final comparison, taken straight after the save.
        Map<String, String> saved = snapshot();

        // later play changes all of it again, then 退出 to the main menu
        Phone.key(Phone.RIGHT_SOFT);
        // Two right-soft presses leave the menu; sub 0 means the hero walks again.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 0, 10_000), "walking");
        Phone.hold(Phone.DOWN, 400);
        // Waiting for a changed place ensures the position really differs, so equality on "place"
        // after loading proves the load restored it.
        assertTrue(Phone.waitFor(() -> !snapshot().get("place").equals(saved.get("place")), 5_000), "walked on");
        Phone.heroStats()[12] += 500;
        ((boolean[]) Phone.get("GameData", "flags"))[3] = false;
        ((byte[]) Phone.get("GameCanvas", "eventFlags"))[7] = 0;
        ((byte[][]) Phone.get("GameData", "questProgress"))[2][0] = 0;
        Phone.set("GameData", "loadState", (byte) 0);
        Phone.shortcuts()[1] = 4;
        potions()[4][0] = 10;
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 2, 10_000), "game menu");
        openSystemPage();
        // From 退出, the first FIRE asks and the second confirms; phase 3 is the main menu.
        Phone.key(Phone.DOWN); // 退出
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.phase() == 3, 10_000), "main menu");

        // 再征沙场: slot 2 is empty (notice, nothing loaded), slot 1 comes back
        Phone.key(Phone.RIGHT);
        // RIGHT moved to 再征沙场, and FIRE opens its slot list (menuMode -1).
        Phone.key(Phone.FIRE);
        assertEquals(-1, Phone.getInt(Phone.hud(), "menuMode"));
        // Slot 2 was never written, so choosing it must raise noRecord instead of loading.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.hud(), "noRecord"), "无记录，不可读取！");
        shot("noRecord");
        // Dismissing the notice must leave phase at 3, showing nothing was loaded.
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get(Phone.hud(), "noRecord"));
        assertEquals(3, Phone.phase(), "still in the main menu");
        // LEFT returns to slot 1; FIRE asks 读取当前记录吗 and the next FIRE loads it into phase 4.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.hud(), "readPending"), "读取当前记录吗？");
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.phase() == 4 && Phone.sub() == 0, 30_000), "loaded game walking");
        shot("loaded");
        Map<String, String> loaded = snapshot();
        // Every saved key must match, chapter included, so the save chances travel with the slot.
        for (String k : saved.keySet())
            assertEquals(saved.get(k), loaded.get(k), k);
    }

    /** GameCanvas.chapter counts the save chances: after the fifth save, the purchase prompt answers unpaid. */
    @Test
    @Order(2)
    void fiveFreeSavesThenUnpaidPurchasePrompt() {
        // Depends on the first test having loaded slot 1 with four chances left.
        assertEquals(4, Phone.getInt("GameCanvas", "chapter"), "the loaded game kept its chances");
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 2, 10_000), "game menu");
        openSystemPage();
        Phone.key(Phone.RIGHT); // slot 2
        // Example: left = 4 shows 有4次保存机会 and leaves chapter at 3; after left = 1 it is 0.
        for (int left = 4; left > 0; left--) {
            Phone.key(Phone.FIRE);
            assertTrue((Boolean) Phone.get(Phone.hud(), "saveFull"), "有" + left + "次保存机会");
            if (left == 1)
                shot("lastChance");
            Phone.key(Phone.FIRE);
            assertEquals(left - 1, Phone.getInt("GameCanvas", "chapter"));
        }
        boolean[] used = (boolean[]) Phone.get(Phone.hud(), "slotUsed");
        assertTrue(used[0] && used[1], "both slots hold a game");
        assertEquals("等级：2", ((String[][]) Phone.get(Phone.hud(), "saveSummary"))[1][1]);
        // Cloned so the later comparison still holds the old bytes even if the slot array is
        // rewritten in place.
        byte[] slot2 = ((byte[][]) Phone.get("GameCanvas", "saveSlots"))[1].clone();

        Phone.sleep(1500); // the play time moves on, so a further save would show
        // With chapter at 0, FIRE gives the purchase prompt (waitingTask) rather than a save.
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get(Phone.hud(), "saveFull"), "no free save left");
        assertTrue((Boolean) Phone.get(Phone.hud(), "waitingTask"), "购买5次保存机会吗？");
        // Accepting the purchase while Dialog.paid is false yields the 购买未成功 notice; the next FIRE
        // closes it.
        Phone.key(Phone.FIRE);
        shot("unpaid");
        assertTrue((Boolean) Phone.get("Dialog", "dismissed"), "购买未成功！");
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get(Phone.hud(), "waitingTask"), "prompt closed");
        assertFalse((Boolean) Phone.get(Phone.hud(), "saveFull"), "no save offered");
        // A refused purchase adds no chances.
        assertEquals(0, Phone.getInt("GameCanvas", "chapter"));
        Phone.call(Phone.hud(), "refreshScreen");
        assertArrayEquals(slot2, ((byte[][]) Phone.get("GameCanvas", "saveSlots"))[1], "slot 2 not written");

        // only a test pays: the purchase adds five chances and the save goes on
        Phone.set("Dialog", "paid", true);
        try {
            // These presses go through the purchase again; with paid set, the test expects it to
            // end on the save prompt with five chances.
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
            assertTrue((Boolean) Phone.get(Phone.hud(), "saveFull"), "有5次保存机会");
            // Confirming spends one of the five (5 to 4), and slot 2 differs from the clone
            // because play time moved on.
            Phone.key(Phone.FIRE);
            assertEquals(4, Phone.getInt("GameCanvas", "chapter"));
            assertFalse(Arrays.equals(slot2, ((byte[][]) Phone.get("GameCanvas", "saveSlots"))[1]), "slot 2 written");
        } finally {
            // Reset in finally so a failed assertion does not leave later tests paying.
            Phone.set("Dialog", "paid", false);
        }
    }

    // ---- helpers (private to this class)

    /** Everything the slot keeps: map, place, stats, cards, stones, potions, quests, flags, shortcuts. */
    private static Map<String, String> snapshot() {
        // TreeMap keeps keys sorted, so failures list them in a stable order.
        Map<String, String> m = new TreeMap<>();
        Object hero = Phone.world();
        m.put("map", "" + Phone.map());
        int[] states = (int[]) Phone.get(hero, "states");
        m.put("place", states[1] + "," + states[2]);
        int[] s = ((int[]) Phone.get(hero, "stats")).clone();
        m.put("stats", Arrays.toString(s));
        StringBuilder cards = new StringBuilder();
        Hashtable<?, ?> byId = (Hashtable<?, ?>) Phone.get(hero, "cardsById");
        // Copying into a TreeMap orders the cards by id, so two equal collections give equal
        // strings regardless of Hashtable iteration order.
        for (Object k : new TreeMap<>(byId).keySet()) {
            Object c = byId.get(k);
            cards.append(k).append(':').append(Phone.get(c, "stageIndex")).append('/')
                    .append(Phone.get(c, "subIndex")).append(Arrays.deepToString((int[][]) Phone.get(c, "slots")));
        }
        m.put("cards", cards.toString());
        m.put("nextCardId", "" + Phone.get(hero, "nextCardId"));
        StringBuilder stones = new StringBuilder();
        Hashtable<?, ?> records = (Hashtable<?, ?>) Phone.get(hero, "recordsById");
        for (Object k : new TreeMap<>(records).keySet())
            stones.append(k).append(Arrays.toString((int[]) records.get(k)));
        // nextRecordId is included so the id counter must also survive the load.
        m.put("stones", stones + " next " + Phone.get(hero, "nextRecordId"));
        m.put("potions", Arrays.deepToString(potions()));
        m.put("skills", Arrays.deepToString(((short[][][]) Phone.get("GameData", "skillInfo"))[0]));
        m.put("quests", "" + Phone.get(hero, "pendingEvents") + Phone.get(hero, "eventHistory")
                + Arrays.deepToString((byte[][]) Phone.get("GameData", "questProgress")));
        m.put("flags", Arrays.toString((boolean[]) Phone.get("GameData", "flags")) + " "
                + Phone.get("GameData", "loadState") + " " + Phone.get("GameData", "loadPercent"));
        m.put("eventFlags", Arrays.toString((byte[]) Phone.get("GameCanvas", "eventFlags")));
        m.put("shortcuts", Arrays.toString(Phone.shortcuts()) + Arrays.toString((byte[]) Phone.get("GameData", "activeStages")));
        m.put("chapter", "" + Phone.get("GameCanvas", "chapter"));
        return m;
    }

    private static void openSystemPage() {
        byte[] c = (byte[]) Phone.get(Phone.hud(), "menuCursor");
        // menuCursor is read live after each DOWN; the 11-press cap stops the loop if index 10 is
        // never reached.
        for (int i = 0; i < 11 && c[0] != 10; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // subMode 5 marks the 系统 page as open.
        assertEquals(5, Phone.getInt(Phone.hud(), "subMode"), "系统");
    }

    private static int[][] potions() {
        return (int[][]) Phone.get("GameData", "itemStock");
    }

    private static void shot(String name) {
        // The short pause lets the screen repaint before the capture.
        Phone.sleep(200);
        Phone.shot(new File("target/SaveLoadTest-" + name + ".png"));
    }
}
