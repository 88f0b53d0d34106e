/*
 * Lets the user pick map grid cells at a chosen resolution and starts their download. addToMap
 * shows the panel, registers this controller as a map overlay and loads the grid at high
 * resolution. Map taps select cells, and the panel then shows either a hint label or a blinking
 * download button, depending on whether anything is selected. Pressing download hands the selected
 * cell names to a converter that runs on its own thread under a cancellable progress dialog. The
 * converter's callback is moved to the UI thread and, on success, passes the results to the track
 * navigator's chart download, while removeFromMap undoes the display changes.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.DsnToMapkeyConverter;
import milator.storage.MapDb;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class DownloadGridController extends OverlayViewControllerDefaultImpl
									implements DsnToMapkeyConverter.DsnToMapkeyListener {
	
	/**
	 * Grid level meaning none; removeFromMap also passes it to setEnableGridSource.
	 */
	private static final int INVALID_GRID_LEVEL = -1;
	private static final int LOW_RESOLUTION = 0;
	private static final int MEDIUM_RESOLUTION = 1;
	private static final int HIGH_RESOLUTION = 2;
	
	/**
	 * Level currently loaded on the map; prepareForDownload compares against it so the map reloads
	 * only when the level changes.
	 */
	private int _currGridLevel = INVALID_GRID_LEVEL;
	
	
	private MapViewLayout _mlv;
	private LinearLayout _topView;
	private Button _downloadButton;
	private TextView _infoLabel;
	private Spinner _resolutionSpinner;
	private DsnToMapkeyConverter _dsnconv = null;
	
	
	DownloadGridController(MapViewLayout mlv, LinearLayout topView, Button downloadButton, 
			TextView infoLabel){
		_mlv = mlv;
		_topView = topView;
		_downloadButton = downloadButton;
		_infoLabel = infoLabel;
		_downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				downloadButtonClick();
			}
		});
		_resolutionSpinner = (Spinner) _topView.findViewById(R.id.resolution);
		String [] choices = new String [] {
				"Low",
				"Medium",
				"High"
		};
		Context context = mlv.getContext();
		ArrayAdapter<String> spinnerAdapter 
			= new ArrayAdapter<String>(context, 
                    R.layout.select_map_resolution_textview, choices);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_resolutionSpinner.setAdapter(spinnerAdapter);
		// The position is set before the listener is attached; if a later selection event reports
		// the current level, prepareForDownload finds it unchanged and does nothing.
		_resolutionSpinner.setSelection(HIGH_RESOLUTION);
		_resolutionSpinner.setOnItemSelectedListener(_resolutionSelectionChanged);
	}
	
	/**
	 * Spinner positions 0, 1 and 2 map directly to grid levels 0, 1 and 2; any other position,
	 * including no selection, gives INVALID_GRID_LEVEL.
	 */
	private int getSelectedGridLevel() {
		int gl = _resolutionSpinner.getSelectedItemPosition();
		int selectedGrid;
		switch(gl) {
			case LOW_RESOLUTION:
				selectedGrid = 0;
				break;
			case MEDIUM_RESOLUTION:
				selectedGrid = 1;
				break;
			case HIGH_RESOLUTION:
				selectedGrid = 2;
				break;
			default:
				selectedGrid = INVALID_GRID_LEVEL;
				break;
		}
		return selectedGrid;
	}
	
	private void setCurrGridLevel(int level) {
		_currGridLevel = level;
	}
	
	private int getCurrGridLevel() {
		return _currGridLevel;
	}
	
	/**
	 * Resetting the level to invalid before prepareForDownload forces a full reload even if high
	 * resolution was loaded before.
	 */
	void addToMap() {
		 _topView.setVisibility(View.VISIBLE);
		 _infoLabel.setVisibility(View.VISIBLE);
		 _downloadButton.setVisibility(View.GONE);
		 _mlv.addOverlayViewController(this, null);
		 setCurrGridLevel(INVALID_GRID_LEVEL);
		 prepareForDownload(HIGH_RESOLUTION);
	}
	
	/**
	 * Stops the blinking, unregisters the overlay, hides the panel, passes INVALID_GRID_LEVEL to
	 * the grid source and restores the regular map style.
	 */
	void removeFromMap() {
		 // remove animation from the button
		stopAnimation();
		_mlv.removeOverlayViewController(this);
		_topView.setVisibility(View.GONE);
		_mlv.setEnableGridSource(INVALID_GRID_LEVEL);
		_mlv.setStyleRegular();
	}
	

	@Override
	public void reposition_children(boolean changed, int l, int t, int r, int b) {}

	@Override
	public void mapViewUpdated() {}
	
	/**
	 * The map view decides whether the tap hit a grid cell; only then are the controls refreshed.
	 */
	@Override
	public boolean handleSingleTap(final float xclick, final float yclick) {
		boolean handled = false;
		MapView mapView = _mlv._mapView;
		
		handled = mapView.handleGridClickSync(xclick, yclick);
		
		if(handled) {
			setControlsVisibility();
		}
		return handled;
	}
	
	/**
	 * With at least one cell selected, the hint label is hidden if it is visible, and the download
	 * button is shown and starts blinking. With none selected, the label is shown, the button is
	 * hidden and its blinking stops; a null selection counts as empty.
	 */
	void setControlsVisibility() {
		boolean isAtLeastOneQuadSelected = false;
		MapView mapView = _mlv._mapView;
		java.util.Vector vec = mapView.getSelectedQuads();
		if((vec != null) && vec.size() > 0) {
			isAtLeastOneQuadSelected = true;
		}
		if(isAtLeastOneQuadSelected){
			boolean showLabel = (_infoLabel.getVisibility() != View.VISIBLE);
			
			if(!showLabel){
				_infoLabel.setVisibility(View.GONE);				
			}
			boolean showDownload = (_downloadButton.getVisibility() != View.VISIBLE); 
			
			if(showDownload){
				_downloadButton.setVisibility(View.VISIBLE);
				startAnimation();
			}
			
		} else {			
			boolean showLabel = (_infoLabel.getVisibility() != View.VISIBLE);
			
			if(showLabel){
				_infoLabel.setVisibility(View.VISIBLE);				
			}
			boolean hideDownload = (_downloadButton.getVisibility() == View.VISIBLE);
			
			if(hideDownload){
				_downloadButton.setVisibility(View.GONE);
				stopAnimation();
			}
		}
	}
	
	
	/**
	 * Fades the button alpha from 0.2 to 1.0 over 800 ms and back, repeating without end, for a
	 * 1.6 s blink cycle.
	 */
	void startAnimation() {
		AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f );
		anim.setDuration(800); //You can manage the blinking time with this parameter
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		_downloadButton.setAnimation(anim);
	}
	
	void stopAnimation() {
		_downloadButton.clearAnimation();
	}
	
	private AdapterView.OnItemSelectedListener _resolutionSelectionChanged 
			= new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView< ? > parent, View view,
					int position, long id) {
				 handleResolutionChange();
			}
			@Override
			public void onNothingSelected(AdapterView< ? > parent) {}
	};
	
	/**
	 * When the level changes, this clears the selection and adds each stored map's view name to
	 * the map view's downloaded set, then commits the set. It then enables the grid source at the
	 * new level and restarts the map; an unchanged level does nothing.
	 */
	private void prepareForDownload(int gridLevel) {
		
		boolean resolutionChanged = (getCurrGridLevel() != gridLevel);
		 
		if(resolutionChanged) {
			setCurrGridLevel(gridLevel);
			MapView mapView = _mlv._mapView;
			 mapView.clearSelectedQuads();
			 setControlsVisibility();
			 
			 MapDb mapDb = MapDb.getInstance();
			 Enumeration e = mapDb.keys();
			 while(e.hasMoreElements()) {
				 String mapKey = (String) e.nextElement();
				 Pair props = mapDb.getMapProperties(mapKey);
				 String viewName = (String) props.first;
				 mapView.addToTmpDownloadedQuads(viewName);
			 }
			 mapView.commitTmpDownloadedQuads();
			 
			 _mlv.setEnableGridSource(gridLevel);
			 _mlv.restartMap();
			 
		}
		
	}
	
	/**
	 * Does nothing when no cell is selected.
	 */
	private void downloadButtonClick() {
		boolean isAtLeastOneQuadSelected = false;
		MapView mapView = _mlv._mapView;
		java.util.Vector vec = mapView.getSelectedQuads();
		if((vec != null) && vec.size() > 0) {
			isAtLeastOneQuadSelected = true;
		}
		
		 if(isAtLeastOneQuadSelected) {
			 // remove animation from the button
			 stopAnimation();
			 
			 // Copies the selected cell names into a new vector for the converter.
			 Vector dsnArray = new Vector();
			 Enumeration iter = vec.elements();
			 while(iter.hasMoreElements()) {
				 String sel = (String) iter.nextElement();
				 dsnArray.addElement(sel);
			 }
		
			 // A converter left over from an earlier click is cancelled before a new one is
			 // created.
			 if(_dsnconv != null) {
				 _dsnconv.cancel();
				 _dsnconv = null;
			 }
			 _dsnconv = new DsnToMapkeyConverter(this, dsnArray,  _mlv.getContext());
			 // Failures while setting up the dialog, such as a context of another activity type,
			 // are swallowed so the conversion still starts.
			 try {
				 ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
				 activity.prepareCancellableDialog("Preparing", "Please wait while we prepare for download...", _dsnconv);
				 activity.showDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
			 } catch (Exception e) {}
			 // The conversion runs off the UI thread, and its result arrives through
			 // dsnToMapkeyConverted.
			 new Thread(_dsnconv).start();
			 
		 }
	}
	/**
	 * Reposts the converter's result to the UI thread, where dialogs and views are touched.
	 */
	@Override
	public void dsnToMapkeyConverted(final boolean err, final String errMsg, final Vector resultsV) {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _mlv.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PostDsnToMapkeyConverted(err, errMsg, resultsV);
			}
		}
		);  
	}
	
	/**
	 * Closes the progress dialog and ignores failures if it is not showing. It then shows the
	 * error message or downloads the results; a null result with no error does nothing.
	 */
	private void PostDsnToMapkeyConverted(final boolean err, final String errMsg, final Vector resultsV) {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _mlv.getContext();

		try {
			activity.dismissDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);						 
		} catch (Exception e) {}
		 
		 if (err) {
			 String errtitle = "Error";
			
			 activity.prepareInfoDialog(errtitle, errMsg, null);
			 activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
		 } else if(resultsV != null) {
			 // success			
			 downloadSelectedQuads(resultsV);
		 }
	}
	
	 /**
	  * The context must be a TrackNavigatorActivity, or the cast throws; the results go to the
	  * navigator's download-all-charts path.
	  */
	 private void downloadSelectedQuads(Vector keyNamePairV){
		 TrackNavigatorActivity activity = (TrackNavigatorActivity) _mlv.getContext();
		 
		 TrackListScreenNavigator trackNavigator = activity._trackNavigator;
		 trackNavigator.downloadAllChartsClicked(keyNamePairV);
	 }
	    
	 /**
	  * Runs on each spinner selection and reloads the grid only if the chosen level differs from
	  * the loaded one.
	  */
	 private void handleResolutionChange()
	 {
		prepareForDownload(getSelectedGridLevel());
	 }
}
