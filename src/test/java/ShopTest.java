import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        Phone.toMainMenu(20_000);
        Phone.sleep(300);
        Phone.key(Phone.FIRE); // 初入江湖
        assertTrue(Phone.waitFor(() -> Phone.phase() == 4 && Phone.map() == 1, 30_000), "intro on map 1");
        Phone.sleep(500);
        Phone.key(Phone.LEFT_SOFT); // skip the intro
        // The skip leaves the hero on tile (14,13); walkTo starts from there.
        assertTrue(Phone.waitFor(() -> Phone.map() == 0 && Phone.sub() == 0 && tile(1) == 14 && tile(2) == 13, 30_000),
                "map 0 at (14,13)");

        // (19,12) is the tile under the druggist at (19,11).
        walkTo(19, 12);
        openShop(1, "J01 opens the potion shop");

        int money = money();
        int[] stock0 = stock(0);
        Phone.key(Phone.KEY_5); // 金创药, 100
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(Phone.hud(), "buyConfirm"), 5_000), "确定要购买吗？");
        Phone.key(Phone.KEY_5);
        // Index 0 of a stock entry is the count held.
        assertTrue(Phone.waitFor(() -> stock(0)[0] == stock0[0] + 1, 5_000), "a potion more");
        assertEquals(money - 100, money());

        // Six presses move from row 0 to row 6.
        for (int i = 0; i < 6; i++) Phone.key(Phone.DOWN); // 大力丸, 5000
        int before = money();
        int[] stock6 = stock(6);
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(Phone.hud(), "noMoney"), 5_000), "没有足够的钱！");
        // Without enough money no purchase prompt is shown.
        assertFalse((Boolean) Phone.get(Phone.hud(), "buyConfirm"));
        assertEquals(before, money());
        assertEquals(stock6[0], stock(6)[0]);
        // The notice takes a 5 of its own to close; that press must not buy.
        Phone.key(Phone.KEY_5); // dismiss the notice
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(Phone.hud(), "noMoney"), 5_000));
        assertEquals(stock6[0], stock(6)[0], "dismissing buys nothing");

        Phone.key(Phone.RIGHT); // 出售
        assertTrue(Phone.waitFor(() -> tab() == 1, 5_000), "sell tab");
        for (int i = 0; i < 6; i++) Phone.key(Phone.DOWN); // 大力丸, sells for 2500
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(Phone.hud(), "sellConfirm"), 5_000), "确定要销售吗？");
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> stock(6)[0] == stock6[0] - 1, 5_000), "大力丸 sold");
        // The sell price is half of the 5000 buying price: 2500.
        assertEquals(before + 2500, money());

        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> !shopOpen(), 5_000), "back closes the shop");
    }

    @Test
    @Order(2)
    void smithSellsEquipmentAndRefusesEmptyLists() {
        walkTo(15, 12);
        openShop(0, "J00 opens the smith's shop");
        Hashtable<?, ?> cards = (Hashtable<?, ?>) Phone.get(Phone.world(), "cardsById");
        int count = cards.size();
        int money = money();
        Phone.key(Phone.DOWN);
        // Two presses down from row 0 to row 2.
        Phone.key(Phone.DOWN); // 封雪枪, 4800
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(Phone.hud(), "noMoney"), 5_000), "没有足够的钱！");
        Phone.key(Phone.KEY_5); // dismiss
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(Phone.hud(), "noMoney"), 5_000));
        assertEquals(count, cards.size(), "nothing bought");
        assertEquals(money, money());
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        // The row is read before buying; its last three characters are the element in brackets, as
        // in "(金)".
        String row = ((String[][]) Phone.get(Phone.hud(), "shopItemRows"))[0][0]; // "0 梨花枪(金)", 2000
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(Phone.hud(), "buyConfirm"), 5_000), "确定要购买吗？");
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> cards.size() == count + 1, 5_000), "the weapon is in the bag");
        assertEquals(money - 2000, money());
        // The card just bought has the id before nextCardId.
        Object card = Phone.call(Phone.world(), "getCard", Phone.getInt(Phone.world(), "nextCardId") - 1);
        assertEquals(0, Phone.getInt(card, "stageIndex"));
        // The card's label from index 3 must end the same way as the shop row, so a row ending
        // "(金)" gives a label ending "(金)".
        assertEquals(row.substring(row.length() - 3), Phone.call(card, "getLabel").toString().substring(3), "the element shown");
        int[][] slots = (int[][]) Phone.get(card, "slots");
        assertEquals(0, slots[0][0], "base attack");
        assertEquals(-1, slots[1][0], "base stats only");

        Phone.key(Phone.RIGHT); // 出售
        assertTrue(Phone.waitFor(() -> tab() == 1, 5_000), "sell tab");
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(Phone.hud(), "sellConfirm"), 5_000), "确定要销售吗？");
        Phone.key(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> cards.size() == count, 5_000), "the weapon is sold");
        // 2000 paid and 1000 back gives a net loss of 1000.
        assertEquals(money - 2000 + 1000, money(), "half the price back");

        // nothing left to sell (the starting gear is worn): 5 asks nothing, sells nothing
        Phone.key(Phone.KEY_5);
        Phone.sleep(200);
        assertFalse((Boolean) Phone.get(Phone.hud(), "sellConfirm"), "no sell prompt on an empty list");
        assertEquals(count, cards.size());
        assertEquals(money - 1000, money());

        // no stone: the forge's stone list is empty and 5 starts nothing
        Phone.key(Phone.RIGHT); // 熔炼
        assertTrue(Phone.waitFor(() -> tab() == 2, 5_000), "forge tab");
        Phone.key(Phone.KEY_5);
        Phone.sleep(200);
        assertTrue((Boolean) Phone.get(Phone.hud(), "listActive"), "still on the empty stone list");
        assertTrue(Phone.getInt(Phone.hud(), "forgeTimer") <= 0, "no forging started");
        assertEquals(money - 1000, money());
    }

    @Test
    @Order(3)
    void forgeUsesStoneAndGoldOnlyOnSuccess() {
        // a stone (普攻潜质 +5) and a spare 梨花枪 of metal, whose bonus row is 普攻加 (stat 12),
        // given through the game's own loot calls
        Object hero = Phone.world();
        Phone.call(hero, "storeRecord", (Object) new int[] {0, 5, 12, -1, -1, -1, -1, -1, -1, -1, -1});
        Phone.call(hero, "addCard", Phone.call("GameData", "buildBattleUnit", 0, 0));
        Hashtable<?, ?> stones = (Hashtable<?, ?>) Phone.get(hero, "recordsById");
        Object card = Phone.call(hero, "getCard", Phone.getInt(hero, "nextCardId") - 1);
        int[] bonus = null;
        for (int[] slot : (int[][]) Phone.get(card, "slots"))
            if (slot[0] == 12) bonus = slot;
        int attack = bonus[1];

        Phone.key(Phone.RIGHT_SOFT); // leave the shop from the forge tab, come back to see them
        assertTrue(Phone.waitFor(() -> !shopOpen(), 5_000), "back closes the shop");
        openShop(0, "J00 again");
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> tab() == 2, 5_000), "forge tab");

        int money = money();
        // With no UP no gold is offered, which makes the rate 0%.
        assertFalse(forge(0), "no gold offered: 0% fails");
        assertEquals(1, stones.size(), "a failed forge keeps the stone");
        assertEquals(money, money(), "and the gold");
        assertEquals(attack, bonus[1], "and leaves the weapon as it was");

        // all the money (2400) offered: floor(sqrt(2400)) / 2 = 24%; failures change nothing
        boolean done = false;
        // At 24% all 40 tries fail with probability 0.76^40, about 1.7e-5, roughly once in 60,000
        // runs.
        for (int i = 0; i < 40 && !done; i++) {
            done = forge(3);
            if (!done) {
                assertEquals(1, stones.size());
                assertEquals(money, money());
                assertEquals(attack, bonus[1]);
            }
        }
        assertTrue(done, "one of 40 tries at 24% succeeds");
        assertEquals(0, stones.size(), "the stone is used");
        // Three UPs would add 3000 but only 2400 is held; the 24% rate checked in forge shows the
        // offer stops at all the money, so money ends at 0.
        assertEquals(0, money(), "the gold offered is paid");
        assertEquals(attack + 5, bonus[1], "普攻加 raised by the stone's 5");
    }

    /** One forge by keys on the forge tab: stone, gold (UP adds 1000 each), weapon, forge; true on success. */
    static boolean forge(int ups) {
        Phone.key(Phone.KEY_5); // pick the stone in the list
        Phone.key(Phone.KEY_5); // into the stone slot, on to the gold
        for (int i = 0; i < ups; i++) Phone.key(Phone.UP);
        // Checked only when gold is offered; with no UP the rate is the 0% forge(0) expects.
        if (ups > 0) assertEquals(24, Phone.getInt(Phone.hud(), "successRatePct"));
        Phone.key(Phone.KEY_5); // on to the equipment slot
        Phone.key(Phone.KEY_5); // none yet: the equipment list
        Phone.key(Phone.KEY_5); // pick the weapon
        Phone.key(Phone.KEY_5); // into the equipment slot
        Phone.key(Phone.KEY_5); // 熔炼
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(Phone.hud(), "forgeSuccess")
                || (Boolean) Phone.get(Phone.hud(), "forgeFail"), 10_000), "熔炼成功/失败");
        boolean success = (Boolean) Phone.get(Phone.hud(), "forgeSuccess");
        Phone.key(Phone.KEY_5); // dismiss the notice
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(Phone.hud(), "forgeSuccess")
                && !(Boolean) Phone.get(Phone.hud(), "forgeFail"), 5_000));
        return success;
    }

    // ---- helpers

    static int tile(int axis) {
        // Positions are in pixels and tiles are 16 px, so 232 >> 4 = 14.
        return Phone.hero()[axis] >> 4;
    }

    static int money() {
        // stats[12] holds the money.
        return Phone.heroStats()[12];
    }

    static int[] stock(int potion) {
        // Cloned so that a snapshot taken before a purchase keeps the old count to compare
        // against.
        return ((int[][]) Phone.get("GameData", "itemStock"))[potion].clone();
    }

    static int tab() {
        return ((byte[]) Phone.get(Phone.hud(), "pageCursor"))[0];
    }

    static boolean shopOpen() {
        // goldText is non-null only once the shop lists are built, so subPhase 10 and screenMode
        // 101 alone are not enough.
        return Phone.sub() == 10 && Phone.getInt("MenuScreen", "screenMode") == 101
                && Phone.get(Phone.hud(), "goldText") != null;
    }

    /** 5 on the tile below the shopkeeper; the shop is open once its lists are built. */
    static void openShop(int viewMode, String what) {
        Phone.sleep(300);
        Phone.hold(Phone.KEY_5, 300); // the script's K05 is read once a frame
        assertTrue(Phone.waitFor(() -> shopOpen() && Phone.getInt("MenuScreen", "viewMode") == viewMode, 10_000), what);
        Phone.sleep(300); // enterShop sets subPhase 10 before invoke(101) resets the tabs
        assertEquals(0, tab(), "opens on 购买");
    }

    static void walkTo(int x, int y) {
        // Along the row first, then the column; each direction is chosen once from the start tile.
        walk(x > tile(1) ? Phone.RIGHT : Phone.LEFT, () -> tile(1) == x);
        walk(y > tile(2) ? Phone.DOWN : Phone.UP, () -> tile(2) == y);
        assertTrue(tile(1) == x && tile(2) == y, "hero at (" + x + "," + y + ")");
    }

    static void walk(int code, BooleanSupplier there) {
        // Already there: returns without pressing the key at all.
        if (there.getAsBoolean()) return;
        Phone.holdUntil(code, there, 10_000);
        Phone.sleep(200);
    }
}
