/*
 * Draws a set of edge-unique tracks on the map as one polyline plus one shared marker group for
 * their POIs, and shows a text bubble when one of those POI markers is tapped.
 * addEdgeUniqueTrackArray first removes the overlays it drew before, so each call replaces the
 * previous set rather than adding to it. The native polyline and marker-group handles are kept in
 * two long fields where 0 means none, and deallocObject releases them together with the bubble
 * controller, which is only created on the first tap.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.BLCMarker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;

class EdgeUniqueTrackOverlayManager implements MarkerTapListener {
    private MapViewLayout _mlv;

    private long _polyLine = 0;
    private long _markerGroup = 0;
    private BubbleViewController _bubbleController;
    
    EdgeUniqueTrackOverlayManager(MapViewLayout mlv) {
        _mlv = mlv;
        _polyLine = 0;
        _markerGroup = 0;

        _bubbleController = null;
    }

    /**
     * Teardown order: the map overlays go first, then the bubble controller is detached from the
     * layout before its own resources are released.
     */
    void deallocObject() {
        removeExistingPolyline();
        removeExistingMarkerGroup();

        _mlv.removeOverlayViewController(_bubbleController);
        if (_bubbleController != null) {
            _bubbleController.deallocObject();
            _bubbleController = null;
        }
    }

    private void removeExistingPolyline() {
        if (_polyLine != 0) {
            MapView mapView = _mlv._mapView;
            mapView.removePolyline(_polyLine);
            _polyLine = 0;
        }
    }

    private void removeExistingMarkerGroup() {
        if (_markerGroup != 0) {
            MapView mapView = _mlv._mapView;
            mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
    }

    /**
     * The polyline is built from a fresh handle of 0. Because _markerGroup has just been reset to
     * 0, the first track with POIs creates the group and registers this object as its tap
     * callback, and later tracks pass that handle back and append to it. For example, with POIs on
     * tracks 2 and 3 of three, one group holds both sets and the callback is registered once.
     */
    void addEdgeUniqueTrackArray(Vector arrayOfLonLatEuts) {
        removeExistingPolyline();
        removeExistingMarkerGroup();

        MapView mapView = _mlv._mapView;
        long polyLine = MGLOverlayUtil.EdgeUniqueTrackArrayToPolyline(mapView, arrayOfLonLatEuts, 0, false);

        int cnt = arrayOfLonLatEuts.size();
        for (int i = 0; i < cnt; i++) {
            EdgeUniqueTrack eut = (EdgeUniqueTrack)arrayOfLonLatEuts.elementAt(i);
            if (eut.hasPois()) {
                PoiCollection collection = eut.getPois();

                boolean newGroup = (_markerGroup == 0) ? true : false; 
                _markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(mapView, collection, _markerGroup, false, true);

                if (newGroup == true) {
                    mapView.markerGroupSetTapCallback(_markerGroup, this);
                }
            }
        }

        _polyLine = polyLine;
    }

    /**
     * The marker's user data is the Poi attached by PoiCollectionToMarkerGroup, and markers
     * without one are ignored. The bubble controller is created and added to the layout on the
     * first tap, then reused and moved to each newly tapped POI.
     */
    @Override
    public void onMarkerClick(long markerGroupPtr, long markerPtr, int markerIndex) {
        MapView mapView = _mlv._mapView;
        BLCMarker marker = mapView.markerGroupMarkerAtIndex(markerGroupPtr, markerIndex);
        if (marker != null) {
            Poi poi = (Poi)marker.getUserData();
            if (poi != null) {
                String name = poi.getName();
                float longitude = poi.getLongitude();
                float latitude = poi.getLatitude();
                if (_bubbleController == null) {
                    _bubbleController = new BubbleViewController(_mlv.getContext(), _mlv);
                    _mlv.addOverlayViewController (_bubbleController, null);
                }
                _bubbleController.setText(name);
                _bubbleController.showNewBubbleAt(longitude, latitude);
            }
        }
    }
}
