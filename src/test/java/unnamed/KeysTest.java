/*
 * Drives the game canvas's key callbacks directly and checks how key states reach a script and how
 * they are reset. The script writes the held, pressed, released and up states into globals for the
 * test to read. The second test covers clearing, hiding, showing and pausing, which reset the
 * canvas's key arrays. Each test freezes the engine first, so frames advance only when it calls
 * Engine.frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Engine.label;
import static unnamed.Engine.script;
import static unnamed.Engine.to;

import org.junit.Test;

/** Runs with the shipped key map: right is action 3, the digits 0-9 actions 7-16. */
public class KeysTest {

    @Test
    public void callsOnKeysHeldPressedReleasedAndUpAndTheLastKey() throws Exception {
        Engine.startFrozen();
        // Every frame the loop polls action 3 four ways and stores the last key in global 20
        // before waiting and looping back. Each branch target bumps one of globals 21-24 and
        // returns. Global 24 is 1 after the first frame because no key is down yet.
        Engine.run(script(label("loop"), 0x0F, 3, to("held"), 0x10, 3, to("pressed"), 0x11, 3, to("released"),
                0x0F, -3, to("up"), 0x1F, 0x5B, 20, 0x02, 0x0A, to("loop"),
                label("held"), 0x04, 21, 0x15, label("pressed"), 0x04, 22, 0x15,
                label("released"), 0x04, 23, 0x15, label("up"), 0x04, 24, 0x15), 1);
        assertEquals(1, Level.variables[24]);
        // Key code -4 is right, action 3. Two frames therefore give two held counts but only one
        // press, and global 20 records 3.
        Engine.canvas.keyPressed(-4);
        Engine.frames(2);
        assertEquals(2, Level.variables[21]);
        assertEquals(1, Level.variables[22]);
        assertEquals(3, Level.variables[20]);
        // The release adds one release count and one more up count, while the held count stays at
        // 2.
        Engine.canvas.keyReleased(-4);
        Engine.frames(1);
        assertEquals(1, Level.variables[23]);
        assertEquals(2, Level.variables[24]);
        assertEquals(2, Level.variables[21]);
        // '5' is action 12, the last one kept; '9' is action 16
        Engine.canvas.keyPressed('5');
        Engine.canvas.keyPressed('9');
        Engine.frames(1);
        assertEquals(12, Level.variables[20]);
    }

    @Test
    public void clearingHidingShowingAndPausingResetTheKeys() throws Exception {
        Engine.startFrozen();
        Level.variables[25] = 0;
        Engine.canvas.keyPressed(-4);
        // The key goes down before this script runs, and the script opens with a command that
        // clears the keys. The press branch therefore never fires and global 25 stays 0 after two
        // frames.
        Engine.run(script(0x1F, 0x23, 0x10, 3, to("pressed"), label("wait"), 0x02, 0x0A, to("wait"),
                label("pressed"), 0x04, 25, 0x15), 2);
        assertEquals(0, Level.variables[25]);

        Engine.canvas.keyPressed(-4);
        // Hiding drops the held state of action 3 but marks slots 30 and 31 as pressed. Showing
        // then turns slot 31 from pressed into released.
        Engine.canvas.hideNotify();
        assertEquals(0, GameCanvas.keyinstate[3]);
        assertEquals(1, GameCanvas.keypressed[30]);
        assertEquals(1, GameCanvas.keypressed[31]);
        Engine.canvas.showNotify();
        assertEquals(0, GameCanvas.keypressed[31]);
        assertEquals(1, GameCanvas.keyreleased[31]);

        Engine.canvas.keyPressed(-4);
        ((MyGame.CGame) Engine.midlet).pauseApp();
        assertEquals(0, GameCanvas.keyinstate[3]);
        assertEquals(0, GameCanvas.keypressed[30]);
    }
}
