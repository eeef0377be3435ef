import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Test helper: starts MainMidlet once per test JVM in MicroEmulator's headless device (record
 * store in memory, MIDlet classes from the class path so the tests see the game's statics) and
 * plays it with key codes as the device would send them.
 */
public final class Emulator {
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, HASH = 35, ZERO = 48;

    public interface Condition {
        boolean holds();
    }

    private static boolean started;

    /** Starts the MIDlet with the given extra JAD lines (e.g. "ms-skPos: 1"), once. */
    public static synchronized void start(String... jadLines) throws Exception {
        if (started) {
            return;
        }
        started = true;
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,MainMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Developer\nMIDlet-Version: 1.0.0\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        Headless.main(new String[] { "--appclassloader", "system", "MainMidlet", "--propertiesjad", jad.getAbsolutePath() });
        waitFor("music prompt", new Condition() {
            public boolean holds() {
                return GameCanvas2.state == 6 && MenuScreen.currentMenu == 9;
            }
        });
    }

    public static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, leaving the game a few frames to react. */
    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 130);
    }

    public static void hold(int keyCode, int millis) throws InterruptedException {
        GameCanvas2.instance.keyPressed(keyCode);
        Thread.sleep(millis);
        GameCanvas2.instance.keyReleased(keyCode);
        frames(2);
    }

    public static void frames(int count) throws InterruptedException {
        final int end = GameCanvas2.frameCount + count;
        waitFor(count + " frames", new Condition() {
            public boolean holds() {
                return GameCanvas2.frameCount >= end || !GameCanvas2.running;
            }
        });
    }

    /** Answers the music prompt, skips the splash and waits for the main menu. */
    public static void toMainMenu(boolean music) throws Exception {
        if (!music) {
            press(FIRE);
        } else {
            press(UP);
            press(FIRE);
        }
        waitFor("main menu", new Condition() {
            public boolean holds() {
                return GameCanvas2.state == 6 && MenuScreen.currentMenu == 0 && !GameCanvas2.loading;
            }
        });
    }

    /** From the music prompt: starts a new game and pages through script 0's dialogue. */
    public static Renderer newGame() throws Exception {
        toMainMenu(false);
        choose(2);
        waitFor("the new game's level", new Condition() {
            public boolean holds() {
                return GameCanvas2.state == 10 && !GameCanvas2.loading && GameCanvas2.instance.stage != null && GameCanvas2.instance.stage.level >= 0;
            }
        });
        closeDialogs();
        return GameCanvas2.instance.stage;
    }

    /**
     * Pages every open or queued dialogue away with one fire press each, waiting a frame while no
     * dialogue is open: a press without one would reach the world once the tasks end.
     */
    public static void closeDialogs() throws Exception {
        final Renderer stage = GameCanvas2.instance.stage;
        final long end = System.currentTimeMillis() + 20000;
        for (int i = 0; i < 40 && System.currentTimeMillis() < end && (stage.dialogLines != null || stage.activeTask != null || stage.taskQueue.size() > 0); ) {
            if (stage.dialogLines != null) {
                press(FIRE);
                i++;
            } else {
                frames(1);
            }
        }
    }

    /** Keys in the cheat code: # 4 6 4 4 6 6 #. */
    public static void cheatCode() throws InterruptedException {
        int[] code = { HASH, LEFT, RIGHT, LEFT, LEFT, RIGHT, RIGHT, HASH };
        for (int key : code) {
            press(key);
        }
    }

    /** The lines of the open info menu (help, about) as one text. */
    public static String infoText() {
        StringBuffer text = new StringBuffer();
        for (String line : MenuScreen.menuItems[12]) {
            text.append(line).append(' ');
        }
        return text.toString();
    }

    /** Moves the main menu's cursor to the item with the given text id and selects it. */
    public static void choose(int textId) throws InterruptedException {
        String label = MainMidlet.getText(textId);
        for (int i = 0; i < 12 && !label.equals(MenuScreen.menuItems[MenuScreen.currentMenu][MenuScreen.selectedItems[MenuScreen.currentMenu]]); i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
