import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Job 3: with clear data in the config record (noEquipNotice and the reward items in noMoney, as
 * the ending's GE command writes them), 初入江湖 first asks "是否读取通关数据？"; yes (key 5) gives the
 * new hero the reward items.
 */
class ClearDataTest {

    @Test
    void newGameOffersTheClearData() {
        Phone.toMainMenu(20_000);
        Object game = Phone.screen();

        // the ending's write: a reward item (gold weapon 4, element 2) and the notice flag, saved by saveConfigRecord
        Object reward = Phone.call("GameData", "buildBattleUnit", 4, 2);
        ((Hashtable<Object, Object>) Phone.get("GameCanvas", "noMoney")).put(String.valueOf(Integer.MAX_VALUE), reward);
        Phone.set("GameCanvas", "noEquipNotice", true);
        // saveConfigRecord returns true once the record is written. The statics are cleared below,
        // so only this record can make the test pass.
        assertEquals(Boolean.TRUE, Phone.call(game, "saveConfigRecord"));
        // the menu must read it back from the record
        Phone.set("GameCanvas", "noEquipNotice", false);
        // A new empty table, so the reward put above cannot reach the new hero from memory.
        Phone.set("GameCanvas", "noMoney", new Hashtable<>());

        Phone.key(Phone.LEFT_SOFT); // 初入江湖
        // subScreen turns true when the clear-data prompt opens.
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("GameCanvas", "subScreen"), 5_000), "是否读取通关数据？");
        Phone.sleep(300);
        assertEquals(3, Phone.phase(), "the prompt waits in the main menu");

        Phone.key(Phone.FIRE); // yes
        // Yes leaves buyConfirm set and closes the prompt in the same key event.
        assertTrue((Boolean) Phone.get("GameCanvas", "buyConfirm"), "yes sets buyConfirm");
        assertFalse((Boolean) Phone.get("GameCanvas", "subScreen"), "prompt closed");
        assertTrue(Phone.waitFor(() -> Phone.phase() == 4, 30_000), "the new game starts");
        Object hero = Phone.world();
        boolean found = false;
        // Matches on item 4 and element 2, the pair given to buildBattleUnit above.
        for (Object card : ((Hashtable<?, ?>) Phone.get(hero, "cardsById")).values())
            found |= Phone.getInt(card, "stageIndex") == 4 && Phone.getInt(card, "subIndex") == 2;
        assertTrue(found, "the new hero carries the reward item");
    }
}
