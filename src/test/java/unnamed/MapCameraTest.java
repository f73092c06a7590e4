/*
 * Checks how the camera follows a script-placed object in scroll modes 0, 1 and 2. It also checks
 * whether the tile buffer, drawn to a 176x208 screen, matches the map under the view. On the big
 * map a tile's colour follows (c + 2r) % 3, so every sampled pixel can be predicted from viewX and
 * viewY alone. Tests move the object by writing globals 0 and 1 between frames, and the looping
 * follow script reads them each frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Engine.pixel;
import static unnamed.Engine.script;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapCameraTest {

    /** tiles.png's three tiles; big.bin's cell (c, r) holds tile (c + 2r) % 3. */
    static final int[] COLOURS = {0xFF78B4E6, 0xFF965A28, 0xFF64A0D7};

    static void loadBig() {
        Engine.run(script(0x1F, 0x04, "big", 0x1F, 0x03, "*", 0x1F, 0x4E, "*", 0x1F, 0x3F, "*", 0x1F, 0x40, "*",
                0x1F, 0x02, 1), 1);
    }

    /** In a mode, each frame: place the object on tile (global 0, global 1) and follow it. */
    static byte[] follow(int mode) {
        // The mode is set once by the first three bytes. The jump to offset 3, written low byte
        // first, lands on the command after them, so every later frame only places and follows the
        // object.
        return script(0x1F, 0x0D, mode, 0x25, 0, 0, 1, 0, 0x1F, 0x52, 0x02, 0x0A, 3, 0);
    }

    /**
     * Writes the target tile, then runs frames so that the script reads the new globals and the
     * camera reacts.
     */
    static void moveTo(int tileX, int tileY, int frames) {
        Level.variables[0] = tileX;
        Level.variables[1] = tileY;
        Engine.frames(frames);
    }

    /** Every eighth pixel of the screen shows the map's pixel under it. */
    static void assertScreenShowsMap() {
        Image screen = Image.createImage(176, 208);
        TileRenderer.drawBuffer(screen.getGraphics());
        for (int y = 0; y < 208; y += 8) {
            for (int x = 0; x < 176; x += 8) {
                // The map pixel under screen x is viewX + x, and dividing by 16 gives its tile.
                // For example, viewX 232 and x 8 give column 15.
                int col = (TileMap.viewX + x) / 16;
                int row = (TileMap.viewY + y) / 16;
                assertEquals("view " + TileMap.viewX + "," + TileMap.viewY + " at " + x + "," + y,
                        COLOURS[(col + 2 * row) % 3], pixel(screen, x, y));
            }
        }
    }

    @Test
    public void indicesBelowTheOverlaysCountDrawFromItTheRestFromTheTileSetOverTheBackground() throws Exception {
        Engine.startFrozen();
        Engine.run(LevelLoadingTest.levelWithBackground(), 1);
        // Mode 1 with a view at 0, 0 puts map tile (0, 0) at the buffer's origin, so each probe
        // lies one pixel inside its tile.
        Engine.run(script(0x1F, 0x0D, 1, 0x1F, 0x41, 0, 0, 0x02), 1);
        // a wall (1): the overlay's tile 1; a floor (0): the background alone; index 2: the tile set's 0
        assertEquals(0xFF64A0D7, pixel(TileRenderer.buffer, 1, 1));
        assertEquals(0xFF0A141E, pixel(TileRenderer.buffer, 16 + 1, 16 + 1));
        assertEquals(0xFF78B4E6, pixel(TileRenderer.buffer, 32 + 1, 16 + 1));
    }

    @Test
    public void modeOneFollowsAtOnceAndScrollsTheRightTilesInEveryDirectionNearAndFar() throws Exception {
        Engine.startFrozen();
        loadBig();
        // Zero frames here: the call only swaps in the script, and the path loop below supplies
        // the frames.
        Engine.run(follow(1), 0);
        int[][] path = {{20, 15}, {21, 15}, {21, 16}, {19, 16}, {19, 14}, {22, 17}, {20, 19}, {30, 25}, {38, 28},
                {37, 27}, {36, 28}, {38, 26}, {1, 1}, {2, 2}, {1, 3}, {3, 1}, {12, 10}, {18, 4}, {8, 16}, {30, 6},
                {33, 12}, {38, 13}, {37, 14}, {38, 15}};
        for (int i = 0; i < path.length; i++) {
            moveTo(path[i][0], path[i][1], 2);
            // The view centres the object's tile on the 176-pixel screen and is clamped to the
            // 640-pixel map. Tile 20 gives 20*16+8-88 = 240, tile 38 gives 528, which clamps to
            // 464, and tile 1 gives -64, which clamps to 0.
            assertEquals(Math.max(0, Math.min(640 - 176, path[i][0] * 16 + 8 - 88)), TileMap.viewX);
            assertScreenShowsMap();
        }
    }

    @Test
    public void modeZeroEasesTheViewTowardTheTarget() throws Exception {
        Engine.startFrozen();
        loadBig();
        Engine.run(script(0x1F, 0x41, 1, 1, 0x02), 1);
        Engine.run(follow(0), 0);
        // the object sets the target in one tick, the next moves the view an eighth of the way
        moveTo(20, 15, 2);
        // The target is 20*16+8-88 = 232. Starting from 0, one eased step of an eighth gives 29,
        // within a tolerance of 1.
        assertEquals((20 * 16 + 8 - 88) / 8, TileMap.viewX, 1);
        // Eighty more frames close the remaining gap to within a pixel.
        Engine.frames(80);
        assertEquals(20 * 16 + 8 - 88, TileMap.viewX, 1);
        assertScreenShowsMap();
        moveTo(5, 3, 80);
        assertScreenShowsMap();
    }

    @Test
    public void modeTwoDrawsAFixedScreenFromTheViewsTile() throws Exception {
        Engine.startFrozen();
        loadBig();
        Engine.run(script(0x1F, 0x0D, 2, 0x1F, 0x41, 13, 20, 0x02), 1);
        Image screen = Image.createImage(176, 208);
        TileRenderer.drawBuffer(screen.getGraphics());
        // The exact view is not asserted. The tile is derived from viewX / 16 and viewY / 16, and
        // the two checks only pass if the view sits on tile edges, so the screen's top-left pixel
        // starts a whole tile.
        int col = TileMap.viewX / 16;
        int row = TileMap.viewY / 16;
        assertEquals(COLOURS[(col + 2 * row) % 3], pixel(screen, 0, 0));
        assertEquals(COLOURS[(col + 1 + 2 * row) % 3], pixel(screen, 16, 0));
    }

    @Test
    public void theViewStaysInsideTheMapAndTheLimits() throws Exception {
        Engine.startFrozen();
        loadBig();
        // A request far past the map clamps to its far corner: 640 - 176 = 464 across and 480 -
        // 208 = 272 down.
        Engine.run(script(0x1F, 0x41, 60, 60, 0x02), 1);
        assertEquals(640 - 176, TileMap.viewX);
        assertEquals(480 - 208, TileMap.viewY);
        // The values 2, 30, 3 and 20 act as column and row limits. A request at 0, 0 now stops at
        // 2*16 = 32 and 3*16 = 48, and a far request stops at 30*16 - 176 and 20*16 - 208.
        Engine.run(script(0x1F, 0x3B, 2, 0x1F, 0x3C, 30, 0x1F, 0x3D, 3, 0x1F, 0x3E, 20, 0x1F, 0x41, 0, 0, 0x02), 1);
        assertEquals(32, TileMap.viewX);
        assertEquals(48, TileMap.viewY);
        Engine.run(script(0x1F, 0x41, 60, 60, 0x02), 1);
        assertEquals(30 * 16 - 176, TileMap.viewX);
        assertEquals(20 * 16 - 208, TileMap.viewY);
        // the map's own bounds again, for the other tests
        Engine.run(script(0x1F, 0x3B, 0, 0x1F, 0x3C, 40, 0x1F, 0x3D, 0, 0x1F, 0x3E, 30, 0x02), 1);
    }
}
