/*
 * Holds a tree of command nodes, each with an opcode, an optional typed Payload and an ordered
 * child list, and converts a whole subtree to and from bytes. Ids come from a shared static
 * counter unless one is passed in, and children link back through parentNode. Encoding and
 * decoding both recurse into children, with each child and the payload held in a length-prefixed
 * blob. A cursor walks the children in order, and static factories build preset nodes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Node {
    /**
     * The no-argument constructor hands out ids from this counter, starting at 10000 and rising by
     * one per node; toBytes relies on that floor.
     */
    public static int nextId = 10000;

    public int uid;
    public int paramA;
    public int variant;
    public int slot;
    public int position;
    public int[] valueList;
    public int opcode;
    public Sprite stateA;
    public Sprite stateB;
    public Node targetNode;
    public int xOffset;
    public int yOffset;
    public Payload payload;
    public Node[] children;
    public Node parentNode;
    public boolean flagA;
    public int repeatCount;
    public boolean flagB;
    public int cursor;
    public boolean flagC;

    public Node() {
        this.variant = -1;
        this.slot = -1;
        this.position = -1;
        this.xOffset = -1;
        this.yOffset = -1;
        this.repeatCount = -1;
        this.uid = nextId++;
    }

    /**
     * Leaves nextId alone, so the id may repeat another node's. A child with an id below 10000
     * makes its parent's toBytes return an empty array.
     */
    public Node(int uid) {
        this.variant = -1;
        this.slot = -1;
        this.position = -1;
        this.xOffset = -1;
        this.yOffset = -1;
        this.repeatCount = -1;
        this.uid = uid;
    }

    /**
     * index must be in 0..childCount(), or arraycopy throws; later entries shift right by one. On
     * an empty list the index is ignored and the child becomes entry 0.
     */
    public final void insertChild(Node child, int index) {
        child.parentNode = this;

        if (this.children == null) {
            child.position = 0;
            this.children = new Node[] {child};
            return;
        }

        Node[] result = new Node[this.children.length + 1];
        System.arraycopy(this.children, 0, result, 0, index);
        System.arraycopy(this.children, index, result, index + 1, this.children.length - index);
        result[index] = child;
        this.children = result;
        child.position = index;
    }

    public final void addChild(Node child) {
        insertChild(child, this.children == null ? 0 : this.children.length);
    }

    /**
     * Matches by reference, not equals, and removes only the first match; a child that is not in
     * the list is ignored.
     */
    public final void removeChild(Node child) {
        if (this.children == null || this.children.length == 0) {
            return;
        }

        int index = -1;
        for (int i = 0; i < this.children.length; i++) {
            if (this.children[i] == child) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }

        removeChildAt(index);
    }

    /**
     * Copies around the removed slot into an array one shorter. Removing the only child leaves an
     * empty array rather than null.
     */
    public final void removeChildAt(int index) {
        if (this.children == null || this.children.length == 0) {
            return;
        }

        Node[] original = this.children;
        this.children = new Node[original.length - 1];
        System.arraycopy(original, 0, this.children, 0, index);
        System.arraycopy(original, index + 1, this.children, index, original.length - index - 1);
    }

    public final int childCount() {
        return this.children == null ? 0 : this.children.length;
    }

    public final Node currentChild() {
        return (this.children == null || this.cursor >= this.children.length) ? null : this.children[this.cursor];
    }

    public final void advance() {
        this.cursor++;
    }

    /**
     * With 2 children, cursor 1 is not finished and cursor 2 is, which is the same point where
     * currentChild starts returning null.
     */
    public final boolean isFinished() {
        return this.children == null || this.cursor > this.children.length - 1;
    }

    public final void rewind() {
        this.cursor = 0;
    }

    /**
     * Reads in this order: short uid, bytes paramA and variant, an unsigned-byte count of short
     * values, byte opcode, short xOffset and yOffset, an optional payload, a short child count
     * with child blobs, then flagA, repeatCount, flagB and cursor. A read error is swallowed,
     * leaving what was read plus the defaults.
     */
    public Node(byte[] data) {
        this.variant = -1;
        this.slot = -1;
        this.position = -1;
        this.xOffset = -1;
        this.yOffset = -1;
        this.repeatCount = -1;

        DataInputStream in = null;
        try {
            in = new DataInputStream(new ByteArrayInputStream(data));
            // readShort sign-extends, so a uid outside -32768..32767 comes back changed; for
            // example, 40000 returns as -25536.
            this.uid = in.readShort();
            this.paramA = in.readByte();
            this.variant = in.readByte();

            int valueCount = in.readUnsignedByte();
            if (valueCount > 0) {
                this.valueList = new int[valueCount];
                for (int i = 0; i < this.valueList.length; i++) {
                    this.valueList[i] = in.readShort();
                }
            }

            this.opcode = in.readByte();
            this.xOffset = in.readShort();
            this.yOffset = in.readShort();

            if (in.readBoolean()) {
                byte[] payloadBytes = new byte[in.readShort()];
                in.readFully(payloadBytes);
                this.payload = new Payload(payloadBytes);
            }

            int childCount = in.readShort();
            if (childCount > 0) {
                this.children = new Node[childCount];
                for (int i = 0; i < this.children.length; i++) {
                    byte[] childBytes = new byte[in.readShort()];
                    in.readFully(childBytes);
                    // Children decode recursively. parentNode is set here because the bytes give
                    // the child no object reference to this node.
                    this.children[i] = new Node(childBytes);
                    this.children[i].parentNode = this;
                }
            }

            this.flagA = in.readBoolean();
            this.repeatCount = in.readByte();
            this.flagB = in.readBoolean();
            this.cursor = in.readByte();
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        } catch (Exception exception) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Mirrors the reader's order and writes the uid of targetNode and of parentNode, or -1, after
     * the opcode. The result is an empty array if stateA or stateB is set, if any child's uid is
     * below 10000, or if a write throws.
     */
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(this.uid);
            out.writeByte(this.paramA);
            out.writeByte(this.variant);

            // The count is one byte, so a list of 300 values would read back with a count of 44.
            if (this.valueList != null) {
                out.writeByte(this.valueList.length);
                for (int i = 0; i < this.valueList.length; i++) {
                    out.writeShort(this.valueList[i]);
                }
            } else {
                out.writeByte(0);
            }

            out.writeByte(this.opcode);
            if (this.stateA != null) {
                return new byte[0];
            }
            if (this.stateB != null) {
                return new byte[0];
            }

            out.writeShort(this.targetNode != null ? this.targetNode.uid : -1);
            out.writeShort(this.parentNode != null ? this.parentNode.uid : -1);

            if (this.payload != null) {
                out.writeBoolean(true);
                byte[] payloadBytes = this.payload.toBytes();
                out.writeShort(payloadBytes.length);
                out.write(payloadBytes);
            } else {
                out.writeBoolean(false);
            }

            if (this.children != null) {
                out.writeShort(this.children.length);
                for (int i = 0; i < this.children.length; i++) {
                    if (this.children[i].uid < 10000) {
                        return new byte[0];
                    }

                    byte[] childBytes = this.children[i].toBytes();
                    out.writeShort(childBytes.length);
                    out.write(childBytes);
                }
            } else {
                out.writeShort(0);
            }

            out.writeBoolean(this.flagA);
            out.writeByte(this.repeatCount);
            out.writeBoolean(this.flagB);
            out.writeByte(this.cursor);
            byte[] result = buffer.toByteArray();
            out.close();
            buffer.close();
            return result;
        } catch (Exception exception) {
            return new byte[0];
        }
    }

    /**
     * Every factory sizes its payload from Payload's per-kind tables, so those tables must cover
     * the slots used for that kind before the call.
     */
    public static Node createValue(int fadeMode) {
        Node node = new Node();
        Payload payload = new Payload(17);
        payload.intValues[0] = fadeMode;
        node.payload = payload;
        node.opcode = 18;
        return node;
    }

    /**
     * Kind 12, opcode 13, int slot 0 fixed at 3, actor in slot 4. snap true sets bool slot 1; snap
     * false puts 5120 in int slot 5 instead, and the other field keeps its default.
     */
    public static Node createToggle(int actorSlot, boolean snap) {
        Node node = new Node();
        Payload payload = new Payload(12);
        payload.intValues[0] = 3;
        payload.intValues[4] = actorSlot;

        if (snap) {
            payload.boolValues[1] = snap;
        } else {
            payload.intValues[5] = 5120;
        }

        node.payload = payload;
        node.opcode = 13;
        return node;
    }

    public static Node createSimple(int lockMode) {
        Node node = new Node();
        Payload payload = new Payload(22);
        payload.intValues[0] = lockMode;
        node.payload = payload;
        node.opcode = 0;
        return node;
    }

    /**
     * Returns a bare opcode 20 node first, then an opcode 19 node whose kind 21 payload has 0 in
     * int slot 0 and the duration in long slot 0.
     */
    public static Node[] createTimed(long duration) {
        Node after = new Node();
        after.opcode = 20;

        Node wait = new Node();
        Payload payload = new Payload(21);
        payload.intValues[0] = 0;
        payload.longValues[0] = duration;
        wait.payload = payload;
        wait.opcode = 19;
        return new Node[] {after, wait};
    }

    public static Node createPair(int level, int loadMode) {
        Node node = new Node();
        Payload payload = new Payload(25);
        payload.intValues[0] = level;
        payload.intValues[1] = loadMode;
        node.payload = payload;
        node.opcode = 26;
        return node;
    }

    public static Node createTriple(int first, int second, int third) {
        Node node = new Node();
        Payload payload = new Payload(2);
        payload.intValues[0] = first;
        payload.intValues[1] = second;
        payload.intValues[2] = third;
        node.payload = payload;
        node.opcode = 0;
        return node;
    }

    /**
     * direction always fills int slot 5. It fills slot 6 only when fromEdge is true; otherwise
     * slot 6 stays 0.
     */
    public static Node createFull(int actorSlot, int x, int y, boolean relative, int direction, boolean instant, boolean fromEdge) {
        Node node = new Node();
        Payload payload = new Payload(14);
        payload.intValues[0] = 1;
        payload.boolValues[0] = relative;
        payload.intValues[7] = actorSlot;
        payload.boolValues[1] = instant;

        if (fromEdge) {
            payload.intValues[6] = direction;
        }

        payload.intValues[1] = x;
        payload.intValues[2] = y;
        payload.intValues[5] = direction;
        node.payload = payload;
        node.opcode = 15;
        return node;
    }

    public static Node createChoice(int index, int[] intArray, String[] stringArray, int extra) {
        Node node = new Node();
        node.payload = Payload.create(index, intArray, stringArray, extra);
        node.opcode = 10;
        return node;
    }

    /**
     * No opcode is set, so it stays 0. Source goes to int slot 0 and target to slot 1.
     */
    public static Node createLink(int target, int source) {
        Node node = new Node();
        Payload payload = new Payload(34);
        payload.intValues[1] = target;
        payload.intValues[0] = source;
        node.payload = payload;
        return node;
    }
}
