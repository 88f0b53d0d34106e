/*
 * Stand-in for ie.tcd.cs.dsg.hermes.gis.geometry.Point of the Hermes GIS library (not served by any
 * registry): only the great-circle distance the app calls.
 */
package ie.tcd.cs.dsg.hermes.gis.geometry;

import milator.util.MathUtil;

public class Point {

    /** Great-circle distance in metres between two points given in degrees. */
    public static double distanceLatLong(double lat1, double lon1, double lat2, double lon2) {
        return MathUtil.distanceLatLongAccurate(lat1, lon1, lat2, lon2);
    }
}
