/*
 * Robolectric tests of the map screen's overlays: points of interest with their step bar and
 * bubble, stations loaded from the server, the lat/lon label, the distance and bearing view, and
 * views stacked on top. Touch input is made from raw MotionEvents, and taps wait out the
 * double-tap timeout on the main looper. Pixels come from Mercator coordinates at zoom 20 through
 * the map, and the newest marker group is taken to be the last handle in the list. Each test
 * starts its own map screen and reads private views by field name.
 */
package milator.mbglintf;

import static milator.AppStart.idle;
import static milator.AppStart.waitFor;
import static milator.AppStart.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import milator.AppStart;
import milator.grid.WGS84Position;
import milator.marineweather.StationEntry;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;
import milator.util.ProjectionUtil;
import milator.view.R;

/** Points of interest, stations, the lat/lon label, distance and bearing, and the map's coordinates. */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {

    /**
     * Builds a MotionEvent with the current uptime as both down and event time and no meta state,
     * dispatches it, then recycles it back to the pool.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A single tap on the map at a pixel, once the double-tap wait is over. */
    private static void tap(MapView map, float x, float y) {
        // A down and an up at the same pixel make one tap.
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_UP, x, y);
        // Advancing the looper 10 ms past the double-tap timeout lets the gesture detector settle
        // on a single tap instead of waiting for a second one.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
    }

    /**
     * Mercator x/y at the given zoom are turned into screen pixels by the map, with any rotation
     * included.
     */
    private static int[] pixelOf(MapView map, int mercx, int mercy, int zoom) {
        int[] px = new int[2];
        map.getScreenCoordinates(mercx, mercy, zoom, px);
        return px;
    }

    /**
     * Takes the last handle as the newest group; an empty list makes get throw
     * IndexOutOfBoundsException.
     */
    private static long newestGroup(MapView map) {
        List<Long> groups = map.getMarkerGroupHandles();
        return groups.get(groups.size() - 1);
    }

    @Test
    public void poisStepTapSelectDismissAndClear() throws Exception {
        MapViewLayout mlv = AppStart.startMapScreen()._trackNavigator.getContainerMapView();
        MapView map = mlv.getMapView();
        map.setZoomLevel(15.0);
        PoiCollection pois = new PoiCollection();
        // The POIs' Mercator coordinates are at zoom 20, which matches the zoom pixelOf is given
        // further down.
        pois.setZoom(20);
        String[] names = {"North Dock", "Boat Ramp", "Fuel"};
        for (int i = 0; i < 3; i++) {
            // Each POI is 0.002° north-east of the one before: 44.95/−93.10, 44.952/−93.098 and
            // 44.954/−93.096.
            pois.addPoi(new Poi(names[i], 44.95f + i * 0.002f, -93.10f + i * 0.002f, 20));
        }
        mlv.showFlatPOIsAction(pois);
        long group = newestGroup(map);
        assertEquals(3, map.markerGroupSize(group));
        LinearLayout bar = (LinearLayout) view(mlv, "_poiIterView");
        Button prev = (Button) bar.getChildAt(0);
        Button next = (Button) bar.getChildAt(1);
        assertTrue(bar.isShown());
        // Previous starts disabled because nothing is selected yet, and the first Next selects
        // index 0.
        assertFalse(prev.isEnabled());

        next.performClick();
        Button bubble = (Button) mlv.findViewById(R.id.bubbletext);
        assertTrue(bubble.isShown());
        assertEquals("North Dock", bubble.getText().toString());
        assertEquals(44.95, map.getCenterCoordinate().getLatitude(), 1e-5);
        next.performClick();
        next.performClick();
        assertEquals("Fuel", bubble.getText().toString());
        assertFalse(next.isEnabled());
        prev.performClick();
        assertEquals("Boat Ramp", bubble.getText().toString());
        // Boat Ramp is −93.10 + 0.002 = −93.098, so stepping also centres the map on the selected
        // POI.
        assertEquals(-93.098, map.getCenterCoordinate().getLongitude(), 1e-5);

        mlv.findViewById(R.id.dismissbubble).performClick();
        assertFalse(bubble.isShown());
        // a tap on a marker shows its POI without moving the map; a tap on the map hides it
        Poi fuel = pois.elementAt(2);
        int[] px = pixelOf(map, fuel.getX(), fuel.getY(), 20);
        tap(map, px[0], px[1]);
        assertTrue(bubble.isShown());
        assertEquals("Fuel", bubble.getText().toString());
        // The longitude is still Boat Ramp's −93.098, not Fuel's −93.096, which shows that a
        // marker tap leaves the camera where it was.
        assertEquals(-93.098, map.getCenterCoordinate().getLongitude(), 1e-5);
        // A pixel near the bottom-left corner, away from the three markers.
        tap(map, 5, map.getHeight() - 5);
        assertFalse(bubble.isShown());

        PoiIteratorOverlayViewController controller = mlv.getFlatPoiListIterController();
        // The controller and the step buttons share one selection, so Next after selecting index 0
        // moves to index 1.
        controller.setSelectedPoi(pois.elementAt(0), 0);
        assertEquals("North Dock", bubble.getText().toString());
        next.performClick();
        assertEquals("Boat Ramp", bubble.getText().toString());
        // Removing one POI takes its marker out of the same group, leaving two.
        controller.removePoiFromMap(0);
        assertEquals(2, map.markerGroupSize(group));

        view(mlv, "_clearButton").performClick();
        assertFalse(map.getMarkerGroupHandles().contains(group));
        assertFalse(bar.isShown());
        // Clear removes the bubble from the view tree entirely, not just hides it.
        assertNull(mlv.findViewById(R.id.bubbletext));
    }

    @Test
    public void stationsFromTheServerShowByTypeAndTapOpensTheirData() throws Exception {
        TrackNavigatorActivity activity = AppStart.startMapScreen();
        MapViewLayout mlv = activity._trackNavigator.getContainerMapView();
        MapView map = mlv.getMapView();
        map.setZoomLevel(13.0);
        // Snapshot of the groups before loading, so waitFor can tell when the stations' group has
        // been added.
        List<Long> groups = map.getMarkerGroupHandles();
        shadowOf(activity).clickMenuItem(7);
        // Stations come from the server asynchronously, so the test polls instead of idling once.
        waitFor(() -> map.getMarkerGroupHandles().size() > groups.size());
        long group = newestGroup(map);
        // The expected icons follow the order in which the server lists the stations: two high/low
        // tide stations, then one tidal current and one active current.
        String[] icons = {GetIconPaths.get_high_low_tide_station_icon_path(),
                GetIconPaths.get_high_low_tide_station_icon_path(),
                GetIconPaths.get_tidal_current_station_icon_path(),
                GetIconPaths.get_active_current_station_icon_path()};
        assertEquals(4, map.markerGroupSize(group));
        for (int i = 0; i < 4; i++) {
            assertEquals(icons[i], map.markerGroupMarkerAtIndex(group, i).getIconOrText());
        }
        assertEquals(37.807, map.getCenterCoordinate().getLatitude(), 1e-4);
        assertEquals(-122.465, map.getCenterCoordinate().getLongitude(), 1e-4);

        // makeStationEntry takes longitude before latitude; getX and getY give its Mercator
        // position at zoom 20 for pixelOf.
        StationEntry gate = StationEntry.makeStationEntry("SFB1201", "", -122.478f, 37.811f, 1);
        int[] px = pixelOf(map, gate.getX(), gate.getY(), 20);
        tap(map, px[0], px[1]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Golden Gate Bridge", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("SFB1201"));

        view(mlv, "_clearButton").performClick();
        assertFalse(map.getMarkerGroupHandles().contains(group));

        // Pointing the base URL at a path that does not exist makes the next load fail.
        TrackStorePreferences.getInstance().setServerBaseUrl(AppStart.server().getBaseUrl() + "/none");
        shadowOf(activity).clickMenuItem(7);
        // waitFor keeps polling because the newest dialog may still be the station dialog until
        // the error dialog arrives.
        waitFor(() -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void latLonLabelFollowsTheMapAndPixelsAgreeWithIt() {
        AppStart.useStubServer();
        // The dm format is stored before the screen starts, which gives degree and decimal-minute
        // labels.
        RuntimeEnvironment.getApplication().getSharedPreferences(TrackStorePreferences.PREFS_NAME,
                Context.MODE_PRIVATE).edit().putString("lat_lon_format", "dm").commit();
        TrackNavigatorActivity activity = AppStart.startMapScreen();
        MapViewLayout mlv = activity._trackNavigator.getContainerMapView();
        MapView map = mlv.getMapView();
        // Menu item 5 toggles the lat/lon label; the second click near the end hides it.
        shadowOf(activity).clickMenuItem(5);
        TextView label = mlv.getLatLonView();
        assertEquals(View.VISIBLE, label.getVisibility());

        mlv.moveMapToLonLat(-93.25, 44.5);
        // moveMapToLonLat takes longitude first: 44.5 gives 44°30.000'N and −93.25 gives
        // 93°15.000'W.
        assertEquals("44\u00B030.000'N,93\u00B015.000'W", label.getText().toString());
        // 37.75 and −122.4 give 37°45.000' and 122°24.000'; the zoom and the 30° direction are
        // applied as well.
        mlv.setLonLatZoomDirection(-122.4, 37.75, 12.0, 30.0);
        assertEquals("37\u00B045.000'N,122\u00B024.000'W", label.getText().toString());
        assertEquals(12.0, map.getZoomLevel(), 1e-9);
        assertEquals(30.0, map.getDirection(), 1e-9);

        // a point off centre on the turned map comes back from its pixel
        int[] merc = new int[2];
        // toMercXYCoords takes latitude first, the opposite of the map calls above.
        ProjectionUtil.toMercXYCoords(37.76f, -122.39f, 20, merc);
        int[] px = pixelOf(map, merc[0], merc[1], 20);
        // The round trip lat/lon → Mercator → pixel → lat/lon on the turned map must land within
        // 2e-4°, so pixel and lat/lon conversions agree once rotation is included.
        WGS84Position pos = mlv.getLatLonFromPixel(px[0], px[1]).getAsWGS84Position();
        assertEquals(37.76, pos.latitude, 2e-4);
        assertEquals(-122.39, pos.longitude, 2e-4);

        shadowOf(activity).clickMenuItem(5);
        assertEquals(View.GONE, label.getVisibility());
        mlv.moveMapToLonLat(-93.25, 44.5);
        // Once hidden, the label stops updating and still shows the previous position.
        assertEquals("37\u00B045.000'N,122\u00B024.000'W", label.getText().toString());
    }

    @Test
    public void distanceBearingDragAndViewsOnTop() throws Exception {
        TrackNavigatorActivity activity = AppStart.startMapScreen();
        MapViewLayout mlv = activity._trackNavigator.getContainerMapView();
        MapView map = mlv.getMapView();
        // Direction 0 keeps north straight up the screen, so a drag straight up reads as a bearing
        // of 0°.
        mlv.setLonLatZoomDirection(-93.25, 44.5, 14.0, 0.0);
        shadowOf(activity).clickMenuItem(6);
        DistanceBearingView dbv = (DistanceBearingView) view(mlv, "_distBearingView");
        assertTrue(dbv.isShown());
        int cx = mlv.getWidth() / 2;
        int cy = mlv.getHeight() / 2;
        // x2 is at least 100 px right of centre. The down event there must hit the second point
        // for the drag to carry it to (cx, cy − 100).
        int x2 = cx + Math.max(mlv.getWidth() / 3, 100);
        // drag the second point to 100 px straight north of the first
        touch(dbv, MotionEvent.ACTION_DOWN, x2, cy);
        touch(dbv, MotionEvent.ACTION_MOVE, cx, cy - 100);
        touch(dbv, MotionEvent.ACTION_UP, cx, cy - 100);

        final List<String> texts = new ArrayList<String>();
        // A tiny bitmap is enough because this Canvas only records the strings passed to drawText.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        // The first recorded text is the distance with its units, then ", ", then the bearing.
        dbv.onDraw(canvas);
        String[] shown = texts.get(0).split(", ");
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        // Ground length of 100 px at zoom 14 with 256-px tiles at latitude 44.5: 2π × 6378137 ×
        // cos 44.5° / (256 × 2^14) ≈ 6.82 m per pixel, so about 682 m.
        double metres = 100 * 2 * Math.PI * 6378137.0 * Math.cos(Math.toRadians(44.5)) / (256 * Math.pow(2, 14));
        assertTrue(shown[0].endsWith(" " + prefs.getDistanceUnits()));
        // Both sides go through the same unit conversion; the 0.011 tolerance leaves room for
        // rounding of the displayed number.
        assertEquals(Double.parseDouble(prefs.getDistance((float) metres)),
                Double.parseDouble(shown[0].split(" ")[0]), 0.011);
        assertEquals("0\u00B0", shown[1]);
        // Back on the Tracks screen pops it, keeping the mode; on the map it leaves the mode first
        shadowOf(activity).clickMenuItem(8);
        activity.onBackPressed();
        assertTrue(activity._trackNavigator.isMapOnTop());
        assertTrue(dbv.isShown());
        // The second Back removes the distance view from its parent without finishing the
        // activity.
        activity.onBackPressed();
        assertNull(dbv.getParent());
        assertFalse(activity.isFinishing());

        // views added on top stack under the top anchor; the holder hides with its last view
        TextView first = new TextView(activity);
        TextView second = new TextView(activity);
        first.setText("first");
        second.setText("second");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlv.addViewOnTop(first, lp);
        // The second view gets its own copy of the layout params instead of sharing lp.
        mlv.addViewOnTop(second, new LinearLayout.LayoutParams(lp));
        idle();
        // An explicit measure and layout give the views real positions before their edges are
        // compared.
        mlv.measure(View.MeasureSpec.makeMeasureSpec(mlv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mlv.getHeight(), View.MeasureSpec.EXACTLY));
        mlv.layout(mlv.getLeft(), mlv.getTop(), mlv.getRight(), mlv.getBottom());
        View holder = (View) first.getParent();
        assertTrue(first.isShown() && second.isShown());
        // The holder's top edge is on the bottom edge of the _dummyDistView anchor, and the second
        // view sits under the first.
        assertEquals(view(mlv, "_dummyDistView").getBottom(), holder.getTop());
        assertTrue(second.getTop() >= first.getBottom() && first.getBottom() > 0);
        mlv.removeViewFromTop(first);
        assertEquals(View.VISIBLE, holder.getVisibility());
        // The holder hides only when the last view on top is removed.
        mlv.removeViewFromTop(second);
        assertEquals(View.GONE, holder.getVisibility());
    }
}
