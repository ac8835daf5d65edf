import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 8: the shops on map 0 (script J00 at the smith (15,11), J01 at the druggist (19,11)), opened
 * by standing on the tile below and pressing 5; buy, sell, forge and their notices.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopTest {

    @Test
    @Order(1)
    void potionShopBuysAndSells() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3
                && Phone.get("GameCanvas", "hud") != null, 20_000), "main menu");
        Phone.sleep(300);
        Phone.key(Phone.FIRE); // 初入江湖
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 4
                && Phone.getInt("GameCanvas", "currentMap") == 1, 30_000), "intro on map 1");
        Phone.sleep(500);
        Phone.key(Phone.LEFT_SOFT); // skip the intro
        assertTrue(Phone.waitFor(() -> Phone.getInt("GameCanvas", "currentMap") == 0
                && Phone.getInt(Phone.screen(), "subPhase") == 0 && tile(1) == 14 && tile(2) == 13, 30_000), "map 0 at (14,13)");

        walkTo(19, 12);
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> shopOpen() && Phone.getInt("MenuScreen", "viewMode") == 1, 10_000), "J01 opens the potion shop");
        Phone.shot(new File("target/shop-potions.png"));

        int money = money();
        int[] stock0 = stock(0);
        Phone.key(Phone.KEY_5); // 金创药, 100
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(hud(), "buyConfirm"), 5_000), "确定要购买吗？");
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> stock(0)[0] == stock0[0] + 1, 5_000), "a potion more");
        assertEquals(money - 100, money());

        for (int i = 0; i < 6; i++) Phone.key(Phone.DOWN); // 大力丸, 5000
        int before = money();
        int[] stock6 = stock(6);
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(hud(), "noMoney"), 5_000), "没有足够的钱！");
        Phone.shot(new File("target/shop-nomoney.png"));
        assertFalse((Boolean) Phone.get(hud(), "buyConfirm"));
        assertEquals(before, money());
        assertEquals(stock6[0], stock(6)[0]);
        Phone.key(Phone.KEY_5); // dismiss the notice
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(hud(), "noMoney"), 5_000));
        assertEquals(stock6[0], stock(6)[0], "dismissing buys nothing");

        Phone.key(Phone.RIGHT); // 出售
        assertTrue(Phone.waitFor(() -> tab() == 1, 5_000), "sell tab");
        for (int i = 0; i < 6; i++) Phone.key(Phone.DOWN); // 大力丸, sells for 2500
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(hud(), "sellConfirm"), 5_000), "确定要销售吗？");
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> stock(6)[0] == stock6[0] - 1, 5_000), "大力丸 sold");
        assertEquals(before + 2500, money());

        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> !shopOpen(), 5_000), "back closes the shop");
    }

    @Test
    @Order(2)
    void smithSellsEquipmentAndRefusesEmptyLists() {
        walkTo(15, 12);
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> shopOpen() && Phone.getInt("MenuScreen", "viewMode") == 0, 10_000), "J00 opens the smith's shop");
        Phone.sleep(200);
        Phone.shot(new File("target/shop-smith.png"));
        Hashtable<?, ?> cards = (Hashtable<?, ?>) Phone.get(hero(), "cardsById");
        int count = cards.size();
        int money = money();
        String row = ((String[][]) Phone.get(hud(), "shopItemRows"))[0][0]; // "0 梨花枪(金)", 2000
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(hud(), "buyConfirm"), 5_000), "确定要购买吗？");
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> cards.size() == count + 1, 5_000), "the weapon is in the bag");
        assertEquals(money - 2000, money());
        Object card = Phone.call(hero(), "getCard", count);
        assertEquals(0, Phone.getInt(card, "stageIndex"));
        assertEquals(row.substring(row.length() - 3), Phone.call(card, "getLabel").toString().substring(3), "the element shown");
        int[][] slots = (int[][]) Phone.get(card, "slots");
        assertEquals(0, slots[0][0], "base attack");
        assertEquals(-1, slots[1][0], "base stats only");

        Phone.key(Phone.RIGHT); // 出售
        assertTrue(Phone.waitFor(() -> tab() == 1, 5_000), "sell tab");
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(hud(), "sellConfirm"), 5_000), "确定要销售吗？");
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> cards.size() == count, 5_000), "the weapon is sold");
        assertEquals(money - 2000 + 1000, money(), "half the price back");

        // nothing left to sell (the starting gear is worn): 5 asks nothing, sells nothing
        Phone.key(Phone.KEY_5);
        Phone.sleep(200);
        assertFalse((Boolean) Phone.get(hud(), "sellConfirm"), "no sell prompt on an empty list");
        assertEquals(count, cards.size());
        assertEquals(money - 1000, money());

        // no stone: the forge's stone list is empty and 5 starts nothing
        Phone.key(Phone.RIGHT); // 熔炼
        assertTrue(Phone.waitFor(() -> tab() == 2, 5_000), "forge tab");
        Phone.key(Phone.KEY_5);
        Phone.sleep(200);
        assertTrue((Boolean) Phone.get(hud(), "listActive"), "still on the empty stone list");
        assertTrue(Phone.getInt(hud(), "forgeTimer") <= 0, "no forging started");
        assertEquals(money - 1000, money());
        Phone.shot(new File("target/shop-forge-empty.png"));
    }

    // ---- helpers

    static Object hero() {
        return Phone.get("GameCanvas", "world");
    }

    static Object hud() {
        return Phone.get("GameCanvas", "hud");
    }

    static int tile(int axis) {
        return ((int[]) Phone.get(hero(), "states"))[axis] >> 4;
    }

    static int money() {
        return ((int[]) Phone.get(hero(), "stats"))[12];
    }

    static int[] stock(int potion) {
        return ((int[][]) Phone.get("GameData", "itemStock"))[potion].clone();
    }

    static int tab() {
        return ((byte[]) Phone.get(hud(), "pageCursor"))[0];
    }

    static boolean shopOpen() {
        return Phone.getInt(Phone.screen(), "subPhase") == 10 && Phone.getInt("MenuScreen", "screenMode") == 101
                && Phone.get(hud(), "goldText") != null;
    }

    static void walkTo(int x, int y) {
        walk(x > tile(1) ? Phone.RIGHT : Phone.LEFT, () -> tile(1) == x);
        walk(y > tile(2) ? Phone.DOWN : Phone.UP, () -> tile(2) == y);
        assertTrue(tile(1) == x && tile(2) == y, "hero at (" + x + "," + y + ")");
    }

    static void walk(int code, BooleanSupplier there) {
        if (there.getAsBoolean()) return;
        Phone.display().keyPressed(code);
        Phone.flush();
        Phone.waitFor(there, 10_000);
        Phone.display().keyReleased(code);
        Phone.flush();
        Phone.sleep(200);
    }
}
