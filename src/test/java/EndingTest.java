import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Job 14: 张颌 falls on map 11 → map 11's script completes quest 4 and fades to map 10, whose
 * ending line rewards it (GE: reward items by the combo count, written to the config record) and
 * scrolls the credits (text mode E) → the main menu; the next 初入江湖 offers the clear data.
 */
class EndingTest {

    @Test
    void bossFallsEndingCreditsRewardsByComboThenMainMenuKeepsClearData() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.game("phase") == 3 && Phone.get("GameCanvas", "hud") != null, 30_000), "main menu");
        Phone.sleep(300);
        Phone.key(Phone.FIRE); // 初入江湖
        assertTrue(Phone.waitFor(() -> Phone.game("phase") == 4 && Phone.map() == 1, 30_000), "intro on map 1");
        Phone.sleep(500);
        Phone.key(Phone.LEFT_SOFT); // skip the intro
        assertTrue(Phone.waitFor(() -> Phone.map() == 0 && Phone.game("subPhase") == 0, 30_000), "walking on map 0");

        // Shortcut (the way there is six maps of soldiers of level 7-45): quests 0-3 done and quest 4
        // received through the calls the scripts' H commands make, and the hero taken to map 11
        // through the calls the R command makes, at (34,58) facing up: where map 10's own exit
        // (line 44, R0B223A2) puts him. The game loop is held (inKeyEvent) while this runs.
        Object game = Phone.screen();
        Phone.set(game, "inKeyEvent", true);
        // Gives the loop time to see inKeyEvent before the state below changes.
        Phone.sleep(300);
        for (int q = 0; q < 4; q++) {
            Phone.call("GameData", "onQuestReceived", q);
            Phone.call("GameData", "onQuestComplete", q);
            Phone.call("GameData", "markQuestRewarded", q);
        }
        Phone.call("GameData", "onQuestReceived", 4);
        Phone.set("GameCanvas", "previousMap", (byte) 0);
        Phone.set("GameCanvas", "currentMap", (byte) 11);
        // Tile to pixel: tile × 16 + 8. So x = 34*16+8 = 552 and y = 58*16+8 = 936.
        Phone.set(game, "spawnX", (34 << 4) + 8);
        Phone.set(game, "spawnY", (58 << 4) + 8);
        Phone.set(game, "spawnMap", 2);
        // skipMapDraw is on only around spawnHero and off again before the loop resumes.
        Phone.set(game, "skipMapDraw", true);
        Phone.call(game, "spawnHero");
        Phone.set(game, "skipMapDraw", false);
        Phone.set(game, "inKeyEvent", false);
        assertTrue(Phone.waitFor(() -> Phone.map() == 11 && Phone.game("subPhase") == 0, 10_000), "walking on map 11");

        Object hero = Phone.get("GameCanvas", "world");
        Object boss = Phone.call("GameCanvas", "findSpriteByIndex", 1);
        assertTrue(boss != null, "张颌 (script index 1) is on map 11");
        assertEquals(24, ((int[]) Phone.get(boss, "states"))[0], "the boss type");
        shot("map11");
        // Shortcuts: his life down to 1 (no minutes of fighting); 49 kills since the last save,
        // so his fall is the 50th and the ending gives two items; the hero as tough as a player
        // who got here (full life far above a level-45 hit).
        ((int[]) Phone.get(boss, "stats"))[5] = 1;
        // 49 plus the boss's fall makes 50, the count that gives two reward items.
        Phone.set(hero, "eventCount", 49);
        int[] hs = (int[]) Phone.get(hero, "stats");
        hs[7] = 100000;
        hs[5] = 100000;

        // up towards him, striking with 5 until he falls
        long end = System.currentTimeMillis() + 60_000;
        // Ends when flag 4 is set (张颌 has fallen) or after 60 s.
        while (!Phone.flag(4) && System.currentTimeMillis() < end) {
            int dy = ((int[]) Phone.get(boss, "states"))[2] - ((int[]) Phone.get(hero, "states"))[2];
            // Step up only while the boss is more than 40 above. Closer, just strike.
            if (dy < -40) Phone.hold(Phone.UP, 200);
            Phone.key(Phone.KEY_5);
            Phone.sleep(100);
        }
        shot("boss");
        assertTrue(Phone.flag(4), "张颌 falls: flag 4");
        assertEquals(50, Phone.getInt(hero, "eventCount"), "his fall counts in the combo");

        assertTrue(Phone.waitFor(() -> Phone.quest(4, 1), 10_000), "line 47: quest 4 complete");
        assertTrue(Phone.logged("完成：先锋突围"));
        assertTrue(Phone.waitFor(() -> Phone.map() == 10, 20_000), "the fade to map 10");
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 5 && Phone.game("textMode") == 14, 20_000), "line 45: the credits");
        assertTrue(Phone.quest(4, 2), "quest 4 rewarded");
        byte[] runs = (byte[]) Phone.get("GameCanvas", "eventFlags");
        // eventFlags counts runs per global line index. Exactly 1 shows the line ran once and did
        // not repeat.
        assertEquals(1, runs[47], "map 11's line 2 ran once, counted under its global index 47");
        assertTrue((Boolean) Phone.get("GameCanvas", "noEquipNotice"), "clear data marked");
        Hashtable<?, ?> rewards = (Hashtable<?, ?>) Phone.get("GameCanvas", "noMoney");
        assertEquals(2, rewards.size(), "50 kills: two reward items");
        for (Object card : rewards.values())
            assertEquals(4, Phone.getInt(card, "stageIndex") % 5, "reward items are of ids 4, 9, 14, 19, 24");
        Phone.sleep(2000);
        shot("credits");
        assertTrue(Phone.waitFor(() -> Phone.game("phase") == 3, 60_000), "the credits end in the main menu");
        shot("menu");

        // the record, not memory: forget the statics as a restart would, then 初入江湖
        Phone.set("GameCanvas", "noEquipNotice", false);
        Phone.set("GameCanvas", "noMoney", new Hashtable<>());
        Phone.sleep(500);
        Phone.key(Phone.FIRE); // 初入江湖
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("GameCanvas", "subScreen"), 5_000), "是否读取通关数据？");
        assertEquals(2, ((Hashtable<?, ?>) Phone.get("GameCanvas", "noMoney")).size(), "the two items read back");
        shot("prompt");
    }

    // ---- helpers

    private static void shot(String name) {
        Phone.sleep(200);
        Phone.shot(new File("target/EndingTest-" + name + ".png"));
    }
}
