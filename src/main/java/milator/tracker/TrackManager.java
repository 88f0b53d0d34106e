package milator.tracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import milator.mbglintf.MapViewLayout;

/**
 * Follow mode: while it is on, each fix from the platform's GPS provider becomes the last known
 * location, is added to the realtime track, is told to the realtime track renderer and is
 * handed to the map screen.
 */
public class TrackManager {
    private static boolean _followLocationOn = false;
    private static Location _lastKnownLocation = null;
    private static RealtimeEdgeUniqueTrack _realtimeTrack = null;
    private static RealtimeTrackRenderer _renderer = null;
    private static MapViewLayout _mapScreen = null;
    private static LocationManager _locationManager = null;
    private static boolean _haveFix = false;

    private static final LocationListener _listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationReceived(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public static boolean getFollowLocationOn() {
        return _followLocationOn;
    }

    public static Location getLastKnownLocation() {
        return _lastKnownLocation;
    }

    public static EdgeUniqueTrack getRealtimeEdgeUniqueTrack() {
        return _realtimeTrack;
    }

    public static void setRealtimeTrackRenderer(RealtimeTrackRenderer r) {
        _renderer = r;
    }

    /**
     * Starts a new realtime track and takes fixes until stopFollowLocation. A refused request
     * leaves follow mode off and throws the SecurityException.
     */
    public static void startFollowLocation(Context context, MapViewLayout mapScreen) {
        stopFollowLocation();
        _mapScreen = mapScreen;
        _realtimeTrack = new RealtimeEdgeUniqueTrack();
        _haveFix = false;
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, _listener,
                Looper.getMainLooper());
        _followLocationOn = true;
    }

    public static void stopFollowLocation() {
        if (_locationManager != null) {
            _locationManager.removeUpdates(_listener);
            _locationManager = null;
        }
        _followLocationOn = false;
        _mapScreen = null;
    }

    private static void locationReceived(Location loc) {
        if (!_followLocationOn) {
            return;
        }
        boolean firstFix = !_haveFix;
        _haveFix = true;
        _lastKnownLocation = loc;
        _realtimeTrack.addPoint((float) loc.getLatitude(), (float) loc.getLongitude());
        RealtimeTrackRenderer renderer = _renderer;
        if (renderer != null) {
            renderer.movementOcurred();
        }
        if (_mapScreen != null) {
            _mapScreen.locationUpdated(loc, firstFix);
        }
    }
}
