/*
 * One actor of the game session: the player, the three slot NPCs, pickups, creatures, the fishing
 * bobber and fish, thrown objects, particles and placed objects. Positions are 8-bit fixed point
 * in world units (24 per tile); px and py are the device pixel position the camera and paint use.
 * Renderer is the world: it steps every awake actor once per frame, paints them along the chain
 * sortActors builds, and passes task events to the slot actors through queue and triggerSlot.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    /**
     * The running session. Renderer sets it before any factory runs, and resetAll clears it.
     */
    public static Renderer world;
    /**
     * Per actor type tables read from arrays.bin: default frame set, hit radius in pixels, speed
     * in pixels per step, starting animation, paint layer (kind) and starting flag bits.
     */
    public static byte[] typeInfo;
    public static byte[] typeSize;
    public static byte[] typeSpeed;
    public static byte[] typeFrames;
    public static byte[] typeOffset;
    public static byte[] typeFlags;
    /**
     * Read by Renderer.flushRemoveQueue: 2 only puts removed actors to sleep.
     */
    public static int removeMode;
    /**
     * Frame sets of the slot NPCs 0, 1 and 2.
     */
    public static final byte[] npcSets = {0, 1, 16};
    public int x;
    public int y;
    public int px;
    public int py;
    public int offX;
    public int offY;
    /**
     * Height above the ground in fixed point, its velocity dz and the gravity az. dx and dy are
     * the ground velocity of a thrown or falling actor.
     */
    public int vy;
    public int dx;
    public int dy;
    public int dz;
    public int az;
    public int type;
    public int kind;
    /**
     * Current animation index in the frame set.
     */
    public int state;
    public int expire = -1;
    public boolean visible = true;
    public boolean used;
    public boolean awake = true;
    public boolean sortable = true;
    public Sprite head;
    public Sprite next;
    public Sprite prev;
    public Sprite[] children;
    public Sprite[] subs;
    /**
     * Per type values: [0] item of a pickup, tile of a tile target, goal x of a bobber or fish;
     * [1] [2] row and column of a tile target, goal of a walker, [1] goal y of a bobber or fish;
     * [9] facing 2 up, 4 down, 8 left, 16 right; [11] [12] the player's cached facing cell; [14]
     * slot and [15] level of a slot NPC; [22] mode (4 stunned), [23] wander timer, [25] species
     * and [26] gift row of a creature.
     */
    public int[] slots = new int[27];
    /**
     * Bit 1 solid, 64 air drag, 128 shadow while above the ground.
     */
    public int flags;
    public int frameSet = -1;
    public int frame;
    public int frameTime;
    public boolean moving;
    public boolean walking;
    public DataBlock pending;

    private Sprite() {
    }

    public Sprite(final int type, final int x, final int y) {
        this.type = type;
        this.flags = Sprite.typeFlags[type];
        this.kind = Sprite.typeOffset[type];
        if (Sprite.typeInfo[type] >= 0) {
            this.setFrame(Renderer.animIds[Sprite.typeInfo[type]]);
        }
        this.setAnim(Sprite.typeFrames[type]);
        this.setX(x);
        this.setY(y);
    }

    public static final Sprite makePlayer() {
        final Sprite sprite = new Sprite(1, 64512, 64512);
        sprite.children = new Sprite[] { Sprite.makeSprite(Renderer.animIds[12]) };
        sprite.slots[11] = -1;
        sprite.slots[12] = -1;
        sprite.setDirection(4);
        return sprite;
    }

    /**
     * A slot NPC lives on no level until a script places it. Its child shows the indicator that
     * findTarget picks.
     */
    public static final Sprite init(final int slot) {
        final Sprite sprite = new Sprite(2, 0, 0);
        sprite.setFrame(Renderer.animIds[Sprite.npcSets[slot]]);
        sprite.slots[14] = slot;
        sprite.slots[15] = -1;
        sprite.children = new Sprite[] { Sprite.makeSprite(Renderer.animIds[13]) };
        sprite.setDirection(4);
        return sprite;
    }

    /**
     * A bare actor drawn from its top-left corner, with no type tables.
     */
    public static final Sprite makeSprite(final byte frameSet) {
        final Sprite sprite = new Sprite();
        sprite.setFrame(frameSet);
        sprite.offX = 0;
        sprite.offY = 0;
        return sprite;
    }

    public static final Sprite makePickup(final int item, final int x, final int y) {
        final Sprite sprite = new Sprite(14, x, y);
        sprite.slots[0] = item;
        sprite.setAnim(item < sprite.animCount() ? item : 0);
        return sprite;
    }

    /**
     * A scattered fish item comes alive as a wandering creature of that species; anything else is
     * a pickup.
     */
    public static final Sprite makeBonus(final int x, final int y, final int item) {
        if (!GameCanvas2.containsByte(item, Sprite.world.fishItemIds)) {
            return Sprite.makePickup(item, x, y);
        }
        final Sprite sprite = new Sprite(5, x, y);
        sprite.slots[25] = GameCanvas2.reverseLookupByte(Sprite.world.fishItemMap, item);
        sprite.slots[26] = 0;
        sprite.expire = Sprite.world.gameTime + 120000;
        return sprite;
    }

    /**
     * A particle thrown up with velocity (vx, vy, vz) that falls with gravity accel * 16 and goes
     * away when it lands.
     */
    public static final Sprite makeParticle(final int type, final byte frameSet, final int x, final int y, final int vx, final int vy, final int vz, final int accel) {
        final Sprite sprite = new Sprite(type, x, y);
        sprite.setFrame(frameSet);
        sprite.setAnim(0);
        sprite.dx = vx;
        sprite.dy = vy;
        sprite.dz = vz;
        sprite.az = -(accel << 4);
        return sprite;
    }

    public static final Sprite makeSplash(final int x, final int y) {
        return new Sprite(6, x, y);
    }

    /**
     * The fish swims unseen under the water until it is landed.
     */
    public static final Sprite makeFish(final int x, final int y) {
        final Sprite sprite = new Sprite(8, x, y);
        sprite.visible = false;
        sprite.slots[0] = x;
        sprite.slots[1] = y;
        return sprite;
    }

    public static final Sprite makeThrown(final int x, final int y, final int z, final int vx, final int vy, final int vz) {
        final Sprite sprite = new Sprite(12, x, y);
        sprite.vy = z;
        sprite.dx = vx;
        sprite.dy = vy;
        sprite.dz = vz;
        return sprite;
    }

    /**
     * A placed object; subs[0] is its top part, drawn one layer higher so walkers pass behind it.
     */
    public static final Sprite makePlacedObject(final int type, final int anim, final int x, final int y) {
        final Sprite sprite = new Sprite(type, x, y);
        if (anim >= 0) {
            sprite.setAnim(anim);
        }
        final Sprite top = new Sprite(type, x, y);
        top.setAnim(1);
        top.kind = sprite.kind + 1;
        top.flags &= ~1;
        sprite.subs = new Sprite[] { top };
        return sprite;
    }

    /**
     * Items announced with a banner instead of the floating text: tools, fish and the quest
     * object 30.
     */
    public static final boolean isBannerItem(final int item) {
        return item == 30 || GameCanvas2.containsByte(item, Sprite.world.toolIds) || GameCanvas2.containsByte(item, Sprite.world.fishItemIds);
    }

    public static final int angleOf(final int dir) {
        switch (dir) {
            case 2:
                return 90;
            case 8:
                return 180;
            case 16:
                return 0;
            default:
                return 270;
        }
    }

    /**
     * Facing 2, 4, 8, 16 as 0 up, 1 down, 2 left, 3 right.
     */
    public static final int dirIndex(final int dir) {
        switch (dir) {
            case 2:
                return 0;
            case 8:
                return 2;
            case 16:
                return 3;
            default:
                return 1;
        }
    }

    public final void setX(final int x) {
        this.x = x;
        this.px = GameCanvas2.toDevice(x >> 8);
    }

    public final void setY(final int y) {
        this.y = y;
        this.py = GameCanvas2.toDevice(y >> 8);
    }

    /**
     * Changing the frame set restarts animation 0 and centres the sprite on its position, so an
     * actor on a tile's centre covers that tile.
     */
    public final void setFrame(final byte frameSet) {
        this.frameSet = frameSet;
        this.state = 0;
        this.frame = 0;
        this.frameTime = 0;
        final Sprite2 image = this.image();
        if (image != null) {
            this.offX = -(image.width >> 1);
            this.offY = -(image.height >> 1);
        }
    }

    /**
     * Setting the running animation again keeps its frame.
     */
    public final void setAnim(final int anim) {
        if (anim != this.state) {
            this.state = anim;
            this.frame = 0;
            this.frameTime = 0;
        }
    }

    /**
     * Characters stand or walk toward their facing: animations 0..3 stand, 4..7 walk.
     */
    public final void updateFrame() {
        if (this.type == 1 || this.type == 2) {
            this.setAnim(Sprite.dirIndex(this.slots[9]) + (this.moving ? 4 : 0));
        }
    }

    public final void setDirection(final int dir) {
        this.slots[9] = dir;
        this.updateFrame();
    }

    public final void reset() {
        this.dx = 0;
        this.dy = 0;
        this.moving = false;
        this.walking = false;
        this.updateFrame();
    }

    public final void addFlag(final int flag) {
        this.flags |= flag;
    }

    public final void applyDrag() {
        this.addFlag(64);
        this.az = -128;
    }

    public final void remove() {
        Sprite.world.removeActor(this);
    }

    /**
     * Only actors with something to draw join the paint chain.
     */
    public final boolean isDrawable() {
        return !this.used && this.frameSet >= 0;
    }

    public final boolean isCollectable() {
        return this.type == 14 && !this.used && this.slots[0] != 30;
    }

    public final void step() {
        switch (this.type) {
            case 1:
                this.stepPlayer();
                break;
            case 2:
                this.stepWalker();
                break;
            case 5:
                this.stepCreature();
                break;
            case 7:
                this.stepBobber();
                break;
            case 8:
                this.stepFish();
                break;
            case 4:
            case 12:
                this.stepThrown();
                break;
            default:
                break;
        }
        // A splash plays its animation once.
        if (this.animate() && this.type == 6) {
            this.remove();
        }
    }

    /**
     * Advances the animation; true when it has just wrapped to its first frame.
     */
    private final boolean animate() {
        final byte[] offsets = this.frameOffsets();
        if (offsets == null || offsets.length == 0) {
            return false;
        }
        if (++this.frameTime < Sprite.world.frameDurations[this.frameSet][this.state][this.frame]) {
            return false;
        }
        this.frameTime = 0;
        if (++this.frame < offsets.length) {
            return false;
        }
        this.frame = 0;
        return true;
    }

    private final int animCount() {
        final byte[] ids = Sprite.world.frameSpriteIds[this.frameSet];
        return ids == null ? 0 : ids.length;
    }

    private final byte[] frameOffsets() {
        if (this.frameSet < 0 || Sprite.world.frameOffsets[this.frameSet] == null || this.state < 0 || this.state >= Sprite.world.frameOffsets[this.frameSet].length) {
            return null;
        }
        return Sprite.world.frameOffsets[this.frameSet][this.state];
    }

    /**
     * The sprite image of the current frame, or the set's first sprite when it has no
     * animations.
     */
    private final Sprite2 image() {
        if (this.frameSet < 0 || Sprite.world.frameSprites[this.frameSet] == null || Sprite.world.frameSprites[this.frameSet].length == 0) {
            return null;
        }
        final byte[] offsets = this.frameOffsets();
        int index = 0;
        if (offsets != null && this.frame < offsets.length) {
            index = Sprite.world.frameSpriteIds[this.frameSet][this.state] + offsets[this.frame];
        }
        final Sprite2[] sprites = Sprite.world.frameSprites[this.frameSet];
        return sprites[Math.max(0, Math.min(index, sprites.length - 1))];
    }

    public final void paint(final Graphics graphics, final int shiftX, final int shiftY) {
        if (!this.visible) {
            return;
        }
        final int screenX = this.px + shiftX;
        final int screenY = this.py + shiftY;
        final int height = GameCanvas2.toDevice(this.vy >> 8);
        if ((this.flags & 128) != 0 && height > 0) {
            graphics.setColor(0);
            graphics.fillArc(screenX - 3, screenY - 1, 6, 3, 0, 360);
        }
        if (this.type == 7 && Sprite.world.bobber == this) {
            // The fishing line runs from the player's hand, reddening as the fish struggles.
            graphics.setColor(Renderer.colorRamp[Math.min(Sprite.world.struggleCount, Renderer.colorRamp.length - 1)]);
            graphics.drawLine(Sprite.world.player.px + shiftX, Sprite.world.player.py + shiftY - 4, screenX, screenY - height);
        }
        final Sprite2 image = this.image();
        if (image != null) {
            image.drawTinted(graphics, screenX + this.offX, screenY + this.offY - height, (this.state >= 0 && this.state < this.animCount()) ? Sprite.world.frameFlags[this.frameSet][this.state] : 0);
        }
        // The indicator floats above the head; animation 0 is no indicator.
        if (this.children != null && this.children[0] != null && this.children[0].state != 0) {
            final Sprite2 indicator = this.children[0].image();
            this.children[0].paint(graphics, screenX - (indicator == null ? 0 : indicator.width >> 1), screenY + this.offY - (indicator == null ? 0 : indicator.height) - 1);
        }
        // The player outlines the tile it faces when that tile can be worked.
        if (this.type == 1 && Sprite.world.hoverActor != null && Sprite.world.hoverActor.type == 3) {
            Renderer.imgTileSel.draw(graphics, Sprite.world.hoverActor.slots[2] * Renderer.TILE_W + shiftX, Sprite.world.hoverActor.slots[1] * Renderer.TILE_H + shiftY);
        }
    }

    /**
     * True when a body of this type fits at (newX, newY): no corner of its box on a tile with
     * walk flag 2, and no solid actor newly overlapped.
     */
    private final boolean canStand(final int newX, final int newY) {
        final int radius = Sprite.typeSize[this.type];
        final int pixelX = newX >> 8;
        final int pixelY = newY >> 8;
        for (int i = 0; i < 4; ++i) {
            final int cornerX = pixelX + ((i & 1) == 0 ? -radius : radius - 1);
            final int cornerY = pixelY + ((i & 2) == 0 ? -(radius >> 1) : radius >> 1);
            if (Sprite.world.hasTileFlag(cornerY / 24, cornerX / 24, 2)) {
                return false;
            }
        }
        for (Sprite other = Sprite.world.actorHead; other != null; other = other.next) {
            if (other != this && (other.flags & 1) != 0 && other.awake) {
                final int reach = radius + Sprite.typeSize[other.type] << 8;
                if (Math.abs(other.x - newX) < reach && Math.abs(other.y - newY) < reach && (Math.abs(other.x - this.x) >= reach || Math.abs(other.y - this.y) >= reach)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True inside the 20 x 20 tile map.
     */
    private static final boolean onMap(final int x, final int y) {
        return x >= 0 && y >= 0 && x < 122880 && y < 122880;
    }

    /**
     * Moves one step of this type's speed toward facing dir. The player leaving the map asks
     * for the neighbouring level; other actors stop at the edge. False when blocked.
     */
    private final boolean move(final int dir) {
        final int speed = Sprite.typeSpeed[this.type] << 8;
        final int newX = this.x + (dir == 8 ? -speed : dir == 16 ? speed : 0);
        final int newY = this.y + (dir == 2 ? -speed : dir == 4 ? speed : 0);
        if (!Sprite.onMap(newX, newY)) {
            if (this.type == 1) {
                final int level = Sprite.world.neighborLevel(Sprite.world.level, dir);
                if (level >= 0) {
                    this.changeLevel(level, dir);
                }
            }
            return false;
        }
        if (!this.canStand(newX, newY)) {
            return false;
        }
        this.setX(newX);
        this.setY(newY);
        return true;
    }

    /**
     * Queues the level change: fade out, load the level (mode 1 saves first), place the player
     * on the matching edge, fade in.
     */
    private final void changeLevel(final int level, final int dir) {
        Sprite.world.inputLocked = true;
        this.reset();
        int entryX = this.x;
        int entryY = this.y;
        if (dir == 2) {
            entryY = 117760;
        }
        else if (dir == 4) {
            entryY = 3072;
        }
        else if (dir == 8) {
            entryX = 117760;
        }
        else {
            entryX = 3072;
        }
        Sprite.world.queueSequence(new SceneNode[] { SceneNode.createFade(0, false), SceneNode.createLoadMap(level, 1), SceneNode.createMoveActor(3, -1, entryX, entryY, dir, true, false), SceneNode.createFade(1, false) });
    }

    private final void stepPlayer() {
        final Renderer world = Sprite.world;
        if (!world.inputLocked && world.dialogLines == null) {
            // The meter drains two units a frame, so it passes exactly one of 5000 and 4999 (and
            // of 10000 and 9999) whatever its parity. Empty, the player collapses.
            world.energy = Math.max(0, world.energy - 2);
            if (world.energy == 0 && !world.inTutorial) {
                world.startTutorial();
                return;
            }
        }
        if (this.walking) {
            this.stepWalker();
            return;
        }
        if (world.subState != 0) {
            return;
        }
        this.moving = false;
        if (!world.inputLocked && world.phase == 0) {
            int dir = 0;
            if (GameCanvas2.isKeyHeld(1)) {
                dir = 2;
            }
            else if (GameCanvas2.isKeyHeld(2)) {
                dir = 4;
            }
            else if (GameCanvas2.isKeyHeld(4)) {
                dir = 8;
            }
            else if (GameCanvas2.isKeyHeld(8)) {
                dir = 16;
            }
            if (dir != 0) {
                this.slots[9] = dir;
                this.moving = true;
                this.move(dir);
            }
        }
        this.updateFrame();
        if (world.inputLocked || world.phase != 0) {
            return;
        }
        this.updateHover();
        if (GameCanvas2.consumePressed(16)) {
            this.act();
        }
    }

    /**
     * Picks what the player faces: a nearby NPC, creature or pickup, else a workable tile (water,
     * young or grown plant) as a temporary tile target.
     */
    private final void updateHover() {
        final Renderer world = Sprite.world;
        final int angle = Sprite.angleOf(this.slots[9]);
        final int facingX = this.x + GameCanvas2.fixedMul(4096, GameCanvas2.cosOf(angle));
        final int facingY = this.y + GameCanvas2.fixedMul(4096, -GameCanvas2.sinOf(angle));
        Sprite target = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Sprite other = world.actorHead; other != null; other = other.next) {
            if ((other.type == 2 || other.type == 5 || other.type == 14) && !other.used && other.awake) {
                final int reach = Sprite.typeSize[other.type] + 8 << 8;
                final int distance = Math.abs(other.x - facingX) + Math.abs(other.y - facingY);
                if (Math.abs(other.x - facingX) < reach && Math.abs(other.y - facingY) < reach && distance < bestDistance) {
                    bestDistance = distance;
                    target = other;
                }
            }
        }
        final int row = (facingY >> 8) / 24;
        final int col = (facingX >> 8) / 24;
        if (target == null) {
            final int tile = world.tileAt(row, col);
            if (facingX >= 0 && facingY >= 0 && (tile == 23 || tile == Renderer.firstGrowthTile || tile == Renderer.lastGrowthTile)) {
                target = world.hoverActor;
                if (target == null || target.type != 3 || row != this.slots[11] || col != this.slots[12] || target.slots[0] != tile) {
                    target = Renderer.createSimpleActor(3);
                    target.slots[0] = tile;
                    target.slots[1] = row;
                    target.slots[2] = col;
                }
            }
        }
        this.slots[11] = row;
        this.slots[12] = col;
        if (target != world.hoverActor) {
            world.setHoverTarget(target);
        }
    }

    /**
     * The action key: talk to an NPC, throw at a creature or pick up a stunned one, pick up an
     * item, cast into water with rod and bait, tend a young plant or dig a grown one.
     */
    private final void act() {
        final Renderer world = Sprite.world;
        final Sprite target = world.hoverActor;
        if (target == null) {
            return;
        }
        switch (target.type) {
            case 2:
                this.reset();
                world.addAction(new DataBlock(1, this, target));
                break;
            case 3:
                if (target.slots[0] == 23) {
                    if (world.hasRodFlag() && world.hasBaitFlag()) {
                        world.startAction(0);
                    }
                }
                else if (target.slots[0] == Renderer.firstGrowthTile) {
                    world.startAction(1);
                }
                else if (target.slots[0] == Renderer.lastGrowthTile) {
                    world.startAction(4);
                }
                break;
            case 5:
                world.startAction(target.slots[22] == 4 ? 6 : 2);
                break;
            case 14:
                world.startAction(6);
                break;
            default:
                break;
        }
    }

    /**
     * Walks toward the goal in slots[1] and slots[2] and, on arrival, posts event 15 that the
     * placing task waits for.
     */
    private final void stepWalker() {
        if (!this.walking) {
            return;
        }
        final int toGoalX = this.slots[1] - this.x;
        final int toGoalY = this.slots[2] - this.y;
        final int speed = Math.max(1, Sprite.typeSpeed[this.type]) << 8;
        int dir;
        if (Math.abs(toGoalX) > Math.abs(toGoalY)) {
            dir = toGoalX < 0 ? 8 : 16;
        }
        else {
            dir = toGoalY < 0 ? 2 : 4;
        }
        this.slots[9] = dir;
        this.moving = true;
        if (Math.abs(toGoalX) <= speed && Math.abs(toGoalY) <= speed) {
            this.setX(this.slots[1]);
            this.setY(this.slots[2]);
            this.moving = false;
            this.walking = false;
            this.arrive();
        }
        else {
            this.setX(this.x + GameCanvas2.clamp(toGoalX, speed));
            this.setY(this.y + GameCanvas2.clamp(toGoalY, speed));
        }
        this.updateFrame();
    }

    private final void arrive() {
        if (this.type == 1 && !Sprite.world.inTutorial) {
            Sprite.world.inputLocked = false;
        }
        Sprite.world.addAction(new DataBlock(15));
    }

    private final void stepCreature() {
        final Renderer world = Sprite.world;
        if (world.gameTime >= this.expire) {
            this.remove();
            return;
        }
        if (this.slots[22] == 4) {
            this.setAnim(1);
            return;
        }
        if (--this.slots[23] <= 0) {
            this.slots[23] = 20 + GameCanvas2.randomNonNegative(40);
            this.slots[9] = GameCanvas2.randomNonNegative(5) == 0 ? 0 : 2 << GameCanvas2.randomNonNegative(4);
        }
        if (this.slots[9] != 0 && !this.move(this.slots[9])) {
            this.slots[23] = 0;
        }
    }

    /**
     * Flies with its velocity and gravity. A thrown object stuns the first creature it meets;
     * particles and thrown objects go away when they land.
     */
    private final void stepThrown() {
        this.setX(this.x + this.dx);
        this.setY(this.y + this.dy);
        if ((this.flags & 64) != 0) {
            this.dx -= this.dx >> 5;
            this.dy -= this.dy >> 5;
        }
        this.vy += this.dz;
        this.dz += this.az;
        if (this.type == 12) {
            for (Sprite other = Sprite.world.actorHead; other != null; other = other.next) {
                if (other.type == 5 && other.slots[22] != 4 && GameCanvas2.distanceSquared(this.x, this.y, other.x, other.y) < (Sprite.typeSize[5] * Sprite.typeSize[5] << 8)) {
                    other.slots[22] = 4;
                    Sprite.world.updateHover();
                    Sprite.world.addActor(Sprite.makeSplash(other.x, other.y));
                    this.remove();
                    return;
                }
            }
        }
        if (this.vy <= 0) {
            this.remove();
        }
    }

    /**
     * In flight until it comes down; in water it anchors there and the fishing starts, elsewhere
     * the cast ends with a message. Afloat it eases toward its anchor in slots[0] and slots[1].
     */
    private final void stepBobber() {
        final Renderer world = Sprite.world;
        if (this.vy > 0) {
            // Like other actors it stops at the map's edge, so a cast out to sea lands in it.
            if (Sprite.onMap(this.x + this.dx, this.y + this.dy)) {
                this.setX(this.x + this.dx);
                this.setY(this.y + this.dy);
            }
            this.vy += this.dz;
            this.dz += this.az;
            if (this.vy <= 0) {
                this.vy = 0;
                this.dz = 0;
                if (world.hasTileFlag((this.y >> 8) / 24, (this.x >> 8) / 24, 4)) {
                    this.slots[0] = this.x;
                    this.slots[1] = this.y;
                    this.flags &= ~128;
                    this.setAnim(0);
                    world.fishingPhase = 1;
                    world.nextBiteAt = -1;
                    world.addActor(Sprite.makeSplash(this.x, this.y));
                }
                else {
                    world.endAction();
                    world.enqueueTask(SceneNode.createDialog(125, 3));
                }
            }
            return;
        }
        this.easeToGoal();
    }

    /**
     * Eases toward slots[0] and slots[1]. While approaching (phase 2) the goal is the bobber;
     * while it bites, the fish pulls its goal away from the player.
     */
    private final void stepFish() {
        final Renderer world = Sprite.world;
        if (world.fishingPhase == 2 && world.bobber != null) {
            this.slots[0] = world.bobber.x;
            this.slots[1] = world.bobber.y;
        }
        else if (world.fishingPhase == 3 && world.biteTime != -1 && world.caughtIndex >= 0) {
            final int angle = GameCanvas2.directionDeg(world.player.x, world.player.y, this.x, this.y);
            this.slots[0] += GameCanvas2.fixedMul(Renderer.fishSwimSpeed[world.caughtIndex], GameCanvas2.cosOf(angle));
            this.slots[1] += GameCanvas2.fixedMul(Renderer.fishSwimSpeed[world.caughtIndex], -GameCanvas2.sinOf(angle));
        }
        this.easeToGoal();
    }

    private final void easeToGoal() {
        this.setX(this.x + (this.slots[0] - this.x >> 2));
        this.setY(this.y + (this.slots[1] - this.y >> 2));
    }

    /**
     * Keeps an event from the session. An interaction (event 1) turns this actor toward the
     * player; others wait for triggerSlot.
     */
    public final void queue(final DataBlock dataBlock) {
        if (dataBlock.index == 1) {
            if (dataBlock.linkA != null) {
                final int dir = dataBlock.linkA.slots[9];
                this.reset();
                this.setDirection(dir == 2 ? 4 : dir == 4 ? 2 : dir == 8 ? 16 : 8);
            }
            return;
        }
        this.pending = dataBlock;
    }

    /**
     * Runs the queued event 14: places the actor on a level (intValues[3], -1 the current one) at
     * (intValues[1], intValues[2]) facing intValues[5], at once when boolValues[1] is set and
     * otherwise walking there, adds or removes it from the loaded level, and posts event 15.
     */
    public final void triggerSlot() {
        final DataBlock dataBlock = this.pending;
        this.pending = null;
        if (dataBlock == null || dataBlock.index != 14) {
            return;
        }
        final Renderer world = Sprite.world;
        final int level = dataBlock.intValues[3] == -1 ? world.level : dataBlock.intValues[3];
        if (this.type == 2) {
            this.slots[15] = level;
            if (level == world.level) {
                if (!world.isNpcPresent(this.slots[14])) {
                    world.addActor(this);
                }
            }
            else if (world.isNpcPresent(this.slots[14])) {
                this.remove();
            }
        }
        if (dataBlock.intValues[5] > 0) {
            this.setDirection(dataBlock.intValues[5]);
        }
        if (dataBlock.boolValues[1] || level != world.level) {
            this.reset();
            this.setX(dataBlock.intValues[1]);
            this.setY(dataBlock.intValues[2]);
            this.arrive();
            return;
        }
        this.slots[1] = dataBlock.intValues[1];
        this.slots[2] = dataBlock.intValues[2];
        this.walking = true;
    }

    /**
     * The block the slot NPC's task offers next after its cursor: a dialogue (indicator 2) or a
     * delivery request (indicator 1); null and no indicator otherwise.
     */
    public final DataBlock findTarget() {
        if (this.type != 2) {
            return null;
        }
        final SceneNode task = Sprite.world.slotTasks[this.slots[14]];
        DataBlock found = null;
        int indicator = 0;
        if (task != null) {
            for (int i = task.cursor + 1; i < task.childCount() && found == null; ++i) {
                final SceneNode node = task.children[i];
                if (node != null && node.data != null) {
                    if (node.data.index == 5) {
                        found = node.data;
                        indicator = 2;
                    }
                    else if (node.data.index == 11 && node.data.intValues[0] == 2) {
                        found = node.data;
                        indicator = 1;
                    }
                }
            }
        }
        this.children[0].setAnim(indicator);
        return found;
    }

    /**
     * How many of the item the pending delivery request asks for, or -1.
     */
    public final int slotLimit(final int item) {
        final DataBlock request = this.findTarget();
        if (request != null && request.index == 11) {
            for (int i = 0; i < request.intArrays[0].length; ++i) {
                if (request.intArrays[0][i] == item) {
                    return request.intArrays[1][i];
                }
            }
        }
        return -1;
    }

    public final void onQuestDone() {
        this.children[0].setAnim(0);
        this.setDirection(4);
    }
}
