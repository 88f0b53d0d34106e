/*
 * Mirrors an EditableRoute on a MapView as a route polyline plus two marker groups: one for
 * on-route points and one for along-route waypoints. Each overlay is held as a long handle, where
 * 0 means it has not been created. setUpMGLOverlays builds everything, and the per-point methods
 * update a single marker by index after the caller has changed the route. This keeps each marker's
 * index in its group aligned with the point's index in the route. Marker taps come back through
 * onMarkerClick and are forwarded to the listener according to which group was hit. deallocObject
 * removes the overlays and drops all references.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EditableRoute;
import milator.util.IntVector;

class AddEditableRouteToMap implements MarkerTapListener
{
    /**
     * Receives the index of the tapped marker within its group. That index equals the point's
     * index in the route lists only while the markers were added in list order.
     */
    public interface TapOnRoutePointListener
    {
        public void tappedOnRoutePoint(int tappedIndex);
        public void tappedOnAlongRouteWayPoint(int tappedIndex);
    };



    /**
     * Modes for addNewOnRoutePointUILayer. They append a pin for the last route point, rebuild
     * every pin from the mercator arrays, or rebuild from the route's POIs with the target point
     * marked.
     */
    static int ADD_PIN_FOR_LAST_LON_LAT = 0;
    static int ADD_PIN_FOR_ALL_LON_LATS = 1;
    static int ADD_PIN_FOR_ON_ROUTE_POIS = 2;
    
    /**
     * Index of the route point drawn with the target icon, taken from the route's user int data.
     * updateTargetPointIconIfNecessary compares against it to detect a change.
     */
    int _targetPoiIndex = -1;


    
    /**
     * Only stores state. No overlay exists until setUpMGLOverlays or an add method runs, which is
     * why every handle starts at 0.
     */
    AddEditableRouteToMap(MapViewLayout mapViewLayout,
                          EditableRoute editableRoute,
                          TapOnRoutePointListener listener,
                          boolean showLegLabels,
                          boolean showOnRouteLabels,
                          boolean showAlongRouteLabels)
    {
        _parentView = mapViewLayout;
        _mapView = mapViewLayout._mapView;
        _editableRoute = editableRoute;
        _listener = listener;
        _targetPoiIndex = _editableRoute.getUserIntData();
        
        _showLegLabels = showLegLabels;
        _showOnRouteLabels = showOnRouteLabels;
        _showAlongRouteLabels = showAlongRouteLabels;
        
        _onRoutePois = 0;
        _alongRoutePois = 0;
        _legLabels = 0;
        _routeLine = 0;
    }


    /**
     * Each handle is removed only if nonzero and then reset to 0, so a second call removes
     * nothing. Afterwards _mapView and _editableRoute are null, so every other method would throw
     * NullPointerException.
     */
    void deallocObject()
    {
        if (_onRoutePois != 0)
        {
            _mapView.removeMarkerGroup(_onRoutePois);
            _onRoutePois = 0;
        }

        if (_alongRoutePois != 0)
        {
            _mapView.removeMarkerGroup(_alongRoutePois);
            _alongRoutePois = 0;
        }
        
        if (_legLabels != 0)
        {
            _mapView.removeMarkerGroup(_legLabels);
            _legLabels = 0;
        }
        
        if (_routeLine != 0)
        {
            _mapView.removePolyline(_routeLine);
            _routeLine = 0;
        }
        
        _parentView = null;
        _mapView = null;
        _editableRoute = null;
        _listener = null;
    }



    /**
     * Draws the route line first, then the on-route pins in the requested mode, then rebuilds all
     * along-route waypoint pins.
     */
    void setUpMGLOverlays(int mode)
    {
        redrawRouteline();
        addNewOnRoutePointUILayer(mode);
        addAlongRouteWayPointUILayer(true);
    }


    //
    // Click event arrives in onMarkerClick callback
    //
    void addNewOnRoutePointUILayer(int addType)
    {
        // An empty route does nothing, in every mode. The marker group is created on first use,
        // and the tap callback is registered only if a listener exists. The y array is indexed
        // with the x array's size, so both must have the same length.
        IntVector mercX = _editableRoute.getMercxArray();
        IntVector mercY = _editableRoute.getMercyArray();        
        
        int szx = mercX.getSize();
        
        if (szx > 0)
        {
            if (_onRoutePois == 0)
            {
                _onRoutePois = _mapView.makeAndAddMarkerGroup();
                if (_listener != null)
                {
                    _mapView.markerGroupSetTapCallback(_onRoutePois, this);
                }
            }
            int[] mercxarray = mercX.getRawArray();
            int[] mercyarray = mercY.getRawArray();
            
            int zoom = _editableRoute.getZoom();

            float imageDensity = GetIconPaths.get_onroutepoint_density();
            String urlOrTextOnRouteIcon = GetIconPaths.get_onroutepoint_icon_path();
            boolean icon = true;
            
            // The single-pin branch passes true in the seventh addMarker argument. The bulk
            // branches pass false and call markerGroupUpdateRenderingBucket once after their
            // loops.
            if (addType == ADD_PIN_FOR_LAST_LON_LAT)
            {
                int lastIndex = szx-1;
                int mercx = mercxarray[lastIndex];
                int mercy = mercyarray[lastIndex];
                String textToShow = "";
                if (_showOnRouteLabels)
                {
                    Poi poi = _editableRoute.getRoutePoint(lastIndex);
                    if (poi != null)
                    {
                        textToShow = poi.getName();
                    }
                }
                
                _mapView.addMarker(_onRoutePois,
                                   icon,
                                   mercx,
                                   mercy,
                                   zoom,
                                   urlOrTextOnRouteIcon,
                                   true,
                                   MapView.BOTTOM_CENTER,
                                   imageDensity,
                                   0.0f,
                                   textToShow,
                                   null);
            }
            else if (addType == ADD_PIN_FOR_ALL_LON_LATS)
            {
                // Clearing first stops a full rebuild from duplicating pins and restarts marker
                // indices at 0, in step with the route point indices.
                _mapView.markerGroupClear(_onRoutePois, false);
                
                for (int i = 0; i < szx; i++)
                {
                    int mercx = mercxarray[i];
                    int mercy = mercyarray[i];
                    
                    String textToShow = "";
                    if (_showOnRouteLabels)
                    {
                        Poi poi = _editableRoute.getRoutePoint(i);
                        if (poi != null)
                        {
                            textToShow = poi.getName();
                        }
                    }

                    _mapView.addMarker(_onRoutePois,
                                       icon,
                                       mercx,
                                       mercy,
                                       zoom,
                                       urlOrTextOnRouteIcon,
                                       false,
                                       MapView.BOTTOM_CENTER,
                                       imageDensity,
                                       0.0f,
                                       textToShow,
                                       null);
                }
                
                _mapView.markerGroupUpdateRenderingBucket(_onRoutePois);
            }
            else if (addType == ADD_PIN_FOR_ON_ROUTE_POIS)
            {
                // In this mode, positions come from each POI rather than the mercator arrays. The
                // marker at _targetPoiIndex gets the target icon and density; all others get the
                // normal on-route icon.
                float imageDensityTargetPoint = GetIconPaths.get_targetroutepoint_density();
                String urlOrTextTargetPointIcon = GetIconPaths.get_targetroutepoint_icon_path();

                _mapView.markerGroupClear(_onRoutePois, false);

                PoiCollection poisV = _editableRoute.getRoutePoints();
                int numPois = poisV.getSize();
                for (int i = 0; i < numPois; i++)
                {
                    Poi poi = poisV.elementAt(i);
                    int mercx = poi.getX();
                    int mercy = poi.getY();

                    String textToShow = "";
                    if (_showOnRouteLabels && poi != null)
                    {
                        textToShow = poi.getName();
                    }
                    
                    _mapView.addMarker(_onRoutePois,
                                       icon,
                                       mercx,
                                       mercy,
                                       zoom,
                                       (_targetPoiIndex == i) ?
                                       urlOrTextTargetPointIcon :
                                       urlOrTextOnRouteIcon,
                                       false,
                                       MapView.BOTTOM_CENTER,
                                       (_targetPoiIndex == i) ?
                                       imageDensityTargetPoint :
                                       imageDensity,
                                       0.0f,
                                       textToShow,
                                       null);
                }
                _mapView.markerGroupUpdateRenderingBucket(_onRoutePois);
            }
        }
    }

    /**
     * When allPoints is false, only a pin for the last waypoint is appended. When true, the group
     * is cleared and every waypoint is re-added. A null or empty waypoint collection returns
     * before clearing, so existing waypoint pins stay on the map.
     */
    void addAlongRouteWayPointUILayer(boolean allPoints)
    {
        PoiCollection poisV = _editableRoute.getAlongRouteWayPoints();
        if (poisV != null)
        {
            int sz = poisV.getSize();
            if (sz > 0)
            {
                if (_alongRoutePois == 0)
                {
                    _alongRoutePois = _mapView.makeAndAddMarkerGroup();
                    if (_listener != null)
                    {
                        _mapView.markerGroupSetTapCallback(_alongRoutePois, this);
                    }
                }
                int zoom = _editableRoute.getZoom();

                float imageDensity = GetIconPaths.get_alongroutepoint_density();
                String urlOrText = GetIconPaths.get_alongroutepoint_icon_path();
                boolean icon = true;
            
                if (!allPoints)
                {
                    int endIndex = sz - 1;
                    Poi poi = poisV.elementAt(endIndex);
                    int mercx = poi.getX();
                    int mercy = poi.getY();
                    String textToShow = "";
                    if (_showAlongRouteLabels && poi != null)
                    {
                        textToShow = poi.getName();
                    }
                
                    _mapView.addMarker(_alongRoutePois,
                                       icon,
                                       mercx,
                                       mercy,
                                       zoom,
                                       urlOrText,
                                       true,
                                       MapView.BOTTOM_CENTER,
                                       imageDensity,
                                       0.0f,
                                       textToShow,
                                       null);
                }
                else
                {
                    _mapView.markerGroupClear(_alongRoutePois, false);

                    for (int i = 0; i < sz; i++)
                    {
                        Poi poi = poisV.elementAt(i);
                        int mercx = poi.getX();
                        int mercy = poi.getY();
                        String textToShow = "";
                        if (_showAlongRouteLabels && poi != null)
                        {
                            textToShow = poi.getName();
                        }
                    
                        _mapView.addMarker(_alongRoutePois,
                                           icon,
                                           mercx,
                                           mercy,
                                           zoom,
                                           urlOrText,
                                           false,
                                           MapView.BOTTOM_CENTER,
                                           imageDensity, 0.0f, textToShow, null);
                    }
                    _mapView.markerGroupUpdateRenderingBucket(_alongRoutePois);
                }
            }
        }
    }
    

    

    
    /**
     * Passes the current line handle in and stores the handle that comes back, which later redraws
     * pass in again. The first call passes 0.
     */
    void redrawRouteline()
    {
        _routeLine =
            MGLOverlayUtil.EditableRouteToPolyline(_mapView,
                                                   _editableRoute,
                                                   _routeLine,
                                                   true,
                                                   _showLegLabels);
    }

    
    /**
     * Does nothing when on-route labels are hidden or when no marker exists at the index.
     */
    void renameRoutePointUILayer(int floatPathIndex)
    {
        if (_showOnRouteLabels)
        {
            long markerPtr = _mapView.markerAtIndex(_onRoutePois, floatPathIndex);
            if (markerPtr != 0)
            {
                Poi poi = _editableRoute.getRoutePoint(floatPathIndex);
                if (poi != null)
                {
                    _mapView.changeMarkerTextToShow(_onRoutePois, markerPtr, poi.getName(), true);
                }
            }
        }
    }


    /**
     * The route must already reflect the deletion, because the line is redrawn from the route's
     * current data. The marker at the same index is then removed.
     */
    void deleteRoutePointUILayer(int floatPathIndex)
    {
        redrawRouteline();
        long markerPtr = _mapView.markerAtIndex(_onRoutePois, floatPathIndex);
        if (markerPtr != 0)
        {
            _mapView.removeMarker(_onRoutePois, markerPtr, true);
        }
    }

    /**
     * Redraws the line, then moves the marker to the point's current mercator coordinates. An
     * out-of-range index still redraws the line but moves no marker.
     */
    void moveRoutePointUILayer(int floatPathIndex)
    {
        redrawRouteline();
        
        IntVector mercX = _editableRoute.getMercxArray();
        IntVector mercY = _editableRoute.getMercyArray();

        int sz = mercX.getSize();
        if (floatPathIndex >= 0 && floatPathIndex < sz)
        {
            int[] mercxarray = mercX.getRawArray();
            int[] mercyarray = mercY.getRawArray();
            int newx = mercxarray[floatPathIndex];
            int newy = mercyarray[floatPathIndex];


            long markerPtr = _mapView.markerAtIndex(_onRoutePois, floatPathIndex);
            if (markerPtr != 0)
            {
                int zoom = _editableRoute.getZoom();
                _mapView.moveMarker(_onRoutePois, markerPtr, newx, newy, zoom, true);
            }

        }
    }

    // Redraws the route line and all on-route pins from scratch
    void addRoutePointMidwayUILayer()
    {
        // Inserting a point midway shifts the index of every later point, so the whole pin group
        // is rebuilt instead of adding one marker.
        redrawRouteline();
        addNewOnRoutePointUILayer(ADD_PIN_FOR_ALL_LON_LATS);
    }
    

    /**
     * Waypoint counterpart of renameRoutePointUILayer: it does nothing when along-route labels are
     * hidden or when no marker exists at the index.
     */
    void renameAlongRouteWayPointUILayer(int index)
    {
        if (_showAlongRouteLabels)
        {
            long markerPtr = _mapView.markerAtIndex(_alongRoutePois, index);
            if (markerPtr != 0)
            {
                Poi poi = _editableRoute.getAlongRouteWayPoint(index);
                if (poi != null)
                {
                    _mapView.changeMarkerTextToShow(_alongRoutePois, markerPtr, poi.getName(), true);
                }
            }
        }
    }
    

    /**
     * Unlike the route-point delete, this does not redraw the route line.
     */
    void deleteAlongRouteWayPointUILayer(int index)
    {
        long markerPtr = _mapView.markerAtIndex(_alongRoutePois, index);
        if (markerPtr != 0)
        {
            _mapView.removeMarker(_alongRoutePois, markerPtr, true);
        }
    }
    /**
     * The new position comes from the waypoint POI itself. Nothing happens if the route has no
     * waypoint or the group has no marker at that index.
     */
    void moveAlongRouteWayPointUILayer(int index)
    {
        Poi poi = _editableRoute.getAlongRouteWayPoint(index);
        if (poi != null)
        {
            long markerPtr = _mapView.markerAtIndex(_alongRoutePois, index);
            if (markerPtr != 0)
            {
                int zoom = _editableRoute.getZoom();
                int newx = poi.getX();
                int newy = poi.getY();
                
                _mapView.moveMarker(_alongRoutePois, markerPtr, newx, newy, zoom, true);
            }
        }
    }



    /**
     * Swaps icons only when the route's target index has changed. For example, if the target moves
     * from 2 to 3, marker 2 gets the plain on-route icon, marker 3 gets the target icon, the group
     * is refreshed once and _targetPoiIndex becomes 3. A missing marker at either index is
     * skipped, but the new index is still recorded.
     */
    void updateTargetPointIconIfNecessary()
    {
        int newIndex = _editableRoute.getUserIntData();
        int oldIndex = _targetPoiIndex;
        if (newIndex != oldIndex)
        {
            long oldMarkerPtr = _mapView.markerAtIndex(_onRoutePois,
                                                       oldIndex);

            if (oldMarkerPtr != 0)
            {
                String iconPath = GetIconPaths.get_onroutepoint_icon_path();
                float imageDensity = GetIconPaths.get_onroutepoint_density();
                _mapView.changeMarkerTextOrIcon(_onRoutePois,
                                                oldMarkerPtr,
                                                true,
                                                iconPath,
                                                false,
                                                imageDensity);
            }

            long newMarkerPtr = _mapView.markerAtIndex(_onRoutePois, newIndex);
            if (newMarkerPtr != 0)
            {
                String iconPath = GetIconPaths.get_targetroutepoint_icon_path();
                float imageDensity = GetIconPaths.get_targetroutepoint_density();
                _mapView.changeMarkerTextOrIcon(_onRoutePois,
                                                newMarkerPtr,
                                                true,
                                                iconPath,
                                                false,
                                                imageDensity);
            }
            _mapView.markerGroupUpdateRenderingBucket(_onRoutePois);

            _targetPoiIndex = newIndex;
        }
    }

    void addAllLabelsFromScratch()
    {
        // TBD
    }



    MapViewLayout _parentView;
    MapView _mapView;
    EditableRoute _editableRoute;

    /**
     * Native overlay handles; 0 means the overlay does not exist, and deallocObject skips it.
     */
    long _legLabels;
    long _onRoutePois;
    long _alongRoutePois;
    long _routeLine;
    
    
    /**
     * Fixed at construction. When a flag is false, the matching markers get empty text and the
     * matching rename method does nothing.
     */
    boolean _showLegLabels;
    boolean _showOnRouteLabels;
    boolean _showAlongRouteLabels;

    
    /**
     * May be null, in which case no tap callback is registered on either marker group.
     */
    TapOnRoutePointListener _listener;



    // MarkerTapListener interface methods

    
    public void onMarkerClick(long markerGroupPtr, long markerPtr, int markerIndex)
    {
        // Identifies the group by comparing handles. Taps are ignored when there is no listener or
        // when the tap is on any other group.
        if (_listener != null)
        {
            if (markerGroupPtr == _onRoutePois)
            {
                _listener.tappedOnRoutePoint(markerIndex);
            }
            else if (markerGroupPtr == _alongRoutePois)
            {
                _listener.tappedOnAlongRouteWayPoint(markerIndex);
            }
        }
    }
}
