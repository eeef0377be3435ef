/*
 * Models a tree of command nodes. Each node has an id, typed fields, an optional DataRecord
 * payload and an ordered child array whose entries point back through parent. Children are added
 * and removed by rebuilding that array. A cursor walks the children in order through currentChild,
 * advance, isFinished and rewind. toBytes turns a node and its subtree into bytes, with each child
 * nested as a length-prefixed blob, and the byte-array constructor reads them back. Static
 * factories build nodes with a preset kind and a prefilled DataRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Command {
    public int priority = -1;
    public Sprite prefix;
    public Command link;
    public int index;
    public int type;
    public int variant = -1;
    public int slot = -1;
    public int kind;
    public int[] params;
    // The saved link and parent indices that the byte-array constructor reads, kept for the
    // caller to turn back into link and parent.
    public int valueA = -1;
    public int valueB = -1;
    public boolean flag;
    public DataRecord data;
    public Command parent;
    public Command[] children;
    public int cursor;
    public boolean active;
    public int position = -1;
    public boolean marked;
    public Sprite suffix;
    /**
     * Source of automatic ids: the no-argument constructor takes the current value and then
     * increments it, so automatic ids start at 10000 and rise by one per node.
     */
    public static int nextId = 10000;

    public Command() {
        this.index = nextId++;
    }

    public Command(int id) {
        this.index = id;
    }

    /**
     * Inserts child at childIndex, which must lie in 0..childCount() or System.arraycopy throws.
     * With no children yet, childIndex is ignored and the child becomes element 0. Only the
     * inserted child's position is written: for [A,B,C], inserting D at 1 gives [A,D,B,C] with
     * D.position 1, while B and C keep their old positions.
     */
    public final void insertChild(final Command child, final int childIndex) {
        child.parent = this;
        if (this.children == null) {
            child.position = 0;
            this.children = new Command[] { child };
            return;
        }
        final Command[] children = new Command[this.children.length + 1];
        System.arraycopy(this.children, 0, children, 0, childIndex);
        System.arraycopy(this.children, childIndex, children, childIndex + 1, this.children.length - childIndex);
        children[childIndex] = child;
        this.children = children;
        child.position = childIndex;
    }

    public final void addChild(final Command child) {
        this.insertChild(child, (this.children == null) ? 0 : this.children.length);
    }

    /**
     * Matches by reference, not equals, and does nothing when child is absent; the removed child
     * keeps its parent and position values.
     */
    public final void removeChild(final Command child) {
        if (this.children == null || this.children.length == 0) {
            return;
        }
        int index = -1;
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i] == child) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        this.removeChildAt(index);
    }

    /**
     * Copies every element except childIndex into an array one shorter, so [A,B,C] with
     * childIndex 1 becomes [A,C]. Removing the only child leaves an empty array rather than null,
     * which childCount reports as 0.
     */
    public final void removeChildAt(final int childIndex) {
        if (this.children == null || this.children.length == 0) {
            return;
        }
        final Command[] children = this.children;
        this.children = new Command[children.length - 1];
        System.arraycopy(children, 0, this.children, 0, childIndex);
        System.arraycopy(children, childIndex + 1, this.children, childIndex, children.length - childIndex - 1);
    }

    public final int childCount() {
        return (this.children == null) ? 0 : this.children.length;
    }

    public final Command currentChild() {
        return (this.children != null && this.cursor < this.children.length) ? this.children[this.cursor] : null;
    }

    public final void advance() {
        ++this.cursor;
    }

    /**
     * True once the cursor has passed the last index, or at once for a node with no children.
     */
    public final boolean isFinished() {
        return this.children == null || this.cursor > this.children.length - 1;
    }

    public final void rewind() {
        this.cursor = 0;
    }

    /**
     * Reads, in order: short index, bytes type and variant, a count byte and that many shorts,
     * byte kind, two shorts, a presence flag with a length-prefixed DataRecord, a short child
     * count with a length-prefixed blob per child, then flag, priority, active and cursor. Any
     * read failure stops parsing silently and leaves the remaining fields at their defaults. The
     * id comes from the bytes, so nextId is not consumed.
     */
    public Command(final byte[] bytes) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
            this.index = dataInputStream.readShort();
            this.type = dataInputStream.readByte();
            this.variant = dataInputStream.readByte();
            final int paramCount;
            // A count of zero leaves params null; the count is unsigned, so up to 255 params.
            if ((paramCount = dataInputStream.readUnsignedByte()) > 0) {
                this.params = new int[paramCount];
                for (int i = 0; i < this.params.length; ++i) {
                    this.params[i] = dataInputStream.readShort();
                }
            }
            this.kind = dataInputStream.readByte();
            this.valueA = dataInputStream.readShort();
            this.valueB = dataInputStream.readShort();
            if (dataInputStream.readBoolean()) {
                final byte[] dataBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(dataBytes);
                this.data = new DataRecord(dataBytes);
            }
            final short childCount;
            if ((childCount = dataInputStream.readShort()) > 0) {
                this.children = new Command[childCount];
                for (int j = 0; j < this.children.length; ++j) {
                    final byte[] childBytes = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(childBytes);
                    // Each child is decoded recursively from its own blob and linked back to this
                    // node, and its position stays -1.
                    this.children[j] = new Command(childBytes);
                    this.children[j].parent = this;
                }
            }
            this.flag = dataInputStream.readBoolean();
            this.priority = dataInputStream.readByte();
            this.active = dataInputStream.readBoolean();
            this.cursor = dataInputStream.readByte();
        }
        catch (Exception ex) {}
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * Writes the node and, recursively, its children, returning a zero-length array when it
     * cannot. Shorts and bytes keep only their low 16 and 8 bits, so a cursor of 200 is stored as
     * a byte that reads back as -56.
     */
    public final byte[] toBytes() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream;
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
            dataOutputStream.writeShort(this.index);
            dataOutputStream.writeByte(this.type);
            dataOutputStream.writeByte(this.variant);
            if (this.params != null) {
                dataOutputStream.writeByte(this.params.length);
                for (int i = 0; i < this.params.length; ++i) {
                    dataOutputStream.writeShort(this.params[i]);
                }
            }
            else {
                dataOutputStream.writeByte(0);
            }
            dataOutputStream.writeByte(this.kind);
            // Nodes holding sprites cannot be serialized
            if (this.prefix != null) {
                return new byte[0];
            }
            if (this.suffix != null) {
                return new byte[0];
            }
            // The link's index and then the parent's index go here, with -1 standing for a missing
            // link or parent.
            dataOutputStream.writeShort(this.link != null ? this.link.index : -1);
            dataOutputStream.writeShort((this.parent != null) ? this.parent.index : -1);
            if (this.data != null) {
                dataOutputStream.writeBoolean(true);
                final byte[] dataBytes;
                dataOutputStream.writeShort((dataBytes = this.data.toBytes()).length);
                dataOutputStream.write(dataBytes);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
            if (this.children != null) {
                dataOutputStream.writeShort(this.children.length);
                for (int j = 0; j < this.children.length; ++j) {
                    // A child whose id is below 10000, which is one not taken from nextId, makes
                    // the whole result empty.
                    if (this.children[j].index < 10000) {
                        return new byte[0];
                    }
                    final byte[] childBytes;
                    dataOutputStream.writeShort((childBytes = this.children[j].toBytes()).length);
                    dataOutputStream.write(childBytes);
                }
            }
            else {
                dataOutputStream.writeShort(0);
            }
            dataOutputStream.writeBoolean(this.flag);
            dataOutputStream.writeByte(this.priority);
            dataOutputStream.writeBoolean(this.active);
            dataOutputStream.writeByte(this.cursor);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            return byteArray;
        }
        catch (Exception ex) {
            return new byte[0];
        }
    }

    /**
     * Each factory takes a fresh id from nextId, attaches a new DataRecord and fills fixed slots
     * of its arrays before setting kind. Here the argument goes to ints[0] and kind becomes 18.
     */
    public static Command createIntNode(final int fadeMode) {
        final Command command = new Command();
        final DataRecord data = new DataRecord(17);
        data.ints[0] = fadeMode;
        command.data = data;
        command.kind = 18;
        return command;
    }

    /**
     * Writes 3 to ints[0] and actorSlot to ints[4]. When snap is true, flags[1] is set; when snap
     * is false, flags[1] is left as it was and 5120 goes to ints[5] instead.
     */
    public static Command createFlagNode(final int actorSlot, final boolean snap) {
        final Command command = new Command();
        final DataRecord data = new DataRecord(12);
        data.ints[0] = 3;
        data.ints[4] = actorSlot;
        if (snap) {
            data.flags[1] = snap;
        }
        else {
            data.ints[5] = 5120;
        }
        command.data = data;
        command.kind = 13;
        return command;
    }

    public static Command createCommand(final int lockMode) {
        final Command command = new Command();
        command.data = new DataRecord(22);
        command.data.ints[0] = lockMode;
        command.kind = 0;
        return command;
    }

    /**
     * Returns two nodes with consecutive ids, such as 10005 and 10006. The first has only kind 20
     * and no DataRecord; the second holds the long in longs[0] with kind 19.
     */
    public static Command[] createLongPair(final long duration) {
        final Command first = new Command();
        first.kind = 20;
        final Command second = new Command();
        final DataRecord data = new DataRecord(21);
        data.ints[0] = 0;
        data.longs[0] = duration;
        second.data = data;
        second.kind = 19;
        return new Command[] { first, second };
    }

    public static Command createPairNode(final int level, final int loadMode) {
        final Command command = new Command();
        final DataRecord data = new DataRecord(25);
        data.ints[0] = level;
        data.ints[1] = loadMode;
        command.data = data;
        command.kind = 26;
        return command;
    }

    public static Command createTripleNode(final int first, final int second, final int third) {
        final Command command = new Command();
        final DataRecord data = new DataRecord(2);
        data.ints[0] = first;
        data.ints[1] = second;
        data.ints[2] = third;
        command.data = data;
        command.kind = 0;
        return command;
    }

    /**
     * direction always goes to ints[5], and also to ints[6] when fromEdge is true. actorSlot goes
     * to ints[7], and x and y to ints[1] and ints[2] of the record.
     */
    public static Command createComplexNode(final int actorSlot, final int x, final int y, final boolean relative, final int direction, final boolean instant, final boolean fromEdge) {
        final Command command = new Command();
        final DataRecord data = new DataRecord(14);
        data.ints[0] = 1;
        data.flags[0] = relative;
        data.ints[7] = actorSlot;
        data.flags[1] = instant;
        if (fromEdge) {
            data.ints[6] = direction;
        }
        data.ints[1] = x;
        data.ints[2] = y;
        data.ints[5] = direction;
        command.data = data;
        command.kind = 15;
        return command;
    }

    public static Command createTableNode(final int firstValue, final int[] intGroup, final String[] stringGroup, final int secondValue) {
        final Command command = new Command();
        command.data = DataRecord.create(firstValue, intGroup, stringGroup, secondValue);
        command.kind = 10;
        return command;
    }

    /**
     * The arguments are stored in reverse order, first in ints[1] and second in ints[0], and kind
     * keeps its default of 0.
     */
    public static Command createSwapNode(final int first, final int second) {
        final Command command = new Command();
        final DataRecord data = new DataRecord(34);
        data.ints[1] = first;
        data.ints[0] = second;
        command.data = data;
        return command;
    }
}
