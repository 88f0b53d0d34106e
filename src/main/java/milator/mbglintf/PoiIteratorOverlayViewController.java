/*
 * Shows a POI collection on the map as one marker group and lets the user step through it with a
 * prev/next button pair, putting a text bubble over the chosen POI. The constructor claims the
 * buttons' click listeners and builds a PoiDrawInfo in mode 0, but nothing is drawn until
 * addUIElementsToMap adds the markers and shows the buttons; removeUIElementsFromMap removes
 * markers and bubble and hides them again. Marker taps, button clicks and setSelectedPoi all end
 * in showBubbleForPoi, which creates the bubble controller on first use. The iterator held inside
 * _poiDrawInfo keeps the current position that the next/prev handlers move and that setSelectedPoi
 * resets.
 */
package milator.mbglintf;

import android.view.View;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import milator.map.PoiDrawInfo;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.view.BidirIterController;

class PoiIteratorOverlayViewController implements MarkerTapListener {
    /**
     * Owns the MapView that holds the markers and hosts the bubble overlay; it must still be alive
     * whenever markers or the bubble are removed.
     */
    private MapViewLayout  _mlv = null;
    /**
     * Handle of the marker group on the map; 0 means no group exists, and every removal path
     * checks for 0 first.
     */
    private long _markerGroup = 0;
    /**
     * Stays null until a bubble is first shown, and is set back to null when removed so the next
     * show creates a fresh one.
     */
    private BubbleViewController _bubbleViewController;
    private PoiDrawInfo _poiDrawInfo;
    private BidirIterController _poiIterController;
    /**
     * Mode passed to every getPoiIterator call in the handlers; the constructor sets it to 0.
     */
    int _mode;

    PoiIteratorOverlayViewController(MapViewLayout mlv, PoiCollection poiCollection, BidirIterController poiIterController) {
        _mlv = mlv;
        _mode = 0;
        _poiIterController = poiIterController;
        
        //we will control what happens when next or prev button is clicked
        _poiIterController.setNextIterClickListener(_nextPoiButtonClicked);
        _poiIterController.setPrevIterClickListener(_prevPoiButtonClicked);

        _poiDrawInfo = new PoiDrawInfo();
        // The mode is narrowed to short for init; with _mode at 0 no value is lost.
        _poiDrawInfo.init(poiCollection, -1, (short)_mode);

        _markerGroup = 0;
        _bubbleViewController = null;
    }

    /**
     * Removes the marker group, then the bubble; both steps are guarded, so a second call does
     * nothing.
     */
    private void deallocObject() {
        //assert: parent mlv is alive
        if (_markerGroup != 0) {
            MapView mapView = _mlv._mapView;
            mapView.removeMarkerGroup(_markerGroup);
            // Zeroing the handle stops a double removal and makes a later addMarkersForPOIs pass
            // 0, so a new group is built.
            _markerGroup = 0;
        }
        removeBubbleViewController();
    }

    private void addMarkersForPOIs() {
        // The returned handle replaces the stored one, and the tap callback is registered on it so
        // onMarkerClick gets this group's taps; with a null collection no markers are added and
        // _markerGroup is left as it was.
        PoiDrawInfo.PoiIterator poiIterator = getPoiDrawInfo().getPoiIterator(_mode);
        PoiCollection poiCollection = poiIterator.getUnderlyingCollection();
        if (poiCollection != null) {
            MapView mapView = _mlv._mapView;
            _markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(mapView, poiCollection, _markerGroup, false, true);
            mapView.markerGroupSetTapCallback(_markerGroup, this);
        }
    }

    @Override
    public void onMarkerClick(long markerGroupPtr, long markerPtr, int index) {
        PoiDrawInfo.PoiIterator poiIterator = getPoiDrawInfo().getPoiIterator(_mode);
        PoiCollection poiCollection = poiIterator.getUnderlyingCollection();

        if (poiCollection != null) {
            int sz = poiCollection.getSize();
            if (index >= 0 && index < sz) {
                Poi poi = poiCollection.elementAt(index);
                showBubbleForPoi(poi, false);
            }
        }
    }

    /**
     * Builds the bubble controller once and adds it to the layout as an overlay; later calls reuse
     * it.
     */
    private void setUpBubbleViewController() {
        if (_bubbleViewController == null) {
            _bubbleViewController = new BubbleViewController(_mlv.getContext(), _mlv);
            _mlv.addOverlayViewController(_bubbleViewController, null);
        }
    }

    private void removeBubbleViewController() {
        if (_bubbleViewController != null) {
            //assert: parent mlv is alive
            _mlv.removeOverlayViewController(_bubbleViewController);
            _bubbleViewController.deallocObject();
            _bubbleViewController = null;
        }
    }

    private void showBubbleForPoi(Poi poi, boolean moveMapToCenter) {
        float latitude = poi.getLatitude();
        float longitude = poi.getLongitude();
        if (moveMapToCenter) {
            // The map is recentred before the bubble is placed; moveMapToLonLat takes longitude
            // first, the reverse of the getter order above.
            _mlv.moveMapToLonLat(longitude, latitude);
        }
        setUpBubbleViewController();

        String name = poi.getName();
        _bubbleViewController.setText(name);
        _bubbleViewController.showNewBubbleAt(longitude, latitude);
    }

    private PoiDrawInfo getPoiDrawInfo() {
        return _poiDrawInfo;
    }
    
    /**
     * getNextPoi returns an index, or -1 when there is none; on -1 nothing changes on screen and
     * null is returned, otherwise the POI is shown with the map centred on it.
     */
    private Poi nextPoi(int mode) {
        Poi poi;
        PoiDrawInfo.PoiIterator poiIterator = getPoiDrawInfo().getPoiIterator(mode);
        int nextPoi = poiIterator.getNextPoi();
        if (nextPoi == -1) {
            poi = null;
        } else {
            PoiCollection poiCollection = poiIterator.getUnderlyingCollection();
            poi = poiCollection.elementAt(nextPoi);
            showBubbleForPoi(poi, true);
        }
        
        return poi;
    }

    /**
     * Mirror of nextPoi using getPreviousPoi; -1 means the start was reached, giving null and no
     * bubble change.
     */
    private Poi previousPoi(int mode) {
        Poi poi;
        PoiDrawInfo.PoiIterator poiIterator = getPoiDrawInfo().getPoiIterator(mode);
        int prevPoi = poiIterator.getPreviousPoi();
        if (prevPoi == -1) {
            poi = null;
        } else {
            PoiCollection poiCollection = poiIterator.getUnderlyingCollection();
            poi = poiCollection.elementAt(prevPoi);
            showBubbleForPoi(poi, true);
        }
        
        return poi;
    }

    private boolean hasPreviousPoi(int mode) {
        boolean retval;
        
        // With no draw info there is nothing to step through, so the button is reported as
        // unavailable.
        if (_poiDrawInfo == null) {
            retval = false;
        } else {
            PoiDrawInfo.PoiIterator poiIterator = _poiDrawInfo.getPoiIterator(mode);
            retval = poiIterator.hasPreviousPoi();
        }
        
        return retval;
    }

    private boolean hasNextPoi(int mode) {
        boolean retval;
        
        if (_poiDrawInfo == null) {
            retval = false;
        } else {
            PoiDrawInfo.PoiIterator poiIterator = _poiDrawInfo.getPoiIterator(mode);
            retval = poiIterator.hasNextPoi();
        }
        
        return retval;
    }

    private BidirIterController.OnClickListener _nextPoiButtonClicked = new BidirIterController.OnClickListener() {
        @Override
        public void OnClick(View v) {
            // Moving first and then refreshing the buttons means the button that reached an end of
            // the list is disabled right after the click.
            nextPoi(_mode);
            showRelevantIterControls();
        }
    };
    
    private BidirIterController.OnClickListener _prevPoiButtonClicked = new BidirIterController.OnClickListener() {
        @Override
        public void OnClick(View v) {
            previousPoi(_mode);
            showRelevantIterControls();
        }
    };

    /**
     * Sets each button's enabled state from the iterator, e.g. at the last POI next is disabled
     * and prev stays enabled.
     */
    private void showRelevantIterControls() {
        boolean hasPrevPoi = hasPreviousPoi(_mode);
        if (!hasPrevPoi) {
            _poiIterController.setPrevIterEnabled(false);
        } else {
            _poiIterController.setPrevIterEnabled(true);
        }

        boolean hasNextPoi = hasNextPoi(_mode);
        if (!hasNextPoi) {
            _poiIterController.setNextIterEnabled(false);
        } else {
            _poiIterController.setNextIterEnabled(true);
        }
    }
    
    private void showPoiIterControls() {
        _poiIterController.setVisibility(View.VISIBLE);
        showRelevantIterControls();
    }

    private void hidePoiIterControls() {
        // GONE rather than INVISIBLE, so the hidden controls take no layout space.
        _poiIterController.setVisibility(View.GONE);
    }
    
    void addUIElementsToMap()  {
        // Markers are added before the controls are shown, so the first button refresh sees the
        // iterator of a drawn collection.
        addMarkersForPOIs();
        showPoiIterControls();
    }
    void removeUIElementsFromMap() {
        deallocObject();  //this will delete markers and bubble
        hidePoiIterControls();
    }
    void setSelectedPoi(Poi poi, int indexInPoiCollection) {
        showBubbleForPoi(poi, true);
        // Resetting the iterator to the selected index makes the next or prev click continue from
        // this POI rather than from the old position.
        PoiDrawInfo.PoiIterator poiIterator = getPoiDrawInfo().getPoiIterator();
        poiIterator.reset(indexInPoiCollection);
    }
    void removePoiFromMap(int position) {
        PoiDrawInfo.PoiIterator poiIterator = getPoiDrawInfo().getPoiIterator();
        PoiCollection poiCollection = poiIterator.getUnderlyingCollection();

        if (poiCollection != null) {
            int sz = poiCollection.getSize();
            // Only one marker is taken off the map; the collection is not changed here, and a
            // missing group or out-of-range position does nothing.
            if (position >= 0 && position < sz && _markerGroup != 0) {
                MapView mapView = _mlv._mapView;
                long markerPtr = mapView.markerAtIndex(_markerGroup, position);
                // A 0 result means no marker was found at that position, so there is nothing to
                // remove.
                if (markerPtr != 0) {
                    mapView.removeMarker(_markerGroup, markerPtr, true);
                }
            }
        }
    }
}
