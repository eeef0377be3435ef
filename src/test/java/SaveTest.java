/*
 * Saves a game in progress, reads the record store back, continues the save from the main menu and
 * starts a new game over it. It then round-trips a SceneNode with arrays longer than 127. Tests a_
 * to e_ share one session and run in name order. a_ changes the inventory, a discovered fish, a
 * tile, a stored pickup and the sound setting, and d_ expects each of those back. f_ makes no
 * Emulator call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save from the in-game menu, continue from the main menu, new game over a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * The position of the slot 1 NPC at save time, which d_ compares after continuing.
     */
    static int npcX, npcY;

    /**
     * Picks entry 1 of the in-game menu, confirms with UP then FIRE, and waits for the title with
     * loading stopped.
     */
    static void toTitle() throws Exception {
        Emulator.choose(1);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title", () -> GameCanvas2.state == 6 && MenuScreen.currentMenu == 0 && !GameCanvas2.loading);
    }

    @Test
    public void a_firstSaveShowsSavingForTwoSecondsThenTheInGameMenu() throws Exception {
        Emulator.start();
        Renderer stage = Emulator.newGame();
        // Row 8, col 11 facing 16 puts the slot 0 NPC in reach, so FIRE opens its request.
        stage.player.setX(11 * 24 + 12 << 8);
        stage.player.setY(8 * 24 + 12 << 8);
        stage.player.setDirection(16);
        Emulator.frames(2);
        Emulator.press(Emulator.FIRE);
        Emulator.closeDialogs();
        assertEquals("request open", 1, stage.slotActors[0].children[0].state);
        stage.addItem(3, 1, false, 0);
        stage.discoveredFish[5] = true;
        stage.setTileAt(5, 5, 9, true);
        stage.storePickup(30, 100, 120, 7);
        npcX = stage.slotActors[1].x;
        npcY = stage.slotActors[1].y;
        // Sound off here is what b_ expects to read back from record 0.
        GameCanvas2.soundEnabled = false;
        Emulator.press(Emulator.SOFT_LEFT);
        long start = System.currentTimeMillis();
        // choose(3) is Save; the first save asks nothing and sets loading and finishing at once.
        Emulator.choose(3);
        assertTrue(GameCanvas2.loading && GameCanvas2.instance.finishing);
        Emulator.waitFor("the end of saving", () -> !GameCanvas2.loading);
        long took = System.currentTimeMillis() - start;
        // Saving shows for about two seconds; the window of 1.7 s to 3 s allows for polling.
        assertTrue("about 2 s: " + took, took > 1700 && took < 3000);
        assertEquals(6, GameCanvas2.state);
        assertEquals(8, MenuScreen.currentMenu);
        assertTrue(GameCanvas2.savedGameExists);
    }

    @Test
    public void b_saveAndSettingsAreInTheRecordStore() throws Exception {
        // Clearing the flags and the saved data first shows that loadRecord(0) brings back the
        // settings and loadRecord(1) the save.
        GameCanvas2.savedGameExists = false;
        GameCanvas2.soundEnabled = true;
        Renderer.savedGameData = null;
        RecordStorage.loadRecord(0);
        RecordStorage.loadRecord(1);
        assertTrue(GameCanvas2.savedGameExists);
        assertFalse(GameCanvas2.soundEnabled);
        assertTrue(Renderer.savedGameData.length > 0);
    }

    @Test
    public void c_laterSaveAsksToConfirm() throws Exception {
        // With a save present, Save asks first under title text 21; UP then FIRE confirms.
        Emulator.choose(3);
        assertEquals(MainMidlet.getText(21), MenuScreen.menuTitles[MenuScreen.currentMenu]);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas2.loading && GameCanvas2.instance.finishing);
        Emulator.waitFor("the end of saving", () -> !GameCanvas2.loading);
        assertEquals(8, MenuScreen.currentMenu);
    }

    @Test
    public void d_continueRestoresTheSaveAtHome() throws Exception {
        toTitle();
        assertEquals(MainMidlet.getText(4), MenuScreen.menuItems[0][0]);
        Emulator.choose(4);
        Emulator.waitFor("the restored session", () -> GameCanvas2.state == 10 && GameCanvas2.instance.stage != null && !GameCanvas2.loading);
        Renderer stage = GameCanvas2.instance.stage;
        assertEquals(8, stage.level);
        // 64512 is (10*24+12) << 8 = 252*256, the centre of col 10 and row 10.
        assertEquals(64512, stage.player.x);
        assertEquals(64512, stage.player.y);
        assertTrue(stage.energy > 50000 && stage.energy < 60000);
        assertEquals(1, stage.itemCount(3));
        assertTrue(stage.hasRodFlag());
        assertTrue(stage.discoveredFish[5]);
        assertEquals(9, stage.tileAt(5, 5));
        assertEquals(30, stage.storedPickups[7][0]);
        // The slot 1 NPC reads 7 in slot 15 and keeps its saved position, and the slot 0 request
        // stays open.
        assertEquals(7, stage.slotActors[1].slots[15]);
        assertEquals(npcX, stage.slotActors[1].x);
        assertEquals(npcY, stage.slotActors[1].y);
        assertEquals("the request is still open", 1, stage.slotActors[0].children[0].state);
    }

    @Test
    public void e_newGameOverASaveAsksFirst() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        toTitle();
        Emulator.choose(2);
        assertEquals(MainMidlet.getText(21), MenuScreen.menuTitles[MenuScreen.currentMenu]);
        // FIRE on the starting entry declines, leaving the title with no stage; UP then FIRE
        // accepts.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, MenuScreen.currentMenu);
        assertNull(GameCanvas2.instance.stage);
        Emulator.choose(2);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the new game", () -> GameCanvas2.state == 10 && GameCanvas2.instance.stage != null && !GameCanvas2.loading);
        // The new game opens with dialogue and none of the saved item 3.
        assertNotNull(GameCanvas2.instance.stage.dialogLines);
        assertEquals(0, GameCanvas2.instance.stage.itemCount(3));
    }

    @Test
    public void f_aSavedTaskKeepsParamsAndDataArraysOfMoreThan127Values() {
        SceneNode task = new SceneNode();
        // 130 params and four int arrays of 200 exceed 127; the 9 in the last slot checks values
        // as well as lengths.
        task.params = new int[130];
        task.data = new DataBlock(16);
        for (int i = 0; i < 4; ++i) {
            task.data.intArrays[i] = new int[200];
        }
        task.data.intArrays[0][199] = 9;
        SceneNode read = new SceneNode(task.toBytes());
        assertEquals(130, read.params.length);
        assertEquals(200, read.data.intArrays[3].length);
        assertEquals(9, read.data.intArrays[0][199]);
        // The timer must survive the round trip too.
        assertEquals(task.timer, read.timer);
    }
}
