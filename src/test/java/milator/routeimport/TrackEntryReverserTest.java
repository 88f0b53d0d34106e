/*
 * Stores a two-segment route with on-route and along-route points of interest and reverses it with
 * TrackEntryReverser. The new entry is then read back from the track store to check that segments,
 * positions, time offsets and point order all run the other way. The original entry keeps its
 * name, and the reversed one gets a prefix.
 */
package milator.routeimport;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.StoredRoutes;
import milator.pois.PoiCollection;
import milator.storage.DeviceContext;
import milator.storage.TrackStore;
import milator.tracker.Track;
import milator.util.IntVector;

@RunWith(RobolectricTestRunner.class)
public class TrackEntryReverserTest {

    /**
     * Formats each position as "lat/lon@offset", separated by spaces, for example "45.0/-93.0@0
     * 45.001/-93.0@90".
     */
    private static String positions(Track t) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.getPositionCount(); i++)
            sb.append(t.getPosition(i).latitude).append('/').append(t.getPosition(i).longitude)
                    .append('@').append(t.getPosition(i).getTimeOffset()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void storedRouteComesBackAsANewEntryRunningTheOtherWay() throws Exception {
        // Prepares device storage without UI, so the track store has its directories before
        // StoredRoutes writes into them.
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
        TrackStore.TrackEntry original = StoredRoutes.store("Ridge", new double[][] {
                {1000000, 45.000, -93.000, 0, 45.001, -93.000, 60, 45.002, -93.000, 150},
                {1600000, 45.002, -93.001, 0, 45.003, -93.001, 30}},
                new String[] {"Start", "Turn", "End"}, new int[] {0, 2, 4},
                new double[][] {{45.0005, -92.999}, {45.0025, -93.002}});

        // before and after bracket the reversal, so the new entry's start time can be shown to be
        // set while reversing.
        long before = System.currentTimeMillis();
        TrackStore.TrackEntry reversed = new TrackEntryReverser().reverseOneTrackEntry(original);
        long after = System.currentTimeMillis();

        // read back from the store as a stored entry
        TrackStore.TrackEntry stored = new TrackStore.TrackEntry(
                new java.io.File(TrackStore.getTracksDir(), "entry1"));
        assertEquals("Reversed - Ridge", stored.getName());
        assertEquals("Ridge", original.getName());
        Vector segs = stored.getTrackSegmentEntries();
        assertEquals(2, segs.size());
        Track first = ((TrackStore.TrackStoreEntry) segs.elementAt(0)).loadTrack();
        Track second = ((TrackStore.TrackStoreEntry) segs.elementAt(1)).loadTrack();
        // The original second segment had offsets 0 and 30. Reversed, it comes first, with offsets
        // 30-30=0 and 30-0=30 and its points in reverse order.
        assertEquals("45.003/-93.001@0 45.002/-93.001@30", positions(first));
        // The original first segment had offsets 0, 60 and 150. Reversed, these become 150-150=0,
        // 150-60=90 and 150-0=150.
        assertEquals("45.002/-93.0@0 45.001/-93.0@90 45.0/-93.0@150", positions(second));
        long start = first.getStartTime();
        assertEquals(true, start >= before && start <= after);
        // The second segment starts 30 s after the first, which is the length of the new first
        // segment.
        assertEquals(start + 30 * 1000, second.getStartTime());

        PoiCollection onRoute = stored.loadOnRoutePois(20);
        IntVector indices = stored.loadOnRoutePoisIndex();
        // The route has five positions, so index i maps to 4-i: 0, 2, 4 become 4, 2, 0. In
        // ascending order these pair with End, Turn and Start, which is why the index list still
        // reads 0 2 4.
        assertEquals("End Turn Start", onRoute.elementAt(0).getName() + " " + onRoute.elementAt(1).getName()
                + " " + onRoute.elementAt(2).getName());
        assertEquals("0 2 4", indices.elementAt(0) + " " + indices.elementAt(1) + " " + indices.elementAt(2));
        // End sat at the original's last point, latitude 45.003, which is now the first point.
        assertEquals(45.003f, onRoute.elementAt(0).getLatitude(), 1e-6);
        PoiCollection along = stored.loadAlongRoutePois(20);
        // The along-route points also come back in reverse order, the second one first.
        assertEquals("W2", along.elementAt(0).getName());
        assertEquals("W1", along.elementAt(1).getName());
        assertEquals(reversed.getName(), stored.getName());
    }
}
