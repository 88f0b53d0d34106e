/*
 * Draws search results as markers in one marker group on the navigator's map view. It also lays a
 * search bar over the map, whose buttons list, rerun or cancel the search through the navigator.
 * addUIElementsToMap stores the result vector, builds the markers and inflates the bar, and
 * removeUIElementsFromMap drops the group and the bar, so the two are meant to be called as a
 * pair. The marker group is created on first use and reused after that. Taps come back to
 * onMarkerClick, which recenters the map on the tapped result, and all help toasts share one Toast
 * instance.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.SearchResult;
import milator.util.Polygon;
import milator.util.ProjectionUtil;
import milator.view.R;

/**
 * Shows search results on the map as a marker group together with a search bar overlay.
 */
class SearchResultsOverlayManager implements MarkerTapListener
{
	private TrackListScreenNavigator _navigator;
	/**
	 * Handle of the marker group in the map view; 0 means no group exists, and every method tests
	 * for 0 before creating or removing one.
	 */
	private long _markerGroup = 0;
	private View _searchView = null;
	/**
	 * Results last given to addUIElementsToMap, read by the list button and used to bound the
	 * marker index in onMarkerClick; removal leaves it set.
	 */
	Vector _currSearchResultsV = null;
	private Toast _helpToast = null;

	
	SearchResultsOverlayManager(TrackListScreenNavigator navigator)
	{
		_navigator = navigator;
		_markerGroup = 0;
	}
	
	/** Releases the marker group held with the map view, if any. */
	void deallocObject()
	{
		removeExistingMarkerGroup();
	}

	private void removeExistingMarkerGroup()
	{
		// The guard makes repeated removal harmless, and resetting to 0 lets addMarkersForResults
		// build a fresh group next time.
		if (_markerGroup != 0)
		{
			MapViewLayout mlv = _navigator.getContainerMapView();
			MapView mapView = mlv._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}
	}
	
	void addMarkersForResults(Vector searchResultsV)
	{
		MapViewLayout mlv = _navigator.getContainerMapView();
		MapView mapView = mlv._mapView;
		
		// The group is created and this object registered as its tap listener only once; later
		// calls reuse the same handle.
		if (_markerGroup == 0)
		{
			_markerGroup = mapView.makeAndAddMarkerGroup();
			mapView.markerGroupSetTapCallback(_markerGroup, this);
		}
		
		// Clearing first means a second call replaces the previous markers instead of adding to
		// them.
		mapView.markerGroupClear(_markerGroup, false);
		
		// The same zoom is given to the lon/lat conversion and to each marker, so both read the
		// centroid coordinates in one scale.
		int zoom = Polygon.CENTROID_ZOOM;
		Enumeration iter = searchResultsV.elements();
		boolean mapRecenteredToFirstResult = false;
		while (iter.hasMoreElements()) 
		{
	        SearchResult sr = (SearchResult)iter.nextElement();
			Polygon polygon = sr.getPolygon();
			// A result without a polygon gets no marker and can never be the one the map recenters
			// on.
			boolean hasCoords = (polygon != null);
			
			if (hasCoords)
			{
		        int mercxcenter = polygon.getCentroidX();
		        int mercycenter = polygon.getCentroidY();

		        // Only the first result that has a polygon moves the map; for results [no polygon,
		        // A, B] the map centres on A, and A and B both get markers.
		        if (!mapRecenteredToFirstResult)
				{
					float lonlats[] = new float[2];
					ProjectionUtil.toLonLatPosition (mercxcenter, mercycenter, zoom, lonlats);
					float longitude = lonlats[0];
					float latitude = lonlats[1];
					mlv.moveMapToLonLat(longitude, latitude);
					mapRecenteredToFirstResult = true;
				}

				float imageDensity = GetIconPaths.get_search_result_density();
				String urlForIcon = GetIconPaths.get_search_result_icon_path();
				String label = sr.getViewName();
				// The result itself is attached to the marker as user data, which onMarkerClick
				// reads back.
				mapView.addMarker(_markerGroup,
						true,
						mercxcenter,
						mercycenter,
						zoom, 
						urlForIcon, 
						false/*doNotUseCache*/,  
						MapView.BOTTOM_CENTER, 
						imageDensity,
						0.0f,
						label,
						sr);
			}
		}
		
		// Called once after every marker is added, so the group's rendering is refreshed a single
		// time rather than per marker.
		mapView.markerGroupUpdateRenderingBucket(_markerGroup);
	}
	
	/**
	 * The index is checked against the full result count, but the result used is the one attached
	 * to the tapped marker.
	 */
	public void onMarkerClick(long mgPtr, long markerPtr, int markerIndex)
	{
		if (_currSearchResultsV != null)
		{
			int sz = _currSearchResultsV.size();
			if ((markerIndex >= 0) && (markerIndex < sz))
			{
				// Results without a polygon got no marker, so the marker's own result is used.
				SearchResult result = (SearchResult)_navigator.getContainerMapView()._mapView
						.markerGroupMarkerAtIndex(mgPtr, markerIndex).getUserData();
				centerMapOnSearchResult(result);
			}
		}
	}

	/**
	 * Returning true from onLongClick consumes the long press, so the button's click action does
	 * not also run.
	 */
	class HelpLongClickListener implements View.OnLongClickListener
	{
		private String _messageOnLongClick;
		
		HelpLongClickListener(String message)
		{
			_messageOnLongClick = message;
		}
		
		public boolean onLongClick(View v) 
		{
			Toast toast = getHelpToast(_messageOnLongClick);
			toast.show();
			return true;
		}
	};
	
	/**
	 * Inflates the overlay at full width and wrapped height above the map, and wires list,
	 * search-again and cancel buttons, each with a help label on long press.
	 */
	private void addSearchBar()
	{
		MapViewLayout mlv = _navigator.getContainerMapView();
		LayoutInflater mInflater = (LayoutInflater) mlv.getContext().getSystemService
			(Context.LAYOUT_INFLATER_SERVICE);
	
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        View view = mInflater.inflate(R.layout.search_overlay, null);
        mlv.addViewOnTop(view, params);
        _searchView = view;
        View listAllButton = view.findViewById(R.id.viewaslist);
		listAllButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) 
		    {
		    	showAsList();
		    }
		}); 
        listAllButton.setOnLongClickListener(new HelpLongClickListener("Results List"));
		
		Button researchButton = (Button)view.findViewById(R.id.research);
        researchButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) 
		    {
		    	runSearchAgain();
		    }
		});
        researchButton.setOnLongClickListener(new HelpLongClickListener("Search Again"));
        
        View cancelButton = view.findViewById(R.id.cancel_search_mode);
        cancelButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) 
		    {
		    	cancelSearchCharts();
		    }
		});
        cancelButton.setOnLongClickListener(new HelpLongClickListener("Cancel Search"));
	}
	
	private void showAsList()
    {
    	// Does nothing until a result vector has been set.
    	if (_currSearchResultsV != null)
    		_navigator.showSearchResultsAsList(_currSearchResultsV);
    }
    
    private void cancelSearchCharts()
    {
    	_navigator.removeChartSearchResultsFromMap();
    }

    private void runSearchAgain()
    {
   		_navigator.searchChartsAction();
    }

    private void removeSearchBar()
	{
        // Null-guarded like the marker group, so removing the bar twice is harmless.
        if (_searchView != null)
        {
			MapViewLayout mlv = _navigator.getContainerMapView();
			mlv.removeViewFromTop(_searchView);
			_searchView = null;
        }
	}

    void addUIElementsToMap(Vector searchResultsV)
    {
		// Stored before the markers and bar exist, so taps and the list button see these results.
		_currSearchResultsV = searchResultsV;
		addMarkersForResults(searchResultsV);
        addSearchBar();
    }
    
    void removeUIElementsFromMap()
    {
    	// Drops only the marker group; _currSearchResultsV keeps the last results.
    	deallocObject();
        removeSearchBar();
    }
    
    void centerMapOnSearchResult(SearchResult sr)
    {
        Polygon polygon = sr.getPolygon();
        boolean hasCoords = (polygon != null);

        // Without a polygon the map stays where it is.
        if (hasCoords)
        {
            int mercxcenter = polygon.getCentroidX();
            int mercycenter = polygon.getCentroidY();
            float lonlats[] = new float[2];
            ProjectionUtil.toLonLatPosition (mercxcenter, mercycenter, Polygon.CENTROID_ZOOM, lonlats);
            float longitude = lonlats[0];
            float latitude = lonlats[1];
			MapViewLayout mlv = _navigator.getContainerMapView();
            mlv.moveMapToLonLat(longitude, latitude);
        }    	
    }
    
    private Toast getHelpToast(String str)
    {
        // The toast is created once and reused, so each long press changes its text instead of
        // creating another toast; it is anchored to the top right.
        if (_helpToast == null)
        {
        	_helpToast = Toast.makeText(_navigator.getContext(), "", Toast.LENGTH_SHORT); 
        	_helpToast.setGravity(Gravity.TOP|Gravity.RIGHT, 0, 0);
        }
        
        _helpToast.setText(str);
        return _helpToast;
    }
}
