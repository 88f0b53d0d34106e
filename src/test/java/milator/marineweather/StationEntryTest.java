/*
 * Checks that StationEntry records survive writing and reading back as text lines. For each of
 * types 0 to 2, an entry is made, written with writeLineRecord and parsed again with
 * parseLineRecord. The parsed entry must be equal, hash alike and of the same class. Its projected
 * X and Y must match ProjectionUtil at the entry's fixed zoom. A second parse on the exhausted
 * reader must throw EOFException. Malformed records and unknown types parse to null.
 */
package milator.marineweather;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

public class StationEntryTest {

    private static LineNumberReader reader(String s) {
        return new LineNumberReader(new StringReader(s));
    }

    @Test
    public void recordsOfEachTypeAreWrittenAndReadBack() throws Exception {
        for (int type = 0; type <= 2; type++) {
            // The constructor takes longitude before latitude, while toCanvasPoint below takes
            // latitude first.
            StationEntry e = StationEntry.makeStationEntry("id" + type, "Station " + type, -122.41f, 37.8f, type);
            assertEquals(type, e.getType());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            e.writeLineRecord(new PrintStream(buf), StationEntry.NUM_LINES_PER_STATION_ENTRY);
            LineNumberReader r = reader(buf.toString());
            StationEntry back = StationEntry.parseLineRecord(r, StationEntry.NUM_LINES_PER_STATION_ENTRY, type);
            assertEquals(e, back);
            // A HashSet of size one shows that equal entries also have equal hash codes.
            assertEquals(1, new java.util.HashSet<StationEntry>(java.util.Arrays.asList(e, back)).size());
            assertEquals(e.getClass(), back.getClass());
            assertEquals("Station " + type, back.getStationName());
            assertEquals(-122.41f, back.getLongitude(), 0f);
            CanvasPoint cp = ProjectionUtil.toCanvasPoint(37.8f, -122.41f, StationEntry.ZOOM_TO_COMPUTE_MERCXY);
            assertEquals(cp.X, back.getX());
            assertEquals(cp.Y, back.getY());
            try {
                // The reader is used up, so a second parse hits end of input and throws.
                StationEntry.parseLineRecord(r, StationEntry.NUM_LINES_PER_STATION_ENTRY, type);
                fail("no EOF");
            } catch (EOFException expected) {
            }
        }
    }

    @Test
    public void badRecordsAndUnknownTypesGiveNull() throws Exception {
        // The third line, the longitude, is not a number, so the parse gives null.
        assertNull(StationEntry.parseLineRecord(reader("id\nname\nwest\n37.8\n\n"), 5, 0));
        // The fields are valid but type 3 is unknown, so the parse gives null.
        assertNull(StationEntry.parseLineRecord(reader("id\nname\n-122\n37.8\n\n"), 5, 3));
    }
}
