import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Vector;
import java.util.function.BooleanSupplier;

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

    @Test
    @Order(1)
    void kongmingGivesQuest0InPagedTextBox() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> game("phase") == 3 && hud() != null, 30_000), "main menu");
        Phone.sleep(300);
        Phone.key(Phone.FIRE); // 初入江湖
        assertTrue(Phone.waitFor(() -> game("phase") == 4 && map() == 1, 30_000), "intro on map 1");
        Phone.sleep(500);
        Phone.key(Phone.LEFT_SOFT); // skip the intro
        assertTrue(Phone.waitFor(() -> map() == 0 && game("subPhase") == 0 && tile(1) == 14 && tile(2) == 13, 30_000), "map 0 at (14,13)");

        walkX(13);
        walkY(12); // under 孔明 (13,11)
        talk();
        shot("kongming");
        assertEquals(0, game("textMode"));
        assertEquals(0, game("speakerIndex"), "孔明's first text");
        Object kongming = Phone.call("GameCanvas", "findSpriteByIndex", 3);
        assertEquals(3, game("leftPortrait"), "孔明 (script index 3) as portrait");
        assertEquals(2, ((int[]) Phone.get(kongming, "states"))[5], "the portrait's speaker talks (state 2)");
        int pages = game("lineCount");
        assertTrue(pages >= 2, "a long text in pages of two lines: " + pages);
        for (int page = 1; page < pages; page++) {
            Phone.key(Phone.KEY_5);
            int p = page;
            assertTrue(Phone.waitFor(() -> game("lineCursor") == p, 5_000), "page " + (p + 1));
            assertEquals(5, game("subPhase"), "still in the text box");
        }
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> game("subPhase") == 0, 5_000), "the last 5 closes the box");
        assertEquals(0, ((int[]) Phone.get(kongming, "states"))[5], "and stops talking");
        assertTrue(quest(0, 0), "quest 0 received");
        assertTrue(logged("接到：休整"), "log line 接到：休整");
    }

    @Test
    @Order(2)
    void threeVisitsCompleteQuest0AndKongmingRewardsIt() {
        walkX(11);
        walkY(11); // under the old master (11,10)
        talk();
        assertEquals(3, game("speakerIndex"), "the master's quest text");
        closeBox();
        assertTrue(flag(5), "X051 sets flag 5");
        assertTrue(logged("找铁匠铺老板"), "hint: the smith next");

        walkY(12);
        walkX(15); // under the smith (15,11)
        talk();
        assertEquals(7, game("speakerIndex"), "the smith's quest text, not his shop");
        closeBox();
        assertTrue(flag(6), "X061 sets flag 6");
        assertTrue(logged("找药店老板"), "hint: the druggist next");
        assertFalse(quest(0, 1), "two of three visits");

        walkX(19); // under the druggist (19,11)
        talk();
        assertEquals(8, game("speakerIndex"), "the druggist's quest text, not his shop");
        closeBox();
        assertTrue(flag(7), "X071 sets flag 7");
        assertTrue(quest(0, 1), "flags 5, 6, 7 complete quest 0");
        assertTrue(logged("完成：休整"), "log line 完成：休整");

        walkX(13); // back under 孔明
        talk();
        assertEquals(1, game("speakerIndex"), "孔明's reward text");
        closeBox();
        assertTrue(quest(0, 2), "quest 0 rewarded");
        assertTrue(quest(1, 0) && quest(2, 0), "quests 1 and 2 received");
        assertTrue(logged("接到：引火信号") && logged("接到：会合刘备"));

        // 任务 page of the game menu
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> game("subPhase") == 2, 10_000), "game menu open");
        openPage(9, 4);
        String[][] rows = (String[][]) Phone.get(hud(), "taskRows");
        assertEquals("0 休整(完成)", rows[0][0], "rewarded quest shown done");
        assertEquals("1 引火信号 0/3", rows[1][0]);
        assertEquals("2 会合刘备", rows[2][0]);
        shot("tasks");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> game("subPhase") == 0, 10_000), "back to walking");
    }

    @Test
    @Order(3)
    void mastersChoiceBoxResetsPointsOnlyOnYes() {
        // a level-up as a kill gives it (shortcut), then one point spent on the menu's first stat
        Object hero = hero();
        Phone.call(hero, "levelUp", 2);
        int[] stats = (int[]) Phone.get(hero, "stats");
        int free = stats[15], base = stats[9];
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> game("subPhase") == 2, 10_000), "game menu open");
        for (int i = 0; i < 11 && ((byte[]) Phone.get(hud(), "menuCursor"))[0] != 0; i++)
            Phone.key(Phone.UP);
        assertEquals(0, ((byte[]) Phone.get(hud(), "menuCursor"))[0], "the first stat");
        Phone.key(Phone.FIRE);
        assertEquals(free - 1, stats[15], "a point spent");
        assertEquals(1, stats[17]);
        assertEquals(base + 1, stats[9]);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> game("subPhase") == 0, 10_000), "back to walking");

        walkX(11);
        walkY(11); // under the old master again: flag 5 is set, so his choice line runs
        for (int answer = 0; answer < 2; answer++) {
            talk();
            assertEquals(4, game("speakerIndex"), "the master's offer");
            closeBox();
            assertTrue(Phone.waitFor(() -> game("subPhase") == 5 && game("textMode") == 2, 5_000), "choice box");
            assertEquals(2, game("lineCount"), "two answers");
            shot("choice" + answer);
            if (answer == 1) Phone.key(Phone.DOWN);
            assertEquals(answer, game("lineCursor"));
            Phone.key(Phone.KEY_5);
            assertEquals(answer, ((byte[]) Phone.get("GameData", "choiceResults"))[0], "stored in slot 0");
            assertEquals(0, game("textMode"), "the answer's follow-up text");
            assertEquals(5 + answer, game("speakerIndex"));
            if (answer == 0) {
                assertEquals(free - 1, stats[15], "不必了 keeps the points");
                assertEquals(1, stats[17]);
            }
            closeBox();
        }
        assertEquals(free, stats[15], "有劳老先生 gives the spent point back");
        assertEquals(0, stats[17]);
        assertEquals(base, stats[9], "and takes its stat back off");
    }

    // ---- helpers

    private static int game(String field) {
        return Phone.getInt(Phone.screen(), field);
    }

    private static int map() {
        return Phone.getInt("GameCanvas", "currentMap");
    }

    private static Object hud() {
        return Phone.get("GameCanvas", "hud");
    }

    private static Object hero() {
        return Phone.get("GameCanvas", "world");
    }

    private static int tile(int axis) {
        return ((int[]) Phone.get(hero(), "states"))[axis] >> 4;
    }

    private static boolean quest(int q, int column) {
        return ((byte[][]) Phone.get("GameData", "questProgress"))[q][column] == 1;
    }

    private static boolean flag(int i) {
        return ((boolean[]) Phone.get("GameData", "flags"))[i];
    }

    private static boolean logged(String text) {
        Vector<?> queue = (Vector<?>) Phone.get("GameCanvas", "messageQueue");
        for (Object e : queue)
            if (((String[]) e)[0].substring(1).equals(text)) return true;
        return false;
    }

    /** Holds 5 under a person until the script's text box opens (K05 is read once a frame). */
    private static void talk() {
        Phone.sleep(300);
        Phone.hold(Phone.KEY_5, 300);
        assertTrue(Phone.waitFor(() -> game("subPhase") == 5, 10_000), "a text box");
        Phone.sleep(200);
    }

    /** 5 on each page until the text box closes and walking resumes. */
    private static void closeBox() {
        for (int i = 0; i < 20 && game("subPhase") == 5 && game("textMode") == 0; i++) {
            Phone.key(Phone.KEY_5);
            Phone.sleep(150);
        }
        assertTrue(Phone.waitFor(() -> game("subPhase") != 5 || game("textMode") != 0, 5_000), "text box closed");
        Phone.sleep(300);
    }

    /** From the game menu's main page: down to the button, 5. */
    private static void openPage(int button, int subMode) {
        for (int i = 0; i < 11 && ((byte[]) Phone.get(hud(), "menuCursor"))[0] != button; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(subMode, Phone.getInt(hud(), "subMode"));
    }

    private static void walkX(int x) {
        walk(x > tile(1) ? Phone.RIGHT : Phone.LEFT, () -> tile(1) == x);
        assertEquals(x, tile(1), "hero x");
    }

    private static void walkY(int y) {
        walk(y > tile(2) ? Phone.DOWN : Phone.UP, () -> tile(2) == y);
        assertEquals(y, tile(2), "hero y");
    }

    private static void walk(int code, BooleanSupplier there) {
        if (there.getAsBoolean()) return;
        Phone.display().keyPressed(code);
        Phone.flush();
        Phone.waitFor(there, 10_000);
        Phone.display().keyReleased(code);
        Phone.flush();
        Phone.sleep(200);
    }

    private static void shot(String name) {
        Phone.sleep(200);
        Phone.shot(new File("target/ScriptTest-" + name + ".png"));
    }
}
