package milator.tracker;

/** Says whether route assistance is running, that is whether an assisted route is shown. */
public class RouteAssistanceService {
	private static boolean _routeAssistanceOn = false;

	public static boolean getRouteAssistanceOn() {
		return _routeAssistanceOn;
	}

	public static void setRouteAssistanceOn(boolean on) {
		_routeAssistanceOn = on;
	}
}
