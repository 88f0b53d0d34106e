package milator;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.routeimport.RouteDb;
import milator.storage.TrackStore;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.IntVector;

/** Stores test routes the way the app brings routes in: through RouteDb's temporary track. */
public class StoredRoutes {

    /**
     * Each segment is {start time, lat, lon, offset, lat, lon, offset, ...}; on-route points are
     * named after the position (counted over all segments) they stand at; each along-route point
     * is {lat, lon} named "W1", "W2"...
     */
    public static TrackStore.TrackEntry store(String name, double[][] segments, String[] onRouteNames,
            int[] onRouteIndices, double[][] alongRoute) throws Exception {
        RouteDb db = RouteDb.getInstance();
        TrackStore.TrackEntry entry = db.startTempTrack(name, false);
        java.util.List<GpsPosition> all = new java.util.ArrayList<GpsPosition>();
        for (double[] seg : segments) {
            Track track = new Track((long) seg[0]);
            for (int i = 1; i < seg.length; i += 3) {
                GpsPosition pos = new GpsPosition(seg[i], seg[i + 1], (int) seg[i + 2]);
                track.addPosition(pos);
                all.add(pos);
            }
            db.saveTempTrack(entry, track);
        }
        PoiCollection onRoute = null;
        IntVector indices = null;
        if (onRouteNames != null) {
            onRoute = new PoiCollection();
            indices = new IntVector();
            for (int i = 0; i < onRouteNames.length; i++) {
                GpsPosition pos = all.get(onRouteIndices[i]);
                onRoute.addPoi(new Poi(onRouteNames[i], (float) pos.latitude, (float) pos.longitude, 20));
                indices.addElement(onRouteIndices[i]);
            }
        }
        PoiCollection along = null;
        if (alongRoute != null) {
            along = new PoiCollection();
            for (int i = 0; i < alongRoute.length; i++)
                along.addPoi(new Poi("W" + (i + 1), (float) alongRoute[i][0], (float) alongRoute[i][1], 20));
        }
        db.commitTempTrack(entry, indices, onRoute, along);
        return entry;
    }

    /** Two segments, five positions a minute apart, three named points, one waypoint. */
    public static TrackStore.TrackEntry storeTwoSegmentRoute(String name) throws Exception {
        return store(name, new double[][] {
                {1000000, 45.000, -93.000, 0, 45.001, -93.000, 60, 45.002, -93.000, 120},
                {1600000, 45.002, -93.001, 0, 45.003, -93.001, 60}},
                new String[] {"Start", "Turn", "End"}, new int[] {0, 2, 4},
                new double[][] {{45.0015, -92.9995}});
    }
}
