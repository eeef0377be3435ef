/*
 * Holds one whole game session. The constructor reads tables, images and animation sets from the
 * resource archives, creates the four slot actors, and then either starts a new game or restores a
 * save; after that, update() and paint() run once per frame. Most work travels as DataBlock
 * events: addAction queues an event, and drainActions passes each one to handleAction, which lets
 * the active task and the three slot tasks advance their SceneNode trees before applying the event
 * itself. The current level is a 20x20 tile map taken from a 3x3 grid, and per-level edits persist
 * in short arrays that saveGame writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    /**
     * Edge length in pixels of one cached map block. The 20x20 map is split into 4x4 blocks, so
     * each block covers 5 tiles per side, because mapPixelSize is TILE_W * 20.
     */
    public int blockSize = Renderer.mapPixelSize / 4;
    /**
     * Sixteen cached block images indexed by col + 4 * row. The field is null while loadMap is
     * running, and startAction and the tile-edit event check for that before redrawing.
     */
    public Image[] tileImages;
    /**
     * One row per action id. Element 0 selects whether the player itself (0) or the player's first
     * child gets the animation, and elements 1 onward hold one animation per facing direction,
     * read by updateAnimation.
     */
    public byte[][] actionAnims;
    public static final int[] colorRamp = {16777215, 16759482, 16746375, 16730441, 16711680};
    /**
     * Fishing tables indexed by caughtIndex, the size class 0..2 of the hooked fish. This one is
     * the game-time gap between bite rolls once a bite has ended.
     */
    public static final int[] biteCheckInterval = {900, 800, 800};
    /**
     * Chance of a new bite on each roll, compared against randomNonNegative(101), per fish size
     * class.
     */
    public static final int[] biteChance = {50, 55, 60};
    /**
     * Base length of a bite in game-time units per size class. biteJitter adds a random extra, so
     * a class 1 bite lasts 500 plus a random amount bounded by 100.
     */
    public static final int[] biteDuration = {300, 500, 700};
    public static final int[] biteJitter = {100, 100, 100};
    public static final int[] fishSwimSpeed = {64, 64, 128};
    /**
     * Item ids that count as bugs. Picking one up marks discoveredBugs[id - 4], and they are
     * tracked across level changes by isSpawnTracked.
     */
    public byte[] bugIds;
    public byte[] edibleIds;
    /**
     * Item ids that are tools. They are held as entries in ownedIds instead of counts in
     * inventoryCounts, and hasItem, itemCount and removeItem branch on this list.
     */
    public byte[] toolIds;
    public byte[] fishItemIds;
    /**
     * Pairs of (item id, percent weight) used with rollTable to pick the pickup dropped when a dug
     * tile regrows. sizeName also looks ids up in it.
     */
    public byte[] regrowTable;
    /**
     * Values read from arrays.bin and indexed by item id minus 4. activateMenuItem turns them into
     * meter time, and the collection list prints them.
     */
    public short[] energyValues;
    /**
     * Rows of (item id, marker index). showItemGain scans them to find the icon drawn above an
     * item banner.
     */
    public byte[][] itemIcons;
    /**
     * Maps fish species to item id through lookupByte; itemName goes the other way with
     * reverseLookupByte to get the species name.
     */
    public byte[] fishItemMap;
    /**
     * Rows selected by a type 5 actor's slots[26], each holding (item, count) pairs. The pair is
     * chosen by fish size class times two.
     */
    public byte[][] giftTable;
    public final byte[] dirs = {1, 2, 3, 0};
    /**
     * Tile values on which spawnRandomItems may drop item 3.
     */
    public byte[] spawnTiles;
    /**
     * Filled by the constructor with 3 and the animation id of set 7 once the frame sets are
     * loaded.
     */
    public byte[] tileFlags;
    public byte[] spareBytes1;
    public byte[] spareBytes2;
    public byte[] spareBytes3;
    /**
     * Per fish species size class 0..2, used to index the fishing tables. A value of -1 makes the
     * fishing roll retry, and qualityName turns the class into a text.
     */
    public byte[] fishSizeClass;
    /**
     * Per fish species text offsets for locationName and timeOfDayName, printed in the collection
     * list.
     */
    public byte[] fishLocation;
    public byte[] fishTime;
    /**
     * Per level number of rollTable draws loadMap makes from the day or night item table to
     * scatter bonuses.
     */
    public byte[] levelScatterCount;
    /**
     * Per level (item id, percent weight) tables for scattered bonuses, used by day or by night
     * according to isTimeOfDay.
     */
    public byte[][] dayItemTable;
    public byte[][] nightItemTable;
    /**
     * Per level (species, percent weight) tables that decide which fish swims to the bobber, day
     * or night.
     */
    public byte[][] dayFishTable;
    public byte[][] nightFishTable;
    public short[] spareShorts1;
    public short[] spareShorts2;
    public short[] spareShorts3;
    /**
     * Ordered growth stages of a tile. Action 1 moves a tile from stage i to stage i + 1, regrowth
     * resets it to the first stage, and updateHover shows a different icon for the last stage.
     */
    public static final int[] growthTiles = {2, 8};
    public static final int firstGrowthTile = Renderer.growthTiles[0];
    public static final int lastGrowthTile = Renderer.growthTiles[Renderer.growthTiles.length - 1];
    /**
     * 0 shows the world and 1 shows the menu. subState refines state 0: 1 means an action is
     * running and 2 means the tutorial lock is on.
     */
    public int state;
    /**
     * Holds the world subState saved when leaving state 0, so updateMenu can restore it when the
     * menu closes.
     */
    public int prevState;
    public int subState;
    /**
     * Game time at which the post-fishing pause ends, or -1 when none is pending. update clears it
     * once gameTime reaches it.
     */
    public int resetTime = -1;
    public boolean inputLocked;
    public boolean tradeOpen;
    public boolean inTutorial;
    public boolean hasSpecialTarget;
    /**
     * Screen transition: 0 none, 1 fade in, 2 fade out, 4 solid black. In phases 1 and 2,
     * phaseTimer counts frames, and after 17 of them update switches to 0 or 4 and emits event 18.
     */
    public int phase;
    public int phaseTimer;
    public int frameCount;
    /**
     * Game clock that advances by 60 per world frame. All action, bite, banner and alert deadlines
     * are compared against it.
     */
    public int gameTime;
    public Calendar calendar;
    public Date currentDate;
    /**
     * Milliseconds added to the system clock by updateClock before filling calendar. The calendar
     * drives day and night and the regrow deadlines.
     */
    public int timeOffset;
    public int viewOffsetX;
    public int viewOffsetY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Top-left corner of the view in world pixels, always cameraPxX >> 8 and cameraPxY >> 8 after
     * updateCamera.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera position in 8-bit fixed point, so 256 units equal one pixel. It is kept in fixed
     * point so that fractional steps accumulate.
     */
    public int cameraPxX;
    public int cameraPxY;
    /**
     * Per-frame camera step in fixed point. It is clamped by cameraSpeed and zeroed when the
     * camera hits a world edge.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Extra downward shift of the point the camera centres on, half the HUD height, set in
     * initLayout.
     */
    public int cameraOffsetY;
    /**
     * Largest camera step per frame in fixed point: 5120 is 20 pixels. Camera events may change
     * it, and event 13 restores it.
     */
    public int cameraSpeed = 5120;
    /**
     * Set when a forced camera target is chosen. updateCamera clears it and emits event 13 once
     * the camera arrives or stops at an edge.
     */
    public boolean cameraTargetPending;
    /**
     * FIFO of DataBlock events waiting for handleAction. Events queued while draining are handled
     * in the same drain.
     */
    public Vector pendingEvents = new Vector();
    public Sprite player;
    /**
     * Actor the player is facing or interacting with. Actions, dialogs and the HUD icon read it,
     * and setHoverTarget changes it.
     */
    public Sprite hoverActor;
    /**
     * First and last actor of the doubly linked world list joined through next and prev.
     */
    public Sprite actorHead;
    public Sprite actorTail;
    /**
     * Start of the paint order built by sortActors, chained through each actor's head field, not
     * through next.
     */
    public Sprite drawHead;
    /**
     * Actors waiting to join or leave the list. Changes are deferred so the list is never altered
     * while update walks it.
     */
    public Vector addQueue = new Vector();
    public Vector removeQueue = new Vector();
    public Sprite cameraTarget;
    /**
     * Global tasks run one at a time: startNextTask moves the first into activeTask, and event 7
     * clears activeTask when the tree finishes.
     */
    public Vector taskQueue;
    public SceneNode activeTask;
    /**
     * One running task per slot actor 0..2, advanced in parallel with activeTask by every event
     * and saved with the game.
     */
    public SceneNode[] slotTasks = new SceneNode[3];
    /**
     * Actors 0..2 belong to the task slots, and index 3 is the player created in the constructor.
     */
    public Sprite[] slotActors = new Sprite[4];
    /**
     * Per level flat triples of (row, col, tile value) recording permanent tile edits. loadMap
     * replays them over the freshly read map.
     */
    public short[][] tileChanges = new short[9][0];
    /**
     * Per level groups of eight shorts: row, col, then year, month, day, hour, minute and second
     * of the moment the tile regrows.
     */
    public short[][] regrowSchedule = new short[9][0];
    /**
     * Per level triples of (item id, x pixel, y pixel) for pickups left on a level that is not
     * loaded. loadMap spawns and then empties them.
     */
    public short[][] storedPickups = new short[9][0];
    /**
     * Four values written by event 26. Entry 0 also hides the HUD action icon when nonzero.
     */
    public short[] storyFlags = new short[4];
    /**
     * Current level's 400 tile values in row-major order, so tile (row, col) is at row * 20 + col.
     */
    private byte[] mapTiles;
    /**
     * Index 0..8 of the loaded level in the 3x3 grid, or -1 before the first loadMap.
     */
    public int level = -1;
    /**
     * World size in pixels: 20 tiles of TILE_H each. updateCamera keeps the view inside it.
     */
    public final int worldWidth = 20 * Renderer.TILE_H;
    public final int worldHeight = 20 * Renderer.TILE_H;
    public static final int TILE_W = GameCanvas2.toDevice(24);
    public static final int TILE_H = GameCanvas2.toDevice(24);
    /**
     * Pixel width of the full 20-tile map, from which blockSize is derived.
     */
    public static final int mapPixelSize = Renderer.TILE_W * 20;
    public static Sprite2 imgHudBar;
    public static Sprite2 imgTileSel;
    public static Sprite2 imgHudFrame;
    public static Sprite2[] imgMarkers;
    public static Sprite2 imgToolbar;
    public static Sprite2[] imgToolIcons;
    public static Sprite2[] imgTimeIcons;
    public static Sprite2[] imgTiles;
    public static Sprite2 imgArrow;
    public static Sprite2 imgCursor;
    /**
     * Identity table filled by loadFrameSet so that animIds[n] == n for every loaded frame set.
     */
    public static byte[] animIds;
    /**
     * Meter value in milliseconds. It is stored in the save as whole seconds, topped up by eaten
     * items to at most 100000, and reset to 60000 by a new game or event 27.
     */
    public int energy;
    /**
     * Displayed meter value. update moves it half the remaining distance toward energy each
     * frame, with a step of at least 1, and the HUD bar is drawn from it.
     */
    public int displayedEnergy;
    /**
     * Whether the night icon is shown. It is private and set only when a map loads.
     */
    private boolean isNight;
    /**
     * Wrapped lines of the open dialog, or null when no dialog shows. Non-null pauses type 5
     * actors and blocks the menus.
     */
    public String[] dialogLines;
    /**
     * Height of the dialog panel. The panel slides up until its top is at 160 - dialogHeight.
     */
    public int dialogHeight;
    public int dialogWidth;
    public int dialogScroll;
    public int dialogLinesPerPage;
    /**
     * Current top of the sliding dialog panel. Text is drawn only once it equals
     * dialogTextTargetY.
     */
    public int dialogTextY;
    public int dialogTextTargetY;
    /**
     * Tab order of the main menu. Its values are menu modes that openMenu looks up to set
     * menuIndex.
     */
    public static final int[] menuTabs = {0, 1, 2, 3};
    /**
     * Icon in imgToolIcons per menu mode. paintMenu uses other sprites for tabs 1 and 2, so their
     * -1 entries are not read.
     */
    public static final int[] tabIconIndex = {0, -1, -1, 1};
    public int[] menuItems;
    public int menuMode;
    public int menuIndex;
    public int menuScroll;
    /**
     * Selected row in menuLabels. It may point at enabled rows only, which the cursor move helpers
     * ensure.
     */
    public int menuCursor;
    /**
     * Number of label rows that fit in the list area, computed by openMenu.
     */
    public int menuRowsVisible;
    public int toolbarHeight;
    public int menuTop;
    public int menuRowGap;
    public int menuTextX;
    public int menuLineHeight;
    public String menuTitle;
    public int menuBottom;
    public int menuListHeight;
    public String[] menuLabels;
    /**
     * Per label flag for whether the cursor may stop on the row. Wrapped description lines are
     * false.
     */
    public boolean[] menuEnabled;
    public int[] menuIds;
    /**
     * Per label flag blocking activation. It is set on delivery rows whose items are still
     * lacking.
     */
    public boolean[] menuHeaders;
    /**
     * Per row flag for whether activating the row consumes the item. It is only built for the
     * inventory list.
     */
    public boolean[] menuCheckable;
    /**
     * Whether the cursor is shown and the list responds to activation. When false, up and down
     * scroll the list instead.
     */
    public boolean menuActive;
    /**
     * System time until which held up or down keys are ignored, or -1 when input is accepted. This
     * gives a 100 ms repeat.
     */
    public long nextInputTime = -1L;
    /**
     * Game time until which the quest progress popup with alertActor and alertCurrent/alertMax
     * shows.
     */
    public long alertEnd;
    public Sprite alertActor;
    public int alertCurrent;
    public int alertMax;
    /**
     * Count per item id for the 31 non-tool items, capped at 9999 when adding and at 0 when
     * removing.
     */
    public short[] inventoryCounts;
    /**
     * Tool ids the player owns, one entry per acquisition, resized on every add or remove.
     */
    public short[] ownedIds;
    public String floatingText;
    /**
     * Horizontal draw position of the floating gain text, despite its name. update moves it 10
     * pixels left per frame until it is past -128.
     */
    public int floatingTextCurrentX;
    public String[] bannerLines;
    public Sprite2 bannerIcon;
    public long bannerEnd;
    public long floatingTextEnd;
    /**
     * Pending gain notices as short[]{item id, count, style}. addItemFull merges repeated ids by
     * adding to the count.
     */
    public Vector rewardQueue = new Vector();
    /**
     * One flag per fish species caught so far, saved with the game and shown in the collection
     * list.
     */
    public boolean[] discoveredFish = new boolean[40];
    public boolean[] discoveredBugs = new boolean[10];
    /**
     * HUD action icon: -1 none, -2 the generic button icon, 0 or more an index into imgMarkers.
     */
    public int hudIcon = -1;
    public int floatingTextX;
    /**
     * Running action id, or -1. It indexes actionDurations and actionAnims and selects the branch
     * in updateAction and endAction.
     */
    public int currentAction = -1;
    public int actionEnd = -1;
    /**
     * Fixed length per action id in game time. A value of -1 means the action ends itself: fishing
     * on its result, throwing on key release.
     */
    public static final short[] actionDurations = {-1, 200, -1, -1, 200, 200, 100, 100};
    public Sprite actionTarget;
    public Sprite bobber;
    public Sprite fishTarget;
    /**
     * Species rolled for the current cast, or -1. It picks the caught item and the discovered
     * flag.
     */
    public int caughtSpecies;
    /**
     * Size class of caughtSpecies, used to index the bite tables.
     */
    public int caughtIndex;
    /**
     * Game time at which the current bite ends, or -1 between bites. Pulling during a bite counts
     * toward struggleCount.
     */
    public int biteTime;
    public int lastBiteCheck;
    /**
     * Pulls made during bites. More than 3 loses the fish, and it falls by one every 500 game-time
     * units while fishing.
     */
    public int struggleCount;
    public int lastStruggle;
    /**
     * Fishing step: 1 waiting for a fish, 2 fish approaching, 3 fish at the bobber, 4 showing the
     * outcome.
     */
    public int fishingPhase;
    public int castAngle;
    public int nextBiteAt;
    /**
     * Outcome of the cast: -1 undecided, 0 caught, 1 lost by pulling too often, 2 fish escaped too
     * far.
     */
    public int fishingResult;
    public int splashX;
    public int splashY;
    /**
     * Game time after which phase 4 hands out the result and ends the action.
     */
    public long fishingTimeout;
    public int actionStartTime;
    /**
     * 0 when the player owns item 1 (or item 2 for hasBait), otherwise -1. updateToolFlags
     * refreshes both.
     */
    public int hasRod = -1;
    public int hasBait = -1;
    /**
     * Byte buffer shared with RecordStorage. saveGame fills it before saveRecord, and loadGame
     * reads it after loadRecord.
     */
    public static byte[] savedGameData;
    /**
     * Static, so images and frame sets loaded once are reused by later Renderer instances.
     */
    public static boolean assetsLoaded;
    /**
     * When set, loadMap keeps the level free of replayed edits, random spawns, scattered bonuses
     * and placed objects, and bug pickups from events are ignored.
     */
    public boolean skipSpawns;
    /**
     * One saved clip rectangle shared by setClipRect and restoreClip. Clips cannot be nested: a
     * second setClipRect overwrites the first.
     */
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipW;
    public static int savedClipH;
    /**
     * Set by anything that changes what the HUD shows. paintWorld redraws the HUD only while it is
     * set, and paintHud clears it.
     */
    public static boolean needsRepaint = true;
    /**
     * Top of the credits text while it scrolls upward. Credits end once it is at or below
     * scrollMax.
     */
    public int scrollY;
    public int scrollMax;
    public String[] creditLines;
    /**
     * Per frame set (22 sets) the sprite images, loaded by loadFrameSet.
     */
    public Sprite2[][] frameSprites;
    public byte[][][] frameOffsets;
    public short[][][] frameDurations;
    public byte[][] frameSpriteIds;
    public byte[][] frameFlags;
    /**
     * Per script id the byte-coded steps that buildTask turns into a task tree.
     */
    public byte[][] eventScripts;
    /**
     * Per script id the slot 0..2 that owns the task, or a negative value for a global task queued
     * in taskQueue.
     */
    public byte[] slotDefaults;
    /**
     * Per script id the scripts started when that task finishes. A script may list itself to
     * restart from the first step.
     */
    public byte[][] followUpTable;
    /**
     * Counts completions that name script 9 as follow-up. That script is only started on the third
     * and later ones.
     */
    public int eventCounter;
    /**
     * Per level music track passed to MainCanvas.playTrack after loading.
     */
    public byte[] mapTrackIds;
    /**
     * Maps a tile value to its image in imgTiles and to the drawing pass in paintLayers.
     */
    public byte[] tileTypes;
    public short[] tileAnimFrames;
    /**
     * Bit flags per tile value tested by hasTileFlag. Bit 1 marks tiles that scatterItems may
     * place bonuses on.
     */
    public byte[] tileWalkFlags;
    /**
     * Set only while updateTileImages renders a block, so paintTiles draws every tile instead of
     * culling to the camera.
     */
    public boolean forceFullDraw;
    /**
     * Set by event 26 with index 0. It hides the menu button and stops the menu key from opening
     * the main menu.
     */
    public boolean storyLocked;

    /**
     * startMode == 0 starts a new game, startMode == 1 restores the saved game, and other values
     * only build the world. Every step runs inside one try, so an exception leaves the remaining
     * setup undone with no report.
     */
    public Renderer(int startMode) {
        new Vector();
        this.scrollY = -1;
        this.scrollMax = -1;
        this.frameSprites = new Sprite2[22][];
        this.eventCounter = 0;
        try {
            GameCanvas2.setProgress(10);
            GameCanvas2.progressShown = true;
            GameCanvas2.loadProgress = 0;
            // The first archive must stay open until frame sets are loaded, because loadArrays,
            // loadImages and loadFrameSet all read from it.
            ResourceArchive.openPak("/res_0.pak");
            GameCanvas2.setProgress(30);
            this.loadArrays();
            GameCanvas2.setProgress(50);
            // Images are static, so a second Renderer skips reloading them. The frame set block
            // below still needs frameOffsets and the other arrays only when loading for the first
            // time.
            if (!Renderer.assetsLoaded) {
                this.loadImages();
            }
            GameCanvas2.setProgress(70);
            // The world view starts below the HUD frame. With viewOffsetX still 0, the view is 128
            // pixels wide and 160 minus the HUD height tall.
            this.viewOffsetY = Renderer.imgHudFrame.height;
            this.viewWidth = 128 - this.viewOffsetX;
            this.viewHeight = 160 - this.viewOffsetY;
            // Sprite reaches the world through this static field, so it must be set before any
            // Sprite factory below runs.
            Sprite.world = this;
            if (!Renderer.assetsLoaded) {
                Renderer.animIds = new byte[22];
                this.frameOffsets = new byte[22][][];
                this.frameDurations = new short[22][][];
                this.frameSpriteIds = new byte[22][];
                this.frameFlags = new byte[22][];
                for (int i = 0; i < 22; ++i) {
                    this.loadFrameSet(i);
                }
                // Needs animIds[7], which loadFrameSet(7) has filled by this point.
                this.tileFlags = new byte[] { 3, Renderer.animIds[7] };
            }
            GameCanvas2.setProgress(85);
            ResourceArchive.closePak(true);
            Renderer.assetsLoaded = true;
            this.taskQueue = new Vector();
            this.currentDate = new Date();
            this.calendar = Calendar.getInstance();
            // Layout depends on the HUD images and fonts, and initInventory reads imgToolbar and
            // menuTop derived here, so this order is required.
            this.initLayout();
            this.initInventory();
            // Slots 0..2 get their own actors, and index 3 becomes the player, which many methods
            // reach through this.player.
            for (int j = 0; j < 4; ++j) {
                if (j == 3) {
                    this.slotActors[j] = Sprite.makePlayer();
                    this.player = this.slotActors[j];
                }
                else {
                    this.slotActors[j] = Sprite.init(j);
                }
            }
            GameCanvas2.setProgress(95);
            if (startMode == 0) {
                // A new game starts with a full 60000 meter and the displayed value already equal,
                // so no easing runs, then starts script 0.
                this.energy = 60000;
                this.displayedEnergy = this.energy;
                this.activateSlot(0);
            }
            else if (startMode == 1) {
                // Slot tasks are cleared first so that slots without a saved task stay empty after
                // loadGame.
                this.resetSlots();
                this.loadGame();
            }
            // Tool flags, the first queued task and its events are set up for both start modes
            // before the first frame.
            this.updateToolFlags();
            this.startNextTask();
            this.drainActions();
        }
        catch (Exception ex) {}
    }

    // maps a stored frame value through the sprite remap table, keeping it when unmapped
    public final int remapFrame(int value) {
        int mapped;
        // lookupByte returns -1 when the value is not in the table, and the value is then kept
        // unchanged.
        if ((mapped = GameCanvas2.lookupChar(Sprite2.transformMap, value)) != -1) {
            return mapped;
        }
        return value;
    }

    /**
     * Reads the frame set resource named by the two-digit set number, for example 5 becomes "05".
     * It holds a sprite count, then sprites stored inline (flag 1, int length, bytes) or in a
     * separate resource "i" + set + index, then animations as (frame count, sprite id, flags, then
     * offset and duration bytes per frame). Errors are swallowed, leaving that set partly filled.
     */
    public final void loadFrameSet(final int setIndex) {
        try {
            String resourceName = "" + setIndex;
            if (setIndex < 10) {
                resourceName = "0" + resourceName;
            }
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceArchive.readResource(resourceName)));
            Renderer.animIds[setIndex] = (byte) setIndex;
            final byte spriteCount = dataInputStream.readByte();
            this.frameSprites[setIndex] = new Sprite2[spriteCount];
            for (int i = 0; i < spriteCount; ++i) {
                if (dataInputStream.readByte() == 1) {
                    final byte[] spriteBytes = new byte[dataInputStream.readInt()];
                    dataInputStream.readFully(spriteBytes);
                    this.frameSprites[setIndex][i] = new Sprite2(spriteBytes);
                }
                else {
                    final DataInputStream spriteStream = new DataInputStream(new ByteArrayInputStream(ResourceArchive.readResource("i" + setIndex + "" + i)));
                    final byte[] spriteBytes = new byte[spriteStream.available()];
                    spriteStream.readFully(spriteBytes);
                    this.frameSprites[setIndex][i] = new Sprite2(spriteBytes);
                    spriteStream.close();
                }
            }
            final byte animCount;
            if ((animCount = dataInputStream.readByte()) > 0) {
                this.frameOffsets[setIndex] = new byte[animCount][];
                this.frameDurations[setIndex] = new short[animCount][];
                this.frameSpriteIds[setIndex] = new byte[animCount];
                this.frameFlags[setIndex] = new byte[animCount];
                for (int j = 0; j < animCount; ++j) {
                    final byte animFrameCount = dataInputStream.readByte();
                    final int storedSpriteId = dataInputStream.readByte();
                    final byte animFlags = dataInputStream.readByte();
                    int spriteId = storedSpriteId;
                    // These five sets store sprite ids doubled, so halving gives the index into
                    // frameSprites, for example stored 6 becomes sprite 3.
                    if (setIndex == 8 || setIndex == 0 || setIndex == 1 || setIndex == 16 || setIndex == 9) {
                        spriteId = storedSpriteId >> 1;
                    }
                    this.frameSpriteIds[setIndex][j] = (byte)spriteId;
                    this.frameFlags[setIndex][j] = animFlags;
                    this.frameOffsets[setIndex][j] = new byte[animFrameCount];
                    this.frameDurations[setIndex][j] = new short[animFrameCount];
                    for (int k = 0; k < animFrameCount; ++k) {
                        final byte spriteOffset = dataInputStream.readByte();
                        final byte duration = dataInputStream.readByte();
                        this.frameOffsets[setIndex][j][k] = spriteOffset;
                        // Frame durations pass through remapFrame, so table hits are replaced and
                        // other values are kept as read.
                        this.frameDurations[setIndex][j][k] = (short)this.remapFrame(duration);
                    }
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * The arrays follow each other in arrays.bin with no tags, so the order of reads must match
     * the file exactly. One unnamed array is read and dropped only to keep the position. A failure
     * leaves every later field null.
     */
    public final void loadArrays() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceArchive.readResource("arrays.bin")));
            this.energyValues = readShortArray(dataInputStream);
            this.dayItemTable = readByteArray2D(dataInputStream);
            this.nightItemTable = readByteArray2D(dataInputStream);
            this.dayFishTable = readByteArray2D(dataInputStream);
            this.nightFishTable = readByteArray2D(dataInputStream);
            this.spareBytes1 = readByteArray(dataInputStream);
            this.spareBytes2 = readByteArray(dataInputStream);
            this.spareBytes3 = readByteArray(dataInputStream);
            readByteArray(dataInputStream);
            this.fishSizeClass = readByteArray(dataInputStream);
            this.fishLocation = readByteArray(dataInputStream);
            this.fishTime = readByteArray(dataInputStream);
            Sprite.typeInfo = readByteArray(dataInputStream);
            Sprite.typeSize = readByteArray(dataInputStream);
            Sprite.typeSpeed = readByteArray(dataInputStream);
            Sprite.typeFrames = readByteArray(dataInputStream);
            Sprite.typeOffset = readByteArray(dataInputStream);
            Sprite.typeFlags = readByteArray(dataInputStream);
            DataBlock.intCounts = readByteArray(dataInputStream);
            DataBlock.intArrayCounts = readByteArray(dataInputStream);
            DataBlock.longCounts = readByteArray(dataInputStream);
            DataBlock.stringCounts = readByteArray(dataInputStream);
            DataBlock.stringArrayCounts = readByteArray(dataInputStream);
            DataBlock.boolCounts = readByteArray(dataInputStream);
            this.spareShorts1 = readShortArray(dataInputStream);
            this.spareShorts2 = readShortArray(dataInputStream);
            this.spareShorts3 = readShortArray(dataInputStream);
            this.actionAnims = readByteArray2D(dataInputStream);
            this.fishItemMap = readByteArray(dataInputStream);
            this.giftTable = readByteArray2D(dataInputStream);
            this.bugIds = readByteArray(dataInputStream);
            this.edibleIds = readByteArray(dataInputStream);
            this.fishItemIds = readByteArray(dataInputStream);
            this.regrowTable = readByteArray(dataInputStream);
            this.levelScatterCount = readByteArray(dataInputStream);
            this.spawnTiles = readByteArray(dataInputStream);
            this.itemIcons = readByteArray2D(dataInputStream);
            this.toolIds = readByteArray(dataInputStream);
            this.eventScripts = readByteArray2D(dataInputStream);
            this.slotDefaults = readByteArray(dataInputStream);
            this.followUpTable = readByteArray2D(dataInputStream);
            this.tileWalkFlags = readByteArray(dataInputStream);
            this.tileTypes = readByteArray(dataInputStream);
            this.mapTrackIds = readByteArray(dataInputStream);
        }
        catch (Exception ex) {}
    }

    /**
     * The length is one signed byte, so at most 127 entries. A negative length makes the array
     * creation throw NegativeArraySizeException, which the callers' try blocks swallow.
     */
    public static final byte[] readByteArray(final DataInputStream dataInputStream) throws Exception {
        final byte length;
        final byte[] values = new byte[length = dataInputStream.readByte()];
        for (int i = 0; i < length; ++i) {
            values[i] = dataInputStream.readByte();
        }
        return values;
    }

    /**
     * An outer count byte, then each row as its own byte length followed by its bytes. Rows may
     * differ in length, and a zero length gives an empty row.
     */
    public static final byte[][] readByteArray2D(final DataInputStream dataInputStream) throws Exception {
        final byte rowCount;
        final byte[][] rows = new byte[rowCount = dataInputStream.readByte()][];
        for (int i = 0; i < rowCount; ++i) {
            final byte rowLength = dataInputStream.readByte();
            rows[i] = new byte[rowLength];
            for (int j = 0; j < rowLength; ++j) {
                rows[i][j] = dataInputStream.readByte();
            }
        }
        return rows;
    }

    /**
     * Same layout as readByteArray but with a short length and short elements, allowing up to
     * 32767 entries.
     */
    public static final short[] readShortArray(final DataInputStream dataInputStream) throws Exception {
        final short length;
        final short[] values = new short[length = dataInputStream.readShort()];
        for (int i = 0; i < length; ++i) {
            values[i] = dataInputStream.readShort();
        }
        return values;
    }

    /**
     * A slot-owned script replaces whatever task that slot had and refreshes the slot actor's
     * target. Global scripts wait in taskQueue. Script 10 additionally clears all three slot tasks
     * once it has been placed.
     */
    public final void activateSlot(final int scriptId) {
        final SceneNode task = this.buildTask(scriptId);
        if (this.slotDefaults[scriptId] >= 0) {
            this.slotTasks[this.slotDefaults[scriptId]] = task;
            this.slotActors[this.slotDefaults[scriptId]].findTarget();
        }
        else {
            this.queueTask(task);
        }
        if (scriptId == 10) {
            this.resetSlots();
        }
    }

    // builds a task tree from the encoded event script of the given id
    public final SceneNode buildTask(final int scriptId) {
        // Slot-owned tasks start with a node of flags 1 whose style is the slot actor.
        // matchesAction only advances past it on an event with index 1 from that actor, so the
        // task waits to be triggered. Each opcode reads its own argument bytes; tile coordinates
        // become fixed-point tile centres with (t * 24 + 12) << 8, so tile 3 becomes 21504.
        final SceneNode task = new SceneNode(scriptId);
        if (this.slotDefaults[scriptId] >= 0) {
            final SceneNode triggerNode;
            (triggerNode = new SceneNode()).flags = 1;
            triggerNode.style = this.slotActors[this.slotDefaults[scriptId]];
            task.addChild(triggerNode);
            task.groupId = this.slotDefaults[scriptId];
        }
        final byte[] script = this.eventScripts[scriptId];
        int i = 0;
        while (i < script.length) {
            final byte opcode = script[i++];
            SceneNode node = null;
            switch (opcode) {
                case 0: {
                    // Label text ids are stored offset by 141 from the byte in the script, so byte
                    // 5 shows text 146.
                    node = SceneNode.createDialog(script[i++] + 140 + 1, script[i++]);
                    break;
                }
                case 2: {
                    node = SceneNode.createCameraFocus(script[i++], script[i++] == 1);
                    break;
                }
                case 3: {
                    node = SceneNode.createMoveActor(script[i++], script[i++], script[i++] * 24 + 12 << 8, script[i++] * 24 + 12 << 8, script[i++], script[i++] == 1, false);
                    break;
                }
                case 4: {
                    node = SceneNode.createFade(script[i++], script[i++] == 1);
                    break;
                }
                case 5: {
                    // Type 2 is a delivery request, built as a waiting node for the slot actor,
                    // the request node (flags 19, waiting for event 19) and a closing label 157.
                    // timer keeps the waiting node's slot, so handleAction can rewind the cursor
                    // there while items are missing.
                    final byte requestType = script[i++];
                    SceneNode waitNode = null;
                    if (requestType == 2) {
                        (waitNode = new SceneNode()).flags = 1;
                        waitNode.style = this.slotActors[this.slotDefaults[scriptId]];
                        task.addChild(waitNode);
                    }
                    node = new SceneNode();
                    final DataBlock request;
                    (request = new DataBlock(11)).intValues[0] = requestType;
                    final byte itemCount = script[i++];
                    request.intArrays[0] = new int[itemCount];
                    request.intArrays[1] = new int[itemCount];
                    for (int j = 0; j < itemCount; ++j) {
                        // The two arrays hold matching item ids and counts, as read by
                        // canFulfillAction and the type 0 reward branch.
                        request.intArrays[0][j] = script[i++];
                        request.intArrays[1][j] = script[i++];
                    }
                    if (requestType == 2) {
                        request.intValues[1] = script[i++] + 140 + 1;
                        node.flags = 19;
                        node.timer = waitNode.slot;
                    }
                    node.data = request;
                    task.addChild(node);
                    if (requestType == 2) {
                        task.addChild(SceneNode.createDialog(157, task.groupId));
                    }
                    break;
                }
                case 7: {
                    node = new SceneNode();
                    final DataBlock tileEdits = new DataBlock(16);
                    final byte editCount = script[i++];
                    tileEdits.intArrays[3] = new int[editCount];
                    tileEdits.intArrays[1] = new int[editCount];
                    tileEdits.intArrays[2] = new int[editCount];
                    tileEdits.intArrays[0] = new int[editCount];
                    // Each entry is (level, row, col, tile). These are stored so that the
                    // tile-edit event reads level from array 3, row from 1, col from 2 and tile
                    // from 0.
                    for (int k = 0; k < editCount; ++k) {
                        tileEdits.intArrays[3][k] = script[i++];
                        tileEdits.intArrays[1][k] = script[i++];
                        tileEdits.intArrays[2][k] = script[i++];
                        tileEdits.intArrays[0][k] = script[i++];
                    }
                    node.data = tileEdits;
                    break;
                }
                case 8: {
                    node = SceneNode.createInputLock(script[i++]);
                    break;
                }
                case 9: {
                    node = new SceneNode();
                    final DataBlock spawnData;
                    (spawnData = new DataBlock(23)).intValues[0] = 1;
                    spawnData.intValues[5] = script[i++];
                    spawnData.intValues[3] = script[i++];
                    // Both positions become fixed-point tile centres. Index 2 takes the first
                    // coordinate byte and index 1 the second, matching how the spawn event passes
                    // them to makePickup as x and y.
                    spawnData.intValues[2] = script[i++] * 24 + 12 << 8;
                    spawnData.intValues[1] = script[i++] * 24 + 12 << 8;
                    node.data = spawnData;
                    break;
                }
                case 10: {
                    node = new SceneNode();
                    final DataBlock flagData = new DataBlock(26);
                    final byte flagIndex = script[i++];
                    flagData.intValues[0] = flagIndex;
                    flagData.intValues[1] = script[i++];
                    // Index 1 makes the node wait for event 29, which update emits when the credits
                    // finish scrolling.
                    if (flagIndex == 1) {
                        node.flags = 29;
                    }
                    node.data = flagData;
                    break;
                }
                case 14: {
                    node = SceneNode.createLoadMap(script[i++], 0);
                    break;
                }
                default:
                    break;
            }
            // Opcode 5 has already added its nodes in the needed order, so it is excluded here.
            if (opcode != 5) {
                task.addChild(node);
            }
        }
        return task;
    }

    public final boolean isNpcPresent(final int npcId) {
        for (Sprite sprite = this.actorHead; sprite != null; sprite = sprite.next) {
            // Type 2 actors keep their identifying number in slots[14].
            if (sprite.type == 2 && sprite.slots[14] == npcId) {
                return true;
            }
        }
        return false;
    }

    public final void resetSlots() {
        // Only the three task slots are cleared. The player at index 3 has no slot task.
        for (int i = 0; i < 3; ++i) {
            this.slotTasks[i] = null;
            this.slotActors[i].findTarget();
        }
    }

    /**
     * Writes the save in a fixed order that loadGame must read back identically. The meter is
     * stored in whole seconds, so 60500 comes back as 60000. Single bytes keep only the low 8 bits
     * of eventCounter, owned tool ids and storyFlags. Any exception skips the rest silently, and
     * the first save that reaches the record store also writes record 0 and rebuilds the menus.
     */
    public final void saveGame() {
        GameCanvas2.instance.connecting = true;
        GameCanvas2.beginLoading();
        boolean saved = false;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeShort(this.energy / 1000);
            dataOutputStream.writeByte(this.eventCounter);
            for (int i = 0; i < 31; ++i) {
                dataOutputStream.writeShort(this.inventoryCounts[i]);
            }
            dataOutputStream.writeByte(this.ownedIds.length);
            for (int j = 0; j < this.ownedIds.length; ++j) {
                dataOutputStream.writeByte(this.ownedIds[j]);
            }
            for (int k = 0; k < this.discoveredFish.length; ++k) {
                dataOutputStream.writeBoolean(this.discoveredFish[k]);
            }
            for (int i = 0; i < this.discoveredBugs.length; ++i) {
                dataOutputStream.writeBoolean(this.discoveredBugs[i]);
            }
            for (int i = 0; i < this.storyFlags.length; ++i) {
                dataOutputStream.writeByte(this.storyFlags[i]);
            }
            for (int slot = 0; slot < 3; ++slot) {
                // Each slot actor keeps its level in slots[15] and its fixed-point position, so
                // loadMap can add it only on its own level.
                dataOutputStream.writeByte(this.slotActors[slot].slots[15]);
                dataOutputStream.writeInt(this.slotActors[slot].x);
                dataOutputStream.writeInt(this.slotActors[slot].y);
            }
            // pickups lying on the current level are stored temporarily so they get saved
            int storedCount = 0;
            // Only kinds accepted by isSpawnTracked are appended, each as one triple, which the
            // removal loop below depends on.
            for (Sprite sprite = this.actorHead; sprite != null; sprite = sprite.next) {
                if (sprite.type == 14 && this.isSpawnTracked(sprite.slots[0])) {
                    this.storeActor(sprite, this.level);
                    ++storedCount;
                }
            }
            for (int levelIndex = 0; levelIndex < 9; ++levelIndex) {
                dataOutputStream.writeShort(this.regrowSchedule[levelIndex].length);
                for (int i = 0; i < this.regrowSchedule[levelIndex].length; ++i) {
                    dataOutputStream.writeShort(this.regrowSchedule[levelIndex][i]);
                }
                dataOutputStream.writeShort(this.storedPickups[levelIndex].length);
                for (int i = 0; i < this.storedPickups[levelIndex].length; ++i) {
                    dataOutputStream.writeShort(this.storedPickups[levelIndex][i]);
                }
            }
            // Removes exactly the storedCount triples just appended from the end, so storedPickups
            // for the loaded level is empty again while the same actors stay in the world.
            for (int i = 0; i < storedCount; ++i) {
                this.storedPickups[this.level] = GameCanvas2.removeRange(this.storedPickups[this.level], this.storedPickups[this.level].length - 3, this.storedPickups[this.level].length - 1);
            }
            // Each slot writes a presence flag first, so loadGame knows whether a task record
            // follows.
            for (int slot = 0; slot < 3; ++slot) {
                if (this.slotTasks[slot] != null) {
                    dataOutputStream.writeBoolean(true);
                    this.writeTask(this.slotTasks[slot], dataOutputStream);
                }
                else {
                    dataOutputStream.writeBoolean(false);
                }
            }
            for (int levelIndex = 0; levelIndex < 9; ++levelIndex) {
                dataOutputStream.writeShort(this.tileChanges[levelIndex].length);
                for (int i = 0; i < this.tileChanges[levelIndex].length; ++i) {
                    dataOutputStream.writeShort(this.tileChanges[levelIndex][i]);
                }
            }
            // The bytes must be in the shared static buffer when RecordStorage.saveRecord runs,
            // and the buffer is dropped right after.
            Renderer.savedGameData = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            saved = RecordStorage.saveRecord(1);
            Renderer.savedGameData = null;
        }
        catch (Exception ex) {}
        // The first save of a session that is stored also writes record 0 and rebuilds the menus,
        // which may depend on a save existing.
        if (saved && !GameCanvas2.savedGameExists) {
            GameCanvas2.savedGameExists = true;
            RecordStorage.saveRecord(0);
            MenuScreen.initMenus();
        }
    }

    /**
     * Mirrors saveGame field by field. Loaded tasks are indexed by id so that linkTask can turn
     * the saved numeric references back into nodes. It always enters level 8 with the player at
     * 64512, which is (10 * 24 + 12) << 8, the centre of tile 10, and mode 2 keeps loadMap from
     * saving first.
     */
    public final void loadGame() {
        try {
            RecordStorage.loadRecord(1);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Renderer.savedGameData));
            this.energy = dataInputStream.readShort() * 1000;
            this.eventCounter = dataInputStream.readByte();
            for (int i = 0; i < 31; ++i) {
                this.inventoryCounts[i] = dataInputStream.readShort();
            }
            final byte toolCount = dataInputStream.readByte();
            // Tool ids come back from single bytes, matching the writeByte calls in saveGame.
            this.ownedIds = new short[toolCount];
            for (int j = 0; j < toolCount; ++j) {
                this.ownedIds[j] = (short)dataInputStream.readByte();
            }
            for (int k = 0; k < this.discoveredFish.length; ++k) {
                this.discoveredFish[k] = dataInputStream.readBoolean();
            }
            for (int i = 0; i < this.discoveredBugs.length; ++i) {
                this.discoveredBugs[i] = dataInputStream.readBoolean();
            }
            for (int i = 0; i < this.storyFlags.length; ++i) {
                this.storyFlags[i] = (short)dataInputStream.readByte();
            }
            for (int slot = 0; slot < 3; ++slot) {
                this.slotActors[slot].slots[15] = dataInputStream.readByte();
                this.slotActors[slot].setX(dataInputStream.readInt());
                this.slotActors[slot].setY(dataInputStream.readInt());
            }
            for (int levelIndex = 0; levelIndex < 9; ++levelIndex) {
                this.regrowSchedule[levelIndex] = new short[dataInputStream.readShort()];
                for (int i = 0; i < this.regrowSchedule[levelIndex].length; ++i) {
                    this.regrowSchedule[levelIndex][i] = dataInputStream.readShort();
                }
                this.storedPickups[levelIndex] = new short[dataInputStream.readShort()];
                for (int i = 0; i < this.storedPickups[levelIndex].length; ++i) {
                    this.storedPickups[levelIndex][i] = dataInputStream.readShort();
                }
            }
            // Only the top-level slot tasks are put in the table, so saved references to other
            // nodes resolve to null through Hashtable.get.
            final Hashtable tasksById = new Hashtable();
            for (int slot = 0; slot < 3; ++slot) {
                final boolean hasTask;
                if (hasTask = dataInputStream.readBoolean()) {
                    this.slotTasks[slot] = this.readTask(dataInputStream);
                    tasksById.put(new Integer(this.slotTasks[slot].id), this.slotTasks[slot]);
                }
            }
            // Linking runs only after all three tasks are read, so a task may refer to a task
            // loaded after it.
            for (int slot = 0; slot < 3; ++slot) {
                this.linkTask(tasksById, this.slotTasks[slot]);
            }
            for (int levelIndex = 0; levelIndex < 9; ++levelIndex) {
                this.tileChanges[levelIndex] = new short[dataInputStream.readShort()];
                for (int i = 0; i < this.tileChanges[levelIndex].length; ++i) {
                    this.tileChanges[levelIndex][i] = dataInputStream.readShort();
                }
            }
            // Loading the map must follow the restored tileChanges, regrowSchedule and
            // storedPickups, because loadMap replays and consumes them.
            this.loadMap(8, 2);
            this.player.setX(64512);
            this.player.setY(64512);
            this.updateCamera(true);
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Tasks with ids of 10000 or more are built at run time and saved whole via toBytes, with a
     * short length. Scripted tasks save only id, cursor and each child's active flag, because
     * readTask can rebuild them from eventScripts.
     */
    public final void writeTask(final SceneNode task, final DataOutputStream dataOutputStream) {
        try {
            if (task.id >= 10000) {
                dataOutputStream.writeBoolean(true);
                final byte[] bytes = task.toBytes();
                dataOutputStream.writeShort(bytes.length);
                dataOutputStream.write(bytes);
            }
            else {
                dataOutputStream.writeBoolean(false);
                dataOutputStream.writeShort(task.id);
                dataOutputStream.writeByte(task.cursor);
                dataOutputStream.writeByte(task.children.length);
                for (int i = 0; i < task.children.length; ++i) {
                    dataOutputStream.writeBoolean(task.children[i].active);
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Returns null when reading fails. A scripted task is rebuilt by buildTask, its cursor
     * restored, and every data block rebound to it before the saved active flags are applied by
     * position. The saved child count must not exceed the rebuilt one.
     */
    public final SceneNode readTask(final DataInputStream dataInputStream) {
        SceneNode task = null;
        try {
            if (dataInputStream.readBoolean()) {
                final byte[] bytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(bytes);
                task = new SceneNode(bytes);
            }
            else {
                final short taskId = dataInputStream.readShort();
                final byte cursor = dataInputStream.readByte();
                (task = this.buildTask(taskId)).cursor = cursor;
                for (int i = 0; i < task.childCount(); ++i) {
                    if (task.children[i] != null && task.children[i].data != null) {
                        this.bindAction(task, task.children[i], task.children[i].data);
                    }
                }
                final byte savedChildCount = dataInputStream.readByte();
                for (int j = 0; j < savedChildCount; ++j) {
                    task.children[j].active = dataInputStream.readBoolean();
                }
            }
        }
        catch (Exception ex) {}
        return task;
    }

    /**
     * Ids saved in place of node references (spriteId for link, layer for parent, plus the data
     * block's links) are replaced by nodes from the table. Each is set to -1 afterwards so a
     * second pass leaves it untouched. The walk recurses through all children, and null children
     * or a null task are skipped.
     */
    public final void linkTask(final Hashtable tasksById, final SceneNode task) {
        if (task == null) {
            return;
        }
        if (task.spriteId != -1) {
            task.link = (SceneNode)tasksById.get(new Integer(task.spriteId));
            task.spriteId = -1;
        }
        if (task.layer != -1) {
            task.parent = (SceneNode)tasksById.get(new Integer(task.layer));
            task.layer = -1;
        }
        if (task.data != null) {
            this.linkAction(tasksById, task.data);
        }
        if (task.children != null) {
            for (int i = 0; i < task.children.length; ++i) {
                this.linkTask(tasksById, task.children[i]);
            }
        }
    }

    public final void linkAction(final Hashtable tasksById, final DataBlock dataBlock) {
        // rowIndex and colIndex are saved task ids. They are resolved to nodeA and nodeB here and
        // marked done with -1.
        if (dataBlock.rowIndex != -1) {
            dataBlock.nodeA = (SceneNode)tasksById.get(new Integer(dataBlock.rowIndex));
            dataBlock.rowIndex = -1;
        }
        if (dataBlock.colIndex != -1) {
            dataBlock.nodeB = (SceneNode)tasksById.get(new Integer(dataBlock.colIndex));
            dataBlock.colIndex = -1;
        }
    }

    // returns the level adjacent in the given direction on the 3x3 level grid, or -1
    public final int neighborLevel(final int fromLevel, final int direction) {
        // Levels are numbered row * 3 + col. Direction 2 subtracts 3 and 4 adds 3, each bounded to
        // 0..8, and 8 and 16 step by one within the row. For example, level 4 with direction 2
        // gives 1, and level 1 with direction 2 would be -2, so -1 is returned; so is level 3
        // with direction 8.
        if (direction == 2) {
            final int neighbor;
            if ((neighbor = fromLevel - 3) >= 0) {
                return neighbor;
            }
        }
        else if (direction == 4) {
            final int neighbor;
            if ((neighbor = fromLevel + 3) < 9) {
                return neighbor;
            }
        }
        else if (direction == 8) {
            final int neighbor;
            if ((neighbor = fromLevel - 1) >= 0 && fromLevel % 3 != 0) {
                return neighbor;
            }
        }
        else if (direction == 16) {
            final int neighbor;
            if ((neighbor = fromLevel + 1) < 9 && fromLevel % 3 != 2) {
                return neighbor;
            }
        }
        return -1;
    }

    public final void loadMap(final int newLevel, final int mode) {
        // Mode 1 saves before leaving. That save enters the loading screen itself, so it is closed
        // here before the next one opens.
        if (mode == 1) {
            this.saveGame();
            GameCanvas2.instance.connecting = false;
            GameCanvas2.endLoading();
        }
        GameCanvas2.beginLoading();
        // Dropping the block images lets the garbage collector reclaim them before the new map
        // loads. Code that redraws blocks checks tileImages for null.
        this.tileImages = null;
        System.gc();
        // Tracked pickups still on the old level are kept in its storedPickups before the list is
        // cleared. The check on level skips this on the first load.
        if (!this.skipSpawns && this.level != -1) {
            for (Sprite actor = this.actorHead; actor != null; actor = actor.next) {
                if (actor.type == 14 && this.isSpawnTracked(actor.slots[0])) {
                    this.storeActor(actor, this.level);
                }
            }
        }
        // Unlinking every actor matters because addActor only accepts sprites whose next and prev
        // are both null.
        this.clearActors();
        this.level = newLevel;
        final String resourceName = "L" + newLevel;
        ResourceArchive.openPak("/res_1.pak");
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceArchive.readResource(resourceName)));
        this.mapTiles = new byte[400];
        try {
            // The first 400 bytes are the tile map. The same stream is read further by
            // loadPlacedObjects after close, which works because closing a ByteArrayInputStream
            // has no effect.
            dataInputStream.readFully(this.mapTiles);
            dataInputStream.close();
        }
        catch (Exception ex) {}
        ResourceArchive.closePak(true);
        // The clock is read before night and the scatter table are chosen.
        this.updateClock();
        this.isNight = this.isTimeOfDay(2);
        if (!this.skipSpawns) {
            // Saved edits are replayed with recording off so they are not added to tileChanges a
            // second time.
            for (int k = 0; k < this.tileChanges[newLevel].length; k += 3) {
                this.setTileAt(this.tileChanges[newLevel][k], this.tileChanges[newLevel][k + 1], this.tileChanges[newLevel][k + 2], false);
            }
        }
        this.loadPlacedObjects(dataInputStream);
        this.addActor(this.player);
        this.tradeOpen = false;
        this.cameraTarget = this.player;
        // Every slot actor re-evaluates its target on each load, even when it lives on another
        // level and is not added.
        for (int slot = 0; slot < 3; ++slot) {
            if (this.slotActors[slot].slots[15] == newLevel) {
                this.addActor(this.slotActors[slot]);
            }
            this.slotActors[slot].findTarget();
        }
        if (!this.skipSpawns) {
            // Draws levelScatterCount entries from the day or night table; a draw of -1 means no
            // entry was hit and places nothing.
            final byte[] picks = this.rollTable(this.levelScatterCount[this.level], this.isTimeOfDay(1) ? this.dayItemTable[this.level] : this.nightItemTable[this.level]);
            for (int i = 0; i < picks.length; ++i) {
                if (picks[i] >= 0) {
                    this.scatterItems(picks[i], 1);
                }
            }
        }
        if (!this.skipSpawns) {
            this.spawnRandomItems();
        }
        // Actors added above only join the list here, and sorting must follow so the first paint
        // has a draw chain.
        this.flushAddQueue();
        this.sortActors();
        // Feeding each actor its own coordinates runs setX and setY again, so whatever those
        // setters derive is refreshed now that the list is complete.
        for (Sprite actor = this.actorHead; actor != null; actor = actor.next) {
            actor.setX(actor.x);
            actor.setY(actor.y);
        }
        // The camera jumps straight to the player instead of easing across the new map.
        this.updateCamera(true);
        // Event 25 has no case in handleAction. It only advances tasks whose current node waits
        // for it, and the drain just below runs them.
        this.addAction(new DataBlock(25));
        this.drainActions();
        // tiles whose regrow time has passed grow back and drop an item
        for (int entry = 0; entry < this.regrowSchedule[this.level].length; entry += 8) {
            final Calendar regrowTime;
            (regrowTime = Calendar.getInstance()).set(1, this.regrowSchedule[this.level][entry + 2]);
            regrowTime.set(2, this.regrowSchedule[this.level][entry + 3]);
            regrowTime.set(5, this.regrowSchedule[this.level][entry + 4]);
            regrowTime.set(11, this.regrowSchedule[this.level][entry + 5]);
            regrowTime.set(12, this.regrowSchedule[this.level][entry + 6]);
            regrowTime.set(13, this.regrowSchedule[this.level][entry + 7]);
            if (this.calendar.after(regrowTime)) {
                // The tile returns to the first growth stage and is recorded, so the change
                // survives the next level change and the save.
                this.setTileAt(this.regrowSchedule[this.level][entry], this.regrowSchedule[this.level][entry + 1], Renderer.firstGrowthTile, true);
                final Sprite pickup;
                (pickup = Sprite.makePickup(this.rollTable(1, this.regrowTable)[0], this.regrowSchedule[this.level][entry + 1] * 24 + 12 << 8, this.regrowSchedule[this.level][entry] * 24 + 12 << 8)).setX(pickup.x);
                pickup.setY(pickup.y);
                this.addActor(pickup);
                // Removing the due entry shifts the following entry into its place, so the index
                // steps back by 8 to examine that position again.
                this.regrowSchedule[this.level] = GameCanvas2.removeRange(this.regrowSchedule[this.level], entry, entry + 7);
                entry -= 8;
            }
        }
        // Block images are rebuilt only after all tile changes above, so they show the regrown
        // tiles.
        this.tileImages = new Image[16];
        this.updateTileImages(true, -1, -1);
        // Stored pickups come back at their saved pixel positions shifted into fixed point, and
        // the list is emptied so they are not spawned twice.
        for (int entry = 0; entry < this.storedPickups[this.level].length; entry += 3) {
            this.addActor(Sprite.makePickup(this.storedPickups[this.level][entry], this.storedPickups[this.level][entry + 1] << 8, this.storedPickups[this.level][entry + 2] << 8));
        }
        this.storedPickups[this.level] = new short[0];
        GameCanvas2.endLoading();
        Renderer.needsRepaint = true;
        // Each level picks its own music track from mapTrackIds.
        MainCanvas.playTrack(this.mapTrackIds[this.level]);
    }

    // redraws the cached 4x4 map blocks: all of them, or only the one holding the given tile
    public final void updateTileImages(final boolean b, final int tileRow, final int tileColumn) {
        // Dividing the pixel positions of tileRow and tileColumn by the block size gives the
        // block, so tile (12, 7) lies in block row 2, col 1, index 9. Passing -1 for both redraws
        // all sixteen blocks, and the first argument is not read.
        final int blockRow = tileRow * Renderer.TILE_H / this.blockSize;
        final int blockColumn = tileColumn * Renderer.TILE_W / this.blockSize;
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                final int blockIndex = j + 4 * i;
                boolean redraw = false;
                final boolean hit = i == blockRow && j == blockColumn;
                if (tileRow == -1 && tileColumn == -1) {
                    redraw = true;
                }
                else if (hit) {
                    redraw = true;
                }
                if (redraw) {
                    final int blockX = j * this.blockSize;
                    final int blockY = i * this.blockSize;
                    // A block image is created once and then drawn over in place on later redraws.
                    if (this.tileImages[blockIndex] == null) {
                        this.tileImages[blockIndex] = Image.createImage(this.blockSize, this.blockSize);
                    }
                    final Graphics graphics = this.tileImages[blockIndex].getGraphics();
                    this.forceFullDraw = true;
                    // Shifting the painter by the block's negative origin puts that block's tiles
                    // at the image's 0,0. forceFullDraw turns off the camera culling that would
                    // otherwise skip tiles off screen.
                    this.paintLayers(graphics, -blockX, -blockY);
                    this.forceFullDraw = false;
                }
            }
        }
    }

    public final void spawnRandomItems() {
        // i is the row and j the column. Each matching tile spawns item 3 when
        // randomNonNegative(100) is below 4, at a random pixel inside the tile.
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 20; ++j) {
                final int tile;
                if (GameCanvas2.containsByte(tile = this.tileAt(i, j), this.spawnTiles) && GameCanvas2.randomNonNegative(100) < 4) {
                    this.addActor(Sprite.makePickup(3, j * 24 + GameCanvas2.randomNonNegative(24) << 8, i * 24 + GameCanvas2.randomNonNegative(24) << 8));
                }
            }
        }
    }

    /**
     * Mode 0 always matches. Mode 1 is day, hours 6 to 17, and mode 2 is night, hours 18 to 5,
     * read from calendar's 24-hour field. The result depends on the last updateClock call.
     */
    public final boolean isTimeOfDay(final int mode) {
        if (mode == 0) {
            return true;
        }
        if (mode == 1) {
            if (this.calendar.get(11) >= 6 && this.calendar.get(11) < 18) {
                return true;
            }
        }
        else if (mode == 2 && (this.calendar.get(11) >= 18 || this.calendar.get(11) < 6)) {
            return true;
        }
        return false;
    }

    /**
     * Clearing both links lets the same actors be added again later, because addActor rejects
     * linked sprites.
     */
    private final void clearActors() {
        Sprite following;
        for (Sprite actor = this.actorHead; actor != null; actor = following) {
            following = actor.next;
            actor.prev = null;
            actor.next = null;
        }
        this.actorHead = null;
        this.actorTail = null;
    }

    /**
     * All HUD, toolbar and tile images come from the first archive. Tile images are named t00 to
     * t28, with a leading zero for indices below 10.
     */
    private final void loadImages() {
        ResourceArchive.openPak("/res_0.pak");
        Renderer.imgHudFrame = new Sprite2("hu.png");
        Renderer.imgMarkers = new Sprite2("ha.png").splitColumns(5);
        Renderer.imgHudBar = new Sprite2("hb.png");
        Renderer.imgArrow = new Sprite2("ia.png");
        Renderer.imgToolbar = new Sprite2("lt.png");
        GameCanvas2.setProgress(60);
        Renderer.imgToolIcons = new Sprite2("lti.png").splitColumns(2);
        Renderer.imgTiles = new Sprite2[29];
        for (int i = 0; i < Renderer.imgTiles.length; ++i) {
            String name = "t";
            if (i < 10) {
                name = name + "0";
            }
            Renderer.imgTiles[i] = new Sprite2(name + i + ".png");
        }
        Renderer.imgCursor = new Sprite2("tg.png");
        Renderer.imgTileSel = new Sprite2("ts.png");
        Renderer.imgTimeIcons = new Sprite2("tt.png").splitColumns(2);
    }

    /**
     * alertActor uses frame set 13, which must already be loaded. menuTop places the menu two
     * pixels below the HUD.
     */
    public final void initInventory() {
        this.inventoryCounts = new short[31];
        this.ownedIds = new short[0];
        this.alertActor = Sprite.makeSprite(Renderer.animIds[13]);
        this.menuTop = this.viewOffsetY + 2;
        this.toolbarHeight = Renderer.imgToolbar.height;
        this.menuRowGap = 3;
        this.menuTextX = 3;
    }

    public final void initLayout() {
        this.cameraOffsetY = this.viewOffsetY >> 1;
        // The dialog text width leaves room for a soft-key button. dialogHeight is the panel height
        // for three text lines plus padding.
        this.dialogWidth = 122 - (GameCanvas2.buttonImages[0].width + 2);
        this.dialogHeight = 6 + 3 * GameCanvas2.fontHeight(MainCanvas.plainFont, 2) + 4 - 5;
        this.dialogLinesPerPage = 3;
        // Floating gain text starts to the right of a button and a marker icon.
        this.floatingTextX = 4 + GameCanvas2.buttonImages[0].width + Renderer.imgMarkers[0].width + 2;
    }

    public final void addAction(final DataBlock dataBlock) {
        this.pendingEvents.addElement(dataBlock);
    }

    public final boolean hasPendingActions() {
        if (this.pendingEvents == null) {
            return false;
        }
        if (this.pendingEvents.size() > 0) {
            return true;
        }
        return false;
    }

    public final DataBlock popAction() {
        // Always takes the oldest event. Callers must check hasPendingActions first, because an
        // empty Vector throws on elementAt(0).
        final DataBlock dataBlock = (DataBlock)this.pendingEvents.elementAt(0);
        this.pendingEvents.removeElement(dataBlock);
        return dataBlock;
    }

    public final void setState(final int newState) {
        this.setStateAndSub(newState, 0);
    }

    public final void setStateAndSub(final int newState, final int newSubState) {
        // Only leaving the world state records its subState, so returning from the menu restores
        // an action or tutorial state instead of a menu value.
        if (this.state == 0) {
            this.prevState = this.subState;
        }
        this.state = newState;
        this.subState = newSubState;
    }

    public final boolean isInState(final int state, final int subState) {
        if (this.state == state && this.subState == subState) {
            return true;
        }
        return false;
    }

    /**
     * Runs one frame. Pending events are handled first, then the next queued task starts if none
     * is active. Only then do the camera, world logic or menu run, and finally the meter easing
     * and the fade timer.
     */
    public final void update() {
        if (this.hasPendingActions()) {
            this.drainActions();
        }
        if (this.activeTask == null && this.taskQueue.size() > 0) {
            this.startNextTask();
            this.drainActions();
        }
        if (Sprite.world == null) {
            return;
        }
        if (this.resetTime != -1 && this.gameTime >= this.resetTime) {
            this.resetTime = -1;
        }
        this.updateCamera(false);
        switch (this.state) {
            case 0: {
                if (this.player.slots[8] != 0) {
                    this.player.setDirection(2);
                }
                // When the meter sits exactly on one of these values, the player is stopped and
                // turned, and label 126 is queued.
                if (this.energy == 4999 || this.energy == 5000 || this.energy == 9999 || this.energy == 10000) {
                    this.player.reset();
                    this.player.setDirection(2);
                    this.enqueueTask(SceneNode.createDialog(126, 3));
                }
                if (this.dialogLines != null) {
                    if (this.dialogTextY > this.dialogTextTargetY) {
                        // The panel moves half the remaining distance per frame, at least one
                        // pixel. From 160 to a target of 120 it passes 140, 130, 125, 123, 122,
                        // 121 and 120.
                        final int step = Math.max(1, this.dialogTextY - this.dialogTextTargetY >> 1);
                        this.dialogTextY -= step;
                    }
                    if (this.dialogTextY == this.dialogTextTargetY && (GameCanvas2.consumePressed(16) || GameCanvas2.consumePressed(64))) {
                        // Once the last page is shown, confirming emits event 10, which closes the
                        // dialog. Otherwise the text pages forward by dialogLinesPerPage lines.
                        if (this.dialogScroll + this.dialogLinesPerPage >= this.dialogLines.length) {
                            this.addAction(new DataBlock(10, this.player, this.hoverActor));
                        }
                        else {
                            this.dialogScroll += this.dialogLinesPerPage;
                        }
                    }
                    // All keys are consumed while a dialog is open, so the world and menus do not
                    // react to them.
                    GameCanvas2.clearKeys();
                }
                if (this.subState == 1) {
                    this.updateAction();
                }
                for (Sprite actor = this.actorHead; actor != null; actor = actor.next) {
                    boolean canStep = true;
                    // Type 5 actors are frozen during dialogs and transitions. Type 12 actors step
                    // twice per frame, so they move at double speed.
                    if (actor.type == 5 && (this.dialogLines != null || this.phase != 0)) {
                        canStep = false;
                    }
                    if (canStep && actor.awake) {
                        actor.step();
                        if (actor.type == 12) {
                            actor.step();
                        }
                    }
                }
                // Removals run before additions, so an actor removed and re-added in the same
                // frame ends up linked.
                this.flushRemoveQueue();
                this.flushAddQueue();
                // A new gain notice starts only after the previous banner has expired and while no
                // task or dialog is active.
                if (this.bannerEnd < this.gameTime) {
                    if (this.activeTask == null && this.dialogLines == null && this.rewardQueue.size() > 0) {
                        final short[] reward = (short[])this.rewardQueue.elementAt(0);
                        this.rewardQueue.removeElementAt(0);
                        this.showItemGain(reward[0], reward[1], reward[2]);
                    }
                }
                else if (this.floatingText != null && this.gameTime > this.floatingTextEnd && this.floatingTextCurrentX > -128) {
                    this.floatingTextCurrentX -= 10;
                }
                if (this.gameTime < this.alertEnd) {
                    this.alertActor.step();
                }
                this.sortActors();
                ++this.frameCount;
                // gameTime advances only in the world state, so deadlines pause while the menu is
                // open.
                this.gameTime += 60;
                if (this.creditLines != null) {
                    // Credits scroll 3 pixels per frame. When they reach scrollMax they close and
                    // emit event 29 for tasks that wait on the credits.
                    if (this.scrollY > this.scrollMax) {
                        if (this.frameCount % 1 == 0) {
                            this.scrollY -= 3;
                        }
                    }
                    else {
                        this.creditLines = null;
                        this.addAction(new DataBlock(29));
                    }
                    GameCanvas2.clearKeys();
                }
                if (this.dialogLines == null && this.creditLines == null && this.phase == 0) {
                    // Key 64 leaves for menu screen 8 and key 128 opens the inventory menu. Both
                    // need the world to be free of dialogs, credits and transitions, and the
                    // inventory menu is also blocked by storyLocked or the tutorial subState.
                    if (GameCanvas2.isKeyHeld(64)) {
                        GameCanvas2.clearKeys();
                        MenuScreen.enterMenu(MenuScreen.MENU_INGAME, true);
                        GameCanvas2.state = 6;
                        break;
                    }
                    if (!this.storyLocked && this.dialogLines == null && GameCanvas2.isKeyHeld(128)) {
                        GameCanvas2.clearKeys();
                        if (!this.isInState(0, 2)) {
                            this.openMainMenu();
                        }
                    }
                }
                break;
            }
            case 1: {
                this.updateMenu();
                break;
            }
            default:
                break;
        }
        if (this.displayedEnergy != this.energy) {
            // The displayed meter closes half the gap per frame, at least 1. Going from 60000 to
            // 70000, it passes 65000, 67500 and 68750 before settling in steps of 1 at the end.
            if (this.displayedEnergy < this.energy) {
                this.displayedEnergy += Math.max(1, this.energy - this.displayedEnergy >> 1);
            }
            else if (this.displayedEnergy > this.energy) {
                this.displayedEnergy -= Math.max(1, this.displayedEnergy - this.energy >> 1);
            }
            Renderer.needsRepaint = true;
        }
        // Every frame outside a fade-out forces a HUD redraw.
        if (this.phase != 2) {
            Renderer.needsRepaint = true;
        }
        if (this.phase == 1 || this.phase == 2) {
            // Transitions last 17 frames. A fade-in ends in normal play and a fade-out ends in
            // solid black, and event 18 lets waiting tasks continue.
            ++this.phaseTimer;
            if (this.phaseTimer > 16) {
                if (this.phase == 1) {
                    this.phase = 0;
                }
                else {
                    this.phase = 4;
                }
                this.addAction(new DataBlock(18));
            }
        }
    }

    public final void updateMenu() {
        // Key 128 closes the menu, dropping its lists, and returns to the world with the saved
        // subState.
        if (GameCanvas2.consumePressed(128)) {
            GameCanvas2.clearKeys();
            this.menuLabels = null;
            this.menuEnabled = null;
            this.menuIds = null;
            this.menuHeaders = null;
            this.menuCheckable = null;
            this.setStateAndSub(0, this.prevState);
        }
        else if (GameCanvas2.consumePressed(4)) {
            // Left and right switch tabs with wrap-around and reopen the menu at the top of the
            // new list.
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = this.menuItems.length - 1;
            }
            this.openMenu(this.menuItems[this.menuIndex]);
            this.menuCursor = 0;
            this.menuScroll = 0;
        }
        else if (GameCanvas2.consumePressed(8)) {
            ++this.menuIndex;
            if (this.menuIndex > this.menuItems.length - 1) {
                this.menuIndex = 0;
            }
            this.openMenu(this.menuItems[this.menuIndex]);
            this.menuCursor = 0;
            this.menuScroll = 0;
        }
        else if (GameCanvas2.isKeyHeld(1) && this.nextInputTime == -1L) {
            this.nextInputTime = System.currentTimeMillis() + 100L;
            if (this.menuActive) {
                this.moveMenuCursorUp(false);
                // Moving up past the first row wraps to the last enabled row. The view then
                // scrolls so that row is at the bottom, and further while the row just below the
                // window is disabled, so the lines under it stay visible.
                if (this.menuCursor < 0) {
                    this.menuCursor = this.menuLabels.length - 1;
                    this.moveMenuCursorUp(true);
                    this.menuScroll = Math.max(0, this.menuCursor - this.menuRowsVisible + 1);
                    while (this.menuScroll + this.menuRowsVisible < this.menuEnabled.length && !this.menuEnabled[this.menuScroll + this.menuRowsVisible]) {
                        ++this.menuScroll;
                    }
                }
                else {
                    this.menuScroll = Math.min(this.menuScroll, this.menuCursor);
                }
            }
            else if (this.menuMode == 3 || this.menuLabels.length > this.menuRowsVisible) {
                // The collection list always has 50 virtual rows and is rebuilt for every scroll
                // position. Other lists scroll only when longer than the window and wrap from top
                // to bottom.
                --this.menuScroll;
                if (this.menuScroll < 0) {
                    if (this.menuMode == 3) {
                        this.menuScroll = 49;
                    }
                    else {
                        this.menuScroll = this.menuLabels.length - this.menuRowsVisible;
                    }
                }
                if (this.menuMode == 3) {
                    this.refreshMenu();
                }
            }
        }
        else if (GameCanvas2.isKeyHeld(2) && this.nextInputTime == -1L) {
            this.nextInputTime = System.currentTimeMillis() + 100L;
            if (this.menuActive) {
                this.moveMenuCursorDown(false);
                // Moving down past the last row wraps to the top. Otherwise the view follows the
                // cursor and, as above, pulls disabled lines below it into view.
                if (this.menuCursor > this.menuLabels.length - 1) {
                    this.menuCursor = 0;
                    this.menuScroll = 0;
                }
                else {
                    this.menuScroll = Math.max(this.menuScroll, this.menuCursor - this.menuRowsVisible + 1);
                    while (this.menuScroll + this.menuRowsVisible < this.menuEnabled.length && !this.menuEnabled[this.menuScroll + this.menuRowsVisible]) {
                        ++this.menuScroll;
                    }
                }
            }
            else if (this.menuMode == 3 || this.menuLabels.length > this.menuRowsVisible) {
                ++this.menuScroll;
                // In the collection list, scrolling past row 49 returns to row 0, and the window
                // is rebuilt.
                if (this.menuMode == 3) {
                    if (this.menuScroll >= 50) {
                        this.menuScroll = 0;
                    }
                    this.refreshMenu();
                }
                else if (this.menuScroll > this.menuLabels.length - this.menuRowsVisible) {
                    this.menuScroll = 0;
                }
            }
        }
        else if (GameCanvas2.consumePressed(16) || GameCanvas2.consumePressed(64)) {
            this.activateMenuItem();
        }
        // The repeat delay ends on the first frame after the deadline, letting the next held key
        // through.
        if (this.nextInputTime != -1L && System.currentTimeMillis() > this.nextInputTime) {
            this.nextInputTime = -1L;
        }
    }

    /**
     * With includeCurrent false the cursor steps back before each test, moving to the previous
     * enabled row. With includeCurrent true the current row is tested first. The search stops at
     * an enabled row or once the cursor is below 0, for example enabled {T,F,F,T} from row 3 lands
     * on 0. The view scrolls up to keep the cursor visible.
     */
    public final void moveMenuCursorUp(final boolean includeCurrent) {
        if (this.menuEnabled == null || this.menuEnabled.length == 0) {
            return;
        }
        for (int i = this.menuCursor; i > -2; --i) {
            if (!includeCurrent) {
                --this.menuCursor;
            }
            if (this.menuCursor < 0 || (this.menuCursor >= 0 && this.menuCursor < this.menuEnabled.length && this.menuEnabled[this.menuCursor])) {
                break;
            }
            if (includeCurrent) {
                --this.menuCursor;
            }
        }
        if (this.menuCursor < this.menuScroll) {
            this.menuScroll = this.menuCursor;
        }
    }

    /**
     * Mirror of moveMenuCursorUp. It stops at the next enabled row, or leaves the cursor at
     * menuLabels.length when none remains, which the callers treat as passing the end.
     */
    public final void moveMenuCursorDown(final boolean includeCurrent) {
        if (this.menuEnabled == null || this.menuEnabled.length == 0) {
            return;
        }
        for (int i = this.menuCursor; i < this.menuLabels.length; ++i) {
            if (!includeCurrent) {
                ++this.menuCursor;
            }
            if (this.menuCursor >= this.menuLabels.length) {
                return;
            }
            if (this.menuEnabled[this.menuCursor]) {
                return;
            }
            if (includeCurrent) {
                ++this.menuCursor;
            }
        }
    }

    public final void updateClock() {
        // calendar follows the system clock plus timeOffset. isTimeOfDay and the regrow deadlines
        // read it only after this runs.
        this.currentDate.setTime(System.currentTimeMillis() + this.timeOffset);
        this.calendar.setTime(this.currentDate);
        this.calendar.get(10);
    }

    /**
     * Ends any running action and enters the tutorial subState, then queues one scripted sequence:
     * two dialogues, fades, a level load, a move to tile 10's centre (64512), a camera focus, an
     * event 28 that sets state 0 and subState 0 again, a player reset and an input unlock.
     */
    public final void startTutorial() {
        this.endAction();
        this.setStateAndSub(0, 2);
        this.inTutorial = true;
        this.player.setFrame(Renderer.animIds[9]);
        this.player.reset();
        GameCanvas2.clearKeys();
        final SceneNode firstDialog = SceneNode.createDialog(127, 3);
        final SceneNode fadeOut = SceneNode.createFade(0, false);
        final SceneNode loadLevel = SceneNode.createLoadMap(8, 2);
        final SceneNode movePlayer = SceneNode.createMoveActor(3, -1, 64512, 64512, 4, true, false);
        final SceneNode focusPlayer = SceneNode.createCameraFocus(3, true);
        final SceneNode fadeIn = SceneNode.createFade(1, false);
        final SceneNode secondDialog = SceneNode.createDialog(128, 3);
        final SceneNode resetState = new SceneNode();
        final DataBlock stateEvent;
        (stateEvent = new DataBlock(28)).intValues[0] = 0;
        stateEvent.intValues[1] = 0;
        resetState.data = stateEvent;
        final SceneNode resetPlayer = SceneNode.createPlayerReset(3, 0);
        final SceneNode unlockInput = SceneNode.createInputLock(2);
        this.queueSequence(new SceneNode[] { firstDialog, fadeOut, loadLevel, movePlayer, focusPlayer, fadeIn, secondDialog, resetState, resetPlayer, unlockInput });
    }

    public final void startAction(final int action) {
        // Every action except throwing consumes key 16 at once. Throwing needs to see that key
        // held to charge.
        if (action != 2) {
            GameCanvas2.clearKeyBits(16);
        }
        switch (action) {
            case 0: {
                // cast the fishing bobber in the facing direction
                GameCanvas2.clearKeys();
                this.struggleCount = 0;
                this.fishingTimeout = -1L;
                this.fishingResult = -1;
                // The cast angle is the facing angle plus a random offset. cos and sin scaled by
                // 768 give three pixels of travel per step, with sin negated because screen y
                // grows downward.
                this.castAngle = GameCanvas2.normalizeAngle(Sprite.angleOf(this.player.slots[9]) + GameCanvas2.randomSigned(31));
                this.caughtSpecies = -1;
                this.caughtIndex = -1;
                this.bobber = createActor(7, this.player.x, this.player.y);
                this.bobber.vy = 6400;
                this.bobber.dx = GameCanvas2.fixedMul(GameCanvas2.cosOf(this.castAngle), 768);
                this.bobber.dy = GameCanvas2.fixedMul(-GameCanvas2.sinOf(this.castAngle), 768);
                this.bobber.dz = 768;
                this.bobber.az = -128;
                this.bobber.setFrame(Renderer.animIds[11]);
                this.bobber.setAnim(2);
                this.bobber.addFlag(128);
                // kind 2 raises the bobber's sort key by 51200, so it is drawn above ground
                // actors.
                this.bobber.kind = 2;
                this.addActor(this.bobber);
                this.focusCamera(this.bobber);
                this.fishingPhase = 0;
                break;
            }
            case 1: {
                this.actionTarget = this.hoverActor;
                // slots[1] holds the target tile's row and slots[2] its column. Only tiles inside
                // the 20x20 map are changed.
                final int tileRow = this.actionTarget.slots[1];
                final int tileColumn;
                if ((tileColumn = this.actionTarget.slots[2]) >= 0 && tileColumn < 20 && tileRow >= 0 && tileRow < 20) {
                    final int tile = this.tileAt(tileRow, tileColumn);
                    // A tile on growth stage i moves to stage i + 1. With stages {2, 8}, tile 2
                    // becomes 8. The change is not recorded, so it is lost when the level reloads.
                    for (int i = 0; i < Renderer.growthTiles.length - 1; ++i) {
                        if (tile == Renderer.growthTiles[i]) {
                            this.setTileAt(tileRow, tileColumn, Renderer.growthTiles[i + 1], false);
                        }
                    }
                    if (this.tileImages != null) {
                        this.updateAnimation(action);
                        this.updateTileImages(true, tileRow, tileColumn);
                    }
                    // Three blast sprites with random direction values start at the tile's
                    // fixed-point centre.
                    final int centerX = tileColumn * 24 + 12 << 8;
                    final int centerY = tileRow * 24 + 12 << 8;
                    for (int j = 0; j < 3; ++j) {
                        this.addActor(Sprite.makeParticle(4, Renderer.animIds[6], centerX, centerY, GameCanvas2.randomSigned(256), GameCanvas2.randomSigned(256), 768, 8));
                    }
                }
                break;
            }
            case 2: {
                // Throwing stores the target and locks input until the key is released, which
                // endAction undoes.
                if (this.hoverActor != null) {
                    this.actionTarget = this.hoverActor;
                    this.inputLocked = true;
                }
                break;
            }
            case 4: {
                this.actionTarget = this.hoverActor;
                // The dug tile becomes tile 9 and is recorded, so the change survives level
                // changes until the regrow deadline passes.
                this.setTileAt(this.actionTarget.slots[1], this.actionTarget.slots[2], 9, true);
                if (this.tileImages != null) {
                    this.updateAnimation(action);
                    this.updateTileImages(true, this.actionTarget.slots[1], this.actionTarget.slots[2]);
                }
                // the tile regrows ten minutes from now
                final Calendar regrowTime;
                (regrowTime = Calendar.getInstance()).setTime(new Date(regrowTime.getTime().getTime() + 600000L));
                this.regrowSchedule[this.level] = GameCanvas2.concatShorts(this.regrowSchedule[this.level], new short[] { (short)this.actionTarget.slots[1], (short)this.actionTarget.slots[2], (short)regrowTime.get(1), (short)regrowTime.get(2), (short)regrowTime.get(5), (short)regrowTime.get(11), (short)regrowTime.get(12), (short)regrowTime.get(13) });
                break;
            }
            case 6: {
                // Type 5 actors give a gift chosen by their slots[26] row and their species' size
                // class. Class 2 takes the item and count from positions 4 and 5. The actor is
                // used up at once (so it gives one gift) and expires 800 game-time units later.
                if (this.hoverActor.type == 5) {
                    final byte[] gifts = this.giftTable[this.hoverActor.slots[26]];
                    final int pairIndex = this.fishSizeClass[this.hoverActor.slots[25]] << 1;
                    this.addItem(gifts[pairIndex], gifts[pairIndex + 1], true, 0);
                    this.hoverActor.expire = this.gameTime + 800;
                    this.hoverActor.used = true;
                    break;
                }
                // Other targets are picked up: event 4 makes handleAction add the item in the
                // actor's slots[0], and the actor leaves the world.
                this.actionTarget = this.hoverActor;
                this.actionTarget.used = true;
                this.addAction(new DataBlock(4, this.player, this.actionTarget));
                this.actionTarget.remove();
                break;
            }
            default:
                break;
        }
        // Actions with a fixed length lock input and end at actionEnd. At 60 game-time units per
        // frame, a 200-unit action lasts about four frames.
        if (Renderer.actionDurations[action] >= 0) {
            this.inputLocked = true;
            this.actionEnd = this.gameTime + Renderer.actionDurations[action];
        }
        else {
            this.actionEnd = -1;
        }
        this.player.reset();
        this.player.updateFrame();
        this.updateAnimation(action);
        this.actionStartTime = this.gameTime;
        // subState 1 makes update call updateAction every world frame until endAction resets it.
        this.currentAction = action;
        this.setStateAndSub(0, 1);
    }

    public final void updateAnimation(final int action) {
        // dirIndex turns the player's facing in slots[9] into a column of the action's animation
        // row, offset by one past the selector.
        final byte anim = this.actionAnims[action][Sprite.dirIndex(this.player.slots[9]) + 1];
        if (this.actionAnims[action][0] == 0) {
            this.player.setAnim(anim);
            return;
        }
        this.player.children[0].setAnim(anim);
    }

    public final void updateAction() {
        switch (this.currentAction) {
            case 0: {
                // Fishing runs as a per-frame state machine on fishingPhase. Any direction key
                // cancels it until a result is fixed, after which the result must play out.
                GameCanvas2.log("fishingState: " + this.fishingPhase);
                // a direction key cancels fishing unless a result is already decided
                if ((!GameCanvas2.consumePressed(1) && !GameCanvas2.consumePressed(2) && !GameCanvas2.consumePressed(4) && !GameCanvas2.consumePressed(8)) || this.fishingResult != -1) {
                    if (this.fishingPhase == 1 || this.fishingPhase == 2 || this.fishingPhase == 3) {
                        // In phase 3, key 16 pulls the fish's goal point 4 pixels toward the
                        // player. Pulling during a live bite adds to struggleCount, and a fourth
                        // pull within the decay window loses the fish.
                        if (GameCanvas2.consumePressed(16) && this.fishingPhase != 1 && this.fishingPhase != 2) {
                            final int angleToPlayer = GameCanvas2.directionDeg(this.fishTarget.x, this.fishTarget.y, this.player.x, this.player.y);
                            this.fishTarget.slots[0] = this.fishTarget.x + GameCanvas2.fixedMul(GameCanvas2.cosOf(angleToPlayer), 1024);
                            this.fishTarget.slots[1] = this.fishTarget.y + GameCanvas2.fixedMul(-GameCanvas2.sinOf(angleToPlayer), 1024);
                            if (this.biteTime != -1) {
                                this.lastStruggle = this.gameTime;
                                ++this.struggleCount;
                                if (this.struggleCount > 3) {
                                    this.fishingResult = 1;
                                    this.fishingPhase = 4;
                                    this.fishingTimeout = this.gameTime + 250;
                                    return;
                                }
                            }
                        }
                        // Once the fish's pull has drawn the bobber back to the player, being in
                        // phase 3 means the fish is caught. The splash position is kept for the
                        // celebration and the bobber is removed.
                        if (GameCanvas2.distanceSquared(this.player.x, this.player.y, this.bobber.x, this.bobber.y) < 57600) {
                            if (this.fishingPhase == 3) {
                                this.splashX = this.fishTarget.x;
                                this.splashY = this.fishTarget.y;
                                this.fishingResult = 0;
                                this.fishingTimeout = this.gameTime + 1000;
                                this.fishTarget.setFrame(Renderer.animIds[21]);
                                this.fishTarget.visible = true;
                                this.inputLocked = true;
                            }
                            this.releaseBobber();
                            this.fishingPhase = 4;
                            return;
                        }
                    }
                    if (this.fishingPhase == 1) {
                        // The first check in phase 1 only arms a 500-unit wait. After it, a
                        // species is rolled from the level's day or night table, and a size class
                        // of -1 waits another 500 before rolling again.
                        if (this.nextBiteAt == -1) {
                            this.nextBiteAt = this.gameTime + 500;
                        }
                        else if (this.gameTime > this.nextBiteAt) {
                            final byte species = this.rollTable(1, this.isTimeOfDay(1) ? this.dayFishTable[this.level] : this.nightFishTable[this.level])[0];
                            this.caughtSpecies = species;
                            this.caughtIndex = this.fishSizeClass[species];
                            if (this.caughtIndex != -1) {
                                final int angle = GameCanvas2.normalizeAngle(Sprite.angleOf(this.player.slots[9]) + GameCanvas2.randomSigned(90));
                                // The fish appears 20 pixels (5120) from the bobber in roughly the
                                // facing direction.
                                this.fishTarget = Sprite.makeFish(this.bobber.x + GameCanvas2.fixedMul(5120L, GameCanvas2.cosOf(angle)), this.bobber.y + GameCanvas2.fixedMul(5120L, -GameCanvas2.sinOf(angle)));
                                this.addActor(this.fishTarget);
                                this.fishingPhase = 2;
                                return;
                            }
                            this.nextBiteAt = this.gameTime + 500;
                        }
                    }
                    // The bite starts when the approaching fish comes close to the bobber. The
                    // fish's goal is then set 8 pixels beyond the bobber, away from the player.
                    if (this.fishingPhase == 2 && GameCanvas2.distanceSquared(this.bobber.x, this.bobber.y, this.fishTarget.x, this.fishTarget.y) < 2304) {
                        this.bobber.setAnim(1);
                        this.addActor(Sprite.makeSplash(this.bobber.x, this.bobber.y));
                        this.biteTime = this.gameTime + Renderer.biteDuration[this.caughtIndex] + GameCanvas2.randomNonNegative(Renderer.biteJitter[this.caughtIndex]);
                        final int angleFromPlayer = GameCanvas2.directionDeg(this.player.x, this.player.y, this.bobber.x, this.bobber.y);
                        this.fishTarget.slots[0] = this.bobber.slots[0] + GameCanvas2.fixedMul(2048L, GameCanvas2.cosOf(angleFromPlayer));
                        this.fishTarget.slots[1] = this.bobber.slots[1] + GameCanvas2.fixedMul(2048L, -GameCanvas2.sinOf(angleFromPlayer));
                        MainCanvas.vibrate(200);
                        this.fishingPhase = 3;
                    }
                    if (this.fishingPhase == 3) {
                        // A running bite ends at biteTime. Between bites, a new one is rolled
                        // every biteCheckInterval with the class's percentage, giving a splash and
                        // vibration.
                        if (this.biteTime != -1) {
                            if (this.gameTime >= this.biteTime) {
                                this.biteTime = -1;
                                this.lastBiteCheck = this.gameTime;
                                this.bobber.setAnim(0);
                            }
                        }
                        else if (this.gameTime >= this.lastBiteCheck + Renderer.biteCheckInterval[this.caughtIndex]) {
                            this.lastBiteCheck = this.gameTime;
                            if (GameCanvas2.randomNonNegative(101) < Renderer.biteChance[this.caughtIndex]) {
                                this.biteTime = this.gameTime + Renderer.biteDuration[this.caughtIndex] + GameCanvas2.randomNonNegative(Renderer.biteJitter[this.caughtIndex]);
                                this.bobber.setAnim(1);
                                MainCanvas.vibrate(200);
                                this.addActor(Sprite.makeSplash(this.bobber.x, this.bobber.y));
                            }
                        }
                        // The bobber is pinned 8 pixels from the fish's goal on the player's side,
                        // so it follows the fish.
                        final int angleToPlayer = GameCanvas2.directionDeg(this.fishTarget.slots[0], this.fishTarget.slots[1], this.player.x, this.player.y);
                        this.bobber.slots[0] = this.fishTarget.slots[0] + GameCanvas2.fixedMul(2048L, GameCanvas2.cosOf(angleToPlayer));
                        this.bobber.slots[1] = this.fishTarget.slots[1] + GameCanvas2.fixedMul(2048L, -GameCanvas2.sinOf(angleToPlayer));
                        // struggleCount falls by one every 500 game-time units, so pulls spread
                        // out slowly enough never reach the limit.
                        if (this.struggleCount > 0 && this.gameTime >= this.lastStruggle + 500) {
                            this.lastStruggle = this.gameTime;
                            --this.struggleCount;
                        }
                        // The fish escapes if it gets too far from the player, with result 2 shown
                        // after 500 units.
                        if (GameCanvas2.distanceSquared(this.player.x, this.player.y, this.fishTarget.x, this.fishTarget.y) > GameCanvas2.fixedMul(38400L, 38400L)) {
                            this.releaseBobber();
                            this.releaseFishTarget();
                            this.fishingPhase = 4;
                            this.fishingResult = 2;
                            this.fishingTimeout = this.gameTime + 500;
                            return;
                        }
                    }
                    if (this.fishingPhase == 4) {
                        if (this.gameTime > this.fishingTimeout) {
                            // Result 0 gives the item mapped from the species and marks it
                            // discovered. Results 1 and 2 queue their failure labels, and every
                            // result ends the action.
                            if (this.fishingResult == 0) {
                                this.addItem(GameCanvas2.lookupByte(this.fishItemMap, this.caughtSpecies), 1, true, 2);
                                if (!this.discoveredFish[this.caughtSpecies]) {
                                    this.discoveredFish[this.caughtSpecies] = true;
                                }
                                this.inputLocked = false;
                            }
                            else if (this.fishingResult == 1) {
                                this.enqueueTask(SceneNode.createDialog(121, 3));
                            }
                            else if (this.fishingResult == 2) {
                                this.enqueueTask(SceneNode.createDialog(122, 3));
                            }
                            this.endAction();
                            break;
                        }
                        // While the catch is shown, a splash near the saved point appears every
                        // fourth frame.
                        if (this.fishingResult == 0 && this.frameCount % 4 == 0) {
                            this.addActor(Sprite.makeSplash(this.splashX + GameCanvas2.randomSigned(2048), this.splashY + GameCanvas2.randomSigned(2048)));
                        }
                    }
                    break;
                }
                this.endAction();
                return;
            }
            case 2: {
                // throw strength grows while the key is held
                if (!GameCanvas2.isKeyHeld(16)) {
                    GameCanvas2.clearKeyBits(16);
                    if (this.actionTarget != null) {
                        final int strength = Math.min(this.gameTime - this.actionStartTime + 800, 1500);
                        final int angle = GameCanvas2.directionDeg(this.player.x, this.player.y, this.actionTarget.x, this.actionTarget.y);
                        final int stepX = GameCanvas2.fixedMul(strength, GameCanvas2.cosOf(angle));
                        final int stepY = GameCanvas2.fixedMul(strength, -GameCanvas2.sinOf(angle));
                        final Sprite projectile;
                        (projectile = Sprite.makeThrown(this.player.x + stepX, this.player.y + stepY, 5120, stepX, stepY, strength >> 1)).applyDrag();
                        this.addActor(projectile);
                        this.endAction();
                    }
                    break;
                }
                // After 1500 units of holding, the key bit is cleared so the throw fires at full
                // strength.
                if (this.gameTime - this.actionStartTime >= 1500) {
                    GameCanvas2.clearKeyBits(16);
                }
                break;
            }
            default:
                break;
        }
        // Fixed-length actions end here once gameTime reaches actionEnd, and input is unlocked.
        if (this.actionEnd != -1 && this.gameTime >= this.actionEnd) {
            this.endAction();
            this.inputLocked = false;
        }
    }

    public final void endAction() {
        switch (this.currentAction) {
            // Ending a cast returns the camera to the player, starts a 1000-unit pause in
            // resetTime, and removes the bobber and fish.
            case 0: {
                this.focusCamera(this.player);
                this.resetTime = this.gameTime + 1000;
                this.releaseBobber();
                this.releaseFishTarget();
                break;
            }
            case 2: {
                this.inputLocked = false;
                break;
            }
            default:
                break;
        }
        // Clearing the player's slots 11 and 12, the hover target and currentAction returns to
        // plain walking in subState 0.
        this.player.slots[12] = -1;
        this.player.slots[11] = -1;
        this.player.updateFrame();
        this.setHoverTarget(null);
        this.actionTarget = null;
        this.currentAction = -1;
        this.setStateAndSub(0, 0);
    }

    public final void releaseFishTarget() {
        if (this.fishTarget != null) {
            this.fishTarget.remove();
            this.fishTarget = null;
        }
    }

    public final void releaseBobber() {
        if (this.bobber != null) {
            this.bobber.remove();
            this.bobber = null;
        }
    }

    public final void focusCamera(final Sprite target) {
        this.focusCamera(target, false);
    }

    /**
     * A forced target (forced true) takes over until event 7 clears hasSpecialTarget, and ordinary
     * focus requests are ignored meanwhile. Only forced targets arm the arrival event.
     */
    public final void focusCamera(final Sprite cameraTarget, final boolean forced) {
        if (forced) {
            this.hasSpecialTarget = true;
        }
        else if (this.hasSpecialTarget) {
            return;
        }
        this.cameraTarget = cameraTarget;
        if (forced) {
            this.cameraTargetPending = true;
        }
    }

    /**
     * Each bonus needs a tile with flag 1 in rows and columns 5 plus randomNonNegative(10). The
     * loop keeps trying until such a tile has at least one orthogonal neighbour with flag 1. The
     * bonus is placed at the tile's fixed-point centre, with the column as x.
     */
    public final void scatterItems(final int item, final int count) {
        for (int i = 0; i < count; ++i) {
            boolean open;
            int row;
            int col;
            do {
                open = false;
                row = 5 + GameCanvas2.randomNonNegative(10);
                col = 5 + GameCanvas2.randomNonNegative(10);
                if (!this.hasTileFlag(row - 1, col, 1) && !this.hasTileFlag(row + 1, col, 1) && !this.hasTileFlag(row, col - 1, 1) && !this.hasTileFlag(row, col + 1, 1)) {
                    open = true;
                }
            } while (open || !this.hasTileFlag(row, col, 1));
            this.addActor(Sprite.makeBonus(col * 24 + 12 << 8, row * 24 + 12 << 8, item));
        }
    }

    // draws count entries from a table of (id, percent weight) pairs; -1 when no entry is hit
    public final byte[] rollTable(final int count, final byte[] table) {
        // The weights are added up in table order against one roll from randomNonNegative(100).
        // With {7,30, 9,50}, rolls 0..29 give 7, 30..79 give 9 and 80 or more give -1.
        final byte[] picks = new byte[count];
        for (int i = 0; i < count; ++i) {
            final int roll = GameCanvas2.randomNonNegative(100);
            int total = 0;
            boolean hit = false;
            for (int j = 0; j < table.length; j += 2) {
                final byte id = table[j];
                total += table[j + 1];
                if (roll < total) {
                    hit = true;
                    picks[i] = id;
                    break;
                }
            }
            if (!hit) {
                picks[i] = -1;
            }
        }
        return picks;
    }

    public final void updateCamera(final boolean snap) {
        int deltaX = 0;
        int deltaY = 0;
        if (this.cameraTarget != null) {
            // The distance from the view's centre (lowered by cameraOffsetY) to the target is
            // taken in fixed point. Snapping moves all of it at once. Otherwise it moves half,
            // capped at cameraSpeed: 40 pixels away gives 10240, halved to 5120, a 20-pixel step.
            final int centerX = this.cameraX + (this.viewWidth >> 1);
            final int centerY = this.cameraY + (this.viewHeight >> 1) + this.cameraOffsetY;
            deltaX = this.cameraTarget.px - centerX << 8;
            deltaY = this.cameraTarget.py - centerY << 8;
            if (snap) {
                this.velocityX = deltaX;
                this.velocityY = deltaY;
            }
            else {
                this.velocityX = GameCanvas2.clamp(deltaX >> 1, this.cameraSpeed);
                this.velocityY = GameCanvas2.clamp(deltaY >> 1, this.cameraSpeed);
            }
            // Within one pixel the camera lands exactly. Otherwise each step is at least one
            // pixel, so the easing never stalls short of the target.
            if (Math.abs(deltaX) <= 256) {
                this.velocityX = deltaX;
            }
            else if (this.velocityX > 0 && this.velocityX < 256) {
                this.velocityX = 256;
            }
            else if (this.velocityX < 0 && this.velocityX > -256) {
                this.velocityX = -256;
            }
            if (Math.abs(deltaY) <= 256) {
                this.velocityY = deltaY;
            }
            else if (this.velocityY > 0 && this.velocityY < 256) {
                this.velocityY = 256;
            }
            else if (this.velocityY < 0 && this.velocityY > -256) {
                this.velocityY = -256;
            }
        }
        if (this.velocityX != 0) {
            this.cameraPxX += this.velocityX;
            // Each axis is kept between 0 and world size minus view size, and hitting either edge
            // stops motion on that axis.
            if (this.cameraPxX < 0) {
                this.cameraPxX = 0;
                this.velocityX = 0;
            }
            else if (this.cameraPxX + (this.viewWidth << 8) > this.worldWidth << 8) {
                this.cameraPxX = (this.worldWidth << 8) - (this.viewWidth << 8);
                this.velocityX = 0;
            }
        }
        if (this.velocityY != 0) {
            this.cameraPxY += this.velocityY;
            if (this.cameraPxY < 0) {
                this.cameraPxY = 0;
                this.velocityY = 0;
            }
            else if (this.cameraPxY + (this.viewHeight << 8) > this.worldHeight << 8) {
                this.cameraPxY = (this.worldHeight << 8) - (this.viewHeight << 8);
                this.velocityY = 0;
            }
        }
        this.cameraX = this.cameraPxX >> 8;
        this.cameraY = this.cameraPxY >> 8;
        // report arrival once the camera reaches the target or a world edge
        if (this.hasSpecialTarget && this.cameraTargetPending && ((deltaX == 0 && deltaY == 0) || ((deltaX != 0 || deltaY != 0) && (this.cameraX == 0 || this.cameraX == this.worldWidth - this.viewWidth || this.cameraY == 0 || this.cameraY == this.worldHeight - this.viewHeight)))) {
            this.cameraTargetPending = false;
            this.addAction(new DataBlock(13, this.cameraTarget));
        }
    }

    /**
     * The actor starts at position 0,0.
     */
    public static final Sprite createSimpleActor(final int type) {
        return createActor(type, 0, 0);
    }

    public static final Sprite createActor(final int type, final int x, final int y) {
        return new Sprite(type, x, y);
    }

    public final void addActor(final Sprite sprite) {
        // Only unlinked sprites are queued, so an actor already in the list is not appended a
        // second time by this call.
        if (sprite.next == null && sprite.prev == null) {
            this.addQueue.addElement(sprite);
        }
    }

    public final void flushAddQueue() {
        final Enumeration elements = this.addQueue.elements();
        while (elements.hasMoreElements()) {
            final Sprite sprite = (Sprite)elements.nextElement();
            // Queued actors are appended at the tail in queue order, so newer actors come later in
            // the list.
            if (this.actorHead == null) {
                this.actorHead = sprite;
                this.actorTail = sprite;
                continue;
            }
            this.actorTail.next = sprite;
            sprite.prev = this.actorTail;
            this.actorTail = sprite;
        }
        this.addQueue.removeAllElements();
    }

    public final void removeActor(final Sprite sprite) {
        this.removeQueue.addElement(sprite);
    }

    public final void flushRemoveQueue() {
        final Enumeration elements = this.removeQueue.elements();
        while (elements.hasMoreElements()) {
            final Sprite sprite;
            // removeMode 2 only puts the actor to sleep, so it stays linked and can be woken.
            // Others are unlinked, with head and tail moved when they were the ends.
            if ((sprite = (Sprite)elements.nextElement()).removeMode == 2) {
                sprite.awake = false;
                continue;
            }
            if (sprite.prev != null) {
                sprite.prev.next = sprite.next;
            }
            if (sprite.next != null) {
                sprite.next.prev = sprite.prev;
            }
            if (sprite == this.actorHead) {
                this.actorHead = sprite.next;
            }
            if (sprite == this.actorTail) {
                this.actorTail = sprite.prev;
            }
            sprite.prev = null;
            sprite.next = null;
            // Clearing head takes the actor out of the previous draw chain as well.
            sprite.head = null;
        }
        this.removeQueue.removeAllElements();
    }

    public final String itemName(final int itemId) {
        // Fish items are named by their species text. Other ids use text 60 plus the id.
        if (GameCanvas2.containsByte(itemId, this.fishItemIds)) {
            return this.fishName(GameCanvas2.reverseLookupByte(this.fishItemMap, itemId));
        }
        return MainMidlet.getText(60 + itemId);
    }

    public final String characterName(final int slot) {
        return MainMidlet.getText(56 + slot);
    }

    public final String fishName(final int species) {
        return MainMidlet.getText(81 + species);
    }

    public final String locationName(final int location) {
        return MainMidlet.getText(130 + location);
    }

    public final String timeOfDayName(final int timeOfDay) {
        return MainMidlet.getText(137 + timeOfDay);
    }

    public final void showItemGain(final int itemId, final int count, final int style) {
        // When Sprite.isBannerItem accepts the id, a centred banner with an optional icon shows for 200
        // units, with style 2 choosing the other message text.
        if (Sprite.isBannerItem(itemId)) {
            this.bannerIcon = null;
            for (int i = 0; i < this.itemIcons.length; ++i) {
                if (itemId == this.itemIcons[i][0]) {
                    this.bannerIcon = Renderer.imgMarkers[this.itemIcons[i][1]];
                    break;
                }
            }
            String message;
            if (style == 2) {
                message = MainMidlet.formatTextArgs(124, new String[] { this.itemName(itemId) });
            }
            else {
                message = MainMidlet.formatTextArgs(123, new String[] { this.itemName(itemId) });
            }
            this.bannerLines = GameCanvas2.wrapText(message, 123, MainCanvas.boldFont);
            this.floatingText = null;
            this.bannerEnd = this.gameTime + 200;
            return;
        }
        this.bannerIcon = null;
        this.bannerLines = null;
        // Other gains use sliding text such as "+ 3 x Name", or just "+ Name" for a single item.
        // It stays 300 units before sliding, inside a 600-unit window.
        this.floatingText = "+ " + ((count > 1) ? (count + " x ") : "") + this.itemName(itemId);
        this.floatingTextCurrentX = this.floatingTextX;
        this.floatingTextEnd = this.gameTime + 300;
        this.bannerEnd = this.gameTime + 600;
    }

    public final void addItem(final int itemId, final int count, final boolean announce, final int style) {
        this.addItemFull(itemId, count, announce, style, true);
    }

    public final void addItemFull(final int itemId, final int count, final boolean announce, final int style, final boolean refreshOpenMenu) {
        // A zero count changes nothing and shows nothing.
        if (count == 0) {
            return;
        }
        if (GameCanvas2.containsByte(itemId, this.bugIds)) {
            this.discoveredBugs[itemId - 4] = true;
        }
        if (announce) {
            boolean isNew = true;
            for (int i = 0; i < this.rewardQueue.size(); ++i) {
                final short[] notice;
                // A second gain of the same id while its notice is still waiting adds to that
                // notice instead of queueing another.
                if ((notice = (short[])this.rewardQueue.elementAt(i))[0] == itemId) {
                    notice[1] += count;
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                this.rewardQueue.addElement(new short[] { (short)itemId, (short)count, (short)style });
            }
        }
        // Tools are appended to ownedIds, even if already owned, and refresh the rod and bait
        // flags. Other items add to their count up to 9999 and refresh an open menu when
        // refreshOpenMenu is set.
        if (GameCanvas2.containsByte(itemId, this.toolIds)) {
            this.ownedIds = GameCanvas2.concatShorts(this.ownedIds, new short[] { (short)itemId });
            this.updateToolFlags();
        }
        else {
            this.inventoryCounts[itemId] = (short)Math.min(9999, this.inventoryCounts[itemId] + count);
            if (refreshOpenMenu && this.state == 1) {
                this.refreshMenu();
            }
        }
        // show progress towards a quest target that this item just advanced
        // countBefore is the count before this gain. The alert shows only if some slot was in state
        // 1 with a delivery target and the player had fewer than the slot's limit. With a limit of
        // 5, going from 3 to 4 shows 4/5, while going from 4 to 6 clears the alert because 6
        // exceeds 5.
        final int countBefore = this.itemCount(itemId) - count;
        int slot = 0;
        while (slot < 3) {
            final int before = this.slotActors[slot].children[0].state;
            final DataBlock target = this.slotActors[slot].findTarget();
            final int after = this.slotActors[slot].children[0].state;
            final int slotLimit;
            if (before != 1 || target == null || target.intValues[0] != 2 || (slotLimit = this.slotActors[slot].slotLimit(itemId)) == -1 || countBefore >= slotLimit) {
                ++slot;
                continue;
            }
            this.alertMax = slotLimit;
            this.alertActor.setAnim(after);
            this.alertEnd = this.gameTime + 2000;
            this.alertCurrent = this.itemCount(itemId);
            if (this.alertCurrent > this.alertMax) {
                this.alertCurrent = -1;
                this.alertMax = -1;
                this.alertEnd = -1L;
                return;
            }
            break;
        }
    }

    public final void updateToolFlags() {
        if (this.ownsItem(2)) {
            this.hasBait = 0;
        }
        else {
            this.hasBait = -1;
        }
        if (this.ownsItem(1)) {
            // 0 marks an owned item and -1 marks none, matching hasRodFlag and hasBaitFlag.
            this.hasRod = 0;
            return;
        }
        this.hasRod = -1;
    }

    public final int removeItemCount(final int itemId, final int count) {
        return this.removeItem(itemId, count, true);
    }

    /**
     * Tools are removed from ownedIds one matching entry at a time. Counted items drop to no lower
     * than 0, and every slot actor re-evaluates its target. The return value is always 0.
     */
    public final int removeItem(final int itemId, final int count, final boolean refreshOpenMenu) {
        if (count == 0) {
            return 0;
        }
        if (GameCanvas2.containsByte(itemId, this.toolIds)) {
            for (int i = 0; i < this.ownedIds.length; ++i) {
                if (this.ownedIds[i] == itemId) {
                    this.ownedIds = GameCanvas2.removeRange(this.ownedIds, i, i);
                    break;
                }
            }
            this.updateToolFlags();
        }
        else {
            this.inventoryCounts[itemId] = (short)Math.max(0, this.inventoryCounts[itemId] - count);
            for (int slot = 0; slot < 3; ++slot) {
                this.slotActors[slot].findTarget();
            }
        }
        if (refreshOpenMenu && this.state == 1) {
            // The open menu is rebuilt and the cursor kept on a valid row, since the used item's
            // row may have disappeared.
            this.onInventoryChanged();
        }
        return 0;
    }

    public final void onInventoryChanged() {
        this.refreshMenu();
        // The cursor first moves to the next enabled row from where it stands. If none is left, it
        // steps back up. An inventory list with no rows turns the cursor off.
        this.moveMenuCursorDown(true);
        if (this.menuCursor >= this.menuLabels.length) {
            this.moveMenuCursorUp(false);
        }
        if (this.state == 1 && this.menuMode == 0 && this.menuMode == 0 && this.menuLabels.length == 0) {
            this.menuActive = false;
        }
    }

    public final boolean ownsItem(final int itemId) {
        return this.hasItem(itemId, 1);
    }

    public final boolean hasItem(final int itemId, final int count) {
        if (GameCanvas2.containsByte(itemId, this.toolIds)) {
            // Tools count as held once owned, whatever count asks for.
            return GameCanvas2.containsShort(itemId, this.ownedIds);
        }
        if (this.inventoryCounts[itemId] >= count) {
            return true;
        }
        return false;
    }

    public final boolean hasBaitFlag() {
        if (this.hasBait >= 0) {
            return true;
        }
        return false;
    }

    public final boolean hasRodFlag() {
        if (this.hasRod >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Tools count 0 or 1, however many entries ownedIds has. Other items return their stored
     * count.
     */
    public final int itemCount(final int itemId) {
        if (GameCanvas2.containsByte(itemId, this.toolIds)) {
            for (int i = 0; i < this.ownedIds.length; ++i) {
                if (this.ownedIds[i] == itemId) {
                    return 1;
                }
            }
            return 0;
        }
        return this.inventoryCounts[itemId];
    }

    public final boolean hasAnyItem() {
        for (int i = 0; i < this.inventoryCounts.length; ++i) {
            if (this.inventoryCounts[i] > 0) {
                return true;
            }
        }
        return false;
    }

    public final void drainActions() {
        // Handling an event may queue more. The loop runs until the queue is empty, in FIFO order.
        while (this.hasPendingActions()) {
            this.handleAction(this.popAction());
        }
    }

    /**
     * Every event is first offered to the active task and to each slot task, which advance when
     * their current node waits for it. The switch then applies the event's own effect by index;
     * indices without a case only advance tasks.
     */
    public final void handleAction(final DataBlock event) {
        if (this.activeTask != null) {
            this.tryAdvanceTask(this.activeTask, event);
        }
        for (int i = 0; i < 3; ++i) {
            if (this.slotTasks[i] != null) {
                this.tryAdvanceTask(this.slotTasks[i], event);
            }
        }
        switch (event.index) {
            case 1: {
                // Event 1 is passed to its actor's own queue, except for type 3 actors.
                if (event.linkB != null && event.linkB.type != 3) {
                    event.linkB.queue(event);
                    return;
                }
                break;
            }
            case 4: {
                this.addItem(event.linkB.slots[0], 1, true, 0);
                return;
            }
            case 5: {
                // A dialog opens only when none shows. A prefix names the speaking slot unless
                // intValues[1] is 3. The panel slides up from the bottom, and the camera turns to
                // a type 2 speaker.
                if (this.dialogLines == null) {
                    String text = MainMidlet.getText(event.intValues[0]);
                    if (event.intValues[1] != 3) {
                        text = this.characterName(event.intValues[1]) + ": " + text;
                    }
                    this.dialogLines = GameCanvas2.wrapText(text, this.dialogWidth, MainCanvas.plainFont);
                    this.dialogTextY = 160;
                    this.dialogTextTargetY = 160 - this.dialogHeight;
                    this.dialogScroll = 0;
                    this.inputLocked = true;
                    if (this.hoverActor != null && this.hoverActor.type == 2) {
                        this.focusCamera(this.hoverActor);
                        return;
                    }
                }
                break;
            }
            case 6: {
                // A task that just started enters its first child, whose event 9 runs that node.
                this.addAction(new DataBlock(9, event.nodeA.children[0]));
                return;
            }
            case 7: {
                // a task finished: detach it and start its follow-up tasks
                this.hasSpecialTarget = false;
                // Ending any task releases a forced camera target and, once the tables are loaded,
                // restores the default camera speed through event 13.
                if (DataBlock.intCounts != null) {
                    this.addAction(new DataBlock(13));
                }
                // The finished task is detached from where it ran: as activeTask, inside a parent,
                // or in its slot.
                if (event.nodeA.groupId != -1) {
                    this.slotActors[event.nodeA.groupId].onQuestDone();
                }
                if (event.nodeA == this.activeTask) {
                    this.activeTask = null;
                }
                else if (event.nodeA.parent != null) {
                    event.nodeA.parent.removeChild(event.nodeA);
                }
                else if (event.nodeA.groupId != -1) {
                    this.slotTasks[event.nodeA.groupId] = null;
                }
                if (event.nodeB != null && event.nodeB.groupId != -1) {
                    this.slotActors[event.nodeB.groupId].findTarget();
                }
                if (event.nodeA.id < 10000) {
                    // Scripted tasks start their follow-ups. Script 9 is started only from the
                    // third such completion, and a task naming itself is rewound to its first node
                    // and put back in its slot instead of rebuilt.
                    final byte[] followUps = this.followUpTable[event.nodeA.id];
                    for (int i = 0; i < followUps.length; ++i) {
                        boolean start = true;
                        if (followUps[i] == 9) {
                            ++this.eventCounter;
                            start = this.eventCounter >= 3;
                        }
                        if (followUps[i] == event.nodeA.id) {
                            event.nodeA.cursor = 0;
                            this.slotTasks[event.nodeA.groupId] = event.nodeA;
                            start = false;
                        }
                        if (start) {
                            this.activateSlot(followUps[i]);
                        }
                    }
                }
                break;
            }
            case 8: {
                // Event 8 marks a node finished, which saves keep through writeTask.
                event.nodeA.active = true;
                return;
            }
            case 9: {
                final SceneNode node = event.nodeA;
                // Entering a node with data binds the block to the task and dispatches it as a new
                // event. Nodes with flags 0 wait for nothing, so the task advances at once.
                if (event.nodeA.data != null) {
                    this.bindAction(event.nodeA.parent, event.nodeA, event.nodeA.data);
                    this.addAction(event.nodeA.data);
                    if (event.nodeA.flags == 0) {
                        this.advanceTask(event.nodeA.parent);
                    }
                }
                final SceneNode task = node.parent;
                // A node without data followed by a delivery request is passed over right away, so
                // the request's event runs.
                if (node.data == null && task.cursor < task.childCount() - 1 && task.children[task.cursor + 1].data != null && task.children[task.cursor + 1].data.index == 11 && task.children[task.cursor + 1].data.intValues[0] == 2) {
                    this.advanceTask(task);
                    return;
                }
                break;
            }
            case 10: {
                // Closing a dialog unlocks input unless the tutorial holds it. The speaking slot
                // actor re-evaluates its target and the camera returns to the player.
                if (!this.inTutorial) {
                    this.inputLocked = false;
                }
                this.dialogLines = null;
                for (int slot = 0; slot < 4; ++slot) {
                    if (this.slotActors[slot] == event.linkB) {
                        this.slotActors[slot].findTarget();
                        break;
                    }
                }
                this.focusCamera(this.player);
                return;
            }
            case 11: {
                switch (event.intValues[0]) {
                    case 0: {
                        // Type 0 rewards every item id and count pair from the node's arrays.
                        for (int i = 0; i < event.intArrays[0].length; ++i) {
                            this.addItem(event.intArrays[0][i], event.intArrays[1][i], true, 0);
                        }
                        break;
                    }
                    case 2: {
                        // delivery request: consume the items when everything is available
                        int firstVisit = 0;
                        int textId = -1;
                        int speaker = -1;
                        // On the first visit the node is marked active and the request text is
                        // queued. On later visits the text is queued only while items are missing.
                        if (event.nodeB.currentChild().active) {
                            if (!this.canFulfillAction(event)) {
                                speaker = event.nodeB.groupId;
                                textId = event.intValues[1];
                            }
                        }
                        else {
                            firstVisit = 1;
                            event.nodeB.currentChild().active = true;
                            speaker = event.nodeB.groupId;
                            textId = event.intValues[1];
                        }
                        if (textId >= 0) {
                            this.enqueueTask(SceneNode.createDialog(textId, speaker));
                        }
                        // When everything is available on a later visit, the items are taken
                        // (skipped when cheatToggle is on) and event 19 releases the request node.
                        // Otherwise the task rewinds to the node stored in the current child's
                        // timer and waits again.
                        if (firstVisit == 0 && this.canFulfillAction(event)) {
                            boolean takeItems = true;
                            if (GameCanvas2.cheatToggle) {
                                takeItems = false;
                            }
                            if (takeItems) {
                                for (int i = 0; i < event.intArrays[0].length; ++i) {
                                    this.removeItemCount(event.intArrays[0][i], event.intArrays[1][i]);
                                }
                            }
                            final DataBlock release;
                            (release = new DataBlock(19)).nodeA = event.nodeB;
                            this.addAction(release);
                            break;
                        }
                        event.nodeB.cursor = event.nodeB.currentChild().timer;
                        this.slotActors[event.nodeB.groupId].findTarget();
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 12: {
                switch (event.intValues[0]) {
                    // Camera event type 3 forces focus on the player (4 == 3) or on the slot actor
                    // named by intValues[4].
                    case 3: {
                        if (event.intValues[4] == 3) {
                            this.focusCamera(this.player, true);
                            break;
                        }
                        this.focusCamera(this.slotActors[event.intValues[4]], true);
                        break;
                    }
                    default:
                        break;
                }
                if (event.intValues[0] != 0) {
                    // A speed of 0 or less falls back to 5120, and boolValues[1] snaps the camera
                    // at once.
                    if (event.intValues[5] <= 0) {
                        this.cameraSpeed = 5120;
                    }
                    else {
                        this.cameraSpeed = event.intValues[5];
                    }
                    if (event.boolValues[1]) {
                        this.updateCamera(true);
                        return;
                    }
                }
                break;
            }
            case 13: {
                this.cameraSpeed = 5120;
                return;
            }
            case 14: {
                final Sprite sprite;
                (sprite = this.slotActors[event.intValues[7]]).queue(event);
                sprite.triggerSlot();
                return;
            }
            case 16: {
                boolean editsLoadedLevel = false;
                // Level -1 means the current level. Every edit is recorded, and all blocks are
                // redrawn only when the loaded level changed.
                for (int i = 0; i < event.intArrays[0].length; ++i) {
                    int editLevel;
                    if ((editLevel = event.intArrays[3][i]) == -1) {
                        editLevel = this.level;
                    }
                    if (editLevel == this.level) {
                        editsLoadedLevel = true;
                    }
                    this.setTileAtIn(editLevel, event.intArrays[1][i], event.intArrays[2][i], event.intArrays[0][i], true);
                }
                if (editsLoadedLevel && this.tileImages != null) {
                    this.updateTileImages(true, -1, -1);
                    return;
                }
                break;
            }
            case 17: {
                // 0 starts a fade-out and closes any dialog, and 1 snaps the camera and fades in.
                // boolValues[0] makes either fade instant.
                if (event.intValues[0] == 0) {
                    this.dialogLines = null;
                    GameCanvas2.clearPressed();
                    this.startFadeOut(event.boolValues[0]);
                    return;
                }
                if (event.intValues[0] == 1) {
                    this.updateCamera(true);
                    this.startFadeIn(event.boolValues[0]);
                    return;
                }
                break;
            }
            case 18: {
                Renderer.needsRepaint = true;
                return;
            }
            case 22: {
                switch (event.intValues[0]) {
                    case 1: {
                        // 1 locks input for a scripted tutorial stretch, and 2 releases it.
                        this.inputLocked = true;
                        this.inTutorial = true;
                        break;
                    }
                    case 2: {
                        this.inputLocked = false;
                        this.inTutorial = false;
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 23: {
                // Level -2 means the current level. Pickups for another level are stored, and only
                // kinds accepted by isSpawnTracked are kept.
                if (this.skipSpawns && GameCanvas2.containsByte(event.intValues[5], this.bugIds)) {
                    break;
                }
                final int x = event.intValues[1];
                final int y = event.intValues[2];
                int pickupLevel;
                if ((pickupLevel = event.intValues[3]) == -2) {
                    pickupLevel = this.level;
                }
                if (pickupLevel == this.level) {
                    this.addActor(Sprite.makePickup(event.intValues[5], x, y));
                    return;
                }
                this.storePickup(event.intValues[5], x, y, pickupLevel);
                return;
            }
            case 24: {
                this.loadMap(event.intValues[0], event.intValues[1]);
                return;
            }
            case 26: {
                // Index 0 locks the story: every actor except types 1 and 2 and item 30 pickups is
                // removed, and every tile except 73, 74 and 75 turns into 23 in memory only. Index
                // 1 starts the credits and index 3 requests a reset.
                this.storyFlags[event.intValues[0]] = (short)event.intValues[1];
                switch (event.intValues[0]) {
                    case 0: {
                        this.storyLocked = true;
                        for (Sprite actor = this.actorHead; actor != null; actor = actor.next) {
                            if (actor.type != 1 && actor.type != 2 && (actor.type != 14 || actor.slots[0] != 30)) {
                                actor.remove();
                            }
                        }
                        for (int i = 0; i < this.mapTiles.length; ++i) {
                            if (this.mapTiles[i] != 73 && this.mapTiles[i] != 74 && this.mapTiles[i] != 75) {
                                this.mapTiles[i] = 23;
                            }
                        }
                        this.updateTileImages(true, -1, -1);
                        break;
                    }
                    case 1: {
                        this.creditLines = GameCanvas2.wrapText(MainMidlet.getText(14), 118, MainCanvas.plainFont);
                        this.scrollY = 160;
                        // The scroll range equals the credits height. Twenty lines with a 12-pixel
                        // font step 15 pixels each, so scrollMax is 160 - 160 - 300 = -300.
                        final int lineStep = MainCanvas.plainFontHeight + 3;
                        this.scrollMax = this.scrollY - 160 - this.creditLines.length * lineStep;
                        break;
                    }
                    case 3: {
                        GameCanvas2.resetRequested = true;
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 27: {
                // Event 27 resets the player's frame set and refills the meter to 60000.
                this.player.setFrame(Renderer.animIds[8]);
                this.player.updateFrame();
                this.energy = 60000;
                return;
            }
            case 28: {
                this.setStateAndSub(event.intValues[0], event.intValues[1]);
                break;
            }
            default:
                break;
        }
    }

    public final boolean canFulfillAction(final DataBlock request) {
        // cheatToggle makes every request count as met. Otherwise every id must be held in at
        // least the listed count.
        if (GameCanvas2.cheatToggle) {
            return true;
        }
        for (int i = 0; i < request.intArrays[0].length; ++i) {
            if (!this.hasItem(request.intArrays[0][i], request.intArrays[1][i])) {
                return false;
            }
        }
        return true;
    }

    public final void tryAdvanceTask(final SceneNode task, final DataBlock event) {
        final SceneNode current;
        // A task advances only when its current node accepts the event.
        if ((current = task.currentChild()) != null && this.matchesAction(current, event)) {
            this.advanceTask(task);
        }
    }

    public final boolean matchesAction(final SceneNode node, final DataBlock event) {
        // A node accepts an event whose index equals its flags. A node with a style requires that
        // exact actor, and a node with a link requires that exact node in nodeA.
        if (event.index == node.flags) {
            if (node.style != null && event.linkB != node.style) {
                return false;
            }
            if (node.link != null && event.nodeA != node.link) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void advanceTask(final SceneNode task) {
        // After moving the cursor, event 8 marks the finished node. Then either event 7 ends the
        // whole task or event 9 enters the next node, and drainActions handles these in order.
        final SceneNode finished = task.currentChild();
        task.advanceCursor();
        final SceneNode next = task.currentChild();
        this.addAction(new DataBlock(8, finished));
        if (task.isCursorAtEnd()) {
            this.addAction(new DataBlock(7, task));
            return;
        }
        this.addAction(new DataBlock(9, next));
    }

    public final void queueSequence(final SceneNode[] nodes) {
        // The leading node waits for event 6, which startNextTask emits, so the sequence begins
        // only once it becomes the active task.
        this.taskQueue.addElement(this.buildSequence(nodes, true));
    }

    public final void enqueueTask(final SceneNode node) {
        this.queueSequence(new SceneNode[] { node });
    }

    public final void queueTask(final SceneNode task) {
        // Scripted trees are queued without the leading node because buildTask gives them their
        // own first step.
        this.taskQueue.addElement(task);
    }

    public final void startNextTask() {
        if (this.taskQueue.size() > 0) {
            this.activeTask = (SceneNode)this.taskQueue.elementAt(0);
            this.taskQueue.removeElementAt(0);
            this.addAction(new DataBlock(6, this.activeTask));
        }
    }

    public final SceneNode buildSequence(final SceneNode[] nodes, final boolean withLeadingNode) {
        final SceneNode sequence = new SceneNode();
        if (withLeadingNode) {
            final SceneNode leadingNode;
            (leadingNode = new SceneNode()).flags = 6;
            sequence.addChild(leadingNode);
        }
        for (int i = 0; i < nodes.length; ++i) {
            sequence.addChild(nodes[i]);
        }
        return sequence;
    }

    public final void bindAction(final SceneNode task, final SceneNode node, final DataBlock dataBlock) {
        // task is the one that owns the block, so the delivery branch can rewind that task's
        // cursor. Slot events also resolve their target actor here.
        dataBlock.nodeB = task;
        if (dataBlock.index == 14) {
            dataBlock.linkA = this.slotActors[dataBlock.intValues[7]];
        }
    }

    public final void startFadeOut(final boolean instant) {
        // An instant fade-out goes straight to black and emits event 18. Otherwise a 17-frame
        // animated fade begins.
        if (instant) {
            this.addAction(new DataBlock(18));
            this.phase = 4;
            return;
        }
        this.phaseTimer = 0;
        this.phase = 2;
    }

    public final void startFadeIn(final boolean instant) {
        if (instant) {
            this.addAction(new DataBlock(18));
            this.phase = 0;
            return;
        }
        this.phaseTimer = 0;
        this.phase = 1;
    }

    public final void setHoverTarget(final Sprite sprite) {
        this.hoverActor = sprite;
        this.updateHover();
    }

    public final void updateHover() {
        // The previous icon is kept so the HUD is repainted only when the icon changes.
        final int hudIcon = this.hudIcon;
        if (this.hoverActor == null) {
            this.hudIcon = -1;
        }
        else if (this.hoverActor.isCollectable()) {
            this.hudIcon = -2;
        }
        else {
            switch (this.hoverActor.type) {
                case 2:
                    this.hudIcon = 4;
                    break;
                case 3: {
                    final int tile;
                    // Type 3 targets map by their tile value: 23, the last growth stage, or
                    // another growth stage. Other tiles keep the previous icon.
                    if ((tile = this.hoverActor.slots[0]) == 23) {
                        this.hudIcon = 0;
                        break;
                    }
                    if (tile == Renderer.lastGrowthTile) {
                        this.hudIcon = 3;
                        break;
                    }
                    if (tile != Renderer.growthTiles[0] && tile != Renderer.growthTiles[1]) {
                        break;
                    }
                    this.hudIcon = 1;
                    break;
                }
                case 5:
                    if (this.hoverActor.slots[22] == 4) {
                        this.hudIcon = -2;
                        break;
                    }
                    this.hudIcon = 2;
                    break;
                case 14:
                    if (this.hoverActor.slots[0] == 30) {
                        this.hudIcon = 4;
                    }
                    break;
                default:
                    break;
            }
        }
        if (hudIcon != this.hudIcon) {
            Renderer.needsRepaint = true;
        }
    }

    public final boolean hasTileFlag(final int row, final int col, final int flagMask) {
        // Tiles outside the map never have flags, so edge checks need no bounds tests.
        if (row >= 0 && col >= 0 && row < 20 && col < 20) {
            if ((flagMask & this.tileWalkFlags[this.tileAt(row, col)]) > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int tileAt(final int row, final int col) {
        // Returns -1 outside 0..19 on either axis, so callers can probe neighbours freely.
        if (row >= 0 && col >= 0 && row < 20 && col < 20) {
            return this.mapTiles[row * 20 + col];
        }
        return -1;
    }

    public final void setTileAt(final int row, final int col, final int tile, final boolean record) {
        this.setTileAtIn(this.level, row, col, tile, record);
    }

    public final void setTileAtIn(final int level, final int row, final int col, final int tile, final boolean record) {
        // The edit is recorded before the bounds and level tests, so edits for unloaded levels
        // apply on their next loadMap.
        if (record) {
            this.recordTileChange(row, col, tile, level);
        }
        if (row >= 0 && col >= 0 && row < 20 && col < 20) {
            if (level == this.level) {
                this.mapTiles[row * 20 + col] = (byte)tile;
            }
        }
    }

    public final void recordTileChange(final int row, final int col, final int tile, final int level) {
        boolean found = false;
        // An existing entry for the same row and column is overwritten, so the list holds one
        // final value per tile. Editing tile (3, 4) twice leaves one triple with the last value.
        for (int i = 0; i < this.tileChanges[level].length; i += 3) {
            if (this.tileChanges[level][i] == row && this.tileChanges[level][i + 1] == col) {
                found = true;
                this.tileChanges[level][i + 2] = (short)tile;
            }
        }
        if (!found) {
            this.tileChanges[level] = GameCanvas2.concatShorts(this.tileChanges[level], new short[] { (short)row, (short)col, (short)tile });
        }
    }

    public final boolean isSpawnTracked(final int itemId) {
        // Item 3 is excluded, so the random spawns are made fresh on each load. Only item 30 and
        // bugs follow the player's levels and saves.
        if (itemId == 3) {
            return false;
        }
        if (itemId != 30 && !GameCanvas2.containsByte(itemId, this.bugIds)) {
            return false;
        }
        return true;
    }

    public final void storeActor(final Sprite sprite, final int level) {
        this.storePickup(sprite.slots[0], sprite.x, sprite.y, level);
    }

    public final void storePickup(final int itemId, final int x, final int y, final int level) {
        if (!this.isSpawnTracked(itemId)) {
            return;
        }
        // Positions are kept in whole pixels: the fraction is dropped and restored later by
        // shifting left by 8.
        this.storedPickups[level] = GameCanvas2.concatShorts(this.storedPickups[level], new short[] { (short)itemId, (short)(x >> 8), (short)(y >> 8) });
    }

    // links drawable actors and radix-sorts them by y plus layer offset for painting
    public final void sortActors() {
        // First the chain starts at the first drawable actor (able to move, awake and sortable),
        // and each actor's head is pointed at the next drawable actor after it. Then 30 stable
        // passes split that chain by one key bit at a time, zeros before ones, giving an
        // ascending sort of keys in 0..2^30. Later actors paint over earlier ones.
        Sprite zerosHead = this.actorHead;
        while (zerosHead != null && (!zerosHead.isDrawable() || !zerosHead.awake || !zerosHead.sortable)) {
            zerosHead = zerosHead.next;
        }
        Sprite onesHead = null;
        Sprite nextDrawable;
        for (Sprite sprite = zerosHead; sprite != null; sprite = nextDrawable) {
            if ((nextDrawable = sprite.next) != null) {
                while ((!nextDrawable.isDrawable() || !nextDrawable.awake || !nextDrawable.sortable) && (nextDrawable = nextDrawable.next) != null) {}
            }
            sprite.head = nextDrawable;
        }
        for (int i = 0; i < 30; ++i) {
            final int bit = 1 << i;
            Sprite chainHead = zerosHead;
            if (zerosHead == null) {
                chainHead = onesHead;
            }
            zerosHead = null;
            onesHead = null;
            Sprite zerosTail = null;
            Sprite onesTail = null;
            Sprite nextInChain;
            for (Sprite sprite = chainHead; sprite != null; sprite = nextInChain) {
                nextInChain = sprite.head;
                sprite.head = null;
                final int key;
                // The key is y plus 25600 per kind, which is 100 pixels per layer. A kind 2 bobber
                // at the same y as a walker sorts 200 pixels lower and paints on top.
                if (((key = sprite.y + sprite.kind * 25600) & bit) != 0) {
                    if (onesHead == null) {
                        onesHead = sprite;
                    }
                    else {
                        onesTail.head = sprite;
                    }
                    onesTail = sprite;
                }
                else {
                    if (zerosHead == null) {
                        zerosHead = sprite;
                    }
                    else {
                        zerosTail.head = sprite;
                    }
                    zerosTail = sprite;
                }
                // Joining the zeros tail to the ones head keeps the whole chain linked for the
                // next pass.
                if (zerosTail != null) {
                    zerosTail.head = onesHead;
                }
            }
        }
        this.drawHead = zerosHead;
        if (this.drawHead == null) {
            this.drawHead = onesHead;
        }
    }

    public final void paint(final Graphics graphics) {
        if (Sprite.world == null) {
            return;
        }
        switch (this.state) {
            case 0: {
                // During a fade-out the world is not redrawn, so the strips cover the last frame.
                if (this.phase != 2) {
                    this.paintWorld(graphics);
                }
                this.paintFade(graphics);
                if (this.creditLines != null) {
                    // Credits are clipped below the HUD. Lines above the top only advance the
                    // position, and drawing stops once a line starts below the screen.
                    setClipRect(graphics, 0, this.viewOffsetY + 2, 128, 160 - (this.viewOffsetY + 2));
                    int lineY = this.scrollY;
                    graphics.setColor(16777215);
                    for (int i = 0; i < this.creditLines.length && lineY <= 160; lineY += 3, ++i) {
                        if (lineY > 0) {
                            lineY += GameCanvas2.drawStringAligned(graphics, MainCanvas.plainFont, this.creditLines[i], 2, 64, lineY, 17);
                        }
                        else {
                            lineY += GameCanvas2.fontHeight(MainCanvas.plainFont, 2);
                        }
                    }
                    restoreClip(graphics);
                }
                if (this.dialogLines != null) {
                    int textX;
                    if (GameCanvas2.mirrored) {
                        textX = 3;
                    }
                    else {
                        textX = 3 + GameCanvas2.buttonImages[0].width + 2;
                    }
                    this.paintPanel(graphics, this.dialogTextY);
                    // Text is drawn only once the panel has finished sliding, starting at the
                    // first line of the current page.
                    if (this.dialogTextY == this.dialogTextTargetY) {
                        graphics.setColor(3420471);
                        final int dialogTextX = textX;
                        int lineY = this.dialogTextY + 3 - 1;
                        int linesDrawn = 0;
                        for (int k = this.dialogScroll; k < this.dialogLines.length && linesDrawn < this.dialogLinesPerPage; ++k, ++linesDrawn) {
                            if (this.dialogLines[k] != null) {
                                lineY += GameCanvas2.drawStringAligned(graphics, MainCanvas.plainFont, this.dialogLines[k], 2, dialogTextX, lineY, 20) + 2;
                            }
                        }
                    }
                    if (this.dialogTextY == this.dialogTextTargetY) {
                        GameCanvas2.instance.paintSoftKeys(graphics, 2);
                        return;
                    }
                    break;
                }
                // Soft keys for plain play show only when nothing overlays the world and the
                // canvas screen state is 10.
                if (this.creditLines == null && this.phase == 0 && GameCanvas2.state == 10) {
                    GameCanvas2.instance.paintSoftKeys(graphics, 4);
                    return;
                }
                break;
            }
            case 1: {
                this.paintMenu(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Saves the current clip into the shared static fields before narrowing it. restoreClip must
     * follow before the next setClipRect.
     */
    public static final void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        Renderer.savedClipX = graphics.getClipX();
        Renderer.savedClipY = graphics.getClipY();
        Renderer.savedClipW = graphics.getClipWidth();
        Renderer.savedClipH = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
    }

    public static final void restoreClip(final Graphics graphics) {
        graphics.setClip(Renderer.savedClipX, Renderer.savedClipY, Renderer.savedClipW, Renderer.savedClipH);
    }

    public final void paintFade(final Graphics graphics) {
        if (this.phase == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            return;
        }
        // Phases 1 and 2 draw the strip animation for the current frame, and phase 4 blacks out
        // the screen.
        if (this.phase == 1 || this.phase == 2) {
            paintTransition(graphics, this.phaseTimer, this.phase);
        }
    }

    public final void paintWorld(final Graphics graphics) {
        // World pixels become screen pixels by subtracting the camera and adding the view offset.
        // Blocks and actors use the same shift.
        final int offsetX = -this.cameraX + this.viewOffsetX;
        final int offsetY = -this.cameraY + this.viewOffsetY;
        setClipRect(graphics, 0, this.viewOffsetY, 128, 160 - this.viewOffsetY);
        for (int i = 0; i < this.tileImages.length; ++i) {
            if (this.tileImages[i] != null) {
                final int blockX = i % 4 * this.blockSize;
                final int blockY = i / 4 * this.blockSize;
                if (this.cameraX < blockX || blockX < this.cameraX + 480 || this.cameraY < blockY || blockY < this.cameraY + 480) {
                    graphics.drawImage(this.tileImages[i], blockX + offsetX, blockY + offsetY, 20);
                }
            }
        }
        // Actors paint in sorted order along the head chain built by sortActors.
        for (Sprite sprite = this.drawHead; sprite != null; sprite = sprite.head) {
            sprite.paint(graphics, offsetX, offsetY);
        }
        restoreClip(graphics);
        // The HUD is drawn with the world only when something marked it dirty.
        if (Renderer.needsRepaint) {
            this.paintHud(graphics, true);
        }
    }

    public final void paintLayers(final Graphics graphics, final int offsetX, final int offsetY) {
        // Tiles are drawn in three passes: the first type group, then the overlay drawn at tiles
        // with value 0, then the second group on top.
        this.paintTiles(graphics, new byte[] { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 21 }, offsetX, offsetY);
        this.paintTiles(graphics, null, offsetX, offsetY);
        this.paintTiles(graphics, new byte[] { 0, 1, 2, 3, 4, 19, 20, 22, 23, 24, 25, 26, 27, 28 }, offsetX, offsetY);
    }

    public final void paintTiles(final Graphics graphics, final byte[] types, final int offsetX, final int offsetY) {
        // Index i maps to row i / 20 and column i % 20, so tile 47 is row 2, column 7.
        for (int i = 0; i < this.mapTiles.length; ++i) {
            if (types == null || GameCanvas2.containsByte(this.tileTypes[this.mapTiles[i]], types)) {
                final int row = i / 20;
                final int col;
                final int tileX = (col = i % 20) * Renderer.TILE_W;
                final int tileY = row * Renderer.TILE_H;
                // Outside block rendering, only tiles overlapping the camera view and below the
                // HUD are drawn.
                if (this.forceFullDraw || (tileX > this.cameraX - Renderer.TILE_W && tileX < this.cameraX + this.viewWidth && tileY > this.cameraY - Renderer.TILE_H && tileY < this.cameraY + this.viewHeight && tileY + offsetY > this.viewOffsetY - Renderer.TILE_H)) {
                    if (types == null) {
                        if (this.mapTiles[i] == 0) {
                            Renderer.imgCursor.draw(graphics, tileX - 2 + offsetX, tileY - 2 + offsetY);
                        }
                    }
                    else if (this.mapTiles[i] != 0) {
                        Renderer.imgTiles[this.tileTypes[this.mapTiles[i]]].drawTinted(graphics, tileX + offsetX, tileY + offsetY, (this.tileAnimFrames == null) ? 0 : this.tileAnimFrames[this.mapTiles[i]]);
                    }
                }
            }
        }
    }

    public final void paintHud(final Graphics graphics, final boolean withOverlays) {
        Renderer.imgHudFrame.draw(graphics, 0, 0);
        // Bar width grows with whole seconds of the displayed meter, 100 seconds filling it. At
        // 60000 the bar is 60 percent of its width.
        setClipRect(graphics, 38, 5, this.displayedEnergy / 1000 * Renderer.imgHudBar.width / 100, Renderer.imgHudBar.height);
        Renderer.imgHudBar.draw(graphics, 38, 5);
        restoreClip(graphics);
        // The action icon shows only with storyFlags[0] at 0, no fade and no dialog. -2 draws the
        // button icon with an arrow.
        if (this.storyFlags[0] == 0 && this.phase == 0 && this.dialogLines == null && (this.hudIcon >= 0 || this.hudIcon == -2)) {
            if (this.hudIcon == -2) {
                final int iconX = 119 - (Renderer.imgToolIcons[0].width >> 1);
                final int iconY = 7 - (Renderer.imgToolIcons[0].height >> 1);
                Renderer.imgToolIcons[0].draw(graphics, iconX, iconY);
                Renderer.imgArrow.draw(graphics, iconX + 6, iconY + 3);
            }
            else {
                Renderer.imgMarkers[this.hudIcon].draw(graphics, 119 - (Renderer.imgMarkers[this.hudIcon].width >> 1), 7 - (Renderer.imgMarkers[this.hudIcon].height >> 1));
            }
        }
        Renderer.imgTimeIcons[this.isNight ? 1 : 0].draw(graphics, 3, 4);
        if (withOverlays && GameCanvas2.state == 10) {
            if (this.state == 0 && this.subState == 1 && this.currentAction == 2) {
                // charge bar of a throw
                final int heldTime = this.gameTime - this.actionStartTime;
                final int barY = 160 - Renderer.imgToolIcons[0].height - 5 - 5;
                graphics.setColor(16777215);
                graphics.fillRect(102, barY - 1, 22, 7);
                // Hold time becomes a percentage and then a 20-pixel bar: 750 units held give 50
                // percent, which is 10 pixels.
                final int barWidth = 100 * heldTime / 1500 * 20 / 100;
                graphics.setColor(255);
                graphics.fillRect(103, barY, barWidth, 5);
            }
            if (this.hoverActor != null && this.hoverActor.type == 5) {
                graphics.setColor(16777215);
                GameCanvas2.drawStringAligned(graphics, MainCanvas.plainFont, this.fishName(this.hoverActor.slots[25]), 3, 64, 120, 17);
            }
            if (this.gameTime < this.alertEnd) {
                this.alertActor.paint(graphics, 3, this.viewOffsetY + 3);
                if (this.alertCurrent != -1 && this.alertMax != -1) {
                    graphics.setColor(16777215);
                    GameCanvas2.drawStringAligned(graphics, MainCanvas.plainFont, this.alertCurrent + "/" + this.alertMax, 3, 8, this.viewOffsetY + 2, 20);
                }
            }
            if (this.bannerEnd > this.gameTime) {
                if (this.bannerLines != null) {
                    // The banner height is its text lines plus padding, plus the icon when there
                    // is one. It is centred vertically across the screen.
                    int bannerHeight = 2 + this.bannerLines.length * MainCanvas.boldFontHeight + 2;
                    if (this.bannerIcon != null) {
                        bannerHeight += 2 + Renderer.imgMarkers[0].height;
                    }
                    final int top;
                    int y = top = 160 - bannerHeight >> 1;
                    graphics.setColor(0);
                    graphics.fillRect(0, y, 128, bannerHeight);
                    y += 2;
                    if (this.bannerIcon != null) {
                        this.bannerIcon.draw(graphics, 64 - (this.bannerIcon.width >> 1), y);
                        y += this.bannerIcon.height + 2;
                    }
                    for (int i = 0; i < this.bannerLines.length; ++i) {
                        graphics.setColor(16777215);
                        GameCanvas2.drawText(graphics, MainCanvas.boldFont, this.bannerLines[i], 64, y, 17);
                        y += MainCanvas.boldFontHeight;
                    }
                }
                else {
                    // The floating text sits on the bottom row beside a button icon, clipped
                    // between floatingTextX and the right-hand icon so it can slide out of view.
                    final int bottomRowY = 160 - Renderer.imgToolIcons[0].height - 1;
                    Renderer.imgToolIcons[0].draw(graphics, 4 + GameCanvas2.buttonImages[0].width, bottomRowY);
                    Renderer.imgArrow.draw(graphics, 10 + GameCanvas2.buttonImages[0].width, bottomRowY + 3);
                    setClipRect(graphics, this.floatingTextX, 0, 128 - this.floatingTextX - Renderer.imgToolIcons[0].width - 2, 160);
                    final int textY = bottomRowY + (Renderer.imgMarkers[0].height - GameCanvas2.fontHeight(MainCanvas.plainFont, 3) >> 1);
                    graphics.setColor(16777215);
                    GameCanvas2.drawStringAligned(graphics, MainCanvas.boldFont, this.floatingText, 3, this.floatingTextCurrentX, textY, 20);
                    restoreClip(graphics);
                }
            }
            // The menu button is hidden after the story lock and during transitions, and drawn on
            // the left when the layout is mirrored.
            if (!this.storyLocked && this.phase == 0) {
                final int x = GameCanvas2.mirrored ? 2 : (128 - Renderer.imgToolIcons[0].width - 2);
                Renderer.imgToolIcons[0].draw(graphics, x, 160 - Renderer.imgToolIcons[0].height - 2);
            }
        }
        Renderer.needsRepaint = false;
    }

    public final void openMenu(final int menuMode) {
        this.menuMode = menuMode;
        for (int i = 0; i < this.menuItems.length; ++i) {
            if (this.menuItems[i] == menuMode) {
                this.menuIndex = i;
            }
        }
        this.menuActive = true;
        this.menuTitle = null;
        this.menuLabels = null;
        this.menuHeaders = null;
        this.menuCursor = 0;
        this.menuScroll = 0;
        this.menuLineHeight = MainCanvas.plainFontHeight;
        // The list starts under the tab bar, the title line and a button row, and ends above
        // another button row. Rows visible is (listHeight + gap) / (lineHeight + gap), so a
        // 70-pixel list with 12-pixel lines and a gap of 3 fits 4 rows.
        this.menuBottom = this.menuTop + GameCanvas2.fontHeight(MainCanvas.boldFont, 2) + GameCanvas2.buttonImages[0].height + 6;
        this.menuBottom += this.toolbarHeight;
        this.menuListHeight = 160 - this.menuBottom - GameCanvas2.buttonImages[0].height - 6;
        this.menuRowsVisible = (this.menuListHeight + this.menuRowGap) / (this.menuLineHeight + this.menuRowGap);
        // Only the inventory tab starts with an active cursor. refreshMenu may still turn it off
        // when the inventory is empty.
        this.menuActive = false;
        switch (menuMode) {
            case 0: {
                this.menuTitle = MainMidlet.getText(35);
                this.menuActive = true;
                break;
            }
            case 1: {
                this.menuTitle = MainMidlet.getText(36);
                break;
            }
            case 2: {
                this.menuTitle = MainMidlet.getText(37);
                break;
            }
            case 3: {
                this.menuTitle = MainMidlet.getText(38);
                break;
            }
            default:
                break;
        }
        this.refreshMenu();
        // Switching through setState saves the world subState for the return from the menu.
        this.setState(1);
    }

    public final void openMainMenu() {
        this.menuItems = Renderer.menuTabs;
        this.openMenu(0);
    }

    public final DataBlock[] collectDeliveryRequests() {
        final DataBlock[] requests = new DataBlock[3];
        for (int i = 0; i < 3; ++i) {
            final SceneNode task;
            final SceneNode nextNode;
            // A slot has a pending delivery when the node right after its cursor carries an event
            // 11 block of type 2. Each found block is stored at its slot index.
            if ((task = this.slotTasks[i]) != null && task.cursor < task.childCount() - 1 && (nextNode = task.children[task.cursor + 1]) != null && nextNode.data != null && nextNode.data.index == 11 && nextNode.data.intValues[0] == 2) {
                requests[i] = nextNode.data;
            }
        }
        return requests;
    }

    public final String fitText(String str, final int maxWidth) {
        // Text too wide is cut three characters at a time until it fits with an ellipsis added.
        if (GameCanvas2.stringWidth(MainCanvas.plainFont, str) > maxWidth) {
            final int ellipsisWidth = GameCanvas2.stringWidth(MainCanvas.plainFont, "...");
            do {
                str = str.substring(0, str.length() - 3);
            } while (GameCanvas2.stringWidth(MainCanvas.plainFont, str) > maxWidth - ellipsisWidth);
            str = str + "...";
        }
        return str;
    }

    public final void refreshMenu() {
        // rowWidth is the usable row width, and indentedWidth leaves room for the one-space
        // indent on sub-lines.
        final int rowWidth = 125 - (5 + GameCanvas2.toDevice(8));
        final int indentedWidth = rowWidth - GameCanvas2.stringWidth(MainCanvas.plainFont, " ");
        this.clearMenuLists();
        final Vector labels = new Vector();
        Vector checkable = null;
        Vector ids = null;
        Vector headers = null;
        Vector enabled = null;
        switch (this.menuMode) {
            case 0: {
                enabled = new Vector();
                ids = new Vector();
                // An empty inventory shows one message and turns the cursor off. Otherwise each
                // held item gets a row with its count, its usable flag and its id.
                if (!this.hasAnyItem()) {
                    this.menuActive = false;
                    labels.addElement(MainMidlet.getText(39));
                    break;
                }
                checkable = new Vector();
                this.menuActive = true;
                for (int i = 0; i < this.inventoryCounts.length; ++i) {
                    if (this.inventoryCounts[i] > 0) {
                        labels.addElement(this.fitText(this.inventoryCounts[i] + " x " + this.itemName(i), indentedWidth));
                        checkable.addElement(new Boolean(this.isUsable(i)));
                        enabled.addElement(new Boolean(true));
                        ids.addElement(new Integer(i));
                    }
                }
                break;
            }
            case 1: {
                enabled = new Vector();
                // Each tool gets a selectable name row followed by its wrapped description as
                // non-selectable rows. Item 2 and item 1 have their own texts.
                for (int j = 0; j < this.ownedIds.length; ++j) {
                    labels.addElement(this.fitText(this.itemName(this.ownedIds[j]), rowWidth));
                    enabled.addElement(new Boolean(true));
                    String description;
                    if (this.ownedIds[j] == 2) {
                        description = MainMidlet.getText(53);
                    }
                    else if (this.ownedIds[j] == 1) {
                        description = MainMidlet.getText(51);
                    }
                    else {
                        description = MainMidlet.getText(52);
                    }
                    final String[] descriptionLines = GameCanvas2.wrapText(description, indentedWidth, MainCanvas.plainFont);
                    for (int k = 0; k < descriptionLines.length; ++k) {
                        labels.addElement(" " + descriptionLines[k]);
                        enabled.addElement(new Boolean(false));
                    }
                }
                if (labels.size() == 0) {
                    labels.addElement(MainMidlet.getText(40));
                }
                break;
            }
            case 2: {
                enabled = new Vector();
                final DataBlock[] requests = this.collectDeliveryRequests();
                int requestCount = 0;
                for (int i = 0; i < requests.length; ++i) {
                    if (requests[i] != null) {
                        ++requestCount;
                    }
                }
                if (requestCount == 0) {
                    labels.addElement(MainMidlet.getText(41));
                    enabled.addElement(new Boolean(false));
                    break;
                }
                headers = new Vector();
                // Each slot with a request gets a header and one row per item showing held and
                // needed counts. The held count is capped at the needed one, so 7 held of 5 reads
                // 5/5. Rows of unmet requests are marked as headers so they cannot be activated.
                int slot = 0;
                int listed = 0;
                while (listed < requestCount) {
                    if (requests[slot] != null) {
                        final boolean fulfilled = this.canFulfillAction(requests[slot]);
                        labels.addElement(this.characterName(slot));
                        headers.addElement(new Boolean(!fulfilled));
                        enabled.addElement(new Boolean(true));
                        for (int k = 0; k < requests[slot].intArrays[0].length; ++k) {
                            final int itemId = requests[slot].intArrays[0][k];
                            final int needed = requests[slot].intArrays[1][k];
                            labels.addElement(this.fitText(" " + Math.min(this.itemCount(itemId), needed) + "/" + needed + " " + this.itemName(itemId), indentedWidth));
                            headers.addElement(new Boolean(!fulfilled));
                            enabled.addElement(new Boolean(false));
                        }
                        ++listed;
                    }
                    ++slot;
                }
                break;
            }
            case 3: {
                // collection list: only the visible window of fish and bug entries is built
                enabled = new Vector();
                ids = new Vector();
                int entry = 0;
                int rowsBuilt = 0;
                int fishIndex = 0;
                while (fishIndex < this.discoveredFish.length) {
                    // entry is the entry number 0..49 and rowsBuilt counts the rows built. Only
                    // entries from menuScroll on are added, until the window is full.
                    if (entry >= this.menuScroll && rowsBuilt < this.menuRowsVisible) {
                        if (this.discoveredFish[fishIndex]) {
                            final String[] nameLines = GameCanvas2.wrapText(entry + 1 + ". " + this.fishName(fishIndex), indentedWidth, MainCanvas.plainFont);
                            for (int line = 0; line < nameLines.length; ++line) {
                                labels.addElement(" " + nameLines[line]);
                                ids.addElement(new Integer(-1));
                                enabled.addElement(new Boolean(false));
                            }
                            final String[] detailLines = GameCanvas2.wrapText(this.locationName(this.fishLocation[entry]) + ", " + this.timeOfDayName(this.fishTime[entry]) + ", " + this.qualityName(entry), indentedWidth, MainCanvas.plainFont);
                            for (int line = 0; line < detailLines.length; ++line) {
                                labels.addElement(" " + detailLines[line]);
                                enabled.addElement(new Boolean(false));
                                ++rowsBuilt;
                            }
                        }
                        else {
                            // Undiscovered fish show a placeholder chosen by number range: 1-10,
                            // 11-20, 31-40 and the rest each have their own text.
                            if (entry >= 10 && entry <= 19) {
                                labels.addElement(entry + 1 + ". " + MainMidlet.getText(42));
                            }
                            else if (entry >= 0 && entry <= 9) {
                                labels.addElement(entry + 1 + ". " + MainMidlet.getText(43));
                            }
                            else if (entry >= 30 && entry <= 39) {
                                labels.addElement(entry + 1 + ". " + MainMidlet.getText(46));
                            }
                            else {
                                labels.addElement(entry + 1 + ". " + MainMidlet.getText(44));
                            }
                            enabled.addElement(new Boolean(true));
                        }
                        ++rowsBuilt;
                    }
                    ++fishIndex;
                    ++entry;
                }
                // Bug entries continue the numbering after the 40 fish, but only while the window
                // still has room.
                if (rowsBuilt < this.menuRowsVisible) {
                    int bugIndex = 0;
                    while (bugIndex < this.discoveredBugs.length) {
                        if (entry >= this.menuScroll && rowsBuilt < this.menuRowsVisible) {
                            if (this.discoveredBugs[bugIndex]) {
                                final int itemId = 4 + bugIndex;
                                labels.addElement(entry + 1 + ". " + this.itemName(itemId));
                                ids.addElement(new Integer(-1));
                                enabled.addElement(new Boolean(true));
                                final String[] detailLines = GameCanvas2.wrapText(MainMidlet.formatTextArgs(47, new String[] { "" + this.energyValues[itemId - 4] }) + ", " + this.sizeName(itemId), indentedWidth, MainCanvas.plainFont);
                                for (int line = 0; line < detailLines.length; ++line) {
                                    labels.addElement(" " + detailLines[line]);
                                    enabled.addElement(new Boolean(false));
                                    ++rowsBuilt;
                                }
                            }
                            else {
                                labels.addElement(entry + 1 + ". " + MainMidlet.getText(45));
                                enabled.addElement(new Boolean(true));
                            }
                            ++rowsBuilt;
                        }
                        ++bugIndex;
                        ++entry;
                    }
                }
                // Completion is the share of the 50 entries discovered: 12 found gives 24 percent.
                final int percent = 100 * (this.countTrue(this.discoveredFish) + this.countTrue(this.discoveredBugs)) / 50;
                this.menuTitle = MainMidlet.getText(38) + " (" + percent + "%)";
                break;
            }
            default:
                break;
        }
        // Each parallel array is built only when its list was made in this mode, so stale arrays
        // from clearMenuLists remain null.
        this.menuLabels = new String[labels.size()];
        labels.copyInto(this.menuLabels);
        if (checkable != null) {
            this.menuCheckable = new boolean[checkable.size()];
            for (int i = 0; i < this.menuCheckable.length; ++i) {
                this.menuCheckable[i] = ((Boolean)checkable.elementAt(i)).booleanValue();
            }
        }
        if (ids != null) {
            this.menuIds = new int[ids.size()];
            for (int i = 0; i < this.menuIds.length; ++i) {
                this.menuIds[i] = ((Integer)ids.elementAt(i)).intValue();
            }
        }
        if (headers != null) {
            this.menuHeaders = new boolean[headers.size()];
            for (int i = 0; i < this.menuHeaders.length; ++i) {
                this.menuHeaders[i] = ((Boolean)headers.elementAt(i)).booleanValue();
            }
        }
        if (enabled != null) {
            this.menuEnabled = new boolean[enabled.size()];
            for (int i = 0; i < this.menuEnabled.length; ++i) {
                this.menuEnabled[i] = ((Boolean)enabled.elementAt(i)).booleanValue();
            }
        }
    }

    public final int countTrue(final boolean[] flags) {
        int count = 0;
        for (int i = 0; i < flags.length; ++i) {
            if (flags[i]) {
                ++count;
            }
        }
        return count;
    }

    public final String qualityName(final int fishIndex) {
        // Size class 0, 1 and anything else map to three fixed texts.
        if (this.fishSizeClass[fishIndex] == 0) {
            return MainMidlet.getText(48);
        }
        if (this.fishSizeClass[fishIndex] == 1) {
            return MainMidlet.getText(49);
        }
        return MainMidlet.getText(50);
    }

    public final String sizeName(final int itemId) {
        // Ids 9, 12 and 13 always use the last text. Others are chosen by their entry in
        // regrowTable, below 10 and below 20 marking the first two bands.
        if (itemId != 9 && itemId != 12 && itemId != 13) {
            if (GameCanvas2.lookupByte(this.regrowTable, itemId) < 10) {
                return MainMidlet.getText(50);
            }
            if (GameCanvas2.lookupByte(this.regrowTable, itemId) < 20) {
                return MainMidlet.getText(49);
            }
            return MainMidlet.getText(48);
        }
        return MainMidlet.getText(50);
    }

    public final void clearMenuLists() {
        this.menuCheckable = null;
        this.menuCheckable = null;
        this.menuHeaders = null;
        this.menuIds = null;
    }

    public final void activateMenuItem() {
        // Nothing happens without an active cursor or on a header row. Only checkable inventory
        // rows have an effect.
        if (!this.menuActive) {
            return;
        }
        if (this.menuHeaders != null && this.menuHeaders[this.menuCursor]) {
            return;
        }
        if (this.menuCheckable != null && this.menuCheckable[this.menuCursor]) {
            // eating an item restores energy
            if (this.menuMode == 0) {
                final int itemId = this.menuIds[this.menuCursor];
                // Each energy point adds 2000 to the meter, capped at 100000: a value of 5 adds
                // 10000. One unit of the item is then used up.
                final int energyGain = this.energyValues[itemId - 4] * 1000 * 2;
                this.energy = Math.min(100000, this.energy + energyGain);
                this.removeItemCount(itemId, 1);
            }
            return;
        }
    }

    public final void paintMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, this.viewOffsetY, 128, 160 - this.viewOffsetY);
        // The tabs are centred as a row of toolbar images, and the selected tab is drawn 4 pixels
        // higher.
        final int tabsX = (128 - this.menuItems.length * Renderer.imgToolbar.width >> 1) + 0;
        final int menuTop;
        final int lowTabY = (menuTop = this.menuTop) + 4;
        int tabX = tabsX;
        for (int i = 0; i < this.menuItems.length; ++i) {
            final int tabY = (i == this.menuIndex) ? menuTop : lowTabY;
            Renderer.imgToolbar.draw(graphics, tabX, tabY);
            int iconOffsetY = 0;
            Sprite2 icon;
            if (i == 1) {
                icon = Renderer.imgMarkers[1];
            }
            else if (i == 2) {
                iconOffsetY = 2;
                icon = this.frameSprites[13][0];
            }
            else {
                icon = Renderer.imgToolIcons[Renderer.tabIconIndex[this.menuItems[i]]];
            }
            icon.draw(graphics, tabX + (Renderer.imgToolbar.width >> 1) - (icon.width >> 1), tabY + iconOffsetY);
            tabX += Renderer.imgToolbar.width;
        }
        this.paintPanel(graphics, this.menuTop + this.toolbarHeight);
        graphics.setColor(7693890);
        final int titleY = this.menuTop + 2 + Renderer.imgToolbar.height;
        if (this.menuTitle != null) {
            GameCanvas2.drawStringAligned(graphics, MainCanvas.boldFont, this.menuTitle, 2, 64, titleY, 17);
        }
        int rowY = this.menuBottom + 0;
        boolean canUse = false;
        // The collection list holds only the visible window, so its rows are indexed from 0 while
        // the cursor test still uses the absolute row.
        final int rowEnd = (this.menuMode == 3) ? (this.menuScroll + this.menuLabels.length) : this.menuLabels.length;
        int row = this.menuScroll;
        int visibleRow = 0;
        for (; row < rowEnd && visibleRow < this.menuRowsVisible; ++row, ++visibleRow) {
            final int labelIndex = (this.menuMode == 3) ? visibleRow : row;
            final boolean nonSelectable;
            // Non-selectable lines after the first row are drawn 2 pixels closer to the row above,
            // grouping descriptions with their heading.
            if (nonSelectable = (this.menuEnabled != null && labelIndex > 0 && !this.menuEnabled[labelIndex])) {
                rowY -= 2;
            }
            final int highlightY = rowY;
            if (this.menuActive && row == this.menuCursor) {
                graphics.setColor(14400147);
                graphics.fillRect(this.menuTextX - 2, highlightY - 2, 113, this.menuLineHeight + 4);
            }
            graphics.setColor(0);
            final int menuTextX = this.menuTextX;
            GameCanvas2.drawStringAligned(graphics, MainCanvas.plainFont, this.menuLabels[labelIndex], 2, menuTextX, rowY, 20);
            rowY += this.menuLineHeight + this.menuRowGap;
            if (nonSelectable) {
                rowY += 2;
            }
        }
        // The soft keys offer the use action only when the selected row is checkable.
        if (this.menuActive && this.menuCheckable != null && this.menuCheckable[this.menuCursor]) {
            canUse = true;
        }
        if (this.menuMode == 3 || this.menuLabels.length > this.menuRowsVisible) {
            // scroll arrows and scrollbar
            final int listTop;
            final int listBottom = (listTop = this.menuBottom) + this.menuListHeight;
            GameCanvas2.buttonImages[3].draw(graphics, 128 - GameCanvas2.buttonImages[3].width >> 1, listTop - GameCanvas2.buttonImages[0].height - 3);
            GameCanvas2.buttonImages[2].draw(graphics, 128 - GameCanvas2.buttonImages[3].width >> 1, listBottom);
            final int span = listBottom - listTop;
            graphics.setColor(0);
            graphics.drawLine(123, listTop, 123, listBottom - 2);
            final int trackLength = span - 6;
            final int range;
            int percent;
            // The thumb position is the scroll as a percentage of the scroll range, 50 for the
            // collection list. An empty range gives 0 instead of a division by zero.
            if ((range = (this.menuMode == 3) ? 50 : (this.menuLabels.length - this.menuRowsVisible)) != 0) {
                GameCanvas2.log(this.menuScroll + " / " + range);
                percent = Math.min(100, 100 * this.menuScroll / range);
            }
            else {
                percent = 0;
            }
            final int thumbOffset = trackLength * percent / 100;
            graphics.setColor(7499840);
            graphics.fillRect(121, listTop + thumbOffset, 4, 6);
            graphics.setColor(0);
            graphics.drawRect(121, listTop + thumbOffset, 4, 6);
        }
        if (canUse) {
            GameCanvas2.instance.paintSoftKeys(graphics, 3);
        }
        else {
            GameCanvas2.instance.paintSoftKeys(graphics, 1);
        }
        this.paintHud(graphics, false);
    }

    private final void paintPanel(final Graphics graphics, final int top) {
        graphics.setColor(15982529);
        graphics.fillRect(0, top, 128, 160 - top);
    }

    private final boolean isUsable(final int itemId) {
        // Only bugs, edible items and fish items can be consumed from the inventory list.
        if (!GameCanvas2.containsByte(itemId, this.bugIds) && !GameCanvas2.containsByte(itemId, this.edibleIds) && !GameCanvas2.containsByte(itemId, this.fishItemIds)) {
            return false;
        }
        return true;
    }

    public final void loadPlacedObjects(final DataInputStream dataInputStream) {
        try {
            if (!this.skipSpawns) {
                // After the 400 tile bytes come a count and entries of (type byte, x short, y
                // short) in pixels. Types 0 and 2 place actor 19 together with its first
                // sub-actor, both shifted back by the actor's draw offset.
                final byte count = dataInputStream.readByte();
                for (int i = 0; i < count; ++i) {
                    final byte type = dataInputStream.readByte();
                    final short x = dataInputStream.readShort();
                    final short y = dataInputStream.readShort();
                    if (type == 0 || type == 2) {
                        final Sprite placedObject;
                        (placedObject = Sprite.makePlacedObject(19, -1, x << 8, y << 8)).setX(placedObject.x - (placedObject.offX << 8));
                        placedObject.setY(placedObject.y - (placedObject.offY << 8));
                        final Sprite topPart;
                        (topPart = placedObject.subs[0]).setX(placedObject.subs[0].x - (placedObject.offX << 8));
                        topPart.setY(placedObject.subs[0].y - (placedObject.offY << 8));
                        this.addActor(placedObject);
                        this.addActor(topPart);
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Draws eight black vertical strips 17 pixels wide, enough to cover the 128-pixel screen, each
     * starting one frame after the previous one. A strip's width grows as 17 * t / 9 over 9
     * frames. With frame at 5, strip 2 has t = 3 and width 5: a fade-out fills x 34..38, and a
     * fade-in fills the remaining 12 pixels from x 39.
     */
    public static final void paintTransition(final Graphics graphics, final int frame, final int phase) {
        graphics.setColor(0);
        for (int i = 0; i < 8; ++i) {
            int elapsed = frame - i * 1;
            if (elapsed < 0) {
                elapsed = 0;
            }
            int width;
            if (elapsed >= 9) {
                width = 17;
            }
            else {
                width = 17 * elapsed / 9;
            }
            int stripX = 0;
            if (phase == 1) {
                stripX = i * 17 + width;
                width = 17 - width;
            }
            else {
                stripX = i * 17;
            }
            graphics.fillRect(stripX, 0, width, 160);
        }
    }
}
