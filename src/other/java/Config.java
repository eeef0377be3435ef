/*
 * Holds shared settings and platform glue on a full-screen GameCanvas. Tables, fonts and a single
 * MusicPlayer are built once when the class loads, and the constructor detects the S700 platform
 * from a system property. Static helpers map key codes to bit flags, pick soft key labels, build
 * text-based paths, and dispatch numbered music and platform actions. hideNotify and showNotify
 * set the ArrayUtil flags that pause the game and keep new music from starting while the canvas is
 * hidden.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class Config extends GameCanvas {
    public static boolean useMusic;
    public static boolean useFullScreen;
    public static final byte[] byteTableOne;
    public static final byte[] byteTableTwo;
    public static final byte[] byteTableThree;
    public static final byte[] byteTableFour;
    public static final byte[] byteTableFive;
    public static final int[] sizes;
    public static final short[] shortTable;
    public static final Font plainFont;
    public static final Font boldFont;
    public static final int plainFontHeight;
    public static final int boldFontHeight;
    private static MusicPlayer musicPlayer;
    public static boolean isS700;

    /**
     * Sets both flags, while showNotify clears only suspended, so pauseRequested stays set until
     * other code clears it.
     */
    public final void hideNotify() {
        ArrayUtil.pauseRequested = true;
        ArrayUtil.suspended = true;
    }

    public final void showNotify() {
        ArrayUtil.suspended = false;
    }

    /**
     * Returns one bit per key so callers can OR several keys into a mask; unknown codes give 4096.
     * Digits, star and pound arrive as MIDP key codes 48 to 57, 42 and 35, so 53 gives 16, the
     * same as -5. The bits for -6 and -7 swap when ArrayUtil.softkeyLeft is set, and the soft key
     * labels below swap with them.
     */
    public static int keyToBitmask(final int n) {
        if (n == -5 || n == 53) {
            return 16;
        }
        if (n == -6) {
            return ArrayUtil.softkeyLeft ? 128 : 64;
        }
        if (n == -7) {
            return ArrayUtil.softkeyLeft ? 64 : 128;
        }
        if (n == -1 || n == 50) {
            return 1;
        }
        if (n == -2 || n == 56) {
            return 2;
        }
        if (n == -3 || n == 52) {
            return 4;
        }
        if (n == -4 || n == 54) {
            return 8;
        }
        if (n == 49) {
            return 256;
        }
        if (n == 51) {
            return 512;
        }
        if (n == 55) {
            return 1024;
        }
        if (n == 57) {
            return 2048;
        }
        if (n == 35) {
            return 16384;
        }
        if (n == 42) {
            return 8192;
        }
        return (n == 48) ? 32768 : 4096;
    }

    /**
     * Appends a fixed suffix to the text with the given id, for example text 30 followed by /2.
     */
    public static String buildPathTwo() {
        return new StringBuffer().append(GameMidlet.getText(30)).append("/2").toString();
    }

    public static String buildPathEight() {
        return new StringBuffer().append(GameMidlet.getText(31)).append("/8").toString();
    }

    public static String buildPathFour() {
        return new StringBuffer().append(GameMidlet.getText(32)).append("/4").toString();
    }

    public static String buildPathSix() {
        return new StringBuffer().append(GameMidlet.getText(33)).append("/6").toString();
    }

    public static String buildPathFive() {
        return new StringBuffer().append(GameMidlet.getText(34)).append("/5").toString();
    }

    public static String getLeftSoftLabel() {
        return ArrayUtil.softkeyLeft ? GameMidlet.getText(36) : GameMidlet.getText(35);
    }

    public static String getRightSoftLabel() {
        return ArrayUtil.softkeyLeft ? GameMidlet.getText(35) : GameMidlet.getText(36);
    }

    public static int handleSimpleAction(final int n) {
        return handleAction(n, 0);
    }

    /**
     * Code 0 opens the resource package before MusicPlayer.loadPlayers reads MIDI data from it.
     * Code 2 returns 1 when ensurePlaying does, code 3 plays track n2, and unknown codes return 0.
     */
    public static int handleAction(final int n, final int n2) {
        switch (n) {
            default: {
                return 0;
            }
            case 0: {
                GameMidlet.openResource("/res_0.pak");
                MusicPlayer.loadPlayers();
                return 0;
            }
            case 1: {
                MusicPlayer.stopMusic();
                return 0;
            }
            case 2: {
                return Config.musicPlayer.ensurePlaying() ? 1 : 0;
            }
            case 3: {
                Config.musicPlayer.playTrack(n2);
                return 0;
            }
        }
    }

    /**
     * Code 0 shows the loading screen before passing s to platformRequest, whose exceptions reach
     * the caller. Code 1 ignores s and renders the canvas cursor image with drawWaved.
     */
    public static int platformAction(final int n, final String s) throws Exception {
        switch (n) {
            default: {
                return 0;
            }
            case 0: {
                ArrayUtil.showLoading();
                ((MIDlet)ArrayUtil.midlet).platformRequest(s);
                return 0;
            }
            case 1: {
                ArrayUtil.canvas.cursorImage.drawWaved(ArrayUtil.canvas.originX, ArrayUtil.canvas.originY, ArrayUtil.canvas.gapX, ArrayUtil.canvas.gapY);
                return 0;
            }
        }
    }

    /**
     * Does nothing until ArrayUtil.initialized is set; the argument is the vibration length in
     * milliseconds.
     */
    public static void vibrate2(final int n) {
        if (ArrayUtil.initialized) {
            Display.getDisplay(GameMidlet.app).vibrate(n);
        }
    }

    public Config() {
        super(false);
        this.setFullScreenMode(true);
        // The platform property is searched for S700 in either case, and a match turns off
        // useFullScreen.
        Config.isS700 = (System.getProperty("microedition.platform").indexOf("S700") != -1 || System.getProperty("microedition.platform").indexOf("s700") != -1);
        if (Config.isS700) {
            Config.useFullScreen = false;
        }
    }

    public void paint(final Graphics graphics) {
    }

    static {
        Config.useMusic = true;
        Config.useFullScreen = true;
        byteTableOne = new byte[] { -2, 2 };
        byteTableTwo = new byte[] { -6, 5 };
        byteTableThree = new byte[] { 4, 1, 0, 0 };
        byteTableFour = new byte[] { 10, 0, 0, 0, 10, 23, 0, 0, 7, 23, -8, 0, 16, 23, 8, 0 };
        byteTableFive = new byte[] { -3, 9 };
        sizes = new int[] { 768, 1024, 1280 };
        shortTable = new short[] { -1, 700, -1, -1, 700, 700, 400, 400 };
        // System face at small size, in plain and bold; each height is read once here.
        plainFont = Font.getFont(0, 0, 8);
        boldFont = Font.getFont(0, 1, 8);
        plainFontHeight = plainFont.getHeight();
        boldFontHeight = boldFont.getHeight();
        musicPlayer = new MusicPlayer();
        final String[] keyLabels = { "2", "8", "4", "6", "1", "3", "7", "9" };
    }
}
