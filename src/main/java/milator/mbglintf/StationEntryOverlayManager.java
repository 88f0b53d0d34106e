/*
 * Places one marker per station entry in a marker group on the given map layout, choosing the icon
 * by the entry's type code, and opens the station's data when a marker is tapped. The entry vector
 * is fixed at construction. addUIElementsToMap builds or rebuilds the markers, and
 * removeUIElementsFromMap drops the group.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import java.util.Enumeration;
import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.LaunchStationDataActivityUtil;

/**
 * Shows station entries on the map as a marker group.
 */
class StationEntryOverlayManager implements MarkerTapListener
{
	private MapViewLayout _mlv = null;
	private Vector _results = null;
	/**
	 * Handle of the marker group; 0 means none exists.
	 */
	private long _markerGroup = 0;

	StationEntryOverlayManager(MapViewLayout mlv, Vector vec)
	{
		_mlv = mlv;
		_results = vec;
		_markerGroup = 0;
	}
	
	/** Releases the marker group held with the map view, if any. */
	void deallocObject()
	{
		removeExistingMarkerGroup();
	}

	private void removeExistingMarkerGroup()
	{
		if (_markerGroup != 0)
		{
			MapView mapView = _mlv._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}
	}
	
	private void addMarkersForStations()
	{
		// A null vector adds nothing and creates no group.
		if(_results != null)
		{
			MapView mapView = _mlv._mapView;
			
			if (_markerGroup == 0)
			{
				_markerGroup = mapView.makeAndAddMarkerGroup();
				mapView.markerGroupSetTapCallback(_markerGroup, this);
			}
			
			// Clearing first means a rebuild replaces the old markers.
			mapView.markerGroupClear(_markerGroup, false);
			
			// Each entry's x and y are passed with this zoom to both the projection and addMarker.
			int zoom = StationEntry.ZOOM_TO_COMPUTE_MERCXY;
			Enumeration iter = _results.elements();
			boolean mapRecenteredToFirstResult = false;
			while (iter.hasMoreElements()) 
			{
		        StationEntry sr = (StationEntry)iter.nextElement();
		        
				String urlForIcon;
		        float imageDensity;
		        // Pick the icon by the station's type code
		        switch(sr.getType())
		        {
		        	case 0:
					{
						urlForIcon = GetIconPaths.get_high_low_tide_station_icon_path();
				        imageDensity = GetIconPaths.get_high_low_tide_station_density();
				        break;
					}
		        	case 1:
					{
						urlForIcon = GetIconPaths.get_tidal_current_station_icon_path();
				        imageDensity = GetIconPaths.get_tidal_current_station_density();
				        break;
					}
		        	case 2:
					{
						urlForIcon = GetIconPaths.get_active_current_station_icon_path();
				        imageDensity = GetIconPaths.get_active_current_station_density();
				        break;
					}
		        	// Any other type code falls back to the default marker icon, so both locals
		        	// are assigned before use.
		        	default:
		        	{
		        		urlForIcon = GetIconPaths.get_default_marker_icon_path();
				        imageDensity = GetIconPaths.get_default_marker_density();
		        	}
		        }
		        
		        
				int mercxcenter = sr.getX();
				int mercycenter = sr.getY();
		        // Every entry has coordinates, so a non-empty vector always centres the map on its
		        // first entry.
		        if (!mapRecenteredToFirstResult)
				{
					float lonlats[] = new float[2];
					ProjectionUtil.toLonLatPosition (mercxcenter, mercycenter, zoom, lonlats);
					float longitude = lonlats[0];
					float latitude = lonlats[1];
					_mlv.moveMapToLonLat(longitude, latitude);
					mapRecenteredToFirstResult = true;
				}

		        // Every entry gets a marker, in vector order, with no attached data.
		        mapView.addMarker(_markerGroup,
						true,
						mercxcenter,
						mercycenter,
						zoom, 
						urlForIcon, 
						false,
						MapView.BOTTOM_CENTER, 
						imageDensity);
			}
			
			mapView.markerGroupUpdateRenderingBucket(_markerGroup);
		}
	}
	
	public void onMarkerClick(long mgPtr, long markerPtr, int markerIndex)
	{
		if (_results != null)
		{
			int sz = _results.size();
			// markerIndex is used directly as a position in _results, which lines up because no
			// entry is skipped when markers are added.
			if ((markerIndex >= 0) && (markerIndex < sz))
			{
				StationEntry resultClicked = (StationEntry)_results.elementAt(markerIndex);
				showResults(resultClicked);
			}
		}
	}
	
	private void showResults(StationEntry sr)
	{
		// The layout's context must be an ActivityWithBuiltInDialogs, or this cast throws
		// ClassCastException.
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
		LaunchStationDataActivityUtil lsdu = new LaunchStationDataActivityUtil(activity, sr);
		lsdu.execute();
	}

    void addUIElementsToMap()
    {
		addMarkersForStations();
    }
    
    void removeUIElementsFromMap()
    {
		// Only the marker group goes; the entry vector stays for a later addUIElementsToMap.
		deallocObject();
    }
    
}
