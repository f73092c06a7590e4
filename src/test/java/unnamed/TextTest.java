package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Engine.pixel;
import static unnamed.Engine.screen;
import static unnamed.Engine.script;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Runs on the shipped font: every glyph a white box 5 pixels wide and 7 high, whose top is 4
 * pixels over the line's middle; a space is 2 pixels; lines are 8 high. text.txt's line 0 is "MAP".
 */
public class TextTest {

    static final int WHITE = 0xFFFFFFFF;

    /** The object at pixel (88, 104) of the view at the map's corner, then the commands, then waits. */
    static byte[] at88x104(Object... commands) {
        // Positions go in quarter pixels, low byte first: 0x0160 = 352 = 88 * 4 and 0x01A0 = 416 =
        // 104 * 4.
        return script(Engine.concat(new Object[] {0x1F, 0x41, 0, 0, 0x1F, 0x59, 0x60, 0x01, 0xA0, 0x01}, commands,
                new Object[] {0x02}));
    }

    /** True where the row y of the screen is white from x1 to x2 and not just outside them. */
    static void assertWhiteFrom(Image screen, int x1, int x2, int y) {
        assertEquals(WHITE, pixel(screen, x1, y));
        assertEquals(WHITE, pixel(screen, x2, y));
        assertEquals(false, WHITE == pixel(screen, x1 - 1, y));
        assertEquals(false, WHITE == pixel(screen, x2 + 1, y));
    }

    @Test
    public void aLineIsDrawnAtEachAnchor() throws Exception {
        Engine.startFrozen();
        // "MAP" is 15 pixels wide: left, centred and right of 88
        Engine.run(at88x104(0x1F, 0x14, 2, 0, 0), 1);
        assertWhiteFrom(screen(), 88, 102, 104);
        // With the top anchor, glyphs start at row 104, so row 103 stays dark.
        assertEquals(false, WHITE == pixel(screen(), 90, 103));
        Engine.run(at88x104(0x1F, 0x14, 2, 1, 1), 1);
        // Centred, the run starts at 88 - 7 = 81, and the glyph top sits 4 over the middle at 104.
        assertWhiteFrom(screen(), 81, 95, 100);
        Engine.run(at88x104(0x1F, 0x14, 2, 2, 2), 1);
        assertWhiteFrom(screen(), 74, 88, 96);
        // With the bottom anchor, the line ends at 104, so glyphs cover rows 96 to 102.
        assertEquals(false, WHITE == pixel(screen(), 80, 103));
    }

    @Test
    public void aValueTakesThePlaceOfTheCaretAndNumbersHaveAFixedWidth() throws Exception {
        Engine.startFrozen();
        Engine.run(at88x104(0x1F, 0x56, 3, 0x1F, 0x39, (int) '^', 3, 0, 0x1F, 0x15, 3, 123, 0, 0), 1);
        assertWhiteFrom(screen(), 88, 102, 104);
        Engine.run(at88x104(0x1F, 0x16, 7, 3, 1, 0, 0), 1);
        assertWhiteFrom(screen(), 88, 102, 104);
        // with spaces: two empty cells, then the 7
        Engine.run(at88x104(0x1F, 0x16, 7, 3, 0, 2, 0), 1);
        assertWhiteFrom(screen(), 88 - 4, 88, 104);
    }

    @Test
    public void scriptsReadWriteDeleteClearAndCopyCharactersAndTheWidthsFollow() throws Exception {
        Engine.startFrozen();
        // line 1 "Arrows walk, soft key quits": 23 glyphs and 4 spaces, 122 pixels
        Engine.run(script(0x1F, 0x38, 1, 3, 0, 0x1F, 0x38, 2, 3, 27, 0x1F, 0x58, 3, 3,
                0x1F, 0x39, (int) 'X', 3, 0, 0x1F, 0x58, 4, 3, 0x1F, 0x39, 0, 3, 0, 0x1F, 0x58, 5, 3,
                0x1F, 0x39, (int) 'Z', 3, 40, 0x1F, 0x58, 6, 3, 0x1F, 0x57, 2, 3, 0x02), 1);
        assertEquals('A', Level.variables[1]);
        assertEquals(0, Level.variables[2]);
        // Widths are in quarter pixels and one under the span: 23 * 5 + 4 * 2 = 123 pixels gives
        // 122.
        assertEquals(122 * 4, Level.variables[3]);
        assertEquals(122 * 4, Level.variables[4]);
        // Writing 0 deletes the first glyph: 122 - 5 = 117.
        assertEquals(117 * 4, Level.variables[5]);
        assertEquals("rrows walk, soft key quits              Z|", TextRenderer.textLines[1]);
        // Z at index 40 pads the 26 characters with 14 spaces: 117 + 14 * 2 + 5 = 150.
        assertEquals(150 * 4, Level.variables[6]);
        assertEquals(TextRenderer.textLines[1], TextRenderer.textLines[0]);
        assertEquals(150, TextRenderer.lineWidths[0]);
        Engine.run(script(0x1F, 0x56, 2, 0x1F, 0x58, 7, 2, 0x02), 1);
        assertEquals("|", TextRenderer.textLines[0]);
        assertEquals(0, Level.variables[7]);
        Engine.run(script(0x1F, 0x39, 0xC4, 2, 0, 0x02), 1);
        assertEquals("\u00c4|", TextRenderer.textLines[0]);
        screen();
        // line 0 as text.txt has it, for the other tests
        TextRenderer.textLines[0] = "MAP|";
        TextRenderer.lineWidths[0] = 14;
    }
}
