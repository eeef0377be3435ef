/*
 * Runs the game's single loop thread on a fixed 128 by 128 canvas: run() calls updateFrame() and
 * then repaints on every cycle, and both dispatch on the static screenState (0 startup, 2 intro, 4
 * pause, 5 splash, 6 menu, 10 in-game). Key events are folded into the keysHeld and keysPressed
 * bitmasks, which update code reads and clears through consumeKeyPress and related helpers.
 * showBusy and hideBusy toggle a full-screen wait message that overrides all other painting, and a
 * hidden key sequence toggles a cheat overlay in the menu and in-game states. The rest is shared
 * static utility: anchored and wrapped text drawing, 8.8 fixed-point arithmetic, a degree-indexed
 * sine table, table-driven angles, and small array and pair-lookup helpers.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores itself in instance, and static helpers such as repaintNow reach the
 * canvas through that field.
 */
public final class GameCanvas extends GameScreen implements Runnable, CommandListener
{
    private boolean                 paused;
    /**
     * Set from outside the loop; run() checks it once per cycle, before the frame update, and
     * pauseGame clears it.
     */
    public  static boolean          pauseRequested;
    public  static boolean          running;
    /**
     * While true, run() skips both the update and the repaint but keeps looping and sleeping, so
     * clearing it resumes play without restarting the thread.
     */
    public  static boolean          suspended;
    /**
     * Passed to GameScreen.dispatch(3, ...) when the pause screen is left; -1 means nothing is
     * dispatched.
     */
    public static int               smsResult = -1;
    public static boolean           shouldSubmitScore = true;
    public static boolean           optionEnabled = true;

    public GameScreen2              gameState;

    public static Display           display;
    public static GameMidlet        midlet;
    public static GameCanvas        instance;

    public static Random            random = new Random();

    /**
     * Incremented at the end of each updateFrame that completes, so cycles spent suspended or
     * ended by an exception are not counted.
     */
    public static int               frameCount;

    private long                    startTime;
    public static Sprite2[]         hudIcons;
    public static Sprite2[]         menuSprites;

    public Sprite2                  splashImage;
    private Sprite2                 loadingImage;

    /**
     * Drives both updateFrame and paint; it stays -1 until run() sets it to 0 on the loop thread.
     */
    public static int               screenState = -1;
    /**
     * The state to return to when pause state 4 is dismissed; only pauseGame writes it.
     */
    public static int               previousState;

    /**
     * While true, paint draws only the wait message, and updateFrame clears all keys each frame if
     * a pauseUntil deadline is set.
     */
    public  static boolean          busy;

    /**
     * Holds 360 entries, one per whole degree. buildSinTable fills it during startSplash, so sin
     * and cos must not be called before that.
     */
    private static short[]          sinTable;
    /**
     * A 10 by 10 table that computeAngle reads with a row and a column from 0 to 9, taken from the
     * ratio of the two offset magnitudes.
     */
    private static final byte[]     arcTable =
    {
        45, 27, 18, 14, 11,  9,  8,  7,  6,  6,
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

    /**
     * The wrapped lines of text 25, built by readLanguage and drawn centred on the pause screen.
     */
    public static String[]          textLines;
    public static String            languageFile;
    /**
     * When true, paintSoftKeys swaps the left and right icon positions.
     */
    public static boolean           mirrored;
    public int                      demoMode;

    public String                   title;
    public static int               fontHeight = (GameScreen.customFont ? GameMidlet.customFontHeight : GameScreen.fontHeightPlain);

    public static boolean           upsellEnabled;
    public static boolean           launchRequested;

    /**
     * Bitmasks of mapped key codes. keysHeld follows physical press and release. keysPressed
     * latches on press and stays set after release until a consume or clear call resets it.
     */
    public static int               keysHeld;
    public static int               keysPressed;

    // Key sequence that opens the cheat menu
    public static final int[]       keySequence =
    {
        16384,
        4,
        8,
        4,
        4,
        8,
        8,
        16384
    };

    /**
     * The number of keySequence entries matched so far.
     */
    public static int               cheatIndex;
    /**
     * The most recent mapped key. updateFrame compares it against the sequence and then sets it to
     * -1, so each press is counted once.
     */
    public static int               lastKey;

    public static boolean           cheatMenu;
    public static boolean           chooseCheat;
    public static boolean           questCheat;
    public static boolean           fastWalkCheat;
    /**
     * Set by showBusy so that the frame right after it ignores the paused flag; updateFrame clears
     * it every frame.
     */
    private static boolean          skipPause = false;

    public boolean                  networkError;
    public boolean                  retryPending;
    /**
     * The deadline, in milliseconds, at which the busy screen clears itself; -1 means there is no
     * deadline.
     */
    public long                     pauseUntil;

    /**
     * Drawn by paint while cheatMenu is set; labels 1 and 2 get the chooseCheat and fastWalkCheat
     * states appended.
     */
    public static final String[]    cheatLabels =
    {
        "CHEAT (# exits)", "9 choose ch ", "1 fast wlk ", "0 quest complete ", "3 shell", "2 day", "4 hour"
    };

    /**
     * Only the first element is read, by toScaled and toUnscaled, which use it as a numeric
     * percentage factor unless it equals 'd'.
     */
    public static final char[]      scaleChars = { 'C', 'd', '\u0086' };

    static
    {
        // Language files
        String[] languageFiles = { "lang.dat", "fr.dat", "de.dat", "it.dat", "es.dat", "pt.dat" };
    }

    /**
     * Registers this canvas as the current display and starts the loop thread last, so run()
     * begins with midlet, display and instance already set.
     */
    public GameCanvas(GameMidlet midlet)
    {
        new Vector();
        // Set to -1 so the busy screen has no automatic timeout until one is set.
        this.pauseUntil = -1L;
        GameCanvas.midlet = midlet;
        instance = this;
        GameCanvas.display = Display.getDisplay(midlet);
        GameCanvas.display.setCurrent(this);

        new Thread(this).start();
    }

    /**
     * Called from updateFrame while screenState is 0. It loads the shared menu and icon sprites
     * from the bundle, reads the application properties, and then loadLanguage hides the busy
     * screen and shows the first menu.
     */
    private void initialize()
    {
        // Show busy prompt
        showBusy();

        GameMidlet.openBundle("/res_0.pak");

        // paintSoftKeys later reads hudIcons entries 0, 1, 2 and 4, so the tips strip must yield
        // at least five parts.
        GameCanvas.menuSprites = new Sprite2("ma.png").splitColumns(2);
        GameCanvas.hudIcons = new Sprite2("tips.png").splitColumns(5);

        if (GameScreen.customFont)
        {
            GameMidlet.loadFont(GameMidlet.readBundleEntry("font.bft"), GameMidlet.readBundleEntry("font.png"));
        }

        // Recomputed after the font load instead of relying on the value taken when the class was
        // initialized.
        GameCanvas.fontHeight = (GameScreen.customFont ? GameMidlet.customFontHeight : GameScreen.fontHeightPlain);

        // Get content mirror property
        String skPos;
        if ((skPos = ((MIDlet) GameCanvas.midlet).getAppProperty("ms-skPos")) != null)
        {
            // Any value other than "1" after trimming turns mirroring off.
            mirrored = skPos.trim().equals("1");
        }

        String upSell = getAppProperty2("ms-upSell");
        String upSellUrl = getAppProperty2("ms-upSellUrl");

        // Upsell is considered only when both properties exist; a missing URL leaves upsellEnabled
        // false.
        if (upSell != null && upSellUrl != null)
        {
            upsellEnabled = upSell.equals("1");
        }

        String demoModeValue;
        if ((demoModeValue = getAppProperty2("ms-demoMode")) != null)
        {
            this.demoMode = Integer.valueOf(demoModeValue);
        }

        // Try to load saved record
        GameMidlet.loadRecord(0);
        GameMidlet.saveRecord(0);

        // The bundle must stay open until every entry above has been read. It is closed before the
        // language file is loaded from its own path.
        GameMidlet.closeBundle(true);

        loadLanguage();
    }

    /**
     * Shows the wait screen, drops the splash image and runs garbage collection before GameScreen2
     * is built, so the old image can be reclaimed first. screenState becomes 10 only after the
     * game state exists and menu 8 has been opened.
     */
    public final void startGame(int i)
    {
        showBusy();

        GameScreen.runCommand(1);
        this.splashImage = null;

        System.gc();

        gameState = new GameScreen2(i);

        GameMidlet.openMenu(8, true);
        screenState = 10;
    }

    // Displays Loading screen and loads assets
    public final void startSplash()
    {
        // buildSinTable runs here, so trigonometry is available only after the splash has started.
        showBusy();
        buildSinTable();

        // Load loading screen assets
        GameMidlet.openBundle("/res_0.pak");

        // Load loading screen image
        loadingImage = new Sprite2("br.png");
        splashImage = new Sprite2("sp.png");

        GameScreen.runCommand(0);

        // Marks the start of the two-second splash timeout that updateSplash checks.
        startTime = System.currentTimeMillis();

        // Clears keys pressed during loading so that they cannot skip the splash at once.
        clearKeys();

        GameMidlet.closeBundle(true);
        hideBusy();

        screenState = 5;
    }

    private void clearLoadingImage()
    {
        loadingImage = null;
    }

    private void updateSplash()
    {
        // Either exit path frees loadingImage before startDemo switches to state 2;
        // consumeKeyPress also clears every other pending press.
        boolean skip = false;

        // Leave after a key press or two seconds
        if (consumeKeyPress(64) || System.currentTimeMillis() - startTime > 2000L)
        {
            skip = true;
        }

        if (skip)
        {
            clearLoadingImage();

            startDemo();
        }
    }

    private void paintLoading(Graphics g)
    {
        fillBackground(g, 0);

        if (loadingImage != null)
        {
            // A shift binds more loosely than a minus, so this is (128 - width) / 2. A
            // 100-pixel-wide image is drawn at x 14.
            loadingImage.draw(g, 128-loadingImage.width >> 1,
            						128-loadingImage.height >> 1);
        }

        // Mask 8 draws hudIcons[4] on the left (or on the right when mirrored) and no right-hand
        // icon.
        paintSoftKeys(g, 8);
    }

    /**
     * Fills the whole fixed 128 by 128 area; the canvas size is not queried.
     */
    public static void fillBackground(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    private static void enterMenu()
    {
            GameMidlet.showMenu(9, 1);
    }

    /**
     * Clears only latched presses, not held keys, before entering state 2, so the press that left
     * the splash is not seen again by handleIntroInput.
     */
    private static void startDemo()
    {
        GameScreen.dispatch(3, 5);
        clearPressedKeys();

        screenState = 2;
    }

    private void handleIntroInput()
    {
        if (consumeKeyPress(64))
        {
            GameMidlet.openMenu(0, true);
        }
    }

    private void paintIntro(Graphics g)
    {
        fillBackground(g, 6536703);
        splashImage.draw(g, 0, 0);

        // The title (text 35) is drawn over the splash only in demo mode.
        if (this.demoMode != 0)
        {
            drawTitle(g);
        }

        paintSoftKeys(g, 8);
    }

    /**
     * Always reads /lang.dat, and hides the busy screen before the first menu is shown.
     */
    private void loadLanguage()
    {
        languageFile = "/lang.dat";
        readLanguage(GameCanvas.languageFile);
        hideBusy();
        enterMenu();
    }

    private static void readLanguage(String source)
    {
            // Load font string, custom font mapping
            GameMidlet.loadText(source);

        if (GameScreen.customFont)
        {
            String fontRes =  GameMidlet.getText(0);
            
            // Text 0 of the language file decides whether the custom font stays on; anything other
            // than "1" falls back to the device font for the rest of the session.
            if (!fontRes.equals("1"))
            {
                GameScreen.customFont = false;
            }
        }

        // Repaints the still-busy screen, which now finds texts loaded and shows the localized
        // wait message instead of the ellipsis.
        repaintNow();

        // Wraps the pause message to 118 pixels. A null font makes wrapText measure with the
        // custom font, so this must follow the font decision above.
        textLines = wrapText(GameMidlet.getText(25), 118, GameScreen.customFont
                    ? null : GameScreen.plainFont);
        GameMidlet.initMenus();
    }

    /**
     * Bit 1 draws hudIcons[1] at the right edge (the left when mirrored). On the other side only
     * one icon is drawn, chosen by bit 2, then bit 8, then bit 4. For example, mask 6 draws
     * hudIcons[0], not hudIcons[2].
     */
    public static void paintSoftKeys(Graphics g, int mask)
    {
        // Get bottom left x of status area
        int centerX = 128 - hudIcons[0].width - 2;
        int centerY = 128 - hudIcons[0].height - 3;

        if ((mask & 1) != 0)
        {
            hudIcons[1].draw(g, (mirrored ? 1 : centerX), centerY);
        }

        if ((mask & 2) != 0)
        {
            hudIcons[0].draw(g, (mirrored ? centerX : 1), centerY);
        }
        else if ((mask & 8) != 0)
        {
            hudIcons[4].draw(g, (mirrored ? centerX : 1), centerY);
        }
        else if ((mask & 4) != 0)
        {
            hudIcons[2].draw(g, (mirrored ? centerX : 1), centerY);
        }
    }

    /**
     * Opens menu 7 in demo mode and does nothing otherwise.
     */
    public final void consumeAnyKeyPlaceholder()
    {
        if (this.demoMode != 0)
        {
            GameMidlet.openMenu(7, true);
        }
    }

    /**
     * Returns the trimmed property, or null when it is absent, so callers can compare with equals
     * directly.
     */
    public static String getAppProperty2(String key)
    {
        String value;
        if ((value = ((MIDlet) GameCanvas.midlet).getAppProperty(key)) != null)
        {
            return value.trim();
        }
        return null;
    }

    public static void drawTitle(Graphics g)
    {
        g.setColor(16777215);
        // Style 2 uses the custom font when it is enabled. Anchor 65 is HCENTER plus BASELINE, so
        // the title is centred on x 64 with its baseline at y 126.
        drawText(g, GameScreen.plainFont, GameMidlet.getText(35), 2, 64, 126, 65);
    }

    /**
     * Ends a game session: it drops gameState first, unloads objects and each sprite listed in
     * configBytes, nulls the static GameScreen2 images and clears initialized. It then runs
     * garbage collection before reloading only the splash image and returning to menu 0.
     */
    public final void resetGame()
    {
        // Unload level-specific decompressed objects, maps, sprites & palettes
        gameState = null;

        showBusy();

        GameMidlet.unloadObjects();

        for (int i = 0; i < GameScreen2.configBytes.length; ++i)
        {
            GameMidlet.unloadSprite(GameScreen2.configBytes[i]);
        }

        GameScreen2.actorSprites = null;
        GameScreen2.characterSprites = null;
        GameScreen2.heroFrames = null;
        GameScreen2.heroBodyImage = null;
        GameScreen2.heroImage = null;
        GameScreen2.enemy = null;
        GameScreen2.xp = null;
        GameScreen2.brDivider = null;
        GameScreen2.brXpTile = null;
        GameScreen2.buttonSprites = null;
        GameScreen2.sceneShop = null;
        GameScreen2.layout = null;
        GameScreen2.sceneBoat = null;
        GameScreen2.sceneMid = null;
        GameScreen2.sceneRight = null;
        GameScreen2.sceneLeft = null;
        GameScreen2.sceneUp = null;

        GameScreen2.initialized = false;
        System.gc();

        // Load loading screen assets
        GameMidlet.openBundle("/res_0.pak");

        // Load loading screen image
        splashImage = new Sprite2("sp.png");

        GameMidlet.closeBundle(true);

        hideBusy();
        GameScreen.dispatch(3, 5);
        GameMidlet.openMenu(0, true);

    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * Style 0: no shadow, and always the given device font.
     */
    public static int drawText(Graphics g, Font font, String text, int x, int y, int anchor)
    {
        return drawText(g, font, text, 0, x, y, anchor);
    }

    /**
     * Returns the height the caller should advance by: the custom font height for styles 2 and 3
     * when the custom font is on, otherwise the font's baseline position. Anchors are resolved
     * here by offsetting x and y, and the string is then drawn with TOP|LEFT (20).
     */
    public static int drawText(Graphics g, Font font, String text, int starCount, int x, int y, int anchor)
    {
        if (GameScreen.customFont && (starCount == 2 || starCount == 3))
        {
            GameScreen2.drawUpperText(g, text, x, y, anchor);
            return GameMidlet.customFontHeight;
        }

        g.setFont(font);

        int b;

        b = font.getBaselinePosition();

        int horizontalOffset = 0;
        int verticalOffset = 0;

        if ((anchor & Graphics.HCENTER) != 0)
        {
            // HCENTER shifts left by half the width, so a 40-pixel string at x 64 starts at x 44.
            horizontalOffset = 0 - (font.stringWidth(text) >> 1);
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            horizontalOffset = 0 - font.stringWidth(text);
        }

        if ((anchor & Graphics.VCENTER) != 0)
        {
            // VCENTER centres on half the baseline position, not on the full font height.
            verticalOffset = 0 - (b >> 1);
        }
        else if ((anchor & Graphics.BASELINE) != 0)
        {
            verticalOffset = 0 - b;
        }

        // Styles 1 and 3 draw a shadow first
        if (starCount == 1 || starCount == 3)
        {
            int colorBeforeShadow = g.getColor();
            g.setColor(0);
            // The shadow is drawn in black one pixel right and down, and the caller's colour is
            // restored before the main pass.
            g.drawString(text, x + 1 + horizontalOffset, y + 1 + verticalOffset, 20);
            g.setColor(colorBeforeShadow);
        }

        // Draw text segment with default anchor
        g.drawString(text, x + horizontalOffset, y + verticalOffset, 20);

        return font.getBaselinePosition();
    }

    /**
     * Builds one line per outer pass. The inner loop grows the line one break point at a time
     * through findWrapBreak until the line would exceed maxWidth, reaches a newline or reaches the
     * end of the text. Lines are trimmed. text must be non-empty, because findWrapBreak reads
     * charAt at the start index.
     */
    public static String[] wrapText(String text, int maxWidth, Font font)
    {
        Vector lines = new Vector();
        int lineStart = 0;
        int textLength = text.length();
        String tentative = null;
        int end;

        do
        {
            end = lineStart;
            // Only the first newline at or after this line's start matters; it caps each break
            // point.
            int newline = text.indexOf('\n', end);

            do
            {
                int previous = end;
                String previousLine = tentative;

                end = findWrapBreak(text, end);

                if ((newline > -1) && (newline < end))
                {
                    end = newline;
                }

                tentative = text.substring(lineStart, end).trim();

                // If the first word alone is too wide, it is cut character by character. Otherwise
                // the line falls back to the previous break point and the word moves to the next
                // line.
                if (stringWidth(font, tentative) > maxWidth)
                {
                    if (previous == lineStart)
                    {
                        // A single word is too wide: cut it to fit
                        for (int sliceLen = tentative.length() - 1; sliceLen > 0; --sliceLen)
                        {
                            String trimmedPortion = tentative.substring(0, sliceLen);
                            if (stringWidth(font, trimmedPortion) <= maxWidth)
                            {
                                end = previous + sliceLen;
                                tentative = trimmedPortion;
                                break;
                            }
                        }
                    }
                    else
                    {
                        end = previous;
                        tentative = previousLine;
                    }

                    break;
                }

                if (end == newline)
                {
                    // Steps past the newline so it does not start the next line. A blank line
                    // between two newlines still yields an empty entry, as in "a\n\nb", which
                    // gives "a", "" and "b".
                    end++;
                    break;
                }
            }
            while (end < textLength);

            lines.addElement(tentative);
            lineStart = end;
        }
        while (end < textLength);

        String[] wrappedLines = new String[lines.size()];
        lines.copyInto(wrappedLines);

        return wrappedLines;
    }

    /**
     * A null font measures the upper-cased text with the custom font's widths.
     */
    public static int stringWidth(Font font, String text)
    {
        if (font == null)
        {
            return GameMidlet.getTextWidth(text.toUpperCase());
        }
        else
        {
            return font.stringWidth(text);
        }
    }

    /**
     * Returns the index just after the next space, or the text length if there is none, so the
     * space stays with the current line. A CJK character earlier in the word becomes a break point
     * of its own. Example: for "ab cd" from 0, the space is at 2, so 3 is returned.
     */
    private static int findWrapBreak(String text, int fromIndex)
    {
        if (isCjkChar(text.charAt(fromIndex)))
        {
            return 1 + fromIndex;
        }

        int spaceIndex;

        // Loops only while the space found is at index 0, that is, when the text starts with a
        // space and fromIndex is 0; the search then continues from 1.
        while ((spaceIndex = text.indexOf(' ', fromIndex)) == 0)
        {
            ++fromIndex;
        }

        spaceIndex = spaceIndex == -1 ? text.length() : spaceIndex + 1;

        // Starts at fromIndex + 1 because the first character was already checked. A CJK character
        // inside the word returns the break point before it.
        for (int i = fromIndex + 1; i < spaceIndex; ++i)
        {
            if (isCjkChar(text.charAt(i)))
            {
                return i;
            }
        }

        return spaceIndex;
    }

    /**
     * Covers the ranges 0x2E80 up to 0xAC00, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF, where wrapping
     * may break between any two characters.
     */
    private static boolean isCjkChar(int c)
    {
        return (c >= 0x2E80 && c < 0xAC00)
                || (c >= 0xF900 && c < 0xFB00)
                || (c >= 0xFF00 && c < 0xFFE0);
    }

    /**
     * The result carries the sign of nextInt, so it lies between -(range-1) and range-1. A range
     * of 0 returns 0 instead of dividing by zero.
     */
    public static int randomInt(int range)
    {
        if (range == 0)
            return 0;

        return random.nextInt() % range;
    }

    /**
     * Takes the absolute remainder, giving 0 to divisor-1 for a positive divisor; a zero divisor
     * throws ArithmeticException.
     */
    public static int randomNonNegative(int divisor)
    {
        return Math.abs(random.nextInt() % divisor);
    }

    public static boolean isKeyHeld(int i)
    {
        if ((keysHeld & i) != 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Any matching bit clears the whole pressed mask. After one check succeeds, later checks in
     * the same frame see no presses unless a new key arrives.
     */
    public static boolean consumeKeyPress(int i)
    {
        if ((keysPressed & i) != 0)
        {
            keysPressed = 0;
            return true;
        }

        return false;
    }

    private static boolean consumeAnyKey()
    {
        if (keysPressed != 0)
        {
            keysPressed = 0;
            return true;
        }

        return false;
    }

    public static void clearKeys()
    {
        keysPressed = keysHeld = 0;
    }

    private static void clearPressedKeys()
    {
        keysPressed = 0;
    }

    /**
     * Runs on the event thread. The mapped code is ORed into both masks and recorded for the cheat
     * sequence; if mapKeyCode fails, the key is dropped silently.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        // Map key to internal representation
        try
        {
            keyCode = mapKeyCode(keyCode);
            keysHeld |= keyCode;
            keysPressed |= keyCode;
            lastKey = keyCode;
        }
        catch (Exception ex)
        {
        }

    }

    /**
     * Forgets a key in both masks, so a held key does not count as pressed again until the next
     * keyPressed.
     */
    public static void releaseKey(int key)
    {
        keysHeld &= ~key;
        keysPressed &= ~key;
    }

    /**
     * Clears only the held bit; a press not yet consumed stays latched in keysPressed.
     */
    public final synchronized void keyReleased(int keyCode)
    {
        // Map key to internal representation
        try
        {
            keyCode = mapKeyCode(keyCode);
            keysHeld &= ~keyCode;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Runs one logic step in order: the pause check, the busy-screen timeout, then the cheat
     * sequence or cheat keys, and last the handler for the current screenState. Any exception is
     * swallowed, and frameCount is then not incremented.
     */
    private void updateFrame()
    {
        try
        {
            // If engine requested pause, then run pause handler
            if (paused && skipPause == false)
            {
                pauseGame();
            }

            skipPause = false;

            // If busy prompt is shown, remove it once pauseUntil passes
            if (busy && pauseUntil != -1)
            {
                if (System.currentTimeMillis() >= pauseUntil)
                {
                    this.retryPending = false;
                    pauseUntil = -1;
                    hideBusy();
                }

                // Keys are cleared on every frame while the deadline is pending, so input during
                // the wait is dropped.
                clearKeys();
            }

            if (screenState == 6 || screenState == 10)
            {
                // In the cheat menu each key bit toggles or applies one cheat. Because
                // consumeKeyPress clears all presses, only the first matching check in a frame
                // acts.
                if (cheatMenu)
                {
                    if (this.gameState != null)
                    {
                        boolean dayCheat = false;
                        if (consumeKeyPress(1))
                        {
                            // 86400000 ms is one day and 3600000 ms is one hour; timeReset is set
                            // whenever either offset is added.
                            this.gameState.timeOffset = this.gameState.timeOffset + 86400000;
                            dayCheat = true;
                        }
                        else if (consumeKeyPress(4))
                        {
                            this.gameState.timeOffset = this.gameState.timeOffset + 3600000;
                            dayCheat = true;
                        }
                        
                        if(dayCheat)
                        {
                            this.gameState.timeReset = true;
                        }

                        if (consumeKeyPress(512))
                        {
                            this.gameState.changeStock(57, 300, false, 0);
                        }
                    }

                    if (consumeKeyPress(32768))
                    {
                        questCheat = !questCheat;
                    }

                    if (consumeKeyPress(2048))
                    {
                        chooseCheat = !chooseCheat;
                    }

                    if (consumeKeyPress(256))
                    {
                        fastWalkCheat = !fastWalkCheat;
                    }

                    if (consumeKeyPress(16384))
                    {
                        cheatMenu = false;
                    }
                }
                else
                {
                    // A new key advances the match if it equals the next sequence entry. Any other
                    // key resets progress to 0 without counting itself as a new start. Matching
                    // all eight entries in order opens the cheat menu and clears the keys.
                    if (lastKey != -1)
                    {
                        if (lastKey == keySequence[cheatIndex])
                        {
                            ++cheatIndex;

                            if (cheatIndex >= keySequence.length)
                            {
                                cheatMenu = true;
                                cheatIndex = 0;
                                clearKeys();
                            }
                        }
                        else
                        {
                            cheatIndex = 0;
                        }

                        lastKey = -1;
                    }
                }
            }

            switch (screenState)
            {
                case 0:
                    initialize();
                    break;

                case 2:
                    handleIntroInput();
                    break;

                case 4:
                    // Paused: resume on any key
                    if (consumeAnyKey())
                    {
                        // Restores the state saved by pauseGame, forwards any smsResult and forces
                        // a redraw of the game view.
                        screenState = previousState;

                        if (smsResult != -1)
                        {
                            GameScreen.dispatch(3, smsResult);
                        }

                        GameScreen2.needsRedraw2 = true;
                    }
                    break;

                case 5:
                    updateSplash();
                    break;

                case 6:
                    GameMidlet.handleKeys();
                    break;

                case 10:
                    this.gameState.update();
                    break;

                default:
                    break;
            }

            ++frameCount;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The busy screen takes precedence over the cheat menu, which takes precedence over normal
     * state painting. Exceptions in the state painters are swallowed, as in updateFrame.
     */
    public final void paint(Graphics g)
    {
        if (busy)
        {
            fillBackground(g, 0);

            g.setColor(0xffffff);

            // Before any texts load, only a fixed ellipsis can be shown. After that the message is
            // text 23 if networkError is set, text 24 if retryPending is set, and text 22
            // otherwise.
            if (GameMidlet.texts == null)
            {
                drawText(g, GameScreen.plainFont, "...", 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            }
            else if (networkError)
            {
                drawText(g, GameScreen.plainFont, GameMidlet.getText(23), 2, 64, 64,
                         Graphics.HCENTER | Graphics.VCENTER);
            }
            else if (retryPending)
            {
                drawText(g, GameScreen.plainFont, GameMidlet.getText(24), 2, 64, 64,
                         Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                drawText(g, GameScreen.plainFont, GameMidlet.getText(22), 2, 64, 64,
                         Graphics.HCENTER | Graphics.VCENTER);
            }

            return;
        }

        if (cheatMenu)
        {
            fillBackground(g, 0);
            g.setColor(16777215);

            int cheatY = 1;
            boolean[] cheatObjects =
                    {
                        chooseCheat, fastWalkCheat, questCheat
                    };

            // Labels 1 and 2 get cheatObjects[i-1] appended. Without a game state the loop stops
            // after label 3, which hides the last three labels.
            for (int i = 0; i < cheatLabels.length; ++i)
            {
                drawText(g, GameScreen.boldFont, cheatLabels[i] + (i > 0 && i < 3
                                                ? "" + cheatObjects[i - 1] : ""), 0, 1,
                         cheatY, 20);

                // Rows advance by the plain font height plus 3, even though the labels use the
                // bold font.
                cheatY += GameScreen.fontHeightPlain + 3;
                if (i >= 3 && gameState == null)
                {
                    break;
                }
            }
            return;
        }

        try
        {
            switch (screenState)
            {
                case 1:
                    break;

                case 2:
                    paintIntro(g);
                    break;

                case 4:
                    fillBackground(g, 0);

                    g.setColor(16777215);

                    // Centres the block vertically. The minus binds more tightly than the shift,
                    // so 3 lines of height 12 start at (128 - 39) >> 1 = 44.
                    int y = 128 - textLines.length * ((GameScreen.customFont ? GameMidlet.customFontHeight : GameScreen.fontHeightPlain) + 1) >> 1;

                    for (int i = 0; i < textLines.length; ++i)
                    {
                        // Style 3 with anchor 17 (HCENTER|TOP) centres each line on x 64; each
                        // drawText return value plus 1 moves y down.
                        y += drawText(g, GameScreen.plainFont, textLines[i], 3, 64, y, 17) + 1;
                    }
                    break;

                case 5:
                    paintLoading(g);
                    break;

                case 6:
                    GameMidlet.paintMenu(g);
                    break;

                case 10:
                    gameState.paint(g);
                    break;

                default:
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Repaints synchronously, so the wait screen is on screen before the caller's long load
     * begins.
     */
    public static void showBusy()
    {
        // Set busy state
        busy = true;

        // Prevent pause on next cycle
        skipPause = true;

        // Display busy state
        repaintNow();
    }

    /**
     * Does not repaint; the next loop cycle repaints the normal screen.
     */
    public static void hideBusy()
    {
        // Set ready state
        busy = false;
    }

    private static void repaintNow()
    {
        // Repaint screen immediately
        instance.repaint();

        // Do not allow rendering thread to run until repaint complete
        instance.serviceRepaints();
    }

    public static void log(String message)
    {
        System.out.println(message);
    }

    /**
     * The loop thread body. It sets state 0 so that the first updateFrame runs initialize, then
     * alternates update and synchronous repaint until stopLoop clears running, and finally shuts
     * the midlet down.
     */
    public final void run()
    {
        long elapsed = 0L;

        running = true;

        screenState = 0;

        while (running)
        {
            elapsed = System.currentTimeMillis();

            try
            {
                if (pauseRequested)
                {
                    pauseGame();
                }

                if (!suspended)
                {
                    // Do game logic
                    updateFrame();

                    // Draw screen
                    repaintNow();
                }

                // A cycle that took under 35 ms sleeps out the rest of a 40 ms period: 12 ms of
                // work sleeps 28 ms. Slower cycles still sleep 5 ms to give other threads a turn.
                if ((elapsed = System.currentTimeMillis() - elapsed) < 35L)
                {
                    // 25 fps
                    Thread.sleep(40L - elapsed);
                }
                else
                {
                    Thread.sleep(5L);
                }
            }
            catch (Exception ex)
            {
            }
        }

        // After the loop ends, runCommand(1) runs before destroyApp and notifyDestroyed.
        GameScreen.runCommand(1);

        GameCanvas.midlet.destroyApp(true);
        ((MIDlet) GameCanvas.midlet).notifyDestroyed();
    }

    /**
     * Clears the request and the latched presses. If the game is already in state 4 it stops
     * there. Otherwise it calls runCommand(1) and, once texts exist, saves the current state and
     * switches to pause state 4; before texts load, the state is left unchanged.
     */
    private void pauseGame()
    {
        // Reset pause state
        pauseRequested = false;

        clearPressedKeys();
        
        if (screenState == 4)
        {
            return;
        }
        
        GameScreen.runCommand(1);

        // Change screen to pause mode if menu loaded
        if (GameMidlet.texts != null)
        {
            clearKeys();

            previousState = screenState;
            screenState = 4;
        }
    }

    /**
     * The loop finishes its current cycle, and run() then shuts the midlet down.
     */
    public static void stopLoop()
    {
        running = false;
    }

    /**
     * Multiplies two 8.8 fixed-point values, forming the product in long before the shift: 384 *
     * 512 (1.5 * 2.0) gives 196608 >> 8 = 768, which is 3.0.
     */
    public static int mulFixed(long a, long b)
    {
            return (int) ((a * b) >> 8);
    }

    public static int divFixed(long numerator, long denominator)
    {
            // For a zero denominator the numerator comes back unchanged, so it never divides.
            // Otherwise the numerator is scaled up by 8 bits first. Example: (768 << 8) / 512 =
            // 384, which is 3.0 / 2.0 = 1.5.
            return (int) ((denominator == 0 ? numerator : ((numerator << 8) / denominator)));
    }

    /**
     * Limits value to the range -a to a for a non-negative a: 300 with a = 256 gives 256, and -300
     * gives -256.
     */
    public static int clampMagnitude(int value, int a)
    {
            if (value < 0)
            {
                    return Math.max(value, -a);
            }
            else if (value > 0)
            {
                    return Math.min(value, a);
            }
            else
            {
                    return value;
            }
    }

    /**
     * Takes the square root of an 8.8 value with eight Newton steps, starting from (a + 1.0) / 2.
     * Example: for a = 1024 (4.0) the steps give 640, then (640 + 409) >> 1 = 524, then (524 +
     * 500) >> 1 = 512, which is 2.0, and the later steps stay at 512. For a = 0, the start value
     * of 128 halves to 0.
     */
    public static long fixedSqrt(long a)
    {
            long result = (a + 256) >> 1;

            for (int i = 0; i < 8; i++)
            {
                    result = (result + divFixed(a, result)) >> 1;
            }

            return result;
    }

    /**
     * Squared distance in 8.8: offsets of 2.0 (512) and 0 give 1024, which is 4.0; pass the result
     * to fixedSqrt to get the distance.
     */
    public static int fixedDistanceSq(long x1, long y1, long x2, long y2)
    {
            return (int) (mulFixed(x2 - x1, x2 - x1) + mulFixed(y2 - y1, y2 - y1));
    }

    /**
     * Remaps computeAngle's result as (450 - angle) mod 360: 0 becomes 90, 90 becomes 0 and 180
     * becomes 270. Results stay within 0 to 359 because computeAngle returns at most 354.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2)
    {
            return (450 - computeAngle(x1, y1, x2, y2)) % 360;
    }

    /**
     * Fills the table with an integer difference recurrence: each entry is sum2 / 57, sum1 is
     * reduced by that entry, and sum2 then gains sum1 / 57. The first entries are 0, 17 and 35,
     * and the values swing positive and then negative across the 360 degrees.
     */
    private static void buildSinTable()
    {
            sinTable = new short[360];

            int sum1 = 1024 * 57;

            int sum2 = 0;

            for (int degree = 0; degree < 360; degree++)
            {
                    int sinRad = sum2 / 57;
                    sinTable[degree] = (short) sinRad;
                    sum1 -= sinRad;
                    sum2 += sum1 / 57;
            }
    }

    /**
     * Adds 360 once to a negative input (-90 becomes 270), reduces it mod 360 and quarters the
     * entry, so it is valid for inputs from -360 upward.
     */
    public static int sin(int degrees)
    {
            if (degrees < 0)
            {
                    degrees = 360 + degrees;
            }

            degrees %= 360;
            return sinTable[degrees] >> 2;
    }

    public static int cos(int degrees)
    {
            if (degrees < 0)
            {
                    degrees = 360 + degrees;
            }

            // Reads the sine entry 90 degrees ahead, so cos(0) returns the same value as sin(90).
            degrees = (degrees + 90) % 360;
            return sinTable[degrees] >> 2;
    }

    /**
     * Offsets along an axis return 0, 90, 180 or 270 directly. Otherwise each magnitude's share of
     * absDx + absDy is scaled to 0..9 and used as row and column into arcTable, with the order
     * swapped and 90, 180 or 270 added depending on the signs. Example: dx -3 and dy 1 give iX 7
     * and iY 2, and entry 72 is returned with nothing added.
     */
    private static int computeAngle(int x1, int y1, int x2, int y2)
    {
            boolean rightHalf = true;
            boolean topHalf = true;

            int dx = x1 - x2;
            int dy = y1 - y2;

            if (dy < 0)
            {
                    topHalf = false;
            }

            if (dx < 0)
            {
                    rightHalf = false;
            }

            if (dx == 0)
            {
                    return dy >= 0 ? 0 : 180;
            }
            else if (dy == 0)
            {
                    return dx >= 0 ? 270 : 90;
            }

            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);

            // Both magnitudes are non-zero here, so each quotient is at most 9 and the index stays
            // within the 100 entries.
            int iX = (int) (10 * absDx / (absDx + absDy));
            int iY = (int) (10 * absDy / (absDx + absDy));

            if (!rightHalf && topHalf)
            {
                    return arcTable[iX * 10 + iY];
            }
            else if (!rightHalf && !topHalf)
            {
                    return arcTable[iY * 10 + iX] + 90;
            }
            else if (rightHalf && !topHalf)
            {
                    return arcTable[iX * 10 + iY] + 180;
            }
            else if (rightHalf && topHalf)
            {
                    return arcTable[iY * 10 + iX] + 270;
            }

            return -1;
    }

    /**
     * Maps any angle into 0..359: -370 becomes 350 through repeated additions, and 725 becomes 5
     * through the remainder.
     */
    public static int normalizeAngle(int angle)
    {
            if (angle < 0)
            {
                    while (angle < 0)
                    {
                        angle += 360;
                    }
            }
            else if (angle > 359)
            {
                    angle %= 360;
            }

            return angle;
    }

    /**
     * Returns a new array holding a's elements followed by b's; neither input is modified.
     */
    public static short[] concatShorts(short[] a, short[] b)
    {
            short[] outShorts = new short[a.length + b.length];
            System.arraycopy(a, 0, outShorts, 0, a.length);

            for (int i = 0; i < b.length; i++)
            {
                outShorts[a.length + i] = b[i];
            }

            return outShorts;
    }

    /**
     * Removes the inclusive range start..index. From a length-6 array with start 2 and index 3,
     * elements 0, 1, 4 and 5 remain in a 4-element array; start equal to index removes one
     * element.
     */
    public static short[] removeShortAt(short[] shorts, int start, int index)
    {
            short[] leftShorts = new short[start];
            System.arraycopy(shorts, 0, leftShorts, 0, leftShorts.length);
            short[] rightShorts = new short[Math.max(0, shorts.length - index - 1)];
            System.arraycopy(shorts, index + 1, rightShorts, 0, rightShorts.length);
            short[] outShorts = new short[shorts.length - (index - start) - 1];
            System.arraycopy(leftShorts, 0, outShorts, 0, leftShorts.length);
            System.arraycopy(rightShorts, 0, outShorts, leftShorts.length, rightShorts.length);
            return outShorts;
    }

    /**
     * Copies the half-open range from offset up to, but not including, endIndex.
     */
    public static short[] copyShortRange(short[] input, int offset, int endIndex)
    {
            short[] output = new short[endIndex - offset];
            System.arraycopy(input, offset, output, 0, output.length);
            return output;
    }

    /**
     * Each short element is sign-extended to int before the comparison, so negative values must be
     * passed as negative ints.
     */
    public static boolean containsShort(int value, short[] array)
    {
            for (int i = 0; i < array.length; ++i)
            {
                if (value == array[i])
                {
                    return true;
                }
            }

            return false;
    }

    public static boolean containsByte(int value, byte[] array)
    {
            for (int i = 0; i < array.length; ++i)
            {
                if (value == array[i])
                {
                    return true;
                }
            }

            return false;
    }

    public static int indexOfByte(int value, byte[] array)
    {
            for (int i = 0; i < array.length; ++i)
            {
                if (value == array[i])
                {
                    return i;
                }
            }

            return -1;
    }

    /**
     * pairs holds key, value, key, value and so on. The first matching key wins, and -1 means not
     * found, which cannot be told apart from a stored value of -1.
     */
    public static int lookupByte(byte[] pairs, int key)
    {
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (key == pairs[i])
            {
                return (int) pairs[i + 1];
            }
        }

        return -1;
    }

    /**
     * Uses the same pair layout with chars; char values are unsigned, so -1 can only mean a miss.
     */
    public static int lookupChar(char[] pairs, int key)
    {
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (key == pairs[i])
            {
                return pairs[i + 1];
            }
        }

        return -1;
    }

    /**
     * Searches the value slots and returns the key of the first match.
     */
    public static int reverseLookupByte(byte[] pairs, int value)
    {
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (value == pairs[i + 1])
            {
                return (int) pairs[i];
            }
        }

        return -1;
    }

    /**
     * The line height for a drawText call with the same font and style. Styles 2 and 3 with the
     * custom font use its height, and any font other than the plain or bold one gives 0.
     */
    public static int fontHeightFor(Font font, int c)
    {
        if (GameScreen.customFont && (c == 2 || c == 3))
        {
            return GameMidlet.customFontHeight;
        }

        if (font == GameScreen.plainFont)
        {
            return GameScreen.fontHeightPlain;
        }

        if (font == GameScreen.boldFont)
        {
            return GameScreen.fontHeightBold;
        }

        return 0;
    }

    /**
     * Scales d by the first scaleChars entry as a percentage, or returns it unchanged when that
     * entry is 'd'; the integer division truncates.
     */
    public static int toScaled(int d)
    {
        if (scaleChars[0] == 'd')
        {
            return d;
        }

        return scaleChars[0] * d / 100;
    }

    /**
     * The inverse of toScaled; because both conversions truncate, a round trip may not return the
     * exact starting value.
     */
    public static int toUnscaled(int d)
    {
        if (scaleChars[0] == 'd')
        {
            return d;
        }

        return 100 * d / scaleChars[0];
    }
}
