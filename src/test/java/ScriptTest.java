/*
 * Drives the game only through Phone (starting it, pressing keys, walking) and reads its fields to
 * check the map 0 scripts: paged text, quest state, flags, the task page and a choice box. The
 * three methods run in @Order and share one running game. Each one starts where the previous left
 * the hero and relies on its progress: quest 0 from the first, flag 5 from the second. talk()
 * opens a box and waits for subPhase 5. closeBox() pages through text but stops at a choice box
 * (textMode 2), so the caller can answer it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 5: the scripts on map 0, by walking under a person and pressing 5: text boxes in pages
 * (孔明's with his portrait),
 * quest 0 received from 孔明, the three visits that set flags 5-7 and complete it, the reward
 * that gives quests 1 and 2, and the old master's yes/no choice box (slot 0, answer 1 resets the
 * points).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScriptTest {

    /**
     * Only this method calls Phone.start, so the later methods depend on the game it leaves on map
     * 0, with the hero at (13,12) and quest 0 received.
     */
    @Test
    @Order(1)
    void kongmingGivesQuest0InPagedTextBox() {
        Phone.start();
        // Phase 3 with a HUD object is read as the main menu being up; the 30 s limit covers
        // start-up.
        assertTrue(Phone.waitFor(() -> Phone.game("phase") == 3 && Phone.hud() != null, 30_000), "main menu");
        Phone.sleep(300);
        Phone.key(Phone.FIRE); // 初入江湖
        // A new game shows as phase 4 on map 1.
        assertTrue(Phone.waitFor(() -> Phone.game("phase") == 4 && Phone.map() == 1, 30_000), "intro on map 1");
        Phone.sleep(500);
        Phone.key(Phone.LEFT_SOFT); // skip the intro
        // tile(1) and tile(2) are the hero's tile column and row, so the walks below start from
        // (14,13).
        assertTrue(Phone.waitFor(() -> Phone.map() == 0 && Phone.game("subPhase") == 0 && Phone.tile(1) == 14 && Phone.tile(2) == 13, 30_000), "map 0 at (14,13)");

        // From (14,13), walkX changes only the column and walkY only the row, ending at (13,12).
        Phone.walkX(13);
        Phone.walkY(12); // under 孔明 (13,11)
        talk();
        shot("kongming");
        assertEquals(0, Phone.game("textMode"));
        assertEquals(0, Phone.game("speakerIndex"), "孔明's first text");
        // The sprite's states array is read twice, while the box is open and after it closes;
        // element 5 is 2 while talking and 0 after.
        Object kongming = Phone.call("GameCanvas", "findSpriteByIndex", 3);
        assertEquals(3, Phone.game("leftPortrait"), "孔明 (script index 3) as portrait");
        assertEquals(2, ((int[]) Phone.get(kongming, "states"))[5], "the portrait's speaker talks (state 2)");
        // lineCount is the page count; the loop presses 5 once per extra page. With 3 pages,
        // lineCursor goes to 1 and then 2, and the press after the loop closes the box.
        int pages = Phone.game("lineCount");
        assertTrue(pages >= 2, "a long text in pages of two lines: " + pages);
        for (int page = 1; page < pages; page++) {
            Phone.key(Phone.KEY_5);
            // The lambda needs an effectively final copy of page.
            int p = page;
            assertTrue(Phone.waitFor(() -> Phone.game("lineCursor") == p, 5_000), "page " + (p + 1));
            assertEquals(5, Phone.game("subPhase"), "still in the text box");
        }
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 0, 5_000), "the last 5 closes the box");
        assertEquals(0, ((int[]) Phone.get(kongming, "states"))[5], "and stops talking");
        assertTrue(Phone.quest(0, 0), "quest 0 received");
        assertTrue(Phone.logged("接到：休整"), "log line 接到：休整");
    }

    /**
     * Starts from (13,12) with quest 0 in progress, as the first method leaves it.
     */
    @Test
    @Order(2)
    void threeVisitsCompleteQuest0AndKongmingRewardsIt() {
        Phone.walkX(11);
        Phone.walkY(11); // under the old master (11,10)
        talk();
        assertEquals(3, Phone.game("speakerIndex"), "the master's quest text");
        closeBox();
        assertTrue(Phone.flag(5), "X051 sets flag 5");
        assertTrue(Phone.logged("找铁匠铺老板"), "hint: the smith next");

        // The smith's tile is (15,11), so the hero returns to row 12 before walkX moves him along
        // it to (15,12).
        Phone.walkY(12);
        Phone.walkX(15); // under the smith (15,11)
        talk();
        assertEquals(7, Phone.game("speakerIndex"), "the smith's quest text, not his shop");
        closeBox();
        assertTrue(Phone.flag(6), "X061 sets flag 6");
        assertTrue(Phone.logged("找药店老板"), "hint: the druggist next");
        // Completion needs all three flags; two are not enough.
        assertFalse(Phone.quest(0, 1), "two of three visits");

        Phone.walkX(19); // under the druggist (19,11)
        talk();
        assertEquals(8, Phone.game("speakerIndex"), "the druggist's quest text, not his shop");
        closeBox();
        assertTrue(Phone.flag(7), "X071 sets flag 7");
        // Quest state as checked here: 0 received, 1 completed, 2 rewarded.
        assertTrue(Phone.quest(0, 1), "flags 5, 6, 7 complete quest 0");
        assertTrue(Phone.logged("完成：休整"), "log line 完成：休整");

        Phone.walkX(13); // back under 孔明
        talk();
        assertEquals(1, Phone.game("speakerIndex"), "孔明's reward text");
        closeBox();
        assertTrue(Phone.quest(0, 2), "quest 0 rewarded");
        assertTrue(Phone.quest(1, 0) && Phone.quest(2, 0), "quests 1 and 2 received");
        assertTrue(Phone.logged("接到：引火信号") && Phone.logged("接到：会合刘备"));

        // 任务 page of the game menu
        Phone.key(Phone.RIGHT_SOFT);
        // subPhase 2 is the game menu.
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 2, 10_000), "game menu open");
        // Button 9 on the main page opens subMode 4, whose taskRows hold one label per quest.
        openPage(9, 4);
        String[][] rows = (String[][]) Phone.get(Phone.hud(), "taskRows");
        assertEquals("0 休整(完成)", rows[0][0], "rewarded quest shown done");
        // A quest in progress shows its counter, here 0 of 3.
        assertEquals("1 引火信号 0/3", rows[1][0]);
        assertEquals("2 会合刘备", rows[2][0]);
        shot("tasks");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        // Walking is expected only after both RIGHT_SOFT presses.
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 0, 10_000), "back to walking");
    }

    /**
     * Needs flag 5 from the second method, so the master offers his choice instead of the quest
     * text.
     */
    @Test
    @Order(3)
    void mastersChoiceBoxResetsPointsOnlyOnYes() {
        // a level-up as a kill gives it (shortcut), then one point spent on the menu's first stat
        Object hero = Phone.world();
        // levelUp is called directly so there are free points to spend; stats is fetched once and
        // read again after later key presses.
        Phone.call(hero, "levelUp", 2);
        int[] stats = (int[]) Phone.get(hero, "stats");
        // stats[15] is the free points, stats[9] the first stat and stats[17] the points spent.
        // One point spent makes them free-1, base+1 and 1.
        int free = stats[15], base = stats[9];
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 2, 10_000), "game menu open");
        // The loop stops after at most 11 UP presses; the assert that follows catches a cursor
        // that never reached row 0.
        for (int i = 0; i < 11 && ((byte[]) Phone.get(Phone.hud(), "menuCursor"))[0] != 0; i++)
            Phone.key(Phone.UP);
        assertEquals(0, ((byte[]) Phone.get(Phone.hud(), "menuCursor"))[0], "the first stat");
        Phone.key(Phone.FIRE);
        assertEquals(free - 1, stats[15], "a point spent");
        assertEquals(1, stats[17]);
        assertEquals(base + 1, stats[9]);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 0, 10_000), "back to walking");

        Phone.walkX(11);
        Phone.walkY(11); // under the old master again: flag 5 is set, so his choice line runs
        // Two rounds: answer 0 first, which must change nothing, then answer 1, which resets the
        // points.
        for (int answer = 0; answer < 2; answer++) {
            talk();
            assertEquals(4, Phone.game("speakerIndex"), "the master's offer");
            closeBox();
            // closeBox leaves the box open once textMode turns 2, so the choice box is still
            // waiting here.
            assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 5 && Phone.game("textMode") == 2, 5_000), "choice box");
            assertEquals(2, Phone.game("lineCount"), "two answers");
            shot("choice" + answer);
            // The cursor starts on answer 0; one DOWN moves it to 1.
            if (answer == 1) Phone.key(Phone.DOWN);
            assertEquals(answer, Phone.game("lineCursor"));
            Phone.key(Phone.KEY_5);
            assertEquals(answer, ((byte[]) Phone.get("GameData", "choiceResults"))[0], "stored in slot 0");
            assertEquals(0, Phone.game("textMode"), "the answer's follow-up text");
            // The follow-up speaker is 5 for answer 0 and 6 for answer 1.
            assertEquals(5 + answer, Phone.game("speakerIndex"));
            if (answer == 0) {
                assertEquals(free - 1, stats[15], "不必了 keeps the points");
                assertEquals(1, stats[17]);
            }
            closeBox();
        }
        // After answer 1, all three stats are back where they were before the point was spent.
        assertEquals(free, stats[15], "有劳老先生 gives the spent point back");
        assertEquals(0, stats[17]);
        assertEquals(base, stats[9], "and takes its stat back off");
    }

    // ---- helpers

    /** Holds 5 under a person until the script's text box opens (K05 is read once a frame). */
    private static void talk() {
        // A pause after walking before the press.
        Phone.sleep(300);
        Phone.hold(Phone.KEY_5, 300);
        // subPhase 5 is an open text or choice box.
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") == 5, 10_000), "a text box");
        Phone.sleep(200);
    }

    /** 5 on each page until the text box closes and walking resumes. */
    private static void closeBox() {
        // At most 20 presses. The loop ends once subPhase leaves 5 or textMode turns non-zero, so
        // a choice box that follows is not answered.
        for (int i = 0; i < 20 && Phone.game("subPhase") == 5 && Phone.game("textMode") == 0; i++) {
            Phone.key(Phone.KEY_5);
            Phone.sleep(150);
        }
        // Either condition counts as closed, which includes a choice box replacing the text.
        assertTrue(Phone.waitFor(() -> Phone.game("subPhase") != 5 || Phone.game("textMode") != 0, 5_000), "text box closed");
        Phone.sleep(300);
    }

    /** From the game menu's main page: down to the button, 5. */
    private static void openPage(int button, int subMode) {
        // At most 11 DOWN presses toward the button; the subMode check after FIRE catches a wrong
        // row.
        for (int i = 0; i < 11 && ((byte[]) Phone.get(Phone.hud(), "menuCursor"))[0] != button; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(subMode, Phone.getInt(Phone.hud(), "subMode"));
    }

    private static void shot(String name) {
        Phone.sleep(200);
        // Screenshots go under target, one file per name passed in.
        Phone.shot(new File("target/ScriptTest-" + name + ".png"));
    }
}
