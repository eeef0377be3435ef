/*
 * Runs the game's main canvas and frame loop. The constructor starts a thread whose run method
 * calls updateFrame and then repaints about every 50 ms. Both steps dispatch on the shared static
 * gameState to the language picker, splash, intro, pause text, menu or the active GameEngine
 * level. Key callbacks set bits in heldKeys and pressedKeys, and the update step reads them
 * through consumePressed, which clears every latched press on a hit. Loading and pause screens
 * take over the normal ones through the loading, paintPending and savedState fields. The rest is
 * shared helpers: text wrapping and drawing, fixed-point math with 8 fractional bits, table-based
 * sine and angles, and small array lookups.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Only one instance is expected: the constructor stores it in the static canvas field, and
 * repaintNow and other static helpers reach the screen through that field.
 */
public final class ArrayUtil extends Config implements Runnable, CommandListener {
  /**
   * When this is not -1, leaving pause state 4 passes it to Config.handleAction(3, resumeTarget).
   */
  public static int resumeTarget = -1;
  public static boolean initialized = true;
  public static boolean optionEnabled = true;
  private boolean pauseQueued;
  /**
   * run polls this before every frame, and handlePause clears it, so one request causes at most
   * one pause.
   */
  public static boolean pauseRequested;
  public static boolean running;
  /**
   * While this is true, run skips both update and repaint but keeps its sleep cadence.
   */
  public static boolean suspended;
  public static ArrayUtil canvas;
  public static int backgroundColor = 10526880;
  public static Random random = new Random();
  /**
   * Incremented at the end of updateFrame inside the try block, so a frame that throws is not
   * counted.
   */
  public static int frameCount;
  /**
   * Start time of the intro's 2000 ms auto-advance. Leaving the pause screen resets it, so a
   * resumed intro gets its full time again.
   */
  private long stateStartTime;
  /**
   * gameState saved by handlePause, restored when any key leaves pause state 4.
   */
  public static int savedState;
  public static boolean loading;
  public static boolean forceAdvance = false;
  public static boolean advanceHeld = false;

  private static short[] sinTable;
  /**
   * Read only by angleFromDelta at index ratio*10+ratio. Both ratios are always 0..9 there, so the
   * index stays within the 100 entries.
   */
  private static final byte[] angleTable = {
    45, 27, 18, 14, 11, 9, 8, 7, 6, 6,
    63, 45, 34, 27, 22, 18, 16, 14, 13, 11,
    72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
    76, 63, 53, 45, 39, 34, 30, 27, 24, 22,
    79, 68, 59, 51, 45, 40, 36, 32, 29, 27,
    81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
    82, 74, 67, 60, 54, 49, 45, 41, 38, 35,
    83, 76, 69, 63, 58, 53, 49, 45, 42, 39,
    84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
    84, 79, 73, 68, 63, 59, 55, 51, 48, 45
  };

  public GameEngine currentLevel;
  public static Display display;
  public static GameMidlet midlet;

  public int gapX;
  public int gapY;
  public int originX;
  public int originY;

  /**
   * Kept in 0..5 by the wrap-around in updateLanguageMenu, matching the six langFiles and the six
   * columns split from flags.png.
   */
  private int langIndex;
  /**
   * Set to 2 or -2 on a language change and moved one step toward 0 every frame.
   */
  private int slideOffset;

  private Sprite2[] langFlags;
  private static final String[] langFiles = {
    "lang.dat", "fr.dat", "de.dat", "it.dat", "es.dat", "pt.dat"
  };
  /**
   * Text 27 of the loaded language, wrapped to 310 px by loadLangFile and drawn centred in state
   * 4.
   */
  public static String[] wrappedText;
  public static String currentFile;
  public static boolean softkeyLeft;
  public int demoMode;
  public String titleText;

  /**
   * Computed when the class loads, before any font is read; initConfig computes it again after the
   * bitmap font is loaded.
   */
  public static int lineHeight = Config.useMusic ? GameMidlet.fontHeight : Config.plainFontHeight;

  public static boolean upSellEnabled;
  public static boolean fullVersion;

  /**
   * A bit stays set here while its key is down and is cleared on release. pressedKeys instead
   * stays latched until consumed or cleared, so a quick tap between frames is not lost.
   */
  public static int heldKeys;
  public static int pressedKeys;

  // Key sequence that unlocks the cheat screen
  public static final int[] cheatCode = {16384, 4, 8, 4, 4, 8, 8, 16384};
  /**
   * Number of cheatCode entries matched in a row so far; any mismatching key resets it to 0.
   */
  public static int cheatIndex;
  /**
   * Set to -1 once the cheat check in updateFrame has looked at it, so each press is compared only
   * once.
   */
  public static int lastKey;

  public static boolean cheatMode;
  public static boolean chooseCharacter;
  public static boolean questComplete;
  public static boolean fastWalk;

  public static Sprite2[] buttonImages;
  public static Sprite2 menuImages[];
  public static Sprite2 titleImage;
  public static Sprite2 menuBar;
  public Sprite2 splashImage;
  public Sprite2 cursorImage;
  private Sprite2 logoImage;

  /**
   * Starts at -1 and is set to 0 by run. updateFrame and paint dispatch on it: 0 init, 1 language
   * picker, 2 splash, 4 pause text, 5 intro, 6 menu, 10 level.
   */
  public static int gameState = -1;
  /**
   * Set by showLoading and cleared at each frame, so a queued pause is not handled in the same
   * frame that put up the loading screen.
   */
  private static boolean paintPending = false;

  public boolean loadFailed;

  public boolean timedOut;
  public String[] messageLines;
  /**
   * -1 means the loading screen has no timeout.
   */
  public long timeoutAt;

  /**
   * paint appends the boolean flag only to entries 1 and 2, taking chooseCharacter and fastWalk
   * from its flags array.
   */
  public static final String[] cheatLabels = {
    "CHEAT (# exits)",
    "9 choose ch ",
    "1 fast wlk ",
    "0 quest complete ",
    "3 shell",
    "2 day",
    "4 hour"
  };
  public final void commandAction(Command c, Displayable d) {}

  /**
   * Registers this canvas as the current displayable before starting the loop thread. The order
   * matters, because the thread's first frame runs initConfig, which repaints through canvas.
   */
  public ArrayUtil(GameMidlet midlet2) {
    new Vector();
    gapX = 90;
    gapY = 65;
    originX = 112640;
    originY = -47104;
    timeoutAt = -1L;
    midlet = midlet2;
    canvas = this;
    display = Display.getDisplay(midlet2);
    display.setCurrent(this);
    new Thread(this).start();
  }

  /**
   * Runs from state 0 on each frame until loadLanguage changes the state or opens the menu. It
   * loads the shared images and, when Config.useMusic is set, the bitmap font data from font.bft
   * and font.png.
   */
  private void initConfig() {
    showLoading();
    GameMidlet.openResource("/res_0.pak");

    menuImages = new Sprite2("ma.png").splitColumns(2);

    buttonImages = new Sprite2("tips.png").splitColumns(5);

    if (Config.useMusic) {
      byte[] widths = GameMidlet.readResource("font.bft");
      byte[] glyphImage = GameMidlet.readResource("font.png");
      GameMidlet.loadFont(widths, glyphImage);
    }
    // Done after loadFont so GameMidlet.fontHeight holds the loaded font's value.
    lineHeight = Config.useMusic ? GameMidlet.fontHeight : Config.plainFontHeight;

    String appProperty;
    if ((appProperty = ((MIDlet)midlet).getAppProperty("ms-skPos")) != null) {
      softkeyLeft = appProperty.trim().equals("1");
    }
    String upSell;
    String upSellUrl;
    String demoText;
    // upSellEnabled is only set when both ms-upSell and ms-upSellUrl are present; otherwise it
    // keeps its default false.
    if (((upSell = getProperty("ms-upSell")) != null)
        && (upSellUrl = getProperty("ms-upSellUrl")) != null) {
      upSellEnabled = upSell.equals("1");
    }
    demoText = getProperty("ms-demoMode");
    if (demoText != null) {
      // A nonzero demoMode makes drawSplash show the demo banner and lets showUpsell open menu 7.
      demoMode = Integer.valueOf(demoText);
    }
    GameMidlet.loadRecord(0);
    GameMidlet.setViewLeft(0);
    GameMidlet.closeResourceStream(true);
    loadLanguage();
  }

  /**
   * Shows the loading screen first so the screen updates before the blocking GameEngine
   * construction; System.gc runs before the level is allocated.
   */
  public final void startLevel(int level) {
    showLoading();
    Config.handleSimpleAction(1);
    System.gc();
    currentLevel = new GameEngine(level);
    GameMidlet.selectMenu(8, true);
    gameState = 10;
  }

  public final void startIntro() {
    showLoading();
    // The only caller of buildSinTable. sin and cos index sinTable, which stays null until this
    // method has run.
    buildSinTable();
    GameMidlet.openResource("/res_0.pak");
    logoImage = new Sprite2("br.png");
    menuBar = new Sprite2("mb.png");
    splashImage = new Sprite2("sp.png");
    titleImage = new Sprite2("title.png");
    Config.handleSimpleAction(0);
    langIndex = 0;
    // Starts the timer that updateIntro compares against 2000 ms.
    stateStartTime = System.currentTimeMillis();
    clearInput();
    GameMidlet.closeResourceStream(true);
    hideLoading();
    gameState = 5;
  }

  private void hideLogo() {
    logoImage = null;
  }

  private void updateIntro() {
    boolean exit = false;
    // Key bit 64 or more than 2000 ms in this state ends the intro. Example: entering at t=1000
    // with no key, the intro leaves on the first frame after t=3000.
    if (consumePressed(64) || System.currentTimeMillis() - stateStartTime > 2000L) {
      exit = true;
    }
    if (exit) {
      hideLogo();
      // Moves to state 2, so updateSplash and drawSplash run next.
      enterGameplay();
    }
  }

  private void drawIntro(Graphics g) {
    fillScreen(g, 0);
    if (logoImage != null) {
      // With `>>` binding looser than `-`, each coordinate is (screen - image) / 2, centring the
      // logo on the 320x240 screen.
      logoImage.draw(g, 320 - logoImage.width >> 1, 240 - logoImage.height >> 1);
    }
    drawButtons(g, 8);
  }

  public static void fillScreen(Graphics g, int color) {
    g.setColor(color);
    g.fillRect(0, 0, 320, 240);
  }

  private static void openMainMenu() {
    GameMidlet.openMenu(9, 1);
  }

  private static void enterGameplay() {
    Config.handleAction(3, 5);
    clearPressed();
    gameState = 2;
  }

  private void updateSplash() {
    // forceAdvance skips the splash without waiting for key bit 64.
    if (consumePressed(64) || forceAdvance) {
      hideSplash();
      GameMidlet.selectMenu(0, true);
    }
  }

  private void drawSplash(Graphics g) {
    fillScreen(g, 6536703);
    // hideSplash drops the image when leaving, so it is loaded again here if this state is shown
    // later.
    if (splashImage == null) {
      splashImage = new Sprite2("sp.png");
    }
    splashImage.draw(g, 0, 0);
    int x = 320 - titleImage.width >> 1;
    titleImage.draw(g, x, x);
    if (demoMode != 0) {
      drawDemoBanner(g);
    }
    g.setClip(0, 0, 320, 240);
    drawButtons(g, 8);
  }

  private void hideSplash() {
    splashImage = null;
  }

  /**
   * Source of the language file: ms-multiLang "1" opens the flag picker (state 1); any other value
   * is used as the file name under "/"; with no property, "/lang.dat" is loaded directly.
   */
  private void loadLanguage() {
    String langCode;
    Object unused = null;
    String appProperty;
    if ((appProperty = ((MIDlet)midlet).getAppProperty("ms-multiLang")) != null) {
      if ((langCode = appProperty.trim()).equals("1")) {
        GameMidlet.openResource("/res_0.pak");
        langFlags = new Sprite2("flags.png").splitColumns(6);
        langIndex = 0;
        gameState = 1;
      } else {
        currentFile = new StringBuffer().append("/").append(langCode).toString();
        loadLangFile(currentFile);
        openMainMenu();
      }
      hideLoading();
      return;
    }
    currentFile = "/lang.dat";
    loadLangFile(currentFile);
    hideLoading();
    openMainMenu();
  }

  private void releaseFlags() {
    langFlags = null;
  }

  private void drawLanguageMenu(Graphics g) {
    fillScreen(g, 0);
    if (langFlags == null) return;
    int cx = 320 - langFlags[langIndex].width >> 1;
    int cy = 240 - langFlags[langIndex].height >> 1;
    langFlags[langIndex].draw(g, cx, cy);
    int ay = 240 - menuImages[0].height >> 1;
    menuImages[1].draw(g, cx - menuImages[0].width - 10, ay);
    menuImages[0].draw(g, cx + langFlags[langIndex].width + 10, ay);
    drawButtons(g, 2);
  }

  private void updateLanguageMenu() {
    // Steps slideOffset one unit toward 0 per frame, so a change animation lasts two frames.
    if (slideOffset > 0) {
      slideOffset--;
    } else if (slideOffset < 0) {
      slideOffset++;
    }
    if (consumePressed(4)) {
      // Wraps in both directions: from 0 it goes to 5, and from 5 it goes back to 0.
      if (--langIndex < 0) {
        langIndex = 5;
      }
      slideOffset = 2;
      return;
    }
    if (consumePressed(8)) {
      if (++langIndex > 5) {
        langIndex = 0;
      }
      slideOffset = -2;
      return;
    }
    // Either confirm bit loads the chosen file. The flags are released first because the picker is
    // not shown again afterwards.
    if (consumePressed(16) || consumePressed(64)) {
      showLoading();
      releaseFlags();
      currentFile = new StringBuffer().append("/").append(langFiles[langIndex]).toString();
      loadLangFile(currentFile);
      openMainMenu();
      hideLoading();
    }
  }

  /**
   * Loads texts, then may turn off the bitmap font. When text 0 of the file is not "1",
   * Config.useMusic is cleared, so text wrapping and drawing fall back to Config.plainFont.
   */
  private static void loadLangFile(String langFile) {
    GameMidlet.loadTexts(langFile);

    if (Config.useMusic) {
      if (!GameMidlet.getText(0).equals("1")) {
        Config.useMusic = false;
      }
    }

    repaintNow();
    // Wrapping with a null font makes textWidth measure with the bitmap font; this must come after
    // the useMusic check so the right font is used.
    wrappedText = wrapText(GameMidlet.getText(27), 310, Config.useMusic ? null : Config.plainFont);
    GameMidlet.buildMenus();
  }

  /**
   * Bit 1 draws image 1 on one corner. For the other corner, bits 2, 8 and 4 pick image 0, 4 or 2
   * in that priority, so bit 2 wins over 8. softkeyLeft swaps the corners, which are x=1 and 2 px
   * from the right edge.
   */
  public static void drawButtons(Graphics g, int mask) {
    int x = 320 - buttonImages[0].width - 2;
    int y = 240 - buttonImages[0].height - 3;
    if ((mask & 1) != 0) {
      buttonImages[1].draw(g, softkeyLeft ? 1 : x, y);
    }
    if ((mask & 2) != 0) {
      buttonImages[0].draw(g, softkeyLeft ? x : 1, y);
    } else if ((mask & 8) != 0) {
      buttonImages[4].draw(g, softkeyLeft ? x : 1, y);
    } else {
      if ((mask & 4) == 0) {
        return;
      }
      buttonImages[2].draw(g, softkeyLeft ? x : 1, y);
    }
  }

  public final void showUpsell() {
    if (demoMode != 0) {
      GameMidlet.selectMenu(7, true);
    }
  }

  /**
   * Returns the trimmed application property, or null when it is not defined.
   */
  public static String getProperty(String key) {
    String appProperty;
    if ((appProperty = ((MIDlet)midlet).getAppProperty(key)) != null) {
      return appProperty.trim();
    }
    return null;
  }

  public static void drawDemoBanner(Graphics g) {
    g.setColor(16777215);
    // Style 2 uses the bitmap font when it is active. Anchor 65 places the text centred
    // horizontally with its baseline at y=238.
    drawTextAligned(g, Config.plainFont,
        GameMidlet.getText(37),
        2,
        160,
        238,
        65);
  }

  /**
   * Drops the level reference before switching to menu 0 so the GameEngine can be collected.
   */
  public final void stopLevel() {
    currentLevel = null;
    Config.handleAction(3, 5);
    GameMidlet.selectMenu(0, true);
  }

  public static int drawText(Graphics g, Font font, String text, int x, int y, int anchor) {
    return drawTextAligned(g, font, text, 0, x, y, anchor);
  }

  /**
   * Style 2 or 3 with the bitmap font active delegates to GameEngine.drawMappedText and returns
   * its height. Otherwise offsets are computed by hand and the text is drawn TOP|LEFT. Example:
   * anchor 3, width 60, baseline 12, at (160,120) draws from (130,114). It returns the baseline
   * position, not the full font height.
   */
  public static int drawTextAligned(Graphics g, Font font, String text, int style, int x, int y, int anchor) {
    if (Config.useMusic && (style == 2 || style == 3)) {
      GameEngine.drawMappedText(g, text, x, y, anchor);
      return GameMidlet.fontHeight;
    }
    g.setFont(font);
    int baseline = font.getBaselinePosition();
    int dx = 0;
    int dy = 0;
    // Anchor bit 1 centres horizontally and bit 8 right-aligns; bit 2 raises the text by half the
    // baseline and bit 64 by the full baseline.
    if ((anchor & 1) != 0) {
      dx = 0 - (font.stringWidth(text) >> 1);
    } else if ((anchor & 8) != 0) {
      dx = 0 - font.stringWidth(text);
    }
    if ((anchor & 2) != 0) {
      dy = 0 - (baseline >> 1);
    } else if ((anchor & 64) != 0) {
      dy = 0 - baseline;
    }
    // Styles 1 and 3 first draw a black copy 1 px down and right as a shadow, then restore the
    // caller's colour.
    if (style == 1 || style == 3) {
      int saved = g.getColor();
      g.setColor(0);
      g.drawString(text, x + 1 + dx, y + 1 + dy, 20);
      g.setColor(saved);
    }
    g.drawString(text, x + dx, y + dy, 20);
    return font.getBaselinePosition();
  }

  /**
   * Text must be non-empty, because findWrapPoint reads the first character. Words are added until
   * the trimmed line is wider than maxWidth, then the line falls back to the last width that fit.
   * A newline always ends a line. A first word too wide on its own is cut to its longest prefix
   * that fits, or kept whole if even one character is too wide.
   */
  public static String[] wrapText(String text, int maxWidth, Font font) {
    Vector parts = new Vector();
    int start = 0;
    int length = text.length();
    String line = null;
    int end;
    do {
      end = start;
      int newline = text.indexOf('\n', end);
      do {
        int prev = end;
        String prevLine = line;
        end = findWrapPoint(text, end);
        // A newline inside the next word cuts the candidate there, so explicit line breaks win
        // over width.
        if (newline > -1 && newline < end) {
          end = newline;
        }
        line = text.substring(start, end).trim();
        if (textWidth(font, line) > maxWidth) {
          // prev == start means the first word alone overflows; there is no earlier break to fall
          // back to, so the word is split by characters.
          if (prev == start) {
            int j;
            for (j = line.length() - 1; j > 0; j--) {
              String sub = line.substring(0, j);
              if (textWidth(font, sub) <= maxWidth) {
                end = prev + j;
                line = sub;
                break;
              }
            }
            break;
          }
          // Undo the last word and keep the previous line, which was already known to fit.
          end = prev;
          line = prevLine;
          break;
        }
        if (end == newline) {
          // Skip the newline character so the next line does not start with it.
          end++;
          break;
        }
      } while (end < length);
      parts.addElement(line);
      start = end;
    } while (end < length);

    String[] arr = new String[parts.size()];
    parts.copyInto(arr);
    return arr;
  }

  /**
   * A null font means the bitmap font, which is measured on the upper-cased text.
   */
  public static int textWidth(Font font, String text) {
    if (font == null) {
      return GameMidlet.measureText(text.toUpperCase());
    }
    return font.stringWidth(text);
  }

  /**
   * Returns the index just past the next word and its trailing space, or the text end. Characters
   * accepted by isWideChar count as single words, so text without spaces can still wrap.
   */
  private static int findWrapPoint(String text, int start) {
    char ch = text.charAt(start);
    if (isWideChar((int)ch)) {
      return start + 1;
    }
    int spacePos;
    // This only repeats when the space is at index 0, which skips a space at the very start of the
    // text.
    while ((spacePos = text.indexOf(' ', start)) == 0) {
      start++;
    }
    int end = spacePos;
    if (end == -1) {
      end = text.length();
    } else {
      end++;
    }
    // Stops before a wide character inside the word, so it starts its own unit.
    for (int i = start + 1; i < end; i++) {
      if (isWideChar(text.charAt(i))) {
        return i;
      }
    }
    return end;
  }

  private static boolean isWideChar(int ch) {
    if (ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504) {
      return true;
    }
    return false;
  }

  /**
   * The result has the sign of nextInt, so it lies in -(|mod|-1)..|mod|-1. Example: nextInt -7,
   * mod 5 gives -2; mod 0 returns 0 instead of dividing.
   */
  public static int randomInt(int mod) {
    if (mod == 0) {
      return 0;
    }
    return random.nextInt() % mod;
  }

  /**
   * Non-negative 0..mod-1. Example: nextInt -7, mod 5 gives 2. Unlike randomInt, mod 0 throws
   * ArithmeticException.
   */
  public static int randomRange(int mod) {
    return Math.abs(random.nextInt() % mod);
  }

  public static boolean isHeld(int bit) {
    if ((heldKeys & bit) != 0) {
      return true;
    }
    return false;
  }

  /**
   * A hit clears every latched press, not only the masked bits. Example: with bits 4|64 pending,
   * consumePressed(4) returns true and a later consumePressed(64) in the same frame returns false.
   */
  public static boolean consumePressed(int mask) {
    if ((pressedKeys & mask) != 0) {
      pressedKeys = 0;
      return true;
    }
    return false;
  }

  private static boolean consumeAnyPressed() {
    if (pressedKeys != 0) {
      pressedKeys = 0;
      return true;
    }
    return false;
  }

  public static void clearInput() {
    pressedKeys = 0;
    heldKeys = 0;
  }

  private static void clearPressed() {
    pressedKeys = 0;
  }

  public final synchronized void keyPressed(int keyCode) {
    try {
      // keyToBitmask may throw for keys it cannot map; such keys are ignored.
      int bit = Config.keyToBitmask(keyCode);
      heldKeys = (heldKeys | bit);
      pressedKeys = (pressedKeys | bit);
      // Kept for the cheat-sequence check in updateFrame.
      lastKey = bit;
    } catch (Exception e) {
    }
  }

  public static void clearKeyBits(int mask) {
    heldKeys &= ~mask;
    pressedKeys &= ~mask;
  }

  public final synchronized void keyReleased(int keyCode) {
    try {
      int bit = Config.keyToBitmask(keyCode);
      // Only the held bit is cleared, so a press that was latched but not yet consumed still
      // counts.
      heldKeys &= ~bit;
    } catch (Exception e) {
    }
  }

  private void updateFrame() {
    try {
      // paintPending blocks pause handling on the frame right after showLoading.
      if (pauseQueued && !paintPending) {
        handlePause();
      }
      paintPending = false;
      // While loading, input is cleared every frame so key presses do not queue up behind the
      // loading screen. An expired timeout hides the screen.
      if (loading && timeoutAt != -1L) {
        if (System.currentTimeMillis() >= timeoutAt) {
          timedOut = false;
          timeoutAt = -1L;
          hideLoading();
        }
        clearInput();
      }
      // Cheat input is only read in the menu (6) and level (10) states.
      if (gameState == 6 || gameState == 10) {
        if (cheatMode) {
          if (currentLevel != null) {
            boolean timeChanged = false;
            // These two key bits push the level's clock offset forward by fixed amounts, and
            // clockDirty tells the level to pick up the change.
            if (consumePressed(1)) {
              currentLevel.clockOffset += 0x5265c00;
              timeChanged = true;
            } else if (consumePressed(4)) {
              currentLevel.clockOffset += 0x36ee80;
              timeChanged = true;
            }
            if (timeChanged) {
              currentLevel.clockDirty = true;
            }
            if (consumePressed(512)) {
              currentLevel.addItem(57, 300, false, 0);
            }
          }
          if (consumePressed(32768)) {
            questComplete = !questComplete;
          }
          if (consumePressed(2048)) {
            chooseCharacter = !chooseCharacter;
          }
          if (consumePressed(256)) {
            fastWalk = !fastWalk;
          }
          if (consumePressed(16384)) {
            cheatMode = false;
          }
        } else if (lastKey != -1) {
          // Each new key is compared with the next expected entry of cheatCode. After the eighth
          // match cheat mode turns on, and input is cleared so the last key does nothing else.
          if (lastKey == cheatCode[cheatIndex]) {
            if (++cheatIndex >= cheatCode.length) {
              cheatMode = true;
              cheatIndex = 0;
              clearInput();
            }
          } else {
            cheatIndex = 0;
          }
          lastKey = -1;
        }
      }
      switch (gameState) {
        case 0:
          initConfig();
          break;
        case 1:
          updateLanguageMenu();
          break;
        case 2:
          updateSplash();
          break;
        case 4:
          // Any key leaves the pause text and returns to the state saved by handlePause.
          if (consumeAnyPressed()) {
            gameState = savedState;
            if (resumeTarget != -1) {
              Config.handleAction(3, resumeTarget);
            }
            stateStartTime = System.currentTimeMillis();
          }
          break;
        case 5:
          updateIntro();
          break;
        case 6:
          GameMidlet.handleKey();
          break;
        case 10:
          currentLevel.update();
          break;
        default:
          break;
      }
      frameCount++;
    } catch (Exception e) {
    }
  }

  public final void paint(Graphics g) {
    if (loading) {
      fillScreen(g, 0);
      g.setColor(16777215);
      if (GameMidlet.texts == null) {
        // GameMidlet.texts is null before any language file is loaded, so no localized message is
        // available yet.
        drawText(g, Config.plainFont, "...", 160, 120, 3);
        return;
      }
      if (messageLines == null) {
        if (loadFailed) {
          drawTextAligned(g, Config.plainFont,
              GameMidlet.getText(25),
              2,
              160,
              120,
              3);
          return;
        }
        if (timedOut != false) {
          drawTextAligned(g, Config.plainFont,
              GameMidlet.getText(26),
              2,
              160,
              120,
              3);
          return;
        }
        drawTextAligned(g, Config.plainFont,
            GameMidlet.getText(24),
            2,
            160,
            120,
            3);
        return;
      }
      // Message lines start at y=20 and step by the active font height plus 2.
      int y = 240 / 12;

      for (int i = 0; i < messageLines.length; i++) {
        drawTextAligned(g, Config.plainFont, messageLines[i], 2, 160, y, 17);
        y += (Config.useMusic ? GameMidlet.fontHeight : Config.plainFontHeight) + 2;
      }

      drawTextAligned(g, Config.plainFont,
          loadFailed ? GameMidlet.getText(25) : GameMidlet.getText(24),
          2,
          160,
          220,
          65);
      return;
    }
    if (cheatMode != false) {
      fillScreen(g, 0);
      g.setColor(16777215);
      int y = 1;
      boolean[] flags = {chooseCharacter, fastWalk, questComplete};
      for (int i = 0; i < cheatLabels.length; i++) {
        drawTextAligned(g, Config.boldFont,
            new StringBuffer()
            .append(cheatLabels[i])
            .append(i > 0 && i < 3 ? new StringBuffer().append("").append(flags[i - 1]).toString() : "")
            .toString(),
            0,
            1,
            y,
            20);
        y += Config.plainFontHeight + 3;
        // The lines after index 3 are only drawn when a level is loaded.
        if (i >= 3 && currentLevel == null) {
          return;
        }
      }
      return;
    }
    try {
      switch (gameState) {
        case 1:
          drawLanguageMenu(g);
          return;
        case 2:
          drawSplash(g);
          return;
        case 4:
          fillScreen(g, 0);
          g.setColor(16777215);
          // Centres the block vertically. Example: 4 lines at height 12 gives (240 - 4*13) >> 1 =
          // 94 for the first line.
          int y = 240 - wrappedText.length * (((Config.useMusic ? GameMidlet.fontHeight : Config.plainFontHeight) + 1)) >> 1;
          for (int i = 0; i < wrappedText.length; i++) {
            y += drawTextAligned(g, Config.plainFont, wrappedText[i], 3, 160, y, 17) + 1;
          }
          break;
        case 5:
          drawIntro(g);
          return;
        case 6:
          GameMidlet.drawMenu(g);
          return;
        case 10:
          currentLevel.paint(g);
          return;
        default:
          return;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Repaints at once so the loading screen is visible before the caller's blocking work starts.
   */
  public static void showLoading() {
    loading = true;
    paintPending = true;
    repaintNow();
  }

  public static void hideLoading() {
    loading = false;
  }

  /**
   * serviceRepaints makes paint run before this returns, so a caller can rely on the screen being
   * current.
   */
  private static void repaintNow() {
    ((Canvas)canvas).repaint();
    ((Canvas)canvas).serviceRepaints();
  }

  public static void log(String msg) {
    System.out.println(msg);
  }

  /**
   * Frames target 50 ms. Example: 20 ms of work sleeps 30 ms, while 47 ms of work sleeps only 5
   * ms. Exceptions are swallowed so the loop keeps going. After stopRunning ends the loop, the app
   * destroys itself.
   */
  public final void run() {
    running = true;
    gameState = 0;
    while (running) {
      long startTime = System.currentTimeMillis();
      try {
        if (pauseRequested) {
          handlePause();
        }
        if (!suspended) {
          updateFrame();
          repaintNow();
        }
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - startTime) < 45L) {
          Thread.sleep(50 - elapsed);
        } else {
          Thread.sleep(5L);
        }
      } catch (Exception e) {
      }
    }
    Config.handleSimpleAction(1);
    midlet.destroyApp(true);
    ((MIDlet)midlet).notifyDestroyed();
  }

  /**
   * Does nothing more if already paused (state 4). Before any texts are loaded there is no pause
   * screen to show, so the current state is kept.
   */
  private void handlePause() {
    pauseRequested = false;
    clearPressed();
    if (gameState == 4) {
      return;
    }
    Config.handleSimpleAction(1);
    if (GameMidlet.texts == null) {
      return;
    }
    clearInput();
    savedState = gameState;
    gameState = 4;
  }

  public static void stopRunning() {
    running = false;
  }

  /**
   * Fixed point with 8 fractional bits. Example: 512 * 768 >> 8 = 1536, that is 2.0 * 3.0 = 6.0.
   */
  public static int mulFixed(long a, long b) {
    int result;
    return result = (int)(a * b >> 8);
  }

  public static int divFixed(long a, long b) {
    long result;
    // When b is 0, a is returned unchanged instead of dividing. Example:
    // divFixed(1536, 512) = (1536 << 8) / 512 = 768, that is 3.0.
    return (int)(result = b == 0L ? a : (a << 8) / b);
  }

  /**
   * Clamps to [-max, max]. Example: (-300, 256) gives -256; 0 is returned as is.
   */
  public static int clampAbs(int value, int max) {
    if (value < 0) {
      return Math.max(value, -max);
    } else if (value > 0) {
      return Math.min(value, max);
    }
    return value;
  }

  /**
   * Eight Newton steps starting from (a + 256) / 2. Example for a = 1024 (4.0): 640, 524, 512,
   * then it stays at 512, that is 2.0.
   */
  public static long sqrtFixed(long a) {
    long result = a + 256L >> 1;
    int i = 0;
    while (i < 8) {
      result = result + divFixed(a, result) >> 1;
      i++;
    }
    return result;
  }

  /**
   * Returns the sum of the squared differences without a square root. Example: deltas 768 and 1024
   * give 2304 + 4096 = 6400.
   */
  public static int distance(long x1, long y1, long x2, long y2) {
    long val;
    return (int)(val = mulFixed(x2 - x1, x2 - x1) + mulFixed(y2 - y1, y2 - y1));
  }

  public static int angleBetween(int x1, int y1, int x2, int y2) {
    // Example: angleFromDelta 0 gives 90 and 90 gives 0. The 450 keeps the value non-negative
    // before the modulo.
    return (450 - angleFromDelta(x1, y1, x2, y2)) % 360;
  }

  // Fills the per-degree sine table with a difference recurrence
  private static void buildSinTable() {
    // Trace: table[0]=0, table[1]=17, table[2]=35; each step feeds back into val and sum, so the
    // values rise and fall over the 360 entries.
    sinTable = new short[360];
    int val = 1024 * 57;
    int sum = 0;
    for (int i = 0; i < 360; i++) {
      int step = sum / 57;
      sinTable[i] = (short)step;
      val -= step;
      sum += val / 57;
    }
  }

  /**
   * Only one +360 is applied, so angles must be at least -360. The stored value is divided by 4 on
   * return.
   */
  public static int sin(int angle) {
    if (angle < 0) {
      angle += 360;
    }
    int idx = angle % 360;
    short val;
    return (val = sinTable[idx]) >> 2;
  }

  public static int cos(int angle) {
    if (angle < 0) {
      angle += 360;
    }
    // Reads the same table 90 entries ahead of sin.
    int idx = (angle + 90) % 360;
    short val;
    return (val = sinTable[idx]) >> 2;
  }

  private static int angleFromDelta(int x1, int y1, int x2, int y2) {
    int result = -1;
    boolean b2 = true;
    boolean b3 = true;
    int dy = y1 - y2;
    if (dy < 0) {
      b3 = false;
    }
    if (x1 - x2 < 0) {
      b2 = false;
    }
    // A vertical or horizontal delta returns 0, 90, 180 or 270 directly. This also avoids dividing
    // by a zero total, and equal points give 0.
    if (x1 - x2 == 0) {
      if (dy < 0) {
        return 180;
      }
      return 0;
    }
    if (dy == 0) {
      if (x1 - x2 < 0) {
        return 90;
      }
      return 270;
    }
    int absDx = Math.abs(x1 - x2);
    int absDy = Math.abs(y1 - y2);
    int total = absDx + absDy;
    // Each ratio is the axis's share of |dx|+|dy| in tenths, floored. Because both deltas are
    // nonzero here, each is at most 9. b2 and b3 pick the quadrant base 0, 90, 180 or 270.
    int ratioX = absDx * 10 / total;
    int ratioY = absDy * 10 / total;
    if (!b2 && b3) {
      result = (int)angleTable[ratioX * 10 + ratioY];
    } else if (!b2 && !b3) {
      result = 90 + angleTable[ratioY * 10 + ratioX];
    } else if (b2 && !b3) {
      result = 180 + angleTable[ratioX * 10 + ratioY];
    } else if (b2 && b3) {
      result = 270 + angleTable[ratioY * 10 + ratioX];
    }
    return result;
  }

  /**
   * Negative angles get repeated +360, larger ones a modulo, so any int ends up in 0..359.
   */
  public static int normalizeAngle(int angle) {
    if (angle < 0) {
      while (angle < 0) {
        angle += 360;
      }
    } else if (angle > 359) {
      angle %= 360;
    }
    return angle;
  }

  /**
   * Returns a new array holding arr1's elements followed by arr2's.
   */
  public static short[] concatShorts(short[] arr1, short[] arr2) {
    short[] arr3 = arr1;
    arr1 = new short[arr1.length + arr2.length];
    System.arraycopy(arr3, 0, arr1, 0, arr3.length);
    for (int i = 0; i < arr2.length; i++) {
      arr1[arr1.length - arr2.length + i] = arr2[i];
    }
    return arr1;
  }

  /**
   * Removes the inclusive range start..end. Example: length 6, start 1, end 2 leaves 1 element
   * before and 3 after, 4 in all.
   */
  public static short[] removeShortRange(short[] arr, int start, int end) {
    short[] before = new short[start];
    System.arraycopy(arr, 0, before, 0, before.length);
    short[] after = new short[Math.max(0, arr.length - end - 1)];
    System.arraycopy(arr, end + 1, after, 0, after.length);
    short[] result = new short[arr.length - (end - start) - 1];
    System.arraycopy(before, 0, result, 0, before.length);
    System.arraycopy(after, 0, result, before.length, after.length);
    return result;
  }

  /**
   * Copies the half-open range start..end-1.
   */
  public static short[] copyShortRange(short[] arr, int start, int end) {
    short[] result = new short[end - start];
    System.arraycopy(arr, start, result, 0, result.length);
    return result;
  }

  public static boolean containsShort(int val, short[] arr) {
    for (int i = 0; i < arr.length; i++) {
      if (val == (int)arr[i]) {
        return true;
      }
    }
    return false;
  }

  public static boolean containsByte(int val, byte[] arr) {
    for (int i = 0; i < arr.length; i++) {
      if (val == (int)arr[i]) {
        return true;
      }
    }
    return false;
  }

  public static int indexOfByte(int val, byte[] arr) {
    for (int i = 0; i < arr.length; i++) {
      if (val == (int)arr[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * pairs holds key,value pairs; returns the value after the first matching key, or -1. Only even
   * indexes are compared as keys.
   */
  public static int lookupByte(byte[] pairs, int val) {
    int i = 0;
    while (i < pairs.length) {
      if (val == (int)pairs[i]) {
        return pairs[i + 1];
      }
      i += 2;
    }
    return -1;
  }

  public static int lookupChar(char[] pairs, int val) {
    int i = 0;
    while (i < pairs.length) {
      if (val == (int)pairs[i]) {
        return pairs[i + 1];
      }
      i += 2;
    }
    return -1;
  }

  /**
   * Matches on the value slot and returns its key, or -1.
   */
  public static int reverseLookupByte(byte[] pairs, int val) {
    int i = 0;
    while (i < pairs.length) {
      if (val == (int)pairs[i + 1]) {
        return pairs[i];
      }
      i += 2;
    }
    return -1;
  }

  /**
   * Returns 0 for any font other than plainFont and boldFont when the bitmap font does not apply.
   */
  public static int fontLineHeight(Font font, int style) {
    if (Config.useMusic && (style == 2 || style == 3)) {
      return GameMidlet.fontHeight;
    }
    if (font == Config.plainFont) {
      return Config.plainFontHeight;
    }
    if (font == Config.boldFont) {
      return Config.boldFontHeight;
    }
    return 0;
  }

  public static final char[] scaleRatio = {67, 100, 134};

  public static int scaleUp(int val) {
    // scaleRatio[2] is 134, not 100, so the shortcut is not taken. Example: scaleUp(100) = 134.
    if (((char)scaleRatio[2]) == '\u0064') {
      return val;
    }
    return (char)scaleRatio[2] * val / 100;
  }

  public static int scaleDown(int val) {
    if (((char)scaleRatio[2]) == '\u0064') {
      return val;
    }
    // Integer division loses precision in a round trip: scaleUp(7) = 9 and scaleDown(9) = 6.
    return 100 * val / (char)scaleRatio[2];
  }
}
