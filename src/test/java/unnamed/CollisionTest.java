package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Engine.label;
import static unnamed.Engine.script;
import static unnamed.Engine.to;

import org.junit.Test;

/**
 * Runs on coll.bin: rows 0-2 hold the probe values 10 * row + column + 1; row 6 the slopes 1-5 in
 * columns 1-5; row 7 a floor; row 9 a wall in column 8. Sprite 0 is 16x16, centred on the object.
 */
public class CollisionTest {

    static void loadCollisionMap() throws Exception {
        Engine.startFrozen();
        // Loads tiles with coll as its map and restarts the objects at script 1. Each later
        // Engine.run swaps in its own script on this level.
        Engine.run(script(0x1F, 0x04, "tiles", 0x1F, 0x03, "*", 0x1F, 0x4E, "coll", 0x1F, 0x40, "*", 0x1F, 0x02, 1), 1);
        Engine.run(script(0x1F, 0x41, 0, 0, 0x02), 1);
    }

    @Test
    public void theTileProbeReadsTheFlagAtEachAnchorOfTheSprite() throws Exception {
        loadCollisionMap();
        // Offsets of 0x07 are in quarter pixels: -16 is 4 pixels and -64 is a whole 16-pixel tile.
        // The fifth argument picks the anchor.
        Engine.run(script(0x05, 1, 0, 1, 0, // bounds 16-32 on tile (1, 1)
                0x07, 0, 0, 0, 0, 0x1F, 0x11, 50, // centre: tile (1, 1)
                0x07, 0, 0, 0, 1, 0x1F, 0x11, 51, // bottom left: (1, 2)
                0x07, 0, 0, 0, 2, 0x1F, 0x11, 52, // bottom right: (2, 2)
                0x07, 0, -16, 0, 3, 0x1F, 0x11, 53, // 4 pixels over the top centre: (1, 0)
                0x07, -64, 0, 0, 4, 0x1F, 0x11, 54, // 16 pixels left of the bottom centre: (0, 2)
                0x07, -64, 0, -1, 5, 0x1F, 0x11, 55, // 16 pixels left of the origin: (0, 1)
                0x05, 1, 0, 11, 0, 0x07, 0, 64, -1, 5, 0x1F, 0x11, 56, // below the map
                0x02), 1);
        // Each value is 10 * row + column + 1 of the probed tile, e.g. (2, 2) gives 23. Below the
        // map reads 64, as the wall test does off the map.
        int[] expected = {12, 22, 23, 2, 21, 11, 64};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("probe " + i, expected[i], Level.variables[50 + i]);
        }
    }

    @Test
    public void aWallTestedMoveStopsAtTheWallAndReportsIt() throws Exception {
        loadCollisionMap();
        // Starts on tile (6, 9) at centre x 104 and steps 8 quarter pixels, 2 pixels, in each of
        // the 12 frames.
        Engine.run(script(0x05, 6, 0, 9, 0, label("right"), 0x0C, 0, 8, 0x1F, 0x11, 40, 0x02, 0x0A, to("right")), 12);
        // Stops one step short: at 120 the box's right edge, centre + 8, would reach the wall's
        // first pixel, 128.
        assertEquals(128 - 2 - 8, Level.objects[0].worldX);
        assertEquals(64, Level.variables[40]);
        // 32 pixels over the map's top: off the map, so blocked
        Engine.run(script(0x1F, 0x59, 64, 0, 0x80, 0xFF, 0x0C, 0, 8, 0x1F, 0x11, 41, 0x02), 1);
        // x is 64 / 4 = 16, and y 0xFF80 is -128 quarter pixels, -32 pixels. The step is refused,
        // so x stays 16.
        assertEquals(16, Level.objects[0].worldX);
        assertEquals(64, Level.variables[41]);
    }

    /** Stands on tile (column, row), then keeps its y (in quarter pixels) and the blocking test's flag. */
    static Object[] stand(int column, int row, int direction, int global) {
        // The trailing 0x00 ends the spawned object once it has stored its two globals.
        return new Object[] {0x05, column, 0, row, 0, 0x1F, 0x07, 0x1F, 0x0C, global, 0x1F, 0x09, direction,
            0x1F, 0x11, global + 1, 0x00};
    }

    @Test
    public void standingOnSlopesAndFloorsAndTheBlockingTest() throws Exception {
        loadCollisionMap();
        Engine.run(script(Engine.concat(
                new Object[] {0x1F, 0x01, to("1"), 0x1F, 0x01, to("2"), 0x1F, 0x01, to("3"), 0x1F, 0x01, to("4"),
                    0x1F, 0x01, to("floor"), 0x1F, 0x01, to("air"), 0x1F, 0x01, to("up"), 0x1F, 0x01, to("type"),
                    0x00},
                new Object[] {label("1")}, stand(1, 6, 0, 40), new Object[] {label("2")}, stand(2, 6, 0, 42),
                new Object[] {label("3")}, stand(3, 6, 0, 44), new Object[] {label("4")}, stand(4, 6, 0, 46),
                new Object[] {label("floor")}, stand(8, 6, 0, 48), new Object[] {label("air")},
                new Object[] {0x05, 8, 0, 4, 0, 0x1F, 0x09, 0, 0x1F, 0x11, 51, 0x00}, new Object[] {label("up")},
                stand(2, 6, -1, 52), new Object[] {label("type")}, stand(2, 6, 2, 54))), 1);
        // the surface's row in each tile of row 6, from the middle column
        assertEquals(96 + 12, Level.variables[40] / 4);
        // Dividing by 4 turns quarter pixels into pixels; 96 is row 6's top, 6 * 16.
        assertEquals(96 + 4, Level.variables[42] / 4);
        assertEquals(96 + 11, Level.variables[44] / 4);
        assertEquals(96 + 4, Level.variables[46] / 4);
        assertEquals(96 + 15, Level.variables[48] / 4);
        // blocked: on the slope's surface, on the floor; not in the air nor going up; a type asks for itself
        assertEquals(1, Level.variables[43]);
        assertEquals(1, Level.variables[49]);
        assertEquals(0, Level.variables[51]);
        assertEquals(0, Level.variables[53]);
        assertEquals(1, Level.variables[55]);
    }

    @Test
    public void overlapWithOthersAndTheCreatorAndTheHitObjectsLocals() throws Exception {
        loadCollisionMap();
        // Globals live across the tests of one JVM, so the asserted ones start known. 34 starts at
        // -1 so that a stored 0 shows b's test ran.
        Level.variables[30] = Level.variables[31] = Level.variables[32] = Level.variables[33] = 0;
        Level.variables[34] = -1;
        // Index 60 reads an object's own local 0, and 129 reads the creator's local 1, which the
        // creator set through 61. 0x80 writes the local 0 of the object its overlap test hit.
        Engine.run(script(0x05, 3, 0, 3, 0, 0x18, 61, 42, 0x1F, 0x01, to("a"), 0x1F, 0x01, to("b"), 0x01, 0,
                0x08, 0, 0x1F, 0x11, 32, 0x18, 0x80, 77, label("wait"), 0x01, 0, 0x0A, to("wait"),
                label("a"), 0x05, 3, 0, 3, 0, 0x01, 0,
                0x38, 30, 60, // its own local 0, set by the creator
                0x1F, 0x44, 0, 0x1F, 0x11, 33, 0x38, 31, 129, // the creator's local 1
                label("await"), 0x01, 0, 0x0A, to("await"),
                label("b"), 0x05, 8, 0, 3, 0, 0x01, 0, 0x08, 0, 0x1F, 0x11, 34, label("bwait"), 0x01, 0,
                0x0A, to("bwait")), 3);
        assertEquals(1, Level.variables[32]);
        assertEquals(77, Level.variables[30]);
        assertEquals(1, Level.variables[33]);
        assertEquals(42, Level.variables[31]);
        // b stands on tile (8, 3), five tiles right of the others, so its test hits nothing.
        assertEquals(0, Level.variables[34]);
    }
}
