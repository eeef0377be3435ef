/*
 * Full-screen game canvas that turns key codes into input bits, builds localized labels and plays
 * looping MIDI music read from the resource pak. Visibility changes drive pause: hiding sets the
 * pause flags and stops music, while showing only clears logicPaused. playTrack records the
 * requested track before checking whether music may play, so ensureMusicPlaying can start it later
 * once music is enabled and the game runs.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Ids map through trackIndexes, and currentTrack keeps the mapped index, which ensureMusicPlaying
 * maps again. This holds because every value in trackIndexes maps to itself: 1 -> 2 -> 2, 3 -> 5
 * -> 5.
 */
public class MainCanvas extends GameCanvas {
  public static final byte[] sceneBytes = new byte[] { -3, 2 };

  public static final byte[] stageBytes = new byte[] { 2, 1, 0, 0 };

  public static final byte[] levelBytes = new byte[] { 5, 0, 0, 0, 5, 10, 0, 0, 0, 11, -4, 0, 10, 11, 4, 0 };

  public static final Font plainFont;

  public static final Font boldFont;

  public static final int plainFontHeight;

  public static final int boldFontHeight;

  private static Player musicPlayer;

  public static String[] trackNames = new String[] { "beach.mid", "cave.mid", "forest.mid", null, null, "title.mid", "tribal.mid" };

  /**
   * Maps a requested track id to an index in trackNames; no value here points at the null entries
   * 3 and 4.
   */
  private static int[] trackIndexes = new int[] { 0, 2, 2, 5, 5, 5, 6 };

  static {
    // Font arguments are face, style and size: system face and medium size, plain here and bold
    // below.
    plainFont = Font.getFont(0, 0, 0);
    boldFont = Font.getFont(0, 1, 0);
    plainFontHeight = plainFont.getHeight();
    boldFontHeight = boldFont.getHeight();
  }

  public MainCanvas() {
    super(false);
    setFullScreenMode(true);
  }

  public static final void vibrate(int duration) {
    try {
      // Vibration follows the sound setting; any failure, such as no display, is ignored.
      if (!GameCanvas2.soundEnabled)
        return;
      Display.getDisplay(MainMidlet.instance).vibrate(duration);
    } catch (Exception e) {}
  }

  public final void hideNotify() {
    // showNotify clears only logicPaused, so pauseRequested stays set after the canvas returns;
    // music is stopped and is not restarted there.
    GameCanvas2.pauseRequested = true;
    GameCanvas2.logicPaused = true;
    stopMusic();
  }

  public final void showNotify() {
    GameCanvas2.logicPaused = false;
  }

  // Maps a key code to the game's input bit mask; soft keys swap when mirrored.
  public final int keyToMask(int keyCode) {
    // Number keys are checked before game actions, so a device that maps 2 to UP still yields the
    // numeric bit; bits 1, 2, 4, 8 and 16 mean up, down, left, right and fire.
    if (keyCode == KEY_NUM5)
      return 16;
    if (keyCode == -6)
      return (GameCanvas2.mirrored ? 128 : 64);
    if (keyCode == -7)
      return (GameCanvas2.mirrored ? 64 : 128);
    if (keyCode == KEY_NUM2)
      return 1;
    if (keyCode == KEY_NUM8)
      return 2;
    if (keyCode == KEY_NUM4)
      return 4;
    if (keyCode == KEY_NUM6)
      return 8;
    if (keyCode == KEY_NUM1)
      return 256;
    if (keyCode == KEY_NUM3)
      return 512;
    if (keyCode == KEY_NUM7)
      return 1024;
    if (keyCode == KEY_NUM9)
      return 2048;
    switch (getGameAction(keyCode)) {
      case UP:
        return 1;
      case DOWN:
        return 2;
      case LEFT:
        return 4;
      case RIGHT:
        return 8;
      case FIRE:
        return 16;
    } 
    // A key matched by nothing above falls back to 4096.
    return (keyCode == KEY_POUND) ? 16384 : ((keyCode == KEY_STAR) ? 8192 : ((keyCode == KEY_NUM0) ? 32768 : 4096));
  }

  public static final String getOption2Label() {
    // Each label is a text entry followed by its key digit, for example text 28 plus "/2".
    return String.valueOf(MainMidlet.getText(28)) + "/2";
  }

  public static final String getOption8Label() {
    return String.valueOf(MainMidlet.getText(29)) + "/8";
  }

  public static final String getOption4Label() {
    return String.valueOf(MainMidlet.getText(30)) + "/4";
  }

  public static final String getOption6Label() {
    return String.valueOf(MainMidlet.getText(31)) + "/6";
  }

  public static final String getOption5Label() {
    return String.valueOf(MainMidlet.getText(32)) + "/5";
  }

  public static final String getLeftSoftLabel() {
    // Texts 33 and 34 swap when mirrored, matching the soft-key swap in keyToMask.
    return GameCanvas2.mirrored ? MainMidlet.getText(34) : MainMidlet.getText(33);
  }

  public static final String getRightSoftLabel() {
    return GameCanvas2.mirrored ? MainMidlet.getText(33) : MainMidlet.getText(34);
  }

  public void paint(Graphics graphics) {}

  public static final void playTrack(int trackId) {
    int originalTrack = trackId;
    trackId = trackIndexes[trackId];
    if (originalTrack >= trackNames.length) {
      return;
    }
    GameCanvas2.currentTrack = trackId;
    if (!GameCanvas2.musicEnabled || GameCanvas2.logicPaused) {
      return;
    }
    try {
      stopMusic();
      // The pak is opened for this read and fully closed after it, so the next openPak call
      // reloads its table.
      ResourceArchive.openPak("/res_0.pak");
      musicPlayer = Manager.createPlayer(new ByteArrayInputStream(ResourceArchive.readResource(trackNames[trackId])), "audio/midi");
      ResourceArchive.closePak(true);
      // Realize and prefetch come before start; a loop count of -1 repeats the track without end,
      // and media time 0 starts it at the beginning. Any failure leaves the track not started and
      // is not reported.
      musicPlayer.realize();
      musicPlayer.prefetch();
      musicPlayer.setLoopCount(-1);
      musicPlayer.setMediaTime(0L);
      musicPlayer.start();
    } catch (Exception exception) {}
  }

  public static final void stopMusic() {
    try {
      if (musicPlayer != null) {
        // Deallocate frees the player's resources, and clearing the field makes isMusicPlaying
        // report false.
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer = null;
      } 
    } catch (Exception e) {}
  }

  /**
   * Returns false only when a restart was tried and the player did not reach STARTED. A currentTrack
   * of -1 means there is no track.
   */
  public static final boolean ensureMusicPlaying() {
    int trackId = GameCanvas2.currentTrack;
    if (!GameCanvas2.musicEnabled || trackId == -1) {
      return true;
    }
    if (!isMusicPlaying()) {
      playTrack(trackId);
      return isMusicPlaying();
    } 
    return true;
  }

  // 400 is Player.STARTED
  private static final boolean isMusicPlaying() {
    return (musicPlayer != null && musicPlayer.getState() == 400);
  }
}
