/*
 * Tests of a new game run in the order given by @Order on one game: the first plays up to the
 * intro's first text box, the second presses skip from there. The sprite helper finds a map unit
 * by its script index through GameData.formations. titleShows screenshots the canvas and looks for
 * bright pixels where the title is drawn. The static maxHp carries the hero's unscaled stat from
 * the first test to the second.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 3: 初入江湖 → loading screen → title fade → intro on map 1 (soldiers placed, intro script)
 * → the skip key (game key 6) → map 0, hero at tile (14,13).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewGameTest {

    /**
     * Set by the first test to the intro's stats[7] shifted right by 5, e.g. 3200 >> 5 = 100. The
     * second test expects stats[7] and stats[5] to equal it once the intro's scaling is undone.
     */
    private static int maxHp;

    /** The sprite of a script index, as GameCanvas.findSpriteByIndex finds it (Phone.call of one method fails after ~15 calls: JDK reflection inflation in the MIDlet class loader). */
    private static Object sprite(int index) {
        // The first half of a formation holds negated sprite keys and the second half the matching
        // script indices. With length 20, index f[10 + k] goes with the sprites key
        // String.valueOf(−f[k]).
        byte[] f = ((byte[][]) Phone.get("GameData", "formations"))[Phone.map()];
        for (int k = 0; k < f.length / 2; k++)
            if (f[f.length / 2 + k] == index)
                return ((java.util.Hashtable<?, ?>) Phone.get("GameCanvas", "sprites")).get(String.valueOf(-f[k]));
        return null;
    }

    /** Light text pixels around the title's line (the fade is an ARGB fill over it). */
    private static boolean titleShows() {
        try {
            java.io.File f = java.io.File.createTempFile("title", ".png");
            Phone.shot(f);
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(f);
            f.delete();
            // Only the low (blue) byte is tested, inside x 80..159 and y 110..149. A fade drawn
            // over the title keeps it at or below 0xC0.
            for (int y = 110; y < 150; y++)
                for (int x = 80; x < 160; x++)
                    if ((img.getRGB(x, y) & 0xFF) > 0xC0) return true;
            return false;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Units stand at tile centres: tile (14, 13) is pixel (14·16+8, 13·16+8) = (232, 216).
     */
    private static void assertAtTile(Object unit, int tx, int ty, String what) {
        assertNotNull(unit, what + " exists");
        int[] s = Phone.states(unit);
        assertEquals(tx * 16 + 8, s[1], what + " x");
        assertEquals(ty * 16 + 8, s[2], what + " y");
    }

    @Test
    @Order(1)
    void newGameLoadsAndPlaysTheIntroOnMap1() {
        Phone.toMainMenu(20_000);
        assertEquals(0, Phone.game("menuIndex"), "初入江湖");
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.phase() == 5 || Phone.phase() == 2, 10_000), "loading screen");
        assertTrue(Phone.waitFor(() -> Phone.phase() == 2 && titleShows(), 20_000), "title 公元211年 shows through its fade");
        assertTrue(Phone.waitFor(() -> Phone.game("introStage") == 2, 10_000), "title fades out");
        assertTrue(Phone.waitFor(() -> Phone.phase() == 4, 10_000), "intro play");

        assertEquals(1, Phone.map(), "the intro is on map 1");
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "canSkip"), "the intro can be skipped");
        Object hero = Phone.world();
        assertAtTile(hero, 58, 15, "hero");
        maxHp = Phone.stats(hero)[7] >> 5; // inflated ×32 for the intro

        Object boss = sprite(1);
        assertAtTile(boss, 54, 15, "sprite 1 (张颌)");
        assertEquals(24, Phone.states(boss)[0], "sprite 1 is the boss type");
        assertEquals(5, Phone.stats(boss)[3], "sprite 1 step");
        for (int i = 0; i < 8; i++)
            assertAtTile(sprite(2 + i), 50 + i / 4 * 2, 12 + i % 4 * 2, "soldier " + (2 + i));
        // Formation entries after the first ten are placed in pairs: x advances 9 tiles per pair,
        // and y is 12 or 20.
        int rest = ((byte[][]) Phone.get("GameData", "formations"))[1].length / 2 - 10;
        for (int i = 0; i < rest; i++)
            assertAtTile(sprite(11 + i), 20 + i / 2 * 9, 12 + i % 2 * 8, "soldier " + (11 + i));
        for (int i = 2; i <= 10 + rest; i++)
            if (i != 10) assertEquals(19, Phone.states(sprite(i))[0], "sprite " + i + " is a soldier");

        // the intro script (condition O1) opens its first text box
        assertTrue(Phone.waitFor(() -> Phone.sub() == 5, 10_000), "intro text box");
    }

    @Test
    @Order(2)
    void skipKeyLeadsToMap0AtTile14_13() {
        // Phone.key waits until the key events are handled, so canSkip can be checked at once,
        // while the map change is polled.
        Phone.key(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get("GameCanvas", "canSkip"), "skip ends the intro");
        assertTrue(Phone.waitFor(() -> Phone.map() == 0, 10_000), "map 0");
        assertTrue(Phone.waitFor(() -> Phone.sub() == 0, 10_000), "free walking after the fade");
        Object hero = Phone.world();
        assertAtTile(hero, 14, 13, "hero");
        assertEquals(2, Phone.states(hero)[6], "hero faces up");
        int[] stats = Phone.stats(hero);
        assertEquals(maxHp, stats[7], "intro stats scaled back");
        assertEquals(maxHp, stats[5], "full health");
        assertAtTile(sprite(1), 11, 10, "sprite 1");
        assertAtTile(sprite(2), 16, 10, "sprite 2");
        assertAtTile(sprite(3), 13, 11, "sprite 3");
        assertAtTile(sprite(4), 15, 11, "sprite 4");
        assertTrue(Phone.get(Phone.screen(), "focusSprite") == hero, "the camera follows the hero");
    }
}
