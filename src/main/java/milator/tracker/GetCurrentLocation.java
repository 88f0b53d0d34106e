/*
 * execute() picks a provider, registers _listener for updates on the main looper and schedules
 * _timeout. Whichever comes first of a fix, the timeout or a failure goes through finish(), which
 * calls stop() and then the receiver. Because stop() sets _done, later fixes or a late timeout are
 * ignored, so the receiver is called at most once. cancel() calls stop() without calling the
 * receiver.
 */
package milator.tracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import milator.util.Cancellable;

/**
 * One fix from the platform's location service: GPS when it is on, else the network provider.
 * The receiver gets the fix, or null with the reason when no provider is on, the request is
 * refused or no fix comes within TIMEOUT_MILLIS. After cancel() the receiver hears nothing.
 */
public class GetCurrentLocation implements Cancellable {
    /**
     * Sixty seconds; after this the receiver gets null with a timeout message.
     */
    static final long TIMEOUT_MILLIS = 60000;

    private final CurrentLocationReceiver _receiver;
    private final Context _context;
    /**
     * Bound to the main looper, so the timeout runs on the same thread as the location callbacks
     * registered in execute().
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private LocationManager _locationManager;
    /**
     * Not synchronized; the at-most-once guarantee depends on the listener and the timeout both
     * running on the main thread.
     */
    private boolean _done = false;

    private final LocationListener _listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            finish(location, null);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable _timeout = new Runnable() {
        public void run() {
            finish(null, "No location fix received.");
        }
    };

    public GetCurrentLocation(CurrentLocationReceiver receiver, Context context) {
        _receiver = receiver;
        _context = context;
    }

    public void execute() {
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (_locationManager != null) {
            if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
        }
        if (provider == null) {
            finish(null, "No location provider is enabled.");
            return;
        }
        try {
            _locationManager.requestLocationUpdates(provider, 0, 0.0f, _listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            finish(null, "Location permission denied.");
            return;
        }
        // The timeout is posted only after registration succeeds, so the early returns above leave
        // no pending timeout behind.
        _handler.postDelayed(_timeout, TIMEOUT_MILLIS);
    }

    public void cancel() {
        stop();
    }

    private void stop() {
        _done = true;
        _handler.removeCallbacks(_timeout);
        if (_locationManager != null) {
            _locationManager.removeUpdates(_listener);
        }
    }

    private void finish(Location loc, String error) {
        if (!_done) {
            stop();
            _receiver.updateLocation(loc, error);
        }
    }
}
