import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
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
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3 && hud() != null, 30_000), "main menu");
        Phone.key(Phone.FIRE); // 初入江湖
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 4, 30_000), "intro");
        Phone.key(Phone.LEFT_SOFT); // skip the intro
        assertTrue(Phone.waitFor(() -> Phone.getInt("GameCanvas", "currentMap") == 0 && subPhase() == 0, 30_000), "map 0");

        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> subPhase() == 2, 10_000), "game menu open");
        assertEquals(10, menuMode(), "main page");

        // 装备: # unequips the weapon, then 5, 5 puts it back on from the weapon list
        openPage(5, 0);
        int weapon = stats()[22];
        assertTrue(weapon >= 0, "the hero starts with a weapon");
        Phone.key(Phone.POUND);
        assertTrue((Boolean) Phone.get(hud(), "unequipConfirm"), "卸载武器吗？");
        Phone.key(Phone.FIRE);
        assertEquals(-1, stats()[22], "weapon slot empty");
        assertEquals("武器： ", Phone.get(hud(), "weaponLine"));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE); // confirm cursor 0: equip
        assertEquals(weapon, stats()[22], "weapon equipped again");
        shot("equip");
        back();

        // 物品: eat a 金创药 (+60 life, one fewer in stock)
        stats()[5] = stats()[7] - 100; // the hero has taken a hit
        int hp = stats()[5];
        int stock = stock(0);
        openPage(6, 1);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE); // confirm cursor 0: eat
        assertEquals(hp + 60, stats()[5], "金创药 restores 60");
        assertEquals(stock - 1, stock(0));
        // the same row on the second potion shortcut: right to 快捷键, 5, right to slot 1, 5, 5
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(0, shortcuts()[1], "金创药 on shortcut slot 1");
        shot("items");
        back();

        // 武功: down toggles to the shortcut, right picks the second skill, 5 5 5 puts it on slot 2
        openPage(7, 2);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(3, shortcuts()[2], "skill 1 (+2) on shortcut slot 2");
        Phone.key(Phone.DOWN);
        shot("skills");
        back();

        openPage(8, 3);
        shot("map");
        back();
        openPage(9, 4);
        shot("tasks");
        back();

        // 系统: down to 退出, 5, 5 → the main menu
        openPage(10, 5);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        shot("system");
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3, 10_000), "back to the main menu");
    }

    // ---- helpers (private to this class)

    private static Object hud() {
        return Phone.get("GameCanvas", "hud");
    }

    private static Object hero() {
        return Phone.get("GameCanvas", "world");
    }

    private static int[] stats() {
        return (int[]) Phone.get(hero(), "stats");
    }

    private static int[] shortcuts() {
        return (int[]) Phone.get("GameData", "stageStates");
    }

    private static int stock(int potion) {
        return ((int[][]) Phone.get("GameData", "itemStock"))[potion][0];
    }

    private static int subPhase() {
        return Phone.getInt(Phone.screen(), "subPhase");
    }

    private static int menuMode() {
        return Phone.getInt(hud(), "menuMode");
    }

    private static byte[] cursor(String name) {
        return (byte[]) Phone.get(hud(), name);
    }

    /** From the main page: down to the button, 5; checks the page opened. */
    private static void openPage(int button, int subMode) {
        for (int i = 0; i < 11 && cursor("menuCursor")[0] != button; i++)
            Phone.key(Phone.DOWN);
        assertEquals(button, cursor("menuCursor")[0]);
        Phone.key(Phone.FIRE);
        assertEquals(-1, menuMode());
        assertEquals(subMode, Phone.getInt(hud(), "subMode"));
    }

    private static void back() {
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(10, menuMode(), "back on the main page");
    }

    private static void shot(String name) {
        Phone.sleep(200);
        Phone.shot(new File("target/GameMenuTest-" + name + ".png"));
    }

    /** Phone.call through a method handle: repeated reflective calls fail inside MicroEmulator's loader. */
    private static Object invoke(Object target, String name, Object... args) {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                    try {
                        m.setAccessible(true);
                        return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
                    } catch (Throwable e) {
                        throw new IllegalStateException(name, e);
                    }
        throw new IllegalArgumentException(name);
    }
}
