public final class Sprite {
    public static Renderer world;
    public static byte[] typeInfo, typeSize, typeSpeed, typeFrames, typeOffset, typeFlags;
    public static int removeMode;
    public int x, y, px, py, offX, offY, vy, dx, dy, dz, az, type, kind, state, expire;
    public boolean visible = true, used, awake = true, sortable = true;
    public Sprite head, next, prev;
    public Sprite[] children, subs;
    public int[] slots = new int[32];
    public Sprite(int type, int x, int y) {}
    public static Sprite makePlayer() { return null; }
    public static Sprite init(int slot) { return null; }
    public static Sprite makeSprite(byte frameSet) { return null; }
    public static Sprite makePickup(int item, int x, int y) { return null; }
    public static Sprite makeBonus(int x, int y, int item) { return null; }
    public static Sprite makeBlast(int t, byte f, int x, int y, int vx, int vy, int vz, int a) { return null; }
    public static Sprite makeSplash(int x, int y) { return null; }
    public static Sprite makeFish(int x, int y) { return null; }
    public static Sprite makeLaser(int x, int y, int z, int vx, int vy, int vz) { return null; }
    public static Sprite makeBoss(int t, int s, int x, int y) { return null; }
    public static boolean isWall(int item) { return false; }
    public static int angleOf(int dir) { return 0; }
    public static int dirIndex(int dir) { return 0; }
    public void step() {}
    public void paint(javax.microedition.lcdui.Graphics g, int x, int y) {}
    public void setX(int v) {} public void setY(int v) {}
    public void setFrame(byte f) {} public void setAnim(int a) {} public void updateFrame() {}
    public void setDirection(int d) {} public void reset() {} public void addFlag(int f) {}
    public void applyDrag() {} public void remove() {}
    public boolean canMove() { return true; } public boolean canFire() { return false; }
    public DataBlock findTarget() { return null; } public int slotLimit(int item) { return -1; }
    public void queue(DataBlock b) {} public void triggerSlot() {} public void onQuestDone() {}
}
