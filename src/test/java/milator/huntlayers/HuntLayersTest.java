/*
 * Drives the map screen's hunt-layer screens through their views and checks the results in three
 * places: the layer preferences file, the selected-states file and what the MapView draws. Helpers
 * start the map screen, optionally with states already saved, and then work on whichever screen
 * sits on top of the map's FrameLayout stack. Row helpers lay out the RecyclerView by hand before
 * reading its child views. The catalog and preference singletons are cleared before each test, so
 * nothing read from disk carries over between tests. The work after a tap finishes asynchronously,
 * so the tests poll with waitFor before asserting.
 */
package milator.huntlayers;

import static milator.AppStart.idle;
import static milator.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.LineLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import milator.AppStart;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackNavigatorActivity;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.view.R;

/** The hunt layers jobs, from the map screen's layers button against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HuntLayersTest {

    @Before
    public void freshSingletons() {
        // Each test has its own files; the catalog and layer preferences cache what they read.
        HuntCatalog.s_hc = null;
        UserLayerPreferences.s_userlayerprefs = null;
        // Each test then runs against the StubServer that AppStart sets up.
        AppStart.useStubServer();
    }

    /**
     * States are saved before the screen starts so the screen sees them at startup. With no
     * arguments nothing is written, which the first-use test relies on.
     */
    private static TrackNavigatorActivity mapScreen(String... selectedStates) throws Exception {
        if (selectedStates.length > 0) {
            HuntCatalog.getInstance().saveSelectedStatesToDisk(new Vector<String>(Arrays.asList(selectedStates)));
        }
        TrackNavigatorActivity a = AppStart.startMapScreen();
        // Runs the pending main-looper tasks so that startup has finished before the test touches
        // the screen.
        idle();
        return a;
    }

    private static MapViewLayout mlv(TrackNavigatorActivity a) {
        return a._trackNavigator.getContainerMapView();
    }

    private static void tapLayersButton(TrackNavigatorActivity a) throws Exception {
        // The layers view is reached by reflection, with setAccessible, and then clicked, which
        // runs the same handler as a tap on the button.
        java.lang.reflect.Method m = MapViewLayout.class.getDeclaredMethod("getMapLayersView");
        m.setAccessible(true);
        ((View) m.invoke(mlv(a))).performClick();
    }

    /** The screen on top of the map screen's stack. */
    private static View top(TrackNavigatorActivity a) {
        // Screens are stacked as children of the FrameLayout that holds the map layout, so the
        // last child is the one on top.
        FrameLayout stack = (FrameLayout) mlv(a).getParent();
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    private static void click(TrackNavigatorActivity a, int buttonId) {
        // The id is looked up only in the top screen, so a view with the same id in a screen
        // underneath is never clicked.
        top(a).findViewById(buttonId).performClick();
    }

    private static String prefsText() {
        return FileUtil.readStringFromFile(TrackStorePreferences.getInstance().getBaseDirUrl() + "/layerprefs/layerprefs.txt");
    }

    /**
     * The preferences file stores each entry as three lines: layer, region and a flag, where 1
     * means enabled. For NATFOREST in national the text searched for is
     * "NATFOREST\nnational\n1\n". A missing file reads as not enabled.
     */
    private static boolean enabledInPrefs(String layer, String region) {
        String text = prefsText();
        return text != null && text.contains(layer + "\n" + region + "\n1\n");
    }

    private static void enableInPrefs(String layer, String region) {
        UserLayerPreferences prefs = UserLayerPreferences.getInstance();
        // The change is made on the singleton and written with savePreferences, before the map
        // screen starts, so the screen loads it.
        prefs.updateObjectType(layer, region, true);
        prefs.savePreferences();
    }

    /** Taps the layers button and waits for the layer tree to load. */
    private static RecyclerView openLayers(TrackNavigatorActivity a) throws Exception {
        tapLayersButton(a);
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv);
        // The tree loads asynchronously, so the wait lasts until the adapter has at least one row.
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    private static void layout(View v) {
        // Robolectric does not lay views out by itself, so the RecyclerView is measured and laid
        // out at 1000 by 4000. It only creates child views for rows that fit, and the tall size
        // leaves room for every row these tests use.
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 4000);
    }

    private static String rowText(View row) {
        // Group rows carry their label in tv_name. Layer rows have no tv_name, and their label is
        // the checkbox text.
        TextView t = (TextView) row.findViewById(R.id.tv_name);
        if (t == null) {
            t = (TextView) row.findViewById(R.id.is_layer_enabled_checkbox);
        }
        return t.getText().toString();
    }

    private static List<String> rows(RecyclerView rv) {
        // The layout is redone on every call, so rows added or removed by the last click show up.
        layout(rv);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(rowText(rv.getChildAt(i)));
        }
        return texts;
    }

    private static View row(RecyclerView rv, String text) {
        layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (rowText(rv.getChildAt(i)).equals(text)) {
                return rv.getChildAt(i);
            }
        }
        // fail throws, so the return below is never reached.
        fail("no row " + text + " in " + rows(rv));
        return null;
    }

    private static CheckBox layerBox(RecyclerView rv, String name) {
        return (CheckBox) row(rv, name).findViewById(R.id.is_layer_enabled_checkbox);
    }

    /** Waits for the state picker on top, listing count states. */
    private static ListView statePicker(TrackNavigatorActivity a, int count) throws Exception {
        // The picker loads asynchronously, so the wait lasts until the top screen's list exists
        // and holds exactly count entries.
        waitFor(() -> {
            ListView lv = (ListView) top(a).findViewById(R.id.firstlist);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == count;
        });
        return (ListView) top(a).findViewById(R.id.firstlist);
    }

    private static CheckBox stateBox(ListView lv, String label) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row of the state list is itself a CheckBox whose text is the state label.
            CheckBox cb = (CheckBox) lv.getAdapter().getView(i, null, lv);
            if (cb.getText().toString().equals(label)) {
                return cb;
            }
        }
        fail("no state " + label);
        return null;
    }

    private static String latestDialogTitle() {
        // Reads the title of the last AlertDialog shown, which is how the tests see errors and
        // prompts.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void firstUseDownloadsCatalogEnablesDefaultLayersAndOpensStatePicker() throws Exception {
        TrackNavigatorActivity a = mapScreen();
        MapView map = mlv(a).getMapView();
        // Nothing is enabled yet, so the national forest layer is not drawn in Wisconsin.
        assertFalse(map.isObjectEnabled("WI", "NATFOREST"));

        // With no states selected, the layers button downloads the catalog and opens the state
        // picker instead of the layer tree.
        tapLayersButton(a);
        ListView states = statePicker(a, 4);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog is gone

        // The Minnesota layers file was downloaded even though no state is selected yet.
        assertTrue(FileUtil.exists(HuntCatalog.getInstance().getStateHuntLayersFileUrl("mn")));
        assertTrue(enabledInPrefs("NATFOREST", "national"));
        // The map was restarted with the national default layer, which shows in every state.
        assertTrue(map.isObjectEnabled("WI", "NATFOREST"));
        // The picker starts with no state checked.
        assertFalse(stateBox(states, "Minnesota").isChecked());
    }

    @Test
    public void statePickerSavesStatesEnablesTheirDefaultsAndKeepsOnlyTheirLayers() throws Exception {
        // A Wisconsin layer is enabled first, to check that it is dropped once Wisconsin is
        // deselected.
        enableInPrefs("WILDLIFEAREA", "wi");
        TrackNavigatorActivity a = mapScreen("wi");
        MapView map = mlv(a).getMapView();
        RecyclerView rv = openLayers(a);
        // The Wisconsin group shows already open because it holds the enabled Wildlife Areas
        // layer.
        assertEquals(Arrays.asList("Wisconsin", "Wildlife Areas"), rows(rv));

        click(a, R.id.state);
        ListView states = statePicker(a, 4);
        CheckBox wi = stateBox(states, "Wisconsin");
        assertTrue(wi.isChecked());
        // Unchecking the only selected state and saving is refused with a dialog, and the picker
        // stays open.
        wi.performClick();
        click(a, R.id.save);
        assertEquals("No State Selected", latestDialogTitle());

        stateBox(states, "Minnesota").performClick();
        // North Dakota has no layers file yet: the others are still saved.
        stateBox(states, "North Dakota").performClick();
        stateBox(states, "National").performClick();
        click(a, R.id.save);
        // The tree reloads asynchronously after the save, so the wait lasts until the new state's
        // group appears.
        waitFor(() -> rows(rv).contains("Minnesota"));

        // North Dakota is saved but has no group in the tree.
        assertEquals(Arrays.asList("Minnesota", "National"), rows(rv));
        // The states file has a "key" header line, then one state code per line.
        assertEquals("key\nmn\nnd\nnational\n",
                FileUtil.readStringFromFile(TrackStorePreferences.getInstance().getBaseDirUrl() + "/huntlayers/selstates.txt"));
        // Saving enables Minnesota's default layers, Public Land and Deer Permit Areas, but not
        // Bear Zones. The deselected state's layer is turned off in both the preferences and the
        // map.
        assertTrue(enabledInPrefs("PUBLICLAND", "mn"));
        assertTrue(enabledInPrefs("DEERUNIT", "mn"));
        assertFalse(enabledInPrefs("BEARUNIT", "mn"));
        assertFalse(enabledInPrefs("WILDLIFEAREA", "wi"));
        assertTrue(map.isObjectEnabled("MN", "PUBLICLAND"));
        assertFalse(map.isObjectEnabled("WI", "WILDLIFEAREA"));
    }

    @Test
    public void layerTreeShowsSavedChoicesExpandsAndSavesOrCancels() throws Exception {
        enableInPrefs("DEERUNIT", "mn");
        TrackNavigatorActivity a = mapScreen("mn", "national");
        MapView map = mlv(a).getMapView();
        RecyclerView rv = openLayers(a);
        assertEquals(Arrays.asList("Minnesota", "National"), rows(rv));

        row(rv, "Minnesota").performClick();
        // A group with an enabled layer opens by itself.
        assertEquals(Arrays.asList("Minnesota", "Public Land", "Hunting Units", "Deer Permit Areas",
                "Bear Zones", "National"), rows(rv));
        assertTrue(layerBox(rv, "Deer Permit Areas").isChecked());
        assertFalse(layerBox(rv, "Public Land").isChecked());
        row(rv, "Hunting Units").performClick();
        // Clicking the subgroup closes it and hides its two layers.
        assertEquals(Arrays.asList("Minnesota", "Public Land", "Hunting Units", "National"), rows(rv));

        layerBox(rv, "Public Land").performClick();
        row(rv, "National").performClick();
        layerBox(rv, "National Forests").performClick();
        click(a, R.id.save);
        // Saving closes the layers screen and shows the map again. Both edits are written and
        // drawn.
        assertTrue(mlv(a).isShown());
        assertTrue(enabledInPrefs("PUBLICLAND", "mn"));
        assertTrue(enabledInPrefs("DEERUNIT", "mn"));
        assertTrue(map.isObjectEnabled("MN", "PUBLICLAND"));
        assertTrue(map.isObjectEnabled("WI", "NATFOREST"));

        // A national layer reads back as saved and can be turned off again.
        rv = openLayers(a);
        row(rv, "National").performClick();
        CheckBox national = layerBox(rv, "National Forests");
        assertTrue(national.isChecked());
        national.performClick();
        click(a, R.id.save);
        assertFalse(enabledInPrefs("NATFOREST", "national"));
        assertFalse(map.isObjectEnabled("WI", "NATFOREST"));

        rv = openLayers(a);
        row(rv, "Minnesota").performClick();
        layerBox(rv, "Public Land").performClick();
        // Cancel throws away the Public Land change: the preferences and the map keep it enabled.
        click(a, R.id.cancel);
        assertTrue(mlv(a).isShown());
        assertTrue(enabledInPrefs("PUBLICLAND", "mn"));
        assertTrue(map.isObjectEnabled("MN", "PUBLICLAND"));
    }

    @Test
    public void refreshDownloadsTheCatalogAfterAFailedDownload() throws Exception {
        TrackNavigatorActivity a = mapScreen("mn");
        String serverUrl = TrackStorePreferences.getInstance().getServerBaseUrl();
        // Points the server at an address on port 1. The next assertions show that the download
        // fails there.
        TrackStorePreferences.getInstance().setServerBaseUrl("http://127.0.0.1:1");
        tapLayersButton(a);
        waitFor(() -> "Error".equals(latestDialogTitle()));
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv);
        assertEquals(0, rv.getAdapter().getItemCount());
        // After the failure the tree stays empty and the refresh button is shown.
        assertEquals(View.VISIBLE, top(a).findViewById(R.id.refresh_available_layers).getVisibility());

        TrackStorePreferences.getInstance().setServerBaseUrl(serverUrl);
        // The address is restored first, so the refresh succeeds; afterwards the tree fills and
        // the refresh button is hidden again.
        click(a, R.id.refresh_available_layers);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals("Minnesota", rows(rv).get(0));
        assertEquals(View.GONE, top(a).findViewById(R.id.refresh_available_layers).getVisibility());
    }

    @Test
    public void statesWithoutLayerFilesGiveAnEmptyTree() throws Exception {
        // North Dakota has no layers file, so the tree never gets a row to wait for.
        TrackNavigatorActivity a = mapScreen("nd");
        tapLayersButton(a);
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv);
        final boolean[] refreshed = {false};
        // An observer records the adapter's change notice instead, so the test waits until the
        // load has finished and then finds the tree empty. A one-element array lets the anonymous
        // class set the flag.
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        waitFor(() -> refreshed[0]);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, top(a).findViewById(R.id.refresh_available_layers).getVisibility());
    }

    @Test
    public void layerDetailsEnableSavesAndMovesMapToTheLayer() throws Exception {
        TrackNavigatorActivity a = mapScreen("mn");
        RecyclerView rv = openLayers(a);
        // The row's rightText view opens the layer's details dialog.
        row(rv, "Public Land").findViewById(R.id.rightText).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView details = (ListView) dialog.findViewById(R.id.firstlist);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < details.getAdapter().getCount(); i++) {
            texts.add(((TextView) details.getAdapter().getView(i, null, details)).getText().toString());
        }
        // The details list alternates headings and values, then names the tag attributes.
        assertEquals(Arrays.asList("Name", "Public Land", "Description", "Land owned by the state or a county",
                "Enable Status", "Enable Status:  Off", "Attributes", "Owner", "Acerage", "Website"), texts);
        Button button = (Button) dialog.findViewById(R.id.save);
        assertEquals("Enable & Save", button.getText().toString());
        // For a disabled layer the button enables and saves it, closes the layers screen and moves
        // the map to the layer.
        button.performClick();

        assertTrue(mlv(a).isShown());
        assertTrue(enabledInPrefs("PUBLICLAND", "mn"));
        MapView map = mlv(a).getMapView();
        assertEquals(46.0, map.getCenterCoordinate().getLatitude(), 1e-4);
        assertEquals(-94.0, map.getCenterCoordinate().getLongitude(), 1e-4);
        assertEquals(8.0, map.getZoomLevel(), 1e-9);
        assertTrue(map.isObjectEnabled("MN", "PUBLICLAND"));

        rv = openLayers(a);
        row(rv, "Public Land").findViewById(R.id.rightText).performClick();
        Button again = (Button) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.save);
        // Once the layer is enabled, the same button only offers to show it on the map.
        assertEquals("View On Map", again.getText().toString());
    }

    @Test
    public void layersButtonFirstHasTheAllowedNumberOfStatesSubscribed() throws Exception {
        TrackNavigatorActivity a = mapScreen("mn");
        SubscrDb subscrDb = SubscrDb.getInstance();
        // The last argument, 2, is the number of states the subscription allows, as the dialog
        // title later shows.
        subscrDb.addSubscriptionToDb("usmarine", System.currentTimeMillis(), 86400.0 * 365, 2);
        try {
            // With a subscription, the layers button first asks for exactly the allowed number of
            // states.
            tapLayersButton(a);
            ListView states = statePicker(a, 4);
            stateBox(states, "Minnesota").performClick();
            click(a, R.id.save);
            // Saving with one state checked is refused.
            assertEquals("Please select 2 states", latestDialogTitle());

            stateBox(states, "Wisconsin").performClick();
            click(a, R.id.save);
            // then the layers screen opens
            waitFor(() -> top(a).findViewById(R.id.rv) != null);
            RecyclerView rv = (RecyclerView) top(a).findViewById(R.id.rv);
            waitFor(() -> rv.getAdapter().getItemCount() > 0);
            // The two chosen states are stored in the subscription database in this order.
            assertEquals(Arrays.asList("mn", "wi"), new ArrayList<Object>(subscrDb.getSubscribedStatesV()));

            // Now that the allowed number is chosen, the layers screen opens at once.
            a.onBackPressed();
            openLayers(a);
        } finally {
            // SubscrDb is not reset in setup, so the subscription is cleared here to keep it from
            // reaching other tests.
            subscrDb.clearSubs();
        }
    }

    /**
     * Builds a GeoJSON Polygon Feature: a square 0.4 degrees wide, centred on lon and lat, as a
     * closed ring of five points that ends where it starts. For (-94, 46) the corners run from
     * -94.2 to -93.8 in longitude and from 45.8 to 46.2 in latitude.
     */
    private static String square(double lon, double lat, String properties) {
        return "{\"type\":\"Feature\",\"properties\":{" + properties + "},\"geometry\":{\"type\":\"Polygon\","
                + "\"coordinates\":[[[" + (lon - 0.2) + "," + (lat - 0.2) + "],[" + (lon + 0.2) + "," + (lat - 0.2)
                + "],[" + (lon + 0.2) + "," + (lat + 0.2) + "],[" + (lon - 0.2) + "," + (lat + 0.2) + "],["
                + (lon - 0.2) + "," + (lat - 0.2) + "]]]}}";
    }

    @Test
    public void objectQueryHighlightsPolygonAtCentreAndShowsItsDetails() throws Exception {
        UserLayerPreferences prefs = UserLayerPreferences.getInstance();
        prefs.updateObjectType("PUBLICLAND", "mn", true);
        prefs.updateObjectType("BEARUNIT", "mn", true);
        // Tags map display labels to feature property names: Owner to char1, Acerage to real0 and
        // Website to char2. The order of the pairs sets the order of the detail rows.
        prefs.addTagsForObjectType("PUBLICLAND", new Vector<Pair>(Arrays.asList(new Pair("Owner", "char1"),
                new Pair("Acerage", "real0"), new Pair("Website", "char2"))));
        prefs.savePreferences();
        // Two features go into the hi-res parcels file: a tagged Public Land square centred on
        // (-94, 46), and a Bear Zone square without tags centred on (-92, 46).
        FileUtil.writeStringToFile(TrackStorePreferences.getInstance().getTopDirForMGLMapFiles() + "blchires_parcels.geojson",
                "{\"type\":\"FeatureCollection\",\"features\":["
                + square(-94.0, 46.0, "\"type\":\"PUBLICLAND\",\"id\":17,\"state\":\"MN\",\"char1\":\"County\","
                        + "\"real0\":\"120.5\",\"char2\":\"http://example.com/land\"")
                + "," + square(-92.0, 46.0, "\"type\":\"BEARUNIT\",\"id\":18,\"state\":\"MN\"") + "]}");
        TrackNavigatorActivity a = mapScreen("mn");
        MapViewLayout mlv = mlv(a);
        mlv.getMapView().setZoomLevel(9.0);
        // Centring the map inside the first square makes the object query pick that polygon.
        mlv.moveMapToLonLat(-94.0, 46.0);
        idle();

        View summary = mlv.getObjectQuerySummaryView();
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertEquals("PUBLICLAND", ((TextView) summary.findViewById(R.id.first)).getText().toString());
        assertEquals("County", ((TextView) summary.findViewById(R.id.second)).getText().toString());
        // The acreage property "120.5" is shown with four decimals and the acre unit.
        assertEquals("120.5000 acre", ((TextView) summary.findViewById(R.id.third)).getText().toString());
        final MapboxMap[] mapboxMap = new MapboxMap[1];
        // The map is reached through getMapAsync, and idle runs the callback before the array is
        // read.
        mlv.getMapView().getMapAsync(m -> mapboxMap[0] = m);
        idle();
        // The highlight layer's filter names the selected feature's id, 17.
        assertTrue(((LineLayer) mapboxMap[0].getLayerAs("select_line_in_hires")).getFilter().toString().contains("17"));

        summary.performClick();
        ListView details = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.firstlist);
        // Website is the last tag, so it is the last detail row.
        int website = details.getAdapter().getCount() - 1;
        View websiteRow = details.getAdapter().getView(website, null, details);
        assertEquals("http://example.com/land", ((TextView) websiteRow.findViewById(R.id.rightText)).getText().toString());
        // Clicking the website row starts an ACTION_VIEW intent for its URL.
        details.performItemClick(websiteRow, website, website);
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://example.com/land", browse.getDataString());

        // A layer without tags shows its type alone.
        mlv.moveMapToLonLat(-92.0, 46.0);
        idle();
        assertEquals("BEARUNIT", ((TextView) summary.findViewById(R.id.first)).getText().toString());
        assertEquals(View.GONE, summary.findViewById(R.id.second).getVisibility());
    }
}
