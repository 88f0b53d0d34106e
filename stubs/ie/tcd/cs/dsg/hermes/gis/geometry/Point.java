/*
 * Stand-in for ie.tcd.cs.dsg.hermes.gis.geometry.Point of the Hermes GIS library (not served by any
 * registry): only the great-circle distance the app calls.
 */
package ie.tcd.cs.dsg.hermes.gis.geometry;

public class Point {

    private static final double EARTH_RADIUS_METRES = 6371008.8;

    /** Great-circle (haversine) distance in metres between two points given in degrees. */
    public static double distanceLatLong(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
