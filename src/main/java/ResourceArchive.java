/*
 * Reads named entries from a packed resource file through one forward-only stream, or from loose
 * class-path files when useLooseFiles is set. openPak loads the entry table, seekEntry moves the
 * stream to an entry, and readResource reads it and records in currentOffset where the stream now
 * stands. Because the stream cannot go back, seeking to an earlier entry reopens the file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceArchive {
  public static boolean useLooseFiles = false;

  private static DataInputStream pakStream;

  /**
   * Empty means no pak is loaded; openPak compares against it to skip reloading the same file.
   */
  public static String pakName = "";

  private static String[] entryNames;

  private static int[] entryOffsets;

  private static int[] entrySizes;

  private static int currentOffset;

  private static int currentIndex;

  // Header: header size, entry count, then name, offset and size per entry.
  public static final void openPak(String pakName) {
    if (ResourceArchive.pakName.equals(pakName))
      return; 
    try {
      closePak(true);
      ResourceArchive.pakName = pakName;
      pakStream = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream(ResourceArchive.pakName));
      short headerSize = pakStream.readShort();
      entryNames = new String[pakStream.readShort()];
      entryOffsets = new int[entryNames.length];
      entrySizes = new int[entryNames.length];
      for (int i = 0; i < entryNames.length; i++) {
        entryNames[i] = pakStream.readUTF();
        // Offsets in the file count from the end of the header, so headerSize is added to make
        // them positions in the whole file.
        entryOffsets[i] = pakStream.readInt() + headerSize;
        entrySizes[i] = pakStream.readShort();
      } 
      // The stream now sits at the end of the header, which is where currentOffset starts.
      currentOffset = headerSize;
    } catch (Exception exception) {}
  }

  /**
   * Needs openPak first unless useLooseFiles is set. Any failure, including an unknown name, clears
   * useLooseFiles and returns null.
   */
  public static final byte[] readResource(String resourceName) {
    try {
      if (useLooseFiles)
        return readLooseFile(resourceName); 
      DataInputStream dataInputStream = seekEntry(resourceName);
      byte[] resourceData = new byte[entrySizes[currentIndex]];
      dataInputStream.readFully(resourceData);
      // Position just after the entry, which the next seekEntry uses to choose between skipping
      // and reopening.
      currentOffset = entryOffsets[currentIndex] + entrySizes[currentIndex];
      return resourceData;
    } catch (Exception exception) {
      useLooseFiles = false;
      return null;
    } 
  }

  private static byte[] readLooseFile(String path) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    InputStream inputStream = MainMidlet.instance.getClass().getResourceAsStream("/" + path);
    int byteValue = 0;
    // Copies the file one byte at a time until end of stream.
    while ((byteValue = inputStream.read()) != -1)
      outputStream.write(byteValue); 
    inputStream.close();
    return outputStream.toByteArray();
  }

  // Skips forward when possible, otherwise reopens the pak and seeks from the start.
  public static final DataInputStream seekEntry(String entryName) {
    try {
      int i;
      for (i = 0; i < entryNames.length; i++) {
        if (entryName.equals(entryNames[i])) {
          // Example: with currentOffset 500, an entry at 300 needs a reopen and a 300-byte skip
          // from the start, while an entry at 800 needs only a 300-byte skip. An unknown name
          // returns null.
          if (pakStream == null || currentOffset > entryOffsets[i]) {
            // Passing false keeps the name and table, so the file can be reopened by pakName.
            closePak(false);
            pakStream = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream(pakName));
            pakStream.skipBytes(entryOffsets[i]);
          } else if (currentOffset <= entryOffsets[i]) {
            pakStream.skip((entryOffsets[i] - currentOffset));
          } 
          currentIndex = i;
          return pakStream;
        } 
      } 
      return null;
    } catch (Exception exception) {
      return null;
    } 
  }

  /**
   * Does nothing when no stream is open, so clearAll then leaves the name and table in place.
   */
  public static final void closePak(boolean clearAll) {
    if (pakStream != null) {
      if (clearAll) {
        pakName = "";
        entryNames = null;
        entryOffsets = null;
        entrySizes = null;
      } 
      try {
        pakStream.close();
        pakStream = null;
      } catch (Exception exception) {}
      System.gc();
    } 
  }
}
