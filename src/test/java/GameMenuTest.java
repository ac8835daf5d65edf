import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 7: the game menu (right soft key while walking), then the rules its pages rest on:
 * equipping below the level requirement, the potion shortcut running dry, stat and skill points
 * after a level-up, and the sound setting kept in the config record.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameMenuTest {

    @Test
    @Order(1)
    void menuPagesThroughKeys() {
        Phone.toMainMenu(30_000);
        Phone.newGameOnMap0();
        // With quest 1 received, the 任务 page has a row to check.
        Phone.call("GameData", "onQuestReceived", 1); // as a script gives it

        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 2, 10_000), "game menu open");
        assertEquals(10, menuMode(), "main page");

        // 装备: # unequips the weapon, then 5, 5 puts it back on from the weapon list
        openPage(5, 0);
        int weapon = Phone.heroStats()[22];
        assertTrue(weapon >= 0, "the hero starts with a weapon");
        // # asks first, and FIRE confirms the unequip.
        Phone.key(Phone.POUND);
        assertTrue((Boolean) Phone.get(Phone.hud(), "unequipConfirm"), "卸载武器吗？");
        Phone.key(Phone.FIRE);
        assertEquals(-1, Phone.heroStats()[22], "weapon slot empty");
        assertEquals("武器： ", Phone.get(Phone.hud(), "weaponLine"));
        // FIRE opens the weapon list, then the confirm box, whose cursor starts at 0 (equip).
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE); // confirm cursor 0: equip
        assertEquals(weapon, Phone.heroStats()[22], "weapon equipped again");
        shot("equip");
        back();

        // 物品: eat a 金创药 (+60 life, one fewer in stock)
        Phone.heroStats()[5] = Phone.heroStats()[7] - 100; // the hero has taken a hit
        int hp = Phone.heroStats()[5];
        // itemStock[0][0] is the 金创药 count.
        int stock = stock(0);
        openPage(6, 1);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE); // confirm cursor 0: eat
        assertEquals(hp + 60, Phone.heroStats()[5], "金创药 restores 60");
        assertEquals(stock - 1, stock(0));
        // the same row on the second potion shortcut: right to 快捷键, 5, right to slot 1, 5, 5
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.shortcuts()[1], "金创药 on shortcut slot 1");
        shot("items");
        // 石头栏: a 赤金石 (生命潜质) as a kill leaves it; 5 shows what it is, back closes
        Phone.call(Phone.world(), "storeRecord", new int[] {1, 12, 3});
        // Rebuilds the lists, so the stone tab sees the new record.
        Phone.call(Phone.hud(), "refreshScreen");
        Phone.key(Phone.RIGHT);
        assertEquals(1, cursor("smithCursor")[0], "stone tab");
        assertEquals(1, ((String[][]) Phone.get(Phone.hud(), "buyList2")).length);
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.hud(), "waitingInput"), "stone shown");
        shot("stone");
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get(Phone.hud(), "waitingInput"));
        back();

        // 武功: down toggles to the shortcut, right picks the second skill, 5 5 5 puts it on slot 2
        openPage(7, 2);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.shortcuts()[2], "skill 1 (+2) on shortcut slot 2");
        // a passive skill (the fourth on) cannot go on a shortcut: a notice, slots unchanged
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.hud(), "skillBlocked"), "此技能不是主动技能！");
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        // Whole array compared, so the refused passive changed no slot: slot 1 holds 金创药 (0), slot
        // 2 skill 3.
        assertEquals("[1, 0, 3, 3, 0]", Arrays.toString(Phone.shortcuts()));
        Phone.key(Phone.DOWN);
        shot("skills");
        back();

        openPage(8, 3);
        shot("map");
        back();
        openPage(9, 4);
        // A row reads id, name, then progress done/needed.
        assertEquals("1 引火信号 0/3", ((String[][]) Phone.get(Phone.hud(), "taskRows"))[0][0], "quest row with progress");
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.hud(), "taskDetailShown"), "任务说明");
        shot("tasks");
        Phone.key(Phone.FIRE);
        back();

        // 系统: down to 退出, 5, 5 → the main menu
        openPage(10, 5);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        shot("system");
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.phase() == 3, 10_000), "back to the main menu");
    }

    /** Equipment page: a weapon above the hero's level gets a notice and stays off; drop. */
    @Test
    @Order(2)
    void equipBelowLevelRequirementAndDrop() {
        Phone.awaitMainMenu(30_000);
        Phone.newGameOnMap0();
        // a 10th-level weapon (item 2: stage 3 needs level 10) in the bag, as bought or looted
        Object card = Phone.call("GameData", "buildBattleUnit", 2, 0);
        assertTrue((Boolean) Phone.call(Phone.world(), "addCard", card));
        // nextCardId - 1 is the id addCard just gave. Read right after the add, before anything
        // else takes an id.
        int id = Phone.getInt(Phone.world(), "nextCardId") - 1;
        int weapon = Phone.heroStats()[22];

        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 2, 10_000), "game menu open");
        openPage(5, 0);
        String[][] rows = (String[][]) Phone.get(Phone.hud(), "shopWeapons");
        assertEquals(2, rows.length, "two weapons listed");
        // The new card's row is found by its id prefix, not by list order.
        int row = rows[0][0].startsWith(id + " ") ? 0 : 1;
        for (int i = 0; i < row; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        choose(0);
        Phone.key(Phone.FIRE); // equip
        assertTrue((Boolean) Phone.get(Phone.hud(), "levelTooLow"), "level notice");
        shot("levelTooLow");
        assertEquals(weapon, Phone.heroStats()[22], "the low-level hero keeps his weapon");
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get(Phone.hud(), "levelTooLow"), "a key closes the notice");

        // drop it: 5, right to 丢弃, 5, 5
        Phone.key(Phone.FIRE);
        choose(1);
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.hud(), "discardConfirm"));
        Phone.key(Phone.FIRE);
        assertEquals(null, Phone.call(Phone.world(), "getCard", id), "dropped");
        assertEquals(1, ((String[][]) Phone.get(Phone.hud(), "shopWeapons")).length);

        // the equipped weapon cannot be dropped
        Phone.key(Phone.FIRE);
        choose(1);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.hud(), "discardBlocked"), "notice: equipped");
        assertTrue(Phone.call(Phone.world(), "getCard", weapon) != null, "equipped weapon kept");
        Phone.key(Phone.FIRE);

        // nothing to take off: the boots come off once, the second # gets a notice
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(2, cursor("equipCursor")[0], "靴子");
        Phone.key(Phone.POUND);
        Phone.key(Phone.FIRE);
        assertEquals(-1, Phone.heroStats()[24], "boots off");
        Phone.key(Phone.POUND);
        assertTrue((Boolean) Phone.get(Phone.hud(), "noEquipNotice"), "no boots to take off");
        assertFalse((Boolean) Phone.get(Phone.hud(), "unequipConfirm"));
        Phone.key(Phone.FIRE);
        back();
    }

    /** A level-up gives 5 stat points and 1 skill point; the main page and 武功 page spend them. */
    @Test
    @Order(3)
    void statAndSkillPointsAfterLevelUp() {
        int[] s = Phone.heroStats();
        // Exp set to the threshold in s[21]. processLevelUps returns the new level.
        s[11] = s[21]; // the experience for level 2
        assertEquals(2, Phone.call(Phone.world(), "processLevelUps"));
        assertEquals(5, s[15], "stat points");
        assertEquals(1, s[16], "skill point");
        assertEquals(s[7], s[5], "life refilled");

        // main page rows 0..3: 力量 (+1 attack), 身法, 内功 (+4 max MP), 外功 (+8 max HP)
        int atk = s[9], maxMp = s[8], maxHp = s[7];
        // At most 11 downs to wrap to row 0, so a cursor that never gets there fails instead of
        // looping.
        for (int i = 0; i < 11 && cursor("menuCursor")[0] != 0; i++)
            Phone.key(Phone.DOWN);
        // FIRE then DOWN per row spends one point on each of rows 0..3, so s[17..20] each become
        // 1.
        for (int row = 0; row < 4; row++) {
            Phone.key(Phone.FIRE);
            Phone.key(Phone.DOWN);
        }
        assertEquals(1, s[15], "four points spent");
        assertEquals(Arrays.toString(new int[] {1, 1, 1, 1}), Arrays.toString(Arrays.copyOfRange(s, 17, 21)));
        assertEquals(atk + 1, s[9], "力量 adds attack");
        assertEquals(maxMp + 4, s[8], "内功 adds max MP");
        assertEquals(maxHp + 8, s[7], "外功 adds max HP");
        // Back up to row 3 (外功) to spend the last point: s[20] goes from 1 to 2.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(0, s[15]);
        assertEquals(2, s[20]);
        // No points left, so another FIRE must change nothing.
        Phone.key(Phone.FIRE);
        assertEquals(2, s[20], "no points, no change");

        // 武功: 静心 (skill 6, max life (level²+30)×4) from level 1 to 2: +12 max HP
        short[][] skills = ((short[][][]) Phone.get("GameData", "skillInfo"))[0];
        maxHp = s[7];
        openPage(7, 2);
        // Four rights move from the first skill to 静心.
        for (int i = 0; i < 4; i++)
            Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(2, skills[6][1], "skill level 2");
        assertEquals(0, s[16], "skill point spent");
        // (level²+30)×4: level 1 gives 124, level 2 gives 136, a difference of +12.
        assertEquals(maxHp + 12, s[7], "the passive bonus follows the level");
        Phone.key(Phone.FIRE);
        assertEquals(2, skills[6][1], "no points, no change");
        back();
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 0, 10_000), "back to walking");
    }

    /**
     * 九转丹 put on the second shortcut in the 物品 page; key 3 while walking eats it until none is
     * left, then the shortcut is empty: a notice, nothing eaten.
     */
    @Test
    @Order(4)
    void potionShortcutRunsDry() {
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 2, 10_000), "game menu open");
        openPage(6, 1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, cursor("shopCursorA")[0], "九转丹 row");
        Phone.key(Phone.FIRE);
        choose(1); // 快捷键
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.shortcuts()[1], "九转丹 on the second shortcut");
        back();
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.sub() == 0, 10_000), "walking");

        int n = stock(2);
        // the walking loop reads the key once per 60 ms frame: press again if a frame missed it
        for (int i = 0; i < 3 * n && stock(2) > 0; i++)
            Phone.key('3');
        assertTrue(Phone.waitFor(() -> stock(2) == 0, 5_000), "all eaten");
        assertEquals(-1, Phone.shortcuts()[1], "the shortcut empties with the stock");
        Vector<?> log = (Vector<?>) Phone.get("GameCanvas", "messageQueue");
        // Cleared, so the first entry after the next press is the notice.
        log.removeAllElements();
        for (int i = 0; i < 5 && log.isEmpty(); i++)
            Phone.key('3');
        assertTrue(Phone.waitFor(() -> log.size() > 0, 5_000));
        assertEquals("0无快捷药品！", ((String[]) log.elementAt(0))[0]);
        assertEquals(0, stock(2), "nothing eaten");
    }

    /** GameCanvas.toggleSound (声音 开启/关闭) keeps the choice in the config record. */
    @Test
    @Order(5)
    void soundSettingKeptInConfigRecord() {
        Object canvas = Phone.screen();
        cursor("extraCursor")[0] = 1; // 关闭
        Phone.call(canvas, "toggleSound");
        // The static is flipped the other way before the reload, so the assert sees the record's
        // value, not the one left in memory.
        Phone.set("MenuScreen", "soundOn", true);
        assertTrue((Boolean) Phone.call(canvas, "loadConfigRecord"));
        assertFalse((Boolean) Phone.get("MenuScreen", "soundOn"), "off, read back");
        cursor("extraCursor")[0] = 0; // 开启
        Phone.call(canvas, "toggleSound");
        Phone.set("MenuScreen", "soundOn", false);
        assertTrue((Boolean) Phone.call(canvas, "loadConfigRecord"));
        assertTrue((Boolean) Phone.get("MenuScreen", "soundOn"), "on, read back");
    }

    // ---- helpers (private to this class)

    private static int stock(int potion) {
        return ((int[][]) Phone.get("GameData", "itemStock"))[potion][0];
    }

    private static int menuMode() {
        return Phone.getInt(Phone.hud(), "menuMode");
    }

    private static byte[] cursor(String name) {
        return (byte[]) Phone.get(Phone.hud(), name);
    }

    /** From the main page: down to the button, 5; checks the page opened. */
    private static void openPage(int button, int subMode) {
        // At most 11 downs, so a missing button fails on the assert below instead of looping.
        for (int i = 0; i < 11 && cursor("menuCursor")[0] != button; i++)
            Phone.key(Phone.DOWN);
        assertEquals(button, cursor("menuCursor")[0]);
        Phone.key(Phone.FIRE);
        // menuMode -1 means a page is open. subMode tells which one.
        assertEquals(-1, menuMode());
        assertEquals(subMode, Phone.getInt(Phone.hud(), "subMode"));
    }

    /** Left/right on the 使用/丢弃 confirm box until the given option. */
    private static void choose(int option) {
        for (int i = 0; i < 2 && cursor("confirmCursor")[0] != option; i++)
            Phone.key(Phone.RIGHT);
        assertEquals(option, cursor("confirmCursor")[0]);
    }

    private static void back() {
        Phone.key(Phone.RIGHT_SOFT);
        // RIGHT_SOFT leaves a page for the main page, mode 10.
        assertEquals(10, menuMode(), "back on the main page");
    }

    private static void shot(String name) {
        Phone.sleep(200);
        Phone.shot(new File("target/GameMenuTest-" + name + ".png"));
    }
}
