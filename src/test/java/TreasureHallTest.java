import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Job 10: while walking, the left soft key opens 珍藏阁 (Dialog scene 3): the game's treasure list
 * (MenuScreen.initTreasure) → purchase prompt → unpaid notice → the list → back to play.
 */
class TreasureHallTest {

    @Test
    void treasureHallAnswersUnpaid() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 3
                && Phone.get("GameCanvas", "hud") != null, 30_000), "main menu");
        Phone.key(Phone.FIRE); // 初入江湖
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.screen(), "phase") == 4
                && (Boolean) Phone.get("GameCanvas", "canSkip"), 30_000), "intro");
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.getInt("GameCanvas", "currentMap") == 0 && sub() == 0, 30_000), "map 0");

        int cards = cards().size();
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(127, sub());
        assertEquals(3, Phone.getInt(Phone.screen(), "sceneId"), "珍藏阁");
        assertEquals(6, ((String[][]) Phone.get("MenuScreen", "treasureRows")).length, "elixir + five gold items");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.getInt(dialog(), "row"), "purchase prompt for row 1");
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("Dialog", "dismissed"), "the unpaid notice is up");
        Phone.key(Phone.FIRE);
        assertEquals(-1, Phone.getInt(dialog(), "row"), "back to the list");
        assertEquals(cards, cards().size(), "nothing given");
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, sub(), "back to play");
    }

    private static Hashtable<?, ?> cards() {
        return (Hashtable<?, ?>) Phone.get(Phone.get("GameCanvas", "world"), "cardsById");
    }

    private static Object dialog() {
        return Phone.get("GameCanvas", "activeScreen");
    }

    private static int sub() {
        return Phone.getInt(Phone.screen(), "subPhase");
    }
}
