/*
 * Starts the full game, then holds key -4 to walk the player right until a wall stops it, and
 * checks that the view scrolled after the player. It then presses soft key -6 and waits for the
 * MIDlet context to go away.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void theStartShowsTheMapAndThePlayerWalksToTheWallWithTheViewAndQuitsOnTheSoftKey() throws Exception {
        Engine.start();
        // A shorter frame delay makes the walk finish sooner.
        GameCanvas.time_inbetween = 20;
        assertEquals(24, TileMap.mapCols);
        assertEquals(64, TileMap.collisionFlags[0]);
        final Level player = Level.objects[1];
        // The player starts centred in column 3: 3 * 16 + 8 = 56.
        assertEquals(3 * 16 + 8, player.worldX);
        int view = TileMap.viewX;

        Engine.canvas.keyPressed(-4);
        Engine.waitFor(new Engine.Condition() {
            public boolean holds() {
                return player.worldX == 246;
            }
        });
        // The key stays held a while longer, so the pillar check below shows the player stopped
        // rather than just lagging.
        Thread.sleep(200);
        Engine.canvas.keyReleased(-4);
        // the pillar in column 16 stops the player's right edge one 2-pixel step short of it; the
        // view has followed it to the right
        assertEquals(16 * 16 - 2, player.boundRight);
        assertTrue(TileMap.viewX > view);

        Engine.canvas.keyPressed(-6);
        Engine.waitFor(new Engine.Condition() {
            public boolean holds() {
                // A null context means the MIDlet has exited.
                return MIDletBridge.getMIDletContext(Engine.midlet) == null;
            }
        });
        assertNull(MIDletBridge.getMIDletContext(Engine.midlet));
    }
}
