package milator.util;

import android.content.res.Resources;

import com.mapbox.mapboxsdk.maps.MapView;

/**
 * Helpers for laying out the map screen and setting up the map view.
 */
public class MGLMapHelper {

    /**
     * Points are density-independent units (one point is one pixel on a 160 dpi screen), rounded
     * to whole pixels for this screen.
     */
    public static int PointsToPixels(float points) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(points * density);
    }

    /**
     * Brings the map's own unit settings in line with the app's before a style loads. The map
     * used here (a stand-in, see the README) draws no unit labels of its own, so it takes none.
     */
    public static void syncHDLUnits(MapView mapView) {
    }
}
