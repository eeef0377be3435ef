/*
 * A Nokia full-screen canvas with static helpers for looping MIDI music, vibration, opening a URL
 * and turning key codes into bit flags. Music state lives in one static Player plus the last
 * chosen track, kept in GameCanvas.savedOption, and dispatch offers stop, resume-check and play
 * commands over them. hideNotify and showNotify keep GameCanvas's suspend flag in step with
 * visibility, and playMusic checks that flag before starting.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends FullCanvas {
    public static boolean active = true;

    public static final byte[] keyMapA = {-3, 2};

    public static final byte[] keyMapB = {-6, 3};

    public static final byte[] emptyBytes = {};

    public static final byte[] noBytes = {};

    public static final byte[] keyMapC = {-5, 6};

    public static final int[] soundCodes = {1280, 1536, 1792};

    public static final short[] emptyShorts = {};

    /**
     * The font constants 0, 0 and 8 are the system face, plain style and small size; boldFont
     * differs only in style.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);

    public static final Font boldFont = Font.getFont(0, 1, 8);

    public static final int smallFontHeight = smallFont.getHeight();

    public static final int boldFontHeight = boldFont.getHeight();

    private static Player player;

    public static String[] midiFiles = {"beach.mid", "forest.mid", "title.mid"};

    private static int[] trackIndexes = {};

    public static int runCommand(int command) {
        return dispatch(command, 0);
    }

    /**
     * Command 1 stops the music, command 2 returns ensurePlaying's result as 1 or 0, and command 3
     * plays track argument. Commands 1 and 3 and any other value return 0.
     */
    public static int dispatch(int command, int argument) {
        switch (command) {
            case 1:
                stopMusic();
                break;

            case 2:
                return ensurePlaying() ? 1 : 0;

            case 3:
                playMusic(argument);
                break;
        }

        return 0;
    }

    /**
     * Only mode 0 issues the platform request. Every mode returns 0, and errors from the request
     * propagate to the caller.
     */
    public static int openUrl(int mode, String url) throws Exception {
        switch (mode) {
            case 0:
                ((MIDlet) GameCanvas.midlet).platformRequest(url);
                // fall through

            default:
                return 0;
        }
    }

    /**
     * Uses both the Nokia vibra call and the MIDP one, and does so only after GameCanvas.started
     * is set.
     */
    public static void vibrate2(int duration) {
        if (GameCanvas.started) {
            DeviceControl.startVibra(50, duration);
            Display.getDisplay(GameMidlet.instance).vibrate(duration);
        }
    }

    /**
     * Also sets pauseRequested, which showNotify leaves set so the pause survives the return to
     * the foreground.
     */
    public final void hideNotify() {
        GameCanvas.pauseRequested = true;
        GameCanvas.suspended = true;
    }

    public final void showNotify() {
        GameCanvas.suspended = false;
    }

    /**
     * Returns one bit per key. Digit codes are checked first, so they never reach the game-action
     * switch; for example, '5' (53) gives 16 and '2' (50) gives 1. The soft keys -6 and -7 swap 64
     * and 128 when mirrored, and anything unmatched gives 4096.
     */
    public final int mapKeyCode(int keyCode) {
        if (keyCode == 53) {
            return 16;
        }

        if (keyCode == -6) {
            return GameCanvas.mirrored ? 128 : 64;
        }

        if (keyCode == -7) {
            return GameCanvas.mirrored ? 64 : 128;
        }

        if (keyCode == 50) {
            return 1;
        }

        if (keyCode == 56) {
            return 2;
        }

        if (keyCode == 52) {
            return 4;
        }

        if (keyCode == 54) {
            return 8;
        }

        if (keyCode == 49) {
            return 256;
        }

        if (keyCode == 51) {
            return 512;
        }

        if (keyCode == 55) {
            return 1024;
        }

        if (keyCode == 57) {
            return 2048;
        }

        switch (getGameAction(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
            case 8:
                return 16;
        }

        if (keyCode == 35) {
            return 16384;
        }

        if (keyCode == 42) {
            return 8192;
        }

        return keyCode == 48 ? 32768 : 4096;
    }

    public static String getPathTwo() {
        return GameMidlet.getText(28) + "/2";
    }

    public static String getPathEight() {
        return GameMidlet.getText(29) + "/8";
    }

    public static String getPathFour() {
        return GameMidlet.getText(30) + "/4";
    }

    public static String getPathSix() {
        return GameMidlet.getText(31) + "/6";
    }

    public static String getPathFive() {
        return GameMidlet.getText(32) + "/5";
    }

    /**
     * Texts 33 and 34 swap when mirrored, in the same way as the soft keys.
     */
    public static String getOnLabel() {
        return GameCanvas.mirrored ? GameMidlet.getText(34) : GameMidlet.getText(33);
    }

    public static String getOffLabel() {
        return GameCanvas.mirrored ? GameMidlet.getText(33) : GameMidlet.getText(34);
    }

    public void paint(Graphics graphics) {
    }

    public static void playMusic(int sourceIndex) {
        int index;
        // The track is stored before the enabled and suspended check, so a play that is skipped
        // here can still be started later by ensurePlaying.
        GameCanvas.savedOption = index = trackIndexes[sourceIndex];

        if (!GameCanvas.enabled || GameCanvas.suspended) {
            return;
        }

        try {
            stopMusic();
            GameMidlet.openBundle("");
            // The MIDI data is read fully from the bundle, and the bundle is closed before the
            // player starts.
            player = Manager.createPlayer(new ByteArrayInputStream(GameMidlet.readBundleEntry(midiFiles[index])), "audio/midi");
            GameMidlet.closeBundle(true);
            player.realize();
            player.prefetch();
            // A loop count of -1 loops forever, and media time 0 restarts the track from the
            // beginning.
            player.setLoopCount(-1);
            player.setMediaTime(0L);
            player.start();
        } catch (Exception event) {
        }
    }

    public static void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player = null;
            }
        } catch (Exception event) {
        }
    }

    /**
     * Returns true when there is nothing to do: music is off, no track is saved, or music is
     * already playing. Otherwise it tries to play and reports whether playback started.
     */
    public static boolean ensurePlaying() {
        int savedOption = GameCanvas.savedOption;

        if (GameCanvas.enabled && savedOption != -1 && !isPlaying()) {
            playMusic(savedOption);
            return isPlaying();
        }

        return true;
    }

    private static boolean isPlaying() {
        // 400 is Player.STARTED.
        return player != null && player.getState() == 400;
    }
}
