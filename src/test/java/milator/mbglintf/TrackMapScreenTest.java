/*
 * Exercises stored tracks and routes on the map screen. Entries are written with StoredRoutes and
 * opened through the Tracks screen's action dialog. The tests then read polylines, marker groups,
 * labels and icons back from the MapView. The fields hold the current test's activity, layout and
 * map and are set by openMapScreen, which each test calls first. Time moves only when the helpers
 * idle the main looper, so animation steps, taps and location fixes take effect at those points.
 * Following and route assistance are static flags, so they are switched off after each test.
 */
package milator.mbglintf;

import static milator.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.BLCMarker;
import com.mapbox.mapboxsdk.maps.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import milator.AppStart;
import milator.StoredRoutes;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.RouteAssistanceService;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.ProjectionUtil;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

/** Tracks and routes on the map screen, read back from the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackMapScreenTest {

    private TrackNavigatorActivity _activity;
    private MapViewLayout _mlv;
    private MapView _mv;

    /**
     * Sets zoom 17 before centring, so each test starts close in on its route; moveMapToLonLat
     * takes longitude before latitude.
     */
    private void openMapScreen(double lat, double lon) {
        _activity = AppStart.startMapScreen();
        _mlv = _activity._trackNavigator.getContainerMapView();
        _mv = _mlv.getMapView();
        _mv.setZoomLevel(17);
        _mlv.moveMapToLonLat(lon, lat);
    }

    @After
    public void stopFollowing() {
        // Both flags are static, so a test that navigates would otherwise leave location following
        // and assistance on for the next test.
        TrackManager.stopFollowLocation();
        RouteAssistanceService.setRouteAssistanceOn(false);
    }

    private static void idle(long millis) {
        // Runs the main looper's tasks that fall due within the given time and moves its clock
        // forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private long added(List<Long> before, List<Long> now) {
        // Handles present before are removed from a copy of the current list; exactly one must
        // remain, and that is the handle the action under test created.
        List<Long> fresh = new ArrayList<Long>(now);
        fresh.removeAll(before);
        assertEquals(1, fresh.size());
        return fresh.get(0);
    }

    private List<BLCMarker> markers(long group) {
        // Collects the group's markers in index order, the order the tests compare against.
        List<BLCMarker> list = new ArrayList<BLCMarker>();
        for (int i = 0; i < _mv.markerGroupSize(group); i++)
            list.add(_mv.markerGroupMarkerAtIndex(group, i));
        return list;
    }

    private String texts(long group) {
        StringBuilder sb = new StringBuilder();
        // Each label is followed by ';', so empty labels still show: a named point followed by
        // three unnamed ones gives "Trailhead;;;".
        for (BLCMarker m : markers(group))
            sb.append(m.getLabel()).append(';');
        return sb.toString();
    }

    private String icons(long group) {
        StringBuilder sb = new StringBuilder();
        // Icon paths are joined with no separator; tests compare the result with concatenations of
        // the same paths.
        for (BLCMarker m : markers(group))
            sb.append(m.getIconOrText());
        return sb.toString();
    }

    /** The latitudes the playback marker stands at, a step apart. */
    private String played(long group, int steps) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            // Three decimals in the US locale keep the decimal point fixed whatever the default
            // locale; after each read the animation moves one step.
            seen.append(String.format(java.util.Locale.US, "%.3f ", markers(group).get(0).getLatitude()));
            idle(PlayAnimationOverlayViewController.STEP_MILLIS);
        }
        return seen.toString();
    }

    /** A finger tap on the marker, as the map stand-in takes it. */
    private void tap(BLCMarker m) {
        int[] merc = new int[2];
        // Converts the position to Mercator coordinates at zoom 20, then to view pixels with the
        // same zoom, so both conversions use one scale.
        ProjectionUtil.toMercXYCoords((float) m.getLatitude(), (float) m.getLongitude(), 20, merc);
        int[] px = new int[2];
        _mv.getScreenCoordinates(merc[0], merc[1], 20, px);
        long t = SystemClock.uptimeMillis();
        // Down and up land 5 pixels above the marker's pixel, 50 ms apart; the idle after them
        // lets the tap's handlers run.
        _mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px[0], px[1] - 5, 0));
        _mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px[0], px[1] - 5, 0));
        idle(500);
    }

    private static Button findButton(View v, String text) {
        // Searches depth first and returns the first button whose text matches, or null, so click
        // throws when no such button exists.
        if (v instanceof Button && text.equals(((Button) v).getText().toString()))
            return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    private void click(String text) {
        // The short idle lets work posted by the click run before the test reads the map.
        findButton(_mlv, text).performClick();
        idle(10);
    }

    private static void chooseAction(int item) {
        // Picks an item by position in the most recent alert dialog, which is the action list
        // opened by the last tap or entry click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(10);
    }

    /** The Tracks screen, from the map screen's menu. */
    private ListView openTracks() {
        // Menu item 8 opens the Tracks screen; its list is found under the second child of the
        // navigator's top view.
        shadowOf(_activity).clickMenuItem(8);
        return (ListView) _activity._trackNavigator.getTopView().getChildAt(1).findViewById(R.id.list);
    }

    /** Picks an action of the stored entry with this name on the Tracks screen. */
    private void trackAction(String name, int action) {
        ListView list = openTracks();
        // The loop does not stop at a match, so every entry with that name is clicked before the
        // action is picked from the latest dialog. Positions used here: 0 shows, 1 plays, 2
        // reverses, 3 edits, 4 navigates.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((VectorBasedListAdapter.ListElement) list.getAdapter().getItem(i)).getName()))
                list.performItemClick(list, i, i);
        }
        chooseAction(action);
    }

    private static EditText findEditText(View v) {
        // Depth first like findButton, returning the first EditText found or null.
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        }
        return null;
    }

    @Test
    public void storedTracksAreDrawnWithLegLabelsAndNamedMarkers() throws Exception {
        openMapScreen(45.0005, -93.0005);
        // One segment of three positions, each a latitude, longitude and time triple after the
        // segment's start time, with a name on each of the three points.
        StoredRoutes.store("Creek", new double[][] {
                {1000000, 45.000, -93.000, 0, 45.001, -93.000, 60, 45.001, -93.001, 120}},
                new String[] {"Ford", "Bridge", "Mill"}, new int[] {0, 1, 2}, null);
        List<Long> lines = _mv.getPolylineHandles();
        List<Long> groups = _mv.getMarkerGroupHandles();
        trackAction("Creek", 0); // Show on Map
        waitFor(() -> _activity._trackNavigator.isMapOnTop());
        // Showing the entry adds exactly one polyline and one marker group.
        long line = added(lines, _mv.getPolylineHandles());
        long group = added(groups, _mv.getMarkerGroupHandles());

        // Segments store longitude, then latitude for each point, so three points give 6 floats
        // and index 4 is the third point's longitude, -93.001.
        float[] seg = _mv.getPolylineSegments(line).get(0);
        assertEquals(6, seg.length);
        assertEquals(-93.001f, seg[4], 1e-4);
        Vector labels = _mv.getPolylineLabels(line).get(0);
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        // One label per leg: the first leg runs 0.001 degree north, about 111.2 m, and its label
        // starts with that distance in miles; the second runs west, so it ends with bearing 270.
        assertEquals(2, labels.size());
        assertTrue((String) labels.get(0), ((String) labels.get(0)).startsWith(prefs.getDistance(111.2f) + " mi, "));
        assertTrue((String) labels.get(1), ((String) labels.get(1)).endsWith(prefs.getBearing(270)));
        assertEquals("Ford;Bridge;Mill;", texts(group));

        // Tapping the middle marker opens the bubble with that point's name.
        tap(markers(group).get(1));
        TextView bubble = (TextView) _mlv.findViewById(R.id.bubbletext);
        assertEquals("Bridge", bubble.getText().toString());
        assertTrue(bubble.isShown());

        // without the setting the legs carry no labels
        RuntimeEnvironment.getApplication().getSharedPreferences(TrackStorePreferences.PREFS_NAME, 0).edit()
                .putBoolean(TrackStorePreferences.KEY_DRAW_EDGE_DIST, false).commit();
        // With the setting off, the entry is shown again with no leg labels, and the line count is
        // only one above the start, so the earlier line was replaced, not kept.
        trackAction("Creek", 0);
        waitFor(() -> _activity._trackNavigator.isMapOnTop());
        line = _mv.getPolylineHandles().get(_mv.getPolylineHandles().size() - 1);
        assertNull(_mv.getPolylineLabels(line).get(0));
        assertEquals(lines.size() + 1, _mv.getPolylineHandles().size());

        // clearAction must leave exactly the handles present before the entry was shown, with no
        // bubble left on screen.
        _mlv.clearAction();
        assertEquals(lines, _mv.getPolylineHandles());
        assertEquals(groups, _mv.getMarkerGroupHandles());
        assertFalse(_mlv.findViewById(R.id.bubbletext) != null && _mlv.findViewById(R.id.bubbletext).isShown());

        // an entry that can't be read gives the error dialog
        java.io.File dir = new java.io.File(TrackStore.getTracksDir(), "entry0");
        // Removing one stored file of the segment and leaving an empty file beside it makes the
        // entry unreadable, which must end in the Error dialog.
        new java.io.File(dir, "seg0.ut").delete();
        new java.io.FileOutputStream(new java.io.File(dir, "seg0.trk")).close();
        trackAction("Creek", 0);
        waitFor(() -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void playbackMovesAMarkerThroughThePositionsInTimeOrder() throws Exception {
        openMapScreen(45.0, -93.0);
        // the second segment was recorded first
        StoredRoutes.store("Walk", new double[][] {
                {2000000, 45.010, -93.000, 0, 45.011, -93.000, 60},
                {1000000, 45.000, -93.000, 0, 45.001, -93.000, 60}}, null, null, null);
        List<Long> groups = _mv.getMarkerGroupHandles();
        // Play switches to the map and adds one group holding a single moving marker.
        trackAction("Walk", 1); // Play
        assertTrue(_activity._trackNavigator.isMapOnTop());
        long group = added(groups, _mv.getMarkerGroupHandles());
        assertEquals(1, _mv.markerGroupSize(group));

        // Positions play by time, not by storage order: the segment stamped 1000000 plays before
        // the one stamped 2000000, and the fifth read shows the marker holding at the last
        // position, 45.011.
        assertEquals("45.000 45.001 45.010 45.011 45.011 ", played(group, 5));

        // a second Play shows only the chosen entry
        StoredRoutes.store("Run", new double[][] {{3000000, 46.000, -93.000, 0, 46.001, -93.000, 60}}, null, null, null);
        trackAction("Run", 1);
        // Measured against the handles from before the first Play, only one group is new, so the
        // earlier group was dropped; three reads cover both positions and one hold.
        group = added(groups, _mv.getMarkerGroupHandles());
        assertEquals("46.000 46.001 46.001 ", played(group, 3));

        // Clearing in the middle of a run must keep later steps from bringing the marker back;
        // four steps after the clear, the groups equal the starting set.
        _mlv.startAnimation();
        idle(PlayAnimationOverlayViewController.STEP_MILLIS);
        findButton(_mlv, _activity.getString(R.string.clear)).performClick();
        idle(PlayAnimationOverlayViewController.STEP_MILLIS * 4);
        assertEquals(groups, _mv.getMarkerGroupHandles());
    }

    @Test
    public void routeEditingAddsRenamesMovesDeletesAndSavesPoints() throws Exception {
        openMapScreen(45.0015, -93.000);
        // Three route points plus one waypoint beside the line, at longitude -92.999.
        TrackStore.TrackEntry entry = StoredRoutes.store("Trail", new double[][] {
                {1000000, 45.000, -93.000, 0, 45.001, -93.000, 60, 45.002, -93.000, 120}},
                null, null, new double[][] {{45.0015, -92.999}});
        List<Long> lines = _mv.getPolylineHandles();
        List<Long> groups = _mv.getMarkerGroupHandles();
        trackAction("Trail", 3); // Edit
        // Edit opens the map in editing mode with the add, delete and done buttons shown; Move
        // here stays hidden until a move is chosen.
        assertTrue(_activity._trackNavigator.isMapOnTop());
        assertTrue(_mlv.isRouteEditingOn());
        assertTrue(findButton(_mlv, "<== New point").isShown());
        assertTrue(findButton(_mlv, "Delete Last").isShown());
        assertTrue(findButton(_mlv, "Done").isShown());
        assertFalse(findButton(_mlv, "Move here").isShown());
        long line = added(lines, _mv.getPolylineHandles());
        // The two new groups are taken in handle order: the on-route points first, then the
        // waypoint labelled W1.
        List<Long> newGroups = new ArrayList<Long>(_mv.getMarkerGroupHandles());
        newGroups.removeAll(groups);
        long onRoute = newGroups.get(0);
        long along = newGroups.get(1);
        assertEquals(3, _mv.markerGroupSize(onRoute));
        assertEquals("W1;", texts(along));
        // Three points make two legs, so there are two labels.
        assertEquals(3, _mv.getPolylineLabels(line).get(0).size() + 1);

        // a point under the crosshair, then Delete Last takes it away again
        _mv.setCenterCoordinate(new LatLng(45.0025, -93.0005));
        // A new point goes at the map centre, giving a fourth marker at 45.0025 and two more
        // floats in the segment; Delete Last removes both.
        click("<== New point");
        assertEquals(4, _mv.markerGroupSize(onRoute));
        assertEquals(45.0025, markers(onRoute).get(3).getLatitude(), 1e-5);
        assertEquals(8, _mv.getPolylineSegments(line).get(0).length);
        click("Delete Last");
        assertEquals(3, _mv.markerGroupSize(onRoute));
        assertEquals(6, _mv.getPolylineSegments(line).get(0).length);

        // rename the first point
        _mv.setCenterCoordinate(new LatLng(45.0015, -93.000));
        // Tapping a route point opens its action list; position 0 renames through a text dialog,
        // and the other points keep empty labels.
        tap(markers(onRoute).get(0));
        chooseAction(0);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(input.getWindow().getDecorView()).setText("Trailhead");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("Trailhead;;;", texts(onRoute));

        // move the middle point to the crosshair
        tap(markers(onRoute).get(1));
        // Position 1 starts a move and shows Move here; the point then takes the centre's
        // longitude, on its marker and at segment index 2, and the button hides again.
        chooseAction(1);
        assertTrue(findButton(_mlv, "Move here").isShown());
        _mv.setCenterCoordinate(new LatLng(45.001, -93.0008));
        click("Move here");
        assertEquals(-93.0008, markers(onRoute).get(1).getLongitude(), 1e-5);
        assertEquals(-93.0008f, _mv.getPolylineSegments(line).get(0)[2], 1e-5);
        assertFalse(findButton(_mlv, "Move here").isShown());

        // delete the waypoint
        _mv.setCenterCoordinate(new LatLng(45.0015, -92.999));
        // Position 2 in the waypoint's list deletes it, which empties its group.
        tap(markers(along).get(0));
        chooseAction(2);
        assertEquals(0, _mv.markerGroupSize(along));

        // Done ends editing, removes every line and group it added and saves the edits: three
        // positions with the moved longitude, the new name on the on-route point at index 0, and
        // no waypoints.
        click("Done");
        assertFalse(_mlv.isRouteEditingOn());
        assertEquals(lines, _mv.getPolylineHandles());
        assertEquals(groups, _mv.getMarkerGroupHandles());
        assertFalse(findButton(_mlv, "<== New point").isShown());
        Track saved = ((TrackStore.TrackStoreEntry) entry.getTrackSegmentEntries().elementAt(0)).loadTrack();
        assertEquals(3, saved.getPositionCount());
        assertEquals(-93.0008, saved.getPosition(1).longitude, 1e-5);
        assertEquals("Trailhead", entry.loadOnRoutePois(20).elementAt(0).getName());
        assertEquals(0, entry.loadOnRoutePoisIndex().elementAt(0));
        assertFalse(entry.hasAlongRoutePois());
    }

    @Test
    public void routeAssistanceFollowsTheFixesAlongTheRouteUntilClear() throws Exception {
        openMapScreen(45.0, -93.0);
        StoredRoutes.store("River", new double[][] {{1000000, 45.0, -93.0, 0, 45.01, -93.0, 60, 45.02, -93.0, 120}},
                new String[] {"Put-in", "Bend", "Take-out"}, new int[] {0, 1, 2}, null);
        List<Long> lines = _mv.getPolylineHandles();
        List<Long> groups = _mv.getMarkerGroupHandles();
        // The status bar is the layout's route-assist listener; the test reads its status text and
        // its ETA button.
        RouteStatusBarBuilder bar = (RouteStatusBarBuilder) _mlv.getRouteAssistUIListener();
        // Grants fine location before Navigate, which turns location following on.
        shadowOf(_activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Navigate turns assistance and following on, shows the bar, and names the first point as
        // the target with the target icon while the others keep the plain icon.
        trackAction("River", 4); // Navigate
        assertTrue(_activity._trackNavigator.isMapOnTop());
        assertTrue(RouteAssistanceService.getRouteAssistanceOn());
        assertTrue(TrackManager.getFollowLocationOn());
        assertTrue(bar.getView().isShown());
        assertTrue(bar.getEtaButton().isShown());
        TextView status = (TextView) ((ViewGroup) bar.getView()).getChildAt(0);
        assertEquals("Next: Put-in", status.getText().toString());
        long line = added(lines, _mv.getPolylineHandles());
        assertEquals(6, _mv.getPolylineSegments(line).get(0).length);
        long group = added(groups, _mv.getMarkerGroupHandles());
        String target = GetIconPaths.get_targetroutepoint_icon_path();
        String plain = GetIconPaths.get_onroutepoint_icon_path();
        assertEquals(target + plain + plain, icons(group));

        // a fix 556 m short of Put-in leaves it the target; reaching it moves the target on
        LocationManager lm = (LocationManager) _activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(-93.0);
        fix.setSpeed(5.0f);
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        // 0.01 degree of latitude is about 1111.95 m, so the fix 0.005 degree south of Put-in is
        // 555.97 m away; each later fix sits on a route point, moving the target 0.01 degree on
        // until none is left.
        String[] expected = {"Next: Put-in, " + prefs.getDistanceWithUnits(555.97),
                "Next: Bend, " + prefs.getDistanceWithUnits(1111.95), "Next: Take-out, " + prefs.getDistanceWithUnits(1111.95),
                "No route point to reach"};
        String[] iconsSeen = {target + plain + plain, plain + target + plain, plain + plain + target, plain + plain + plain};
        for (int i = 0; i < 4; i++) {
            // Fix 0 is at 44.995; fixes 1 to 3 are at 45.00, 45.01 and 45.02, the three route
            // points in turn.
            fix.setLatitude(i == 0 ? 44.995 : 45.0 + (i - 1) * 0.01);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
            idle(10);
            assertEquals(expected[i], status.getText().toString());
            assertEquals(iconsSeen[i], icons(group));
            // With a target ahead, the ETA button shows a time as two-digit hours and minutes.
            if (i == 1)
                assertTrue(bar.getEtaButton().getText().toString().matches("ETA \\d\\d:\\d\\d"));
        }

        // my location while assisted: the map goes back to the last fix
        _mv.setCenterCoordinate(new LatLng(45.5, -93.5));
        // During assistance, my location recentres on the last fix at 45.02, not on where the map
        // was moved.
        _mlv.mylocationAction();
        assertEquals(45.02, _mv.getCenterCoordinate().getLatitude(), 1e-6);

        // Clear ends assistance, hides the bar and its button, and removes the route's line and
        // marker group.
        findButton(_mlv, _activity.getString(R.string.clear)).performClick();
        assertFalse(RouteAssistanceService.getRouteAssistanceOn());
        assertFalse(bar.getView().isShown());
        assertFalse(bar.getEtaButton().isShown());
        assertFalse(_mv.getPolylineHandles().contains(line));
        assertFalse(_mv.getMarkerGroupHandles().contains(group));
    }

    @Test
    public void newRouteIsEditedOnTheMapAndDoneListsIt() throws Exception {
        openMapScreen(45.0, -93.0);
        ListView list = openTracks();
        // The Tracks list starts empty, so its empty view shows; back then returns to the map.
        assertTrue(list.getEmptyView().isShown());
        _activity.onBackPressed();
        assertTrue(_activity._trackNavigator.isMapOnTop());

        // Menu item 9 starts a new route in editing mode; points go at the starting centre and
        // then 0.001 degree north of it.
        shadowOf(_activity).clickMenuItem(9);
        assertTrue(_mlv.isRouteEditingOn());
        click("<== New point");
        _mv.setCenterCoordinate(new LatLng(45.001, -93.0));
        click("<== New point");
        click("Done");
        list = openTracks();
        // Done stores the route as the only entry, under the default name Route 1, holding both
        // points.
        assertEquals(1, list.getAdapter().getCount());
        String name = ((VectorBasedListAdapter.ListElement) list.getAdapter().getItem(0)).getName();
        assertEquals("Route 1", name);
        assertEquals(2, ((TrackStore.TrackEntry) TrackStore.getTrackEntries().elementAt(0)).loadRoute(20).getRoutePoints().getSize());
    }

    @Test
    public void reverseListsTheReversedEntry() throws Exception {
        openMapScreen(45.0, -93.0);
        StoredRoutes.storeTwoSegmentRoute("Lake loop");
        // Reverse leaves the Tracks screen on top, listing the original first and the reversed
        // copy after it.
        trackAction("Lake loop", 2); // Reverse
        ListView list = (ListView) _activity._trackNavigator.getTopView().getChildAt(1).findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Reversed - Lake loop", ((VectorBasedListAdapter.ListElement) list.getAdapter().getItem(1)).getName());
    }
}
