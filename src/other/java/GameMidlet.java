/*
 * Loads a game's assets from a flat binary bundle into static tables that the rest of the game
 * reads: text strings, sprites with their animation tables, tile maps, frame cell tables and one
 * record per level object. openBundle must parse the bundle's entry table before readBundleEntry,
 * loadBundle or loadSprite can find entries. loadBundle then sizes the sprite slots, loads every
 * listed sprite and reads the data blocks, and builds tile maps and frames whose sprite ids are
 * turned into slots through objectIndex. Objects are addressed by a unit value whose top byte is
 * the object's position in objectData. The same class builds, navigates and paints the menus, and
 * stores settings and progress in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point whose instance is published through the static instance field; nearly every
 * member is static, so loaders, menus and drawing all work on shared tables rather than per-object
 * state.
 */
public class GameMidlet extends MIDlet {
    // --- Instance references ---
    public static GameMidlet instance;           // Global static reference to the MIDlet instance.
    /**
     * Created in the constructor; pauseApp only raises the pause request while it exists.
     */
    private GameCanvas canvas;                    // The game canvas this MIDlet drives.

    // --- Text ---
    public static String[] texts;                 // All text strings loaded from the text file.

    // --- Object/object data ---
    private static short[] objectData;            // 9 shorts per object: type, x, y, offsetX, offsetY, ..., flags (7), slot (8).
    /**
     * Filled by loadBundle with the length-prefixed block that sits between the field sizes and
     * the object records; replaced on each level load.
     */
    private static byte[] scriptData;             // Trailing data block of the level file.
    /**
     * Only read while resourceBlocks is null; each block inside it starts with its record stride
     * byte, as getResourceByte and getResourceShort expect.
     */
    private static byte[] dataBlock;              // Shared data pool holding all data blocks of a level.
    /**
     * One entry per block, read from the level header in loadBundle; each is an index into
     * dataBlock.
     */
    private static int[] blockOffsets;            // Byte offsets into dataBlock for each data block.
    /**
     * Holds three blocks, filled in the order their "p"-prefixed entries are found; when non-null
     * it takes precedence over dataBlock in both getResource methods.
     */
    private static byte[][] resourceBlocks;       // Separately-loaded data blocks (used when the level has no shared pool).
    /**
     * Its length comes from a short in the level header; the bytes are kept as read and not parsed
     * here.
     */
    public static byte[] tileData;                // Raw data read from the level header.

    // --- Camera ---
    private static int cameraX;                   // Current camera X scroll position.
    private static int cameraY;                   // Current camera Y scroll position.

    // --- Viewport (screen regions for drawing) ---
    public static int viewLeft, viewTop;          // Visible area top-left corner on screen.
    public static int viewWidth, viewHeight;      // Visible area dimensions.
    public static int viewRight, viewBottom;      // Visible area bottom-right corner on screen.

    // --- Loading state ---
    public static boolean pendingLoad = true;     // If true, the sprite arrays are sized for each loaded level.
    /**
     * Example: a level listing 6 sprites with resourceBase 3 sizes every sprite array to 9 slots.
     */
    public static int resourceBase = 0;           // Added to a level's sprite count when sizing the sprite arrays.
    /**
     * The i-th sprite listed in a level file lands in slot indexBase + i, and unloadObjects frees
     * that same range.
     */
    public static int indexBase = 0;              // First sprite slot used for a level's sprites.
    /**
     * Indexed by the id byte read from the level file, so every id used by tiles and frames must
     * be below the level's sprite count.
     */
    private static int[] objectIndex;             // Maps a sprite id from the level file to its sprite slot.
    public static int progress;                   // Saved in record 0 together with the settings.
    /**
     * Any failed read in readBundleEntry resets it to false, so later reads go back to the bundle.
     */
    public static boolean rawMode = false;        // If true, readBundleEntry reads each entry as its own resource "/" + name.

    // --- Bundle ---
    private static DataInputStream bundleStream;  // Stream positioned at the current read location in the bundle.
    public static String bundlePath = "";         // Path of the currently open bundle.
    private static String[] bundleNames;          // Ordered names of all entries in the bundle.
    private static int[] bundleOffsets;           // Byte offsets of each entry's data within the bundle.
    private static int[] bundleSizes;             // Byte sizes of each entry's data.
    /**
     * Absolute byte position of bundleStream in the resource, so seekBundleEntry can skip forward
     * instead of reopening.
     */
    private static int bundlePos;                 // Current stream position within the bundle.
    /**
     * Set by seekBundleEntry and read by readBundleEntry to size the entry just sought.
     */
    private static int bundleIndex;               // Index of the most recently sought entry.

    // --- Menu system ---
    public static int menuSize = 13;              // Number of menus.
    /**
     * Text viewer menus hold wrapped text lines here instead of choices.
     */
    public static String[][] menuItems = new String[menuSize][];  // Item labels of each menu.
    /**
     * For text viewers (kind 2) this is the top line shown, not a highlighted item.
     */
    public static int[] menuSelected = new int[menuSize];         // Currently highlighted item in each menu.
    public static String[] menuTitles = new String[menuSize];     // Menu title strings.
    /**
     * Kind 1 menus record the menu they were opened from as their back target in showMenu; kind 2
     * menus scroll line by line and draw no selection arrows.
     */
    public static int[] menuKinds = new int[menuSize];            // Menu types: 0 = plain list, 1 = list that returns to the opening menu, 2 = text viewer.
    public static boolean[] menuEnabled = new boolean[menuSize];  // Whether the select soft key is always shown for the menu.
    public static int[] menuBackTarget = new int[menuSize];       // Which menu to open when BACK is pressed (-1 = none).
    public static int[] menuSelectTarget = new int[menuSize];     // Which menu to open when an item is selected (-1 = default action).
    public static int menuIndex = -1;             // Index of the currently open menu (-1 = none).
    /**
     * At most 5; updateScroll pages the list by this count.
     */
    public static int visibleRows;                // Number of visible rows of the open menu.
    /**
     * Rows times font height plus a 3-pixel gap, minus the trailing gap; paintMenu centers it on a
     * 128-pixel screen.
     */
    public static int menuHeight;                 // Pixel height of the menu for centering.
    public static int firstVisible;               // Scroll offset: first visible item in the list.
    public static int lastVisible;                // One past last visible item in the list.
    /**
     * Set to 4 on each UP or DOWN and decremented once per handleKeys call; paintMenu adds it to
     * the arrow distance so arrows move out and settle back.
     */
    public static int keyRepeat;                  // Selection arrow nudge, set on each move and counted down.

    // --- Tile system ---
    private static int[] tileCols;                // Number of columns of each tile map.
    private static int[] tileRows;                // Number of rows of each tile map.
    /**
     * Holds the file's sprite id only until addTile replaces it through getObjectIndex.
     */
    private static int[] tileFormat;              // Sprite slot holding the tiles of each tile map.
    /**
     * getTilePixel reads only the first byte of a cell, while setTilePixel can write any byte of
     * it through its channel argument.
     */
    private static int[] tileDepth;               // Bytes per cell in the tile map data.
    private static byte[][] tilePixels;           // Per-map cell data (the first byte of a cell is the tile index).
    private static byte[][] tileAux;              // Per-map auxiliary data; only ever cleared.
    private static byte[] tileFlags;              // Per-map flag byte.
    /**
     * Reset by initTiles and incremented by addTile, whose return value is the index before the
     * increment.
     */
    private static byte tileCount;                // Number of tile maps loaded so far.

    // --- Frame/cell system ---
    private static short[][] frameTable;          // Per-frame cell tables: [x, y, sprite slot, handle index] per cell (4 shorts).
    private static byte[][] frameData;            // Per-frame raw data blobs.
    /**
     * Built by addFrame for cells whose sprite reports a non-zero animation count; the fourth
     * short of a cell in frameTable points here or is -1.
     */
    private static int[][] frameHandles;          // Per-frame sprite handles (packed cell values).
    private static byte frameCount;               // Number of frame definitions loaded.

    // --- Font system ---
    public static int fontWidth;                  // Width unit; half of it advances unknown characters.
    public static int fontHeight;                 // Font height in pixels.
    /**
     * -1 skips both the setColor call and the per-glyph fill in drawText; loadFont always sets -1.
     */
    public static int fontColor;                  // Glyph background fill color, or -1 for none.
    public static Sprite2 fontImage;              // The font bitmap image.
    public static char[] fontChars;               // Array of supported characters.
    public static byte[] glyphWidths;             // Width of each character's glyph.
    /**
     * Two shorts per glyph, the x and y of the glyph inside fontImage; drawText subtracts them
     * from the pen position so the clip window shows only that glyph.
     */
    public static short[] glyphOffsets;           // X,Y pixel offsets for each character in the font image.
    public static int fontSpacing;                // Spacing between characters when drawing.

    // --- Sprite system ---
    public static Sprite2[][] spriteImages = null;  // spriteImages[spriteIndex][imageIndex] = source image for that sprite.
    private static byte[][][] spriteFrames;         // spriteFrames[spriteIndex][animation] = [cellCount, loopMode, 3 bytes per cell...].
    private static byte[][] spriteExtra;            // spriteExtra[spriteIndex] = extra byte blob.
    private static short[][] spriteOffsets;         // spriteOffsets[spriteIndex] = one short per animation, read with spriteExtra.
    private static byte[][] spritePixels;           // spritePixels[spriteIndex] = per-image data bytes.
    private static short[] spriteFlags;             // spriteFlags[spriteIndex] = length of the per-image data.
    /**
     * -1 marks an empty slot after initSprites, growSprites or unloadSprite.
     */
    public static short[] spriteWidths;             // spriteWidths[spriteIndex] = frame width in pixels.
    public static short[] spriteHeights;            // spriteHeights[spriteIndex] = frame height in pixels.

    // Sprite cell bit-fields: a packed cell value contains multiple fields.
    private static int xMask = 255, yMask = 65280, frameMask = 16711680, flipMask = 16777216, hitFlag = 33554432; // Bit masks for each field.
    private static int xShift = 0, yShift = 8, frameShift = 16, flipShift = 24;  // Bit-shift amounts for each field.

    // -------------------------------------------------------------------------
    public GameMidlet() {
        // Set before the canvas is built, so loaders going through instance.getClass() can run
        // from then on.
        instance = this;
        canvas = new GameCanvas(this);
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------
    public final void startApp() {
    }

    /**
     * Only raises a flag read by GameCanvas; nothing is saved here.
     */
    public final void pauseApp() {
        if (canvas != null) {
            GameCanvas.pauseRequested = true;
        }
    }

    /**
     * Writes record 1 (progress and settings) before stopping the loop; the success flag from
     * saveRecord is ignored.
     */
    public final void destroyApp(boolean unconditional) {
        saveRecord(0);
        GameCanvas.running = false;
    }

    // -------------------------------------------------------------------------
    // Text loading & lookup
    // -------------------------------------------------------------------------
    public static void loadText(String txtFile) {
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(txtFile));
            // Format: an int count followed by that many UTF strings; every string is read even
            // when dropped, to keep the stream in step with the indexes.
            int textCount = dis.readInt();
            // Texts in the ranges of other chapters are not kept.
            boolean[] hiddenText = new boolean[textCount];
            // Is -1 when no GameScreen2 exists yet, and then every text inside any chapter range
            // is dropped because no range matches.
            int chapterType = (GameScreen2.instance == null) ? -1 : GameScreen2.instance.chapterNumber;
            for (int i = 0; i < textCount; i++) {
                // Row j of comboCounts holds the inclusive first and last text index of chapter j;
                // a text is dropped if it falls in the range of any chapter other than the current
                // one. Range 0 is never dropped while chapter 6 is current, so chapter 6 keeps
                // both range 0 and range 6.
                for (int j = 0; j < GameScreen2.comboCounts.length; j++) {
                    if (j == 0 && chapterType == 6) {
                        continue;
                    }
                    short min = GameScreen2.comboCounts[j][0];
                    short max = GameScreen2.comboCounts[j][1];
                    if (chapterType != j && i >= min && i <= max) {
                        hiddenText[i] = true;
                        break;
                    }
                }
            }

            texts = new String[textCount];
            for (int i = 0; i < textCount; i++) {
                String t = dis.readUTF();
                // Dropped texts stay null in texts, so getText returns null for them rather than
                // the "No text" message.
                if (hiddenText[i]) {
                    continue;
                }
                texts[i] = t;
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getText(int index) {
        // Only the upper bound is checked; a negative index throws. Example: with 100 texts, index
        // 120 gives "No text: 120".
        if (index < texts.length) {
            return texts[index];
        } else {
            return "No text: " + index;
        }
    }

    public static String formatText(int i, int[] intParam, String[] strParam) {
        String txt = new String(getText(i));

        // The parameter count comes from intParam when present, otherwise from strParam; each step
        // replaces the leftmost remaining %U, so parameters fill placeholders in order. Example:
        // "%U of %U" with strParam {"3", "5"} becomes "3 of 5".
        int replacements = 0;
        if (intParam != null) {
            replacements = intParam.length;
        } else if (strParam != null) {
            replacements = strParam.length;
        }
        for (int j = 0; j < replacements; j++) {
            // A null strParam entry falls back to the text with the id at the same index of
            // intParam, so calls passing both arrays need them the same length.
            if (strParam == null || strParam[j] == null) {
                txt = replaceFirst(txt, "%U", getText(intParam[j]));
            } else {
                txt = replaceFirst(txt, "%U", strParam[j]);
            }
        }

        return txt;
    }

    public static String formatText(int i, int[] intParam) {
        return formatText(i, intParam, null);
    }

    public static String formatText(int i, String[] strParam) {
        return formatText(i, null, strParam);
    }

    /**
     * Plain substring search with no patterns; text comes back unchanged when oldString is absent.
     * Example: ("a%Ub%U", "%U", "X") gives "aXb%U".
     */
    public static String replaceFirst(String text, String oldString, String newString) {
        int idx = 0;
        String newText = null;
        idx = text.indexOf(oldString);
        if (idx != -1) {
            newText = text.substring(0, idx) + newString + text.substring(idx + oldString.length());
        } else {
            newText = text;
        }
        return newText;
    }

    // -------------------------------------------------------------------------
    // Sprite bulk loading
    // -------------------------------------------------------------------------
    // Load each named sprite into its slot.
    public static final void setLabels(int[] spriteIndex, int[] resourceIndex, String[] addString) {
        setLabelsInner(spriteIndex, resourceIndex, addString);
    }

    // Inner implementation of setLabels.
    private static final void setLabelsInner(int[] spriteIndex, int[] resourceIndex, String[] addString) {
        // resourceIndex[i] is the file id of the i-th name and spriteIndex maps ids to slots, so
        // loadSprite gets the slot for that name. loadBundle passes objectIndex as spriteIndex and
        // the file ids as resourceIndex; e.g. ids {2, 0} with objectIndex {5, 6, 4} load the first
        // name into slot 4 and the second into slot 5.
        for (int i = 0; i < spriteIndex.length; i++) {
            loadSprite(spriteIndex[resourceIndex[i]], addString[i]);
        }
    }

    // -------------------------------------------------------------------------
    // Level loading
    // -------------------------------------------------------------------------
    public static final void loadBundle(String filename) {
        try {
            byte[] temp;
            // The level file is an entry of the open bundle, or a raw resource in rawMode; a
            // missing entry returns before any level table changes.
            if ((temp = readBundleEntry(filename)) == null) {
                return;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(temp);
            DataInputStream dis = new DataInputStream(bais);

            // Format byte must be 4; any other value aborts before anything is replaced.
            if (dis.readByte() != 4) {
                return;
            }
            dis.readByte();
            // A header short of 1 selects one shared data pool inside this file; any other value
            // loads blocks from separate "p" entries.
            boolean hasSharedData = dis.readShort() == 1;
            int tileDataSize = dis.readShort();
            tileData = new byte[tileDataSize];
            dis.readFully(tileData);

            // Two header shorts are read and discarded to keep the stream aligned with the sprite
            // list.
            dis.readShort();
            dis.readShort();

            byte spriteCount = dis.readByte();

            // With pendingLoad set the slot arrays are resized to exactly spriteCount +
            // resourceBase, keeping the slots that fit.
            if (pendingLoad) {
                ensureSprites(spriteCount + resourceBase);
            }

            String[] resourceNames = new String[spriteCount];
            int[] spriteIndex = new int[spriteCount];
            objectIndex = new int[spriteCount];
            int tempIndex = 0;
            // Ids may come in any order: the i-th listed sprite gets slot indexBase + i and
            // objectIndex stores that slot under its id. Example: ids {2, 0, 1} with indexBase 4
            // give objectIndex {5, 6, 4}.
            for (int i = 0; i < spriteCount; i++) {
                spriteIndex[i] = dis.readByte();
                resourceNames[i] = dis.readUTF();
                objectIndex[spriteIndex[i]] = tempIndex++ + indexBase;
            }

            // Loads every sprite here, because addTile and addFrame below read sprite sizes and
            // animation counts from the slots.
            setLabels(objectIndex, spriteIndex, resourceNames);

            // Read in both branches so the stream stays aligned; only the shared-pool branch uses
            // it.
            int blockCount = dis.readShort();
            if (hasSharedData) {
                // Blocks of an earlier level without a pool would otherwise take precedence.
                resourceBlocks = null;
                // The pool size precedes the offset table, and the pool bytes follow the offsets.
                dataBlock = new byte[dis.readInt()];
                blockOffsets = new int[blockCount];
                for (int i = 0; i < blockCount; i++) {
                    blockOffsets[i] = dis.readInt();
                }
                dis.readFully(dataBlock);
            } else {
                byte[] tempResourceData;
                int nextSpriteIndex = 0;

                // Room for three blocks; entries that are missing are skipped, so blocks are
                // numbered in the order they are found, and a fourth found entry raises an index
                // error that ends the load in the outer catch.
                resourceBlocks = new byte[3][];
                for (int i = 0; i < spriteCount; i++) {
                    if ((tempResourceData = readBundleEntry("p" + resourceNames[spriteIndex[i]])) != null) {
                        resourceBlocks[nextSpriteIndex] = new byte[tempResourceData.length];
                        System.arraycopy(tempResourceData, 0, resourceBlocks[nextSpriteIndex++], 0, tempResourceData.length);
                    }
                }
            }

            byte objectCount = dis.readByte();
            int objDataIndex = 0;
            // Each field gives a capacity: field 1 sizes the tile map tables and field 3 the frame
            // tables, other fields are read and ignored. Both come before the object records
            // because addTile and addFrame fill those tables.
            byte fieldCount = dis.readByte();
            for (int i = 0; i < fieldCount; i++) {
                byte fieldSize = dis.readByte();
                switch (i) {
                    case 1:
                        initTiles(fieldSize);
                        break;
                    case 3:
                        initFrames(fieldSize);
                        break;
                }
            }

            int scriptByteLength = dis.readShort();
            scriptData = new byte[scriptByteLength];
            dis.readFully(scriptData);

            // Nine shorts per object; the first stream byte of a record is skipped, slots 1-7 come
            // straight from the file and slot 0 is set to the type afterwards.
            objectData = new short[objectCount * 9];
            while (objectCount-- > 0) {
                dis.readByte();
                for (int j = 1; j < 8; j++) {
                    objectData[objDataIndex + j] = dis.readShort();
                }
                byte objectType = dis.readByte();
                byte[] dataChunk = new byte[dis.readShort()];
                dis.readFully(dataChunk);

                // (byte) 255 is -1, which stays as the slot of every object type other than 1 and
                // 3; its data chunk is read and dropped so the stream stays aligned.
                byte objectIndex = (byte) 255;
                switch (objectType) {
                    case 1: // tile map
                        objectIndex = addTile(dataChunk);
                        break;
                    case 3:
                        objectIndex = addFrame(dataChunk);
                        // Frame set objects get bit 2 set in their flags word (slot 7) on top of
                        // the file's flags.
                        objectData[objDataIndex + 7] |= 2;
                        break;
                }
                objectData[objDataIndex + 0] = objectType;
                objectData[objDataIndex + 8] = objectIndex;
                objDataIndex += 9;
            }
        } catch (Exception e) {
        }
    }

    // -------------------------------------------------------------------------
    // Object/zone queries
    // -------------------------------------------------------------------------
    // Release the tile map or frame data of an object.
    public static final void runObjectAction(int unit) {
        // Frees only the per-level data of a tile map or frame set; the object's record stays in
        // objectData, and other types are ignored.
        int objectType = getObjectType(unit);
        int objectIndex = getObjectParam(unit);
        switch (objectType) {
            case 1:
                clearTile(objectIndex);
                break;
            case 3:
                clearFrame(objectIndex);
                break;
        }
    }

    // Map a sprite id from the level file to its sprite slot.
    public static int getObjectIndex(int unit) {
        return objectIndex[unit];
    }

    // Set or clear flag bits of an object.
    public static void setObjectFlag(int unit, int flagMask, boolean set) {
        // The object index is the unit's top byte; e.g. unit 3 << 24 addresses shorts 27-35 and
        // its flags word is short 34.
        int objectIndex = 7 + ((unit >> 24) * 9);
        if (set) {
            objectData[objectIndex] |= flagMask;
        } else {
            objectData[objectIndex] &= ~flagMask;
        }
    }

    /**
     * Stores both corners and the derived size, which paintTiles reads, so it must run before
     * painting. Example: (0, 16, 128, 112) gives a 128 by 96 view.
     */
    public static void setViewport(int x1, int y1, int x2, int y2) {
        viewLeft = x1;
        viewTop = y1;
        viewRight = x2;
        viewBottom = y2;
        viewWidth = x2 - x1;
        viewHeight = y2 - y1;
    }

    // Set the camera scroll position.
    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    public static int getObjectValue(int unit) {
        // Returns the same slot as getObjectParam: the tile map or frame index from addTile or
        // addFrame, or -1 for other types.
        return objectData[((unit >> 24) * 9) + 8];
    }

    // Get the raw parameter (slot index) of an object.
    public static int getObjectParam(int unit) {
        return objectData[((unit >> 24) * 9) + 8];
    }

    // Sample the tile map of an object at a position relative to it; 0 for objects that are not tile maps.
    public static int callObject(int unit, int mapX, int mapY) {
        // Adds the object's offsets from slots 3 and 4 to the position before sampling its tile
        // map.
        int objectIndex = (unit >> 24) * 9;
        if (1 == objectData[objectIndex + 0]) {
            return getTilePixel(objectData[objectIndex + 8], mapX + objectData[objectIndex + 3], mapY + objectData[objectIndex + 4]);
        }
        return 0;
    }

    // Get the type of an object (1 = tile map, 3 = frame set).
    public static int getObjectType(int unit) {
        return objectData[((unit >> 24) * 9) + 0];
    }

    // Count the tile-map objects that come before the given object.
    public static int countObjectsBefore(int unit) {
        // Walks records in file order, counting type 1 records until it reaches the unit's record;
        // a unit past the end returns 0. Example: types {1, 3, 1, 1} and unit 3 << 24 give 2.
        int result = 0;
        int objectIndex = (unit >> 24) * 9;
        for (int i = 0; i < objectData.length; i += 9) {
            if (i == objectIndex) {
                return result;
            }
            if (1 == objectData[i + 0]) {
                result++;
            }
        }
        return 0;
    }

    // -------------------------------------------------------------------------
    // Data block access (reads from dataBlock or resourceBlocks)
    // -------------------------------------------------------------------------
    // Read a byte from a data block. Block layout: [recordStride, recordData...].
    public static byte getResourceByte(int blockIndex, int fieldOffset, int recordIndex) {
        // Byte 0 of a block is the record size; field f of record r sits at 1 + f + r * stride.
        // Example: stride 6, record 2, field 3 reads byte 16 of the block. Separate blocks win
        // whenever resourceBlocks is non-null, which loadBundle clears for shared-pool levels.
        if (resourceBlocks != null) {
            int recordStride = resourceBlocks[blockIndex][0];
            return readByteAt(resourceBlocks[blockIndex], 1 + fieldOffset + (recordIndex * recordStride));
        }
        int readOffset = blockOffsets[blockIndex];
        int recordStride = dataBlock[readOffset];
        return readByteAt(dataBlock, readOffset + 1 + fieldOffset + (recordIndex * recordStride));
    }

    // Read a short from a data block.
    public static short getResourceShort(int blockIndex, int fieldOffset, int recordIndex) {
        // Same addressing as getResourceByte, reading two bytes big-endian; the stride is a signed
        // byte from the block.
        if (resourceBlocks != null) {
            int recordStride = resourceBlocks[blockIndex][0];
            return readShortAt(resourceBlocks[blockIndex], 1 + fieldOffset + (recordIndex * recordStride));
        }
        int readOffset = blockOffsets[blockIndex];
        int recordStride = dataBlock[readOffset];
        return readShortAt(dataBlock, readOffset + 1 + fieldOffset + (recordIndex * recordStride));
    }

    public static void setObjectX(int unit, short x) {
        // Masks the top byte to 0-255 before indexing, as does setObjectY.
        objectData[((unit >> 24) & 255) * 9 + 1] = x;
    }

    public static void setObjectY(int unit, short y) {
        objectData[((unit >> 24) & 255) * 9 + 2] = y;
    }

    public static void paintObjects(Graphics g, int mode) {
        int arrayLength = objectData.length;

        int mapValue;
        // j counts objects, so j << 24 is the same unit form the other object methods decode.
        for (int i = 0, j = 0; i < arrayLength; i += 9, j++) {
            // Bit 1 of the flags word marks an object whose tile map is drawn.
            mapValue = (objectData[i + 7] & 1) != 0 ? 1 : 0;

            int objectIndex = objectData[i + 8];
            int baseX = objectData[i + 1];
            int baseY = objectData[i + 2];
            int offsetX = objectData[i + 3];
            int offsetY = objectData[i + 4];
            int drawX = offsetX + baseX;
            int drawY = offsetY + baseY;
            // Modes 0, 2 and 3 draw visible tile maps and modes 0, 3 and 4 draw entities, so mode
            // 2 draws tiles only, mode 4 entities only, and modes 0 and 3 both, object by object
            // in file order.
            if (mode == 0 || mode == 2 || mode == 3) {
                if (mapValue != 0) {
                    switch (objectData[i + 0]) {
                        case 1:
                            // viewLeft and viewTop are passed as the screen origin, turning map
                            // positions into screen positions.
                            paintTiles(g, objectIndex, drawX, drawY, viewLeft, viewTop);
                            break;
                    }
                }
            }
            if (mode == 0 || mode == 3 || mode == 4) {
                GameScreen2.drawEntities(g, j << 24, drawX, drawY);
            }
        }
    }

    public static void unloadObjects() {
        // Frees slots indexBase to indexBase + count - 1, the range loadBundle gave the last
        // loaded level.
        for (int i = 0; i < objectIndex.length; i++) {
            unloadSprite(indexBase + i);
        }
    }

    // -------------------------------------------------------------------------
    // Record store (RMS) save/load
    // -------------------------------------------------------------------------
    // Load game state from the record store at slot 1 + index.
    public static void loadRecord(int index) {
        String filename = "stranded";

        try {
            int state = index;
            RecordStore recordStore = RecordStore.openRecordStore(filename, true);
            int recordCount = recordStore.getNumRecords();
            // A record that does not exist yet is not read, so the fields keep their current
            // values; a new, empty store changes nothing.
            if (recordCount > index) {
                // Record ids start at 1.
                byte[] data = recordStore.getRecord(index + 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                // Index 0 holds progress then three flags; index 1 holds a short length and the
                // save buffer. The field order must match saveRecord.
                if (state == 0) {
                    progress = dis.readInt();
                    GameCanvas.enabled = dis.readBoolean();
                    GameCanvas.started = dis.readBoolean();
                    GameCanvas.ready = dis.readBoolean();
                } else {
                    if (state == 1) {
                        int recordLength = dis.readShort();
                        // A zero length leaves saveBuffer as it was.
                        if (recordLength > 0) {
                            GameScreen2.saveBuffer = new byte[recordLength];
                            dis.readFully(GameScreen2.saveBuffer);
                        }
                    }
                }

                dis.close();
                bais.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Save game state to the record store at slot 1 + index.
    public static boolean saveRecord(int index) {
        String filename = "stranded";

        try {
            int state = index;
            RecordStore recordStore = RecordStore.openRecordStore(filename, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            if (state == 0) {
                dos.writeInt(progress);
                dos.writeBoolean(GameCanvas.enabled);
                dos.writeBoolean(GameCanvas.started);
                dos.writeBoolean(GameCanvas.ready);
            } else {
                if (state == 1) {
                    // A null saveBuffer throws here, and the catch turns that into a false result.
                    dos.writeShort(GameScreen2.saveBuffer.length);
                    dos.write(GameScreen2.saveBuffer);
                }
            }

            byte[] bufferArray = baos.toByteArray();

            dos.close();
            baos.close();
            // Record ids start at 1.
            if (recordStore.getNumRecords() <= index) {
                // addRecord appends with the next free id, so records must be created in index
                // order for index + 1 to match the id.
                recordStore.addRecord(bufferArray, 0, bufferArray.length);
            } else {
                recordStore.setRecord(index + 1, bufferArray, 0, bufferArray.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Any failure, including an unavailable store, gives false; destroyApp ignores the
            // result.
            return false;
        }

        return true;
    }

    // -------------------------------------------------------------------------
    // Bundle format (custom flat binary)
    // -------------------------------------------------------------------------
    // Open a bundle file and parse its entry table.
    // Layout: header size (short, entry offsets are relative to its end), entry count (short),
    // then per entry: name (UTF), offset (int), size (int).
    public static void openBundle(String filename) {
        // Reopening the same path does nothing, keeping the parsed table and the stream position.
        if (bundlePath.equals(filename)) {
            return;
        }
        try {
            // A full close drops the previous table before the new one is read.
            closeBundle(true);

            bundlePath = filename;
            bundleStream = new DataInputStream(instance.getClass().getResourceAsStream(bundlePath));
            // The first short is the header length; entry offsets are relative to the header end,
            // so adding it makes them absolute stream positions. Example: header 200 and entry
            // offset 50 give byte 250.
            int totalEntryCount = bundleStream.readShort();

            int nameCount = bundleStream.readShort();
            bundleNames = new String[nameCount];
            bundleOffsets = new int[bundleNames.length];
            bundleSizes = new int[bundleNames.length];
            for (int i = 0; i < bundleNames.length; i++) {
                bundleNames[i] = bundleStream.readUTF();
                bundleOffsets[i] = bundleStream.readInt();
                bundleOffsets[i] += totalEntryCount;
                bundleSizes[i] = bundleStream.readInt();
            }

            // After the table the stream sits at the header end, which is where bundlePos starts.
            bundlePos = totalEntryCount;
        } catch (Exception e) {
        }
    }

    // Read an entry from the open main bundle.
    public static byte[] readBundleEntry(String entryName) {
        try {
            // In rawMode the bytes are copied one at a time from a resource named "/" + entryName,
            // without using the open bundle.
            if (rawMode) {
                // Read the entry as a separate resource
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = instance.getClass().getResourceAsStream("/" + entryName);
                int b;
                while ((b = is.read()) != -1) {
                    baos.write(b);
                }
                is.close();
                return baos.toByteArray();
            }
            // A name not in the table makes seekBundleEntry return null, and the exception that
            // follows turns into a null result.
            DataInputStream dis = seekBundleEntry(entryName);

            byte[] data = new byte[bundleSizes[bundleIndex]];
            dis.readFully(data);

            // Records where the stream now stands, so the next seek to a later entry skips forward
            // from here.
            bundlePos = bundleOffsets[bundleIndex] + bundleSizes[bundleIndex];
            return data;
        } catch (Exception e) {
            // Any failure also turns rawMode off for later reads.
            rawMode = false;
            return null;
        }
    }

    // Seek to a named entry in the bundle and return the stream.
    public static DataInputStream seekBundleEntry(String entryName) {
        try {
            // Linear search by name; with duplicate names the first entry wins.
            for (int i = 0; i < bundleNames.length; i++) {
                if (!entryName.equals(bundleNames[i])) {
                    continue;
                }

                // Resource streams cannot rewind, so a target behind the current position reopens
                // the resource and skips from the start; otherwise it skips forward by the gap,
                // e.g. at 300 seeking 420 skips 120 bytes.
                if (bundleStream == null || bundlePos > bundleOffsets[i]) {
                    // closeBundle(false) keeps the path and the entry table.
                    closeBundle(false);
                    bundleStream = new DataInputStream(instance.getClass().getResourceAsStream(bundlePath));
                    bundleStream.skipBytes(bundleOffsets[i]);
                } else if (bundlePos <= bundleOffsets[i]) {
                    // bundlePos is brought up to date only by readBundleEntry, after the entry is
                    // read.
                    bundleStream.skip(bundleOffsets[i] - bundlePos);
                }

                bundleIndex = i;
                return bundleStream;
            }
        } catch (Exception e) {
        }

        return null;
    }

    // Close the open bundle stream.
    public static void closeBundle(boolean fullClose) {
        // Does nothing when no stream is open, so a full close then also keeps the table and path.
        if (bundleStream != null) {
            if (fullClose) {
                bundlePath = "";
                bundleNames = null;
                bundleOffsets = null;
                bundleSizes = null;
            }

            try {
                bundleStream.close();
                bundleStream = null;
            } catch (Exception e) {
            }
            System.gc();
        }
    }

    // -------------------------------------------------------------------------
    // Raw byte helpers
    // -------------------------------------------------------------------------
    public static byte readByteAt(byte[] data, int offset) {
        return data[offset];
    }

    public static short readShortAt(byte[] data, int offset) {
        // Big-endian, data[offset] being the high byte; e.g. bytes 0x01 and 0xF4 give 500, and a
        // set top bit gives a negative short.
        return (short) ((255 & data[offset]) << 8 | (255 & data[offset + 1]));
    }

    // -------------------------------------------------------------------------
    // Menu system
    // -------------------------------------------------------------------------
    // Initialize all game menus from the text table.
    public static void initMenus() {
        // All targets are reset to -1 first; kind 1 menus get their back target later, when shown.
        for (int i = 0; i < menuSize; i++) {
            menuBackTarget[i] = -1;
            menuSelectTarget[i] = -1;
        }

        // One array of texts 18 and 19 is shared by the yes/no menus; selectMenuItem compares
        // labels with those texts to tell the answers apart.
        String[] genericMenuItems = new String[]{getText(18), getText(19)};
        setMenu(1, getText(20), genericMenuItems, 1);
        setMenu(2, getText(21), genericMenuItems, 1);
        setMenu(3, getText(21), genericMenuItems, 1);
        setMenu(4, getText(17), genericMenuItems, 1); // Exit confirmation

        // Title menu
        String[] titleMenuItems = null;
        // Text 4 is listed only when ready is set outside demo mode, and text 40 only when upsell
        // is on. selectMenuItem matches labels, not positions, so the varying order does not break
        // it.
        if (GameCanvas.ready && GameCanvas.instance.demoMode == 0) {
            if (GameCanvas.upsellEnabled) {
                titleMenuItems = new String[]{getText(4), getText(2), getText(5), getText(7), getText(6), getText(40), getText(8)};
            } else {
                titleMenuItems = new String[]{getText(4), getText(2), getText(5), getText(7), getText(6), getText(8)};
            }
        } else {
            if (GameCanvas.upsellEnabled) {
                titleMenuItems = new String[]{getText(2), getText(5), getText(7), getText(6), getText(40), getText(8)};
            } else {
                titleMenuItems = new String[]{getText(2), getText(5), getText(7), getText(6), getText(8)};
            }
        }

        setMenu(0, null, titleMenuItems, 0);

        // In-game main menu
        setMenu(8, null, new String[]{getText(3), getText(5), getText(7), getText(1), getText(8)}, 0);

        // Sound prompt
        setMenu(9, getText(16), genericMenuItems, 1);

        // Chapter Select menu (Cheat only)
        setMenu(11, "Cheat menu", new String[]{"Prologue", "Chapter 1", "Chapter 2", "Chapter 3", "Chapter 4", "Chapter 5", "Chapter 6", "Epilogue"}, 1);

        initOptionsMenu();

        String[] genericMenuItems2;
        String message;
        if (GameCanvas.upsellEnabled) {
            message = getText(41);
            // Wrapped at 118 pixels into lines that become the viewer's rows; the small font is
            // passed unless GameScreen.active.
            genericMenuItems2 = GameCanvas.wrapText(message, 118, GameScreen.active ? null : GameScreen.smallFont);

            setMenu(5, getText(40), genericMenuItems2, 2);
            // Back returns to the title menu; menuEnabled keeps the select key shown, and
            // selecting here opens the upsell URL in selectMenuItem.
            menuBackTarget[5] = 0;
            menuSelectTarget[5] = -1;
            menuEnabled[5] = true;
        }

        if (GameCanvas.instance.demoMode != 0) {
            // Menu 6 is set up only in demo mode 2 with a URL property; menu 7's select target is
            // 6 in that case and the title menu otherwise.
            GameCanvas.instance.demoUrl = GameCanvas.getAppProperty2("ms-demoUrl");
            if (GameCanvas.instance.demoMode == 2 && GameCanvas.instance.demoUrl != null) {
                setMenu(6, getText(39), genericMenuItems, 1);
            }
            // The URL fills the %U of text 37 when the property is present.
            message = GameCanvas.instance.demoUrl != null ? formatText(37, new String[]{GameCanvas.instance.demoUrl}) : getText(37);
            genericMenuItems2 = GameCanvas.wrapText(message, 118, GameScreen.active ? null : GameScreen.smallFont);

            setMenu(7, getText(36), genericMenuItems2, 2);
            menuBackTarget[7] = -1;
            menuSelectTarget[7] = (GameCanvas.instance.demoMode != 2 || GameCanvas.instance.demoUrl == null) ? 0 : 6;
            menuEnabled[7] = true;
        }
    }

    /**
     * Leaves targets, selection and menuEnabled untouched, so those keep the values set elsewhere.
     */
    public static void setMenu(int index, String title, String[] items, int type) {
        menuTitles[index] = title;
        menuItems[index] = items;
        menuKinds[index] = type;
    }

    public static void initOptionsMenu() {
        // Each label shows the current state of its flag; selectMenuItem flips the flag and swaps
        // the label, and the menu is rebuilt after the sound prompt.
        String[] optionsMenuItems = new String[]{getText(GameCanvas.enabled ? 9 : 10), getText(GameCanvas.started ? 11 : 12)};

        setMenu(10, getText(5), optionsMenuItems, 1); // Options
    }

    public static void openMenu(int index, boolean resetSelection) {
        // With resetSelection false the menu reopens on the item last highlighted in it.
        GameScreen2.needsRedraw2 = true;
        showMenu(index, resetSelection ? 0 : menuSelected[index]);
    }

    public static void showMenu(int index, int selected) {
        // Kind 1 menus remember the menu open before them as their back target.
        if (menuKinds[index] == 1) {
            menuBackTarget[index] = menuIndex;
        }
        menuIndex = index;
        menuSelected[menuIndex] = selected;

        // Example: 8 items give 5 visible rows, and with a font height of 10 menuHeight is 5 * 13
        // - 3 = 62.
        visibleRows = Math.min(menuItems[menuIndex].length, 5);
        menuHeight = (visibleRows * (GameCanvas.fontHeight + 3)) - 3;
        keyRepeat = 0;
        updateScroll();

        // Keys are cleared so the press that opened the menu does not act on it too; screenState 6
        // is the menu state, as openSubMenu also sets.
        GameCanvas.clearKeys();
        GameCanvas.screenState = 6;
    }

    // Replace a single menu item's label in-place.
    public static void setMenuItem(int menuIndexArg, int itemIndex, String newLabel) {
        menuItems[menuIndexArg][itemIndex] = newLabel;
    }

    // Open a text viewer submenu showing wrapped help/credits text.
    public static void openSubMenu(String title, String text, int fromMenu, int backMenu) {
        // The height set here uses the small font, but openMenu then runs showMenu, which
        // recomputes visibleRows and menuHeight from GameCanvas.fontHeight, so that later value is
        // the one kept.
        GameCanvas.showBusy();
        String[] subMenuItems;
        subMenuItems = GameCanvas.wrapText(text, 118, GameScreen.active ? null : GameScreen.smallFont);
        visibleRows = Math.min(subMenuItems.length, 5);
        menuHeight = (visibleRows * (GameScreen.smallFontHeight + 3)) - 3;
        setMenu(12, title, subMenuItems, 2);
        openMenu(12, true);

        // Set after openMenu: back returns to fromMenu, and a select target of -1 sends select to
        // selectMenuItem, which has no branch for menu 12 and returns unless a line equals text
        // 40.
        menuBackTarget[menuIndex] = fromMenu;
        menuSelectTarget[menuIndex] = backMenu;
        updateScroll();

        GameCanvas.screenState = 6;
        GameCanvas.hideBusy();
    }

    public static void selectMenuItem() {
        String item = menuItems[menuIndex][menuSelected[menuIndex]];
        // Any item labeled with text 40, in whichever menu, opens the upsell text viewer.
        if (item.equals(getText(40))) {
            openMenu(5, true);
            return;
        }

        if (menuIndex == 5) {
            // With the URL property present, selecting in the upsell viewer opens it and stops the
            // loop; without it the menu falls through to the final else and nothing happens.
            String domain = GameCanvas.getAppProperty2("ms-upSellUrl");
            if (domain != null) {
                try {
                    GameScreen.openUrl(0, domain);
                } catch (Exception e) {
                    GameCanvas.stopLoop();
                }
                GameCanvas.stopLoop();
                return;
            }
        }

        if (menuIndex == 6) {
            if (item.equals(getText(18))) {
                // Yes
                try {
                    GameScreen.openUrl(0, GameCanvas.instance.demoUrl);
                } catch (Exception e) {
                    GameCanvas.stopLoop();
                }
                GameCanvas.stopLoop();
                return;
            }
            if (item.equals(getText(19))) {
                // No
                openMenu(0, true);
                return;
            }
            return;
        }

        if (menuIndex == 11) {
            // The highlighted position 0-7 becomes the chapter index before the game starts in
            // mode 2.
            GameScreen2.chapterIndex = menuSelected[menuIndex];
            GameCanvas.instance.startGame(2);
            return;
        }

        // Branches that do not return end by opening newMenu with resetSelection.
        int newMenu = 0;
        boolean resetSelection = false;
        if (menuIndex == 0) {
            if (item.equals(getText(2))) {
                if (GameCanvas.instance.demoMode == 0 && GameCanvas.ready) {
                    openMenu(2, false);
                    // After openMenu, menuIndex names the newly opened menu, so this preselects
                    // item 1 (text 19) of the confirmation, not of the title menu.
                    menuSelected[menuIndex] = 1;
                    return;
                }
                // Without the cheat flag a new game starts at once; with it the chapter menu opens
                // instead.
                if (!GameCanvas.chooseCheat) {
                    GameCanvas.instance.startGame(0);
                    return;
                }
                newMenu = 11;
                resetSelection = true;
            } else if (item.equals(getText(4))) {
                GameCanvas.instance.startGame(1);
                return;
            } else if (item.equals(getText(5))) {
                newMenu = 10;
                resetSelection = true;
            } else if (item.equals(getText(6))) {
                // The version attribute is trimmed and substituted into text 13; "?" is used when
                // it is absent.
                String verString = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Version");
                if (verString != null) {
                    verString = verString.trim();
                } else {
                    verString = "?";
                }

                String text = formatText(13, new String[]{verString});

                openSubMenu(getText(6), text, menuIndex, -1);
                return;
            } else if (item.equals(getText(7))) {
                // Text 90 takes eleven %U parameters, filled in this order.
                openSubMenu(getText(7), formatText(90, new String[]{GameScreen.getPathTwo(), GameScreen.getPathEight(), GameScreen.getPathFour(), GameScreen.getPathSix(), GameScreen.getOnLabel(), GameScreen.getOffLabel(),
                    GameScreen.getPathFive(), GameScreen.getPathFour(), GameScreen.getPathSix(), GameScreen.getPathTwo(), GameScreen.getPathEight()}), menuIndex, -1);
                return;
            } else if (item.equals(getText(8))) {
                openMenu(4, false);
                menuSelected[menuIndex] = 1;
                return;
            } else {
                return;
            }
        } else if (menuIndex == 10) {
            // Texts 9 and 10 reflect enabled, and texts 11 and 12 reflect started; each case flips
            // the flag, swaps the label in place and plays a sound or a 250 ms vibration.
            if (item.equals(getText(9))) {
                GameCanvas.enabled = false;
                setMenuItem(10, menuSelected[menuIndex], getText(10));
                GameScreen.playMusic(1);
                return;
            }
            if (item.equals(getText(10))) {
                GameCanvas.enabled = true;
                setMenuItem(10, menuSelected[menuIndex], getText(9));
                GameScreen.playMusic(2);
                return;
            }
            if (item.equals(getText(11))) {
                GameCanvas.started = false;
                setMenuItem(10, menuSelected[menuIndex], getText(12));
                return;
            }
            if (item.equals(getText(12))) {
                GameCanvas.started = true;
                setMenuItem(10, menuSelected[menuIndex], getText(11));
                GameScreen.vibrate2(250);
                return;
            }
            return;
        } else if (menuIndex == 4) {
            if (item.equals(getText(18))) {
                // Yes
                GameCanvas.stopLoop();
                return;
            }
            if (!item.equals(getText(19))) {
                return;
            }
            // No
            newMenu = (GameCanvas.instance.gameState == null ? 0 : 8);
            resetSelection = false;
        } else if (menuIndex == 9) {
            if (item.equals(getText(18))) {
                // Yes
                GameCanvas.enabled = true;
            } else if (item.equals(getText(19))) {
                // No
                GameCanvas.enabled = false;
            }
            // The options labels are rebuilt because the flag may have changed, then the splash
            // starts.
            initOptionsMenu();
            GameCanvas.instance.startSplash();
            return;
        } else if (menuIndex == 8) {
            if (item.equals(getText(1))) {
                openMenu(1, false);
                menuSelected[menuIndex] = 1;
                return;
            }
            if (item.equals(getText(8))) {
                openMenu(4, false);
                menuSelected[menuIndex] = 1;
                return;
            }
            if (item.equals(getText(5))) {
                newMenu = 10;
                resetSelection = true;
            } else {
                if (item.equals(getText(3))) {
                    // With ready set, menu 3 confirms before saving; otherwise the save runs at
                    // once.
                    if (GameCanvas.ready) {
                        openMenu(3, false);
                        menuSelected[menuIndex] = 1;
                        return;
                    }

                    GameCanvas.instance.gameState.save();
                    GameCanvas.instance.networkError = false;
                    GameCanvas.instance.retryPending = true;
                    // Flags a retry with a deadline 2000 ms ahead and reopens the in-game menu at
                    // its first item.
                    GameCanvas.instance.pauseUntil = System.currentTimeMillis() + 2000;
                    newMenu = 8;
                    resetSelection = true;
                } else {
                    if (item.equals(getText(7))) {
                        openSubMenu(getText(7), formatText(90, new String[]{GameScreen.getPathTwo(), GameScreen.getPathEight(), GameScreen.getPathFour(), GameScreen.getPathSix(), GameScreen.getOnLabel(), GameScreen.getOffLabel(),
                            GameScreen.getPathFive(), GameScreen.getPathFour(), GameScreen.getPathSix(), GameScreen.getPathTwo(), GameScreen.getPathEight()}), menuIndex, -1);
                    }
                    return;
                }
            }
        } else if (menuIndex == 1) {
            if (item.equals(getText(18))) {
                // Yes
                GameCanvas.instance.resetGame();
                return;
            }
            // Any answer but yes returns to the in-game menu, keeping its selection.
            newMenu = 8;
        } else if (menuIndex == 2) {
            // Any answer but yes returns to the title menu with its item 1 preselected.
            if (!item.equals(getText(18))) {
                openMenu(0, false);
                menuSelected[menuIndex] = 1;
                return;
            }
            // Yes
            if (!GameCanvas.chooseCheat) {
                GameCanvas.instance.startGame(0);
                return;
            }
            newMenu = 11;
            resetSelection = true;
        } else if (menuIndex == 3) {
            if (item.equals(getText(18))) {
                // Yes
                GameCanvas.instance.gameState.save();
                GameCanvas.instance.networkError = false;
                GameCanvas.instance.retryPending = true;
                GameCanvas.instance.pauseUntil = System.currentTimeMillis() + 2000;
            }
            newMenu = 8;
        } else {
            return;
        }
        openMenu(newMenu, resetSelection);
    }

    public static void handleKeys() {
        boolean updateScroll = false;

        if (keyRepeat > 0) {
            keyRepeat--;
        }

        // Key codes 1, 2, 16 or 64, and 128 act as UP, DOWN, SELECT and BACK; the else-if chain
        // handles one of them per call.
        if (GameCanvas.consumeKeyPress(1)) {
            // UP
            menuSelected[menuIndex]--;
            // Lists wrap from the top to the last item; text viewers stop at the first line.
            if (menuSelected[menuIndex] < 0) {
                if (menuKinds[menuIndex] == 2) {
                    menuSelected[menuIndex] = 0;
                } else {
                    menuSelected[menuIndex] = menuItems[menuIndex].length - 1;
                    updateScroll = true;
                }
            } else {
                updateScroll = true;
            }
            keyRepeat = 4;
        } else if (GameCanvas.consumeKeyPress(2)) {
            // DOWN
            int ml = menuItems[menuIndex].length;
            if (menuKinds[menuIndex] == 2) {
                // In a text viewer the selection is the top line, and it stops where the last 5
                // lines fill the view. With 12 lines the top line goes up to 7; with 5 or fewer
                // it stays 0.
                ml = Math.max(ml - 4, 1);
            }
            menuSelected[menuIndex]++;
            // Lists wrap from the last item to the first; text viewers stop at the last scroll
            // position.
            if (menuSelected[menuIndex] >= ml) {
                if (menuKinds[menuIndex] == 2) {
                    menuSelected[menuIndex] = ml - 1;
                } else {
                    menuSelected[menuIndex] = 0;
                    updateScroll = true;
                }
            } else {
                updateScroll = true;
            }
            keyRepeat = 4;
        } else if (GameCanvas.consumeKeyPress(16) || GameCanvas.consumeKeyPress(64)) {
            // SELECT
            if (menuSelectTarget[menuIndex] != -1) {
                openMenu(menuSelectTarget[menuIndex], true);
                return;
            }
            selectMenuItem();
        } else if (GameCanvas.consumeKeyPress(128)) {
            // BACK
            if (menuIndex == 8) {
                if (GameCanvas.instance.gameState != null) {
                    menuSelected[menuIndex] = 0;
                    GameCanvas.screenState = 10;
                    GameCanvas.clearKeys();
                }
            }
            if (menuBackTarget[menuIndex] != -1) {
                openMenu(menuBackTarget[menuIndex], false);
                keyRepeat = 0;
            }
        }

        if (updateScroll) {
            updateScroll();
        }
    }

    // Update the visible window scroll offset based on the current selection.
    public static void updateScroll() {
        if (menuKinds[menuIndex] == 2) {
            // Text viewer: scroll one line at a time (shows up to 5 lines).
            firstVisible = menuSelected[menuIndex];
            lastVisible = Math.min(firstVisible + 5, menuItems[menuIndex].length);
        } else {
            // Paged list: center the selected item.
            firstVisible = Math.max(0, menuSelected[menuIndex] - (visibleRows >> 1));
            lastVisible = firstVisible + visibleRows;
            if (lastVisible >= menuItems[menuIndex].length) {
                lastVisible = menuItems[menuIndex].length;
                firstVisible = Math.max(0, lastVisible - visibleRows);
            }
        }
    }

    public static void paintMenu(Graphics g) {
        // Menu 9 draws on a plain background; the others draw over the running game or the splash
        // image.
        if (menuIndex == 9) {
            GameCanvas.fillBackground(g, 0);
        } else {
            if (GameCanvas.instance.gameState != null) {
                GameCanvas.instance.gameState.paint(g);
            } else {
                GameCanvas.instance.splash.draw(g, 0, 0);
            }
        }

        // Precedence makes this (128 - menuHeight) >> 1, centering the list vertically; e.g.
        // menuHeight 62 gives 33, the title goes at (33 + 10) >> 1 = 21 and rows start at 43.
        int y = 128 - menuHeight >> 1;

        if (menuTitles[menuIndex] != null) {
            g.setColor(16777215);
            GameCanvas.drawStringAligned(g, GameScreen.smallFont, menuTitles[menuIndex], 3, 64, (y + 10) >> 1, Graphics.HCENTER | Graphics.TOP);
        }

        y += 10;
        for (int i = firstVisible; i < lastVisible; i++) {
            // Text viewer lines all use one color; in lists only the selected row uses the other.
            g.setColor((menuKinds[menuIndex] == 2 || i != menuSelected[menuIndex]) ? 10526880 : 16777215);
            GameCanvas.drawStringAligned(g, GameScreen.smallFont, menuItems[menuIndex][i], 3, 64, y, Graphics.HCENTER | Graphics.TOP);

            if (menuKinds[menuIndex] != 2 && i == menuSelected[menuIndex]) {
                int selectHeight = GameScreen.active ? fontHeight : GameScreen.smallFontHeight;
                int selectOffset = GameCanvas.stringWidth(GameScreen.active ? null : GameScreen.smallFont, menuItems[menuIndex][i]) >> 1;

                // Arrows sit 5 pixels plus keyRepeat outside each end of the label, so they move
                // out after a key press and settle back as keyRepeat counts down.
                selectOffset += 5 + keyRepeat;

                GameCanvas.menuSprites[0].draw(g, 64 - selectOffset - GameCanvas.menuSprites[0].width, y + ((selectHeight - GameCanvas.menuSprites[0].height) >> 1));
                GameCanvas.menuSprites[1].draw(g, 64 + selectOffset, y + ((selectHeight - GameCanvas.menuSprites[0].height) >> 1));
            }
            y += GameCanvas.fontHeight + 3;
        }

        // Scroll arrows appear only with more than 5 items; in text viewers the up arrow hides at
        // the first line and the down arrow at the last scroll position, items - 5.
        if (5 < menuItems[menuIndex].length) {
            int ml = menuItems[menuIndex].length;
            if (menuKinds[menuIndex] == 2) {
                ml -= 4;
            }
            if (menuKinds[menuIndex] != 2 || menuSelected[menuIndex] > 0) {
                GameCanvas.hudIcons[3].draw(g, (128 - GameCanvas.hudIcons[0].width) >> 1, (128 - menuHeight >> 1) + 10 - GameCanvas.hudIcons[0].height - 3);
            }
            if (menuKinds[menuIndex] != 2 || menuSelected[menuIndex] < ml - 1) {
                GameCanvas.hudIcons[2].draw(g, (128 - GameCanvas.hudIcons[0].width) >> 1, y);
            }
        }

        if (GameCanvas.instance.demoMode != 0) {
            if (menuIndex == 0) {
                GameCanvas.drawTitle(g);
            }
        }

        // Bit 1 shows the back key and bit 2 the select key: back for the in-game menu with a game
        // running or any back target, select for every list and for viewers with a target or
        // menuEnabled.
        int keys = 0;
        if ((menuIndex == 8 && GameCanvas.instance.gameState != null) || menuBackTarget[menuIndex] != -1) {
            keys = 1;
        }
        if ((menuSelectTarget[menuIndex] != -1) || menuEnabled[menuIndex] || menuKinds[menuIndex] != 2) {
            keys |= 2;
        }
        GameCanvas.paintSoftKeys(g, keys);
    }

    // -------------------------------------------------------------------------
    // Tile handling
    // -------------------------------------------------------------------------
    public static final void initTiles(int totalTiles) {
        // Drops all tile maps of the previous level; the capacity is the field size from the level
        // header and addTile does not check it.
        tilePixels = new byte[totalTiles][];
        tileCols = new int[totalTiles];
        tileRows = new int[totalTiles];
        tileFormat = new int[totalTiles];
        tileDepth = new int[totalTiles];
        tileFlags = new byte[totalTiles];
        tileAux = new byte[totalTiles][];
        tileCount = 0;
    }

    // Clear a specific tile map's cell and aux data.
    public static final void clearTile(int tileIndex) {
        // Keeps the size entries, so the index stays reserved while its data is freed.
        tilePixels[tileIndex] = null;
        tileAux[tileIndex] = null;
    }

    // Add a tile map from a byte array.
    public static final byte addTile(byte[] data) {
        // Layout: byte 0 skipped, then columns, rows, sprite id, bytes per cell and flags, then
        // the cells row by row; the sizes are signed bytes.
        tileCols[tileCount] = data[1]; // column count
        tileRows[tileCount] = data[2]; // row count
        tileFormat[tileCount] = data[3]; // sprite id
        tileDepth[tileCount] = data[4]; // bytes per cell
        tileFlags[tileCount] = data[5]; // flags
        tilePixels[tileCount] = new byte[data.length - 6]; // cell data
        System.arraycopy(data, 6, tilePixels[tileCount], 0, data.length - 6);

        // Needs the current level's objectIndex, so tile maps can only be added after the sprite
        // list has been read.
        tileFormat[tileCount] = getObjectIndex(tileFormat[tileCount]);

        return tileCount++;
    }

    public static final int getTileDepth(int tileIndex) {
        return tileDepth[tileIndex];
    }

    public static final int getTileCols(int tileIndex) {
        return tileCols[tileIndex];
    }

    public static final int getTileRows(int tileIndex) {
        return tileRows[tileIndex];
    }

    // Sample a single cell from a tile map at position (x, y) relative to the map. Returns the tile index.
    public static final int getTilePixel(int tileIndex, int x, int y) {
        // Example: 16 by 16 tiles in a 20-column map at x 40, y 35 give column 2, row 2 and cell
        // 42, read at byte 42 * depth.
        int tileWidth = getSpriteWidth(tileFormat[tileIndex]);
        int tileHeight = getSpriteHeight(tileFormat[tileIndex]);
        // Convert the position to grid coordinates and look up the cell.
        int tileColumn = x / tileWidth;
        int tileRow = y / tileHeight;
        int pixelIndex = tileColumn + (tileRow * tileCols[tileIndex]);
        return tilePixels[tileIndex][pixelIndex * tileDepth[tileIndex]];
    }

    // Set a byte of a tile map cell at grid position (column, row) with the given channel offset.
    public static final void setTilePixel(int tileIndex, int column, int row, int channel, int value) {
        // Example: depth 2, 10 columns, column 3, row 1 and channel 1 write byte (3 + 10) * 2 + 1
        // = 27.
        int depth = getTileDepth(tileIndex);
        int cols = getTileCols(tileIndex);

        tilePixels[tileIndex][(column + (row * cols)) * depth + channel] = (byte) value;
    }

    // Draw a tile map at the given world-space position.
    public static final void paintTiles(Graphics g, int tileIndex, int baseX, int baseY, int clipLeft, int clipTop) {
        int tileWidth = getSpriteWidth(tileFormat[tileIndex]);
        int tileHeight = getSpriteHeight(tileFormat[tileIndex]);
        int cameraOffsetX = getCameraX() - baseX;
        int cameraOffsetY = getCameraY() - baseY;
        // The first cell is the camera position relative to the map divided by the tile size, and
        // the screen start is minus the remainder. Example: 16-pixel tiles with the camera 40 past
        // the map's left edge give column 2 and a start of -8.
        int startColumn = cameraOffsetX / tileWidth;
        int startRow = cameraOffsetY / tileHeight;
        int screenStartX = -(cameraOffsetX % tileWidth);
        int screenStartY = -(cameraOffsetY % tileHeight);

        // When the map begins right of the camera the start turns negative; drawing then begins at
        // cell 0 pushed right by the skipped amount. Example: camera 40 left of the map gives
        // column -2 and start 8, then 8 + 32 = 40.
        if (startColumn < 0) {
            screenStartX -= startColumn * tileWidth;
            startColumn = 0;
        }
        if (startRow < 0) {
            screenStartY -= startRow * tileHeight;
            startRow = 0;
        }

        screenStartX += clipLeft;
        screenStartY += clipTop;

        int tileDepthValue = tileDepth[tileIndex];
        int frameIndex = tileFormat[tileIndex];
        // One extra column covers a partly visible tile, and another is added when the row still
        // ends short of viewRight.
        int visibleColumns = (viewWidth - screenStartX) / tileWidth + 1;
        int visibleRows = (viewHeight - screenStartY) / tileHeight + 1;

        if (screenStartX + (visibleColumns * tileWidth) < viewRight) {
            visibleColumns++;
        }
        if (screenStartY + (visibleRows * tileHeight) < viewBottom) {
            visibleRows++;
        }

        // Clamped so no column or row past the map edge is read.
        if (startColumn + visibleColumns > tileCols[tileIndex]) {
            visibleColumns = tileCols[tileIndex] - startColumn;
        }
        if (startRow + visibleRows > tileRows[tileIndex]) {
            visibleRows = tileRows[tileIndex] - startRow;
        }

        int tileColCount = tileCols[tileIndex];
        for (int row = 0; row < visibleRows; row++) {
            // Each row recomputes its first cell from startRow, which is advanced at the end of
            // the row.
            int pixelIndex = (startColumn + startRow * tileColCount) * tileDepthValue;

            for (int col = 0; col < visibleColumns; col++) {
                int tileValue = (int) tilePixels[tileIndex][pixelIndex];

                // Tiles 55 and 64 are filled with a plain color instead of a sprite.
                boolean isCulled = true;
                int cullColor = 0;
                if (tileValue == 55) {
                    isCulled = false;
                    cullColor = 10919566;
                } else if (tileValue == 64) {
                    isCulled = false;
                }

                if (!isCulled) {
                    g.setColor(cullColor);
                    // The fill uses GameScreen2's cell size rather than the tile sprite's size.
                    g.fillRect(screenStartX, screenStartY, GameScreen2.cellWidth, GameScreen2.cellHeight);
                }

                // Negative cell bytes draw nothing; other values choose a cell of the tile
                // sprite's first animation.
                if (isCulled && tileValue >= 0) {
                    drawSpriteCell(g, frameIndex, tileValue, screenStartX, screenStartY);
                }
                screenStartX += tileWidth;
                pixelIndex += tileDepthValue;
            }

            // Returns the pen to the row's left edge before moving down one tile.
            screenStartX -= tileWidth * visibleColumns;
            screenStartY += tileHeight;
            startRow++;
        }
    }

    // -------------------------------------------------------------------------
    // Frame (animation cell frame) handling
    // -------------------------------------------------------------------------
    public static final void initFrames(int totalFrames) {
        frameTable = new short[totalFrames][];
        frameHandles = new int[totalFrames][];
        frameData = new byte[totalFrames][];
        frameCount = 0;
    }

    // Clear a frame's cell tables and config data.
    public static final void clearFrame(int frameIndex) {
        frameTable[frameIndex] = null;
        frameHandles[frameIndex] = null;
        frameData[frameIndex] = null;
    }

    // Frame data layout: [unused(1), cellCount(1), cells: [x(2), y(2), spriteId(2), unused(2)]..., configSize(2), configData...]
    public static final byte addFrame(byte[] data) {
        byte frameIndex = frameCount++;
        byte cellCount = data[1];
        // Four shorts per cell, and bytesPerFrame counts shorts, so the table spans bytesPerFrame
        // * 2 bytes from byte 2. Example: 3 cells give 12 shorts in bytes 2-25, the config size at
        // byte 26 and config data from byte 28.
        int bytesPerFrame = cellCount * (2 * 2);

        frameTable[frameIndex] = new short[bytesPerFrame];
        // Read raw cell table.
        int pixelIndex = 2;
        for (int i = 0; i < bytesPerFrame; i++) {
            int b0 = 255 & data[pixelIndex + 0];
            int b1 = 255 & data[pixelIndex + 1];
            frameTable[frameIndex][i] = (short) ((b0 << 8) | b1);
            pixelIndex += 2;
        }

        int dataSize = readShortAt(data, 2 + (bytesPerFrame * 2));
        frameData[frameIndex] = new byte[dataSize];
        System.arraycopy(data, 2 + (bytesPerFrame * 2) + 2, frameData[frameIndex], 0, dataSize);

        // Cell sprite ids become slots through the current level's objectIndex.
        for (int i = 0; i < frameTable[frameIndex].length; i += 4) {
            frameTable[frameIndex][i + 2] = (short) getObjectIndex(frameTable[frameIndex][i + 2]);
        }
        // Counts cells whose sprite has a non-zero animation count; getSpriteLayerCount returns 1
        // for sprites without a table, so those count as well.
        int handleCount = 0;
        for (int i = 0; i < frameTable[frameIndex].length; i += 4) {
            if (getSpriteLayerCount(frameTable[frameIndex][i + 2]) != 0) {
                handleCount++;
            }
        }
        frameHandles[frameIndex] = new int[handleCount];

        int h = 0;
        for (int i = 0; i < frameTable[frameIndex].length; i += 4) {
            if (getSpriteLayerCount(frameTable[frameIndex][i + 2]) == 0) {
                frameTable[frameIndex][i + 3] = -1;
            } else {
                // Each handle starts at animation 0, forward, first cell, timer 0; the cell's
                // fourth short stores its handle index, or -1.
                frameHandles[frameIndex][h] = packFlags(0);
                frameTable[frameIndex][i + 3] = (short) h;
                h++;
            }
        }
        return frameIndex;
    }

    public static final int getFrameCount(int frameIndex) {
        // Counts cells, at four shorts each.
        return frameTable[frameIndex].length / 4;
    }

    /**
     * Fills rect with left, top, right and bottom of the cell from its position and its sprite's
     * size, and always returns true.
     */
    public static final boolean getFrameRect(int frameIndex, int cellIndex, int[] rect) {
        cellIndex *= 4;

        rect[0] = frameTable[frameIndex][cellIndex + 0];
        rect[1] = frameTable[frameIndex][cellIndex + 1];

        short spriteIndex = frameTable[frameIndex][cellIndex + 2];
        rect[2] = rect[0] + getSpriteWidth(spriteIndex);
        rect[3] = rect[1] + getSpriteHeight(spriteIndex);

        return true;
    }

    public static final int getFrameFlags(int frameIndex, int cellIndex) {
        // Returns the third short of the cell, which addFrame has turned into the cell's sprite
        // slot.
        return frameTable[frameIndex][cellIndex * 4 + 2];
    }

    public static final int getFrameLeft(int frameIndex, int cellIndex) {
        int[] rect = new int[]{0, 0, 0, 0};
        getFrameRect(frameIndex, cellIndex, rect);
        return rect[0];
    }

    public static final int getFrameTop(int frameIndex, int cellIndex) {
        int[] rect = new int[]{0, 0, 0, 0};
        getFrameRect(frameIndex, cellIndex, rect);
        return rect[1];
    }

    public static final byte getFramePixel(int frameIndex, int intValue, int byteValue) {
        // The config data begins with one short per cell giving an offset; the byte is read at
        // that offset plus the size of that table plus byteValue. Example: 3 cells, entry 1
        // holding 10 and byteValue 2 read byte 10 + 6 + 2 = 18.
        int result = readShortAt(frameData[frameIndex], intValue * 2);
        result += getFrameCount(frameIndex) * 2;
        return readByteAt(frameData[frameIndex], result + byteValue);
    }

    // -------------------------------------------------------------------------
    // Font loading & text rendering
    // -------------------------------------------------------------------------
    public static void loadFont(byte[] metricData, byte[] imageData) {
        // Old font references are cleared first, so a failed parse leaves them null rather than
        // mismatched.
        fontImage = null;
        fontChars = null;
        glyphWidths = null;
        glyphOffsets = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(metricData);
        DataInputStream dis = new DataInputStream(bais);

        try {
            fontSpacing = dis.readByte();
            fontWidth = dis.readByte();
            fontHeight = dis.readByte();
            fontColor = -1; // No background fill

            byte charCount = dis.readByte();
            // The character string and the width and offset tables share one order; indexOfChar
            // maps a character to that index.
            fontChars = dis.readUTF().toCharArray();
            glyphWidths = new byte[charCount];
            glyphOffsets = new short[charCount * 2];

            for (int i = 0; i < charCount; i++) {
                glyphWidths[i] = dis.readByte();
            }
            for (int i = 0; i < charCount * 2; i++) {
                glyphOffsets[i] = dis.readShort();
            }

            fontImage = new Sprite2(imageData, "font" + imageData.length);
        } catch (Exception e) {
        }
    }

    public static void drawText(Graphics g, String str, int textX, int textY, int anchor) {
        int textLength = str.length();
        char[] chars = str.toCharArray();
        int glyphIndex = 0;
        // Anchor bits follow the MIDP Graphics constants: 1 HCENTER, 8 RIGHT, 64 BASELINE, 32
        // BOTTOM and 2 VCENTER.
        if ((anchor & 1) > 0) {
            // HCENTER
            textX -= getTextWidth(str) >> 1;
        } else if ((anchor & 8) > 0) {
            // RIGHT
            textX -= getTextWidth(str) + 2;
        }
        if ((anchor & 64) > 0) {
            // BASELINE
            textY -= fontHeight;
        } else if ((anchor & 32) > 0) {
            // BOTTOM
            textY -= fontHeight + 2;
        } else if ((anchor & 2) > 0) {
            // VCENTER
            textY -= fontHeight >> 1;
        }

        // The clip is saved because each glyph narrows it to the glyph's box to cut one character
        // out of the font sheet; it is restored after every glyph.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();
        if (fontColor != -1) {
            g.setColor(fontColor);
        }
        for (int i = 0; i < textLength; i++) {
            if ((glyphIndex = indexOfChar(chars[i])) == -1) {
                // Unknown characters advance by half of fontWidth and draw nothing, matching
                // getTextWidth.
                textX += fontWidth >> 1;
                continue;
            }

            int glyphWidth = glyphWidths[glyphIndex];

            g.clipRect(textX, textY, glyphWidth, fontHeight);
            if (fontColor != -1) {
                g.fillRect(textX + 1, textY + 1, glyphWidth - 2, fontHeight - 2);
            }
            fontImage.drawImage(g, textX - glyphOffsets[glyphIndex * 2], textY - glyphOffsets[glyphIndex * 2 + 1]);
            textX += glyphWidth + fontSpacing;
            g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
        }
    }

    public static int indexOfChar(char c) {
        // Linear search; the first matching position wins for repeated characters.
        for (int i = 0; i < fontChars.length; i++) {
            if (c == fontChars[i]) {
                return i;
            }
        }
        return -1;
    }

    // Calculate the pixel width of a string when drawn with the current font.
    public static int getTextWidth(String str) {
        // Example: two known glyphs of widths 5 and 6 with spacing 1, plus one unknown character
        // with fontWidth 8, measure 6 + 7 + 4 = 17.
        if (str == null) {
            return 0;
        }
        char[] chars = str.toCharArray();

        int textWidth = 0;
        int index = 0;

        for (int i = 0; i < chars.length; i++) {
            // Counts each glyph's width plus fontSpacing, as drawText advances.
            textWidth += (((index = indexOfChar(chars[i])) != -1) ? (int) glyphWidths[index] + fontSpacing : (fontWidth >> 1));
        }
        return textWidth;
    }

    // -------------------------------------------------------------------------
    // Sprite slots
    // -------------------------------------------------------------------------
    // Size the sprite arrays to the given number of slots, creating them on first use.
    public static void ensureSprites(int count) {
        // Creates the arrays on first use and resizes them afterwards, which may also shrink them.
        if (spriteImages == null) {
            initSprites(count);
            return;
        }
        growSprites(count);
    }

    // Create empty sprite arrays with the given number of slots.
    public static void initSprites(int count) {
        spriteImages = new Sprite2[count][];
        spriteFrames = new byte[count][][];
        spriteExtra = new byte[count][];
        spriteOffsets = new short[count][];
        spriteWidths = new short[count];
        spriteHeights = new short[count];
        spritePixels = new byte[count][];
        spriteFlags = new short[count];
        // Width -1 marks a slot without a sprite.
        for (int i = 0; i < count; i++) {
            spriteWidths[i] = -1;
        }
    }

    // Resize the sprite arrays to the given number of slots, keeping the existing entries that fit.
    public static void growSprites(int count) {
        // Copies min(old, count) entries of each of the eight arrays so they stay the same length;
        // shrinking drops the highest slots. Example: 10 slots grown to 14 copy 10 and mark slots
        // 10-13 empty.
        int length;
        if ((length = spriteImages.length) > count) {
            length = count;
        }
        Sprite2[][] oldImages = spriteImages;
        spriteImages = new Sprite2[count][];
        System.arraycopy(oldImages, 0, spriteImages, 0, length);
        byte[][][] oldFrames = spriteFrames;
        spriteFrames = new byte[count][][];
        System.arraycopy(oldFrames, 0, spriteFrames, 0, length);
        byte[][] oldExtra = spriteExtra;
        spriteExtra = new byte[count][];
        System.arraycopy(oldExtra, 0, spriteExtra, 0, length);
        short[][] oldOffsets = spriteOffsets;
        spriteOffsets = new short[count][];
        System.arraycopy(oldOffsets, 0, spriteOffsets, 0, length);
        short[] oldWidths = spriteWidths;
        spriteWidths = new short[count];
        System.arraycopy(oldWidths, 0, spriteWidths, 0, length);
        short[] oldHeights = spriteHeights;
        spriteHeights = new short[count];
        System.arraycopy(oldHeights, 0, spriteHeights, 0, length);
        byte[][] oldPixels = spritePixels;
        spritePixels = new byte[count][];
        System.arraycopy(oldPixels, 0, spritePixels, 0, length);
        short[] oldFlags = spriteFlags;
        spriteFlags = new short[count];
        System.arraycopy(oldFlags, 0, spriteFlags, 0, length);
        for (int i = length; i < count; i++) {
            spriteWidths[i] = -1;
        }
    }

    // -------------------------------------------------------------------------
    // Sprite loading & Sprite2 drawing
    // -------------------------------------------------------------------------
    // Load a sprite from a bundle entry into the given slot.
    public static void loadSprite(int index, String name) {
        try {
            // Grow sprite arrays if needed.
            if (index >= spriteWidths.length) {
                growSprites(index + 1);
            }

            // A missing entry gives null, the stream constructor then throws, and the catch leaves
            // the slot as it was.
            byte[] spriteData = readBundleEntry(name);
            ByteArrayInputStream bais = new ByteArrayInputStream(spriteData);
            DataInputStream dis = new DataInputStream(bais);

            // Sprite header: [version(1), ...]
            byte formatVersion = dis.readByte();
            if (formatVersion != 1) {
                return;
            }
            dis.readByte();
            byte spriteType = dis.readByte();
            byte frameCount = dis.readByte();
            spriteWidths[index] = dis.readShort();
            spriteHeights[index] = dis.readShort();
            short pixelDataLength = dis.readShort();
            spriteFlags[index] = pixelDataLength;
            // Allocate per-image data for this sprite.
            spritePixels[index] = new byte[pixelDataLength * frameCount];
            dis.readFully(spritePixels[index]);
            // Allocate the Sprite2 image array.
            spriteImages[index] = new Sprite2[frameCount];
            // The low three bits of the type byte choose how images are stored; bit 8 means
            // animation tables follow and bit 16 means offsets and extra data follow those.
            int spriteMode = spriteType & (1 + 2 + 4);

            // Load individual frame images based on the format mode.
            if (frameCount != 0) {
                if (spriteMode == 2) {
                    // Single-image sheet.
                    int imageLength;
                    byte[] imageData = new byte[imageLength = dis.readInt()];
                    dis.readFully(imageData);
                    Sprite2 fullImage = new Sprite2(imageData);
                    // The sheet is cut into frames of the sprite's width and height; that array
                    // replaces the one allocated above.
                    spriteImages[index] = fullImage.splitGrid(spriteWidths[index], spriteHeights[index]);
                } else if (spriteMode == 1) {
                    // Individual frame images.
                    for (int i = 0; i < frameCount; i++) {
                        int imageLength;
                        byte[] imageData = new byte[imageLength = dis.readInt()];
                        dis.readFully(imageData);
                        spriteImages[index][i] = new Sprite2(imageData);
                    }
                } else if (spriteMode == 3) {
                    // Separate image files (filename + index + ".png").
                    for (int i = 0; i < frameCount; i++) {
                        spriteImages[index][i] = new Sprite2(name + i + ".png");
                    }
                }
            }

            byte flags = spriteType;

            // Read the animation tables.
            if ((spriteType & 8) == 8) {
                byte spriteFrameCount = dis.readByte();
                spriteFrames[index] = new byte[spriteFrameCount][];
                for (int i = 0; i < spriteFrameCount; i++) {
                    byte blockSize = dis.readByte();
                    // Each animation: [cellCount(1), loopMode(1), 3 bytes per cell] = 2 + cellCount*3.
                    int cellBlockSize = 2 + (blockSize * 3);
                    spriteFrames[index][i] = new byte[cellBlockSize];
                    // Byte 0 holds the cell count read from the stream, and the loop mode and cell
                    // bytes are read right after it. Example: 4 cells make a 14-byte table, 13 of
                    // them read here.
                    spriteFrames[index][i][0] = blockSize;
                    dis.readFully(spriteFrames[index][i], 1, cellBlockSize - 1);
                }

                if ((flags & 16) == 16) {
                    // The extra data length comes first, then one short per animation, then the
                    // extra bytes.
                    short extraLength = dis.readShort();
                    spriteExtra[index] = new byte[extraLength];
                    spriteOffsets[index] = new short[spriteFrameCount];
                    for (short m = 0; m < spriteFrameCount; m++) {
                        spriteOffsets[index][m] = dis.readShort();
                    }
                    dis.readFully(spriteExtra[index]);
                }
            }
        } catch (Exception e) {
        }
    }

    public static final void unloadSprite(int value) {
        // Out-of-range indexes are ignored; all entries of the slot are reset to the empty marker.
        if (value < 0 || value > spriteImages.length - 1) {
            return;
        }

        spriteImages[value] = null;
        spriteFrames[value] = null;
        spriteExtra[value] = null;
        spriteOffsets[value] = null;
        spritePixels[value] = null;
        spriteFlags[value] = -1;
        spriteWidths[value] = -1;
        spriteHeights[value] = -1;
    }

    public static final int getSpriteWidth(int i) {
        return spriteWidths[i];
    }

    public static final int getSpriteHeight(int i) {
        return spriteHeights[i];
    }

    public static final int getSpriteFrameCount(int index) {
        // Counts the slot's images, not its animations.
        return spriteImages[index].length;
    }

    public static final int packFlags(int index) {
        return packCell(index, 0);
    }

    // Pack a sprite handle: animation index, playing direction, first cell, zero timer.
    public static final int packCell(int index, int direction) {
        // Offset 2 is the first cell's entry after the two header bytes. Example: packCell(3, 1)
        // gives (1 << 24) | (3 << 16) | (2 << 8).
        return (direction << flipShift) | (index << frameShift) | (2 << yShift) | (0 << xShift);
    }

    public static final int setCellOffset(int spriteHandle, int cellIndex) {
        // Clears the timer and cell offset and writes offset 2 + 3 * cellIndex; e.g. cell 4 gives
        // offset 14 with timer 0.
        spriteHandle &= ~(yMask | xMask);
        return (spriteHandle | (((cellIndex * 3) + 2) << yShift));
    }

    // Get the number of animations of a sprite (1 when it has no animation table).
    public static final int getSpriteLayerCount(int index) {
        // Returning 1 for sprites without a table gives them a handle in addFrame as well.
        if (spriteFrames[index] == null) {
            return 0x1;
        }
        return spriteFrames[index].length;
    }

    public static final int advanceCell(int spriteIndex, int spriteHandle, int delta) {
        int xOffset = (spriteHandle & xMask) >> xShift;
        int intValue = (spriteHandle & yMask) >> yShift;
        int frameIndex = (spriteHandle & frameMask) >> frameShift;
        int flags = (spriteHandle & flipMask) >> flipShift;

        // Each cell's three bytes are duration, image and transform; a zero duration keeps the
        // animation on that cell.
        if (spriteFrames[spriteIndex][frameIndex][intValue + 0] == 0) {
            return spriteHandle;
        }

        boolean hit = false;
        int cellCount = spriteFrames[spriteIndex][frameIndex][0];
        // The timer grows by delta, and a cell lasts while the timer is at most its duration.
        int nextPixelOffset = xOffset + delta;

        // An overflowing timer is clamped to the current cell's duration.
        if (nextPixelOffset > 255) {
            nextPixelOffset = spriteFrames[spriteIndex][frameIndex][intValue + 0];
        }

        // Step through cells while the timer exceeds the current cell's duration.
        while (nextPixelOffset > spriteFrames[spriteIndex][frameIndex][intValue + 0]) {
            nextPixelOffset = nextPixelOffset - spriteFrames[spriteIndex][frameIndex][intValue + 0];
            int priorImageData = intValue;

            // Forward steps add 3 and reach the end past the last cell; backward steps subtract 3
            // and reach it before the first.
            if (flags == 0) {
                intValue += 3;
                if ((intValue - 2) / 3 >= cellCount) {
                    hit = true;
                }
            } else {
                intValue -= 3;
                if (intValue < 2) {
                    hit = true;
                }
            }

            if (hit) {
                // Loop mode 1 wraps, 2 stays on the cell it was leaving and 3 reflects and flips
                // direction. Example with 4 cells: mode 1 past cell 3 gives offset 14, (14 - 2) %
                // 12 = 0, back to offset 2; mode 3 gives 12 % 18 = 12, then 18 - 12 = 6, offset 8,
                // cell 2 played backward.
                switch (spriteFrames[spriteIndex][frameIndex][1]) {
                    case 1:
                        intValue -= 2;
                        intValue %= (3 * cellCount);
                        if (intValue < 0) {
                            intValue += (3 * cellCount);
                        }
                        intValue += 2;
                        break;
                    case 2:
                        intValue = priorImageData;
                        break;
                    case 3:
                        intValue -= 2;
                        int maxPixelOffset = 2 * (cellCount - 1) * 3;
                        intValue %= maxPixelOffset;
                        if (intValue < 0) {
                            intValue = -intValue;
                        }
                        if (intValue > maxPixelOffset / 2) {
                            intValue = maxPixelOffset - intValue;
                        }
                        intValue += 2;
                        flags = 1 - flags;
                        break;
                }
            }
        }

        // The end bit is set only when this call ran past an end; it is not carried over from the
        // input handle.
        return (hit ? hitFlag : 0) | (flags << flipShift) | (frameIndex << frameShift) | (intValue << yShift) | (nextPixelOffset << xShift);
    }

    // Return true if the hit flag is set in a sprite handle (the animation ran past its end).
    public static final boolean isCellHit(int spriteHandle) {
        if ((spriteHandle & hitFlag) == hitFlag) {
            return true;
        }
        return false;
    }

    // Get the cell index within the animation from a sprite handle.
    public static final int getCellRow(int spriteHandle) {
        // Example: offset 11 gives (11 - 2) / 3 = cell 3.
        spriteHandle &= yMask;
        spriteHandle >>= yShift;
        return (spriteHandle - 2) / 3;
    }

    // Get the image index of the current cell of a sprite handle.
    public static final int getSpriteParam(int spriteIndex, int spriteHandle) {
        int animIndex = (spriteHandle & frameMask) >> frameShift;
        int intValue = (spriteHandle & yMask) >> yShift;
        // Reads the image byte of the current cell, the same byte drawCell draws.
        return spriteFrames[spriteIndex][animIndex][intValue + 1];
    }

    // Draw the current cell of a sprite handle.
    public static final void drawCell(Graphics g, int spriteIndex, int spriteHandle, int runningX, int runningY) {
        int animIndex = (spriteHandle & frameMask) >> frameShift;
        int intValue = (spriteHandle & yMask) >> yShift;
        byte b0 = spriteFrames[spriteIndex][animIndex][intValue + 1]; // image index
        byte b1 = spriteFrames[spriteIndex][animIndex][intValue + 2]; // transform

        // Null image entries are skipped, so missing images draw nothing.
        if (spriteImages[spriteIndex][b0] != null) {
            spriteImages[spriteIndex][b0].drawTinted(g, runningX, runningY, b1);
        }
    }

    // Draw the given cell of a sprite's first animation.
    public static final void drawSpriteCell(Graphics g, int spriteIndex, int spriteTickIndex, int runningX, int runningY) {
        // Uses animation 0 only; paintTiles passes the tile byte as the cell, e.g. tile 5 reads
        // offset 17.
        int intValue = (spriteTickIndex * 3) + 2;

        byte b0 = spriteFrames[spriteIndex][0][intValue + 1]; // image index
        byte b1 = spriteFrames[spriteIndex][0][intValue + 2]; // transform

        if (spriteImages[spriteIndex][b0] != null) {
            spriteImages[spriteIndex][b0].drawTinted(g, runningX, runningY, b1);
        }
    }

    // Get the loop mode of an animation.
    public static final int getSpriteParamAt(int spriteIndex, int mode) {
        // The second argument selects the animation; byte 1 of its table is the loop mode that
        // advanceCell uses.
        return spriteFrames[spriteIndex][mode][1];
    }

}
