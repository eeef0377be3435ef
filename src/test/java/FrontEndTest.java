/*
 * Drives the front end of one running MIDlet through its menus with key presses and checks the
 * static state of GameCanvas2 and MenuScreen after each step. Emulator.start runs once for the
 * class, so each test begins on the screen the previous one left. NAME_ASCENDING ordering makes
 * the letter prefixes a_ to h_ the run order. Most tests end back on the main menu (currentMenu
 * 0), so the next one can pick an entry with Emulator.choose. The last test ends the MIDlet and
 * then reads the settings record back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front-end jobs, played with the keys on the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    @BeforeClass
    public static void start() throws Exception {
        // Starting once here rather than per test is why the tests share one session and depend on
        // their order.
        Emulator.start();
    }

    @Test
    public void a_musicPromptYesShowsTheSplashThenTheMainMenuWithTheTitleTrack() throws Exception {
        // The prompt's cursor starts on the second entry (see StartTest), so UP moves it to the
        // first before FIRE selects it.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas2.musicEnabled);
        // waitFor polls until the condition holds, since the state changes some time after the key
        // rather than within the press.
        Emulator.waitFor("splash", () -> GameCanvas2.state == 5);
        assertNotNull(GameCanvas2.splashImage);
        Emulator.waitFor("main menu after 2 s", () -> GameCanvas2.state == 6 && MenuScreen.currentMenu == 0);
        assertEquals(0, GameCanvas2.currentTrack);
        // The first main-menu entry is text 2 with no save; SaveTest sees text 4 in the same place
        // once a save exists.
        assertEquals(MainMidlet.getText(2), MenuScreen.menuItems[0][0]);
    }

    @Test
    public void b_mainMenuWrapsAround() throws Exception {
        // UP from entry 0 wraps to the last entry, and DOWN from the last wraps back to 0.
        Emulator.press(Emulator.UP);
        assertEquals(MenuScreen.menuItems[0].length - 1, MenuScreen.selectedItems[0]);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, MenuScreen.selectedItems[0]);
    }

    @Test
    public void c_optionsFlipMusicAndSound() throws Exception {
        // choose(5) lands on menu 10, whose entry 0 toggles music and entry 1 toggles sound.
        Emulator.choose(5);
        assertEquals(10, MenuScreen.currentMenu);
        Emulator.press(Emulator.FIRE);
        assertFalse(GameCanvas2.musicEnabled);
        // With music off, entry 0 carries text 10.
        assertEquals(MainMidlet.getText(10), MenuScreen.menuItems[10][0]);
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas2.musicEnabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse(GameCanvas2.soundEnabled);
        // SOFT_LEFT toggles the selected option just as FIRE does, so sound comes back on.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(GameCanvas2.soundEnabled);
        assertEquals(MainMidlet.getText(11), MenuScreen.menuItems[10][1]);
        Emulator.press(Emulator.FIRE);
        assertFalse(GameCanvas2.soundEnabled);
        // Sound is left off here, and h_ relies on that when it reads record 0.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentMenu);
    }

    @Test
    public void d_helpFillsTheKeyNamesAndGoesBack() throws Exception {
        // choose(7) opens the help text in menu 12, the same info menu that About uses.
        Emulator.choose(7);
        assertEquals(12, MenuScreen.currentMenu);
        String text = Emulator.infoText();
        // The key names must be filled in: text 28 followed by /2 must appear, and no %U may be
        // left in the text.
        assertTrue(text, text.indexOf(MainMidlet.getText(28) + "/2") >= 0);
        assertTrue(text.indexOf("%U") < 0);
        // More than five lines make the text scroll, so DOWN moves firstVisible from 0 to 1.
        assertTrue(MenuScreen.menuItems[12].length > 5);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, MenuScreen.firstVisible);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentMenu);
    }

    @Test
    public void e_aboutShowsTheVersion() throws Exception {
        Emulator.choose(6);
        assertEquals(MainMidlet.getText(6), MenuScreen.menuTitles[12]);
        assertTrue(Emulator.infoText().indexOf("1.0.0") >= 0);
        // With fewer than five lines nothing scrolls, so DOWN leaves the selection at 0 and FIRE
        // stays on menu 12.
        assertTrue(MenuScreen.menuItems[12].length < 5);
        Emulator.press(Emulator.DOWN);
        assertEquals("a short text stays at its top line", 0, MenuScreen.selectedItems[12]);
        Emulator.press(Emulator.FIRE);
        assertEquals(12, MenuScreen.currentMenu);
        // SOFT_RIGHT returns to the main menu for the next test.
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void f_pauseShowsTheTextAndAnyKeyResumes() throws Exception {
        // hideNotify followed by showNotify must bring up the pause screen, state 4.
        GameCanvas2.instance.hideNotify();
        GameCanvas2.instance.showNotify();
        Emulator.waitFor("pause screen", () -> GameCanvas2.state == 4);
        // STAR serves as any key; it must return to state 6 on the main menu.
        Emulator.press(Emulator.STAR);
        assertEquals(6, GameCanvas2.state);
        assertEquals(0, MenuScreen.currentMenu);
    }

    @Test
    public void g_cheatCodeOpensTheCheatScreen() throws Exception {
        // cheatCode enters the key sequence that opens the cheat screen; ZERO flips cheatToggle
        // each press and HASH closes the screen.
        Emulator.cheatCode();
        assertTrue(GameCanvas2.cheatMenuOpen);
        Emulator.press(Emulator.ZERO);
        assertTrue(GameCanvas2.cheatToggle);
        Emulator.press(Emulator.ZERO);
        assertFalse(GameCanvas2.cheatToggle);
        Emulator.press(Emulator.HASH);
        assertFalse(GameCanvas2.cheatMenuOpen);
    }

    @Test
    public void h_exitNoReturnsAndYesEndsTheMidlet() throws Exception {
        // choose(8) opens the exit prompt, menu 4; its cursor starts on the entry that FIRE takes
        // back to menu 0, and UP then FIRE ends the MIDlet.
        Emulator.choose(8);
        assertEquals(4, MenuScreen.currentMenu);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, MenuScreen.currentMenu);
        Emulator.choose(8);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> !GameCanvas2.running);
        // destroyApp kept the settings in record 0 for the next start.
        Thread.sleep(500);
        // Setting sound on first means only the load can turn it off; c_ left it off, so record 0
        // must hold that.
        GameCanvas2.soundEnabled = true;
        RecordStorage.loadRecord(0);
        assertFalse(GameCanvas2.soundEnabled);
    }
}
