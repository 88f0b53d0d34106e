/*
 * Exercises the map screen's download grid, chart search, point-of-interest search, map list and
 * first-use prompt. Each test starts the screen through startMap at a fixed centre and zoom,
 * drives it with menu items, button clicks and touch events, and reads the results back from
 * dialogs, markers, MapDb and the map's centre. Background work is awaited with waitFor. When a
 * test has to run delayed main-looper tasks, it advances the looper's clock.
 */
package milator.mbglintf;

import static milator.AppStart.idle;
import static milator.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import milator.AppStart;
import milator.huntlayers.HuntCatalog;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.MapDb;
import milator.storage.PersistentMapState;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.util.IntVector;
import milator.view.R;

/** Map downloads, chart and point-of-interest search, the map list and the first-use prompt. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsAndSearchTest {

    /** The map screen, with hunt states selected (so the first-use prompt only asks). */
    private static MapViewLayout startMap(String... states) throws Exception {
        AppStart.useStubServer();
        // An empty argument list still saves an empty selection, which the first-use test relies
        // on.
        HuntCatalog.getInstance().saveSelectedStatesToDisk(new Vector<String>(Arrays.asList(states)));
        MapViewLayout mlv = AppStart.startMapScreen()._trackNavigator.getContainerMapView();
        // The map is centred at lon -93.5, lat 46.8 at zoom 6, so a tap at the view's centre lands
        // there.
        mlv.moveMapToLonLat(-93.5, 46.8);
        mlv.getMapView().setZoomLevel(6.0);
        return mlv;
    }

    /** Picks the map screen's menu item: 1 chart search, 2 point-of-interest search, 3 map list. */
    private static void menu(MapViewLayout mlv, int item) {
        // The menu item id decides which action runs.
        shadowOf((TrackNavigatorActivity) mlv.getContext()).clickMenuItem(item);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point form a single tap. The looper clock then moves
        // forward 400 ms so the handlers it posts with a delay get to run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void enterText(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String latestMessage() {
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // A dialog with no message gives an empty string, so the contains checks polled by waitFor
        // do not throw.
        return message == null ? "" : message.toString();
    }

    private static String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static double[] center(MapViewLayout mlv) {
        // Latitude comes first, at index 0, then longitude.
        return new double[] {mlv.getMapView().getCenterCoordinate().getLatitude(),
                mlv.getMapView().getCenterCoordinate().getLongitude()};
    }

    @Test
    public void gridCellAtLowResolutionDownloadsItsMapAndTurnsTheGridOff() throws Exception {
        MapViewLayout mlv = startMap("mn");
        MapView map = mlv.getMapView();
        mlv.downloadGridAction();
        TextView hint = (TextView) mlv.findViewById(R.id.infoLabel);
        // Grid mode shows a hint label with text.
        assertTrue(hint.isShown() && hint.getText().length() > 0);
        Spinner resolution = (Spinner) mlv.findViewById(R.id.resolution);
        resolution.setSelection(0);
        idle();
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        // One tap at the centre selects exactly one grid cell.
        assertEquals(Arrays.asList("L0_46.00_-94.00"), map.getSelectedQuads());

        Button download = (Button) mlv.findViewById(R.id.downloadButton);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        MapDb mapDb = MapDb.getInstance();
        // The download ends by turning grid mode off, so the wait covers both that and the new
        // MapDb entry.
        waitFor(() -> mapDb.numDownloadedMaps() == 1 && !mlv.isDownloadGridEnabled());
        // The stored key is the state code, an underscore, then the cell key, and its properties
        // keep the cell key first.
        assertEquals(Arrays.asList("mn_L0_46.00_-94.00"), mapDb.getKeyList());
        assertEquals("L0_46.00_-94.00", mapDb.getMapProperties("mn_L0_46.00_-94.00").first);
        assertTrue(new File(mapDb.getMapDirUrl("mn_L0_46.00_-94.00"), "mapinfo.txt").exists());
        assertFalse(map.getEnabledSourceKeys().contains(MapView.DOWNLOADGRID_SOURCEKEY));
    }

    @Test
    public void cancellingThePreparingDialogStopsTheConversion() throws Exception {
        MapViewLayout mlv = startMap("mn");
        MapView map = mlv.getMapView();
        mlv.downloadGridAction();
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        // A socket on a free loopback port that accepts but never answers stands in for the
        // server, so the conversion request hangs while the dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TrackStorePreferences.getInstance().setServerBaseUrl("http://127.0.0.1:" + silent.getLocalPort());
            ((Button) mlv.findViewById(R.id.downloadButton)).performClick();
            silent.setSoTimeout(15000);
            // Returns once the app has connected. If no connection arrives within 15 seconds,
            // accept throws and the test fails.
            Socket conversion = silent.accept();
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            idle();
            conversion.setSoTimeout(15000);
            InputStream in = conversion.getInputStream();
            // read returns -1 only when the app closes its end after the cancel. Otherwise the 15
            // second timeout throws and fails the test.
            while (in.read() != -1) {
                // the request, until the cancelled converter closes its connection
            }
        }
    }

    @Test
    public void offlineTheDownloadIconGivesTheNetworkMessage() throws Exception {
        MapViewLayout mlv = startMap("mn");
        ConnectivityManager cm = (ConnectivityManager) mlv.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the download icon reports the problem instead of turning grid mode
        // on.
        shadowOf(cm).setActiveNetworkInfo(null);
        mlv.downloadGridAction();
        assertEquals("Network Connectivity Issue", latestTitle());
        assertFalse(mlv.isDownloadGridEnabled());
    }

    @Test
    public void chartSearchShowsResultsThatMarkerListAndCancelWorkOn() throws Exception {
        MapViewLayout mlv = startMap("mn");
        TrackListScreenNavigator nav = ((TrackNavigatorActivity) mlv.getContext())._trackNavigator;
        MapView map = mlv.getMapView();
        menu(mlv, 1);
        enterText("lake");
        waitFor(() -> map.getMarkerGroupHandles().size() == 1);
        long group = map.getMarkerGroupHandles().get(0);
        // The search gives five results in one marker group.
        assertEquals(5, map.markerGroupSize(group));
        assertEquals(46.2333, center(mlv)[0], 1e-3); // the nearest, Mille Lacs Lake

        // A tap on Lake Itasca's marker centres the map on it.
        int[] xy = new int[2];
        milator.network.SearchResult itasca =
                (milator.network.SearchResult) map.markerGroupMarkerAtIndex(group, 1).getUserData();
        assertTrue(itasca.getViewName().startsWith("Lake Itasca"));
        map.getScreenCoordinates(itasca.getPolygon().getCentroidX(), itasca.getPolygon().getCentroidY(), 17, xy);
        tap(map, xy[0], xy[1]);
        assertEquals(47.225, center(mlv)[0], 1e-3);

        // List, then its Lake of the Woods entry, back on the map centred there.
        mlv.findViewById(R.id.viewaslist).performClick();
        // The list screen's second child is a FrameLayout whose first child is the result list.
        ListView list = (ListView) ((FrameLayout) nav.getTopView().getChildAt(1)).getChildAt(0);
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(list, 2, 2);
        assertTrue(nav.isMapOnTop());
        assertEquals(49.0, center(mlv)[0], 1e-3);

        mlv.findViewById(R.id.cancel_search_mode).performClick();
        // Cancelling search mode removes the marker group and the list button.
        assertTrue(map.getMarkerGroupHandles().isEmpty());
        assertEquals(null, mlv.findViewById(R.id.viewaslist));
    }

    @Test
    public void chartSearchErrorAnswerShowsItsText() throws Exception {
        MapViewLayout mlv = startMap("mn");
        menu(mlv, 1);
        enterText("Atlantis");
        // The wait lasts until the error message for the query arrives, and then the text is
        // checked in full.
        waitFor(() -> latestMessage().contains("Atlantis"));
        assertEquals("No place named \"Atlantis\" was found.", latestMessage());
    }

    @Test
    public void poiSearchListsMatchingPointsOrSaysNoneMatched() throws Exception {
        MapViewLayout mlv = startMap("mn");
        // Three points are saved into a new track. Two have "spring" in their names in different
        // cases; "Boat ramp" does not.
        PoiCollection along = new PoiCollection();
        along.addPoi(new Poi("Cold Spring", 45.45f, -94.43f, 17));
        along.addPoi(new Poi("Boat ramp", 46.1f, -93.6f, 17));
        along.addPoi(new Poi("Spring Lake", 45.80f, -93.20f, 17));
        TrackStore.TrackEntry entry = TrackStore.TrackEntry.create(
                TrackStore.getUnusedDir(TrackStore.getTracksDir(), "t"), "Trip");
        entry.savePois(new IntVector(), null, along);

        menu(mlv, 2);
        enterText("spring");
        waitFor(() -> mlv.getFlatPoiListIterController() != null);
        List<String> labels = new ArrayList<String>();
        MapView map = mlv.getMapView();
        for (long group : map.getMarkerGroupHandles()) {
            for (int i = 0; i < map.markerGroupSize(group); i++) {
                labels.add(map.markerGroupMarkerAtIndex(group, i).getLabel());
            }
        }
        // The labels are sorted, so the check does not depend on marker order.
        Collections.sort(labels);
        assertEquals(Arrays.asList("Cold Spring", "Spring Lake"), labels);
        menu(mlv, 2);
        enterText("harbour");
        // A query with no match gives this message instead of markers.
        waitFor(() -> "No point of interest matched.".equals(latestMessage()));
    }

    @Test
    public void mapListTapShowsTheChosenSourceAndAFailedFetchShowsTheError() throws Exception {
        MapViewLayout mlv = startMap("mn");
        TrackListScreenNavigator nav = ((TrackNavigatorActivity) mlv.getContext())._trackNavigator;
        menu(mlv, 3);
        waitFor(() -> !nav.isMapOnTop());
        ListView list = (ListView) nav.getTopView().getChildAt(1).findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount()); // the two built-ins and the three listed
        // Item 3 selects a listed source: only blclowres is enabled, it is fetched from the
        // network only, and the default style is kept.
        list.performItemClick(list, 3, 3);
        assertTrue(nav.isMapOnTop());
        assertEquals(Arrays.asList("blclowres"), mlv.getMapView().getEnabledSourceKeys());
        assertEquals(MapView.TILE_FETCH_MODE_NETWORK_ONLY,
                (int) mlv.getMapView().getSourceFetchModes().get("blclowres"));
        assertEquals(PersistentMapState.getDefaultStyleUrl(), mlv.getMapView().getStyleUrl());

        // A path under the server that gives HTTP 404, so fetching the list fails with that error.
        TrackStorePreferences.getInstance().setServerBaseUrl(AppStart.server().getBaseUrl() + "/none");
        menu(mlv, 3);
        waitFor(() -> "Error".equals(latestTitle()));
        assertTrue(latestMessage(), latestMessage().contains("HTTP 404"));
    }

    @Test
    public void firstUseWithoutStatesToastsThenOpensTheLayersScreen() throws Exception {
        MapViewLayout mlv = startMap();
        TrackListScreenNavigator nav = ((TrackNavigatorActivity) mlv.getContext())._trackNavigator;
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Select Hunt Layers"));
        // Four seconds of looper time pass after the toast, and then the layers screen is on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(nav.isMapOnTop());
        assertNotNull(nav.getTopView().findViewById(R.id.rv)); // the layers screen
    }

    @Test
    public void firstUseWithStatesButNoMapsAsksYesStartsTheGridNoExplains() throws Exception {
        MapViewLayout mlv = startMap("mn");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mlv.getContext().getString(R.string.ask_download_maps_title), latestTitle());
        // Yes turns on the download grid.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mlv.isDownloadGridEnabled());

        mlv.downloadGridAction();
        // The prompt is run again directly. With No it shows the cancelled explanation, and grid
        // mode ends up off.
        new PromptToDownloadMaps(((TrackNavigatorActivity) mlv.getContext())._trackNavigator).execute();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(mlv.getContext().getString(R.string.download_cancelled_title), latestTitle());
        assertFalse(mlv.isDownloadGridEnabled());
    }
}
