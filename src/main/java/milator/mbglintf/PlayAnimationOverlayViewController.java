/*
 * Plays the track segments handed to addTrackStoreEntryToAnimate back on the map as one moving
 * marker. startAnimation loads every segment, merges all their positions into one list ordered by
 * absolute time, puts the marker on the first position and centres the map there. It then posts
 * step on the main-thread Handler, and each step moves the marker one position on and posts the
 * next step until the list runs out. clearAction or a new startAnimation cancels the pending step
 * and removes the marker group.
 */
package milator.mbglintf;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.storage.TrackStoreException;
import milator.tracker.GpsPosition;
import milator.tracker.Track;

/**
 * Plays stored track segments back on the map: one marker steps through their positions in the
 * order of their times, one position every STEP_MILLIS.
 */
public class PlayAnimationOverlayViewController extends OverlayViewControllerDefaultImpl {
    /**
     * Delay in milliseconds between two marker moves.
     */
    static final long STEP_MILLIS = 250;

    private MapViewLayout _mlv;
    /**
     * Segments queued for playback; they stay queued across plays and are read again on each
     * startAnimation.
     */
    private final Vector _entries = new Vector();
    /** Longitude and latitude of each position, in time order. */
    private final List<float[]> _lonlats = new ArrayList<float[]>();
    /**
     * Index in _lonlats of the position the next step moves the marker to.
     */
    private int _next = 0;
    /**
     * Zero means no marker is on the map; step checks this so no step acts after the marker is
     * removed.
     */
    private long _markerGroup = 0;
    private long _marker = 0;
    /**
     * Bound to the main looper, so step and its map calls run on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _stepRunnable = new Runnable() {
        public void run() {
            step();
        }
    };

    public PlayAnimationOverlayViewController(MapViewLayout mlv) {
        _mlv = mlv;
    }

    public void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry entry) {
        _entries.addElement(entry);
    }

    /** Starts from the earliest position of all the segments added; a segment that can't be read is left out. */
    public void startAnimation() {
        // Cancels a pending step and removes an earlier marker, so a restart never leaves two step
        // chains or two markers.
        stopAndRemoveMarker();
        final List<long[]> order = new ArrayList<long[]>();
        List<float[]> points = new ArrayList<float[]>();
        for (int i = 0; i < _entries.size(); i++) {
            Track track;
            try {
                track = ((TrackStore.TrackStoreEntry) _entries.elementAt(i)).loadTrack();
            } catch (TrackStoreException e) {
                Log.d("mbgl", "Cannot play track segment: " + e.getMessage());
                continue;
            }
            for (int j = 0; j < track.getPositionCount(); j++) {
                GpsPosition pos = track.getPosition(j);
                // Each pair is the absolute time (start time plus offset times 1000) and the index
                // of the matching point. E.g. segment A starting at 10000 with offsets 0 and 5
                // gives times 10000 and 15000; segment B starting at 12000 with offset 0 gives
                // 12000.
                order.add(new long[] {track.getStartTime() + pos.getTimeOffset() * 1000L, points.size()});
                points.add(new float[] {(float) pos.longitude, (float) pos.latitude});
            }
        }
        // Sorting interleaves the segments by time: the example above plays A0, B0, A1.
        // Collections.sort is stable, so equal times keep their load order.
        Collections.sort(order, new Comparator<long[]>() {
            public int compare(long[] a, long[] b) {
                return Long.compare(a[0], b[0]);
            }
        });
        _lonlats.clear();
        for (long[] o : order)
            _lonlats.add(points.get((int) o[1]));
        // No readable positions: no marker is made and _markerGroup stays zero.
        if (_lonlats.isEmpty())
            return;

        MapView mapView = _mlv.getMapView();
        float[] first = _lonlats.get(0);
        _markerGroup = mapView.makeAndAddMarkerGroup();
        _marker = mapView.addMarkerAtLonLat(_markerGroup, true, first[0], first[1],
                GetIconPaths.get_default_marker_icon_path(), false, MapView.BOTTOM_CENTER,
                GetIconPaths.get_default_marker_density());
        // The check keeps a replay from registering this controller a second time.
        if (!_mlv.containsOverlayViewController(this))
            _mlv.addOverlayViewController(this, null);
        _mlv.moveMapToLonLat(first[0], first[1]);
        // Position 0 is already drawn by the marker's creation, so stepping starts at 1.
        _next = 1;
        _handler.postDelayed(_stepRunnable, STEP_MILLIS);
    }

    private void step() {
        if (_markerGroup == 0 || _next >= _lonlats.size())
            return;
        float[] p = _lonlats.get(_next++);
        _mlv.getMapView().moveMarkerToLonLat(_markerGroup, _marker, p[0], p[1], true);
        // The last position ends the chain; the marker stays there until clearAction or the next
        // startAnimation.
        if (_next < _lonlats.size())
            _handler.postDelayed(_stepRunnable, STEP_MILLIS);
    }

    private void stopAndRemoveMarker() {
        _handler.removeCallbacks(_stepRunnable);
        if (_markerGroup != 0) {
            _mlv.getMapView().removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
            _marker = 0;
        }
    }

    /** Stops the playback and takes its marker off the map. */
    public void clearAction() {
        stopAndRemoveMarker();
        _mlv.removeOverlayViewController(this);
    }
}
