/*
 * Runs small scripts through the engine from a frozen start to check two things: a music track
 * plays on its own thread without cutting off a running one, and vibration happens only when
 * supported and effects are on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Engine.script;

import javax.microedition.media.Player;

import MyGame.CGame;

import org.junit.Test;

public class SoundTest {

    @Test
    public void aTrackPlaysOnItsOwnThreadAndARunningOneIsNotInterruptedUnlessMusicIsOff() throws Exception {
        Engine.startFrozen();
        assertNull(CGame.midiPlayer);
        Engine.run(script(0x1F, 0x00, 0, 0x02), 1);
        final MidiPlayer player = CGame.midiPlayer;
        // The player is built with eight sources, one per track index the script can ask for.
        assertEquals(8, player.src.length);
        // Playback starts on the player's thread, so the test polls rather than checking at once.
        Engine.waitFor(new Engine.Condition() {
            public boolean holds() {
                return player.src[0].getState() == Player.STARTED;
            }
        });
        Engine.run(script(0x1F, 0x00, 1, 0x02), 1);
        // The second request is counted, but track 0 keeps playing and track 1 is only prefetched.
        Engine.waitFor(new Engine.Condition() {
            public boolean holds() {
                return player.playCount == 2;
            }
        });
        assertEquals(0, player.currentTrack);
        assertEquals(Player.PREFETCHED, player.src[1].getState());

        // Music is switched off before track 2 is asked for, so the count stays at 2; the sleep
        // gives the thread time to act if it would.
        Engine.run(script(0x1F, 0x2D, 0, 0x1F, 0x00, 2, 0x02), 1);
        Thread.sleep(200);
        assertFalse(CGame.musicEnabled);
        assertEquals(2, player.playCount);
        assertEquals(Player.PREFETCHED, player.src[2].getState());
    }

    static String vibrations(boolean vibraSupported, int effects) {
        CGame.vibraSupported = vibraSupported;
        return Engine.printedBy(script(0x1F, 0x2E, effects, 0x1F, 0x2F, 50, 200, 0, 0x02));
    }

    @Test
    public void itVibratesOnlyWhereVibraIsSupportedWithEffectsOn() throws Exception {
        Engine.startFrozen();
        assertTrue(vibrations(true, 1).contains("vibra 50 200"));
        assertTrue(CGame.sfxEnabled);
        assertFalse(vibrations(true, 0).contains("vibra"));
        assertFalse(CGame.sfxEnabled);
        // Even with effects on, a device without vibra prints nothing.
        assertFalse(vibrations(false, 1).contains("vibra"));
    }
}
