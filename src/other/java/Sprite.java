/*
 * Models each actor of the game world: the player (type 1), slot NPCs (type 2), creatures (type
 * 11), tile targets, bonuses, thrown and falling objects, fishing gear, and short-lived effects.
 * Factories build each kind through GameScreen2.newUnit or newUnitAt, then set its sprite,
 * collision box, flag bits and hit mask. Once per frame, update drains the event queue, saves the
 * position, moves axis by axis against tiles and other actors, clamps to the map, runs the
 * per-type behaviour, and then steers along any grid path toward the waypoint in attributes[0] and
 * attributes[1]. Positions are fixed point with 8 fraction bits, and pixelX, pixelY and the
 * collision box are derived only in setFixedX and setFixedY, so every move must go through those
 * setters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A game object with a fixed point position, motion, animation, collision
 * bounds and optional child and companion sprites.
 */
public final class Sprite
{
    /**
     * Counts every Sprite built; each constructor chains to the no-argument one, which increments
     * it, so bare children from createSprite are counted too.
     */
    public static int spriteCount;
    /**
     * update treats state 1 as frozen: it zeroes the ground velocity and skips both the move and
     * the path following. Nothing in this class writes it.
     */
    public int state;
    public int type;
    /**
     * Fixed point with 8 fraction bits, so 256 is one unscaled unit and a cell is 24 units. zFixed
     * is height above the ground; paint and getWorldY subtract it, so a positive value lifts the
     * drawing.
     */
    public int xFixed, yFixed, zFixed;
    /**
     * The position at the start of the current update. Tile and actor collisions restore it to
     * undo a blocked step, and slideAlongWall replaces it after a slide.
     */
    private int savedXFixed, savedYFixed;
    /**
     * Per-update steps in fixed point. accelX and accelY are added after the move and, under flag
     * 256, act as friction. gravity is added to velZ on every update, including while velZ is
     * zero.
     */
    public int velX, velY, velZ;
    public int accelX, accelY;
    public int gravity;
    /**
     * next and prev link the world's actor list that findInteractor and the player's target scan
     * walk from world.actorList.
     */
    public Sprite parent, next, prev;
    public static GameScreen2 world;
    /**
     * Created on first use. addEvent appends and processEvents, run at the start of update, hands
     * each Payload to handleEvent in arrival order.
     */
    public Vector eventQueue;
    /**
     * Bit set tested by hasFlag. Bits read here: 1 takes part in collisions, 2 can be picked as a
     * target, 4 pushes others back, 8 paints without the camera shift, 32 keeps a facing in
     * attributes[11] and attributes[12], 128 casts a shadow, 256 has friction and bounces on the
     * ground, 512 sinks and ripples in water.
     */
    public int attributeFlags;
    /**
     * Bit n set means contacts with actors of type n reach handleCollision. canHit tests the other
     * actor's type against it.
     */
    public int hitMask;
    /**
     * active false stops advanceAnimation in update. While repeatable is true, the actor destroys
     * itself once GameMidlet reports frame type 2 for its frame and isCellHit holds for its render
     * frame.
     */
    public boolean active = true, repeatable = true;
    public int priority;
    /**
     * path is a flat array of (row, col) pairs from findPath. pathIndex is the pair being steered
     * to, and its cell centre in fixed point sits in attributes[0] and attributes[1].
     */
    public int pathIndex;
    public short[] path;
    /**
     * tick counts updates of this actor. spawnTime is world.baseYear at construction. expireTime
     * -1 means no expiry, and a positive value is the baseYear at which update destroys the actor.
     */
    public int tick, spawnTime, expireTime = -1;
    /**
     * flashing toggles visible every other tick. drawable gates paint, and blocked makes
     * canBeTargeted refuse the actor.
     */
    public boolean visible = true, flashing, drawable = true, blocked;
    /**
     * bounceHeight is how far, in pixels, the body is drawn sunk into a water tile. update derives
     * it from computeDamageRatio, and paint shifts and clips by it.
     */
    public int weight, bounceHeight;
    /**
     * One buffer reused by each computeNeighborCell call, so its [row, col] result must be read
     * before the next call.
     */
    private int[] neighborCell = new int[2];
    /**
     * Per-type counts read by allocateArrays: the sizes of attributes, flags, children and
     * companions for each type number.
     */
    public static byte slotCountsInt[], typeFrameTable[], typeExtraTable[], slotCountsBool[];
    public static byte slotCountsSprite[];
    public static byte slotCountsSpriteArr[];
    public int attributes[];
    public boolean flags[];
    public Sprite children[];
    public Sprite companions[];
    /**
     * The packed frame value of frame 0, built in the static initializer; buildSpriteIds offsets
     * cells from it.
     */
    public static final int defaultStyle;
    /**
     * pixelX and pixelY are the scaled pixel position derived from the fixed position. offsetX and
     * offsetY place the image relative to it and are set by updateHitOffsets or by a factory.
     */
    public int pixelX, pixelY;
    public int width, height;
    public int offsetX, offsetY;
    /**
     * Top-left of the collision box in pixels: the pixel position minus half the box plus
     * collisionOffsetX or collisionOffsetY. It changes only in setFixedX and setFixedY.
     */
    public int collisionX, collisionY;
    public int collisionOffsetX, collisionOffsetY;
    public int collisionWidth, collisionHeight;
    /**
     * Cell range covered by the collision box, filled by countBlockedCornersStore and clamped to
     * the map's last row and column.
     */
    public int lastRow, firstRow;
    public int firstCol, lastCol;
    /**
     * Whether each corner cell of the box passes tile flag 1. countBlockedCorners counts the false
     * ones, and slideAlongWall reads which side is open.
     */
    public boolean topLeftFree, bottomLeftFree, topRightFree, bottomRightFree;
    /**
     * Step passed to GameMidlet.advanceCell. It is 2 for the player's default sprite and 4 for the
     * trail effects of chasing creatures.
     */
    public int animSpeed;
    /**
     * spriteId -1 means no image. frameIndex is the animation last chosen by setFrameIndex, and
     * renderFrame is the packed frame that advanceCell moves on.
     */
    public int spriteId;
    public int frameIndex;
    public int renderFrame;

    /**
     * Reads world.baseYear, so world must be set before any Sprite, including a bare child, is
     * built.
     */
    public Sprite()
    {
        topLeftFree = bottomLeftFree = topRightFree = bottomRightFree = true;
        animSpeed = 1;
        spriteId = -1;
        frameIndex = renderFrame = -1;
        spriteCount++;
        spawnTime = world.baseYear;
    }

    /**
     * type must be a valid index into the four per-type count tables read by allocateArrays.
     */
    private Sprite(int type)
    {
        this();
        this.type = type;
        allocateArrays();
    }

    /**
     * collisionX and collisionY are computed from the box size as it stands at this point. A
     * factory that sets collisionWidth afterwards leaves the stored box stale until the next
     * setFixedX or setFixedY.
     */
    public Sprite(int type, int x, int y)
    {
        this(type);

        setFixedX(x);
        setFixedY(y);
    }

    /**
     * A type whose count is 0 keeps that array null. Code that indexes attributes, flags, children
     * or companions is only valid for types given slots in these tables.
     */
    private void allocateArrays()
    {
        if(slotCountsInt[type] > 0)
        {
            attributes = new int[slotCountsInt[type]];
        }
        if(slotCountsBool[type] > 0)
        {
            flags = new boolean[slotCountsBool[type]];
        }
        if(slotCountsSprite[type] > 0)
        {
            children = new Sprite[slotCountsSprite[type]];
        }
        if(slotCountsSpriteArr[type] > 0)
        {
            companions = new Sprite[slotCountsSpriteArr[type]];
        }
    }

    /**
     * Builds the player with a square collision box 80 percent of the sprite width; for example,
     * width 20 gives a 16 by 16 box. Hit bits 12, 3, 4 and 2 send contacts with those types to
     * handleCollision. attributes[5] is the range used by isWithinRange when a creature is
     * involved, and attributes[16] is the view cone in degrees used by canSeeTarget. Clearing
     * repeatable keeps a finished animation from destroying the player.
     */
    public static Sprite createPlayer()
    {
        Sprite sprite = GameScreen2.newUnit(1);

        sprite.setSpriteType(GameScreen2.configBytes[8]);
        sprite.children[0] = createSprite(GameScreen2.configBytes[10]);
        sprite.collisionWidth = (sprite.width * 80) / 100;
        sprite.collisionHeight = sprite.collisionWidth;
        sprite.addFlag(32);
        sprite.addFlag(1);
        sprite.addFlag(512);
        sprite.setHitBit(12);
        sprite.setHitBit(3);
        sprite.setHitBit(4);
        sprite.setHitBit(2);
        sprite.attributes[5] = 100;
        sprite.attributes[16] = 130;
        sprite.priority = 2;
        sprite.setAnimationDirection(4);
        sprite.repeatable = false;
        return sprite;
    }

    /**
     * Builds a solid (flag 4) type 2 actor keyed by attributes[14]: that value picks its frame set
     * from usageCounts and its task in world.slots, which findNextTarget scans. attributes[15] -1
     * means it stands on no level until an event 14 sets one. children[0] is the indicator that
     * setAnimation switches and paint draws.
     */
    public static Sprite createPickup(int itemId)
    {
        Sprite sprite = GameScreen2.newUnit(2);

        sprite.attributes[14] = itemId;
        sprite.setSpriteType(GameScreen2.usageCounts[itemId]);
        sprite.attributes[15] = -1;
        sprite.addFlag(4);
        sprite.addFlag(32);
        sprite.addFlag(1);
        sprite.addFlag(512);
        sprite.collisionWidth = (sprite.width * 80) / 100;
        sprite.collisionHeight = sprite.collisionWidth - 4;
        sprite.priority = 2;
        sprite.children[0] = Sprite.createSprite(GameScreen2.configBytes[20]);
        return sprite;
    }

    public static Sprite createProjectile(int type, int spriteType, int x, int y, int vx, int vy, int vz, int speed)
    {
        Sprite projectile = GameScreen2.newUnitAt(type, x, y);

        projectile.setSpriteType(spriteType);
        // Starts on a random frame within the set's frame count, so a burst of identical particles
        // does not animate in step.
        projectile.applyFrameOffset(GameCanvas.randomNonNegative(projectile.getSpriteRange()));
        projectile.active = false;
        projectile.addFlag(256);
        projectile.addFlag(128);
        projectile.addFlag(1);
        projectile.addFlag(512);
        projectile.collisionWidth = projectile.width;
        projectile.collisionHeight = projectile.height;
        // Anchors the image at its bottom centre, so the position is where the particle touches
        // the ground.
        projectile.offsetX = -projectile.width >> 1;
        projectile.offsetY = -projectile.height;
        // speed becomes the friction of setVelocity, and flag 256 zeroes each ground axis once
        // friction has carried it past zero.
        projectile.setVelocity(vx, vy, vz, speed);
        // Lives 1500 plus a random amount beyond world.baseYear. update makes it flash for the
        // last 800 and then destroys it.
        projectile.expireTime = world.baseYear + 1500 + GameCanvas.randomNonNegative(1000);
        projectile.priority = 2;
        return projectile;
    }

    /**
     * type is the species id stored in attributes[28]. attributes[29] records its class by the
     * first table that contains the id: 1 for foregroundData, 0 for backgroundData, 2 for npcData.
     * Each class has its own sprite and image offset.
     */
    public static Sprite createEnemy(int x, int y, int type)
    {
        Sprite enemy = GameScreen2.newUnitAt(11, x, y);

        enemy.attributes[28] = type;
        if(GameCanvas.containsByte(type, GameScreen2.foregroundData))
        {
            enemy.attributes[29] = 1;
            enemy.setSpriteType(GameScreen2.configBytes[2]);
            enemy.offsetY = -11;
        }
        else
        {
            if(GameCanvas.containsByte(type, GameScreen2.backgroundData))
            {
                enemy.attributes[29] = 0;
                enemy.setSpriteType(GameScreen2.configBytes[1]);
                enemy.offsetY = -enemy.height >> 1;
            }
            else
            {
                if(GameCanvas.containsByte(type, GameScreen2.npcData))
                {
                    enemy.attributes[29] = 2;
                    enemy.setSpriteType(GameScreen2.configBytes[35]);
                }
            }
        }
        enemy.priority = 2;
        enemy.addFlag(512);
        enemy.addFlag(32);
        enemy.addFlag(1);
        enemy.setHitBit(1);
        // The box is 80 percent of the sprite width but at least 8 pixels narrower than a cell, so
        // a creature fits through a one-cell gap.
        enemy.collisionWidth = Math.min(GameScreen2.cellWidth - 8, (enemy.width * 80) / 100);
        enemy.collisionHeight = enemy.collisionWidth;
        // The species' stats come from an 11-short row of the class table, starting at
        // indexTable[type] * 11; for example, index 2 reads shorts 22 to 32.
        byte size = GameScreen2.indexTable[type];
        short[] table;
        if(enemy.attributes[29] == 0)
        {
            table = GameScreen2.pointTable;
        }
        else
        {
            if(enemy.attributes[29] == 1)
            {
                table = GameScreen2.rankCosts;
            }
            else
            {
                table = GameScreen2.levelCodes;
            }
        }
        int base = size * 11;
        // Row layout as read elsewhere here: [30] path speed, [16] flee radius factor, [18] and
        // [19] minimum and maximum idle wait, [5] sight range, [14] chance percent of noticing the
        // player, [15] delay between sightings, [26] hit points, [27] 0 retreats or 1 pursues,
        // [31] contact damage in thousands.
        enemy.attributes[30] = table[base + 0];
        enemy.attributes[16] = table[base + 1];
        enemy.attributes[17] = table[base + 2];
        enemy.attributes[18] = table[base + 3];
        enemy.attributes[19] = table[base + 4];
        enemy.attributes[5] = table[base + 5];
        enemy.attributes[14] = table[base + 6];
        enemy.attributes[15] = table[base + 7];
        enemy.attributes[26] = table[base + 8];
        enemy.attributes[27] = table[base + 9];
        enemy.attributes[31] = table[base + 10];
        // Mode 0 is idle. update moves it through 1 waiting, 2 chasing and 3 retreating, and
        // takeDamage sets 4 stunned.
        enemy.attributes[25] = 0;
        enemy.children[0] = Sprite.createSprite(GameScreen2.configBytes[5]);
        enemy.setAnimationDirection(4);
        return enemy;
    }

    /**
     * Builds a type 0 unit and pulls it in from the map edges. If its pixel x lies within half of
     * world.viewHeight of the left edge, it moves to that half. Past mapWidthScaled minus that
     * half, it is set from flagC minus the half. The vertical test does the same with
     * viewHeightTiles, counterB and flagD. toUnscaled turns the pixel result back into units
     * before the shift to fixed point.
     */
    public static Sprite clampToViewport(int x, int y)
    {
        Sprite sprite = GameScreen2.newUnitAt(0, x, y);
        if (sprite.pixelX < world.viewHeight >> 1) {
            sprite.setFixedX(GameCanvas.toUnscaled(world.viewHeight >> 1) << 8);
        } else if (sprite.pixelX > world.mapWidthScaled - (world.viewHeight >> 1)) {
            sprite.setFixedX(GameCanvas.toUnscaled(world.flagC - (world.viewHeight >> 1)) << 8);
        }

        if (sprite.pixelY < world.viewHeightTiles >> 1) {
            sprite.setFixedY(GameCanvas.toUnscaled(world.viewHeightTiles >> 1) << 8);
        } else if (sprite.pixelY > world.counterB - (world.viewHeightTiles >> 1)) {
            sprite.setFixedY(GameCanvas.toUnscaled(world.flagD - (world.viewHeightTiles >> 1)) << 8);
        }
        return sprite;
    }

    public static Sprite createCoin(int x, int y)
    {
        Sprite coin = GameScreen2.newUnitAt(15, x, y);

        coin.setSpriteType(GameScreen2.configBytes[37]);
        return coin;
    }

    /**
     * A centred ripple effect drawn one pixel higher, at priority 1. Water, bobbers and landing
     * objects spawn it through world.queueForInsert.
     */
    private static Sprite createBeam(int x, int y)
    {
        Sprite beam = GameScreen2.newUnitAt(14, x, y);

        beam.setSpriteType(GameScreen2.configBytes[46]);
        beam.offsetX = -(beam.width >> 1);
        beam.offsetY = -(beam.height >> 1);
        beam.offsetY--;
        beam.priority = 1;
        return beam;
    }

    /**
     * Sits one unit below the ground and stores its spawn point in attributes[0] and attributes[1]
     * as the anchor for its easing.
     */
    public static Sprite createTarget(int x, int y)
    {
        Sprite target = GameScreen2.newUnitAt(16, x, y);

        target.setSpriteType(GameScreen2.configBytes[16]);
        target.zFixed = -256;
        target.active = false;
        target.attributes[0] = x;
        target.attributes[1] = y;
        return target;
    }

    public static Sprite createEffect(int type, int spriteType, int x, int y)
    {
        Sprite effect = GameScreen2.newUnitAt(type, x, y);

        effect.setSpriteType(spriteType);
        effect.priority = 2;
        return effect;
    }

    /**
     * Picks the sprite in order: a hit in bonusSprites uses its index, then eventData ids use
     * configBytes[24], frameTable ids configBytes[17], and anything else configBytes[4].
     */
    public static Sprite createBonus(int typeId, int x, int y)
    {
        Sprite bonus = GameScreen2.newUnitAt(21, x, y);
        int spriteType = GameScreen2.configBytes[4];

        int idx = GameCanvas.indexOfByte(GameScreen2.bonusSprites, typeId);
        if (idx != -1)
        {
            spriteType = idx;
        }
        else if (GameCanvas.containsByte(typeId, GameScreen2.eventData))
        {
            spriteType = GameScreen2.configBytes[24];
        }
        else if(GameCanvas.containsByte(typeId, GameScreen2.frameTable))
        {
            spriteType = GameScreen2.configBytes[17];
        }
        bonus.attributes[0] = typeId;
        bonus.setSpriteType(spriteType);
        bonus.active = false;
        // eventData ids below 21 show cell id minus 16 and others cell 3; for example, id 18 shows
        // cell 2. They also set tile flag 256 on their cell, which blocks the player's flag-8 tile
        // target in update.
        if(GameCanvas.containsByte(typeId, GameScreen2.eventData))
        {
            bonus.applyFrameOffset(typeId < 21 ? typeId - 16 : 3);
            world.setTileFlag(bonus.getRow(), bonus.getColumn(), 256);
        }
        else if(GameCanvas.containsByte(typeId, GameScreen2.frameTable))
        {
            // frameTable ids show cell id minus 26, matching the pair buildSpriteIds returns.
            bonus.applyFrameOffset(typeId - 26);
        }
        bonus.collisionWidth = bonus.width;
        bonus.collisionHeight = bonus.height;
        // Flag 2 makes it pickable through canBeTargeted. active false holds its chosen cell
        // still, because update skips advanceAnimation.
        bonus.addFlag(1);
        bonus.addFlag(2);
        bonus.addFlag(256);
        bonus.addFlag(512);
        bonus.priority = 2;
        return bonus;
    }

    /**
     * Returns the sprite and packed frame a frameTable bonus uses: configBytes[17] and
     * defaultStyle moved to cell i minus 26. For example, i of 28 gives cell 2.
     */
    public static int[] buildSpriteIds(int i)
    {
        int ai[] = {
            GameScreen2.configBytes[17], GameMidlet.setCellOffset(defaultStyle, i - 26)
        };
        return ai;
    }

    /**
     * Called from setSpriteType, so any sprite change resets the image offsets. A factory that
     * sets offsetX or offsetY itself must do so after setSpriteType.
     */
    public final void updateHitOffsets()
    {
        if(spriteId >= 0)
        {
            if(type == 21)
            {
                if(!GameCanvas.containsByte(attributes[0], GameScreen2.eventData))
                {
                    if(attributes[0] == 6)
                    {
                        offsetX = -7;
                        offsetY = -7;
                    }
                    else
                    if(attributes[0] == 11)
                    {
                        offsetX = -6;
                        offsetY = -3;
                    }
                    else
                    if(attributes[0] == 71)
                    {
                        offsetX = -3;
                        offsetY = -44;
                    }
                    else
                    if(attributes[0] == 70)
                    {
                        offsetX = -11;
                        offsetY = -10;
                    }
                    else
                    {
                        // Other non-event bonuses are centred horizontally and drawn with their
                        // bottom 5 pixels below the position; for example, a 16 by 20 image gets
                        // -8 and -15.
                        offsetX = -(width >> 1);
                        offsetY = -height + 5;
                    }
                } else
                {
                    offsetX = -(width >> 1);
                    offsetY = -(height >> 1);
                }
            } else
            if(type == 15)
            {
                offsetX = -6;
                offsetY = -6;
            } else
            if(type == 3)
            {
                // Aligns the image's bottom with the bottom of the collision box.
                offsetX = -(collisionWidth >> 1);
                offsetY = (collisionHeight >> 1) - height;
            } else
            if(type == 4)
            {
                offsetX = -23;
                offsetY = -31;
            } else
            if(type == 2)
            {
                if(attributes[14] == 3 && spriteId == GameScreen2.configBytes[13])
                {
                    offsetX = -12;
                    offsetY = -6;
                } else
                if(attributes[14] == 4)
                {
                    offsetX = -4;
                    offsetY = -14;
                } else
                if(attributes[14] == 9)
                {
                    offsetX = -5;
                    offsetY = -17;
                } else
                {
                    offsetX = -5;
                    offsetY = -23;
                }
            } else
            if(type == 1)
            {
                // The player's offset depends on world flag (0, 2), which also switches its frame
                // handling in updateDirectionFrame and paint.
                if(world.hasFlagSet(0, 2))
                {
                    offsetX = -(width >> 1);
                    offsetY = -18;
                } else
                {
                    offsetX = -6;
                    offsetY = -23;
                }
            } else
            if(type == 13)
            {
                offsetX = -2;
                offsetY = -4;
            } else
            {
                // Types with no special case, and sprites with no image, are centred on their
                // position.
                offsetX = -(width >> 1);
                offsetY = -(height >> 1);
            }
        } else
        {
            offsetX = -(width >> 1);
            offsetY = -(height >> 1);
        }
    }

    /**
     * Builds a solid type 12 actor and a type 20 companion 12800 fixed units (50 units) above it,
     * kept in companions[0]. isOnScreen counts the companion, and paint draws the base only while
     * the companion is drawable and visible. attributes[5] picks the image pair paint uses: 0 when
     * spriteIndex is 30, else 1.
     */
    public static Sprite createChild(int spriteIndex, int value, int x, int y)
    {
        Sprite boss = GameScreen2.newUnitAt(12, x, y);
        boss.setSpriteType(GameScreen2.configBytes[spriteIndex]);
        boss.addFlag(1);
        boss.addFlag(4);
        boss.addFlag(16);
        boss.collisionWidth = GameScreen2.cellWidth >> 1;
        boss.collisionHeight = GameScreen2.cellHeight >> 1;
        boss.priority = 2;
        boss.attributes[2] = 10;
        boss.attributes[4] = value;
        Sprite hud = GameScreen2.newUnitAt(20, x, y - 12800);
        if(spriteIndex == 30)
        {
            boss.attributes[5] = 0;
            hud.setSpriteType(GameScreen2.configBytes[39]);
        } else
        {
            boss.attributes[5] = 1;
            hud.setSpriteType(GameScreen2.configBytes[40]);
        }
        hud.priority = 4;
        hud.weight = 2;
        boss.companions[0] = hud;
        return boss;
    }

    /**
     * Launched from height z with its own velocity and a gravity of -128 per update. Hit bit 11
     * sends creature contacts to handleCollision. attributes[0..2] seed the trail points that
     * paint draws, until updateTrailPoints moves them.
     */
    public static Sprite createBossProjectile(int x, int y, int z, int vx, int vy, int vz)
    {
        Sprite heart = GameScreen2.newUnitAt(18, x, y);
        heart.zFixed = z;
        heart.velX = vx;
        heart.velY = vy;
        heart.velZ = vz;
        heart.gravity = -128;
        heart.addFlag(1);
        heart.addFlag(128);
        heart.setHitBit(11);
        heart.attributes[0] = x;
        heart.attributes[1] = y;
        heart.attributes[2] = z;
        heart.active = false;
        heart.priority = 2;
        return heart;
    }

    /**
     * Derives pixelX through GameCanvas.toScaled and a shift by 8, then the collision box left
     * edge; for example, pixelX 100 with width 16 and no offset gives collisionX 92. Children
     * follow only in pixels, and their fixed fields stay untouched.
     */
    public final void setFixedX(int i)
    {
        xFixed = i;
        pixelX = GameCanvas.toScaled(xFixed) >> 8;
        collisionX = (pixelX - (collisionWidth >> 1)) + collisionOffsetX;
        if(children != null)
        {
            for(int j = 0; j < children.length; j++)
            {
                if(children[j] != null)
                {
                    children[j].pixelX = pixelX;
                }
            }
        }
    }

    public final void setFixedY(int i)
    {
        yFixed = i;
        pixelY = GameCanvas.toScaled(yFixed) >> 8;
        collisionY = (pixelY - (collisionHeight >> 1)) + collisionOffsetY;
        if(children != null)
        {
            for(int j = 0; j < children.length; j++)
            {
                if(children[j] != null)
                {
                    children[j].pixelY = pixelY;
                }
            }
        }
    }

    /**
     * Returns to the position saved at the start of the update or by slideAlongWall.
     */
    private void restorePosition()
    {
        setFixedX(savedXFixed);
        setFixedY(savedYFixed);
    }

    /**
     * Rows and columns come from scaled pixels over cellHeight and cellWidth. snapToGrid and path
     * waypoints instead use the unscaled 24-unit grid.
     */
    public final int getRow()
    {
        return pixelY / GameScreen2.cellHeight;
    }

    public final int getColumn()
    {
        return pixelX / GameScreen2.cellWidth;
    }

    /**
     * Moves to the centre of the current cell; for example, column 3 gives (3 * 24 + 12) << 8 =
     * 21504.
     */
    public final void snapToGrid()
    {
        setFixedX((getColumn() * 24 + 12) << 8);
        setFixedY((getRow() * 24 + 12) << 8);
    }

    private void setHitBit(int i)
    {
        hitMask |= 1 << i;
    }

    private boolean canHit(Sprite i)
    {
        if((hitMask & 1 << i.type) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void addFlag(int i)
    {
        attributeFlags |= i;
    }

    private void clearFlag(int i)
    {
        attributeFlags &= ~i;
    }

    public final boolean hasFlag(int i)
    {
        if((attributeFlags & i) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Reloads the size and image offsets and restarts at frame 0. animSpeed is only raised here,
     * for the player's default sprite, and is never lowered back.
     */
    public final void setSpriteType(int i)
    {
        spriteId = i;
        width = GameMidlet.getSpriteWidth(spriteId);
        height = GameMidlet.getSpriteHeight(spriteId);
        updateHitOffsets();
        setFrameIndex(0);
        if(type == 1 && spriteId == GameScreen2.configBytes[8])
        {
            animSpeed = 2;
        }
    }

    /**
     * When the other actor is solid (flag 4), the step is undone on the axis being resolved:
     * direction 1 for x, 2 for y and 0 for both. After a wall slide, soundEnabledFlag forces both
     * axes back.
     */
    private void handleCollision(Sprite sprite, int direction)
    {
        if(sprite.hasFlag(4))
        {
            if(GameScreen2.soundEnabledFlag || direction == 0 || direction == 1)
            {
                setFixedX(savedXFixed);
            }
            if(GameScreen2.soundEnabledFlag || direction == 0 || direction == 2)
            {
                setFixedY(savedYFixed);
            }
        }
        switch(type)
        {
        case 11: // '\013'
            // A creature touching the player in mode 2 with contact damage deals attributes[31] *
            // 1000 and spawns an effect. Unless it is already retreating or stunned, it then picks
            // a cell away from the player through moveTo.
            if(world.dialogLines == null && sprite.type == 1)
            {
                if(attributes[31] > 0 && attributes[25] == 2)
                {
                    sprite.takeDamage(attributes[31] * 1000);
                    GameScreen.playMusic(250);
                    world.queueForInsert(createEffect(0, GameScreen2.configBytes[18], sprite.xFixed, sprite.yFixed));
                }
                if(attributes[25] != 3 && attributes[25] != 4)
                {
                    moveTo(sprite);
                    return;
                }
            }
            break;

        case 18: // '\022'
            // flags[0] makes the object hit at most once, and stunned creatures are passed over.
            // The damage comes from counterA for the current chapter.
            if(sprite.type == 11 && !flags[0] && sprite.attributes[25] != 4)
            {
                flags[0] = true;
                sprite.takeDamage(GameScreen2.counterA[world.chapterNumber]);
                destroy();
                Sprite effect = createEffect(0, GameScreen2.configBytes[18], xFixed, yFixed);
                world.queueForInsert(effect);
            }
            break;
        }
    }

    /**
     * A stunned creature can always be picked up. Anything else needs flag 2 and an id outside
     * colorIndex, must not be blocked, must hover no higher than 1280 (5 units), and must be at
     * least 1000 baseYear old. A freshly dropped bonus therefore cannot be taken at once.
     */
    public final boolean canBeTargeted()
    {
        if(type == 11 && attributes[25] == 4)
        {
            return true;
        }
        if(!hasFlag(2))
            return false;
        if(GameCanvas.containsByte(attributes[0], GameScreen2.colorIndex))
            return false;
        if(blocked)
            return false;
        if(zFixed > 1280)
            return false;
        if(world.baseYear - spawnTime < 1000)
            return false;
        return true;
    }

    /**
     * True when the tile value appears in any of buttonIds, bytesB or cellCount.
     */
    public static boolean isSolidTile(int i)
    {
        if(GameCanvas.containsByte(i, GameScreen2.buttonIds))
        {
            return true;
        }
        if(GameCanvas.containsByte(i, GameScreen2.bytesB))
        {
            return true;
        }
        return GameCanvas.containsByte(i, GameScreen2.cellCount);
    }

    public final void addEvent(Payload payload)
    {
        if(eventQueue == null)
        {
            eventQueue = new Vector();
        }
        eventQueue.addElement(payload);
    }

    private boolean hasEvents()
    {
        if(eventQueue == null || eventQueue.size() <= 0)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Takes the oldest event. The caller must first check hasEvents, because the queue may be null
     * or empty.
     */
    private Payload popEvent()
    {
        Payload payload = (Payload)eventQueue.elementAt(0);
        eventQueue.removeElement(payload);
        return payload;
    }

    /**
     * Scans the NPC's task from the node after its cursor and stops at the first node that
     * decides: dialogue kind 5, request kind 11 with intValues[0] of 2 or 3, or kind 36. Other
     * kind 11 nodes are skipped. A kind 36 node sets an indicator but returns null.
     */
    public final Payload findNextTarget()
    {
        Node row = null;
        Payload target = null;
        int role = -1;
        row = world.slots[attributes[14]];
        if(row != null && row.cursor < row.childCount() - 1)
        {
            for(int r = row.cursor + 1; r < row.childCount(); r++)
            {
                Node col = row.children[r];
                Payload o = col.payload;
                if(o == null)
                    continue;
                if(o.kind == 5)
                {
                    // A dialogue node is returned even when its flagA is set, but then role stays
                    // -1 and the indicator is hidden.
                    if(!col.flagA)
                        role = 3;
                    target = o;
                    break;
                }
                if(o.kind == 11)
                {
                    // Role 3 is an open request, 4 one whose flagA is set, and 5 one that
                    // world.canExecuteCommand accepts as well; setAnimation shows these as
                    // indicator frames 1, 2 and 3.
                    if(o.intValues[0] == 2 || o.intValues[0] == 3)
                    {
                        target = o;
                        role = 3;
                        if(col.flagA)
                        {
                            role++;
                            if(world.canExecuteCommand(o))
                            {
                                role++;
                                break;
                            }
                        }
                        break;
                    }
                    continue;
                }
                if(o.kind == 36)
                {
                    role = 6;
                    break;
                }
            }

        }
        // No match, including a cursor already on the last child, hides the indicator but keeps
        // its frame.
        if(role == -1)
        {
            stopAnimation();
        } else
        {
            setAnimation(role);
        }
        return target;
    }

    /**
     * Returns the count paired with item index in the first open request (kind 11 with
     * intValues[0] of 2 or 3) from the cursor node onward, or -1. Unlike findNextTarget it also
     * reads the cursor node. world.slots[attributes[14]] must not be null.
     */
    public final int lookupDrop(int index)
    {
        Node row = world.slots[attributes[14]];
        int r = row.cursor;
        while(r < row.childCount()) 
        {
            Node col = row.children[r];
            Payload o = col.payload;
            if(o == null)
            {
                r++;
            } else
            if(o.kind == 11 && (o.intValues[0] == 2 || o.intValues[0] == 3))
            {
                for(int k = 0; k < o.intMatrix[0].length; k++)
                {
                    if(o.intMatrix[0][k] == index)
                    {
                        return o.intMatrix[1][k];
                    }
                }

                r++;
            } else
            {
                r++;
            }
        }
        return -1;
    }

    /**
     * Shows the indicator and maps role to frame: 0 to 2 unchanged, 3 to 1, 4 to 2, 5 to 3 and 6
     * to 0. attributes[8] holds the tick at which update case 2 next restarts the indicator, and
     * later restarts come every 100 ticks.
     */
    private void setAnimation(int i)
    {
        flags[1] = true;
        switch(i)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            children[0].setFrameIndex(i);
            break;

        case 3: // '\003'
            children[0].setFrameIndex(1);
            break;

        case 4: // '\004'
            children[0].setFrameIndex(2);
            break;

        case 5: // '\005'
            children[0].setFrameIndex(3);
            break;

        case 6: // '\006'
            children[0].setFrameIndex(0);
            break;
        }
        attributes[8] = tick + 1;
    }

    public final void stopAnimation()
    {
        flags[1] = false;
    }

    /**
     * Friction opposes each ground velocity with magnitude accel. An axis with zero velocity keeps
     * its previous acceleration. For example, vx 2048 and accel 64 give accelX -64; with flag 256,
     * velX falls by 64 per update and is zeroed on the update it first goes below zero, the 33rd.
     */
    public final void setVelocity(int vx, int vy, int vz, int accel)
    {
        velX = vx;
        velY = vy;
        velZ = vz;
        gravity = -128;
        if(velX > 0)
        {
            accelX = -accel;
        } else if(velX < 0)
        {
            accelX = accel;
        }
        if(velY > 0) {
            accelY = -accel;
        } else if(velY < 0) {
            accelY = accel;
        }
    }

    /**
     * Runs when the player is stopped by a wall. Neighbours are checked in the order up, down,
     * left, right for tile 64 or 10 (counterC 0) or tile 10 (counterC 1), and only the first match
     * is compared with the facing in attributes[12].
     */
    private void scanNearbyTiles()
    {
        int[] candidate = null;
        int row = getRow();
        int col = getColumn();
        int[][] candidates = new int[4][3];
        candidates[0] = new int[]{
            world.getTile(row - 1, col), row - 1, col
        };
        candidates[1] = new int[]{
            world.getTile(row + 1, col), row + 1, col
        };
        candidates[2] = new int[]{
            world.getTile(row, col - 1), row, col - 1
        };
        candidates[3] = new int[]{
            world.getTile(row, col + 1), row, col + 1
        };
        boolean found = false;
        int index = -1;

        for(int i = 0; i < 4; i++)
        {
            if((world.counterC == 0 && (candidates[i][0] == 64 || candidates[i][0] == 10)) || (world.counterC == 1 && candidates[i][0] == 10))
            {
                found = true;
                index = i;
                break;
            }
        }

        int dir = attributes[12];
        if((index == 0 && dir != 2) || (index == 1 && dir != 4) || (index == 2 && dir != 8) || (index == 3 && dir != 16))
        {
            found = false;
        }
        if(!found)
            return;

        // Stops the player and sets needsRedraw, which update's input code treats as a lock.
        resetMotion();
        world.needsRedraw = true;

        // If findUnitType knows an entry for that cell, six nodes are queued. The createFull node
        // carries the fixed-point centre of the cell from candidate[1] and candidate[2] and the
        // facing candidate[3], the same form as the map-edge sequence in update.
        candidate = GameScreen2.findUnitType(world.currentLevel, candidates[index][1], candidates[index][2]);
        if(candidate != null)
        {
            Node node0 = Node.createValue(0);
            Node node1 = Node.createPair(candidate[0], 1);
            Node node2 = Node.createFull(11, candidate[2] * 24 + 12 << 8,
                                         candidate[1] * 24 + 12 << 8, false, candidate[3], true, false);
            Node node3 = Node.createToggle(11, true);
            Node node4 = Node.createValue(1);
            Node node5 = Node.createSimple(2);
            world.enqueueAll(new Node[] {
                node0, node1, node2, node3, node4, node5
            });
        }
    }

    public final void update()
    {
        // Events run first, so a position or walk set by event 14 is in place before the undo
        // point is saved.
        processEvents();
        savedXFixed = xFixed;
        savedYFixed = yFixed;
        // Facing actors keep last frame's movement bits and facing in [9] and [10], and the
        // starting cell in [3] and [4]. The code below compares against these to detect a change.
        if(hasFlag(32))
        {
            attributes[9] = attributes[11];
            attributes[10] = attributes[12];
            attributes[3] = getRow();
            attributes[4] = getColumn();
        }
        if(type == 1)
        {
            // Cleared on each player update; slideAlongWall sets it and handleCollision reads it.
            GameScreen2.soundEnabledFlag = false;
        }
        if(velZ != 0)
        {
            zFixed += velZ;
        }
        velZ += gravity;
        if(state == 1)
        {
            velX = 0;
            velY = 0;
        } else
        {
            // x and y are applied and checked separately, so a wall on one axis still lets the
            // other axis move. An active creature runs the x step even at zero velocity, so its
            // contact with the player is checked every frame.
            if((type == 11 && attributes[25] != 4) || velX != 0)
            {
                setFixedX(xFixed + velX);
                // The player and bonuses test tiles. A blocked player step also looks for a
                // passage through scanNearbyTiles. Creatures and type 18 objects only test other
                // actors.
                if(type == 1 || type == 21)
                {
                    if(checkTileCollisionDir(1) && type == 1)
                    {
                        scanNearbyTiles();
                    }
                    findInteractor(1);
                } else
                if(type == 11 || type == 18)
                {
                    findInteractor(1);
                }
            }
            if(velY != 0)
            {
                setFixedY(yFixed + velY);
                if(type == 1 || type == 21)
                {
                    if(checkTileCollisionDir(2) && type == 1)
                    {
                        scanNearbyTiles();
                    }
                    findInteractor(2);
                } else
                if(type == 11 || type == 18)
                {
                    findInteractor(2);
                }
            }
            if(velX != 0 || velY != 0)
            {
                // clampToMap returns the edge it pushed the actor back from (8, 16, 2, 4) or 0.
                int i = clampToMap();
                System.out.println((new StringBuffer()).append("").append(i).toString());
                if(type == 1 && i != 0)
                {
                    int i1 = world.getTile(getRow(), getColumn());
                    // Below level 16, any edge leads on to the next level. From level 16 up, only
                    // a player with counterC 2 who stands on, or just below, a levelIds tile
                    // passes. Otherwise the clamp holds.
                    boolean flag = world.currentLevel >= 16;
                    boolean flag1 = flag && world.counterC == 2 && (i1 == GameScreen2.levelIds[0] || i1 == GameScreen2.levelIds[1]);
                    if(!flag1)
                    {
                        int i2 = world.getTile(getRow() - 1, getColumn());
                        flag1 = flag && world.counterC == 2 && (i2 == GameScreen2.levelIds[0] || i2 == GameScreen2.levelIds[1]);
                    }
                    if(!flag || flag1)
                    {
                        // Undoes the step, stops the player and locks input before queueing the
                        // level change.
                        restorePosition();
                        resetMotion();
                        world.needsRedraw = true;
                        Node node0 = Node.createValue(0);
                        Node node1;
                        Node node;
                        if(flag1)
                        {
                            // The entry comes from findUnitTypeLoose for the player's cell or,
                            // failing that, the cell above. Its fixed-point cell centre and its
                            // facing ai[3] go into the move node.
                            int ai[] = GameScreen2.findUnitTypeLoose(world.currentLevel, getRow(), getColumn());
                            if(ai == null)
                            {
                                ai = GameScreen2.findUnitTypeLoose(world.currentLevel, getRow() - 1, getColumn());
                            }
                            node1 = Node.createPair(ai[0], 1);
                            node = Node.createFull(11, ai[2] * 24 + 12 << 8, ai[1] * 24 + 12 << 8, false, ai[3], true, false);
                        } else
                        {
                            // Facing becomes the edge direction, and moveIndex picks the
                            // neighbouring level for it. The move node keeps the current position
                            // and that edge direction.
                            attributes[12] = i;
                            updateDirectionFrame();
                            node1 = Node.createPair(GameScreen2.moveIndex(world.currentLevel, i), 1);
                            node = Node.createFull(11, xFixed, yFixed, false, i, true, true);
                        }
                        Node node2 = Node.createToggle(11, true);
                        Node node3 = Node.createValue(1);
                        Node node4 = Node.createSimple(2);
                        world.enqueueAll(new Node[] {
                            node0, node1, node, node2, node3, node4
                        });
                    }
                }
            }
            // Acceleration is added after the move, so it affects the next update's step.
            velX += accelX;
            velY += accelY;
        }
        // Movement bits 2 up, 4 down, 8 left and 16 right are rebuilt from the velocity.
        // Horizontal is written last, so it wins the facing on diagonals; for example, velX < 0
        // and velY > 0 give bits 12 and facing 8.
        if(hasFlag(32))
        {
            attributes[11] = 0;
            if(velY < 0)
            {
                attributes[11] |= 2;
                attributes[12] = 2;
            } else
            if(velY > 0)
            {
                attributes[11] |= 4;
                attributes[12] = 4;
            }
            if(velX < 0)
            {
                attributes[11] |= 8;
                attributes[12] = 8;
            } else
            if(velX > 0)
            {
                attributes[11] |= 0x10;
                attributes[12] = 16;
            }
            if(attributes[11] != attributes[9])
            {
                updateDirectionFrame();
            }
        }
        if(active)
        {
            advanceAnimation();
            if(repeatable && GameMidlet.getFrameType(spriteId, frameIndex) == 2 && GameMidlet.isCellHit(renderFrame))
            {
                destroy();
            }
        }
        if(flashing && tick % 2 == 0)
        {
            visible = !visible;
        }
        // The actor is destroyed once baseYear reaches expireTime, and it flashes during the final
        // 800.
        if(expireTime > 0)
        {
            if(world.baseYear >= expireTime)
            {
                destroy();
            } else
            if(world.baseYear >= expireTime - 800)
            {
                flashing = true;
            }
        }
        // A ground axis that friction has pushed past zero is zeroed together with its friction.
        if(hasFlag(256))
        {
            if((accelX >= 0 && velX > 0) || (accelX <= 0 && velX < 0))
            {
                velX = 0;
                accelX = 0;
            }
            if((accelY >= 0 && velY > 0) || (accelY <= 0 && velY < 0))
            {
                velY = 0;
                accelY = 0;
            }
            // Landing below the ground clamps z to 0 and bounces with a third of the speed
            // reversed, for example velZ -900 becomes 300. Once |velZ| is under 256, gravity is
            // removed and the actor rests.
            if(zFixed < 0)
            {
                zFixed = 0;
                if(Math.abs(velZ) < 256)
                {
                    gravity = 0;
                    velZ = 0;
                } else
                {
                    velZ = -(velZ / 3);
                }
            }
        }
        if(hasFlag(512) && isOnScreen())
        {
            // On a tile with flag 64, bounceHeight takes the water depth from computeDamageRatio
            // (0 to 10). It is a third of that for creature classes 0 and 2, half for bonuses, and
            // none for hintData bonuses.
            if(world.isPassable(getRow(), getColumn(), 64))
            {
                int j = computeDamageRatio();
                if(type == 21 && GameCanvas.containsByte(attributes[0], GameScreen2.hintData))
                {
                    bounceHeight = 0;
                } else
                {
                    bounceHeight = j;
                    if(type == 11 && (attributes[29] == 0 || attributes[29] == 2))
                    {
                        bounceHeight /= 3;
                    } else
                    if(type == 21)
                    {
                        bounceHeight >>= 1;
                    }
                }
                // At depth 2 or more, a still actor spawns a ripple within a quarter of its box
                // every 18 ticks. A moving actor spawns one within half its box every 4 ticks, and
                // a coin effect every 8.
                if(isOnScreen() && j >= 2)
                {
                    if(velX == 0 && velY == 0)
                    {
                        if(tick % 18 == 0)
                        {
                            int k = yFixed + GameCanvas.randomInt((collisionHeight >> 2) << 8);
                            if(type == 21)
                            {
                                k += bounceHeight << 8;
                            }
                            world.queueForInsert(createBeam(xFixed + GameCanvas.randomInt((collisionWidth >> 2) << 8), k));
                        }
                    } else
                    if(tick % 4 == 0)
                    {
                        world.queueForInsert(createBeam(xFixed + GameCanvas.randomInt((collisionWidth >> 1) << 8), yFixed + GameCanvas.randomInt((collisionHeight >> 1) << 8)));
                        if(tick % 8 == 0)
                        {
                            world.queueForInsert(createCoin(xFixed + GameCanvas.randomInt((collisionWidth >> 1) << 8), yFixed + GameCanvas.randomInt((collisionHeight >> 1) << 8)));
                        }
                    }
                }
            } else
            if(bounceHeight != 0)
            {
                bounceHeight = 0;
            }
        }
        switch(type)
        {
        case 1: // '\001'
            // A change of facing drops the current hover target and any hint text.
            if(attributes[12] != attributes[10])
            {
                world.setTask(null);
                if(world.hintLines != null)
                {
                    world.hintLines = null;
                }
            }
            // The velocity is rebuilt from held keys each frame: 1536 (6 units) per update, or
            // 2452 under fastWalkCheat. Both axes can be held for a diagonal. While needsRedraw is
            // set, the player does not move.
            velX = 0;
            velY = 0;
            if(world.currentIndex != -1 && attributes[11] != 0)
            {
                world.currentIndex = -1;
            }
            if(!world.needsRedraw)
            {
                int l = 1536;
                if(GameCanvas.fastWalkCheat)
                {
                    l = 2452;
                }
                if(GameCanvas.isKeyHeld(4))
                {
                    velX = -l;
                } else
                if(GameCanvas.isKeyHeld(8))
                {
                    velX = l;
                }
                if(GameCanvas.isKeyHeld(1))
                {
                    velY = -l;
                } else
                if(GameCanvas.isKeyHeld(2))
                {
                    velY = l;
                }
            }
            if(GameCanvas.consumeKeyPress(16) && !world.needsRedraw)
            {
                // While a menu index is set, the key press is released instead of acting.
                if(world.currentIndex != -1)
                {
                    GameCanvas.releaseKey(16);
                } else
                if((world.gameMode != 0 || world.lastIndex != 1) && world.activeCell != null)
                {
                    // The action key on the hover target: a pickable actor or stunned creature
                    // opens state 6, and an active creature needs item 55 for state 2.
                    if(world.activeCell.canBeTargeted())
                    {
                        world.changeState(6);
                    } else
                    if(world.activeCell.type == 11)
                    {
                        if(world.activeCell.attributes[25] == 4)
                        {
                            world.changeState(6);
                        } else
                        if(world.hasItem(55))
                        {
                            world.changeState(2);
                        }
                    } else
                    if(world.activeCell.type == 12)
                    {
                        if(!world.activeCell.flags[0])
                        {
                            world.changeState(3);
                        }
                    } else
                    if(world.activeCell.type == 9)
                    {
                        // A tile target works by tile flag: 8 needs item 0 (state 1); 4 needs item
                        // 54 to cast when no rod is out, else message 210 is queued; 16 spends one
                        // item 56 (state 4), else message 211; 128 starts a stage chosen by the
                        // tile value.
                        int i1 = world.activeCell.attributes[1];
                        int i2 = world.activeCell.attributes[2];
                        if(world.isPassable(i1, i2, 8))
                        {
                            if(world.hasItem(0))
                            {
                                world.changeState(1);
                            }
                        } else
                        if(world.isPassable(i1, i2, 4))
                        {
                            if(world.fishingRod == null)
                            {
                                if(world.hasItem(54))
                                {
                                    world.changeState(0);
                                } else
                                {
                                    Node node = Node.createTriple(210, null, null, 11);
                                    world.enqueueAll(new Node[] {
                                        node
                                    });
                                }
                            }
                        } else
                        if(world.isPassable(i1, i2, 16))
                        {
                            if(world.hasItem(56))
                            {
                                world.removeStock(56, 1);
                                world.changeState(4);
                            } else
                            {
                                Node node1 = Node.createTriple(211, null, null, 11);
                                world.enqueueAll(new Node[] {
                                    node1
                                });
                            }
                        } else
                        if(world.isPassable(i1, i2, 128))
                        {
                            switch(world.activeCell.attributes[0])
                            {
                            case 61: // '='
                            case 62: // '>'
                                world.setStage(0);
                                break;

                            case 72: // 'H'
                                world.setStage(1);
                                break;
                            }
                        }
                    } else
                    if(world.activeCell.type == 12)
                    {
                        world.changeState(3);
                    } else
                    if(world.activeCell.type == 3)
                    {
                        // An overlap tile queues message 255 with no further change. With
                        // counters[1] 1 and item 58, the actor is marked, its attributes[0] is
                        // appended to this level's layerGrid, one item 58 is spent and message 257
                        // is queued. The first and third marked actors also load commands 6005 and
                        // 6006. Otherwise message 255 is queued.
                        if(world.isOverlapTile(world.activeCell.attributes[0]))
                        {
                            Node node2 = Node.createTriple(256, null, null, 11);
                            world.enqueueAll(new Node[] {
                                node2
                            });
                        } else
                        if(world.counters[1] == 1 && world.hasItem(58))
                        {
                            world.activeCell.flags[0] = true;
                            world.layerGrid[world.currentLevel] = GameCanvas.concatShorts(world.layerGrid[world.currentLevel], (new short[] {
                                (short)world.activeCell.attributes[0]
                            }));
                            world.removeStock(58, 1);
                            Node node3 = Node.createTriple(257, null, null, 11);
                            world.enqueueAll(new Node[] {
                                node3
                            });
                            switch(world.countFlaggedActors())
                            {
                            case 1: // '\001'
                                world.addEvent(world.loadCommand(6005));
                                break;

                            case 3: // '\003'
                                world.addEvent(world.loadCommand(6006));
                                break;
                            }
                        } else
                        {
                            Node node4 = Node.createTriple(255, null, null, 11);
                            world.enqueueAll(new Node[] {
                                node4
                            });
                        }
                    } else
                    if(world.activeCell.type == 21)
                    {
                        if(world.activeCell.attributes[0] == 70)
                        {
                            world.submitCommand(world.loadCommand(7100));
                        }
                    } else
                    {
                        // Anything else receives event 1 from the player. A slot NPC also sets
                        // dialogOpen, which handleEvent clears when the NPC takes the event.
                        if(world.activeCell.type == 2)
                        {
                            world.dialogOpen = true;
                        }
                        world.addEvent(new Payload(1, this, world.activeCell));
                    }
                }
            }
            // With lastIndex 2 no target is kept. Otherwise the scan below runs each frame.
            if(world.lastIndex == 2)
            {
                if(world.activeCell != null)
                {
                    world.setTask(null);
                }
            } else
            {
                Sprite sprite1 = null;
                int k1 = -1;
                // Only on-screen actors without an expiry are candidates. A pickable one always
                // qualifies. Among others, an NPC qualifies with a task, a type 3 always, an idle
                // creature when hasVerticalLink holds, a type 12 with item 2, and bonus 70 with
                // counters[2] 1.
                for(Sprite l1 = world.actorList; l1 != null; l1 = l1.next)
                {
                    Sprite sprite3 = l1;
                    if(!sprite3.isOnScreen() || sprite3.expireTime != -1)
                        continue;
                    boolean flag2 = sprite3.canBeTargeted();
                    int k = 0;
                    if(!flag2)
                    {
                        switch(sprite3.type)
                        {
                        case 2: // '\002'
                            if(world.slots[sprite3.attributes[14]] != null)
                            {
                                k = 1;
                            }
                            break;

                        case 3: // '\003'
                            k = 1;
                            break;

                        case 11: // '\013'
                            if(world.mode2 == 0 && world.dialogLines == null && !world.keepRedraw)
                            {
                                if(world.hasVerticalLink())
                                {
                                    k = 1;
                                }
                            } else
                            if(world.activeCell != null)
                            {
                                world.setTask(null);
                            }
                            break;

                        case 12: // '\f'
                            if(!sprite3.flags[0] && world.hasItem(2))
                            {
                                k = 1;
                            }
                            break;

                        case 21: // '\025'
                            if(world.counters[2] == 1 && sprite3.attributes[0] == 70)
                            {
                                k = 1;
                            }
                            break;
                        }
                    } else
                    {
                        k = 1;
                    }
                    if(k != 0 && canSeeTarget(sprite3))
                    {
                        int i2 = GameCanvas.fixedDistanceSq(xFixed, yFixed, sprite3.xFixed, sprite3.yFixed);
                        // Pickable candidates outrank the rest, and within a rank the nearest by
                        // squared distance wins. For example, an NPC at 500 is chosen first, a
                        // pickable at 900 then replaces it, and a later NPC at 100 is passed over.
                        boolean flag3 = !flag2 && sprite1 != null && sprite1.canBeTargeted();
                        boolean flag4 = flag2 && (sprite1 == null || !sprite1.canBeTargeted());
                        if(!flag3 && (sprite1 == null || flag4 || i2 < k1))
                        {
                            sprite1 = sprite3;
                            k1 = i2;
                        }
                    }
                }

                if(sprite1 != null)
                {
                    // Clearing the cached cell makes the tile target be rebuilt as soon as no
                    // actor is in reach.
                    attributes[15] = -1;
                    attributes[14] = -1;
                    world.setTask(sprite1);
                } else
                {
                    // A tile target is rebuilt only when the cell in front changes. A type 9 actor
                    // records the tile and its row and column when the tile can be worked.
                    int ai[] = computeNeighborCell();
                    if(attributes[14] != ai[1] || attributes[15] != ai[0])
                    {
                        Sprite sprite = null;
                        if(world.isPassable(ai[0], ai[1], 8) && !world.isPassable(ai[0], ai[1], 256) && world.hasItem(0) || world.isPassable(ai[0], ai[1], 4) && world.hasHorizontalLink() || world.isPassable(ai[0], ai[1], 16) || world.isPassable(ai[0], ai[1], 128))
                        {
                            Sprite sprite2 = GameScreen2.newUnit(9);
                            sprite2.attributes[0] = world.getTile(ai[0], ai[1]);
                            sprite2.attributes[1] = ai[0];
                            sprite2.attributes[2] = ai[1];
                            sprite = sprite2;
                        }
                        world.setTask(sprite);
                        attributes[15] = ai[0];
                        attributes[14] = ai[1];
                    }
                }
            }
            break;

        case 2: // '\002'
            // While the indicator shows, it animates, and each time attributes[8] is reached,
            // setFrameIndex restarts it on its current frame.
            if(flags[1])
            {
                children[0].update();
                if(tick >= attributes[8])
                {
                    children[0].setFrameIndex(children[0].frameIndex);
                    attributes[8] = tick + 100;
                }
            }
            break;

        case 11: // '\013'
            // Indicator for creatures: while this creature is the hover target, it shows its
            // remaining hit points as min(hp - 1, 2); for example, hp 5 shows 2 and hp 2 shows 1.
            // The indicator is switched off once the creature is no longer the target or is
            // stunned.
            if(flags[1] && attributes[25] != 4 && children[0].frameIndex != -1)
            {
                children[0].update();
            } else
            if(this == world.activeCell)
            {
                setAnimation(Math.min(attributes[26] - 1, 2));
            }
            if(flags[1] && (this != world.activeCell || attributes[25] == 4))
            {
                flags[1] = false;
            }
            switch(attributes[25])
            {
            // Idle: picks a wait between attributes[18] and attributes[19] and switches to
            // waiting. An unfinished path instead leaves the time to the player-sighting check.
            case 0: // '\0'
                if(path == null)
                {
                    attributes[22] = world.baseYear;
                    attributes[20] = attributes[18] + GameCanvas.randomNonNegative(attributes[19] - attributes[18]);
                    attributes[25] = 1;
                } else
                {
                    pursueTargetAction();
                }
                break;

            case 1: // '\001'
                // After the wait, it tries up to 100 random neighbour cells. Draws with |dr| +
                // |dc| of 2 or an impassable cell are redrawn, and when all tries fail it stays
                // waiting.
                if(path == null && world.baseYear - attributes[22] >= attributes[20])
                {
                    int tries = 0;
                    int dr;
                    int dc;
                    int row;
                    int col;
                    do
                    {
                        dr = GameCanvas.randomInt(2);
                        dc = GameCanvas.randomInt(2);
                        row = getRow() + dr;
                        col = getColumn() + dc;
                        if(++tries > 100)
                        {
                            row = -1;
                            col = -1;
                            break;
                        }
                    } while(Math.abs(dr) + Math.abs(dc) == 2 || !world.isPassable(row, col, 1));
                    if(row >= 0 && col >= 0)
                    {
                        moveToTile(row, col, 0);
                        attributes[25] = 0;
                    }
                } else
                {
                    pursueTargetAction();
                }
                break;

            case 2: // '\002'
                // Chasing ends when the path runs out. Class 1 leaves a trail effect every 6 ticks
                // 20 units behind its facing, with some random jitter.
                if(path == null)
                {
                    attributes[25] = 0;
                } else
                if(attributes[29] == 1 && tick % 6 == 0)
                {
                    int angle = GameCanvas.normalizeAngle(directionToAngle(attributes[12]) + 180);
                    int ex = xFixed + GameCanvas.mulFixed(5120L, GameCanvas.cos(angle)) + GameCanvas.randomInt(1280);
                    int ey = yFixed + GameCanvas.mulFixed(5120L, -GameCanvas.sin(angle)) + GameCanvas.randomInt(1280);
                    Sprite sprite4 = createEffect(17, GameScreen2.configBytes[3], ex, ey);
                    sprite4.animSpeed = 4;
                    world.queueForInsert(sprite4);
                }
                break;

            case 3: // '\003'
                if(path == null)
                {
                    attributes[25] = 0;
                }
                break;
            }
            // Class 2 creatures animate only while a movement bit is set.
            if(attributes[29] == 2)
            {
                active = attributes[11] != 0;
            }
            break;

        case 13: // '\r'
            // A bobber in flight is tested on coming down below 512. On water deeper than 1, it
            // floats at 512, stops, drops its shadow, records the anchor and moves fishing to
            // stage 1. Elsewhere the fishing state is cleared and message 212 is queued.
            if(zFixed < 512)
            {
                if(computeDamageRatio() > 1)
                {
                    zFixed = 512;
                    resetMotion();
                    clearFlag(128);
                    setFrameIndex(0);
                    world.queueForInsert(createCoin(xFixed, yFixed));
                    attributes[0] = xFixed;
                    attributes[1] = yFixed;
                    world.fishingSelection = -1;
                    world.fishingStage = 1;
                } else
                {
                    world.clearState();
                    Node node7 = Node.createTriple(212, null, null, 11);
                    world.enqueueAll(new Node[] {
                        node7
                    });
                }
            } else
            if(zFixed == 512)
            {
                // Afloat, it eases to its anchor and ripples every 8 ticks during a boost.
                // Otherwise it ripples every 5 ticks while far from the anchor, else every 20.
                // Drifting off tile 23 ends the fishing the same way as a dry landing.
                moveTowardsPoint();
                boolean flag1 = false;
                if(world.boostEndTime > world.baseYear)
                {
                    flag1 = tick % 8 == 0;
                } else
                {
                    flag1 = tick % 5 == 0 && (GameCanvas.fixedDistanceSq(xFixed, yFixed, attributes[0], attributes[1]) >= 4096 || tick % 20 == 0);
                }
                if(flag1)
                {
                    world.queueForInsert(createBeam(xFixed, yFixed));
                }
                if(world.getTile(getRow(), getColumn()) != 23)
                {
                    world.clearState();
                    Node node6 = Node.createTriple(212, null, null, 11);
                    world.enqueueAll(new Node[] {
                        node6
                    });
                }
            }
            break;

        case 16: // '\020'
            // With a net out, the fish stays only on tile 23 deeper than 1; otherwise the fishing
            // ends with message 212.
            if(world.fishingNet != null)
            {
                if(world.getTile(getRow(), getColumn()) == 23 && computeDamageRatio() > 1)
                {
                    moveTowardsPoint();
                    if(world.fishingRod != null)
                    {
                        int j1;
                        if(world.fishingStage == 3 && world.baseYear < world.boostEndTime)
                        {
                            j1 = 1;
                        } else
                        {
                            int j2 = GameCanvas.fixedDistanceSq(xFixed, yFixed, world.fishingRod.xFixed, world.fishingRod.yFixed);
                            // The fish's cell row tracks its squared distance to the rod: under
                            // 16384 gives 3, under 25600 gives 2, under 57600 gives 1, else 0. For
                            // example, 20000 gives 2. During a stage 3 boost it is fixed at 1.
                            j1 = j2 >= 16384 ? j2 >= 25600 ? j2 >= 57600 ? 0 : 1 : 2 : 3;
                        }
                        if(GameMidlet.getCellRow(renderFrame) != j1)
                        {
                            renderFrame = GameMidlet.setCellOffset(renderFrame, j1);
                        }
                        if(world.fishingStage == 3)
                        {
                            // While a stage 3 boost lasts, the goal is pushed away from the player
                            // with up to 90 degrees of random turn, by a force from pullForces.
                            // Before stage 3, the goal moves 128 toward the rod on about half of
                            // the updates.
                            if(world.baseYear < world.boostEndTime)
                            {
                                int k2 = GameCanvas.normalizeAngle(GameCanvas.angleBetween(world.baseSprite.xFixed, world.baseSprite.yFixed, xFixed, yFixed) + GameCanvas.randomInt(90));
                                attributes[0] += GameCanvas.mulFixed((long)GameScreen2.pullForces[world.fishMissed], (long)GameCanvas.cos(k2));
                                attributes[1] += GameCanvas.mulFixed((long)GameScreen2.pullForces[world.fishMissed], (long)-GameCanvas.sin(k2));
                            }
                        } else
                        if(GameCanvas.randomNonNegative(101) < 50)
                        {
                            int l2 = GameCanvas.angleBetween(xFixed, yFixed, world.fishingRod.xFixed, world.fishingRod.yFixed);
                            attributes[0] += GameCanvas.mulFixed(128L, GameCanvas.cos(l2));
                            attributes[1] += GameCanvas.mulFixed(128L, -GameCanvas.sin(l2));
                        }
                    }
                } else
                {
                    world.clearState();
                    Node node5 = Node.createTriple(212, null, null, 11);
                    world.enqueueAll(new Node[] {
                        node5
                    });
                }
            }
            break;

        case 18: // '\022'
            // A landing object that comes down on water leaves a ripple and a coin effect and is
            // removed. On land it rests at height 0, refreshes its trail, and resetMotion gives it
            // an expiry.
            if(zFixed < 0)
            {
                int k = world.getTile(getRow(), getColumn());
                if(k == 23)
                {
                    world.queueForInsert(createBeam(xFixed, yFixed));
                    world.queueForInsert(createCoin(xFixed, yFixed));
                }
                if(k == 23)
                {
                    destroy();
                } else
                {
                    zFixed = 0;
                    updateTrailPoints();
                    resetMotion();
                }
            } else
            if(zFixed > 0 && (velX != 0 || velY != 0))
            {
                updateTrailPoints();
            }
            break;

        case 21: // '\025'
            // In scene 8, bonus 70 sends a ripple drifting left from 18 units to its left every 10
            // ticks.
            if(world.currentScene == 8 && attributes[0] == 70 && tick % 10 == 0)
            {
                Sprite sprite = createBeam(xFixed + (-18 << 8) + GameCanvas.randomInt(1280), yFixed + GameCanvas.randomInt(1280));
                sprite.velX = -128;
                world.queueForInsert(sprite);
            }
            break;

        case 22: // '\026'
            // On landing it stops, freezes its animation, and expires 2300 later, flashing for the
            // final 800.
            if(zFixed < 0)
            {
                zFixed = 0;
                resetMotion();
                active = false;
                expireTime = world.baseYear + 1500 + 800;
                if(world.isPassable(getRow(), getColumn(), 64))
                {
                    world.queueForInsert(createBeam(xFixed, yFixed));
                }
            }
            break;

        default:
            break;
        }
        if(state != 1 && path != null)
        {
            // A waypoint x of 0 means none is loaded. Cell centres are at least 12 << 8, so a real
            // waypoint never has x 0.
            if(attributes[0] != 0)
            {
                int i = attributes[0];
                int k4 = attributes[1];
                if(xFixed == i && yFixed == k4)
                {
                    velX = 0;
                    velY = 0;
                    // On reaching a waypoint, the next one is loaded. At the last, the path is
                    // cleared, the actor turns to attributes[2] if set, and event 15 is posted
                    // when flags[2] marks a scripted walk.
                    if(path != null && pathIndex < (path.length >> 1) - 1)
                    {
                        pathIndex++;
                        attributes[0] = (path[(pathIndex << 1) + 1] * 24 + 12) << 8;
                        attributes[1] = (path[pathIndex << 1] * 24 + 12) << 8;
                        i = attributes[0];
                        k4 = attributes[1];
                    } else
                    {
                        path = null;
                        attributes[0] = 0;
                        attributes[1] = 0;
                        if(attributes[2] != 0)
                        {
                            setAnimationDirection(attributes[2]);
                        }
                        if(flags[2])
                        {
                            flags[2] = false;
                            world.addEvent(new Payload(15, this));
                        }
                    }
                }
                // Speed is 1536 per update, or a creature's attributes[30] doubled while chasing
                // or retreating. Each axis is capped at the remaining distance, so the actor lands
                // on the waypoint exactly; for example, 1000 to go at 1536 gives a step of 1000.
                int l4 = 1536;
                if(type == 11)
                {
                    l4 = attributes[30];
                    if(attributes[25] == 2 || attributes[25] == 3)
                    {
                        l4 <<= 1;
                    }
                }
                if(xFixed < i)
                {
                    velX = Math.min(i - xFixed, l4);
                } else
                if(xFixed > i)
                {
                    velX = -Math.min(xFixed - i, l4);
                } else
                {
                    velX = 0;
                }
                if(yFixed < k4)
                {
                    velY = Math.min(k4 - yFixed, l4);
                } else
                if(yFixed > k4)
                {
                    velY = -Math.min(yFixed - k4, l4);
                } else
                {
                    velY = 0;
                }
            } else
            {
                // Loads a waypoint when none is set.
                pathIndex++;
                if(path != null && pathIndex < path.length >> 1)
                {
                    attributes[0] = (path[(pathIndex << 1) + 1] * 24 + 12) << 8;
                    attributes[1] = (path[pathIndex << 1] * 24 + 12) << 8;
                }
            }
        }
        tick++;
    }

    /**
     * Stops all motion, including gravity, and puts facing actors in their standing frame. A type
     * 18 object starts its 1800 expiry here.
     */
    public final void resetMotion()
    {
        velX = 0;
        accelX = 0;
        velY = 0;
        accelY = 0;
        velZ = 0;
        gravity = 0;
        if(hasFlag(32))
        {
            attributes[11] = 0;
            updateDirectionFrame();
        }
        if(type == 18)
        {
            expireTime = world.baseYear + 1000 + 800;
        }
    }

    /**
     * Depth of water under the actor as 0 to 10. Tile 23 counts a full cell. Edge tiles count the
     * distance from one side of the cell, and corner tiles take the max or min of a horizontal and
     * a vertical distance. Any other tile returns 0.
     */
    private int computeDamageRatio()
    {
        int damage = 0;
        int tile = world.getTile(getRow(), getColumn());
        if(tile == 23)
        {
            damage = GameScreen2.cellWidth;
        } else
        if(tile == 34 || tile == 46)
        {
            damage = GameScreen2.cellWidth - pixelX % GameScreen2.cellWidth;
        } else
        if(tile == 35 || tile == 47)
        {
            damage = pixelX % GameScreen2.cellWidth;
        } else
        if(tile == 28 || tile == 40)
        {
            damage = pixelY % GameScreen2.cellHeight;
        } else
        if(tile == 25 || tile == 37)
        {
            damage = GameScreen2.cellHeight - pixelY % GameScreen2.cellHeight;
        } else
        {
            int rightDist = 0;
            int downDist = 0;
            if(tile == 27 || tile == 39 || tile == 33 || tile == 45)
            {
                rightDist = GameScreen2.cellWidth - pixelX % GameScreen2.cellWidth;
                downDist = pixelY % GameScreen2.cellHeight;
            } else
            if(tile == 24 || tile == 36 || tile == 30 || tile == 42)
            {
                rightDist = GameScreen2.cellWidth - pixelX % GameScreen2.cellWidth;
                downDist = GameScreen2.cellHeight - pixelY % GameScreen2.cellHeight;
            } else
            if(tile == 26 || tile == 38 || tile == 31 || tile == 43)
            {
                rightDist = pixelX % GameScreen2.cellWidth;
                downDist = GameScreen2.cellHeight - pixelY % GameScreen2.cellHeight;
            } else
            if(tile == 29 || tile == 41 || tile == 32 || tile == 44)
            {
                rightDist = pixelX % GameScreen2.cellWidth;
                downDist = pixelY % GameScreen2.cellHeight;
            } else
            {
                return 0;
            }
            if(tile == 27 || tile == 39)
            {
                damage = Math.max(rightDist, downDist);
            } else
            if(tile == 33 || tile == 45)
            {
                damage = Math.min(rightDist, downDist);
            } else
            if(tile == 24 || tile == 36)
            {
                damage = Math.max(rightDist, downDist);
            } else
            if(tile == 30 || tile == 42)
            {
                damage = Math.min(rightDist, downDist);
            } else
            if(tile == 26 || tile == 38)
            {
                damage = Math.max(rightDist, downDist);
            } else
            if(tile == 31 || tile == 43)
            {
                damage = Math.min(rightDist, downDist);
            } else
            if(tile == 29 || tile == 41)
            {
                damage = Math.max(rightDist, downDist);
            } else
            if(tile == 32 || tile == 44)
            {
                damage = Math.min(rightDist, downDist);
            }
        }
        // Scaled by cellWidth for both axes. For example, with cellWidth 24, tile 34 and pixelX %
        // 24 of 6: depth 18, 75 percent, result 7.
        int pct = (100 * damage) / GameScreen2.cellWidth;
        int result = (pct * 10) / 100;
        return result;
    }

    /**
     * Places three points behind the moving actor along its reversed unit velocity: 15, 2 and 12
     * units back, stored as x, y, z triples in attributes[0..8]. paint draws the type 18 trail
     * between them.
     */
    public final void updateTrailPoints()
    {
        // skip work entirely if the sprite is stationary
        if(velX != 0 || velY != 0 || velZ != 0)
        {
            int i = (int)GameCanvas.fixedSqrt(GameCanvas.mulFixed(velX, velX) + GameCanvas.mulFixed(velY, velY) + GameCanvas.mulFixed(velZ, velZ));
            int j = -15 * GameCanvas.divFixed(velX, i) ;
            int k = -15 * GameCanvas.divFixed(velY, i);
            int l = -15 * GameCanvas.divFixed(velZ, i);
            attributes[0] = xFixed + j;
            attributes[1] = yFixed + k;
            attributes[2] = zFixed + l;
            j = -2 * GameCanvas.divFixed(velX, i);
            k = -2 * GameCanvas.divFixed(velY, i);
            l = -2 * GameCanvas.divFixed(velZ, i);
            attributes[3] = xFixed + j;
            attributes[4] = yFixed + k;
            attributes[5] = zFixed + l;
            j = -12 * GameCanvas.divFixed(velX, i);
            k = -12 * GameCanvas.divFixed(velY, i);
            l = -12 * GameCanvas.divFixed(velZ, i);
            attributes[6] = xFixed + j;
            attributes[7] = yFixed + k;
            attributes[8] = zFixed + l;
        }
    }

    /**
     * Moves an eighth of the gap each call and snaps once within one unit. For example, a y gap of
     * 4096 moves 512.
     */
    private void moveTowardsPoint()
    {
        if(Math.abs(xFixed - attributes[0]) >> 8 == 0)
        {
            setFixedX(attributes[0]);
        } else
        {
            setFixedX(xFixed + ((attributes[0] - Math.abs(xFixed)) >> 3));
        }
        if(Math.abs(yFixed - attributes[1]) >> 8 == 0)
        {
            setFixedY(attributes[1]);
        } else
        {
            setFixedY(yFixed + ((attributes[1] - yFixed) >> 3));
        }
    }

    /**
     * Acts only after attributes[15] has passed since the last sighting check, and only when the
     * player is seen. A behaviour 0 creature retreats through moveTo; behaviour 1 chases through
     * followTarget unless needsRedraw is set.
     */
    private void pursueTargetAction()
    {
        if(world.lastIndex == 2)
            return;
        int sz = attributes[27];
        if(world.baseYear - attributes[23] >= attributes[15] && canSeeTarget(world.baseSprite))
        {
            if(sz == 0)
            {
                moveTo(world.baseSprite);
            } else
            if(sz == 1 && !world.needsRedraw)
            {
                followTarget(world.baseSprite);
            }
        }
    }

    /**
     * Chasing mode is entered only when a path to the player's cell is found.
     */
    private void followTarget(Sprite target)
    {
        moveToTile(target.getRow(), target.getColumn(), 0);
        if(path != null)
        {
            attributes[25] = 2;
        }
    }

    /**
     * Draws random cells within attributes[16] * 3 of its own cell that are passable and not
     * toward the target. The cell straight away from the target is taken at once, and others are
     * taken by a random roll. A found path puts the creature in retreat mode 3.
     */
    private void moveTo(Sprite target)
    {
        int ax = 0;
        int ay = 0;
        int tdir = directionTo(target);
        int count = 0; 
        while (count <= 50)
        {
            ax = getRow() + GameCanvas.randomInt(attributes[16] * 3);
            ay = getColumn() + GameCanvas.randomInt(attributes[16] * 3);

            int dir = directionToTile(ax, ay);
            if(world.isPassable(ax, ay, 1) && dir != tdir)
            {
                if(dir == angleToDirection(GameCanvas.normalizeAngle(directionToAngle(tdir) + 180)))
                {
                    break;
                }
                if(GameCanvas.normalizeAngle(directionToAngle(dir) + 180) == tdir)
                {
                    if(GameCanvas.randomNonNegative(101) < 15)
                    {
                        break;
                    }
                } else
                if(GameCanvas.randomNonNegative(101) < 30)
                {
                    break;
                }
            }
            count++;
        }

        if(count < 50)
        {
            moveToTile(ax, ay, 0);
            if(path != null)
            {
                attributes[25] = 3;
            }
        }
    }

    private int getFacingAngle()
    {
        return directionToAngle(attributes[12]);
    }

    /**
     * Facings 2, 4, 8, 16 map to 0 to 3; anything else gives -1.
     */
    private static int directionToIndex(int direction)
    {
        if(direction == 2)
        {
            return 0;
        }
        if(direction == 4)
        {
            return 1;
        }
        if(direction == 8)
        {
            return 2;
        }
        if(direction == 16)
        {
            return 3;
        } else
        {
            return -1;
        }
    }

    /**
     * 0 right, 90 up, 180 left, 270 down; unknown facings give 0.
     */
    public static int directionToAngle(int direction)
    {
        switch(direction)
        {
        default:
            return 0;

        case 16: // '\020'
            return 0;

        case 2: // '\002'
            return 90;

        case 4: // '\004'
            return 270;

        case 8: // '\b'
            return 180;
        }
    }

    /**
     * Quadrants centred on the axes: 45 up to 135 is up, 135 up to 225 left, 225 up to 315 down,
     * and the rest right. For example, 44 gives 16 and 45 gives 2.
     */
    private static int angleToDirection(int angle)
    {
        if(angle >= 45 && angle < 135)
        {
            return 2;
        }
        if(angle >= 135 && angle < 225)
        {
            return 8;
        }
        if(angle >= 225 && angle < 315)
        {
            return 4;
        } else
        {
            return 16;
        }
    }

    private int directionTo(Sprite target)
    {
        int angle = GameCanvas.angleBetween(xFixed, yFixed, target.xFixed, target.yFixed);
        return angleToDirection(angle);
    }

    /**
     * Vertical difference wins: a target one row down and one column right gives 4, and the same
     * cell gives 0.
     */
    private int directionToTile(int row, int col)
    {
        int r = getRow();
        int c = getColumn();
        if(r < row)
        {
            return 4;
        }
        if(r > row)
        {
            return 2;
        }
        if (c < col) {
            return 16;
        }
        if(c > col)
        {
            return 8;
        } else
        {
            return 0;
        }
    }

    /**
     * Creatures stamp attributes[23] on every call, which restarts pursueTargetAction's delay, and
     * they pass only a roll under attributes[14] percent. Within range, only the player also
     * checks a view cone.
     */
    private boolean canSeeTarget(Sprite target)
    {
        if(type == 11)
        {
            attributes[23] = world.baseYear;
        }
        int visibility = 100;
        if(type == 11)
        {
            visibility = attributes[14];
        }
        if(!isWithinRange(target) || GameCanvas.randomNonNegative(100) >= visibility)
        {
            return false;
        }
        boolean sightless = true;
        if(type == 1)
        {
            // Within squared distance 25600, the player sees in every direction. Beyond it, the
            // target must lie within attributes[16] degrees centred on the facing. Assuming
            // normalizeAngle wraps into 0 to 359: facing 0 with a cone of 130 gives a start of 295
            // and a span of 130; a target at 30 is offset 95 (seen), one at 100 is offset 165 (not
            // seen).
            int distance = GameCanvas.fixedDistanceSq(xFixed, yFixed, target.xFixed, target.yFixed);
            if(distance <= 25600)
            {
                sightless = true;
            } else
            {
                int entityAngle = getFacingAngle();
                int fov = attributes[16];
                int angleA = GameCanvas.normalizeAngle(entityAngle - (fov >> 1));
                int angleB = GameCanvas.normalizeAngle(entityAngle + (fov >> 1));
                int relativeAngle = GameCanvas.angleBetween(pixelX, pixelY, target.pixelX, target.pixelY);
                relativeAngle = GameCanvas.normalizeAngle(relativeAngle - angleA);
                int angle = GameCanvas.normalizeAngle(angleB - angleA);
                sightless = relativeAngle >= 0 && relativeAngle <= angle;
            }
        }
        return sightless;
    }

    /**
     * The range is 30 units, or this actor's attributes[5] when it is a creature or the target is
     * an active creature. It is compared squared and shifted by 8; for example, 30 gives 230400.
     */
    private boolean isWithinRange(Sprite target)
    {
        int range = 30;
        if(type == 11 || (target.type == 11 && target.attributes[25] != 4))
        {
            range = attributes[5];
        }
        return GameCanvas.fixedDistanceSq(xFixed, yFixed, target.xFixed, target.yFixed) <= ((range * range) << 8);
    }

    /**
     * The cell in front of the actor. It steps to the next cell only once the actor is past the
     * middle of its own cell toward its facing; for example, with cellWidth 24 facing right, dx 14
     * moves to the next column and dx 8 stays.
     */
    private int[] computeNeighborCell()
    {
        int col = pixelX / GameScreen2.cellWidth;
        int row = pixelY / GameScreen2.cellHeight;
        int dx = pixelX % GameScreen2.cellWidth;
        int dy = pixelY % GameScreen2.cellHeight;
        if(attributes[12] == 16)
        {
            if(dx >= GameScreen2.cellWidth >> 1)
            {
                col++;
            }
        } else
        if(attributes[12] == 8)
        {
            if(dx <= GameScreen2.cellWidth >> 1)
            {
                col--;
            }
        } else
        if(attributes[12] == 4)
        {
            if(dy >= GameScreen2.cellHeight >> 1)
            {
                row++;
            }
        } else
        if(attributes[12] == 2)
        {
            if(dy <= GameScreen2.cellHeight >> 1)
            {
                row--;
            }
        }
        neighborCell[0] = row;
        neighborCell[1] = col;
        return neighborCell;
    }

    /**
     * The first waypoint loaded is the first pair of the path. i is the facing taken on arrival, 0
     * for none. When no path is found, the previous waypoint is left as it was.
     */
    private void moveToTile(int targetRow, int targetCol, int i)
    {
        setPathTo(targetRow, targetCol);
        if(path != null)
        {
            pathIndex = 0;
            attributes[0] = (path[(pathIndex << 1) + 1] * 24 + 12) << 8;
            attributes[1] = (path[pathIndex << 1] * 24 + 12) << 8;
            attributes[2] = i;
        }
    }

    public final void updateDirectionFrame()
    {
        if(spriteId < 0)
        {
            return;
        }
        // Class 2 creatures switch between a vertical and a horizontal sprite set as they move and
        // keep their frame when still.
        if(type == 11 && attributes[29] == 2)
        {
            if(attributes[11] != 0)
            {
                if(attributes[11] == 2 || attributes[11] == 4)
                {
                    if(spriteId != GameScreen2.configBytes[36])
                    {
                        setSpriteType(GameScreen2.configBytes[36]);
                    }
                    setFrameIndex(attributes[12] == 2 ? 0 : 1);
                } else
                {
                    if(spriteId != GameScreen2.configBytes[35])
                    {
                        setSpriteType(GameScreen2.configBytes[35]);
                    }
                    setFrameIndex(attributes[12] == 8 ? 1 : 0);
                }
            }
            return;
        }
        // Standing frames are 0 to 3 for up, down, left, right, and the player's child copies them
        // unless world flag (0, 2) is set.
        if(attributes[11] == 0)
        {
            if(type == 1)
            {
                children[0].spriteId = GameScreen2.configBytes[10];
            }
            if(type != 1 || !world.hasFlagSet(0, 2))
            {
                switch(attributes[12])
                {
                case 8: // '\b'
                    setFrameIndex(2);
                    if(type == 1)
                    {
                        children[0].setFrameIndex(2);
                    }
                    break;

                case 16: // '\020'
                    setFrameIndex(3);
                    if(type == 1)
                    {
                        children[0].setFrameIndex(3);
                    }
                    break;

                case 4: // '\004'
                    setFrameIndex(1);
                    if(type == 1)
                    {
                        children[0].setFrameIndex(1);
                    }
                    break;

                case 2: // '\002'
                    setFrameIndex(0);
                    if(type == 1)
                    {
                        children[0].setFrameIndex(0);
                    }
                    break;
                }
            }
            attributes[13] = 0;
        } else
        {
            // Walking frames are 4 to 7 for up, down, left, right. attributes[13] holds the
            // direction whose walk frame is showing, and it is kept as long as that direction's
            // key bit is still set. For example, walking left and then adding up keeps frame 6.
            if(attributes[13] != 0 && !handleKeysSwitch())
            {
                return;
            }
            switch(attributes[12])
            {
            case 16: // '\020'
                setFrameIndex(7);
                break;

            case 8: // '\b'
                setFrameIndex(6);
                break;

            case 4: // '\004'
                setFrameIndex(5);
                break;

            case 2: // '\002'
                setFrameIndex(4);
                break;
            }
            attributes[13] = attributes[12];
        }
    }

    /**
     * For the player, a blocked axis is undone and slideAlongWall may nudge it around a corner.
     * Other actors undo the whole step and rebound at two thirds of the speed reversed; for
     * example, velX 900 becomes -600.
     */
    private boolean checkTileCollisionDir(int dir)
    {
        boolean collided = false;
        countBlockedCornersStore();
        int count = countBlockedCorners();
        if(type == 1)
        {
            int dx = velX >= 0 ? ((0 + collisionX) + collisionWidth) - lastCol * GameScreen2.cellWidth : ((firstCol + 1) * GameScreen2.cellWidth + 0) - collisionX;
            int dy = velY >= 0 ? ((0 + collisionY) + collisionHeight) - lastRow * GameScreen2.cellHeight : ((firstRow + 1) * GameScreen2.cellHeight + 0) - collisionY;
            if(dir == 1)
            {
                if(count > 0)
                {
                    collided = true;
                    setFixedX(savedXFixed);
                }
            } else
            if(dir == 2)
            {
                if(count > 0)
                {
                    collided = true;
                    setFixedY(savedYFixed);
                }
            }
            if(count > 0)
            {
                slideAlongWall(lastCol * GameScreen2.cellWidth, lastRow * GameScreen2.cellHeight, dx, dy);
            }
        } else
        if(dir == 1)
        {
            if(count > 0)
            {
                collided = true;
                restorePosition();
                velX = -(velX * 2) / 3;
            }
        } else
        if(dir == 2 && count > 0)
        {
            collided = true;
            restorePosition();
            velY = -(velY * 2) / 3;
        }
        return collided;
    }

    private void countBlockedCornersStore()
    {
        // Rows are clamped to mapHeight2 and columns to mapHeight, so a box reaching past the map
        // tests the last cell.
        lastRow = Math.min((collisionY + collisionHeight - 1) / GameScreen2.cellHeight, world.mapHeight2 - 1);
        firstRow = collisionY / GameScreen2.cellHeight;
        firstCol = collisionX / GameScreen2.cellWidth;
        lastCol = Math.min((collisionX + collisionWidth - 1) / GameScreen2.cellWidth, world.mapHeight - 1);
        topLeftFree = world.isPassable(firstRow, firstCol, 1);
        bottomLeftFree = world.isPassable(lastRow, firstCol, 1);
        topRightFree = world.isPassable(firstRow, lastCol, 1);
        bottomRightFree = world.isPassable(lastRow, lastCol, 1);
    }

    /**
     * When a step along one axis is blocked by only one corner, shifts the player up to 1536 (3072
     * under fastWalkCheat) across that axis toward the free corner. For example, moving right with
     * the top-right corner free and the bottom-right blocked shifts up by min(1536, (box bottom -
     * tileY) << 8). The new position also becomes the undo point.
     */
    private void slideAlongWall(int tileX, int tileY, int overlapX, int overlapY)
    {
        GameScreen2.soundEnabledFlag = true;
        savedXFixed = xFixed;
        savedYFixed = yFixed;
        if(overlapX == -1 || overlapY == -1)
            return;
        int tileH = 1536;
        if(GameCanvas.fastWalkCheat)
        {
            tileH = 3072;
        }
        if(velY == 0 && overlapY < collisionHeight)
        {
            if(velX > 0)
            {
                if(topRightFree && !bottomRightFree)
                {
                    int l = Math.min(tileH, ((0 + collisionY) + collisionHeight - tileY) << 8);
                    setFixedY(yFixed - l);
                } else
                if(bottomRightFree && !topRightFree)
                {
                    int k = Math.min(tileH, (tileY - 0 - collisionY) << 8);
                    setFixedY(yFixed + k);
                }
            } else
            if(topLeftFree && !bottomLeftFree)
            {
                int i1 = Math.min(tileH, ((0 + collisionY) + collisionHeight - tileY) << 8);
                setFixedY(yFixed - i1);
            } else
            if(bottomLeftFree && !topLeftFree)
            {
                int j = Math.min(tileH, (tileY - 0 - collisionY) << 8);
                setFixedY(yFixed + j);
            }
        }
        if(velX == 0 && overlapX < collisionWidth)
        {
            if(velY > 0)
            {
                if(bottomLeftFree && !bottomRightFree)
                {
                    int j1 = Math.min(tileH, ((0 + collisionX) + collisionWidth - tileX) << 8);
                    setFixedX(xFixed - j1);
                } else
                if(bottomRightFree && !bottomLeftFree)
                {
                    int i = Math.min(tileH, (tileX - 0 - collisionX) << 8);
                    setFixedX(xFixed + i);
                }
            } else
            if(topLeftFree && !topRightFree)
            {
                int k1 = Math.min(tileH, ((0 + collisionX) + collisionWidth - tileX) << 8);
                setFixedX(xFixed - k1);
            } else
            if(topRightFree && !topLeftFree)
            {
                int l2 = Math.min(tileH, (tileX - 0 - collisionX) << 8);
                setFixedX(xFixed + l2);
            }
        }
    }

    private int countBlockedCorners()
    {
        int i = 0;
        if(!topLeftFree)
        {
            i++;
        }
        if(!topRightFree)
        {
            i++;
        }
        if(!bottomRightFree)
        {
            i++;
        }
        if(!bottomLeftFree)
        {
            i++;
        }
        return i;
    }

    /**
     * Pushes the box back inside the map and returns the edge hit, a y edge overriding an x edge:
     * 8 left, 16 right, 2 top, 4 bottom, 0 none. Non-creatures test the top against the drawn
     * image, so their picture stays on the map.
     */
    private int clampToMap()
    {
        int i = 0;
        System.out.println((new StringBuffer()).append("spriteCollisionX = ").append(collisionX).toString());
        System.out.println((new StringBuffer()).append("spriteCollisionWidth - 2 = ").append(collisionWidth - 2).toString());
        System.out.println((new StringBuffer()).append("gameWorld.mapWidthScaled = ").append(world.mapWidthScaled).toString());
        if(collisionX < 0)
        {
            i = 8;
            setFixedX(((collisionWidth >> 1) - collisionOffsetX + 2) << 8);
        } else
        if(collisionX + collisionWidth - 2 > world.mapWidthScaled)
        {
            i = 16;
            setFixedX((world.flagC - (collisionWidth >> 1) - collisionOffsetX) << 8);
        }
        if(type == 11)
        {
            if(collisionY < 0)
            {
                i = 2;
                setFixedY(((collisionHeight >> 1) - collisionOffsetY + 2) << 8);
            } else
            if(collisionY + collisionHeight > world.counterB)
            {
                i = 4;
                setFixedY((world.flagD - (collisionHeight >> 1) - collisionOffsetY - 2) << 8);
            }
        } else
        {
            if(pixelY + offsetY < 0)
            {
                i = 2;
                setFixedY(-GameCanvas.toUnscaled(offsetY) << 8);
            } else
            if(collisionY + collisionHeight - 2 > world.counterB)
            {
                i = 4;
                setFixedY((world.flagD - (collisionHeight >> 1) - collisionOffsetY - 2) << 8);
            }
        }
        return i;
    }

    /**
     * Handles only the first collidable actor in the list that is in the hit mask and overlaps,
     * and returns it. The parameter is the axis handed to handleCollision.
     */
    private Sprite findInteractor(int type)
    {
        if(!hasFlag(1))
        {
            return null;
        }
        Sprite sprite = world.actorList;
        do
        {
            if(sprite == null)
            {
                break;
            }
            if(sprite != this && 
                sprite.hasFlag(1) && 
                canHit(sprite) && canCollideWith(sprite))
            {
                handleCollision(sprite, type);
                return sprite;
            }
            sprite = sprite.next;
        } while(true);
        return null;
    }

    /**
     * Two actors on the ground collide when their boxes overlap. Otherwise both must be at or
     * below the ground, so an airborne actor never collides.
     */
    private boolean canCollideWith(Sprite sprite)
    {
        if(zFixed == 0 && sprite.zFixed == 0)
        {
            return overlapsRect(sprite);
        }
        if(overlapsRect(sprite) && zFixed <= 0 && sprite.zFixed <= 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    private boolean overlapsRect(Sprite sprite)
    {
        if((sprite.collisionY + sprite.collisionHeight) >= collisionY && sprite.collisionY <= collisionY + collisionHeight && (sprite.collisionX + sprite.collisionWidth) >= collisionX && sprite.collisionX <= collisionX + collisionWidth)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void takeDamage(int amount)
    {
        // The player ignores damage while a dialogue is open. needsRedraw2 is raised when the
        // thousands change, for example 5200 to 4900. At zero or less, startGame runs unless world
        // flag (0, 2) is set.
        if(type == 1)
        {
            if(world.dialogOpen)
            {
                return;
            }
            int originalBudget = world.budget;
            world.budget -= amount;
            if(originalBudget / 1000 != world.budget / 1000)
            {
                GameScreen2.needsRedraw2 = true;
            }
            if(world.budget <= 0)
            {
                if(!world.hasFlagSet(0, 2))
                {
                    world.startGame();
                    return;
                }
            }
        } else
        if(type == 11)
        {
            // A creature at zero hit points is stunned: its motion and path stop, it takes the
            // stunned frame or sprite, its animation freezes, mode 4 is set and its species is
            // recorded as used and achieved.
            attributes[26] -= amount;
            if(attributes[26] <= 0)
            {
                resetMotion();
                path = null;
                if(attributes[29] == 1 || attributes[29] == 0)
                {
                    setFrameIndex(8);
                } else
                if(attributes[29] == 2)
                {
                    setSpriteType(GameScreen2.configBytes[34]);
                }
                active = false;
                attributes[25] = 4;
                world.recordUse(attributes[28]);
                world.achievementsDone[attributes[28]] = true;
                if(this == world.activeCell)
                {
                    world.setTask(null);
                }
            }
            setAnimation(Math.min(attributes[26] - 1, 2));
        }
    }

    /**
     * False while the direction in attributes[13] is still among the held bits, so the walk frame
     * is kept.
     */
    private boolean handleKeysSwitch()
    {
        switch(attributes[13])
        {
        case 4: // '\004'
            if((attributes[11] & 4) != 0)
            {
                return false;
            }
            if((attributes[11] & 4) != 0 && (attributes[11] & 8) != 0)
            {
                return false;
            }
            if((attributes[11] & 4) != 0 && (attributes[11] & 0x10) != 0)
            {
                return false;
            }
            break;

        case 8: // '\b'
            if((attributes[11] & 8) != 0)
            {
                return false;
            }
            if((attributes[11] & 8) != 0 && (attributes[11] & 2) != 0)
            {
                return false;
            }
            if((attributes[11] & 8) != 0 && (attributes[11] & 4) != 0)
            {
                return false;
            }
            break;

        case 16: // '\020'
            if((attributes[11] & 0x10) != 0)
            {
                return false;
            }
            if((attributes[11] & 0x10) != 0 && (attributes[11] & 2) != 0)
            {
                return false;
            }
            if((attributes[11] & 0x10) != 0 && (attributes[11] & 4) != 0)
            {
                return false;
            }
            break;

        case 2: // '\002'
            if((attributes[11] & 2) != 0)
            {
                return false;
            }
            if((attributes[11] & 2) != 0 && (attributes[11] & 8) != 0)
            {
                return false;
            }
            if((attributes[11] & 2) != 0 && (attributes[11] & 0x10) != 0)
            {
                return false;
            }
            break;
        }
        return true;
    }

    public final void processEvents()
    {
        while(hasEvents()) 
        {
            Payload payload = popEvent();
            handleEvent(payload);
        }
    }

    public final void handleEvent(Payload payload)
    {
        switch(payload.kind)
        {
        case 1: // '\001'
            // The NPC given the interaction closes the dialogue flag and refreshes its indicator.
            if(this == payload.stateB && type == 2)
            {
                world.dialogOpen = false;
                findNextTarget();
                return;
            }
            break;

        case 14: // '\016'
            // A nonzero intValues[6] enters from a map edge: 8 places the actor at the right edge,
            // 16 at the left, 4 at the top by its image and 2 at the bottom. The other coordinate
            // comes from intValues, or from the map centre when it is -1.
            if (payload.intValues[6] != 0)
            {
                int x = payload.intValues[1] == -1 ? world.flagC >> 1 : payload.intValues[1];
                int y = payload.intValues[2] == -1 ? world.flagD >> 1 : payload.intValues[2];
                if (payload.intValues[6] == 8) {
                    x = (world.flagC - (collisionWidth >> 1) - 2) << 8;
                } else if (payload.intValues[6] == 16) {
                    x = ((collisionWidth >> 1) + 2) << 8;
                } else if (payload.intValues[6] == 4) {
                    y = (-GameCanvas.toUnscaled(offsetY) + 2) << 8;
                } else if (payload.intValues[6] == 2) {
                    y = (world.flagD - (collisionHeight >> 1) - 2) << 8;
                }
                setFixedX(x);
                setFixedY(y);
                setAnimationDirection(payload.intValues[6]);
                world.addEvent(new Payload(15));
                return;
            }
            int x = payload.intValues[1];
            int y = payload.intValues[2];
            // boolValues[0] makes the target relative to the current position.
            if (payload.boolValues[0]) {
                x += xFixed;
                y += yFixed;
            }
            // With a level loaded and boolValues[1] clear, the actor walks there by path, and
            // flags[2] makes the path's end post event 15.
            if(world.currentLevel != -1 && !payload.boolValues[1])
            {
                flags[2] = true;
                moveToTile((y >> 8) / 24, (x >> 8) / 24, payload.intValues[5]);
                break;
            }
            // An NPC placed on the current level (-2 also means current) is inserted if missing.
            // One that is present and moved to another level is removed. attributes[15] records
            // the level.
            if(type == 2)
            {
                int level = payload.intValues[3];
                if(level == -2)
                {
                    level = world.currentLevel;
                }
                if(level == world.currentLevel && !world.isState(attributes[14]))
                {
                    world.queueForInsert(this);
                } else
                if(world.isState(attributes[14]) && level != attributes[15])
                {
                    destroy();
                }
                attributes[15] = level;
            }
            setFixedX(x);
            setFixedY(y);
            setAnimationDirection(payload.intValues[5]);
            world.addEvent(new Payload(15));
            return;
        }
    }

    private void setAnimationDirection(int i)
    {
        if(hasFlag(32))
        {
            attributes[12] = i;
        }
        updateDirectionFrame();
    }

    private void setPathTo(int targetRow, int targetCol)
    {
        path = findPath((short)getRow(), (short)getColumn(), targetRow, targetCol);
    }

    /**
     * Best-first search on the 4-connected grid. Each node is 8 shorts: row, col, closed, own
     * index, parent index, cost so far, Manhattan distance to the goal, and their sum. The next
     * node is the unclosed one with the smallest distance to the goal. The goal counts as reached
     * before its passability is checked.
     */
    private short[] findPath(short startRow, short startCol, int goalRow, int goalCol)
    {
        if(startRow == goalRow && startCol == goalCol)
        {
            // Start equal to goal yields that single pair. Any other result runs from the first
            // step to the goal, leaving the start out; for example, (2,2) to (2,4) via (2,3) gives
            // (2,3), (2,4).
            return (new short[] {
                startRow, startCol
            });
        }
        long startTime = System.currentTimeMillis();
        try
        {
            short open[] = new short[0];
            short row = startRow;
            short col = startCol;
            short current[] = {
                startRow, startCol, 0, 0, 0, 0, 0, 0
            };
            short nodeData[] = open;
            open = GameCanvas.concatShorts(nodeData, current);
            do
            {
                // enemies give up on a search that takes too long
                if(type == 11 && System.currentTimeMillis() - startTime > 40L)
                {
                    return null;
                }
                current[2] = 1;
                open[(current[3] << 3) + 2] = 1;
                for(int r = -1; r <= 1; r++)
                {
                    for(int c = -1; c <= 1; c++)
                    {
                        if(Math.abs(r) + Math.abs(c) == 2)
                            continue;
                        int nr = current[0] + r;
                        int nc = current[1] + c;
                        if(nr == goalRow && nc == goalCol)
                        {
                            Vector path = new Vector();
                            path.addElement((new int[] {
                                nr, nc
                            }));
                            while(current[0] != row || current[1] != col)
                            {
                                path.addElement((new int[] {
                                    current[0], current[1]
                                }));
                                current = GameCanvas.copyShortRange(open, current[4] * 8, (current[4] * 8) + 8);
                            }
                            short result[] = new short[path.size() << 1];
                            int i = path.size() - 1;
                            for(int k = 0; i >= 0; k += 2)
                            {
                                int data[] = (int[])path.elementAt(i);
                                result[k] = (short)data[0];
                                result[k + 1] = (short)data[1];
                                i--;
                            }

                            return result;
                        }
                        if(nr < 0 || nr >= world.mapHeight2 || nc < 0 || nc >= world.mapHeight || containsPathNode(open, nr, nc, 1) || !world.isPassable(nr, nc, 1))
                        {
                            continue;
                        }
                        int newGCost = current[5] + 1;
                        int newHCost = Math.abs(nr - goalRow) + Math.abs(nc - goalCol);
                        int newFCost = newGCost + newHCost;
                        if(!containsPathNode(open, nr, nc, 0))
                        {
                            nodeData = open;
                            open = GameCanvas.concatShorts(nodeData, new short[] {
                                (short)nr, (short)nc, 0, (short)(open.length >> 3), current[3], (short)newGCost, (short)newHCost, (short)newFCost
                            });
                        }
                    }

                }

                // When no unclosed node is left, current stays null, the next access throws, and
                // the catch returns null. Creatures also return null once the search passes 40 ms.
                current = null;
                for(int i = 0; i < open.length; i += 8)
                {
                    short node[] = GameCanvas.copyShortRange(open, i, i + 8);
                    if((current == null || node[6] < current[6]) && !containsPathNode(open, node[0], node[1], 1))
                    {
                        current = node;
                    }
                }

            } while(true);
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * True when a node at (row, col) has closed flag i: 0 open, 1 closed.
     */
    private static boolean containsPathNode(short nodeData[], int row, int col, int i)
    {
        int l = 0;
        do
        {
            if(l >= nodeData.length)
            {
                break;
            }
            short node[] = GameCanvas.copyShortRange(nodeData, l, l + 8);
            if(node[0] == row && node[1] == col && node[2] == i)
            {
                return true;
            }
            l += 8;
        } while(true);
        return false;
    }

    public final boolean isOnScreen()
    {
        // A type 12 actor without flags[0] also counts as on screen while its companion is.
        if(type == 12 && !flags[0])
        {
            boolean flag = false;
            if((flag = isInViewport(pixelX + offsetX, pixelY + offsetY, width, height)) || companions[0].isOnScreen())
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return isInViewport(pixelX + offsetX, pixelY + offsetY, width, height);
        }
    }

    /**
     * Inclusive overlap with the scrolled view, extended below by panelTop.
     */
    private static boolean isInViewport(int worldX, int worldY, int width, int height)
    {
        int l = world.scrollX;
        int i1 = world.scrollX + world.viewHeight;
        int j1 = world.scrollY;
        int k1 = world.scrollY + world.viewHeightTiles + world.panelTop;
        if(worldX <= i1 && worldX + width >= l && worldY <= k1 && worldY + height >= j1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private int getWorldX()
    {
        return pixelX + offsetX;
    }

    private int getWorldY()
    {
        return (pixelY + offsetY) - (zFixed >> 8);
    }

    /**
     * x and y are the camera shift added to the pixel position. Flag 8 drops the shift, so the
     * actor is drawn at its raw pixel position.
     */
    public final void paint(Graphics g, int x, int y)
    {
        if(!visible || !drawable)
        {
            return;
        }
        if(hasFlag(8))
        {
            x = 0;
            y = 0;
        }
        int renderX = x + offsetX;
        int renderY = ((y - (GameCanvas.toScaled(zFixed) >> 8)) + offsetY);
        // The shadow is an odd width of at least 3, shrinking with height; for example, width 16
        // at height 5 units gives 11.
        if(hasFlag(128))
        {
            int i = Math.max(3, width - (zFixed >> 8));
            if(i % 2 == 0)
            {
                i--;
            }
            g.setColor(0);
            g.fillArc((pixelX - (i >> 1)) + x, (pixelY - (i >> 2)) + y, i, i >> 1, 0, 360);
        }
        switch(type)
        {
        default:
            break;

        case 19: // '\023'
            renderX += GameCanvas.toScaled(attributes[0]) >> 8;
            break;

        case 20: // '\024'
            renderX += GameCanvas.toScaled(attributes[0]) >> 8;
            if(attributes[2] < 0)
            {
                break;
            }
            int startX = pixelX + renderX + GameScreen2.overlayOffsets[0][0];
            int startY = pixelY + renderY + GameScreen2.overlayOffsets[0][1];
            drawRaw(g, attributes[2], attributes[3], startX + GameScreen2.overlayOffsets[0][2], startY + GameScreen2.overlayOffsets[0][3]);
            drawRaw(g, attributes[2], attributes[3], startX + GameScreen2.overlayOffsets[0][4], startY + GameScreen2.overlayOffsets[0][5]);
            break;

        // A type 18 object runs one extra update here before drawing lines between its three trail
        // points.
        case 18: // '\022'
        {
            for(int j = 0; j < 1; j++)
            {
                update();
            }
            int tx = GameCanvas.toScaled(attributes[0]) >> 8;
            int ty = GameCanvas.toScaled(attributes[1]) >> 8;
            int tz = y - (GameCanvas.toScaled(attributes[2]) >> 8);
            g.setColor(0x83713b);
            g.drawLine(pixelX + renderX, pixelY + renderY, tx + renderX, ty + tz);
            int mz = y - (GameCanvas.toScaled(attributes[5]) >> 8);
            int mx = GameCanvas.toScaled(attributes[3]) >> 8;
            int my = GameCanvas.toScaled(attributes[4]) >> 8;
            g.setColor(0xb4b4b4);
            g.drawLine(pixelX + renderX, pixelY + renderY, mx + renderX, my + mz);
            int ez = y - (GameCanvas.toScaled(attributes[8]) >> 8);
            int ex = GameCanvas.toScaled(attributes[6]) >> 8;
            int ey = GameCanvas.toScaled(attributes[7]) >> 8;
            g.setColor(0xff0000);
            g.drawLine(tx + renderX, ty + tz, ex + renderX, ey + ez);
            break;
        }
        }
        // A sunk actor is drawn lower by bounceHeight and clipped at its waterline; the clip is
        // restored after the decorations below.
        if(hasFlag(512) && bounceHeight > 0)
        {
            renderY += bounceHeight;
            world.saveClip(g, 0, 0, 128, ((pixelY + height) + renderY) - bounceHeight + (zFixed >> 8));
        }
        if(spriteId >= 0)
        {
            drawSprite(g, renderX, renderY);
        }
        switch(type)
        {
        case 1: // '\001'
            // The player's held item is drawn only while standing and outside frames 9 to 12,
            // shifted per facing in states 2 and 3. In state 3 an extra image shows for 200 after
            // the last action.
            if(attributes[11] == 0 && frameIndex != 10 && frameIndex != 11 && frameIndex != 9 && frameIndex != 12)
            {
                if(world.baseSprite.spriteId != GameScreen2.configBytes[9] && ((world.lastIndex != 2 && world.currentState == -1) || (world.lastIndex != 2 && world.currentState >= 0 && GameScreen2.stateFlags[world.currentState][0] == 1)))
                {
                    int i1 = 0;
                    if(world.currentState == 2)
                    {
                        if(attributes[12] == 8)
                        {
                            i1 += GameScreen.keyMapA[0];
                        } else
                        if(attributes[12] == 16)
                        {
                            i1 += GameScreen.keyMapA[1];
                        }
                    } else
                    if(world.currentState == 3)
                    {
                        if(attributes[12] == 8)
                        {
                            i1 += GameScreen.keyMapB[0];
                        } else
                        if(attributes[12] == 16)
                        {
                            i1 += GameScreen.keyMapB[1];
                        }
                        if(world.baseYear - world.lastActionTime < 200)
                        {
                            if(attributes[12] == 8)
                            {
                                GameScreen2.actorSprites[0].draw(g, (pixelX + GameScreen.keyMapC[0]) + renderX, pixelY + 14 + renderY);
                            } else
                            if(attributes[12] == 16)
                            {
                                GameScreen2.actorSprites[1].draw(g, (pixelX + GameScreen.keyMapC[1]) + renderX, pixelY + 14 + renderY);
                            }
                        }
                    }
                    children[0].paint(g, i1 + renderX, 0 - children[0].height + 15 + renderY);
                }
                // In mode 0 with lastIndex 1 and state 0, a line in the player's facing is drawn
                // from the noBytes offsets.
                if(world.gameMode == 0 && world.lastIndex == 1 && world.currentState == 0)
                {
                    int i3 = directionToIndex(attributes[12]);
                    int k3 = 0 + GameScreen.noBytes[(i3 << 2) + 1];
                    g.setColor(0x727040);
                    g.drawLine(pixelX + GameScreen.noBytes[i3 << 2] + renderX, pixelY + GameScreen.noBytes[(i3 << 2) + 1] + renderY, pixelX + GameScreen.noBytes[i3 << 2] + GameScreen.noBytes[(i3 << 2) + 2] + renderX, pixelY + GameScreen.noBytes[(i3 << 2) + 1] - k3 + renderY);
                }
            }
            break;

        case 2: // '\002'
            if(flags[1] && (this != world.activeCell || !world.needsRedraw || (world.hasFlagSet(0, 1) && world.currentState == 6)))
            {
                if(attributes[14] == 3 && spriteId == GameScreen2.configBytes[13])
                {
                    children[0].paint(g, -(children[0].width >> 1) + x, -children[0].height + renderY);
                } else
                {
                    children[0].paint(g, width + renderX, renderY);
                }
            }
            break;

        case 3: // '\003'
            // Draws frame 1 beside the body and then returns to frame 0, so the stored frame is
            // unchanged after paint.
            setFrameIndex(1);
            drawSprite(g, (width >> 1) - 1 + renderX, renderY);
            setFrameIndex(0);
            if(flags[0])
            {
                GameScreen2.markerImage.draw(g, (pixelX - (GameScreen2.markerImage.width >> 1)) + x, pixelY + GameCanvas.toScaled(24) + renderY);
            }
            break;

        case 4: // '\004'
            setFrameIndex(1);
            drawSprite(g, (width >> 1) + renderX, renderY);
            setFrameIndex(0);
            break;

        case 11: // '\013'
            if(attributes[25] != 4 && children[0].frameIndex != -1 && flags[1])
            {
                children[0].paint(g, -(children[0].width >> 1) + x, -(children[0].height >> 1) + y);
            }
            break;

        case 12: // '\f'
            if(companions[0].drawable && companions[0].visible)
            {
                SpriteImage baseImage;
                SpriteImage topImage;
                if(attributes[5] == 0)
                {
                    baseImage = GameScreen2.sceneMid;
                    topImage = GameScreen2.sceneLeft;
                } else
                {
                    baseImage = GameScreen2.sceneRight;
                    topImage = GameScreen2.sceneUp;
                }
                baseImage.draw(g, pixelX + GameScreen2.baseOffsets[0][0] + x, pixelY + GameScreen2.baseOffsets[0][1] + y);
                topImage.draw(g, pixelX + GameScreen2.baseOffsets[0][2] + (GameCanvas.toScaled(attributes[0]) >> 8) + x, pixelY + GameScreen2.baseOffsets[0][3] + y);
            }
            break;

        case 13: // '\r'
            // The fishing line runs from the player's hand to the bobber, and its colour follows
            // alertLevel over the bite's limit. For example, half the limit with a 4-colour
            // palette picks index 2.
            if(world.fishingStage == 4 && world.fishingSubStage == 1)
            {
                break;
            }
            int dir = directionToIndex(world.baseSprite.attributes[12]);
            int dist = 0 + GameScreen.noBytes[(dir << 2) + 1];
            int endX = world.baseSprite.getWorldX() + GameScreen.noBytes[dir << 2] + GameScreen.noBytes[(dir << 2) + 2];
            int endY = world.baseSprite.getWorldY() + GameScreen.noBytes[(dir << 2) + 1] - dist + world.baseSprite.bounceHeight;
            int progress = (100 * world.alertLevel) / GameScreen2.alertLimits[world.biteIndex];
            int colorIndex = Math.min(GameScreen2.colorPalette.length - 1, (progress * GameScreen2.colorPalette.length) / 100);
            g.setColor(GameScreen2.colorPalette[colorIndex]);
            g.drawLine(endX + x, endY + y, pixelX + x, pixelY + GameScreen.cellCodes[GameMidlet.getCellImage(spriteId, renderFrame)] + renderY);
            break;

        default:
            break;
        }
        if(hasFlag(512) && bounceHeight > 0)
        {
            world.restoreClip(g);
        }
    }

    /**
     * Removal is queued, so an actor destroyed during update still finishes that update.
     */
    public final void destroy()
    {
        world.queueForRemoval(this);
    }

    /**
     * A bare sprite with no type arrays and zero offsets, used for children, which setFixedX and
     * setFixedY keep at the parent's pixel position.
     */
    public static Sprite createSprite(int i)
    {
        Sprite sprite = new Sprite();
        sprite.spriteId = i;
        sprite.width = GameMidlet.getSpriteWidth(i);
        sprite.height = GameMidlet.getSpriteHeight(i);
        return sprite;
    }

    /**
     * Restarts the packed frame from the chosen animation, so setting the same index again also
     * restarts it.
     */
    public final void setFrameIndex(int i)
    {
        frameIndex = i;
        renderFrame = GameMidlet.packFlags(i);
    }

    private int getSpriteRange()
    {
        return GameMidlet.getSpriteFrameCount(spriteId);
    }

    private void applyFrameOffset(int i)
    {
        renderFrame = GameMidlet.setCellOffset(renderFrame, i);
    }

    private void advanceAnimation()
    {
        if(spriteId >= 0)
        {
            renderFrame = GameMidlet.advanceCell(spriteId, renderFrame, animSpeed);
        }
    }

    private void drawSprite(Graphics g, int x, int y)
    {
        if(spriteId >= 0)
        {
            // The image is drawn at the pixel position plus the shift and offsets passed in.
            GameMidlet.drawCell(g, spriteId, renderFrame, pixelX + x, pixelY + y);
        }
    }

    public static void drawRaw(Graphics g, int flag, int type, int x, int y)
    {
        GameMidlet.drawCell(g, flag, type, x, y);
    }

    static 
    {
        defaultStyle = GameMidlet.packFlags(0);
    }
}
