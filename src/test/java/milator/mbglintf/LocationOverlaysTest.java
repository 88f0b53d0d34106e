/*
 * Robolectric tests that drive the map screen's location features with simulated GPS fixes on the
 * shadow LocationManager. They check the results through the map's marker groups, polylines and
 * camera, and through private views looked up by field name. startMapScreen fills the four shared
 * fields, so fix and clickMyLocation may only run after it. Both helpers idle the main looper so
 * that work posted by a fix or a click is done before any assertion. The static following and
 * instrument service are stopped after each test.
 */
package milator.mbglintf;

import static milator.AppStart.idle;
import static milator.AppStart.waitFor;
import static milator.AppStart.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.BLCMarker;
import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import milator.AppStart;
import milator.aissupport.NmeaInstrumentsService;
import milator.storage.TrackStorePreferences;
import milator.stubinstruments.NmeaInstrumentsFeed;
import milator.tracker.TrackManager;

/** My location, following with the realtime track, and wind, from the map screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationOverlaysTest {

    /**
     * All four are null until startMapScreen runs; each test calls it before any helper that reads
     * them.
     */
    private TrackNavigatorActivity _activity;
    private MapViewLayout _mlv;
    private MapView _map;
    private LocationManager _lm;

    /**
     * Following and the instrument service are started through static calls, so they are stopped
     * here to keep them from carrying into the next test.
     */
    @After
    public void stopFollowingAndInstruments() {
        TrackManager.stopFollowLocation();
        NmeaInstrumentsService.stop();
    }

    /**
     * The layout comes from the activity's navigator and the map from that layout; _lm is the
     * activity's own location manager, whose shadow the tests feed fixes through.
     */
    private void startMapScreen() {
        _activity = AppStart.startMapScreen();
        _mlv = _activity._trackNavigator.getContainerMapView();
        _map = _mlv.getMapView();
        _lm = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Builds a GPS fix at the given position and speed in metres per second, with 5 m accuracy.
     */
    private void fix(double lat, double lon, float speed) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setSpeed(speed);
        loc.setAccuracy(5.0f);
        // The fix is stamped with both the wall-clock time and the elapsed-realtime clock of the
        // moment it is sent.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the registered listeners, and idle runs the main looper so
        // that whatever they post has finished before the caller asserts.
        shadowOf(_lm).simulateLocation(loc);
        idle();
    }

    /** The first marker with this icon, in any group of the map. */
    static BLCMarker marker(MapView map, String icon) {
        // Groups are scanned in the order getMarkerGroupHandles gives them and markers by index,
        // and null comes back when no marker carries the icon. The icon is the receiver of equals,
        // so it must not be null.
        for (long g : map.getMarkerGroupHandles()) {
            for (int i = 0; i < map.markerGroupSize(g); i++) {
                BLCMarker m = map.markerGroupMarkerAtIndex(g, i);
                if (icon.equals(m.getIconOrText())) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same scan as marker but returns the group's handle, or 0 when no group holds the
     * icon.
     */
    static long groupOf(MapView map, String icon) {
        for (long g : map.getMarkerGroupHandles()) {
            for (int i = 0; i < map.markerGroupSize(g); i++) {
                if (icon.equals(map.markerGroupMarkerAtIndex(g, i).getIconOrText())) {
                    return g;
                }
            }
        }
        return 0;
    }

    /**
     * Reads BLCMarker's private _angle by reflection, which throws NoSuchFieldException if that
     * field is renamed. The tests compare it in degrees against headings and wind directions.
     */
    static float angle(BLCMarker m) throws Exception {
        java.lang.reflect.Field f = BLCMarker.class.getDeclaredField("_angle");
        f.setAccessible(true);
        return f.getFloat(m);
    }

    /**
     * The button is fetched by its field name; idle lets the click's posted work run before the
     * test goes on.
     */
    private void clickMyLocation() throws Exception {
        view(_mlv, "_mylocButton").performClick();
        idle();
    }

    @Test
    public void myLocationButtonMarksTheFixAndClearHidesIt() throws Exception {
        startMapScreen();
        // GPS is enabled before the tap, so locating starts; the next test shows that with no
        // provider the tap gives an error dialog instead.
        shadowOf(_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        clickMyLocation();
        TextView feedback = (TextView) view(_mlv, "_locFeedbackView");
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals("LOCATING...", feedback.getText().toString());

        fix(44.95, -93.10, 0f);
        // The first fix both hides the LOCATING feedback and places the marker, and the camera
        // centres on it.
        assertEquals(View.GONE, feedback.getVisibility());
        BLCMarker me = marker(_map, GetIconPaths.get_mylocation_icon_path());
        assertNotNull(me);
        assertEquals(44.95, me.getLatitude(), 1e-5);
        assertEquals(-93.10, me.getLongitude(), 1e-5);
        assertEquals(44.95, _map.getCenterCoordinate().getLatitude(), 1e-5);
        assertEquals(-93.10, _map.getCenterCoordinate().getLongitude(), 1e-5);
        View clear = view(_mlv, "_clearButton");
        assertEquals(View.VISIBLE, clear.getVisibility());

        // Clear hides the marker's group but leaves the marker in it, which is why groupOf still
        // finds the handle to test its visibility.
        clear.performClick();
        assertFalse(_map.getMarkerGroupVisibility(groupOf(_map, GetIconPaths.get_mylocation_icon_path())));
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void noProviderOrNoFixGivesGpsError() throws Exception {
        startMapScreen();
        // With every provider off, the dialog appears straight from the tap and the feedback view
        // never shows.
        shadowOf(_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(_lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        clickMyLocation();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("GPS Error.", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, view(_mlv, "_locFeedbackView").getVisibility());
        dialog.dismiss();

        // A provider that never gives a fix times out with the same dialog.
        shadowOf(_lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        clickMyLocation();
        assertEquals(View.VISIBLE, view(_mlv, "_locFeedbackView").getVisibility());
        // Advances the main looper's clock by 61 seconds with no fix sent, which is enough for the
        // locating timeout to raise the dialog again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("GPS Error.", shadowOf(dialog).getTitle().toString());
        assertNull(marker(_map, GetIconPaths.get_mylocation_icon_path()));
    }

    @Test
    public void followingDrawsTrackTurnsCourseUpAndResumesAfterPan() throws Exception {
        startMapScreen();
        shadowOf(_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Menu item 4 toggles following; the same item is clicked again at the end to switch it
        // off.
        shadowOf(_activity).clickMenuItem(4);
        assertTrue(TrackManager.getFollowLocationOn());
        // Heading north-east (about 33 degrees), some 150 m a step.
        fix(44.9500, -93.1000, 3.0f);
        fix(44.9511, -93.0990, 3.0f);
        fix(44.9522, -93.0980, 4.0f);

        assertEquals(44.9522, TrackManager.getLastKnownLocation().getLatitude(), 1e-9);
        // Three fixes give an edge track of size two.
        assertEquals(2, TrackManager.getRealtimeEdgeUniqueTrack().getSize());
        // the realtime track and its line to the last fix are on the map
        boolean lineToLastFix = false;
        // Each segment array is read as lon, lat pairs, with the newest point last. A length of at
        // least 4 means at least two points, so the check looks for a line that ends at the third
        // fix.
        for (long p : _map.getPolylineHandles()) {
            for (float[] seg : _map.getPolylineSegments(p)) {
                lineToLastFix |= seg.length >= 4
                        && Math.abs(seg[seg.length - 1] - 44.9522f) < 1e-4f
                        && Math.abs(seg[seg.length - 2] + 93.0980f) < 1e-4f;
            }
        }
        assertTrue(lineToLastFix);
        // course up: the map turns by the heading between the last two fixes
        double heading = (720.0 - _map.getDirection()) % 360.0;
        assertEquals(32.76, heading, 0.5);
        TextView speed = (TextView) view(_mlv, "_speedBearingFeedbackView");
        assertEquals(View.VISIBLE, speed.getVisibility());
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        // The text has to end with the last fix's speed, 4.0, formatted by the preferences and
        // followed by their units.
        assertTrue(speed.getText().toString().endsWith(prefs.getSpeed(4.0) + " " + prefs.getSpeedUnits()));
        BLCMarker me = marker(_map, GetIconPaths.get_mylocation_icon_path());
        assertEquals(44.9522, me.getLatitude(), 1e-4);
        BLCMarker path = marker(_map, GetIconPaths.get_predictedpath_icon_path());
        assertNotNull(path);
        // The predicted-path marker is turned to the same heading as the map, within a degree.
        assertEquals(heading, angle(path), 1.0);
        // a redraw posted from another thread finds its overlay freed first: nothing is drawn
        RealtimeTrackOverlay freed = new RealtimeTrackOverlay(_mlv);
        // join makes sure the redraw is posted before the overlay is freed, and idle then runs
        // that posted redraw against the freed overlay; the test only needs this not to throw.
        Thread mover = new Thread(freed::movementOcurred);
        mover.start();
        mover.join();
        freed.deallocObject();
        idle();

        // a pan stops following the camera and shows Resume; my location resumes
        _map.setInteractingWithMap(true);
        View resume = view(_mlv, "_mylocLabel");
        assertEquals(View.VISIBLE, resume.getVisibility());
        double dir = _map.getDirection();
        fix(44.9533, -93.0950, 4.0f);
        // While the Resume label shows, a new fix moves the marker but changes neither the
        // direction nor the centre, which stays on the previous fix.
        assertEquals(dir, _map.getDirection(), 1e-9);
        assertEquals(44.9533, marker(_map, GetIconPaths.get_mylocation_icon_path()).getLatitude(), 1e-4);
        assertEquals(44.9522, _map.getCenterCoordinate().getLatitude(), 1e-4);
        // Tapping My Location again recentres on the newest fix and hides Resume.
        clickMyLocation();
        assertEquals(View.GONE, resume.getVisibility());
        assertEquals(44.9533, _map.getCenterCoordinate().getLatitude(), 1e-4);

        shadowOf(_activity).clickMenuItem(4);
        assertFalse(TrackManager.getFollowLocationOn());
    }

    @Test
    public void windFromTheInstrumentsShowsAndTurnsTheWindMarker() throws Exception {
        // The try/finally stops the stub feed even when an assertion fails.
        NmeaInstrumentsFeed feed = NmeaInstrumentsFeed.start();
        try {
            AppStart.useStubServer();
            // The feed name is written before the screen starts so that the screen connects to
            // this feed as it comes up.
            _activityPrefs().edit().putString(TrackStorePreferences.KEY_NMEA_FEED, feed.getFeedName()).commit();
            startMapScreen();
            // waitFor polls until the screen's reader has connected to the feed.
            waitFor(() -> feed.getReaderCount() == 1);
            // A connection alone does not switch the instruments on; the first wind reading does.
            assertFalse(NmeaInstrumentsService.getNmeaInstrumentsOn());
            feed.sendWind(270.0, 12.0);
            waitFor(() -> NmeaInstrumentsService.getWindDirection() == 270.0);
            assertTrue(NmeaInstrumentsService.getNmeaInstrumentsOn());

            shadowOf(_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            clickMyLocation();
            // The wind marker is placed at the position of the location fix.
            fix(44.95, -93.10, 0f);
            BLCMarker wind = marker(_map, GetIconPaths.get_wind_direction_icon_path());
            assertNotNull(wind);
            assertEquals(44.95, wind.getLatitude(), 1e-5);
            // The marker's angle is the wind direction itself, 270.
            assertEquals(270.0f, angle(wind), 1e-3f);

            feed.sendWind(90.0, 10.0);
            waitFor(() -> NmeaInstrumentsService.getWindDirection() == 90.0);
            // idle lets the update reach the map; the marker object fetched earlier now carries
            // 90, so it is turned in place rather than replaced.
            idle();
            assertEquals(90.0f, angle(wind), 1e-3f);

            // once the feed ends, the next fix drops the wind marker
            feed.stop();
            waitFor(() -> !NmeaInstrumentsService.getNmeaInstrumentsOn());
            // A new locate and fix after the feed has stopped leaves no wind marker on the map.
            clickMyLocation();
            fix(44.96, -93.10, 0f);
            assertNull(marker(_map, GetIconPaths.get_wind_direction_icon_path()));
        } finally {
            feed.stop();
        }
    }

    /**
     * The app's own preferences file, read through the Robolectric application context.
     */
    private static android.content.SharedPreferences _activityPrefs() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(
                TrackStorePreferences.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
