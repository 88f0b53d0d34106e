/*
 * Draws the live track that TrackManager records: a polyline of the track's edges, a short line to
 * the latest point, and markers for the track's POIs. As the registered RealtimeTrackRenderer it
 * is told of each movement and redraws, and OnActivityResume and OnActivityPause register and
 * unregister it. Drawing runs only on the main thread; a call from any other thread is reposted
 * with runOnUiThread. Counts from the last update let it skip redrawing the edge line and markers
 * when their sizes have not changed. deallocObject removes all three map objects and drops the map
 * references.
 */
package milator.mbglintf;

import android.app.Activity;
import android.os.Looper;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.RealtimeTrackRenderer;
import milator.tracker.TrackManager;

class RealtimeTrackOverlay implements RealtimeTrackRenderer, MarkerTapListener {
    MapViewLayout _mapViewLayout;
    MapView _mapView;
    /**
     * Native handles; 0 means the object has not been created yet.
     */
    long _trackEdgesLine = 0;
    long _lineToLastPoint = 0;
    /**
     * Edge count at the last update; the edge polyline is rebuilt only when the count differs.
     */
    int _lastTrackEdgesLineSize = 0;
    long _markerGroup = 0;
    int _lastPoiSize = 0;
    /**
     * Buffer reused each update for the four floats that getLineToLastPoint fills, so no array is
     * allocated per movement.
     */
    float[] _lonlatarray = new float[4];
    
    RealtimeTrackOverlay (MapViewLayout mapViewLayout) {
        _mapViewLayout = mapViewLayout;
        _mapView = mapViewLayout._mapView;
        //assert: mapViewLayout is alive
        _trackEdgesLine = 0;
        _lineToLastPoint = 0;
        _lastTrackEdgesLineSize = 0;
        _markerGroup = 0;
        _lastPoiSize = 0;
        // Draws straight away; if the constructor runs off the main thread the drawing is posted
        // instead.
        updateOverlay();
    }

    void deallocObject() {
        //assert: mapViewLayout is alive        
        if (_trackEdgesLine != 0) {
            _mapView.removePolyline(_trackEdgesLine);
            _trackEdgesLine = 0;
        }
        if (_lineToLastPoint != 0) {
            _mapView.removePolyline(_lineToLastPoint);
            _lineToLastPoint = 0;
        }
        if (_markerGroup != 0) {
            _mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
        // Nulling _mapView is the signal that posted runnables check before drawing.
        _mapViewLayout = null;
        _mapView = null;
    }
    
    void updateMarkers() {
        EdgeUniqueTrack eut = TrackManager.getRealtimeEdgeUniqueTrack();
        if (eut != null && eut.hasPois()) {
            PoiCollection collection = eut.getPois();
            int sz = collection.getSize();
            // The first time, a group is created and the tap callback attached; later, the
            // existing group is rebuilt only when the POI count changes, e.g. from 3 to 4.
            if (_markerGroup == 0) {
                _markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(_mapView, collection, _markerGroup);
                _mapView.markerGroupSetTapCallback(_markerGroup, this);
            } else {
                if (sz != _lastPoiSize) {
                    MGLOverlayUtil.PoiCollectionToMarkerGroup(_mapView, collection, _markerGroup, true, false);
                }
            }
            _lastPoiSize = sz;
        } else {
            // With no POIs the saved count drops to 0, so the first POI added later differs from
            // it and triggers a rebuild.
            _lastPoiSize = 0;
        }
    }
    
    void updatePolylines() {
        EdgeUniqueTrack eut = TrackManager.getRealtimeEdgeUniqueTrack();
        int sz;
        // sz stays 0 with no track, so 0 is saved as the last size.
        sz = 0;
        if (eut != null) {
            sz = eut.getSize();
            if (sz > 0) {
                if (_trackEdgesLine == 0) {
                    _trackEdgesLine = MGLOverlayUtil.EdgeUniqueTrackToPolyline(_mapView, eut, _trackEdgesLine, true);
                } else if (sz != _lastTrackEdgesLineSize){
                    MGLOverlayUtil.EdgeUniqueTrackToPolyline(_mapView, eut, _trackEdgesLine, true);
                }
            }
            //check line to last point
            int sz2;
            sz2 = eut.getLineToLastPoint(_lonlatarray);
            // The line to the last point is drawn only when exactly four values come back;
            // otherwise any existing line is left unchanged.
            if (sz2 == 4) {
                if (_lineToLastPoint == 0) {
                    // Both branches make the same call; the first one also keeps the handle of the
                    // newly created line.
                    _lineToLastPoint = MGLOverlayUtil.FloatArrayToPolyline(_mapView, _lonlatarray, 4,
                            _lineToLastPoint, true, null);
                } else {
                    MGLOverlayUtil.FloatArrayToPolyline(_mapView, _lonlatarray, 4,
                            _lineToLastPoint, true, null);                    
                }
            }
        }
        _lastTrackEdgesLineSize = sz;
    }

    @Override
    public void onMarkerClick(long markerGroupPtr, long markerPtr, int markerIndex) {
        //none, for now
        return;
    }
    
    private void updateOverlay() {
        boolean isMainThread;
        // Being on the main thread is detected by comparing this thread's Looper with the main
        // one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //UI thread
            isMainThread = true;
        } else {
            isMainThread = false;
        }
        
        if (isMainThread) {
            updatePolylines();
            updateMarkers();
        } else {
            postUpdateOverlay();
        }
    }

    void postUpdateOverlay() {
        //post to UI thread
        Activity activity = (Activity)_mapViewLayout.getContext();
        
        // The posted runnable calls updateOverlay again, which now finds itself on the main thread
        // and draws.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                 // deallocObject may have run since this was posted.
                 if (_mapView != null) {
                     updateOverlay();
                 }
            }
        });
        
    }

    @Override
    public void movementOcurred() {
        updateOverlay();
    }

    /**
     * Unregistering while paused stops movement callbacks; resume registers this overlay again.
     */
    public void OnActivityPause() {
        TrackManager.setRealtimeTrackRenderer(null);
    }

    public void OnActivityResume() {
        TrackManager.setRealtimeTrackRenderer(this);
    }

}
