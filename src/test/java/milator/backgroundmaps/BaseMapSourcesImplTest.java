/*
 * Tests how the base-map source list is built, read from disk and refreshed over the network. Each
 * test builds a fresh BaseMapSourcesImpl and reads its entries as Quartets, whose first element is
 * the key. The built-in sources always come first and the refresh entry always comes last. A list
 * file written by hand, or saved by a refresh, is read by the next instance that is built. The
 * network test waits on a latch that the refresh listener counts down.
 */
package milator.backgroundmaps;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.stubserver.StubServer;
import milator.util.FileUtil;
import milator.util.Quartet;

@RunWith(RobolectricTestRunner.class)
public class BaseMapSourcesImplTest {

    @Before
    public void setUp() {
        // Runs before each test so DeviceContext is prepared before any BaseMapSourcesImpl is
        // built, without showing any UI.
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
    }

    /**
     * Keeps only each Quartet's first element, its key, in the same order, so whole lists can be
     * compared as key lists.
     */
    private static Vector keys(Vector sources) {
        Vector keys = new Vector();
        for (Object o : sources)
            keys.addElement(((Quartet) o).first);
        return keys;
    }

    @Test
    public void builtInsWhenNoListFile() {
        BaseMapSourcesImpl bms = new BaseMapSourcesImpl();
        Vector keys = keys(bms.getAvailableSourceKeys());
        // Four entries: the three built-ins listed in the next test, then the refresh key.
        assertEquals(4, keys.size());
        assertEquals("blc_bundled_terrain", keys.firstElement());
        assertEquals(BaseMapSources.REFRESH_AVAIL_SOURCES_KEY, keys.lastElement());
        assertTrue(bms.isBaseMapVector("blc_bundled_bright"));
        assertEquals("asset://styles/nautical-v6-bright.json", bms.getStyleUrl("blc_bundled_bright"));
        // An unknown key gets the default nautical style rather than null.
        assertEquals("asset://styles/nautical-v6.json", bms.getStyleUrl("unknown"));
    }

    @Test
    public void listFileGetsBuiltInsFirstAndTruncatedRecordDropped() throws IOException {
        BaseMapSourcesImpl bms = new BaseMapSourcesImpl();
        // The first instance is used only for the file path, so a second instance is built after
        // writing so that it reads the file.
        FileUtil.writeStringToFile(bms.getAvailSourcesDbFileUrl(),
                "key,name,url,isstyle\ntopo\nTopo\nhttp://x/topo.json\n0\nvec\nVec\nhttp://x/vec.json\n1\ncut\nCut\n");
        bms = new BaseMapSourcesImpl();
        Vector keys = keys(bms.getAvailableSourceKeys());
        assertEquals("[blc_bundled_terrain, blc_bundled_bright, blc_hybrid_satellite, topo, vec, "
                + BaseMapSources.REFRESH_AVAIL_SOURCES_KEY + "]", keys.toString());
        assertFalse(bms.isBaseMapVector("topo"));
        // With isstyle 0, "topo" is a raster source, so its style falls back to the default; "vec"
        // has isstyle 1, so its own url is its style.
        assertEquals("asset://styles/nautical-v6.json", bms.getStyleUrl("topo"));
        assertEquals("http://x/vec.json", bms.getStyleUrl("vec"));
    }

    /**
     * Records the listener's arguments. The latch lets the test thread wait for a callback that
     * may arrive on another thread.
     */
    static class Result implements BaseMapSources.BaseMapSourcesRefreshListener {
        final CountDownLatch done = new CountDownLatch(1);
        Vector sources;
        boolean isError;
        String error;

        public void basemapSourcesRefreshed(Vector sourcesV, boolean isError, String errorString) {
            sources = sourcesV;
            this.isError = isError;
            error = errorString;
            done.countDown();
        }
    }

    @Test
    public void refreshOverNetworkSavesTheListAndCallsBack() throws Exception {
        StubServer server = StubServer.start();
        Result result = new Result();
        BaseMapSourcesImpl bms = new BaseMapSourcesImpl();
        try {
            // The refresh reads the server address from the preferences, so it is pointed at the
            // server before the call.
            TrackStorePreferences.getInstance().setServerBaseUrl(server.getBaseUrl());
            bms.refreshAvailableSources(result);
            // await returns false after ten seconds without a callback, which fails the test.
            assertTrue(result.done.await(10, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
        // The error text is the assertion message, so a failed refresh shows why.
        assertFalse(result.error, result.isError);
        Vector keys = keys(result.sources);
        assertEquals(7, keys.size());
        assertTrue(keys.contains("outdoors_vector"));
        // The JSON url is the server base, then "/basemaps/", then the key, then ".json".
        assertEquals(server.getBaseUrl() + "/basemaps/topo_raster.json", bms.getBaseMapJsonUrl("topo_raster"));
        assertTrue(bms.isBaseMapVector("outdoors_vector"));
        // the list was saved: a new instance starts from it
        assertEquals(keys, keys(new BaseMapSourcesImpl().getAvailableSourceKeys()));

        // with the server gone the listener hears of the error
        Result failed = new Result();
        bms.refreshAvailableSources(failed);
        assertTrue(failed.done.await(10, TimeUnit.SECONDS));
        assertTrue(failed.isError);
        // On error the listener gets no list at all, not an empty one.
        assertNull(failed.sources);
    }
}
