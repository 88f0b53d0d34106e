package milator.zzscratch;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.*;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.services.commons.geojson.Feature;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import milator.map.CanvasPoint;
import milator.grid.WGS84Position;
import milator.util.ProjectionUtil;

@RunWith(RobolectricTestRunner.class)
public class MapstubsScratchTest {
    @Test
    public void all() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mv = new MapView(a);
        a.setContentView(mv);
        mv.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        mv.layout(0, 0, 400, 600);
        final List<String> log = new ArrayList<>();
        mv.setMapViewUpdatedListener(new MapViewUpdatedListener() {
            public void mapViewUpdated() { log.add("u"); }
            public void mapViewUpdateFinished() { log.add("f"); }
        });
        mv.setMapViewRotatedListener(d -> log.add("r" + d));
        mv.setMapViewSingleTapListener((x, y) -> { log.add("tap"); return true; });
        mv.setMapViewInteractingListener((v, c) -> log.add("i" + v));
        mv.setCenterCoordinate(new LatLng(45, -93));
        mv.setZoomLevel(10.4);
        mv.setDirection(30);
        System.out.println(log);
        DoubleCoordAndInt d = mv.pixelToMercator(200, 300);
        WGS84Position p = ProjectionUtil.toGridPosition(new CanvasPoint((int) Math.round(d.x), (int) Math.round(d.y)), d.z);
        System.out.println(d.z + " " + p.latitude + " " + p.longitude);
        assertEquals(45, p.latitude, 1e-3);
        d = mv.pixelToMercator(50, 100);
        int[] out = new int[2];
        mv.getScreenCoordinates((int) Math.round(d.x), (int) Math.round(d.y), d.z, out);
        System.out.println(out[0] + "," + out[1]);
        assertEquals(50, out[0], 1); assertEquals(100, out[1], 1);
        // markers & tap
        long g = mv.makeAndAddMarkerGroup();
        final long[] tapped = {-1};
        mv.markerGroupSetTapCallback(g, (gp, m, i) -> tapped[0] = i);
        mv.addMarkerAtLonLat(g, true, -93.1f, 45.05f, "x.png", false, MapView.CENTER, 1f);
        long m2 = mv.addMarkerAtLonLat(g, true, -93f, 45f, "y.png", false, MapView.CENTER, 1f);
        mv.getScreenCoordinates(0,0,0,out);
        int[] mc = new int[2];
        int[] merc = new int[2];
        ProjectionUtil.toMercXYCoords(45f, -93f, 16, merc);
        mv.getScreenCoordinates(merc[0], merc[1], 16, mc);
        System.out.println("marker at " + mc[0] + "," + mc[1]);
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mc[0], mc[1], 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mc[0], mc[1], 0));
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("tapped " + tapped[0] + " " + log);
        assertEquals(1, tapped[0]);
        // drag
        log.clear();
        t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 160, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 220, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 220, 0));
        System.out.println("drag " + log + " " + mv.getCenterCoordinate() + " " + mv.getInteractingWithMap());
        // grid
        mv.addToTmpParsedSourceUpdate(MapView.DOWNLOADGRID_SOURCENAME, MapView.DOWNLOADGRID_SOURCEKEY, "http://127.0.0.1:34567/grid/2/tiles.json", false, 2, "");
        mv.addToTmpParsedSourceUpdate("blchires", "blchires", "asset://x", false, 0, "");
        mv.addToTmpParsedSourceUpdate("blclowres", "blclowres", "asset://x", false, 0, "");
        mv.commitTmpParsedSourceUpdate();
        mv.setCenterCoordinate(new LatLng(45, -93)); mv.setDirection(0);
        assertTrue(mv.handleGridClickSync(200, 300));
        System.out.println(mv.getSelectedQuads());
        assertTrue(mv.handleGridClickSync(201, 301));
        assertEquals(0, mv.getSelectedQuads().size());
        // query
        File dir = Files.createTempDirectory("mgl").toFile();
        new File(dir, "blchires").mkdirs();
        Files.write(new File(dir, "blchires/a.geojson").toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"type\":\"GMU\",\"id\":12,\"state\":\"mn\",\"ispart\":0},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-93.5,44.5],[-92.5,44.5],[-92.5,45.5],[-93.5,45.5],[-93.5,44.5]]]}}]}").getBytes());
        mv.setTopDirForFiles(dir.getPath());
        final MapboxMap[] mm = new MapboxMap[1];
        mv.getMapAsync(x -> mm[0] = x);
        ShadowLooper.idleMainLooper();
        assertNotNull(mm[0]);
        PointF c = new PointF(200, 300);
        assertEquals(0, mm[0].queryRenderedFeatures(c, Filter.eq("$type", "Polygon"), "__comp__area_style_hires").size());
        mv.clearSharedTileWorkerData(); mv.addSourceDisabledByDefault("blchires"); mv.addEnabledObjectForOneState("MN", "GMU");
        List<Feature> fs = mm[0].queryRenderedFeatures(c, Filter.eq("$type", "Polygon"), "__comp__area_style_hires");
        assertEquals(1, fs.size());
        assertEquals(0, mm[0].queryRenderedFeatures(c, Filter.eq("$type", "Polygon"), "__comp__area_style_lowres").size());
        assertEquals(0, mm[0].queryRenderedFeatures(new PointF(0, 0), null, "__comp__area_style_hires").size());
        assertTrue(Filter.evaluate(Filter.all(Filter.eq("type", "GMU"), Filter.eq("id", 12L), Filter.eq("ispart", 0)), fs.get(0)));
        assertFalse(Filter.evaluate(Filter.any(Filter.eq("type", "X"), Filter.eq("id", 13L)), fs.get(0)));
        Object l = mm[0].getLayerAs("select_polygon_in_hires");
        assertTrue(l instanceof com.mapbox.mapboxsdk.style.layers.FillLayer);
        assertSame(l, mm[0].getLayerAs("select_polygon_in_hires"));
        // draw
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(400, 600, android.graphics.Bitmap.Config.ARGB_8888);
        long pl = mv.makeAndAddPolyline();
        mv.polylineAddLineSegment(pl, new float[]{-93f, 45f, -92.9f, 45.1f}, 4, true, null);
        mv.draw(new android.graphics.Canvas(bm));
        assertEquals(1, mv.getPolylineSegments(pl).size());
        assertEquals(4187.0, ie.tcd.cs.dsg.hermes.gis.geometry.Point.distanceLatLong(45, -93, 45, -92.9470), 50);
        System.out.println(ie.tcd.cs.dsg.hermes.gis.geometry.Point.distanceLatLong(45, -93, 45, -92.9470));
    }
}
