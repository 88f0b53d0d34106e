package milator.tracker;

import android.location.Location;

/** The user interface that shows a route while route assistance runs. */
public interface RouteAssistUIListener {
	/** A fix came while assistance runs; the route's next-point index may have moved on. */
	void routeAssistanceLocationUpdated(Location loc);
}
