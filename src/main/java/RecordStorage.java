/*
 * Persists settings and a saved game in one record store, writing and reading each slot's values
 * as a data stream in a fixed order. Slot n is stored under record id n + 1, since record ids
 * start at 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
  public static int savedScore;

  // Record 0 holds settings, record 1 the saved game bytes.
  public static final void loadRecord(int recordIndex) {
    String recordStoreName = "stranded";
    try {
      RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
      // A slot is read only when the store holds more records than its index; otherwise the
      // current values stay as they are, and any failure is ignored.
      if (store.getNumRecords() > recordIndex) {
        byte[] recordBytes = store.getRecord(recordIndex + 1);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordBytes);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        if (recordIndex == 0) {
          savedScore = dataInputStream.readInt();
          GameCanvas2.musicEnabled = dataInputStream.readBoolean();
          GameCanvas2.soundEnabled = dataInputStream.readBoolean();
          GameCanvas2.savedGameExists = dataInputStream.readBoolean();
        } else if (recordIndex == 1) {
          // Saved game bytes carry a short length prefix; a length of zero or less leaves
          // savedGameData unchanged.
          short byteCount = dataInputStream.readShort();
          if (byteCount > 0) {
            Renderer.savedGameData = new byte[byteCount];
            dataInputStream.readFully(Renderer.savedGameData);
          } 
        } 
        dataInputStream.close();
        byteArrayInputStream.close();
      } 
      store.closeRecordStore();
    } catch (Exception e) {}
  }

  public static final boolean saveRecord(int recordIndex) {
    String recordStoreName = "stranded";
    try {
      RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      if (recordIndex == 0) {
        // Settings take 7 bytes: one int and three booleans.
        dataOutputStream.writeInt(savedScore);
        dataOutputStream.writeBoolean(GameCanvas2.musicEnabled);
        dataOutputStream.writeBoolean(GameCanvas2.soundEnabled);
        dataOutputStream.writeBoolean(GameCanvas2.savedGameExists);
      } else if (recordIndex == 1) {
        dataOutputStream.writeShort(Renderer.savedGameData.length);
        dataOutputStream.write(Renderer.savedGameData);
      } 
      byte[] recordBytes = byteArrayOutputStream.toByteArray();
      dataOutputStream.close();
      byteArrayOutputStream.close();
      // A missing slot is appended and gets the next record id, so slot 0 must exist before slot 1
      // is first saved for the ids to line up.
      if (store.getNumRecords() <= recordIndex) {
        store.addRecord(recordBytes, 0, recordBytes.length);
      } else {
        store.setRecord(recordIndex + 1, recordBytes, 0, recordBytes.length);
      } 
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    } 
  }
}
