/*
 * Carries a typed bag of fields whose shape is fixed by its kind: static per-kind count tables
 * decide how many ints, int rows, longs, strings, string rows and booleans a payload gets. The
 * constructors size their arrays through allocate, so the tables must be filled and indexable by
 * kind beforehand, or construction throws. toBytes and the byte constructor walk the field groups
 * in the same order, each ending with two shorts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Payload {
    public int kind;

    /**
     * Indexed by kind. A zero entry leaves the matching array null rather than empty, and the
     * other five tables work the same way.
     */
    public static byte[] intCounts;

    public static byte[] intArrayCounts;

    public static byte[] longCounts;

    public static byte[] stringCounts;

    public static byte[] stringArrayCounts;

    public static byte[] boolCounts;

    public Sprite stateA;
    public Sprite stateB;
    public Node targetNode;
    public Node parentNode;
    /**
     * Both tags start at -1. Only the byte constructor fills them, from the two shorts that
     * toBytes writes last.
     */
    public int tagA = -1;
    public int tagB = -1;

    public int[] intValues;
    public int[][] intMatrix;
    public long[] longValues;
    public String[] stringValues;
    public String[][] stringMatrix;
    public boolean[] boolValues;

    public Payload(int kind) {
        this.kind = kind;
        allocate();
    }

    public Payload(int kind, Sprite stateA) {
        this(kind);
        this.stateA = stateA;
    }

    public Payload(int kind, Sprite stateA, Sprite stateB) {
        this(kind, stateA);
        this.stateB = stateB;
    }

    public Payload(int kind, Node targetNode) {
        this(kind);
        this.targetNode = targetNode;
    }

    /**
     * Reads kind as an int, sizes the arrays through allocate, then fills them in toBytes order;
     * each row of the two matrices carries its own unsigned-byte length. The final two shorts land
     * in tagA and tagB, so the node links written by toBytes come back as plain uids, not
     * references. Errors are swallowed, leaving the fields partly filled.
     */
    public Payload(byte[] data) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new ByteArrayInputStream(data));
            // A failure here leaves kind at 0 and every array null, since allocate has not run
            // yet.
            this.kind = in.readInt();
            allocate();
            int i;
            if (this.intValues != null) {
                for (i = 0; i < this.intValues.length; i++) {
                    this.intValues[i] = in.readInt();
                }
            }
            if (this.intMatrix != null) {
                for (i = 0; i < this.intMatrix.length; i++) {
                    // Row lengths read as 0..255 while toBytes writes a single byte, so a row
                    // longer than 255 entries does not survive; a 256-long row reads back as
                    // empty.
                    this.intMatrix[i] = new int[in.readUnsignedByte()];
                    for (int j = 0; j < this.intMatrix[i].length; j++) {
                        this.intMatrix[i][j] = in.readInt();
                    }
                }
            }
            if (this.longValues != null) {
                for (i = 0; i < this.longValues.length; i++) {
                    this.longValues[i] = in.readLong();
                }
            }
            if (this.stringValues != null) {
                for (i = 0; i < this.stringValues.length; i++) {
                    this.stringValues[i] = in.readUTF();
                }
            }
            if (this.stringMatrix != null) {
                for (i = 0; i < this.stringMatrix.length; i++) {
                    this.stringMatrix[i] = new String[in.readUnsignedByte()];
                    for (int j = 0; j < this.stringMatrix[i].length; j++) {
                        this.stringMatrix[i][j] = in.readUTF();
                    }
                }
            }
            if (this.boolValues != null) {
                for (i = 0; i < this.boolValues.length; i++) {
                    this.boolValues[i] = in.readBoolean();
                }
            }
            // If the stream fails before this point, both tags keep their -1 initial values.
            this.tagA = in.readShort();
            this.tagB = in.readShort();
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
     * kind must be a valid index into all six tables. The counts are signed bytes, so a negative
     * entry is treated like zero.
     */
    private void allocate() {
        if (intCounts[kind] > 0) {
            this.intValues = new int[intCounts[kind]];
        }
        if (intArrayCounts[kind] > 0) {
            this.intMatrix = new int[intArrayCounts[kind]][];
        }
        if (longCounts[kind] > 0) {
            this.longValues = new long[longCounts[kind]];
        }
        if (stringCounts[kind] > 0) {
            this.stringValues = new String[stringCounts[kind]];
        }
        if (stringArrayCounts[kind] > 0) {
            this.stringMatrix = new String[stringArrayCounts[kind]][];
        }
        if (boolCounts[kind] > 0) {
            this.boolValues = new boolean[boolCounts[kind]];
        }
    }

    /**
     * Writes kind, then each non-null group in allocate's order. Only matrix rows carry a count,
     * as the reader gets every other size from the tables. A null string or null matrix row throws
     * and yields an empty array, as does a set stateA or stateB. The two trailing shorts are
     * targetNode's and parentNode's uid, or -1.
     */
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(this.kind);
            int i;
            if (this.intValues != null) {
                for (i = 0; i < this.intValues.length; i++) {
                    out.writeInt(this.intValues[i]);
                }
            }
            if (this.intMatrix != null) {
                for (i = 0; i < this.intMatrix.length; i++) {
                    out.writeByte(this.intMatrix[i].length);
                    for (int j = 0; j < this.intMatrix[i].length; j++) {
                        out.writeInt(this.intMatrix[i][j]);
                    }
                }
            }
            if (this.longValues != null) {
                for (i = 0; i < this.longValues.length; i++) {
                    out.writeLong(this.longValues[i]);
                }
            }
            if (this.stringValues != null) {
                for (i = 0; i < this.stringValues.length; i++) {
                    out.writeUTF(this.stringValues[i]);
                }
            }
            if (this.stringMatrix != null) {
                for (i = 0; i < this.stringMatrix.length; i++) {
                    out.writeByte(this.stringMatrix[i].length);
                    for (int j = 0; j < this.stringMatrix[i].length; j++) {
                        out.writeUTF(this.stringMatrix[i][j]);
                    }
                }
            }
            if (this.boolValues != null) {
                for (i = 0; i < this.boolValues.length; i++) {
                    out.writeBoolean(this.boolValues[i]);
                }
            }
            if (this.stateA != null) {
                return new byte[0];
            }
            if (this.stateB != null) {
                return new byte[0];
            }
            out.writeShort(this.targetNode != null ? this.targetNode.uid : -1);
            out.writeShort(this.parentNode != null ? this.parentNode.uid : -1);
            byte[] result = buffer.toByteArray();
            out.close();
            buffer.close();
            return result;
        } catch (Exception exception) {
            return new byte[0];
        }
    }

    /**
     * Needs kind 5 to provide at least two int slots and one row in each matrix. When intArray is
     * given it takes precedence and stringArray is dropped; intValues[1] holds extra.
     */
    public static Payload create(int index, int[] intArray, String[] stringArray, int extra) {
        Payload payload = new Payload(5);
        payload.intValues[0] = index;
        // The matrix slot not given is left empty, not null, so toBytes can write it.
        if (intArray != null) {
            payload.intMatrix[0] = intArray;
            payload.stringMatrix[0] = new String[0];
        } else {
            payload.intMatrix[0] = new int[0];
            payload.stringMatrix[0] = stringArray;
        }
        payload.intValues[1] = extra;
        return payload;
    }
}
