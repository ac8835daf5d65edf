/*
 * Opens the treasure hall from walking with the left soft key and checks its path: the list, a
 * purchase prompt, the unpaid notice, back to the list, then back to play. The card count before
 * and after shows that nothing is handed out.
 */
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
        Phone.toMainMenu(30_000);
        Phone.newGameOnMap0();

        int cards = cards().size();
        Phone.key(Phone.LEFT_SOFT);
        // subPhase 127 is the hall.
        assertEquals(127, Phone.sub());
        assertEquals(3, Phone.game("sceneId"), "珍藏阁");
        assertEquals(6, ((String[][]) Phone.get("MenuScreen", "treasureRows")).length, "elixir + five gold items");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // activeScreen's row is the selected entry while a prompt is up and -1 on the list.
        assertEquals(1, Phone.getInt(dialog(), "row"), "purchase prompt for row 1");
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("Dialog", "dismissed"), "the unpaid notice is up");
        Phone.key(Phone.FIRE);
        assertEquals(-1, Phone.getInt(dialog(), "row"), "back to the list");
        // cardsById size is unchanged after the notice.
        assertEquals(cards, cards().size(), "nothing given");
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.sub(), "back to play");
    }

    private static Hashtable<?, ?> cards() {
        return (Hashtable<?, ?>) Phone.get(Phone.world(), "cardsById");
    }

    private static Object dialog() {
        return Phone.get("GameCanvas", "activeScreen");
    }
}
