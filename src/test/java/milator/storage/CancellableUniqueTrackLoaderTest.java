/*
 * Runs CancellableUniqueTrackLoader on stored routes in the caller's thread and checks what its
 * listener receives. That is either one merged EdgeUniqueTrack with points of interest, one track
 * per entry in a Vector, or nothing at all when the load is cancelled. A unique track cached at
 * another zoom is rebuilt at zoom 20. A corrupt segment file makes the loader report an error
 * while still delivering the entries it could load.
 */
package milator.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.StoredRoutes;
import milator.tracker.EdgeUniqueTrack;

@RunWith(RobolectricTestRunner.class)
public class CancellableUniqueTrackLoaderTest {

    /**
     * Both callbacks store their arguments and count the call. They share err and errStr, so the
     * last call wins.
     */
    static class Results implements UniqueTrackLoaderListener {
        EdgeUniqueTrack ut;
        Vector array;
        boolean err;
        String errStr;
        int calls = 0;

        public void allUniqueTracksLoaded(EdgeUniqueTrack ut, boolean err, String errStr) {
            this.ut = ut;
            this.err = err;
            this.errStr = errStr;
            calls++;
        }

        public void allUniqueTracksLoadedIntoArray(Vector array, boolean err, String errStr) {
            this.array = array;
            this.err = err;
            this.errStr = errStr;
            calls++;
        }
    }

    @Before
    public void setUp() {
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
    }

    /**
     * Adds the entries in order and calls run directly. individually true selects the array
     * callback, and false selects the merged one. Each run must call back exactly once.
     */
    private static Results load(boolean individually, TrackStore.TrackEntry... entries) {
        Results results = new Results();
        CancellableUniqueTrackLoader loader = new CancellableUniqueTrackLoader(null, results, null, true, individually);
        for (TrackStore.TrackEntry e : entries)
            loader.addTrackEntry(e);
        loader.run();
        assertEquals(1, results.calls);
        return results;
    }

    @Test
    public void mergesSegmentsWithPoisRecreatingMissingOrOtherZoomUniqueTracks() throws Exception {
        TrackStore.TrackEntry entry = StoredRoutes.storeTwoSegmentRoute("Lake loop");
        TrackStore.TrackStoreEntry first = (TrackStore.TrackStoreEntry) entry.getTrackSegmentEntries().elementAt(0);
        // no unique track stored yet: made from the raw tracks
        Results r = load(false, entry);
        // errStr is used as the message, so a failure shows the loader's own error text.
        assertFalse(r.errStr, r.err);
        assertEquals(20, r.ut.getZoom());
        assertEquals(4, r.ut.getSize()); // 2 + connecting edge + 1
        assertEquals(4, r.ut.getPois().getSize()); // 3 on-route + 1 along-route
        assertEquals("Start", r.ut.getPois().elementAt(0).getName());
        // The load wrote the unique track it built beside the first segment, at zoom 20.
        assertEquals(20, first.loadUniqueTrack(true).getZoom());

        // stored at another zoom: made again at zoom 20
        first.recreateUniqueTrack(true, 18);
        // Once it is recreated at zoom 18, the stored track reads back at 18. The next load must
        // notice the mismatch and write it again at 20.
        assertEquals(18, first.loadUniqueTrack(true).getZoom());
        r = load(false, entry);
        assertEquals(4, r.ut.getSize());
        assertEquals(20, first.loadUniqueTrack(true).getZoom());
    }

    @Test
    public void loadsOneTrackPerEntryAndReportsAnEntryThatFailsTwice() throws Exception {
        TrackStore.TrackEntry good = StoredRoutes.storeTwoSegmentRoute("Good");
        TrackStore.TrackEntry broken = StoredRoutes.storeTwoSegmentRoute("Broken");
        // Overwrites the Broken route's seg0.trk with three bytes so that its track cannot be
        // read.
        try (FileOutputStream out = new FileOutputStream(new File(broken.getDir(), "seg0.trk"))) {
            out.write(new byte[] {1, 2, 3});
        }

        // In individual mode the good entry still yields one track. Its four edges chain five
        // vertices, which gives the 10 lon/lat floats checked below.
        Results r = load(true, good, broken);
        assertTrue(r.err);
        // The error text starts with the name of the entry that failed.
        assertTrue(r.errStr, r.errStr.startsWith("Loading track Broken "));
        assertEquals(1, r.array.size());
        EdgeUniqueTrack ut = (EdgeUniqueTrack) r.array.elementAt(0);
        assertEquals(10, ut.getAsLonLatArray().size());

        // With the broken entry first in merged mode, the error is still reported, and the good
        // entry's four edges still arrive.
        r = load(false, broken, good);
        assertTrue(r.err);
        assertNotNull(r.ut);
        assertEquals(4, r.ut.getSize());
    }

    @Test
    public void cancelledLoadClearsTheTrackAndTellsNobody() throws Exception {
        TrackStore.TrackEntry entry = StoredRoutes.storeTwoSegmentRoute("Lake loop");
        // The track starts with one edge, so an empty track afterwards shows that cancelling
        // cleared what the loader was given.
        EdgeUniqueTrack ut = EdgeUniqueTrack.makeEdgeUniqueTrack(true, 20);
        ut.addEdge(1, 2, 3, 4);
        Results results = new Results();
        CancellableUniqueTrackLoader loader = new CancellableUniqueTrackLoader(ut, results, null, true);
        loader.addTrackEntry(entry);
        // Cancelling before run means run makes no callback and leaves the passed track empty.
        loader.cancel();
        loader.run();
        assertEquals(0, results.calls);
        assertEquals(0, ut.getSize());
        assertNull(results.ut);
    }
}
