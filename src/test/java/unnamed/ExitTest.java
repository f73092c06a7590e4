/*
 * Checks the exit path. A script run on the frozen engine starts music, and the test waits until
 * the first player source reports STARTED. One more frame must then leave every source null,
 * object slot 0 empty and the MIDlet without a context.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static unnamed.Engine.script;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import MyGame.CGame;

public class ExitTest {

    @Test
    public void theExitCommandClosesThePlayersAndEndsTheMidlet() throws Exception {
        Engine.startFrozen();
        Engine.run(script(0x1F, 0x00, 0, 0x02, 0x1F, 0x05), 1);
        Engine.waitFor(new Engine.Condition() {
            public boolean holds() {
                return CGame.midiPlayer.src[0].getState() == Player.STARTED;
            }
        });
        Engine.frames(1);
        for (int i = 0; i < CGame.midiPlayer.src.length; i++) {
            assertNull(CGame.midiPlayer.src[i]);
        }
        assertNull(Level.objects[0]);
        assertNull(MIDletBridge.getMIDletContext(Engine.midlet));
    }
}
