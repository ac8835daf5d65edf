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

    private static void touchMenu(int x, int y, int expectedMenuIndex) {
        // Each touch is a 150 ms press.
        Phone.pointer(x, y, 150);
        assertTrue(Phone.waitFor(() -> Phone.game("menuIndex") == expectedMenuIndex, 5_000),
                "touch " + x + "," + y + " leads to menuIndex " + expectedMenuIndex + ", is " + Phone.game("menuIndex"));
    }

    @Test
    @Order(1)
    void mainMenuHelpAndAboutByTouch() {
        Phone.toMainMenu(20_000);
        // Bottom row at y 300: x 20 is the left box, 120 the middle and 200 the right.
        touchMenu(200, 300, 1); // right arrow box
        touchMenu(20, 300, 0); // left arrow box
        // The labels wrap: left from 0 goes to 5, and right from 5 goes back to 0.
        touchMenu(20, 300, 5);
        touchMenu(20, 300, 4); // 金币充值: the arrows work on every label
        touchMenu(200, 300, 5);
        touchMenu(200, 300, 0);
        touchMenu(200, 300, 1);
        touchMenu(200, 300, 2);
        // Confirming on label 2 shows 帮助 as menuIndex 7; label 3 (关于) gives 8.
        touchMenu(120, 300, 7); // the label: confirm → 帮助
        Phone.pointer(120, 300, 150); // bottom middle: down
        assertTrue(Phone.waitFor(() -> Phone.game("optionIndex") == 1, 5_000), "down to topic 2");
        touchMenu(200, 300, 9); // bottom right: open
        touchMenu(120, 100, 7); // anywhere above: leave the page
        touchMenu(20, 300, 2); // bottom left: back to the 帮助 label
        touchMenu(200, 300, 3);
        touchMenu(120, 300, 8); // 关于
        Phone.pointer(200, 300, 150);
        assertTrue(Phone.waitFor(() -> Phone.game("helpPage") == 1, 5_000), "bottom right: credits");
        Phone.pointer(20, 300, 150);
        assertTrue(Phone.waitFor(() -> Phone.game("helpPage") == 0, 5_000), "bottom left: about page");
        touchMenu(120, 100, 3); // back to the 关于 label
    }

    @Test
    @Order(2)
    void theIntroSkipLabelSkipsByTouch() {
        // Three lefts from label 3 reach label 0, 初入江湖.
        touchMenu(20, 300, 2);
        touchMenu(20, 300, 1);
        touchMenu(20, 300, 0);
        Phone.pointer(120, 300, 150); // 初入江湖
        assertTrue(Phone.waitFor(() -> Phone.phase() == 4 && Phone.sub() == 5, 30_000), "intro text box");
        Phone.pointer(20, 300, 150); // 跳过, drawn at the bottom left
        assertTrue(Phone.waitFor(() -> Phone.map() == 0 && Phone.sub() == 0
                && Phone.game("transitionType") == -1, 20_000), "the touch skips to map 0");
        // After the skip, canSkip is false.
        assertFalse((Boolean) Phone.get("GameCanvas", "canSkip"));
    }

    @Test
    @Order(3)
    void touchesAroundTheHeroWalk() {
        Phone.sleep(200);
        int[] start = {Phone.hero()[1], Phone.hero()[2]};
        int cx = Phone.getInt("GameCanvas", "touchCenterX"), cy = Phone.getInt("GameCanvas", "touchCenterY");
        // The touch centre is the hero's x minus cameraX plus half the screen width.
        assertEquals(start[0] - Phone.getInt("GameCanvas", "cameraX") + Phone.W / 2, cx, "touch centre = the hero on screen");

        Phone.pointer(cx, cy + 60, 500); // below the hero
        assertTrue(Phone.hero()[2] > start[1], "down");
        assertEquals(start[0], Phone.hero()[1]);
        int y = Phone.hero()[2];
        // The centre is read again because the hero has moved since the last touch.
        Phone.pointer(cx + 60, Phone.getInt("GameCanvas", "touchCenterY"), 500); // right of the hero
        assertTrue(Phone.hero()[1] > start[0], "right");
        assertEquals(y, Phone.hero()[2]);
        int x = Phone.hero()[1];
        Phone.pointer(Phone.getInt("GameCanvas", "touchCenterX") - 60, Phone.getInt("GameCanvas", "touchCenterY"), 500);
        assertTrue(Phone.hero()[1] < x, "left");
        x = Phone.hero()[1];
        Phone.pointer(Phone.getInt("GameCanvas", "touchCenterX"), Phone.getInt("GameCanvas", "touchCenterY") - 70, 500);
        assertTrue(Phone.hero()[2] < y, "up");
        assertEquals(x, Phone.hero()[1]);
    }

    @Test
    @Order(4)
    void hudBoxesOpenTheMenuAndUseTheQuickSlot() {
        int potion = Phone.shortcuts()[0];
        int stock = (Integer) Phone.call("GameData", "getStock", potion);
        assertTrue(stock > 0, "a potion in quick slot 1");
        // Quick slot 1 must hold a potion with stock above 0, or the decrease below cannot show.
        Phone.pointer(70, 272, 150); // quick slot 1 box → key '1'
        assertTrue(Phone.waitFor(() -> (Integer) Phone.call("GameData", "getStock", potion) == stock - 1, 5_000),
                "the touch uses one potion");

        Phone.pointer(20, 20, 150); // top left box → key 7: the game menu
        assertTrue(Phone.waitFor(() -> Phone.sub() == 2, 5_000), "game menu");
        Object hud = Phone.hud();
        byte[] cursor = (byte[]) Phone.get(hud, "menuCursor");
        int before = cursor[0];
        Phone.pointer(110, 250, 150); // lower middle box → key 2
        assertTrue(Phone.waitFor(() -> cursor[0] != before, 5_000), "the touch moves the menu cursor");
        Phone.pointer(20, 300, 150); // bottom left box → key 7: close
        assertTrue(Phone.waitFor(() -> Phone.sub() == 0, 5_000), "back to walking");
    }
}
