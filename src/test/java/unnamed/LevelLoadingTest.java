/*
 * Loads levels through script commands on the frozen engine. It checks the images, map sizes,
 * collision flags and restarted script that the loader leaves in TileMap, TextRenderer and Level.
 * A second load of the same level must reuse the unchanged tile set and overlay images, rebuild
 * the background and ask for a redraw. A star given as the map name is tested separately.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Engine.pixel;
import static unnamed.Engine.script;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelLoadingTest {

    /** Loads level1 with the overlay ov, the background bg over bgmap in pal's colours, and script 5. */
    static byte[] levelWithBackground() {
        // script() writes each name followed by a 0 byte. The last argument, 5, picks the script
        // the objects restart at, as the assertion on global 0 later shows.
        return script(0x1F, 0x04, "tiles", 0x1F, 0x03, "ov", 0x1F, 0x08, "sprites", 0x1F, 0x4E, "level1",
                0x1F, 0x3F, "pal", 0x1F, 0x40, "bg", 0x1F, 0x5A, "bgmap", 0x1F, 0x02, 5);
    }

    @Test
    public void aLevelLoadsItsImagesMapFontAndScriptAndKeepsWhatDidNotChange() throws Exception {
        Engine.startFrozen();
        // Kept so the test can show that the font object survives the level load as the very same
        // instance.
        SpriteSheet font = TextRenderer.font;

        Engine.run(levelWithBackground(), 2);
        // the overlay's index 2 takes the tile set's colour 2, the background's index 1 pal's colour 1
        assertEquals(0xFF965A28, pixel(TileMap.overlayImage, 0, 0));
        assertEquals(0xFF0A141E, pixel(TileMap.backgroundImage, 0, 0));
        assertEquals(48, TileMap.tileImage.getWidth());
        assertEquals(3, TileMap.tileSetCols);
        assertEquals(2, TileMap.overlayTileCount);
        assertEquals(2, TileMap.backgroundCols);
        assertEquals(24, TileMap.mapCols);
        assertEquals(64, TileMap.collisionFlags[0]);
        assertEquals(1, TileMap.layerData[1]);
        assertSame(font, TextRenderer.font);
        // the objects restarted at script 5, the first of allscripts2.bin
        assertEquals(1, Level.objectCount);
        assertEquals(55, Level.variables[0]);

        Image tileSet = TileMap.tileImage;
        Image overlay = TileMap.overlayImage;
        Image background = TileMap.backgroundImage;
        // Zeroed so the check below can tell whether the second load's two frames set it again;
        // they leave it at 0.
        Level.variables[0] = 0;
        Engine.run(levelWithBackground(), 2);
        assertSame(tileSet, TileMap.tileImage);
        assertSame(overlay, TileMap.overlayImage);
        assertNotSame(background, TileMap.backgroundImage);
        assertEquals(0, Level.variables[0]);
        assertTrue(TileRenderer.needsRedraw);
        // script 6 starts past the first 8 KB of allscripts2.bin
        Engine.run(script(0x1F, 0x02, 6), 2);
        assertEquals(66, Level.variables[0]);
    }

    @Test
    public void aStarForTheMapTakesTheTileSetsName() throws Exception {
        Engine.startFrozen();
        // With '*' as the map name, the result is a 40-column map with no overlay tiles and no
        // overlay image.
        Engine.run(script(0x1F, 0x04, "big", 0x1F, 0x03, "*", 0x1F, 0x4E, "*", 0x1F, 0x40, "*", 0x1F, 0x02, 1), 1);
        assertEquals(40, TileMap.mapCols);
        assertEquals(0, TileMap.overlayTileCount);
        assertEquals(null, TileMap.overlayImage);
    }
}
