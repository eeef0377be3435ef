/*
 * Checks that DataRecord and Payload round-trip through toBytes and their byte[] constructors when
 * one group holds more than 127 values. The static count tables are set once before the tests,
 * with only the last of their six entries non-zero: two ints, one int group and one string group.
 * The same tables serve both classes, so the tests rely on this layout and on no other test
 * changing it.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** DataRecord and Payload records round-trip what their factories build. */
public class RecordBytesTest {
    /**
     * 130 names, more than 127, each set to the same text before the tests.
     */
    static final String[] NAMES = new String[130];

    @BeforeClass
    public static void typeFiveHoldsTwoIntsAnIntGroupAndAStringGroup() {
        byte[] none = new byte[6];
        byte[] two = { 0, 0, 0, 0, 0, 2 };
        byte[] one = { 0, 0, 0, 0, 0, 1 };
        DataRecord.intCounts = Payload.intCounts = two;
        DataRecord.intGroupCounts = Payload.intArrayCounts = one;
        DataRecord.stringGroupCounts = Payload.stringArrayCounts = one;
        DataRecord.longCounts = DataRecord.stringCounts = DataRecord.flagCounts = none;
        Payload.longCounts = Payload.stringCounts = Payload.boolCounts = none;
        Arrays.fill(NAMES, "name");
    }

    @Test
    public void aDataRecordKeepsTheGroupItIsGivenOfMoreThan127Values() {
        // create gets 200 ints and no names, and 3 ends up in ints[1]; the null string group reads
        // back as length 0.
        DataRecord scores = new DataRecord(DataRecord.create(6, new int[200], null, 3).toBytes());
        assertEquals(200, scores.intGroups[0].length);
        assertEquals(0, scores.stringGroups[0].length);
        assertEquals(3, scores.ints[1]);
        DataRecord names = new DataRecord(DataRecord.create(6, null, NAMES, 3).toBytes());
        assertEquals(0, names.intGroups[0].length);
        assertEquals(130, names.stringGroups[0].length);
    }

    @Test
    public void aPayloadKeepsTheMatrixSlotItIsGivenOfMoreThan127Values() {
        Payload ints = new Payload(Payload.create(6, new int[200], null, 3).toBytes());
        assertEquals(200, ints.intMatrix[0].length);
        assertEquals(0, ints.stringMatrix[0].length);
        assertEquals(3, ints.intValues[1]);
        Payload strings = new Payload(Payload.create(6, null, NAMES, 3).toBytes());
        assertEquals(130, strings.stringMatrix[0].length);
    }
}
