import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The program's start. MainMidlet in the headless device reaches the music prompt. */
public class StartTest {
    @Test
    public void startsOnTheMusicPromptWithTheCursorOnNo() throws Exception {
        Emulator.start();
        assertEquals(MainMidlet.getText(16), MenuScreen.menuTitles[9]);
        assertEquals(MainMidlet.getText(19), MenuScreen.menuItems[9][MenuScreen.selectedItems[9]]);
        Emulator.press(Emulator.UP);
        assertEquals(0, MenuScreen.selectedItems[9]);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, MenuScreen.selectedItems[9]);
    }
}
