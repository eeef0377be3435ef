/*
 * DataRecord holds a payload whose array sizes come from static per-type count tables indexed by
 * typeId, and converts it to and from bytes. Constructors that take a typeId call allocateArrays,
 * and the byte constructor reads the typeId first and then does the same. Both the byte
 * constructor and toBytes walk the arrays in one fixed order: ints, intGroups, longs, strings,
 * stringGroups, flags, then two shorts. The trailing shorts are written from the command indexes
 * and read back into tagOne and tagTwo. The count tables must be assigned before any record is
 * built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class DataRecord {
    /**
     * Used as an index into every count table, so it must be within their bounds or allocateArrays
     * throws.
     */
    public int typeId;
    
    // Per-type sizes of each payload array, indexed by typeId.
    public static byte[] intCounts;
    /**
     * Counts are bytes, so a table allows at most 127 entries per type, and a zero or negative
     * count leaves that array null.
     */
    public static byte[] intGroupCounts;
    public static byte[] longCounts;
    public static byte[] stringCounts;
    public static byte[] stringGroupCounts;
    public static byte[] flagCounts;

    public Sprite firstLink;
    
    public Sprite secondLink;
    
    public Command firstCommand;
    
    public Command secondCommand;

    /**
     * On decode this takes the first trailing short, which toBytes writes from firstCommand's
     * index, so -1 means no command.
     */
    public int tagOne = -1;
    
    public int tagTwo = -1;
    
    public int[] ints;
    
    /**
     * Only the outer array is allocated; each inner group must be set before toBytes, since
     * writing reads its length.
     */
    public int[][] intGroups;
    
    public long[] longs;
    
    public String[] strings;

    public String[][] stringGroups;    
    
    public boolean[] flags;
        
    public DataRecord(int typeId) {
        this.typeId = typeId;
        allocateArrays();
    }

    public DataRecord(int typeId, Sprite firstLink) {
        this(typeId);
        this.firstLink = firstLink;
    }

    public DataRecord(int typeId, Sprite firstLink, Sprite secondLink) {
        this(typeId, firstLink);
        this.secondLink = secondLink;
    }

    public DataRecord(int typeId, Command firstCommand) {
        this(typeId);
        this.firstCommand = firstCommand;
    }

    /**
     * An exception while reading is swallowed. A truncated input keeps the values decoded so far,
     * and everything after them stays at its default.
     */
    public DataRecord(byte[] data) {
        DataInputStream is = null;
        try {
            is = new DataInputStream(new ByteArrayInputStream(data));
            typeId = is.readInt();
            allocateArrays();
            if (ints != null) {
                for (int i = 0; i < ints.length; ++i) {
                    ints[i] = is.readInt();
                }
            }
            if (intGroups != null) {
                for (int i = 0; i < intGroups.length; ++i) {
                    // The length prefix is read unsigned (0 to 255), while writeByte keeps only
                    // the low 8 bits. A group therefore round-trips only if it holds at most 255
                    // entries.
                    intGroups[i] = new int[is.readUnsignedByte()];
                    for (int j = 0; j < intGroups[i].length; ++j) {
                        intGroups[i][j] = is.readInt();
                    }
                }
            }
            if (longs != null) {
                for (int i = 0; i < longs.length; ++i) {
                    longs[i] = is.readLong();
                }
            }
            if (strings != null) {
                for (int i = 0; i < strings.length; ++i) {
                    strings[i] = is.readUTF();
                }
            }
            if (stringGroups != null) {
                for (int i = 0; i < stringGroups.length; ++i) {
                    stringGroups[i] = new String[is.readUnsignedByte()];
                    for (int j = 0; j < stringGroups[i].length; ++j) {
                        stringGroups[i][j] = is.readUTF();
                    }
                }
            }
            if (flags != null) {
                for (int i = 0; i < flags.length; ++i) {
                    flags[i] = is.readBoolean();
                }
            }
            // readShort sign-extends, so a written -1 comes back as -1. Any other index must fit
            // in 16 bits.
            tagOne = is.readShort();
            tagTwo = is.readShort();
        } catch (Exception e) {
            
        } finally {
            if (is != null) { try { is.close(); } catch (Exception ignore) {} }
        }
    }

    // Creates the payload arrays sized by the per-type count tables.
    private void allocateArrays() {
        if (intCounts[typeId] > 0) {
            ints = new int[intCounts[typeId]];
        }
        if (intGroupCounts[typeId] > 0) {
            intGroups = new int[intGroupCounts[typeId]][];
        }
        if (longCounts[typeId] > 0) {
            longs = new long[longCounts[typeId]];
        }
        if (stringCounts[typeId] > 0) {
            strings = new String[stringCounts[typeId]];
        }
        if (stringGroupCounts[typeId] > 0) {
            stringGroups = new String[stringGroupCounts[typeId]][];
        }
        if (flagCounts[typeId] > 0) {
            flags = new boolean[flagCounts[typeId]];
        }
    }

    /**
     * Returns an empty array both when a sprite link is set and when any write throws, for example
     * on a null string or inner group.
     */
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(typeId);
            if (ints != null) {
                for (int i = 0; i < ints.length; ++i) {
                    dos.writeInt(ints[i]);
                }
            }
            if (intGroups != null) {
                for (int i = 0; i < intGroups.length; ++i) {
                    dos.writeByte(intGroups[i].length);
                    for (int j = 0; j < intGroups[i].length; ++j) {
                        dos.writeInt(intGroups[i][j]);
                    }
                }
            }
            if (longs != null) {
                for (int i = 0; i < longs.length; ++i) {
                    dos.writeLong(longs[i]);
                }
            }
            if (strings != null) {
                for (int i = 0; i < strings.length; ++i) {
                    dos.writeUTF(strings[i]);
                }
            }
            if (stringGroups != null) {
                for (int i = 0; i < stringGroups.length; ++i) {
                    dos.writeByte(stringGroups[i].length);
                    for (int j = 0; j < stringGroups[i].length; ++j) {
                        dos.writeUTF(stringGroups[i][j]);
                    }
                }
            }
            if (flags != null) {
                for (int i = 0; i < flags.length; ++i) {
                    dos.writeBoolean(flags[i]);
                }
            }
            // Records linked to sprites are not serialized.
            if (firstLink != null) {
                return new byte[0];
            }
            if (secondLink != null) {
                return new byte[0];
            }
            // Writes -1 when there is no command, matching the tags' default after decoding.
            dos.writeShort(firstCommand != null ? firstCommand.index : -1);
            dos.writeShort(secondCommand != null ? secondCommand.index : -1);
            // DataOutputStream writes straight through to baos, so the bytes are complete without
            // a flush.
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static DataRecord create(int firstValue, int[] intGroup, String[] stringGroup, int secondValue) {
        // Type 5 needs at least two ints and one slot in both intGroups and stringGroups, or the
        // assignments below throw.
        DataRecord dataRecord = new DataRecord(5);
        dataRecord.ints[0] = firstValue;
        // The group not given is left empty, not null, so toBytes can write it.
        if (intGroup != null) {
            dataRecord.intGroups[0] = intGroup;
            dataRecord.stringGroups[0] = new String[0];
        } else {
            dataRecord.intGroups[0] = new int[0];
            dataRecord.stringGroups[0] = stringGroup;
        }
        // For example, create(7, new int[]{1, 2}, null, 9) gives ints {7, 9}, intGroups[0] = {1,
        // 2}, and an empty stringGroups[0].
        dataRecord.ints[1] = secondValue;
        return dataRecord;
    }
}
