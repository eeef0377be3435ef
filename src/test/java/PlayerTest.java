/*
 * Plays one game session with keys and direct Renderer calls to check walking, talking,
 * deliveries, pickups, tools, eating, the energy meter, level changes, the cheat clock and the
 * ending. The session is started once and the tests run in name order, each inheriting the state
 * the last one left. For that reason place puts the player on a known tile before most checks.
 * Positions are fixed point: a tile is 24 pixels and a pixel 256 units, so the centre of col 2 is
 * 2*24+12 = 60 pixels, 60 << 8 = 15360.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's jobs in a running session, played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
    /**
     * The Renderer of the single game session, shared by every test.
     */
    static Renderer stage;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        stage = Emulator.newGame();
    }

    /** Puts the player on the centre of a tile of the loaded level, facing dir. */
    static void place(int row, int col, int dir) throws Exception {
        // + binds tighter than << in Java, so this is (col*24+12) << 8; col 2 gives 60 << 8 =
        // 15360.
        stage.player.setX(col * 24 + 12 << 8);
        stage.player.setY(row * 24 + 12 << 8);
        stage.player.setDirection(dir);
        // Two frames let the game take in the new position before the next check.
        Emulator.frames(2);
    }

    /**
     * Joins the open dialogue lines with single spaces so a test can match the end of the whole
     * text; dialogLines must not be null when called.
     */
    static String dialog() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < stage.dialogLines.length; i++) {
            text.append(i > 0 ? " " : "").append(stage.dialogLines[i]);
        }
        return text.toString();
    }

    @Test
    public void a_walkingMovesFacesAndStopsAtBlockingTiles() throws Exception {
        // After direction 4 is set, holding RIGHT must move x forward and leave 16 in the player's
        // slot 9.
        place(9, 2, 4);
        int x = stage.player.x;
        Emulator.hold(Emulator.RIGHT, 400);
        assertTrue(stage.player.x > x);
        assertEquals(16, stage.player.slots[9]);
        place(3, 2, 8);
        // From row 3, 2.5 s of UP would pass row 0 if the trees did not block; (y >> 8) / 24 turns
        // the position back into a row, which must be 1.
        Emulator.hold(Emulator.UP, 2500);
        assertEquals("the trees of row 0 stop the player", 1, (stage.player.y >> 8) / 24);
        // While inputLocked is set the same key must leave x unchanged; the flag is cleared before
        // the assertion, so a failure does not leave the session locked.
        stage.inputLocked = true;
        x = stage.player.x;
        Emulator.hold(Emulator.RIGHT, 400);
        stage.inputLocked = false;
        assertEquals(x, stage.player.x);
    }

    @Test
    public void b_talkingAndADeliveryRunTheNpcsTask() throws Exception {
        // The NPC of slot 0 must read 8 in its slot 15 and show child state 2, the talk indicator,
        // before the conversation.
        Sprite npc = stage.slotActors[0];
        assertEquals(8, npc.slots[15]);
        assertEquals("talk indicator", 2, npc.children[0].state);
        // Standing at row 9, col 12 facing 2 puts this NPC under hoverActor with HUD icon 4.
        place(9, 12, 2);
        assertEquals(npc, stage.hoverActor);
        assertEquals(4, stage.hudIcon);
        Emulator.press(Emulator.FIRE);
        assertNotNull(stage.dialogLines);
        assertTrue(stage.dialogLines[0].startsWith(MainMidlet.getText(56) + ": "));
        Emulator.closeDialogs();
        // After talking, the indicator goes to state 1 and a delivery request is listed.
        assertEquals("request indicator", 1, npc.children[0].state);
        assertNotNull(stage.collectDeliveryRequests()[0]);
        // Adding two of item 3 raises the have/need popup, which lasts until alertEnd and shows
        // the count 2.
        stage.addItem(3, 2, true, 0);
        assertTrue("have/need popup", stage.alertEnd > stage.gameTime);
        assertEquals(2, stage.alertCurrent);
        Emulator.press(Emulator.FIRE);
        // The second FIRE hands the items over. The dialogue ends with text 157, item 3 drops to
        // 0, two of item 14 arrive and the task slot is cleared.
        assertTrue(dialog().endsWith(MainMidlet.getText(157)));
        Emulator.closeDialogs();
        assertEquals(0, stage.itemCount(3));
        assertEquals(2, stage.itemCount(14));
        assertNull(stage.slotTasks[0]);
    }

    @Test
    public void c_pickingUpAddsTheItemWithAFloatingNotice() throws Exception {
        // A pickup of item 15 is placed one tile to the player's side, at row 9 col 3; HUD icon -2
        // marks it as takeable.
        place(9, 2, 16);
        int before = stage.itemCount(15);
        stage.addActor(Sprite.makePickup(15, 3 * 24 + 12 << 8, 9 * 24 + 12 << 8));
        Emulator.frames(3);
        assertEquals(-2, stage.hudIcon);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(3);
        assertEquals(before + 1, stage.itemCount(15));
        assertTrue(stage.floatingText.endsWith(stage.itemName(15)));
    }

    @Test
    public void d_aToolGrowsAPlantAndDiggingSchedulesTheRegrowth() throws Exception {
        // The tile at row 6, col 5 goes from 2 to 8 with the action of HUD icon 1, and from 8 to 9
        // when dug with icon 3; six frames let each action finish.
        place(5, 5, 4);
        assertEquals(2, stage.tileAt(6, 5));
        assertEquals(1, stage.hudIcon);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(6);
        assertEquals(8, stage.tileAt(6, 5));
        place(5, 5, 4);
        assertEquals(3, stage.hudIcon);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(6);
        assertEquals(9, stage.tileAt(6, 5));
        // Digging adds an 8-value entry to the schedule of level 8.
        assertEquals(8, stage.regrowSchedule[8].length);
        // Ten minutes on: the next load of the level grows the tile back with a bug pickup.
        stage.regrowSchedule[8][2] -= 1;
        // createLoadMap(8, 0) queues a reload of level 8. Afterwards the tile is 2 again, the
        // schedule is empty and a type 14 pickup holding a bug id sits on that tile's centre.
        stage.addAction(SceneNode.createLoadMap(8, 0).data);
        Emulator.frames(3);
        assertEquals(2, stage.tileAt(6, 5));
        assertEquals(0, stage.regrowSchedule[8].length);
        boolean pickup = false;
        for (Sprite s = stage.actorHead; s != null; s = s.next) {
            pickup |= s.type == 14 && s.y == 6 * 24 + 12 << 8 && s.x == 5 * 24 + 12 << 8
                    && GameCanvas2.containsByte(s.slots[0], stage.bugIds);
        }
        assertTrue(pickup);
    }

    @Test
    public void e_eatingFromTheInventoryRaisesTheMeter() throws Exception {
        // The check allows 100 below 20000 plus the item's energy value times 2000, for what
        // drains while the key is handled.
        stage.energy = 20000;
        // SOFT_RIGHT opens the inventory (state 1, mode 0) with the cursor on an item; FIRE eats
        // one of it.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, stage.state);
        assertEquals(0, stage.menuMode);
        int id = stage.menuIds[stage.menuCursor];
        int count = stage.itemCount(id);
        Emulator.press(Emulator.FIRE);
        assertEquals(count - 1, stage.itemCount(id));
        assertTrue(stage.energy >= 20000 + stage.energyValues[id - 4] * 2000 - 100);
        // RIGHT steps through the menu modes; mode 3 is titled with text 38, and DOWN scrolls it
        // by one.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, stage.menuMode);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(3, stage.menuMode);
        assertTrue(stage.menuTitle.startsWith(MainMidlet.getText(38)));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, stage.menuScroll);
        // Bugs 4 and 6, entries 41 and 43, fall in different bands of their regrowth weight.
        stage.discoveredBugs[0] = stage.discoveredBugs[2] = true;
        String[] rarity = { MainMidlet.getText(48), MainMidlet.getText(49) };
        for (int i = 0; i < 2; i++) {
            stage.menuScroll = 40 + 2 * i;
            stage.refreshMenu();
            // The trailing | lets a row's end be matched, so the rarity must close its row.
            String rows = String.join("|", stage.menuLabels) + "|";
            assertTrue(rows, rows.startsWith(stage.menuScroll + 1 + ". " + stage.itemName(4 + 2 * i)));
            assertTrue(rows, rows.contains(" " + rarity[i] + "|"));
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, stage.state);
    }

    @Test
    public void f_theMeterWarnsThenThePlayerCollapsesAndWakesAtHome() throws Exception {
        place(9, 2, 4);
        // Energy set to 5010 must bring the warning, ending with text 126, as it drains.
        stage.energy = 5010;
        Emulator.waitFor("the warning", () -> stage.dialogLines != null);
        assertTrue(dialog().endsWith(MainMidlet.getText(126)));
        Emulator.closeDialogs();
        stage.energy = 10;
        // The collapse is seen through inTutorial. Once its dialogues close, the player must be
        // back on level 8 at col 10 with over 59000 energy, no active task and subState 0.
        Emulator.waitFor("the collapse", () -> stage.inTutorial);
        Emulator.closeDialogs();
        assertTrue("woke at home", !stage.inTutorial && stage.activeTask == null);
        assertTrue(stage.energy > 59000);
        assertEquals(8, stage.level);
        assertEquals(10 * 24 + 12 << 8, stage.player.x);
        assertEquals(0, stage.subState);
    }

    @Test
    public void g_walkingOffTheEdgeLoadsTheNeighbouringLevel() throws Exception {
        // Holding LEFT from col 0 of row 9 walks off the edge into level 7, entering at col 19 of
        // the same row; the change also saves the game.
        place(9, 0, 8);
        Emulator.hold(Emulator.LEFT, 600);
        Emulator.waitFor("level 7", () -> stage.level == 7 && stage.activeTask == null && stage.phase == 0);
        assertEquals(19, (stage.player.x >> 8) / 24);
        assertEquals(9, (stage.player.y >> 8) / 24);
        assertTrue("the level change saved", GameCanvas2.savedGameExists);
        int x = stage.player.x;
        Emulator.hold(Emulator.LEFT, 400);
        // Walking on in level 7 shows that input still works after the load.
        assertTrue(stage.player.x < x);
    }

    @Test
    public void h_theCheatClockDecidesDayAndNightAndCreaturesExpire() throws Exception {
        Emulator.cheatCode();
        assertTrue(GameCanvas2.cheatMenuOpen);
        // night records the time of day before the clock moves; twelve LEFT presses must give an
        // offset of 12*3600000 = 43200000 ms.
        boolean night = stage.isTimeOfDay(2);
        for (int i = 0; i < 12; i++) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.press(Emulator.HASH);
        assertEquals(12 * 3600000, stage.timeOffset);
        stage.addAction(SceneNode.createLoadMap(8, 0).data);
        Emulator.frames(3);
        // isNight is private, so it is read by reflection; after the reload it must be the
        // opposite of night.
        java.lang.reflect.Field hudNight = Renderer.class.getDeclaredField("isNight");
        hudNight.setAccessible(true);
        assertEquals("the next map load shows the sun or the moon", !night, hudNight.getBoolean(stage));
        // A makeBonus creature (type 5) set to expire 300 after the current game time must be
        // unlinked within 12 frames, leaving next and prev null.
        Sprite creature = Sprite.makeBonus(5 * 24 + 12 << 8, 12 * 24 + 12 << 8, 29);
        assertEquals(5, creature.type);
        creature.expire = stage.gameTime + 300;
        stage.addActor(creature);
        Emulator.frames(12);
        assertNull(creature.next);
        assertNull(creature.prev);
    }

    @Test
    public void i_theEndingLocksTheStoryRollsTheCreditsAndReturnsToTheTitle() throws Exception {
        stage.activateSlot(9);
        // The wait presses FIRE through any dialogue that opens until storyLocked is set.
        Emulator.waitFor("the story lock", () -> {
            if (stage.dialogLines != null) {
                GameCanvas2.instance.keyPressed(Emulator.FIRE);
                GameCanvas2.instance.keyReleased(Emulator.FIRE);
            }
            return stage.storyLocked;
        });
        // The lock leaves tile (9, 2) at 23 and story flag 0 at 1; then the credits must run and
        // the session must return to the title with no stage.
        assertEquals(23, stage.tileAt(9, 2));
        assertEquals(1, stage.storyFlags[0]);
        Emulator.waitFor("the credits", () -> stage.creditLines != null);
        Emulator.waitFor("the title", () -> GameCanvas2.state == 6 && MenuScreen.currentMenu == 0 && GameCanvas2.instance.stage == null);
    }
}
