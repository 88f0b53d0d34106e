/*
 * Draws the user's position on the map as a marker. An optional predicted-path marker, turned to
 * the heading, shares its marker group, and a wind-direction marker sits in a second group. Marker
 * and group handles are longs where 0 means not yet created. setCurrentLocation creates groups and
 * markers lazily when it is given a position. A null position hides both groups instead of
 * removing them, and deallocObject removes the groups. updateWindDirection only turns a wind
 * marker that setCurrentLocation has already placed.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.aissupport.NmeaInstrumentsService;
import milator.grid.GridPosition;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.TrackManager;

class MyLocationOverlayManager
{
    /**
     * _mapView is read from the layout once, in the constructor.
     */
    MapViewLayout _mapViewLayout;
    MapView       _mapView;

    /**
     * Group holding the location and predicted-path markers; it rotates with the map.
     */
    long _markerGroup = 0;
    long _mylocationMarker = 0;
    long _predictedPath = 0;

    /**
     * Separate group for the wind marker, created only once a wind reading is present.
     */
    private long _windMarkerGroup = 0;
    private long _windDirectionMarker = 0;

    MyLocationOverlayManager(MapViewLayout mlv)
    {
        _mapViewLayout = mlv;
        _mapView = _mapViewLayout._mapView;

        _markerGroup = 0;
        _mylocationMarker = 0;
        _predictedPath = 0;

        _windMarkerGroup = 0;
        _windDirectionMarker = 0;
    }

    void deallocObject()
    {
        removeExistingMarkerGroup();
    }

    /**
     * Removes each group that exists and sets its handle back to 0, so a later call creates it
     * again.
     */
    private void removeExistingMarkerGroup()
    {
        if (_markerGroup != 0)
        {
            _mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
        if (_windMarkerGroup != 0)
        {
            _mapView.removeMarkerGroup(_windMarkerGroup);
            _windMarkerGroup = 0;
        }
    }
    /**
     * Example: follow-location on, a realtime track with 3 edges and course-up not disabled gives
     * true. An empty or missing track gives false.
     */
    private boolean getDrawPredictedPath()
    {
        // we draw predicted path only if we are configured to follow location,
        // we already have realtime edges available to work with and course up
        // is not disabled.

        boolean retbool = false;
        if (TrackManager.getFollowLocationOn())
        {
            EdgeUniqueTrack eut = TrackManager.getRealtimeEdgeUniqueTrack();
            if (eut != null)
            {
                int numEdges = eut.getSize();
                if (numEdges > 0)
                {
                    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
                    boolean courseUpDisabled = prefs.getCourseUpDisabled();
                    if (courseUpDisabled == false)
                        retbool = true;
                }
            }
        }

        return retbool;
    }

    private void prepareMyLocationLayer(boolean hide)
    {
        prepareMarkerGroup();

        if (hide)
            _mapView.setMarkerGroupVisibility(_markerGroup, false);
        else
            _mapView.setMarkerGroupVisibility(_markerGroup, true);

        // The wind group follows the location group's visibility, but only if it has been created.
        if (_windMarkerGroup != 0)
        {
            if (hide)
                _mapView.setMarkerGroupVisibility(_windMarkerGroup, false);
            else
                _mapView.setMarkerGroupVisibility(_windMarkerGroup, true);
        }
    }

    private void prepareMarkerGroup()
    {
        if (_markerGroup == 0)
        {
            _markerGroup = _mapView.makeAndAddMarkerGroup();
            _mapView.markerGroupSetRotateWithMap(_markerGroup, true);
        }
    }

    void clearMyLocation()
    {
        GridPosition nullPosition = null;
        // A null position takes the hide branch of setCurrentLocation, where the other arguments
        // are not used.
        setCurrentLocation(nullPosition, false, false, 0.0f);
    }

    void setCurrentLocation(GridPosition pos, boolean recenter,
                            boolean useHeading, float heading)
    {
        if (pos != null)
        {
            // Coordinates are converted to WGS84 and then narrowed to float for the marker calls.
            double longitude = pos.getAsWGS84Position().longitude;
            double latitude = pos.getAsWGS84Position().latitude;

            if (recenter)
            {
                 _mapViewLayout.moveMapToLonLat(longitude, latitude);
            }

            // Called before any marker is added so that _markerGroup exists and is visible.
            prepareMyLocationLayer(false);

            if (_mylocationMarker == 0)
            {
                float imageDensity = GetIconPaths.get_mylocation_density();
                String urlOrText = GetIconPaths.get_mylocation_icon_path();
                _mylocationMarker = _mapView.addMarkerAtLonLat(_markerGroup, true, (float)longitude, (float)latitude,
                                                               urlOrText, true, MapView.CENTER, imageDensity);
            }
            else
            {
                _mapView.moveMarkerToLonLat(_markerGroup, _mylocationMarker, (float)longitude, (float)latitude, true);
            }

            // The predicted-path marker is anchored at its bottom centre on the position and
            // rotated by heading. It is removed when heading is not used or getDrawPredictedPath
            // returns false.
            if (useHeading && getDrawPredictedPath())
            {
                if (_predictedPath == 0)
                {
                    float imageDensity = GetIconPaths.get_predictedpath_density();
                    String urlOrText = GetIconPaths.get_predictedpath_icon_path();
                    _predictedPath = _mapView.addMarkerAtLonLat(_markerGroup, true, (float)longitude, (float)latitude,
                                                                urlOrText, true, MapView.BOTTOM_CENTER, imageDensity, heading);
                }
                else
                {
                    // The move and the angle change both pass false, and the group's rendering
                    // bucket is updated once after both.
                    _mapView.moveMarkerToLonLat(_markerGroup, _predictedPath, (float)longitude, (float)latitude, false);
                    _mapView.changeMarkerInitialAngle(_markerGroup, _predictedPath, heading, false);
                    _mapView.markerGroupUpdateRenderingBucket(_markerGroup);
                }
            }
            else if (_predictedPath != 0)
            {
                _mapView.removeMarker(_markerGroup, _predictedPath, true);
                _predictedPath = 0;
            }

            // now see if instrument service is active and has wind direction
            drawWindMarkerIfNecessary(longitude, latitude);
        }
        else
        {
            prepareMyLocationLayer(true);
        }
    }

    private void drawWindMarkerIfNecessary(double longitude, double latitude)
    {
        boolean isInstrumentsOn = NmeaInstrumentsService.getNmeaInstrumentsOn();
        if (isInstrumentsOn)
        {
            // NaN means there is no wind reading. In that case the marker is removed but its group
            // is kept.
            double windDirection = NmeaInstrumentsService.getWindDirection();
            if (!Double.isNaN(windDirection))
            {
                if (_windMarkerGroup == 0)
                {
                    _windMarkerGroup = _mapView.makeAndAddMarkerGroup();
                    _mapView.markerGroupSetRotateWithMap(_windMarkerGroup, true);
                }

                if (_windDirectionMarker == 0)
                {
                    boolean icon = true;
                    String urlOrText = GetIconPaths.get_wind_direction_icon_path();
                    float imageDensity = GetIconPaths.get_wind_direction_density();
                    _windDirectionMarker = _mapView.addMarkerAtLonLat(_windMarkerGroup, icon, (float)longitude, (float)latitude,
                                                               urlOrText, true, MapView.BOTTOM_CENTER, imageDensity, (float)windDirection);
                }
                else
                {
                    // An existing wind marker is only moved here; its angle changes through
                    // updateWindDirection.
                    _mapView.moveMarkerToLonLat(_windMarkerGroup, _windDirectionMarker,
                                                (float)longitude, (float)latitude, true);
                }
            }
            else
            {
                removeWindDirectionMarker();
            }
        }
        else
        {
            removeWindDirectionMarker();
        }
    }
    private void removeWindDirectionMarker()
    {
        if (_windMarkerGroup != 0 && _windDirectionMarker != 0)
        {
            _mapView.removeMarker(_windMarkerGroup, _windDirectionMarker, true);
            _windDirectionMarker = 0;
        }
    }
    /**
     * Applies only when the location marker exists, its group is visible and a wind marker is
     * present; otherwise the new angle is ignored.
     */
    void updateWindDirection(double newAngle)
    {
        if (_markerGroup != 0 && _mylocationMarker != 0)
        {
            boolean isMyLocVisible = _mapView.getMarkerGroupVisibility(_markerGroup);
            if (isMyLocVisible && _windMarkerGroup != 0 && _windDirectionMarker != 0)
            {
                _mapView.changeMarkerInitialAngle(_windMarkerGroup, _windDirectionMarker, (float)newAngle, true);
            }
        }
    }
}
