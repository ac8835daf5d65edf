import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Job 3: with clear data saved, "no" (key 7) starts a plain new game; the intro, not skipped,
 * runs to its own end (O0, then R to map 0 at tile (14,13)).
 */
class IntroEndTest {

    @Test
    void introRunsToItsEndOnMap0() {
        // Starts this JVM's only game. The save below and the new game that reads it share that
        // game.
        Phone.toMainMenu(20_000);
        // clear data saved as the ending saves it (GE: noEquipNotice, reward items, saveConfigRecord)
        ((Hashtable<Object, Object>) Phone.get("GameCanvas", "noMoney")).put("1", Phone.call("GameData", "buildBattleUnit", 9, 0));
        Phone.set("GameCanvas", "noEquipNotice", true);
        // The save has to report success before FIRE, or the clear-data question below would rest
        // on a failed save.
        assertEquals(Boolean.TRUE, Phone.call(Phone.screen(), "saveConfigRecord"));

        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("GameCanvas", "subScreen"), 5_000), "是否读取通关数据？");
        Phone.key(Phone.RIGHT_SOFT); // no
        assertFalse((Boolean) Phone.get("GameCanvas", "buyConfirm"), "no clears buyConfirm");
        assertTrue(Phone.waitFor(() -> Phone.phase() == 4 && Phone.sub() == 5, 30_000), "intro text box");
        Object hero = Phone.world();
        for (Object card : ((Hashtable<?, ?>) Phone.get(hero, "cardsById")).values())
            assertTrue(Phone.getInt(card, "stageIndex") % 5 == 0, "only the starter gear, no reward item");
        // Intro stats are stored ×32, so >> 5 gives the real value: 3200 >> 5 = 100.
        int maxHp = ((int[]) Phone.get(hero, "stats"))[7] >> 5;
        int boxes = 0;
        // Presses FIRE only while a text box is open, so no key reaches walking. The 20-box cap
        // ends the loop if the map never changes.
        while (Phone.map() == 1 && boxes < 20) {
            if (Phone.sub() == 5) {
                Phone.key(Phone.FIRE); // next page / close the text box
                boxes++;
            }
            Phone.sleep(200);
        }
        assertTrue(boxes >= 2, "the intro shows its texts");
        assertTrue(Phone.waitFor(() -> Phone.map() == 0, 20_000), "the intro ends on map 0");
        assertFalse((Boolean) Phone.get("GameCanvas", "canSkip"), "O0 ended the intro");
        assertTrue(Phone.waitFor(() -> Phone.sub() == 0 && Phone.game("transitionType") == -1, 20_000), "free walking");
        int[] s = (int[]) Phone.get(hero, "states");
        // A tile is 16 px and units stand at its centre: 14 * 16 + 8 = 232.
        assertEquals(14 * 16 + 8, s[1], "hero x");
        assertEquals(13 * 16 + 8, s[2], "hero y");
        // If the stats were scaled back twice, this would read maxHp >> 5 instead.
        assertEquals(maxHp, ((int[]) Phone.get(hero, "stats"))[7], "intro stats scaled back once");
        assertTrue(Phone.get(Phone.screen(), "focusSprite") == hero, "the camera follows the hero");
    }
}
