/*
 * Loads one MIDI Player per resource name, realizing it and, for the first 100, prefetching it.
 * play() creates and starts a PlaybackTask for a track. startTrack, reachable through the static
 * startTrackOf, sets the volume and starts the player unless another track is still running.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {

    public boolean soundOn;
    public Player[] src;
    public int currentTrack;
    public int volume;
    public int playCount;

    public MidiPlayer(String[] resNames) {
        soundOn = true;

        currentTrack = -1;

        volume = 70;

        playCount = 0;

        // A null name leaves a null slot that play() skips. The first exception stops loading,
        // leaving the rest of the slots null.
        try {
            src = new Player[resNames.length];

            for (int i = 0; i < src.length; i++) {
                // Fill sound array with null for every resource that was unassigned
                if (resNames[i] == null) {
                    src[i] = null;
                } else {
                    String mime = "audio/midi";

                    InputStream is = this.getClass().getResourceAsStream(resNames[i]);

                    // Load resource as MIDI
                    src[i] = Manager.createPlayer(is, mime);

                    src[i].realize();

                    // Later players stay only realized, and startTrack starts a player only in
                    // PREFETCHED state.
                    if (i >= 0 && i <= 99) {
                        src[i].prefetch();
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        System.gc();
    }

    public void closeAll() {
        for (int i = 0; i < src.length; i++) {
            if (src[i] != null) {
                src[i].close();
                src[i] = null;
            }
        }
    }

    public void play(int track) {
        if (soundOn && track < src.length) {
            if (src[track] == null) {
                return;
            }

            PlaybackTask task = new PlaybackTask(this, track);
            task.start();
        }
    }

    public void reset() {
    }

    /**
     * Sounds never overlap: while the last started track is STARTED, the request is dropped,
     * though playCount still rises. currentTrack is updated even when the player was not
     * prefetched or failed to start.
     */
    private void startTrack(int track) {
        this.playCount++;

        if (this.currentTrack >= 0) {
            // Laufenden Track nicht unterbrechen
            try {
                if (src[currentTrack].getState() == Player.STARTED) {
                    return;
                }
            } catch (Exception e) {
                System.err.println("stop error");
            }
        }

        // Volume
        VolumeControl volc = (VolumeControl) src[track].getControl("VolumeControl");

        if (volc != null) {
            volc.setLevel(volume);
        }

        try {
            if (src[track].getState() == Player.PREFETCHED) {
                src[track].start();
            }
        } catch (Exception e) {
            System.err.println("play error");
        }

        currentTrack = track;
    }

    public static void startTrackOf(MidiPlayer sndplr, int track) {
        sndplr.startTrack(track);
    }
}
