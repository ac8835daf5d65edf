import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 16: pointer presses on GameCanvas.touchRegions act as the keys: main menu (arrows, confirm),
 * help and about pages, the intro's 跳过, walking (around the hero), the HUD (menu, quick slot)
 * and the game menu.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TouchTest {

    private static int game(String field) {
        return Phone.getInt(Phone.screen(), field);
    }

    private static int[] hero() {
        return (int[]) Phone.get(Phone.get("GameCanvas", "world"), "states");
    }

    /** A touch held for ms (the game polls some keys per 60 ms frame). */
    private static void touch(int x, int y, long ms) {
        Phone.display().pointerPressed(x, y);
        Phone.flush();
        Phone.sleep(ms);
        Phone.display().pointerReleased(x, y);
        Phone.flush();
    }

    private static void touchMenu(int x, int y, int expectedMenuIndex) {
        touch(x, y, 150);
        assertTrue(Phone.waitFor(() -> game("menuIndex") == expectedMenuIndex, 5_000),
                "touch " + x + "," + y + " leads to menuIndex " + expectedMenuIndex + ", is " + game("menuIndex"));
    }

    @Test
    @Order(1)
    void mainMenuHelpAndAboutByTouch() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> game("phase") == 3 && Phone.get("GameCanvas", "hud") != null, 20_000), "main menu");
        touchMenu(200, 300, 1); // right arrow box
        touchMenu(20, 300, 0); // left arrow box
        touchMenu(20, 300, 5);
        touchMenu(20, 300, 4); // 金币充值: the arrows work on every label
        touchMenu(200, 300, 5);
        touchMenu(200, 300, 0);
        touchMenu(200, 300, 1);
        touchMenu(200, 300, 2);
        touchMenu(120, 300, 7); // the label: confirm → 帮助
        touch(120, 300, 150); // bottom middle: down
        assertTrue(Phone.waitFor(() -> game("optionIndex") == 1, 5_000), "down to topic 2");
        touchMenu(200, 300, 9); // bottom right: open
        touchMenu(120, 100, 7); // anywhere above: leave the page
        touchMenu(20, 300, 2); // bottom left: back to the 帮助 label
        touchMenu(200, 300, 3);
        touchMenu(120, 300, 8); // 关于
        touch(200, 300, 150);
        assertTrue(Phone.waitFor(() -> game("helpPage") == 1, 5_000), "bottom right: credits");
        touch(20, 300, 150);
        assertTrue(Phone.waitFor(() -> game("helpPage") == 0, 5_000), "bottom left: about page");
        touchMenu(120, 100, 3); // back to the 关于 label
    }

    @Test
    @Order(2)
    void theIntroSkipLabelSkipsByTouch() {
        touchMenu(20, 300, 2);
        touchMenu(20, 300, 1);
        touchMenu(20, 300, 0);
        touch(120, 300, 150); // 初入江湖
        assertTrue(Phone.waitFor(() -> game("phase") == 4 && game("subPhase") == 5, 30_000), "intro text box");
        touch(20, 300, 150); // 跳过, drawn at the bottom left
        assertTrue(Phone.waitFor(() -> Phone.getInt("GameCanvas", "currentMap") == 0 && game("subPhase") == 0
                && game("transitionType") == -1, 20_000), "the touch skips to map 0");
        assertFalse((Boolean) Phone.get("GameCanvas", "canSkip"));
    }

    @Test
    @Order(3)
    void touchesAroundTheHeroWalk() {
        Phone.sleep(200);
        int[] start = {hero()[1], hero()[2]};
        int cx = Phone.getInt("GameCanvas", "touchCenterX"), cy = Phone.getInt("GameCanvas", "touchCenterY");
        assertEquals(start[0] - Phone.getInt("GameCanvas", "cameraX") + Phone.W / 2, cx, "touch centre = the hero on screen");

        touch(cx, cy + 60, 500); // below the hero
        assertTrue(hero()[2] > start[1], "down");
        assertEquals(start[0], hero()[1]);
        int y = hero()[2];
        touch(cx + 60, Phone.getInt("GameCanvas", "touchCenterY"), 500); // right of the hero
        assertTrue(hero()[1] > start[0], "right");
        assertEquals(y, hero()[2]);
        int x = hero()[1];
        touch(Phone.getInt("GameCanvas", "touchCenterX") - 60, Phone.getInt("GameCanvas", "touchCenterY"), 500);
        assertTrue(hero()[1] < x, "left");
        x = hero()[1];
        touch(Phone.getInt("GameCanvas", "touchCenterX"), Phone.getInt("GameCanvas", "touchCenterY") - 70, 500);
        assertTrue(hero()[2] < y, "up");
        assertEquals(x, hero()[1]);
    }

    @Test
    @Order(4)
    void hudBoxesOpenTheMenuAndUseTheQuickSlot() {
        int potion = ((int[]) Phone.get("GameData", "stageStates"))[0];
        int stock = (Integer) Phone.call("GameData", "getStock", potion);
        assertTrue(stock > 0, "a potion in quick slot 1");
        touch(70, 272, 150); // quick slot 1 box → key '1'
        assertTrue(Phone.waitFor(() -> (Integer) Phone.call("GameData", "getStock", potion) == stock - 1, 5_000),
                "the touch uses one potion");

        touch(20, 20, 150); // top left box → key 7: the game menu
        assertTrue(Phone.waitFor(() -> game("subPhase") == 2, 5_000), "game menu");
        Object hud = Phone.get("GameCanvas", "hud");
        byte[] cursor = (byte[]) Phone.get(hud, "menuCursor");
        int before = cursor[0];
        touch(110, 250, 150); // lower middle box → key 2
        assertTrue(Phone.waitFor(() -> cursor[0] != before, 5_000), "the touch moves the menu cursor");
        touch(20, 300, 150); // bottom left box → key 7: close
        assertTrue(Phone.waitFor(() -> game("subPhase") == 0, 5_000), "back to walking");
    }
}
