/*
 * Drives the map screen through Robolectric. Each test starts the activity as the launcher does,
 * reaches the MapViewLayout and its MapView through the activity's track navigator, and acts
 * through clicks, menu items and back presses. It then reads visibility, camera values, marker
 * groups and source settings back. Subscriptions live in a shared singleton, so they are cleared
 * after every test. The camera test starts the screen twice to check state carried across an
 * activity's destroy.
 */
package milator.mbglintf;

import static milator.AppStart.view;
import static milator.AppStart.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Vector;

import milator.AppStart;
import milator.marineweather.StationEntry;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

/** The map screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @After
    public void forgetSubscriptions() {
        // The subscription database is one process-wide instance, so without this the lapsed
        // subscription added below would reach later tests and raise its dialog there.
        SubscrDb.getInstance().clearSubs();
    }


    private static MapViewLayout mapScreen() {
        // Starts the activity as the launcher does and returns the layout that holds the map and
        // its controls.
        return AppStart.startMapScreen()._trackNavigator.getContainerMapView();
    }

    @Test
    public void launcherOpensMapScreenWithItsControls() throws Exception {
        MapViewLayout mlv = mapScreen();
        assertTrue(mlv.isShown());
        // Each of these controls must be on screen right after start; the name is the assertion
        // message, so a failure says which one.
        for (String control : new String[] {"_zoomControls", "_mylocButton", "_mapLayersView",
                "_downloadIconButton", "_centerCrossHairs"}) {
            assertTrue(control, view(mlv, control).isShown());
        }
        // The compass shows only while the map is turned; the lat/lon label is placed, hidden.
        assertSame(mlv, view(mlv, "_compassView").getParent());
        assertEquals(View.INVISIBLE, view(mlv, "_compassView").getVisibility());
        assertSame(mlv, mlv.getLatLonView().getParent());
        assertEquals(View.GONE, view(mlv, "_clearButton").getVisibility());
        // The route-editing bar is placed below the points-of-interest bar, by its id.
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) view(mlv, "_routeEditingBar").getLayoutParams();
        // RelativeLayout rules store the id of the anchor view, so the points-of-interest bar
        // needs a real positive id for the bar's BELOW rule to point at.
        assertTrue(view(mlv, "_poiIterView").getId() > 0);
        assertEquals(view(mlv, "_poiIterView").getId(), bar.getRules()[RelativeLayout.BELOW]);
    }

    @Test
    public void zoomButtonsZoomInAndOut() throws Exception {
        MapViewLayout mlv = mapScreen();
        MapView map = mlv.getMapView();
        map.setZoomLevel(10.0);
        ZoomControls zoom = (ZoomControls) view(mlv, "_zoomControls");
        // ZoomControls holds zoom-out at child 0 and zoom-in at child 1; from level 10, one
        // zoom-in gives 11 and two zoom-outs then give 9, one whole level per click.
        zoom.getChildAt(1).performClick(); // zoom in
        assertEquals(11.0, map.getZoomLevel(), 1e-9);
        zoom.getChildAt(0).performClick(); // zoom out
        zoom.getChildAt(0).performClick();
        assertEquals(9.0, map.getZoomLevel(), 1e-9);
    }

    @Test
    public void compassTurnsWithTheMapAndTapResetsNorth() throws Exception {
        MapViewLayout mlv = mapScreen();
        MapView map = mlv.getMapView();
        View compass = view(mlv, "_compassView");
        // Turning the map to 30 degrees must show the compass rotated by the same angle; a tap
        // turns the map back to 0 and hides the compass again.
        map.setDirection(30.0);
        assertEquals(View.VISIBLE, compass.getVisibility());
        assertEquals(30.0f, compass.getRotation(), 1e-3f);
        compass.performClick();
        assertEquals(0.0, map.getDirection(), 1e-9);
        assertEquals(View.INVISIBLE, compass.getVisibility());
    }

    @Test
    public void cameraIsSavedOnPauseAndRestoredOnNextStart() {
        ActivityController<TrackNavigatorActivity> first = AppStart.startMapScreenController();
        MapViewLayout mlv = first.get()._trackNavigator.getContainerMapView();
        MapView map = mlv.getMapView();
        // paused and resumed, the map again tells the overlays of camera changes
        first.pause().resume();
        shadowOf(first.get()).clickMenuItem(5);
        map.setCenterCoordinate(new LatLng(44.5, -93.25));
        // The label follows the camera, latitude first, with five decimals each.
        assertEquals("44.50000,-93.25000", mlv.getLatLonView().getText().toString());
        map.setZoomLevel(12.0);
        map.setDirection(45.0);
        // The camera set above must outlive pause, stop and destroy; the second start below builds
        // a new activity that must show the same centre, zoom and direction.
        first.pause().stop().destroy();

        MapView again = mapScreen().getMapView();
        assertEquals(44.5, again.getCenterCoordinate().getLatitude(), 1e-6);
        assertEquals(-93.25, again.getCenterCoordinate().getLongitude(), 1e-6);
        assertEquals(12.0, again.getZoomLevel(), 1e-9);
        assertEquals(45.0, again.getDirection(), 1e-9);
    }

    @Test
    public void mapLayersButtonOpensLayersScreenAndBackReturns() throws Exception {
        TrackNavigatorActivity activity = AppStart.startMapScreen();
        MapViewLayout mlv = activity._trackNavigator.getContainerMapView();
        // Opening the layers screen hides the map layout without finishing the activity.
        mlv.getMapLayersView().performClick();
        View layers = activity.findViewById(R.id.rv);
        assertNotNull(layers);
        assertTrue(layers.isShown());
        assertTrue(!mlv.isShown());
        // With no state chosen, the loaded catalog brings up the state picker over it.
        waitFor(() -> {
            ListView states = (ListView) activity.findViewById(R.id.firstlist);
            return states != null && states.getAdapter().getCount() > 0;
        });

        // One back press leaves the state picker and the next leaves the layers screen; after
        // both, the map is shown, the layers view is gone and the activity keeps running.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(mlv.isShown());
        assertEquals(null, activity.findViewById(R.id.rv));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void clearHidesWhatItClears() throws Exception {
        MapViewLayout mlv = mapScreen();
        MapView map = mlv.getMapView();
        // Counts first, since the screen may already hold marker groups of its own when it starts.
        int groups = map.getMarkerGroupHandles().size();
        Vector stations = new Vector();
        stations.addElement(StationEntry.makeStationEntry("9414290", "San Francisco",
                -122.465f, 37.807f, 0));
        mlv.setStationList(stations);
        View clear = view(mlv, "_clearButton");
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(groups + 1, map.getMarkerGroupHandles().size());

        // Clearing must remove the station group and hide the button it was reached by.
        clear.performClick();
        assertEquals(groups, map.getMarkerGroupHandles().size());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void expiredSubscriptionGivesStrictOfflineDialogAndFileOnlySources() {
        AppStart.useStubServer();
        // The subscription starts 365 days before now; its length argument, 30 * 24 * 3600, is
        // thirty days when read as seconds, so it has run out well before the map opens.
        long yearAgo = System.currentTimeMillis() - 365L * 24 * 3600 * 1000;
        SubscrDb.getInstance().addSubscriptionToDb("marine_premium", yearAgo, 30 * 24 * 3600, -1);

        MapView map = mapScreen().getMapView();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Strict Offline Mode", shadowOf(dialog).getTitle().toString());
        // The map must hold at least one source, otherwise the loop below would pass without
        // checking anything.
        assertTrue(!map.getSourceFetchModes().isEmpty());
        for (Integer mode : map.getSourceFetchModes().values()) {
            assertEquals(MapView.TILE_FETCH_MODE_FILE_ONLY, mode.intValue());
        }
    }

    @Test
    public void baseMapChooserRefreshesTheSourcesAndRestartsTheMapWithTheChosenOne() throws Exception {
        TrackNavigatorActivity activity = AppStart.startMapScreen();
        TrackListScreenNavigator nav = activity._trackNavigator;
        MapView map = nav.getContainerMapView().getMapView();
        // Menu item 10 opens the base map chooser; its list is the first child of the second child
        // of the navigator's top view.
        shadowOf(activity).clickMenuItem(10);
        ListView list = (ListView) ((ViewGroup) nav.getTopView().getChildAt(1)).getChildAt(0);
        assertEquals(4, list.getAdapter().getCount()); // the built-ins, then "Refresh Available Sources"

        // a failed refresh shows its error; a refresh lists the server's sources
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String server = prefs.getServerBaseUrl();
        // The appended path makes the refresh request fail, which must end in a dialog titled
        // Error; the address is restored before the second try.
        prefs.setServerBaseUrl(server + "/none");
        list.performItemClick(list, 3, 3);
        AppStart.waitFor(() -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        prefs.setServerBaseUrl(server);
        list.performItemClick(list, 3, 3);
        // A good refresh grows the list from 4 to 7 entries, and position 3 then holds a fetched
        // source instead of the refresh entry.
        AppStart.waitFor(() -> list.getAdapter().getCount() == 7);
        assertEquals("Topographic (Raster)", ((VectorBasedListAdapter.ListElement) list.getAdapter().getItem(3)).getName());

        // Choosing it puts the map back on top, stores its key as the base map and swaps the map's
        // enabled sources, dropping the previous base key.
        list.performItemClick(list, 3, 3);
        assertTrue(nav.isMapOnTop());
        assertEquals("topo_raster", prefs.getBaseMapSourceKey());
        assertTrue(map.getEnabledSourceKeys().contains("topo_raster"));
        assertFalse(map.getEnabledSourceKeys().contains("openmaptiles"));
    }
}
