package milator.mbglintf;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import milator.periodicnotifs.PeriodicNotifClickHandler;
import milator.periodicnotifs.PeriodicNotifService;
import milator.storage.DeviceContext;
import milator.tracker.TrackManager;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * The map screen's activity. Its content is the navigator's stack of screens with the map at the
 * bottom; Back pops the screen on top, or on the map first lets the map leave a mode it is in.
 */
public class TrackNavigatorActivity extends ActivityWithBuiltInDialogs {

    public TrackListScreenNavigator _trackNavigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceContext.prepareDeviceContextNoUI(this);
        _trackNavigator = new TrackListScreenNavigator(this);
        setContentView(_trackNavigator.getTopView());
        _trackNavigator.onStart();
        // Opened from the periodic notification: its mode names the prompt to show. It runs after
        // the first resume, whose dialogs (strict offline shares id 2) would replace it.
        final int notifType = HelloActivity.PeriodicNotifModeStringToType(
                getIntent().getStringExtra(PeriodicNotifService.MODE));
        if (notifType != 0) {
            _trackNavigator.getTopView().post(new Runnable() {
                public void run() {
                    new PeriodicNotifClickHandler(TrackNavigatorActivity.this, notifType).execute();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _trackNavigator.getContainerMapView().OnActivityResume();
    }

    @Override
    protected void onPause() {
        _trackNavigator.getContainerMapView().OnActivityPause();
        super.onPause();
    }

    /**
     * The menu starts the chart and point-of-interest searches, the map list, the map's overlays
     * (following, latitude and longitude, distance and bearing, stations), the tracks and a new
     * route, and the base-map chooser.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Search Charts");
        menu.add(0, 2, 0, "Search Points of Interest");
        menu.add(0, 3, 0, "Map List");
        menu.add(0, 4, 0, "Follow My Location");
        menu.add(0, 5, 0, "Latitude/Longitude");
        menu.add(0, 6, 0, "Distance and Bearing");
        menu.add(0, 7, 0, "Tide and Current Stations");
        menu.add(0, 8, 0, "Tracks");
        menu.add(0, 9, 0, "New Route");
        menu.add(0, 10, 0, "Base Map");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(4).setTitle(TrackManager.getFollowLocationOn() ? "Stop Following" : "Follow My Location");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                _trackNavigator.searchChartsAction();
                return true;
            case 2:
                _trackNavigator.getContainerMapView().searchPoisAction();
                return true;
            case 3:
                new MapTestScreenViewBuilder(_trackNavigator).fetchListAndBuildView();
                return true;
            case 4:
                _trackNavigator.getContainerMapView().followLocationAction();
                return true;
            case 5:
                _trackNavigator.getContainerMapView().latLonAction();
                return true;
            case 6:
                _trackNavigator.getContainerMapView().distBearingAction();
                return true;
            case 7:
                new StationListFetcher(_trackNavigator.getContainerMapView()).execute();
                return true;
            case 8:
                new TrackListScreenBuilder(_trackNavigator).showTrackList();
                return true;
            case 9:
                _trackNavigator.newRouteAction();
                return true;
            case 10:
                new BaseMapSourcesScreenBuilder(_trackNavigator).showSources();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Pops the screen on top, back toward the map. The map itself is never popped. */
    public void gotoPreviousView() {
        _trackNavigator.popView();
    }

    @Override
    public void onBackPressed() {
        if (_trackNavigator.isMapOnTop()) {
            if (_trackNavigator.getContainerMapView().handleEscape()) {
                return;
            }
            super.onBackPressed();
        } else {
            gotoPreviousView();
        }
    }
}
