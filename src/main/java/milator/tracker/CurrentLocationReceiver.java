package milator.tracker;

import android.location.Location;

/**
 * Gets the result of a one-off location request: a fix, or null with the reason.
 */
public interface CurrentLocationReceiver {
    void updateLocation(Location loc, String error);
}
