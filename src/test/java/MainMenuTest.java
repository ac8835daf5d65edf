/*
 * Tests on the main menu run in the order given by @Order and share one running game, so each test
 * leaves menuIndex on the label the next one starts from: 0 after the first, 2 after the second.
 * The press helper sends a key and polls GameCanvas.menuIndex until it changes. The help test
 * opens the topic list (menuIndex 7) and each topic page (menuIndex 9). It rebuilds every page
 * from GameCanvas.lineBreaks, checks that each line fits and tests scrolling. The about test opens
 * menuIndex 8 and flips its two pages.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 2: the main menu labels, 帮助 (9 wrapped, scrolling topics), 关于 (about page, credits), back keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainMenuTest {

    /**
     * The game reacts to keys on its own 60 ms frames, so the new menuIndex is polled for up to 5
     * s rather than read at once; the failure message reports the index actually reached.
     */
    private static void press(int code, int expectedMenuIndex) {
        Phone.key(code);
        assertTrue(Phone.waitFor(() -> Phone.game("menuIndex") == expectedMenuIndex, 5_000),
                "key " + code + " leads to menuIndex " + expectedMenuIndex + ", is " + Phone.game("menuIndex"));
    }

    @Test
    @Order(1)
    void leftRightCycleTheSixLabels() {
        Phone.toMainMenu(20_000);
        String[] labels = (String[]) Phone.get("GameCanvas", "mainMenuLabels");
        assertEquals("初入江湖 再征沙场 帮  助 关  于 金币充值 卸甲归田", String.join(" ", labels));
        // Six RIGHT presses from label 0 expect 1, 2, 3, 4, 5 and then 6 % 6 = 0, so the last
        // press checks the wrap from the last label back to the first. The LEFT press after the
        // loop checks the opposite wrap, from 0 to 5.
        for (int i = 1; i <= 6; i++)
            press(Phone.RIGHT, i % 6);
        press(Phone.LEFT, 5);
        press(Phone.LEFT, 4);
        press(Phone.RIGHT, 5);
        press(Phone.RIGHT, 0);
    }

    @Test
    @Order(2)
    void helpTopicsAreWrappedPagesThatScroll() {
        // Relies on the first test having left menuIndex at 0.
        press(Phone.RIGHT, 1);
        press(Phone.RIGHT, 2);
        press(Phone.LEFT_SOFT, 7); // 帮助: the topic list
        Object game = Phone.screen();
        String[] topics = (String[]) Phone.get("GameCanvas", "menuItems");
        String[] texts = (String[]) Phone.get("GameCanvas", "storyText");
        assertEquals(9, topics.length);
        assertEquals(0, Phone.getInt(game, "optionIndex"));
        Phone.key(Phone.UP); // wraps to the last topic
        assertTrue(Phone.waitFor(() -> Phone.getInt(game, "optionIndex") == 8, 5_000), "up wraps to topic 9");
        Phone.key(Phone.DOWN);
        assertTrue(Phone.waitFor(() -> Phone.getInt(game, "optionIndex") == 0, 5_000), "down wraps to topic 1");

        int lineHeight = Phone.getInt("GameCanvas", "lineHeight");
        // With lineHeight 20, for example, (320 − 100) / 20 + 1 = 12 lines fit on one page.
        int visibleLines = (Phone.H - 100) / lineHeight + 1; // drawStoryPage's height, drawWrappedText's count
        Object font = Phone.get("Fonts", "smallFont");
        for (int t = 0; t < 9; t++) {
            int topic = t;
            assertTrue(Phone.waitFor(() -> Phone.getInt(game, "optionIndex") == topic, 5_000));
            // Even topics are opened with FIRE and odd ones with LEFT_SOFT, so both open keys are
            // covered.
            press(t % 2 == 0 ? Phone.FIRE : Phone.LEFT_SOFT, 9);
            Vector<?> breaks = (Vector<?>) Phone.get("GameCanvas", "lineBreaks");
            String text = texts[t];
            StringBuilder shown = new StringBuilder();
            // Consecutive entries of lineBreaks bound one line. A '/' inside that span ends the
            // shown text early, so the joined lines must equal the topic text with every "/r"
            // removed. A 20 px margin is added to each line's width.
            for (int l = 0; l + 1 < breaks.size(); l++) {
                int start = (Integer) breaks.get(l), end = (Integer) breaks.get(l + 1);
                int sep = text.indexOf('/', start);
                String line = sep > 0 && sep < end ? text.substring(start, sep) : text.substring(start, end);
                shown.append(line);
                assertTrue(20 + (Integer) Phone.call(font, "stringWidth", line) <= Phone.W,
                        "topic " + (t + 1) + " line " + l + " fits the screen: " + line);
            }
            assertEquals(text.replace("/r", ""), shown.toString(), "topic " + (t + 1) + ": every character shown once");

            int lines = breaks.size() - 1;
            // DOWN is pressed directly and held, not through hold, so scrolling keeps going.
            // scrollOffset is read twice, 300 ms apart, while the key is still down, to prove that
            // scrolling halts at the last line instead of running on.
            if (lines > visibleLines) { // a long page scrolls down until its last line shows, then stops
                Phone.display().keyPressed(Phone.DOWN);
                boolean reached = Phone.waitFor(() -> Phone.getInt("GameCanvas", "scrollRow") + visibleLines >= lines, 15_000);
                Phone.sleep(300);
                int stop = Phone.getInt("GameCanvas", "scrollOffset");
                Phone.sleep(300);
                Phone.display().keyReleased(Phone.DOWN);
                assertTrue(reached, "topic " + (t + 1) + " scrolls to its last line");
                assertEquals(stop, Phone.getInt("GameCanvas", "scrollOffset"), "scrolling stops at the end");
                boolean top = Phone.holdUntil(Phone.UP, () -> Phone.getInt("GameCanvas", "scrollOffset") == 0, 15_000);
                assertTrue(top, "topic " + (t + 1) + " scrolls back up");
            }
            // RIGHT_SOFT returns to the topic list. DOWN then selects the next topic, which the
            // wait at the top of the loop confirms. After topic 9 it wraps to topic 1.
            press(Phone.RIGHT_SOFT, 7);
            Phone.key(Phone.DOWN);
        }
        press(Phone.RIGHT_SOFT, 2); // back to the 帮助 label
    }

    @Test
    @Order(3)
    void aboutShowsTheAboutPageAndTheCredits() {
        Object game = Phone.screen();
        // Starts from label 2, left by the help test.
        press(Phone.RIGHT, 3);
        // The about screen shows Dialog text 11, the index read from pageIndex.
        press(Phone.KEY_5, 8); // 关于
        assertEquals(0, Phone.getInt(game, "helpPage"), "about text first");
        assertEquals(11, Phone.getInt("Dialog", "pageIndex"));
        Object dialog = Phone.get("GameCanvas", "activeScreen");
        assertTrue(((String[]) Phone.get(dialog, "texts"))[11].length() > 20, "about text");
        // RIGHT and LEFT each toggle helpPage between 0 and 1, so a second RIGHT wraps back to the
        // about page.
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> Phone.getInt(game, "helpPage") == 1, 5_000), "right: credits");
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> Phone.getInt(game, "helpPage") == 0, 5_000), "right again: about page");
        Phone.key(Phone.LEFT);
        assertTrue(Phone.waitFor(() -> Phone.getInt(game, "helpPage") == 1, 5_000), "left: credits");
        assertEquals("制作人员", ((String[]) Phone.get("GameCanvas", "creditLines"))[0]);
        press(Phone.RIGHT_SOFT, 3); // back to the 关于 label
    }
}
