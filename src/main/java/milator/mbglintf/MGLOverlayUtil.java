/*
 * Turns app data into native map overlays: POI collections become marker groups, and editable
 * routes, raw coordinate arrays and edge-unique tracks become polylines, optionally with per-edge
 * distance and bearing labels. Most builders take an existing overlay handle or 0, create a new
 * overlay when given 0, optionally clear it, append the new content and return the handle so
 * callers can keep reusing it. Label text comes from TrackStorePreferences, which also decides
 * whether labels are drawn at all. The short overloads pass false for the optional flags.
 */
package milator.mbglintf;

import android.util.Log;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.util.FloatVector;

class MGLOverlayUtil {
    /**
     * Each POI is placed by its x and y values together with the collection's single zoom, carries
     * itself as marker user data for tap handling, and gets its name as a label only when showText
     * is set, with a null name becoming empty. The group's rendering bucket is refreshed once,
     * after all markers have been added.
     */
    static long PoiCollectionToMarkerGroup
    (
        MapView mbglMap,
        PoiCollection collection,
        long markerGroup,
        boolean clearExistingMarkers,
        boolean showText
    )
    {
        if (markerGroup == 0) {
            markerGroup = mbglMap.makeAndAddMarkerGroup();
        }

        float imageDensityPhoto = GetIconPaths.get_geotagged_photo_density();
        float imageDensityMarker = GetIconPaths.get_default_marker_density();
        String urlOrTextForMarker = GetIconPaths.get_default_marker_icon_path();
        String urlOrTextForPhoto = GetIconPaths.get_geotagged_photo_icon_path();

        // Without clearing, the new markers are appended to those already in the group.
        if (clearExistingMarkers) {
            mbglMap.markerGroupClear(markerGroup, false);
        }

        int zoom = collection.getZoom();
        Enumeration iter = collection.getPois();
        while (iter.hasMoreElements()) {
            Poi poi = (Poi)iter.nextElement();
            int mercx = poi.getX();
            int mercy = poi.getY();
            // Every poi is drawn with the default marker icon
            boolean geoTaggedPhoto = false;
            String label = "";
            if (showText) {
                label = poi.getName();
                if (label == null) {
                    label = "";
                }
            }
            mbglMap.addMarker
            (
                markerGroup, 
                true,
                mercx,
                mercy,
                zoom, 
                geoTaggedPhoto ? urlOrTextForPhoto : urlOrTextForMarker,
                false,
                MapView.BOTTOM_CENTER,
                geoTaggedPhoto ? imageDensityPhoto : imageDensityMarker, 
                0.0f,
                label,
                poi
            );
        }

        mbglMap.markerGroupUpdateRenderingBucket(markerGroup);
        return markerGroup;
    }

    static long PoiCollectionToMarkerGroup (MapView mbglMap, PoiCollection collection, long markerGroup) {
        return PoiCollectionToMarkerGroup (mbglMap, collection, markerGroup, false, false);
    }

    /**
     * Returns null, meaning no labels, unless both the distance and direction vectors exist and
     * the edge distance-and-direction preference is on. Otherwise it builds one label per entry of
     * the distance vector, so the direction vector must be at least as long. For example, with a
     * distance formatted as 1.2, units nm and a bearing of 045, the label reads "1.2 nm, 045".
     */
    static Vector EditableRouteToLabels (EditableRoute editableRoute) {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance(); 
        FloatVector edgeDistances = editableRoute.getEdgeDistances();
        FloatVector edgeDirections = editableRoute.getEdgeDirections();
        boolean drawEdgeDistances = (edgeDistances != null && edgeDirections != null && prefs.getDrawEdgeDistAndDirection()) ? true : false;
        Vector ret;

        if (drawEdgeDistances) {
            ret = new Vector();

            String distUnits = prefs.getDistanceUnits();
            
            int cnt = edgeDistances.size();
            for (int currEdgeIndex = 0; currEdgeIndex < cnt; currEdgeIndex++) {
                float distance = edgeDistances.elementAt(currEdgeIndex);
                float direction = edgeDirections.elementAt(currEdgeIndex);
                String distDirLabel = prefs.getDistance(distance) + " " + distUnits + ", " + prefs.getBearing(direction);
                ret.addElement(distDirLabel);
            }
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * A null route returns 0 and touches nothing, even when a non-zero handle was passed in.
     * Longitude and latitude go in as two separate raw arrays, with the count taken from the
     * longitude vector's size rather than from the array. Unlike the other polyline builders, this
     * one adds its segment with renderToScreen true and makes no separate bucket update.
     */
    static long EditableRouteToPolyline
    (
        MapView mbglMap,
        EditableRoute editableRoute, 
        long polyLine,
        boolean clearExistingLineSegments,
        boolean addLegLabels
    )
    {
        long result = 0;

        if (editableRoute != null) {
            if (polyLine == 0) {
                polyLine = mbglMap.makeAndAddPolyline();
            }

            if (clearExistingLineSegments) {
                mbglMap.polylineClear(polyLine, false);
            }

            FloatVector lnv = editableRoute.getLongitudeArray();
            float[] lonarray = lnv.getRawArray();

            FloatVector latv = editableRoute.getLatitudeArray();
            float[] latarray = latv.getRawArray();

            int cnt = lnv.size();

            Vector labelsV = null;
            if (addLegLabels) {
                labelsV = EditableRouteToLabels (editableRoute);
            }

            boolean renderToScreen = true;
            mbglMap.polylineAddLineSegment(polyLine, lonarray, latarray, cnt, renderToScreen, labelsV);

            result = polyLine;
        }

        return result;
    }

    static long EditableRouteToPolyline(MapView mbglMap, EditableRoute editableRoute, long polyLine) {
        return EditableRouteToPolyline(mbglMap, editableRoute, polyLine, false, false);
    }

    /**
     * Appends one segment from the given array using sz as its length, and wraps a non-null
     * lineLabel in a one-element label vector.
     */
    static long
    FloatArrayToPolyline
    (
        MapView mbglMap, 
        float[] lonlatarray, 
        int sz, 
        long polyLine,
        boolean clearExistingLineSegments,
        String lineLabel
    )
    {
        if (polyLine == 0) {
            polyLine = mbglMap.makeAndAddPolyline();
        }

        if (clearExistingLineSegments) {
            mbglMap.polylineClear(polyLine, false);
        }

        Vector labelsV = null;
        if (lineLabel != null) {
            labelsV = new Vector();
            labelsV.addElement(lineLabel);
        }

        // The segment is added with renderToScreen false and the rendering bucket is updated right
        // after, as in the track builder.
        boolean renderToScreen = false;
        mbglMap.polylineAddLineSegment(polyLine, lonlatarray, sz, renderToScreen, labelsV);
        mbglMap.polylineUpdateRenderingBucket(polyLine);

        return polyLine;
    }

    /**
     * Same label rules and format as EditableRouteToLabels, applied to one track's edge vectors.
     */
    static Vector EdgeUniqueTrackToLabels (EdgeUniqueTrack eut) {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance(); 

        FloatVector edgeDistances = eut.getEdgeDistances();
        FloatVector edgeDirections = eut.getEdgeDirections();
        boolean drawEdgeDistances = (edgeDistances != null && edgeDirections != null && prefs.getDrawEdgeDistAndDirection()) ? true : false;
        Vector ret;

        if (drawEdgeDistances) {
            ret = new Vector();

            String distUnits = prefs.getDistanceUnits();
            
            int cnt = edgeDistances.size();
            for (int currEdgeIndex = 0; currEdgeIndex < cnt; currEdgeIndex++) {
                float distance = edgeDistances.elementAt(currEdgeIndex);
                float direction = edgeDirections.elementAt(currEdgeIndex);
                String distDirLabel = prefs.getDistance(distance) + " " + distUnits + ", " + prefs.getBearing(direction);
                ret.addElement(distDirLabel);
            }
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * Each track adds its own segment and labels to the same polyline. A track whose lon/lat array
     * is still null is logged and skipped, so the rest of the set is still drawn. Segments are
     * added with renderToScreen false, and the rendering bucket is updated once after the loop.
     */
    static long EdgeUniqueTrackArrayToPolyline
    (
        MapView mbglMap,
        Vector arrayOfLonLatEuts,
        long polyLine,
        boolean clearExistingLineSegments
    )
    {
        if (polyLine == 0) {
            polyLine = mbglMap.makeAndAddPolyline();
        }

        if (clearExistingLineSegments) {
            mbglMap.polylineClear(polyLine, false);
        }

        int cnt = arrayOfLonLatEuts.size();
        for (int i = 0; i < cnt; i++) {
            EdgeUniqueTrack eut = (EdgeUniqueTrack)arrayOfLonLatEuts.elementAt(i);
            FloatVector flv = eut.getAsLonLatArray();
            if (flv == null) {
                Log.d  ("mbgl", "getAsLonLatArray returned nil. Why was it not set in background thread.");
                continue;
            }

            int sz = flv.size();

            float[] lonlatarray = flv.getRawArray();

            Vector labelsV = EdgeUniqueTrackToLabels (eut);

            boolean renderToScreen = false;
            mbglMap.polylineAddLineSegment(polyLine, lonlatarray, sz, renderToScreen, labelsV);
        }

        mbglMap.polylineUpdateRenderingBucket(polyLine);
        return polyLine;
    }

    /**
     * Wraps a single track in a one-element vector so it goes through the same path as a set of
     * tracks.
     */
    static long
    EdgeUniqueTrackToPolyline
    (
        MapView mbglMap, 
        EdgeUniqueTrack ut, 
        long polyLine,
        boolean clearExistingLineSegments
    )
    {
        Vector array = new Vector();
        array.addElement(ut);
        return EdgeUniqueTrackArrayToPolyline(mbglMap, array, polyLine, clearExistingLineSegments);
    }

}
