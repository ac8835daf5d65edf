/*
 * Checks walking on map 0 through key presses, the hero's pixel position, camera fields, overlay
 * tiles and screenshots. The four methods run in @Order on one game: the first starts a new game
 * and each later one continues from where the hero was left. Hero coordinates are pixels; >> 4
 * gives the 16-pixel tile.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 4: on map 0 (after the skip) the arrows move the hero, walls and objects stop him, the
 * camera follows, '#' slides the HUD and toggles the minimap with its exit markers, and the
 * exit at the left edge (tiles (2,23..25)) leads to map 1 with a fade and the location name.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WalkTest {

    /** Holds a key until the hero stops moving; returns his position. */
    private static int[] walkToStop(int code) {
        // The key is pressed on the display and held. Every 600 ms the position is sampled, up to
        // 100 times, and the key is released once two samples match.
        Phone.display().keyPressed(code);
        int[] last = {-1, -1};
        for (int i = 0; i < 100; i++) {
            Phone.sleep(600);
            int[] s = Phone.hero();
            // s[1] and s[2] are the hero's x and y; an unchanged pair means he has stopped.
            if (s[1] == last[0] && s[2] == last[1]) break;
            last = new int[] {s[1], s[2]};
        }
        Phone.display().keyReleased(code);
        Phone.flush();
        Phone.sleep(200);
        return new int[] {Phone.hero()[1], Phone.hero()[2]};
    }

    private static int overlay(int tx, int ty) {
        // overlayTiles is indexed row first, then column.
        return ((byte[][]) Phone.get("TileMapRenderer", "overlayTiles"))[ty][tx];
    }

    private static BufferedImage screen() {
        // The screenshot is written to a file and read back to get its pixels.
        File f = new File("target/walktest-screen.png");
        Phone.shot(f);
        try {
            return ImageIO.read(f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    @Order(1)
    void arrowsMoveTheHeroAndTheCameraFollows() {
        Phone.toMainMenu(20_000);
        // From the main menu, LEFT_SOFT is expected to lead to the intro text box (phase 4,
        // subPhase 5).
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.phase() == 4 && Phone.sub() == 5, 30_000), "intro");
        Phone.key(Phone.LEFT_SOFT); // skip
        assertTrue(Phone.waitFor(() -> Phone.map() == 0 && Phone.sub() == 0
                && Phone.game("transitionType") == -1, 20_000), "walking on map 0");
        // 232 = 14*16+8 and 216 = 13*16+8: the centre of tile (14,13).
        assertEquals(232, Phone.hero()[1]);
        assertEquals(216, Phone.hero()[2]);

        // Held until y reaches 256, that is 16*16, the top of row 16.
        assertTrue(Phone.holdUntil(Phone.DOWN, () -> Phone.hero()[2] >= 16 * 16, 10_000), "down moves the hero");
        assertEquals(16, Phone.hero()[2] >> 4, "down to row 16");
        assertEquals(232, Phone.hero()[1], "down keeps x");
        Phone.sleep(200);
        // The camera fields hold the hero's own pixel position.
        assertEquals(Phone.hero()[1], Phone.getInt("GameCanvas", "cameraX"), "camera x on the hero");
        assertEquals(Phone.hero()[2], Phone.getInt("GameCanvas", "cameraY"), "camera y on the hero");
    }

    @Test
    @Order(2)
    void objectsAndWallsStopTheHero() {
        // In overlayTiles, 1 marks an object, -1 the hero's own tile and -128 a wall.
        assertEquals(1, overlay(9, 16), "an object at (9,16)");
        // heroStats()[3] is used as the pixels moved per step.
        int step = Phone.heroStats()[3];
        int[] p = walkToStop(Phone.LEFT);
        assertEquals(10, p[0] >> 4, "the object at tile 9 stops the hero in tile 10");
        // Tile 10 spans x 160 to 175; if x minus one step is below 160, the next step would land
        // in tile 9.
        assertTrue(p[0] - step < 10 * 16, "one more step would enter tile 9");
        assertEquals(-1, overlay(p[0] >> 4, p[1] >> 4), "the hero marks his own tile");

        assertEquals(-128, overlay(10, 31), "wall below row 30");
        p = walkToStop(Phone.DOWN);
        assertEquals(30, p[1] >> 4, "the wall stops the hero in row 30");
        assertTrue(p[1] + step >= 31 * 16, "one more step would enter row 31");
        assertEquals(p[0], Phone.getInt("GameCanvas", "cameraX"), "camera follows");
        assertEquals(p[1], Phone.getInt("GameCanvas", "cameraY"), "camera follows");
    }

    @Test
    @Order(3)
    void poundSlidesTheHudAndTheMinimapShowsTheExits() {
        Object hud = Phone.hud();
        // mini[0][1..4] is used as the minimap's left, top, width and height when scaling map
        // pixels onto it.
        int[][] mini = (int[][]) Phone.call(hud, "getSpriteRegions", 3, 0, 1);
        // The exits come as triples: x, y and direction.
        short[] exits = ((short[][]) Phone.get("TileMapRenderer", "spriteInfo"))[0];
        int mapW = Phone.getInt("TileMapRenderer", "mapPixelWidth"), mapH = Phone.getInt("TileMapRenderer", "mapPixelHeight");
        int[][] marks = new int[exits.length / 3][];
        for (int j = 0; j < exits.length; j += 3) {
            // An exit at map x lands at left + x*width/mapPixelWidth on the minimap, and y
            // likewise with height.
            int k = mini[0][1] + exits[j] * mini[0][3] / mapW, m = mini[0][2] + exits[j + 1] * mini[0][4] / mapH;
            // a point inside each arrow (drawHud: direction 0 points left from k, 3 down to m)
            marks[j / 3] = exits[j + 2] == 0 ? new int[] {k + 4, m} : exits[j + 2] == 1 ? new int[] {k - 4, m}
                    : exits[j + 2] == 2 ? new int[] {k, m + 4} : new int[] {k, m - 4};
        }
        // Six shorts make two triples.
        assertEquals(2, marks.length, "map 0 has two exits");

        // musicIndex follows the '#' presses: 0 is the start, 1 the minimap off, 2 the HUD out, 3
        // the minimap back, then 0 again.
        assertEquals(0, Phone.getInt("GameCanvas", "musicIndex"));
        BufferedImage img = screen();
        // The alpha byte is masked off before the comparison with yellow.
        for (int[] xy : marks)
            assertEquals(0xFFFF00, img.getRGB(xy[0], xy[1]) & 0xFFFFFF, "exit marker on the minimap at " + xy[0] + "," + xy[1]);

        Phone.key(Phone.POUND); // 1: minimap off, HUD stays
        Phone.sleep(300);
        assertEquals(1, Phone.getInt("GameCanvas", "musicIndex"));
        assertEquals(0, Phone.getInt(hud, "fadeOffset"));
        img = screen();
        for (int[] xy : marks)
            assertNotEquals(0xFFFF00, img.getRGB(xy[0], xy[1]) & 0xFFFFFF, "no minimap");

        Phone.key(Phone.POUND); // 2: the HUD slides out
        // fadeOffset 35 is the slid-out position and 0 the slid-in one.
        assertTrue(Phone.waitFor(() -> Phone.getInt(hud, "fadeOffset") == 35, 5_000), "HUD slides out to 35");
        Phone.key(Phone.POUND); // 3: minimap back, HUD stays out
        Phone.sleep(300);
        assertEquals(35, Phone.getInt(hud, "fadeOffset"));
        img = screen();
        for (int[] xy : marks)
            assertEquals(0xFFFF00, img.getRGB(xy[0], xy[1]) & 0xFFFFFF, "minimap again");
        Phone.key(Phone.POUND); // 0: the HUD slides back in
        assertTrue(Phone.waitFor(() -> Phone.getInt(hud, "fadeOffset") == 0, 5_000), "HUD slides back in");
    }

    @Test
    @Order(4)
    void theLeftExitLeadsToMap1WithAFadeAndTheLocationName() {
        // Y below 400 (25*16) is row 24, one of the exit rows 23 to 25.
        assertTrue(Phone.holdUntil(Phone.UP, () -> Phone.hero()[2] < 25 * 16, 10_000), "up to row 24");
        assertEquals(24, Phone.hero()[2] >> 4);
        // Held until subPhase 6 with transitionType 2, the fade-out at the exit.
        boolean fade = Phone.holdUntil(Phone.LEFT, () -> Phone.sub() == 6 && Phone.game("transitionType") == 2, 15_000);
        assertTrue(fade, "the exit fades out");
        assertTrue(Phone.hero()[1] >> 4 <= 2, "at the exit column");
        assertTrue(Phone.waitFor(() -> Phone.game("flashIconIndex") == 1, 5_000), "the location name of map 1");
        assertEquals("新野西", ((String[]) Phone.get("GameData", "locationNames"))[1]);
        assertTrue(Phone.waitFor(() -> Phone.map() == 1, 10_000), "map 1");
        assertTrue(Phone.waitFor(() -> Phone.sub() == 0 && Phone.game("transitionType") == -1, 10_000), "walking again");
        // 59*16+8 and 14*16+8: the centre of tile (59,14) on map 1.
        assertEquals(59 * 16 + 8, Phone.hero()[1], "arrival x");
        assertEquals(14 * 16 + 8, Phone.hero()[2], "arrival y");
        // hero()[6] == 0 is read as facing left.
        assertEquals(0, Phone.hero()[6], "facing left");
        assertEquals(Phone.hero()[1], Phone.getInt("GameCanvas", "cameraX"), "camera on the hero");
    }
}
