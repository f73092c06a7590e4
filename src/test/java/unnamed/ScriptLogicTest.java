/*
 * Runs hand-built scripts on the frozen engine and checks the results through globals. The areas
 * covered are arithmetic, comparisons, the variable map, condition flags, jumps, calls, saved
 * positions, random numbers, reads and writes of script data, printing and an unknown command.
 * Tests zero the globals they read, because the engine starts once per JVM and globals keep values
 * from earlier tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Engine.label;
import static unnamed.Engine.script;
import static unnamed.Engine.to;

import org.junit.Test;

public class ScriptLogicTest {

    @Test
    public void arithmeticComparisonsAndTheVariableMap() throws Exception {
        Engine.startFrozen();
        Engine.run(script(0x18, 1, 10, 0x19, 1, 5, 0x1A, 1, 3, 0x1F, 0x2A, 1, 3, // 36
                0x1F, 0x2B, 1, 0, 0x1F, 0x2B, 1, 4, 0x1F, 0x48, 1, 5, 0x04, 1, 0x17, 1, // 36 / 0, / 4, & 5, + 1, - 1
                0x1E, 2, 0x34, 0x12, 0x18, 40, 7, 0x18, 60, 8, 0x18, 121, 9, 0x38, 3, 60, // indirect: own local 0
                0x1B, 1, 5, 0x1F, 0x11, 4, 0x1C, 1, 5, 0x1F, 0x11, 5, 0x1D, 1, 1, 0x1F, 0x11, 6, 0x02), 1);
        // 36 / 0 must leave 36, and then 36 / 4 = 9. Next 9 & 5 = 1, and adding 1 then taking 1
        // away gives the final 1.
        assertEquals(1, Level.variables[1]);
        // The bytes 0x34 and 0x12 are read low byte first, giving 0x1234.
        assertEquals(0x1234, Level.variables[2]);
        assertEquals(7, Level.variables[40]);
        // Index 121 written by the script lands in global 26, while index 40 stays global 40, so
        // the variable map moves only some indices.
        assertEquals(9, Level.variables[26]);
        assertEquals(8, Level.variables[3]);
        assertEquals(1, Level.variables[4]);
        assertEquals(0, Level.variables[5]);
        assertEquals(1, Level.variables[6]);
    }

    @Test
    public void commandsRunOnTheFlagsConditionsAndSkipTheirArgumentsOtherwise() throws Exception {
        Engine.startFrozen();
        for (int i = 10; i < 19; i++) {
            Level.variables[i] = 0;
        }
        Engine.run(script(0x16, 0, 0x98, 10, 1, 0xD8, 11, 1, // flag 0: 0x80 skips, 0xC0 runs
                0x16, 5, 0x58, 5, 0x00, 12, 1, 0x58, 6, 0x00, 13, 1, 0x58, 6, 0x40, 14, 1, // = 5, = 6, != 6
                0x18, 15, 5, 0x58, 15, 0x80, 16, 1, // = global 15
                0x16, -1, 0x58, 0xFF, 0x3F, 17, 1, // = -1
                0xD3, 0, 2, 1, 1, 1, 0x18, 18, 1, 0x02), 1); // an animation skipped whole
        // Globals 10-18 follow script order. Global 10 stays 0 because the 0x80 form skips, and
        // global 15 holds the 5 set directly. Global 18 is 1 because all five argument bytes of
        // the skipped animation are passed over.
        int[] expected = {0, 1, 1, 0, 1, 5, 1, 1, 1};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("global " + (10 + i), expected[i], Level.variables[10 + i]);
        }
    }

    @Test
    public void jumpsCallsPositionsRandomScriptDataTilesFlagsPrintingAndUnknownCommands() throws Exception {
        Engine.startFrozen();
        for (int i = 19; i < 33; i++) {
            Level.variables[i] = 0;
        }
        Level.variables[25] = 42;
        String printed = Engine.printedBy(script(0x0A, to("a"), 0x18, 19, 99, label("a"), 0x14, to("sub"), 0x04, 20,
                0x0D, 0x04, 21, 0x1D, 21, 2, 0xCE, // back to the saved position until global 21 is 2
                0x1F, 0x17, 22, 6, 0x1F, 0x18, 1, 0x1F, 0x11, 23,
                0x1F, 0x0F, 24, to("data"), 1, 0x1F, 0x10, 25, to("data"), 0,
                0x05, 3, 0, 2, 0, 0x1F, 0x0B, 26, 0x1F, 0x0C, 27, 0x1F, 0x19, 28, 0x1F, 0x1A, 29,
                0x1F, 0x31, 0x1F, 0x11, 30, 0x1F, 0x30, 0x1F, 0x11, 31,
                0x1F, 0x22, "hello", 0x1F, 0x7F, 0x18, 32, 1, label("wait"), 0x02, 0x0A, to("wait"),
                label("sub"), 0x04, 20, 0x15, label("data"), 7, 8));
        // The first jump passes over setting global 19 to 99, so it stays 0. The call bumps global
        // 20 once and the main path bumps it again, giving 2.
        assertEquals(0, Level.variables[19]);
        assertEquals(2, Level.variables[20]);
        assertEquals(2, Level.variables[21]);
        assertTrue(Level.variables[22] >= 0 && Level.variables[22] < 6);
        assertEquals(1, Level.variables[23]);
        // Reading index 1 at the data label gives its second byte, 8. The write stores global 25's
        // 42 at the label's first byte, second from the end of the script.
        assertEquals(8, Level.variables[24]);
        assertEquals(42, Level.scriptData[Level.scriptData.length - 2]);
        // the object stands at 56, 40: in quarter pixels, and in tiles
        assertEquals(56 * 4, Level.variables[26]);
        assertEquals(40 * 4, Level.variables[27]);
        assertEquals(3, Level.variables[28]);
        assertEquals(2, Level.variables[29]);
        assertEquals(0, Level.variables[30]);
        assertEquals(0, Level.variables[31]);
        assertTrue(printed.contains("hello"));
        // The unknown command is printed in hex and passed over: the later set of global 32 to 1
        // still runs.
        assertTrue(printed.contains("0x1f7f"));
        assertEquals(1, Level.variables[32]);
    }
}
