package milator.mbglintf;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import milator.periodicnotifs.PeriodicNotifClickHandler;
import milator.periodicnotifs.PeriodicNotifService;
import milator.storage.DeviceContext;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * The map screen's activity. Its content is the navigator's stack of screens with the map at the
 * bottom; Back first lets the map leave a mode it is in, then pops the screen on top.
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
        // Opened from the periodic notification: its mode names the prompt to show.
        int notifType = HelloActivity.PeriodicNotifModeStringToType(
                getIntent().getStringExtra(PeriodicNotifService.MODE));
        if (notifType != 0) {
            new PeriodicNotifClickHandler(this, notifType).execute();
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

    /** The menu starts the chart and point-of-interest searches and the map list. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Search Charts");
        menu.add(0, 2, 0, "Search Points of Interest");
        menu.add(0, 3, 0, "Map List");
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
        }
        return super.onOptionsItemSelected(item);
    }

    /** Pops the screen on top, back toward the map. The map itself is never popped. */
    public void gotoPreviousView() {
        _trackNavigator.popView();
    }

    @Override
    public void onBackPressed() {
        MapViewLayout mlv = _trackNavigator.getContainerMapView();
        if (mlv.handleEscape()) {
            return;
        }
        if (_trackNavigator.isMapOnTop()) {
            super.onBackPressed();
        } else {
            gotoPreviousView();
        }
    }
}
