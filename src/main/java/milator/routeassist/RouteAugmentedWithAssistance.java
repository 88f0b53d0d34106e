package milator.routeassist;

import milator.tracker.EditableRoute;

/** A route followed with assistance; its user int data is the index of the next route point to reach. */
public class RouteAugmentedWithAssistance {
	private final EditableRoute _route;

	public RouteAugmentedWithAssistance(EditableRoute route) {
		_route = route;
	}

	public EditableRoute getRoute() {
		return _route;
	}
}
