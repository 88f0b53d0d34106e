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
        for (int code = 0; code <= 42; code++) {
            for (int type : new int[] {BaseMap.MAPQUEST_BASE_TYPE, BaseMap.GLOBAL_AREA_BASE_TYPE}) {
                String key = BaseMap.getMapKey(code, type);
                assertTrue(BaseMap.isBaseMapKey(key));
                assertEquals(key, code, BaseMap.baseMapKeyToCountryCode(key));
                assertEquals(type, BaseMap.baseMapKeyToType(key));
                assertEquals(type == BaseMap.GLOBAL_AREA_BASE_TYPE, BaseMap.isGlobalAreaBaseMapKey(key));
            }
            assertEquals(code, rurls.getCountryCodeFromServerSideSubscriptionName(rurls.getServerSideSubscriptionName(code)));
        }
        assertEquals("_basemap_gbr_gl_", BaseMap.getMapKey(3, BaseMap.GLOBAL_AREA_BASE_TYPE));
        assertEquals(0, BaseMap.baseMapKeyToCountryCode("_basemap_x"));
        assertFalse(BaseMap.isBaseMapKey("chart_123"));
    }

    @Test
    public void viewParamsCentreOnTheCountry() {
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
        BaseMap.getTileProvider(3, BaseMap.GLOBAL_AREA_BASE_TYPE, RuntimeEnvironment.getApplication());
        BaseMap.getTileProvider(3, BaseMap.MAPQUEST_BASE_TYPE, RuntimeEnvironment.getApplication());
        File cache = new File(BaseMap.getBaseMapCacheTopDirUrl());
        assertTrue(cache.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        assertTrue(new File(cache, "gl_gbr").isDirectory());
        assertTrue(new File(cache, "mqosm").isDirectory());
    }

    @Test
    public void unitsFollowTheSettings() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        assertEquals("1.00 mi", prefs.getDistanceWithUnits(1609.344));
        assertEquals("359\u00B0", prefs.getBearing(-1.2));
        RuntimeEnvironment.getApplication().getSharedPreferences(TrackStorePreferences.PREFS_NAME, 0).edit()
                .putString(TrackStorePreferences.KEY_DISTANCE_UNITS, TrackStorePreferences.UNITS_NAUTICAL)
                .putString(TrackStorePreferences.KEY_LAT_LON_FORMAT, TrackStorePreferences.LAT_LON_DEGREES_MINUTES)
                .commit();
        assertEquals("10.0", prefs.getSpeed(1852.0 / 360.0));
        assertEquals("kn", prefs.getSpeedUnits());
        assertEquals("45\u00B030.000'S", prefs.getLatitude(-45.5f));
        assertEquals("122\u00B015.000'W", prefs.getLongitude(-122.25f));
    }
}
