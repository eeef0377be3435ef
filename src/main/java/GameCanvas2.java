import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends MainCanvas implements Runnable, CommandListener {

	public static boolean pauseRequested;    // Pause 요청 플래그
	public static boolean running;           // 게임 루프가 실행 중인지
	public static boolean logicPaused;       // Logic Pause (논리 일시 중지) 상태
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;

	// Renderer (객체)
    public Renderer stage;

	// Display 객체
	public static Display display;

	// 허브 객체 (MainMidlet)
	public static MainMidlet midlet;

	public static GameCanvas2 instance;

	// Random 객체 (전역 난수 생성기)
    public static Random random = new Random();

    // 프레임 카운터
	public static int frameCount;
	private long startTime;

	// ---------- Image
	public static Sprite2[] buttonImages;
	public static Sprite2[] mainImages;
	public static Sprite2 splashImage;
    private Sprite2 backgroundImage;

	public static int state = -1;
	public static int savedState;

    public static boolean loading;

	private static short[] sinTable;
    // Arctangent lookup table for atan2 calculation (directional angle)
    private static final byte[] atanTable = new byte[] {
    	45,27,18,14,11,9,8,7,6,6,
    	63,45,34,27,22,18,16,14,13,11,
    	72,56,45,37,31,27,23,21,18,17,
    	76,63,53,45,39,34,30,27,24,22,
    	79,68,59,51,45,40,36,32,29,27,
    	81,72,63,56,50,45,41,37,34,31,
    	82,74,67,60,54,49,45,41,38,35,
    	83,76,69,63,58,53,49,45,42,39,
    	84,77,72,66,61,56,52,48,45,42,
    	84,79,73,68,63,59,55,51,48,45
    };

    // ---------- Pause screen text
	public static String[] helpLines;
    public static boolean mirrored;

    // ---------- Font height
	public static int lineHeight = MainCanvas.plainFontHeight;

    public static boolean savedGameExists;

    // ---------- Pending operation
	public static int currentTrack = -1;

    // ---------- Keys
	public static int keysHeld;
    public static int keysPressed;

	// ---------- Cheat code
	public static final int[] cheatCode = new int[] { 16384, 4, 8, 4, 4, 8, 8, 16384 };
    public static int cheatIndex;
    public static int lastKey;
	public static boolean cheatMenuOpen;
	public static boolean cheatToggle;

	// ---------- Cheat labels
	public static final String[] cheatLabels = { "CHEAT (# exits)", "0 quest complete: ", "2 skip day", "4 skip hour", "6 skip min", "8 skip sec" };

	// ---------- Skip next frame flag
    public static boolean skipNextFrame = false;

	// Loading screen messages
	public boolean connecting;
	public boolean finishing;
	public long timeoutAt = -1;

	// Loading progress
	public static boolean progressShown;
	public static int loadProgress;

	public GameCanvas2(MainMidlet midlet) {
        super();

        new Vector();

		this.midlet = midlet;

		instance = this;
		display = Display.getDisplay(midlet);

		display.setCurrent(this);

		// instance and display are set first because the thread's first frame (state 0 runs
		// initResources) calls repaintNow.
		new Thread(this).start(); // Thread 시작
	}

	private final void initResources() {
		beginLoading();

        ResourceArchive.openPak("/res_0.pak");

        mainImages = new Sprite2("ma.png").splitColumns(2);

        // Soft key images
        buttonImages = new Sprite2("tips.png").splitColumns(5);

	    // Set lineHeight
		lineHeight = MainCanvas.plainFontHeight;

        // Check Mirrored
		String mirroredAttr = midlet.getAppProperty("ms-skPos");
		// Only a trimmed value of exactly "1" mirrors the soft keys; a missing property leaves the
		// current value.
		if (mirroredAttr != null) { mirrored = mirroredAttr.trim().equals("1"); }

        RecordStorage.loadRecord(0);
		RecordStorage.saveRecord(0);

		ResourceArchive.closePak(true);

		loadAndStart();
	}

	public static final void setProgress(final int progress) {
		progressShown = true;
		loadProgress = progress;
		repaintNow();
	}

	public final void startLevel(final int level) {
		beginLoading();
		// The splash is dropped and collected before the Renderer allocates level data.
		splashImage = null;
		System.gc();
		stage = new Renderer(level);
		MenuScreen.enterMenu(8, true);
		state = 10;
        progressShown = false;
	}

	public final void beginSession() {
		beginLoading();
		initSinTable();

		// Load background
		ResourceArchive.openPak("/res_0.pak");
		backgroundImage = new Sprite2("br.png");
        splashImage = new Sprite2("sp.png");
		ResourceArchive.closePak(true);

		startTime = System.currentTimeMillis();

		clearKeys();
		endLoading();
		state = 5;
	}

    /**
     * Background Image 툴 NULL로 초기화
     */
    private final void clearBackground() { backgroundImage = null; }

	private final void updateSplash() {
		boolean skip = false;
		// Skips on key mask 64 or after 2000 ms from the startTime set in beginSession.
		if (consumePressed(64)) { skip = true; }
		else if (System.currentTimeMillis() - startTime > 2000) { skip = true; }
		if (skip) {
			clearBackground();
			MenuScreen.enterMenu(0, true);
			MainCanvas.playTrack(0);
		}
	}

    private final void paintSplash(final Graphics g) {
    	fillScreen(g, 0x000000);
    	// Centres on the fixed 128x160 screen. For example, a 100 px wide image is drawn at x =
    	// 14.
    	if (backgroundImage != null) { backgroundImage.draw(g, (128 - backgroundImage.width) >> 1, (160 - backgroundImage.height) >> 1); }
		paintSoftKeys(g, 8);
	}

	public static final void fillScreen(final Graphics g, final int color) {
		g.setColor(color);
		g.fillRect(0, 0, 128, 160);
	}

	private final void openTitle() {
		MenuScreen.showMenu(9, 1);
	}

	private final void loadAndStart() {
		loadLanguage();
		endLoading();
        openTitle();
	}

	private final void loadLanguage() {
		MainMidlet.loadTexts("/lang.dat");

		repaintNow();

		// text line init
		helpLines = wrapText(MainMidlet.getText(25), 118, MainCanvas.plainFont);

		// menu structure init
		MenuScreen.initMenus();
	}

	/**
	 * softKeys is a bit mask. Bit 1 draws image 1 on the right, or the left when mirrored. Bits
	 * 2, 8 and 4 choose one image for the other side, in that priority.
	 */
	public final void paintSoftKeys(final Graphics g, final int softKeys) {
		final int edge = 2;
		final int xLeft = 1;
		final int xRight = 128 - buttonImages[0].width - edge;
		final int y = 160 - buttonImages[0].height - 3;
		if ((softKeys & 1) != 0) buttonImages[1].draw(g, mirrored ? xLeft : xRight, y);
		if ((softKeys & 2) != 0) buttonImages[0].draw(g, mirrored ? xRight : xLeft, y);
		else if ((softKeys & 8) != 0) {
			buttonImages[4].draw(g, mirrored ? xRight : xLeft, y);
		} else if ((softKeys & 4) != 0) buttonImages[2].draw(g, mirrored ? xRight : xLeft, y);
	}

	/**
	 * Reset all
	 */
	public final void resetAll() {
		// The loading screen is shown and music stopped before the statics are nulled, so their
		// memory can be collected by System.gc before the splash is reloaded.
		beginLoading();

		Sprite.world = null;

		stage = null;

		Renderer.imgHudBar = null;
		Renderer.imgTileSel = null;
		Renderer.imgHudFrame = null;
		Renderer.imgMarkers = null;
		Renderer.imgToolbar = null;
		Renderer.imgToolIcons = null;
		Renderer.imgTimeIcons = null;
		Renderer.imgTiles = null;
        Renderer.imgArrow = null;
        Renderer.imgCursor = null;

		Sprite.typeInfo = null;
		Sprite.typeSize = null;
		Sprite.typeSpeed = null;
		Sprite.typeFrames = null;
		Sprite.typeOffset = null;
		Sprite.typeFlags = null;

		DataBlock.intCounts = null;
		DataBlock.intArrayCounts = null;
		DataBlock.longCounts = null;
		DataBlock.stringCounts = null;
		DataBlock.stringArrayCounts = null;
		DataBlock.boolCounts = null;

		Renderer.assetsLoaded = false;

		System.gc();
		ResourceArchive.openPak("/res_0.pak");
        splashImage = new Sprite2("sp.png");
		ResourceArchive.closePak(true);

        MainCanvas.playTrack(0);
		MenuScreen.enterMenu(0, true);
		endLoading();
	}

	public final void commandAction(final Command command, final Displayable displayable) { }

	public static final int drawText(final Graphics g, final Font font,
									 final String text, final int x, final int y, final int align) {
		return drawStringAligned(g, font, text, 0, x, y, align);
	}

	/**
	 * 문자열 그리기 (Align 지원, effect 1/3 은 그림자)
	 */
	public static final int drawStringAligned(final Graphics g, final Font font, final String text,
											   final int effect, final int x, final int y, final int align) {
		g.setFont(font);
		final int baseline = font.getBaselinePosition();
		int dx = 0, dy = 0;

		if ((align & Graphics.HCENTER) != 0) {
			dx -= font.stringWidth(text) >> 1;
		} else if ((align & Graphics.RIGHT) != 0) {
			dx -= font.stringWidth(text);
		}

		if ((align & Graphics.VCENTER) != 0) {
			dy -= baseline >> 1;
		}

		// Shadow
		if (effect == 1 || effect == 3) {
			final int color = g.getColor();
			g.setColor(0x000000);
			g.drawString(text, x + 1 + dx, y + 1 + dy, Graphics.TOP | Graphics.LEFT);
			g.setColor(color);
		}

		g.drawString(text, x + dx, y + dy, Graphics.TOP |Graphics.LEFT);

		return font.getBaselinePosition();
	}

	/**
	 * Splits the text into lines that fit maxWidth with the given font
	 */
	public static final String[] wrapText(final String source, final int maxWidth, final Font font) {
		final Vector lines = new Vector();
		String line = null;
		int offset = 0;
		final int length = source.length();
		int end;

		do {
			end = offset;
			final int lineStart = offset;
			final int newlineAt = source.indexOf('\n', offset);

			do {
				final int previousEnd = end;
				final String previousLine = line;
				end = findBreak(source, end);

				// A newline inside the next unit cuts the line there. The newline is skipped by
				// the end++ below, so "\n\n" yields an empty line.
				if (newlineAt > -1 && newlineAt < end) {
					end = newlineAt;
				}

				line = source.substring(lineStart, end).trim();
				final int width = stringWidth(font, line);

				if (width > maxWidth) {
					// A first unit that alone is too wide is cut to its longest prefix that fits.
					// If not even one char fits, the whole unit is kept as it is.
					if (previousEnd == lineStart) {
						// A single word is too wide: cut it
						for (int k = line.length() - 1; k > 0; --k) {
							final String prefix = line.substring(0, k);
							if (stringWidth(font, prefix) <= maxWidth) {
								end = previousEnd + k;
								line = prefix;
								break;
							}
						}
						break;
					}
					end = previousEnd;
					line = previousLine;
					break;
				}

				if (end == newlineAt) {
					end++;
					break;
				}
			} while (end < length);

			// Add line
			lines.addElement(line);

			offset = end;
		} while (end < length);

		final String[] result = new String[lines.size()];
		lines.copyInto(result);

		return result;
	}

	public static final int stringWidth(final Font font, final String text) { return font.stringWidth(text); }

	/**
	 * Returns the exclusive end of the next breakable unit from start. A wide char is a unit by
	 * itself. Otherwise the unit runs through the next space, or stops early at the first wide
	 * char after start. For "ab cd" from 0 the result is 3, giving "ab ".
	 */
	private static final int findBreak(final String text, final int start) {
		final char first = text.charAt(start);

		// CJK 문자는 어디서든 줄바꿈 가능
		if (isWideChar(first)) { return start + 1; }

		int space;
		int pos = start;
		// A space at index 0 is stepped over so the first unit is not empty. A space found at any
		// later position ends the unit.
		for (space = 0; (space = text.indexOf(' ', pos)) == 0; ++pos) { }

		int end = space;
		if (space == -1) { end = text.length(); } else { end++; }

		for (int i = pos + 1; i < end; i++) { if (isWideChar(text.charAt(i))) { return i; } }

		return end;
	}

	private static final boolean isWideChar(final int c) {
		// Chars in U+2E80..U+ABFF, U+F900..U+FAFF and U+FF00..U+FFDF may break anywhere. Hangul
		// syllables start at U+AC00, so they fall outside and break only at spaces.
		if ((c >= '\u2e80' && c < '\uac00') || (c >= '\uf900' && c < '\ufb00') || (c >= '\uff00' && c < '\uffe0')) { return true; }
		return false;
	}

	/**
	 * Returns a random value between -bound and bound (exclusive), or 0 if bound is 0.
	 */
	public static final int randomSigned(final int bound) {
		if (bound == 0) return 0;

		// Java's % keeps the dividend's sign, so results are negative as often as positive.
		return random.nextInt() % bound;
	}

    /**
     * Returns a random value between 0 (inclusive) and bound (exclusive).
     */
	public static final int randomNonNegative(final int bound) { return Math.abs(random.nextInt() % bound); }

	public static final boolean isKeyHeld(final int mask) { return (keysHeld & mask) != 0; }

	/**
	 * On a match it clears every pressed bit, not only mask, so other presses in the same frame
	 * are dropped.
	 */
	public static final boolean consumePressed(final int mask) {
		if ((keysPressed & mask) != 0) {
			keysPressed = 0;
			return true;
		}
		return false;
	}

	public static final boolean consumeAnyPressed() {
		if (keysPressed != 0) {
			keysPressed = 0;
			return true;
		}
		return false;
	}

	/**
	 * Clears both held and pressed key bits.
	 */
	public static final void clearKeys() { keysPressed = 0; keysHeld = 0; }

    public static final void clearPressed() { keysPressed = 0; }

	public final synchronized void keyPressed(final int keyCode) {
		try {
			final int mask = keyToMask(keyCode);

			keysHeld |= mask;
			keysPressed |= mask;

			// A direction press (masks 1, 2, 4, 8) cancels any held or pending bit 16.
			if (mask == 1 || mask == 2 || mask == 4 || mask == 8) { clearKeyBits(16); }

			lastKey = mask;
		} catch (final Exception ignored) { }
	}

	public static final void clearKeyBits(final int mask) {
		keysHeld &= ~mask;
		keysPressed &= ~mask;
	}

	/**
	 * Only the held bit is cleared; a pressed bit stays until consumed.
	 */
	public final synchronized void keyReleased(final int keyCode) {
		try {
			final int mask = keyToMask(keyCode);
			keysHeld &= ~mask;
		} catch (final Exception ignored) { }
	}

	private final void update() {
		try {
			if (resumeFromPause) {
				// skipNextFrame, set by beginLoading, suppresses this pause once. resumeFromPause
				// is cleared either way.
				if (!skipNextFrame) pauseGame();
				resumeFromPause = false;
			}

			skipNextFrame = false;

			// When the loading timeout passes, the loading screen ends without a caller. Keys are
			// cleared every loading frame so input queued during loading is dropped.
			if (loading && timeoutAt != -1) {
				if (System.currentTimeMillis() >= timeoutAt) {
					finishing = false;
					timeoutAt = -1;
					Renderer.needsRepaint = true;
					endLoading();
				}
				clearKeys();
			}

			// Cheat code
			if (state == 6 || state == 10) {
				if (cheatMenuOpen) {
					if (stage != null) {
						// skip day / hour / min / sec
						if (consumePressed(1)) { stage.timeOffset += 86400000; }
						else if (consumePressed(4)) { stage.timeOffset += 3600000; }
						else if (consumePressed(8)) { stage.timeOffset += 60000; }
						else if (consumePressed(2)) { stage.timeOffset += 1000; }
					}
					if (consumePressed(32768)) { cheatToggle = !cheatToggle; }
					if (consumePressed(16384)) { cheatMenuOpen = false; }
				} else if (lastKey != -1) {
					// A key that does not match resets progress to the start. That key is not
					// re-checked against the first entry.
					if (lastKey == cheatCode[cheatIndex]) {
						cheatIndex++;
						if (cheatIndex >= cheatCode.length) {
							cheatMenuOpen = true;
							cheatIndex = 0;
							clearKeys();
						}
					} else { cheatIndex = 0; }
					lastKey = -1;
				}
			}

			// main update
            switch (state) {
                case 0:
                    initResources();
                    break;
                case 4:
                    if (consumeAnyPressed()) {
                        state = savedState;
                        if (currentTrack != -1) { MainCanvas.ensureMusicPlaying(); }
                    }
                    break;
                case 5: updateSplash(); break;
                case 6: MenuScreen.update(); break;
                case 10:
                    // The reset runs on the game thread between frames, not from the requesting
                    // caller.
                    if (resetRequested) {
                        resetRequested = false;
                        resetAll();
                    } else { stage.update(); }
                    break;
            }
            frameCount++;
		} catch (Exception ignored) { }
    }

	public final void paint(final Graphics g) {
		if (loading) {
			fillScreen(g, 0x000000);
			g.setColor(0xffffff);
			// Before loadTexts runs, no message strings exist, so a fixed placeholder is shown.
			if (MainMidlet.texts == null) {
				drawText(g, MainCanvas.plainFont, "...", 64, 80, Graphics.HCENTER| Graphics.VCENTER);
				return;
			}
			String message;
			if (connecting) { message = MainMidlet.getText(23); }
			else if (finishing) { message = MainMidlet.getText(24);	}
			else if (progressShown) { message = MainMidlet.getText(22) + " (" + loadProgress + "%)"; }
			else { message = MainMidlet.getText(22); }
			drawStringAligned(g, MainCanvas.plainFont, message, 2, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		if (cheatMenuOpen) {
			fillScreen(g, 0x000000);
			g.setColor(0xffffff);
			int y = 1;
			for (int i = 0; i < cheatLabels.length; i++) {
				drawStringAligned(g, MainCanvas.boldFont, cheatLabels[i] + (i == 1 ? ("" + cheatToggle) : ""), 0, 1, y, Graphics.TOP| Graphics.LEFT);
				y += MainCanvas.plainFontHeight + 3;
				// Without a stage only the title and the toggle line are drawn.
				if (i >= 1 && stage == null) { return; }
			}
		} else {
            switch (state) {
                case 5: paintSplash(g); break;
                case 6:
                    Renderer.needsRepaint = true;
                    MenuScreen.paint(g);
                    break;
                case 10: stage.paint(g); break;
                case 4:
                    fillScreen(g, 0x000000);
                    g.setColor(0xffffff);
                    // Centres the help block vertically. For example, 5 lines at font height 12
                    // start at (160 - 65) >> 1 = 47.
                    int y = (160 - helpLines.length * (MainCanvas.plainFontHeight + 1)) >> 1;
                    for (int i = 0; i < helpLines.length; i++) {
                        y += drawStringAligned(g, MainCanvas.plainFont, helpLines[i], 3, 64, y, Graphics.TOP | Graphics.HCENTER) + 1;
                    }
                    break;
            }
		}
	}

	/**
	 * repaintNow paints synchronously, so the loading screen is visible before the blocking work
	 * that follows on this thread.
	 */
	public static final void beginLoading() {
		MainCanvas.stopMusic();
        loading = true;
		skipNextFrame = true;
        repaintNow();
	}

	public static final void endLoading() {
        loading = false;
		MainCanvas.ensureMusicPlaying();
	}

	/**
	 * Requires instance, which the constructor sets before starting the thread.
	 */
	public static final void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	public static final void log(final String message) { System.out.println(message); }

	public final void run() {

        long frameStart;
        long frameElapsed;

        running = true;
        state = 0;

		// main loop (전체 게임 루프)
		while (running) {
            // Start Frame
			frameStart = System.currentTimeMillis();
			try {
                // Pause game
				if (pauseRequested) { pauseGame(); }

                // if running, update game
				if (!logicPaused) { update(); repaintNow(); }

                // Time spent on this frame
				frameElapsed = System.currentTimeMillis() - frameStart;

                // (55ms 미만 안으로) Delay the process (60ms per frame)
				if (frameElapsed < 55) { Thread.sleep(60 - frameElapsed); }
				else { Thread.sleep(5); }

			} catch (final Exception ignored) { }
		}

		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	private final void pauseGame() {
		pauseRequested = false;
		clearPressed();

		// Pausing needs the texts loaded, because the pause screen draws helpLines from
		// loadLanguage. Re-entering while already in state 4 would overwrite savedState with 4.
		if (state != 4 && MainMidlet.texts != null) {
			clearKeys();
			savedState = state;
			state = 4;
		}
	}

	public final void quit() {
		running = false;
	}

    /**
     * Fixed-point (8 bit fraction) multiply: (a * b) >> 8
     */
	public static final int fixedMul(final long a, final long b) { return (int) (a * b >> 8); }

    /**
     * Fixed-point (8 bit fraction) divide: (a << 8) / b, or a if b is 0
     */
	public static final int fixedDiv(final long a, final long b) {
		// b = 0 returns a unchanged, which avoids division by zero. For example,
		// fixedDiv(768, 512) = 384 (3.0 / 2.0 = 1.5).
		return (int) (b == 0 ? a : (a << 8) / b);
	}

	/**
	 * Clamps a value to the range [-limit, limit]. <br>
	 *
	 * @param value
	 * 		The value to clamp.
	 * @param limit
	 * 		The maximum absolute value.
	 * @return The clamped value.
	 */
	public static final int clamp(final int value, final int limit) {
		// limit is assumed non-negative.
		if (value < 0) {
			return Math.max(value, -limit);
		}

		if (value > 0) {
			return Math.min(value, limit);
		}

		return value;
	}

	/**
	 * Returns the fixed-point square root of the given fixed-point value.
	 *
	 * @param value
	 * 		The value to compute the square root of.
	 * @return The fixed-point square root.
	 */
	public static final long fixedSqrt(final long value) {
		// Newton iteration in 8.8 fixed point, starting from (value + 1.0) / 2. For 1024 (4.0) the
		// estimates are 640, 524, then approach 512 (2.0). For 0 the estimate halves from 128 down
		// to 0 within the 8 steps.
		long result = (value + 0x100) >> 1;
		long quotient;
		for (int i = 0; i < 8; i++) {
			quotient = fixedDiv(value, result);
			result = (result + quotient) >> 1;
		}
		return result;
	}

	/**
	 * Computes the squared distance between two points in fixed-point coordinates.
	 *
	 * @param x1
	 * 		The x-coordinate of the first point.
	 * @param y1
	 * 		The y-coordinate of the first point.
	 * @param x2
	 * 		The x-coordinate of the second point.
	 * @param y2
	 * 		The y-coordinate of the second point.
	 * @return The squared distance between the two points.
	 */
	public static final int distanceSquared(final long x1, final long y1, final long x2, final long y2) {
		return (int) (fixedMul(x2 - x1, x2 - x1) + fixedMul(y2 - y1, y2 - y1));
	}

	public static final int directionDeg(final int x1, final int y1, final int x2, final int y2) {
		// Mirrors atan2Deg's clockwise-from-up angle into counter-clockwise-from-right. For
		// example, 0 becomes 90 and 90 becomes 0.
		return (360 + 90 - atan2Deg(x1, y1, x2, y2)) % 360;
	}

    /**
     * Builds the sine table (scaled by 1024) with an incremental rotation.
     */
	private final void initSinTable() {
		sinTable = new short[360];
		int cosineTimes57 = 1024 * 57;
		int sineTimes57 = 0;
		for (int angle = 0; angle < 360; angle++) {
			int sine = sineTimes57 / 57;
			sinTable[angle] = (short) sine;
			cosineTimes57 -= sine;
			sineTimes57 += cosineTimes57 / 57;
		}
	}

	/**
	 * @param angle
	 * 		The angle in degrees.
	 * @return The sine of the given angle.
	 */
	public static final int sinOf(int angle) {
		// A single +360 only covers angles down to -360. Smaller angles leave a negative index and
		// throw.
		if (angle < 0) {
			angle += 360;
		}
		angle %= 360;
		// The >>2 turns the table's 1024 scale into the 8-bit fixed point used by fixedMul.
		return sinTable[angle] >> 2;
	}

	/**
	 * Returns the cosine of an angle, specified in degrees.
	 *
	 * @param angle
	 * 		The angle, in degrees.
	 * @return The cosine of the given angle.
	 */
	public static final int cosOf(int angle) {
		if (angle < 0) {
			angle += 360;
		}
		// Cosine is read as sine shifted by 90 degrees. The same lower bound of -360 applies.
		angle = (angle + 90) % 360;
		return sinTable[angle] >> 2;
	}

	/**
	 * Calculates the directional angle of two points.
	 *
	 * @param x1
	 * 		The x-coordinate of the first point.
	 * @param y1
	 * 		The y-coordinate of the first point.
	 * @param x2
	 * 		The x-coordinate of the second point.
	 * @param y2
	 * 		The y-coordinate of the second point.
	 * @return The angle from the first point to the second point, with 0=up, 90=right, 180=down, 270=left.
	 */
	public static final int atan2Deg(final int x1, final int y1, final int x2, final int y2) {
		boolean y2Bottom = true;
        boolean x2Right = true;
        final int dx = x1 - x2;
		final int dy = y1 - y2;

        if (dy < 0) { y2Bottom = false; }
        if (dx < 0) { x2Right = false; }

		// Axis-aligned cases return early, which also keeps absXY from being zero below. Identical
		// points return 0.
		if (dx == 0) {
			if (dy >= 0) {
				return 0;
			}

			return 180;
		}

		if (dy == 0) {
			if (dx >= 0) {
				return 270;
			}

			return 90;
		}

		// Both ratios are 0..9 and sum to at most 10, so every index stays within the 100 entries.
		// For example, (0,0) to (3,-1) gives dx=-3, dy=1, absXY=4, ratioX=7, ratioY=2, which is
		// index 72 in the first branch.
		final int absDx = Math.abs(dx);
		final int absDy = Math.abs(dy);
        final int absXY = absDx + absDy;
        final int ratioX = absDx * 10 / absXY;
        final int ratioY = absDy * 10 / absXY;

		if(!x2Right && y2Bottom) { return atanTable[ratioX * 10 + ratioY]; }
        else if (!x2Right && !y2Bottom) { return 90 + atanTable[ratioY * 10 + ratioX]; }
        else if (x2Right && !y2Bottom) { return 180 + atanTable[ratioX * 10 + ratioY]; }
        else if (x2Right && y2Bottom) { return 270 + atanTable[ratioY * 10 + ratioX]; }
        else { return -1; }
	}

	/**
	 * Corrects the given angle into the range 0-359.
	 *
	 * @param angle
	 * 		The angle in degrees.
	 * @return The normalized angle.
	 */
	public static final int normalizeAngle(int angle) {
		if (angle < 0) {
			while (angle < 0) {
				angle += 360;
			}

			return angle;
		}

		if (angle > 359) {
			return angle % 360;
		}

		return angle;
	}

	/**
	 * Concatenates two arrays of short elements.
	 *
	 * @param first
	 * 		The first array.
	 * @param second
	 * 		The second array.
	 * @return The new array containing all elements of the first array followed by all elements
	 *         of the second array.
	 */
	public static final short[] concatShorts(final short[] first, final short[] second) {
		final short[] result = new short[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);

		for (int i = 0; i < second.length; ++i) {
			result[first.length + i] = second[i];
		}

		return result;
	}

	/**
	 * Removes a range of elements from an array of short elements.
	 *
	 * @param array
	 * 		The array to modify.
	 * @param from
	 * 		The start index of the range.
	 * @param to
	 * 		The end index of the range, inclusive.
	 * @return The new array originating from the given array without the elements between from and
	 *         to.
	 */
	public static final short[] removeRange(final short[] array, final int from, final int to) {
		short[] front = new short[from];
		System.arraycopy(array, 0, front, 0, front.length);
		short[] end = new short[Math.max(0, array.length - to - 1)];
		System.arraycopy(array, to + 1, end, 0, end.length);
		// to is inclusive. For example, length 6 with from=1 and to=2 gives length 3.
		short[] result = new short[array.length - (to - from) - 1];
		System.arraycopy(front, 0, result, 0, front.length);
		System.arraycopy(end, 0, result, front.length, end.length);
		return result;
	}

	/**
	 * Returns a subrange of the given array.
	 *
	 * @param array
	 * 		The array to copy.
	 * @param from
	 * 		The beginning index, inclusive.
	 * @param to
	 * 		The ending index, exclusive.
	 * @return The subarray originating from the given array.
	 */
	public static final short[] subShorts(final short[] array, final int from, final int to) {
		final short[] result = new short[to - from];
		System.arraycopy(array, from, result, 0, result.length);
		return result;
	}

	/**
	 * Checks whether a short array contains a specific element.
	 *
	 * @param element
	 * 		The element to search for in the array.
	 * @param array
	 * 		The array to search.
	 * @return <code>true</code> if the array contains the specified element, otherwise
	 *         <code>false</code>.
	 */
	public static final boolean containsShort(final int element, final short[] array) {
		for (int i = 0; i < array.length; i++) {
			if (element == array[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether a byte array contains a specific element.
	 *
	 * @param element
	 * 		The element to search for in the array.
	 * @param array
	 * 		The array to search.
	 * @return <code>true</code> if the array contains the specified element, otherwise
	 *         <code>false</code>.
	 */
	public static final boolean containsByte(final int element, final byte[] array) {
		for (int i = 0; i < array.length; i++) {
			if (element == array[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks up an integer value in a one-dimensional table.
	 *
	 * @param table
	 * 		The table containing key/value pairs.
	 * @param key
	 * 		The key of the value to look up in the table.
	 * @return The value associated with the given key in the table, <code>-1</code> if the key
	 *         could not be found.
	 */
	public static final int lookupByte(final byte[] table, final int key) {
		// Keys sit at even indices and values at the following odd index. An odd-length table
		// throws when its last key matches.
		for (int i = 0; i < table.length; i += 2) {
			if (key == table[i]) {
				return table[i + 1];
			}
		}

		return -1;
	}

	/**
	 * Looks up an integer value in a one-dimensional table.
	 *
	 * @param table
	 * 		The table containing key/value pairs.
	 * @param key
	 * 		The key of the value to look up in the table.
	 * @return The value associated with the given key in the table, <code>-1</code> if the key
	 *         could not be found.
	 */
	public static final int lookupChar(final char[] table, final int key) {
		for (int i = 0; i < table.length; i += 2) {
			if (key == table[i]) {
				return table[i + 1];
			}
		}

		return -1;
	}

	/**
	 * Looks up an integer key in a one-dimensional table.
	 *
	 * @param table
	 * 		The table containing key/value pairs.
	 * @param value
	 * 		The value of the key to look up in the table.
	 * @return The first key associated with the given value occurring in the table,
	 *         <code>-1</code> if the key could not be found.
	 */
	public static final int reverseLookupByte(final byte[] table, final int value) {
		for (int i = 0; i < table.length; i += 2) {
			// An odd-length table throws on table[i + 1] once the scan reaches the last element.
			if (value == table[i + 1]) {
				return table[i];
			}
		}

		return -1;
	}

	/**
	 * Maps the plain and bold fonts to their line height.
	 *
	 * @param font
	 * 		The font to return the line height of.
	 * @param unused
	 * 		Not used.
	 * @return The plain font height for the plain font, the bold font height for the bold font
	 *         and <code>0</code> in all other cases.
	 */
	public static final int fontHeight(final Font font, final int unused) {
		// Fonts are matched by identity, so an equal but distinct Font returns 0.
		if (font == MainCanvas.plainFont) {
			return MainCanvas.plainFontHeight;
		}

		if (font == MainCanvas.boldFont) {
			return MainCanvas.boldFontHeight;
		}

		return 0;
	}

	/**
	 * Converts a value from logical coordinates to device coordinates.
	 *
	 * @param value
	 * 		The value to convert.
	 * @return The value in device coordinates.
	 * @see #fromDevice(int)
	 */
	public static final int toDevice(final int value) {
		if (scaleTable[0] == 'd') {
			return value;
		}

		// Integer division truncates toward zero.
		return scaleTable[0] * value / 100;
	}

	/**
	 * Converts a value from device coordinates to logical coordinates.
	 *
	 * @param value
	 * 		The value to convert.
	 * @return The value in logical coordinates.
	 * @see #toDevice(int)
	 */
	public static final int fromDevice(final int value) {
		if (scaleTable[0] == 'd') {
			return value;
		}

		return 100 * value / scaleTable[0];
	}

	private boolean resumeFromPause;

	// Scale in percent at index 0 ('d' = 100: unscaled)
	public static final char[] scaleTable = { 'C', 'd', '\u0086' };

	public static boolean resetRequested;

}
