/*
 * Starts a new game from the main menu and checks the loaded level 8, its opening dialogue, the
 * tiles and the player in the draw list. It then leaves through the in-game menu's New game and
 * starts a second game. The two tests run in name order on one session: b_ begins on the map that
 * a_ left, with the dialogues closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game reaches the map; the in-game menu's New game returns to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @Test
    public void a_newGameShowsScriptZerosDialogueThenTheLevelWithThePlayer() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.choose(2);
        Emulator.waitFor("script 0's dialogue", () -> GameCanvas2.instance.stage != null && GameCanvas2.instance.stage.dialogLines != null);
        Renderer stage = GameCanvas2.instance.stage;
        assertEquals(8, stage.level);
        assertTrue(stage.dialogLines[0].length() > 0);
        Emulator.closeDialogs();
        assertNull(stage.dialogLines);
        assertNotNull(stage.tileImages[0]);
        boolean found = false;
        // drawHead links the painted sprites through head; the player must be one of them.
        for (Sprite s = stage.drawHead; s != null; s = s.head) {
            found |= s == stage.player;
        }
        assertTrue("the player is painted", found);
        assertTrue(stage.hasRodFlag() && stage.hasBaitFlag());
    }

    @Test
    public void b_inGameNewGameReturnsToTheTitleAndASecondGameStarts() throws Exception {
        // SOFT_LEFT in game opens the in-game menu 8 within state 6.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(6, GameCanvas2.state);
        assertEquals(8, MenuScreen.currentMenu);
        // choose(1) asks for confirmation in menu 1; UP then FIRE confirms, and the stage is
        // dropped to null before the title shows.
        Emulator.choose(1);
        assertEquals(1, MenuScreen.currentMenu);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title", () -> GameCanvas2.state == 6 && MenuScreen.currentMenu == 0 && !GameCanvas2.loading);
        assertNull(GameCanvas2.instance.stage);
        Emulator.choose(2);
        Emulator.waitFor("the second game", () -> GameCanvas2.state == 10 && GameCanvas2.instance.stage != null && GameCanvas2.instance.stage.level == 8 && !GameCanvas2.loading);
        // The second game must have its frame sprites 8 and 13 loaded again.
        assertNotNull(GameCanvas2.instance.stage.frameSprites[13]);
        assertNotNull(GameCanvas2.instance.stage.frameSprites[8]);
    }
}
