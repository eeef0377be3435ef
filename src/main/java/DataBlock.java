/*
 * Holds one typed record of ints, int arrays, longs, strings, string arrays and booleans, and
 * turns it into bytes and back. The static count tables, indexed by the block's type, fix how many
 * of each kind a block gets, and allocateArrays reads them, so they must be filled before any
 * block is built. toBytes writes the type, each non-null group in a fixed order, then two shorts
 * taken from nodeA and nodeB. The byte constructor reads the same order back, so after a round
 * trip the node ids arrive as rowIndex and colIndex and the node links stay null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class DataBlock {
  /**
   * Block type, which indexes every count table, so a value outside their length throws in
   * allocateArrays.
   */
  public int index;

  /**
   * One count table per value kind; the same index into each table describes one block type.
   */
  public static byte[] intCounts;

  public static byte[] intArrayCounts;

  public static byte[] longCounts;

  public static byte[] stringCounts;

  public static byte[] stringArrayCounts;

  public static byte[] boolCounts;

  public Sprite linkA;

  public Sprite linkB;

  public SceneNode nodeA;

  public SceneNode nodeB;

  /**
   * Stays -1 unless the byte constructor reads it; toBytes writes node ids into these two slots,
   * with -1 for a missing node.
   */
  public int rowIndex = -1;

  public int colIndex = -1;

  public int[] intValues;

  public int[][] intArrays;

  public long[] longValues;

  public String[] stringValues;

  public String[][] stringArrays;

  public boolean[] boolValues;

  public DataBlock(int eventId) {
    index = eventId;
    allocateArrays();
  }

  public DataBlock(int eventId, Sprite actor) {
    this(eventId);
    linkA = actor;
  }

  public DataBlock(int eventId, Sprite actor, Sprite target) {
    this(eventId, actor);
    linkB = target;
  }

  public DataBlock(int eventId, SceneNode node) {
    this(eventId);
    nodeA = node;
  }

  /**
   * Reads fields in exactly the order toBytes writes them. Any failure, such as short data or an
   * unknown type, is swallowed and leaves the block filled only up to the failing read, with row
   * and column still -1 if the tail was not reached.
   */
  public DataBlock(byte[] data) {
    DataInputStream dataInputStream = null;
    try {
      dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
      index = dataInputStream.readInt();
      allocateArrays();
      int i;
      if (intValues != null)
        for (i = 0; i < intValues.length; i++)
          intValues[i] = dataInputStream.readInt();  
      if (intArrays != null)
        for (i = 0; i < intArrays.length; i++) {
          // The length prefix is one unsigned byte, so an inner array holds up to 255 values.
          intArrays[i] = new int[dataInputStream.readUnsignedByte()];
          for (int j = 0; j < intArrays[i].length; j++)
            intArrays[i][j] = dataInputStream.readInt(); 
        }  
      if (longValues != null)
        for (i = 0; i < longValues.length; i++)
          longValues[i] = dataInputStream.readLong();  
      if (stringValues != null)
        for (i = 0; i < stringValues.length; i++)
          stringValues[i] = dataInputStream.readUTF();  
      if (stringArrays != null)
        for (i = 0; i < stringArrays.length; i++) {
          stringArrays[i] = new String[dataInputStream.readUnsignedByte()];
          for (int j = 0; j < stringArrays[i].length; j++)
            stringArrays[i][j] = dataInputStream.readUTF(); 
        }  
      if (boolValues != null)
        for (i = 0; i < boolValues.length; i++)
          boolValues[i] = dataInputStream.readBoolean();  
      rowIndex = dataInputStream.readShort();
      colIndex = dataInputStream.readShort();
    } catch (Exception exception) {
    
    } finally {
      if (dataInputStream != null)
        try {
          dataInputStream.close();
        } catch (Exception exception) {} 
    } 
  }

  // Array sizes come from the per-type count tables indexed by block type.
  public final void allocateArrays() {
    // Counts are signed bytes, so zero or a count above 127 (read as negative) leaves the field
    // null, and null groups add no bytes when serialized.
    if (intCounts[index] > 0)
      intValues = new int[intCounts[index]]; 
    if (intArrayCounts[index] > 0)
      intArrays = new int[intArrayCounts[index]][]; 
    if (longCounts[index] > 0)
      longValues = new long[longCounts[index]]; 
    if (stringCounts[index] > 0)
      stringValues = new String[stringCounts[index]]; 
    if (stringArrayCounts[index] > 0)
      stringArrays = new String[stringArrayCounts[index]][]; 
    if (boolCounts[index] > 0)
      boolValues = new boolean[boolCounts[index]]; 
  }

  /**
   * Example: a type with two ints and one boolean gives 4 bytes of type, 8 of ints, 1 of boolean
   * and two 2-byte shorts, 17 bytes in all. Any exception, such as a null string or a null inner
   * array, yields an empty array instead.
   */
  public final byte[] toBytes() {
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      dataOutputStream.writeInt(index);
      int i;
      if (intValues != null)
        for (i = 0; i < intValues.length; i++)
          dataOutputStream.writeInt(intValues[i]);  
      if (intArrays != null)
        for (i = 0; i < intArrays.length; i++) {
          // Only the low eight bits of the length are written, matching the unsigned byte the
          // reader expects.
          dataOutputStream.writeByte(intArrays[i].length);
          for (int j = 0; j < intArrays[i].length; j++)
            dataOutputStream.writeInt(intArrays[i][j]); 
        }  
      if (longValues != null)
        for (i = 0; i < longValues.length; i++)
          dataOutputStream.writeLong(longValues[i]);  
      if (stringValues != null)
        for (i = 0; i < stringValues.length; i++)
          dataOutputStream.writeUTF(stringValues[i]);  
      if (stringArrays != null)
        for (i = 0; i < stringArrays.length; i++) {
          dataOutputStream.writeByte(stringArrays[i].length);
          for (int j = 0; j < stringArrays[i].length; j++)
            dataOutputStream.writeUTF(stringArrays[i][j]); 
        }  
      if (boolValues != null)
        for (i = 0; i < boolValues.length; i++)
          dataOutputStream.writeBoolean(boolValues[i]);  
      if (linkA != null)
        return new byte[0]; 
      if (linkB != null)
        return new byte[0]; 
      if (nodeA != null) {
        dataOutputStream.writeShort(nodeA.id);
      } else {
        dataOutputStream.writeShort(-1);
      } 
      if (nodeB != null) {
        dataOutputStream.writeShort(nodeB.id);
      } else {
        dataOutputStream.writeShort(-1);
      } 
      byte[] bytes = byteArrayOutputStream.toByteArray();
      dataOutputStream.close();
      byteArrayOutputStream.close();
      return bytes;
    } catch (Exception exception) {
      return new byte[0];
    } 
  }

  /**
   * Type 5 must have an int count of at least two, or the stores below throw.
   */
  public static final DataBlock createDialog(int textId, int speaker) {
    DataBlock dataBlock = new DataBlock(5);
    dataBlock.intValues[0] = textId;
    dataBlock.intValues[1] = speaker;
    return dataBlock;
  }
}
