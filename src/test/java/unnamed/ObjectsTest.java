/*
 * Spawns script objects on the frozen engine's shipped level and checks their placement, drawing,
 * draw order, animation, activation range and ending. Most checks read Level's object table or a
 * freshly painted screen. Spawned objects take slots after the entry object in slot 0. Whether
 * slot 0 is still filled afterwards depends on whether the entry script ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Engine.pixel;
import static unnamed.Engine.screen;
import static unnamed.Engine.label;
import static unnamed.Engine.script;
import static unnamed.Engine.to;

import org.junit.Test;

/** Runs on the shipped level1, whose sprite 0 is a red 16x16 box centred on the object. */
public class ObjectsTest {

    /**
     * Opaque red, sampled from the painted screen to tell whether sprite 0 covers a pixel.
     */
    static final int RED = 0xFFDC2828;

    @Test
    public void aSpawnedObjectIsPlacedMovedAndDrawnWhereItStands() throws Exception {
        Engine.startFrozen();
        // Object 0 spawns one object and then ends, so slot 0 is empty afterwards. The spawned
        // object keeps looping on its draw step.
        Engine.run(script(0x1F, 0x41, 0, 0, 0x1F, 0x01, to("object"), 0x00,
                label("object"), 0x05, 3, 0, 5, 0, // on tile (3, 5): 56, 88
                0x06, 8, -8, // 2 pixels right and up
                label("draw"), 0x01, 0, 0x0A, to("draw")), 1);
        assertNull(Level.objects[0]);
        Level object = Level.objects[1];
        // Tile (3, 5) centres at 3*16+8 = 56 and 5*16+8 = 88. The move of 8 and -8 quarter pixels
        // shifts these by 2 each, giving 58 and 86.
        assertEquals(58, object.worldX);
        assertEquals(86, object.worldY);
        assertEquals(RED, pixel(screen(), 58, 86));
        // x 67 lies just past the box's right edge, since the box reaches 8 pixels either side of
        // 58.
        assertTrue(RED != pixel(screen(), 58 + 9, 86));
    }

    @Test
    public void placingInFineUnitsAndRecentringOnTheTile() throws Exception {
        Engine.startFrozen();
        // Fine units are quarter pixels, so 200 and 100 give 50 and 25. On the next frame x is
        // recentred on its tile column, 50 / 16 = 3, giving 56, while y stays at 25.
        Engine.run(script(0x1F, 0x59, 200, 0, 100, 0, 0x02, 0x1F, 0x3A, 0x02), 1);
        assertEquals(50, Level.objects[0].worldX);
        assertEquals(25, Level.objects[0].worldY);
        Engine.frames(1);
        assertEquals(3 * 16 + 8, Level.objects[0].worldX);
        assertEquals(25, Level.objects[0].worldY);
    }

    @Test
    public void drawingWithoutWaitingGoesOnAndAnAnimationStepsThroughItsFrames() throws Exception {
        Engine.startFrozen();
        Level.variables[5] = 0;
        // The draw that does not wait lets global 5 be bumped in the same frame. The animation
        // then swaps sprites 0 and 1 each frame, and the width of the bounds shows which one is
        // set: 16 for sprite 0 and 0 for sprite 1.
        Engine.run(script(0x05, 3, 0, 5, 0, 0x03, 0, 0x04, 5,
                label("animate"), 0x13, 0, 2, 1, 1, 1, 0x0A, to("animate")), 1); // sprites 0 and 1 in turn
        assertEquals(1, Level.variables[5]);
        assertEquals(16, Level.objects[0].boundRight - Level.objects[0].boundLeft);
        Engine.frames(1);
        assertEquals(0, Level.objects[0].boundRight - Level.objects[0].boundLeft);
        Engine.frames(1);
        assertEquals(16, Level.objects[0].boundRight - Level.objects[0].boundLeft);
    }

    @Test
    public void theDrawOrderIsSortedByDepthPlusY() throws Exception {
        Engine.startFrozen();
        Engine.run(script(0x1F, 0x06, 1, to("y40"), 0x1F, 0x06, 0, to("y152"), 0x1F, 0x01, to("y72"), 0x00,
                label("y40"), 0x05, 3, 0, 2, 0, 0x01, 0, 0x00,
                label("y152"), 0x05, 3, 0, 9, 0, 0x01, 0, 0x00,
                label("y72"), 0x05, 3, 0, 4, 0, 0x01, 0, 0x00), 1);
        // Slots 1-3 hold the objects at y 40, 152 and 72 in spawn order. The sorted order 3, 2, 1
        // is neither spawn order nor plain y order, so the depth arguments take part in the sort.
        assertEquals(3, Level.order[1]);
        assertEquals(2, Level.order[2]);
        assertEquals(1, Level.order[3]);
    }

    /** Stands on tile (20, 5), outside the view, with a range, then counts its runs in a global. */
    static Object[] counting(String name, int range, int global, Object... box) {
        // Each counter stands at x = 20*16+8 = 328, beyond the 176-pixel view at 0. Any box
        // command goes between the range and the loop, and the loop bumps the global once per run.
        return Engine.concat(new Object[] {label(name), 0x05, 20, 0, 5, 0, 0x1F, 0x12, range}, box,
                new Object[] {label(name + "loop"), 0x01, 0, 0x04, global, 0x0A, to(name + "loop")});
    }

    @Test
    public void anObjectRunsOnlyWithinItsRangeOrBoxOfTheView() throws Exception {
        Engine.startFrozen();
        Level.variables[10] = Level.variables[11] = Level.variables[12] = Level.variables[13] = 0;
        Engine.run(script(Engine.concat(
                new Object[] {0x1F, 0x41, 0, 0, 0x1F, 0x01, to("a"), 0x1F, 0x01, to("b"), 0x1F, 0x01, to("c"),
                    0x1F, 0x01, to("d"), 0x00},
                counting("a", 0, 10), counting("b", 10, 11),
                counting("c", -2, 12, 0x1F, 0x50, 0, 11, 0, 13), counting("d", -2, 13, 0x1F, 0x50, 20, 21, 0, 13))),
                4);
        // only range 10 and the box over the view keep the object running
        assertEquals(0, Level.variables[10]);
        // Four frames give 3 counts, one for each frame after the first.
        assertEquals(3, Level.variables[11]);
        assertEquals(3, Level.variables[12]);
        assertEquals(0, Level.variables[13]);
    }

    @Test
    public void screenAnchoredCellsStayOnTheScreenAndTheVisibilityFlagTellsWhatIsDrawn() throws Exception {
        Engine.startFrozen();
        Engine.run(script(0x1F, 0x41, 15, 0, 0x1F, 0x01, to("cell"), 0x1F, 0x01, to("tile"), 0x00,
                // cell (2, 3) of the screen, run whatever the view (its world bounds are left of it)
                label("cell"), 0x1F, 0x12, -1, 0x1F, 0x13, 1, 0x05, 2, 0, 3, 0,
                label("cellDraw"), 0x01, 0, 0x1F, 0x51, 0x1F, 0x11, 20, 0x0A, to("cellDraw"),
                label("tile"), 0x05, 2, 0, 3, 0, // the map's tile (2, 3), left of the view
                label("tileDraw"), 0x01, 0, 0x1F, 0x51, 0x1F, 0x11, 21, 0x0A, to("tileDraw")), 2);
        assertEquals(152, TileMap.viewX);
        // cells of 22 x 26 pixels: cell (2, 3)'s centre is 55, 91 on the screen
        assertEquals(RED, pixel(screen(), 55, 91));
        // Global 20 gets the visibility flag of the screen-anchored cell. Global 21 gets the flag
        // of the object on map tile (2, 3), which lies left of viewX 152, so only the first flag
        // is 1.
        assertEquals(1, Level.variables[20]);
        assertEquals(0, Level.variables[21]);
    }

    @Test
    public void anObjectEndsAtItsEndOrAtAReturnWithNoCall() throws Exception {
        Engine.startFrozen();
        Level.variables[7] = 0;
        // The first spawned object calls a routine that bumps global 7 once, then returns with no
        // call pending and ends. The second object ends at its end byte. After two frames both
        // slots are empty, while object 0 keeps waiting.
        Engine.run(script(0x1F, 0x01, to("returns"), 0x1F, 0x01, to("ends"), label("wait"), 0x02, 0x0A, to("wait"),
                label("returns"), 0x14, to("count"), 0x02, 0x15,
                label("count"), 0x04, 7, 0x15,
                label("ends"), 0x02, 0x00), 2);
        assertEquals(1, Level.variables[7]);
        assertNull(Level.objects[1]);
        assertNull(Level.objects[2]);
        assertTrue(Level.objects[0] != null);
    }
}
