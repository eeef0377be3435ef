/*
 * Plays background MIDI through the mobile media API. loadPlayers prepares one realized and
 * prefetched Player per file and must run before playTrack. playTrack stops the current player
 * before starting another at volume 40. A looping track is remembered in ArrayUtil.resumeTarget,
 * which ensurePlaying uses to restart it after it stops.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private static Player[] players;
    private static Player currentPlayer;
    public static String[] midiFiles = { "beach.mid", "cave.mid", "forest.mid", "heart.mid", "mountain.mid", "title.mid", "tribal.mid" };
    private static boolean[] loopFlags = { true, true, true, true, true, true, true };
    private static int[] trackOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    /**
     * The first exception ends the loop silently, so players after the failing file stay null.
     */
    public static void loadPlayers() {
        try {
            MusicPlayer.players = new Player[MusicPlayer.midiFiles.length];
            for (int i = 0; i < MusicPlayer.players.length; ++i) {
                MusicPlayer.players[i] = Manager.createPlayer(new ByteArrayInputStream(GameMidlet.readResource(MusicPlayer.midiFiles[i])), "audio/midi");
                MusicPlayer.players[i].realize();
                MusicPlayer.players[i].prefetch();
            }
        }
        catch (Exception ex) {}
    }

    public final void playTrack(final int n) {
        final int n2 = MusicPlayer.trackOrder[n];
        if (n >= MusicPlayer.midiFiles.length) {
            return;
        }
        // The target is recorded even when music is off or suspended, so ensurePlaying can start
        // it later.
        ArrayUtil.resumeTarget = (MusicPlayer.loopFlags[n2] ? n2 : -1);
        if (ArrayUtil.optionEnabled && !ArrayUtil.suspended) {
            try {
                stopMusic();
                (MusicPlayer.currentPlayer = MusicPlayer.players[n2]).setLoopCount(MusicPlayer.loopFlags[n2] ? -1 : 1);
                final VolumeControl volumeControl = (VolumeControl)MusicPlayer.currentPlayer.getControl("javax.microedition.media.control.VolumeControl");
                volumeControl.setLevel(40);
                MusicPlayer.currentPlayer.start();
            }
            catch (Exception ex) {}
        }
    }

    public static void stopMusic() {
        try {
            if (MusicPlayer.currentPlayer != null) {
                MusicPlayer.currentPlayer.stop();
                MusicPlayer.currentPlayer = null;
            }
        }
        catch (Exception ex) {}
    }

    // Restarts the remembered looping track if it is not playing; returns whether music is playing
    public final boolean ensurePlaying() {
        final int resumeTarget = ArrayUtil.resumeTarget;
        // Returns true when music is disabled or nothing is remembered, so true means nothing
        // needed restarting, not that sound is playing.
        if (ArrayUtil.optionEnabled && resumeTarget != -1 && !isPlaying()) {
            playTrack(resumeTarget);
            return isPlaying();
        }
        return true;
    }

    private static boolean isPlaying() {
        // 400 is Player.STARTED.
        return MusicPlayer.currentPlayer != null && MusicPlayer.currentPlayer.getState() == 400;
    }
}
