package unnamed;

/**
 * Starts one track of a MidiPlayer on its own thread, so the caller is not held by the player.
 */
public class PlaybackTask extends Thread {

    private final MidiPlayer player;
    private final int track;

    /**
     * Call start(), not run(): run() on its own starts the track on the caller's thread and holds
     * it there.
     */
    public PlaybackTask(MidiPlayer player, int track) {
        this.player = player;
        this.track = track;
    }

    public void run() {
        MidiPlayer.startTrackOf(player, track);
    }
}
