/*
 * Checks BaseMap's key scheme, its view parameters and its tile cache folders once the device
 * context is prepared without UI. A key encodes a country code and a base type, and both must
 * decode back for every code from 0 to 42 under both types. The server-side subscription name for
 * each code must also map back to that code.
 */
package milator.storage;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.grid.WGS84Position;
import milator.view.MapViewParams;

@RunWith(RobolectricTestRunner.class)
public class BaseMapTest {

    @Before
    public void setUp() {
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
    }

    @Test
    public void keysCarryCountryAndTypeBothWays() {
        RestUrls rurls = RestUrls.getInstance();
        // Covers each code from 0 to 42 inclusive under both base types.
        for (int code = 0; code <= 42; code++) {
            for (int type : new int[] {BaseMap.MAPQUEST_BASE_TYPE, BaseMap.GLOBAL_AREA_BASE_TYPE}) {
                String key = BaseMap.getMapKey(code, type);
                assertTrue(BaseMap.isBaseMapKey(key));
                // The key is passed as the assert message, so a failure shows which key did not
                // decode.
                assertEquals(key, code, BaseMap.baseMapKeyToCountryCode(key));
                assertEquals(type, BaseMap.baseMapKeyToType(key));
                assertEquals(type == BaseMap.GLOBAL_AREA_BASE_TYPE, BaseMap.isGlobalAreaBaseMapKey(key));
            }
            assertEquals(code, rurls.getCountryCodeFromServerSideSubscriptionName(rurls.getServerSideSubscriptionName(code)));
        }
        // Code 3 with the global area type gives a key that carries "gbr" and a "gl" marker.
        assertEquals("_basemap_gbr_gl_", BaseMap.getMapKey(3, BaseMap.GLOBAL_AREA_BASE_TYPE));
        // A key with the basemap prefix but no known country decodes to code 0.
        assertEquals(0, BaseMap.baseMapKeyToCountryCode("_basemap_x"));
        assertFalse(BaseMap.isBaseMapKey("chart_123"));
    }

    @Test
    public void viewParamsCentreOnTheCountry() {
        // Code 2 is "nzl". Its centre is compared in WGS84 to within 1e-4 degrees, and its zooms
        // run from the network tile provider's minimum up to 12.
        MapViewParams p = BaseMap.getMapViewParams(2, BaseMap.GLOBAL_AREA_BASE_TYPE);
        assertEquals("_basemap_nzl_gl_", p.mapKey);
        assertEquals("nzl", p.country);
        assertEquals(BaseMap.MIN_ZOOM_FOR_NETWORK_TILE_PROVIDER, p.minZoom);
        assertEquals(12, p.maxZoom);
        WGS84Position c = p.center.getAsWGS84Position();
        assertEquals(-36.842, c.latitude, 1e-4);
        assertEquals(174.7629, c.longitude, 1e-4);
        assertEquals(AppType.getPackageName(), p.packageName);
    }

    @Test
    public void tileProviderPreparesItsCacheFolder() {
        // Requesting both types for code 3 makes one cache folder for each: "gl_gbr" for the
        // global area type and "mqosm" for the other.
        BaseMap.getTileProvider(3, BaseMap.GLOBAL_AREA_BASE_TYPE, RuntimeEnvironment.getApplication());
        BaseMap.getTileProvider(3, BaseMap.MAPQUEST_BASE_TYPE, RuntimeEnvironment.getApplication());
        File cache = new File(BaseMap.getBaseMapCacheTopDirUrl());
        // The cache top folder must lie inside the app's files directory.
        assertTrue(cache.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        assertTrue(new File(cache, "gl_gbr").isDirectory());
        assertTrue(new File(cache, "mqosm").isDirectory());
    }
}
