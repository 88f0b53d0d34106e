package milator.tracker;

import android.location.Location;

import milator.pois.Poi;
import milator.util.MathUtil;

/**
 * Says whether route assistance is running, that is whether an assisted route is shown, and moves
 * that route's next-point index on as the fixes reach its route points.
 */
public class RouteAssistanceService {
	/** A fix within this many metres of the route point to reach moves the target on to the next. */
	public static final double ARRIVAL_DISTANCE_METERS = 50;
	private static boolean _routeAssistanceOn = false;
	private static EditableRoute _route = null;

	public static boolean getRouteAssistanceOn() {
		return _routeAssistanceOn;
	}

	public static void setRouteAssistanceOn(boolean on) {
		_routeAssistanceOn = on;
	}

	public static void setAssistedRoute(EditableRoute route) {
		_route = route;
	}

	/** Takes one fix while assistance runs, then tells the listener. */
	public static void locationReceived(Location loc, RouteAssistUIListener listener) {
		if (!_routeAssistanceOn || _route == null) {
			return;
		}
		int target = _route.getUserIntData();
		Poi poi = _route.getRoutePoint(target);
		if (poi != null && MathUtil.distanceLatLongAccurate(loc.getLatitude(), loc.getLongitude(),
				poi.getLatitude(), poi.getLongitude()) <= ARRIVAL_DISTANCE_METERS) {
			_route.setUserIntData(target + 1);
		}
		listener.routeAssistanceLocationUpdated(loc);
	}
}
