/*
 * Starts the MIDlet with the ms-skPos: 1 attribute and checks that the soft keys swap. SOFT_RIGHT
 * maps to mask 64, the left label is text 34, and SOFT_RIGHT alone confirms the music prompt and
 * reaches the splash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With ms-skPos: 1 in the JAD the soft keys swap. */
public class MirrorTest {
    @Test
    public void theRightSoftKeySelectsAndTheLeftGoesBack() throws Exception {
        Emulator.start("ms-skPos: 1");
        assertTrue(GameCanvas2.mirrored);
        assertEquals(64, GameCanvas2.instance.keyToMask(Emulator.SOFT_RIGHT));
        assertEquals(MainMidlet.getText(34), MainCanvas.getLeftSoftLabel());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the splash", () -> GameCanvas2.state == 5);
    }
}
