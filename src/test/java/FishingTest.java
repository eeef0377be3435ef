/*
 * JUnit tests that play fishing and throwing through emulator key presses on one freshly started
 * new game. All tests share the static stage, and NAME_ASCENDING runs them as a_, b_, c_, d_, each
 * starting from the state the previous one left. cast places the player and presses fire;
 * castToABite and assertDialog build on it and wait on the stage's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Casting, bite and reel, throwing at a creature, played with the keys on level 8. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishingTest {
    static Renderer stage;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        stage = Emulator.newGame();
    }

    /** Puts the player at (x, y) in pixels facing dir and presses 5. */
    static void cast(int x, int y, int dir) throws Exception {
        // Positions are stored as pixels times 256, so a pixel value is shifted left by 8.
        stage.player.setX(x << 8);
        stage.player.setY(y << 8);
        stage.player.setDirection(dir);
        Emulator.frames(2);
        Emulator.press(Emulator.FIRE);
        // currentAction is 0 right after the press, which means a cast started.
        assertEquals(0, stage.currentAction);
    }

    /** From the south shore as close to the sea as the player can walk, the cast ends in a bite. */
    static void castToABite() throws Exception {
        cast(130, 428, 4);
        Emulator.waitFor("the bite", () -> stage.fishingPhase == 3);
    }

    static void assertDialog(int text) throws Exception {
        Emulator.waitFor("text " + text, () -> stage.dialogLines != null);
        // The open dialogue's lines, joined with single spaces, must equal the whole text with
        // that id.
        assertEquals(MainMidlet.getText(text), String.join(" ", stage.dialogLines));
        Emulator.closeDialogs();
    }

    @Test
    public void a_theBobberFliesLandsInTheSeaAndFloatsOnLandItEndsADirectionKeyCancels() throws Exception {
        cast(130, 428, 4);
        assertTrue("flying with its shadow", stage.bobber.vy > 0 && (stage.bobber.flags & 128) != 0);
        assertEquals(Renderer.animIds[11], stage.bobber.frameSet);
        Emulator.waitFor("the landing", () -> stage.fishingPhase == 1 || stage.currentAction != 0);
        assertEquals("landed in the sea at the map's edge", 1, stage.fishingPhase);
        assertEquals(-1, stage.nextBiteAt);
        // The bobber's position is turned into a tile by >> 8 and then / 24; the check is for flag
        // 4 at that row and column.
        assertTrue(stage.hasTileFlag((stage.bobber.y >> 8) / 24, (stage.bobber.x >> 8) / 24, 4));
        Emulator.press(Emulator.UP);
        assertEquals(-1, stage.currentAction);
        assertNull(stage.bobber);
        // Tile (3, 3) is set to 23 only for the next cast; a cast from pixel (84, 60), which is
        // column 3, row 2, facing 4, must end in text 125. The tile is then set back to 1.
        stage.setTileAt(3, 3, 23, false);
        cast(84, 60, 4);
        assertDialog(125);
        assertEquals(-1, stage.currentAction);
        stage.setTileAt(3, 3, 1, false);
    }

    @Test
    public void b_aFishSwimsToTheBobberBitesAndIsReeledInBetweenBites() throws Exception {
        castToABite();
        final int species = stage.caughtSpecies;
        final int item = GameCanvas2.lookupByte(stage.fishItemMap, species);
        final int count = stage.itemCount(item);
        // Fire is pressed only in phase 3 while biteTime is -1, which is between bites. The loop
        // stops when the action ends.
        Emulator.waitFor("the catch", () -> {
            if (stage.fishingPhase == 3 && stage.biteTime == -1) {
                GameCanvas2.instance.keyPressed(Emulator.FIRE);
                GameCanvas2.instance.keyReleased(Emulator.FIRE);
            }
            return stage.currentAction == -1;
        });
        assertEquals(count + 1, stage.itemCount(item));
        assertTrue(stage.discoveredFish[species]);
        final String banner = MainMidlet.formatTextArgs(124, new String[] { stage.itemName(item) });
        Emulator.waitFor("the banner", () -> stage.bannerLines != null && banner.equals(String.join(" ", stage.bannerLines)));
    }

    @Test
    public void c_pullingThroughABiteLosesTheFishAndADistantFishEscapes() throws Exception {
        castToABite();
        Emulator.waitFor("the lost fish", () -> {
            // Fire is pressed during a bite until a result is set; the expected result is 1.
            if (stage.biteTime != -1 && stage.fishingResult == -1) {
                GameCanvas2.instance.keyPressed(Emulator.FIRE);
                GameCanvas2.instance.keyReleased(Emulator.FIRE);
            }
            return stage.fishingResult != -1;
        });
        assertEquals(1, stage.fishingResult);
        assertDialog(121);
        castToABite();
        // Adds 160 pixels, in the same times-256 scale, to the target's slot 1 before the expected
        // escape text 122.
        stage.fishTarget.slots[1] += 160 << 8;
        assertDialog(122);
    }

    @Test
    public void d_aThrowStunsTheCreatureWhichThenGivesOneGift() throws Exception {
        // + binds tighter than <<, so this is (3 × 24 + 12) << 8: pixel 84, the centre of tile
        // column 3.
        stage.player.setX(3 * 24 + 12 << 8);
        stage.player.setY(2 * 24 + 12 << 8);
        stage.player.setDirection(16);
        // The creature is placed at the centre of the next tile, column 4 in the same row.
        Sprite crab = Sprite.makeBonus(4 * 24 + 12 << 8, 2 * 24 + 12 << 8, 29);
        assertEquals(5, crab.type);
        crab.slots[23] = 1000; // standing still
        stage.addActor(crab);
        Emulator.frames(2);
        assertEquals(crab, stage.hoverActor);
        // Fire is held for several frames so that gameTime passes actionStartTime, and is released
        // only after the charge is checked.
        GameCanvas2.instance.keyPressed(Emulator.FIRE);
        Emulator.frames(6);
        assertTrue("charging", stage.currentAction == 2 && stage.gameTime > stage.actionStartTime);
        GameCanvas2.instance.keyReleased(Emulator.FIRE);
        Emulator.waitFor("the stun", () -> crab.slots[22] == 4);
        Emulator.frames(2);
        assertEquals("the pick-up icon", -2, stage.hudIcon);
        final int count = stage.itemCount(14);
        Emulator.press(Emulator.FIRE);
        // After two presses the count of item 14 must rise by exactly one.
        Emulator.press(Emulator.FIRE);
        assertEquals(count + 1, stage.itemCount(14));
    }
}
