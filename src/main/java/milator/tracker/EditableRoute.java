package milator.tracker;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.util.BearingUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MathUtil;

/**
 * A route being drawn or edited: its route points in order (each a Poi, named or not), the
 * waypoints along it, and the zoom its Mercator coordinates are taken at. The coordinate arrays
 * and the per-leg distances and directions are worked out from the route points when asked for.
 */
public class EditableRoute {
	private final int _zoom;
	private final PoiCollection _routePoints;
	private final PoiCollection _alongRouteWayPoints;
	/** Index of the route point to head for next; the first one to begin with. */
	private int _userIntData = 0;

	public EditableRoute(int zoom) {
		_zoom = zoom;
		_routePoints = PoiDb.createPoiCollection();
		_routePoints.setZoom(zoom);
		_alongRouteWayPoints = PoiDb.createPoiCollection();
		_alongRouteWayPoints.setZoom(zoom);
	}

	public int getZoom() {
		return _zoom;
	}

	public int getUserIntData() {
		return _userIntData;
	}

	public void setUserIntData(int index) {
		_userIntData = index;
	}

	/** Appends an unnamed route point. */
	public void addLonLat(float lon, float lat) {
		_routePoints.addPoi(new Poi("", lat, lon, _zoom));
	}

	public void moveRoutePoint(int index, float lon, float lat) {
		_routePoints.setElementAt(new Poi(getRoutePoint(index).getName(), lat, lon, _zoom), index);
	}

	public void renameRoutePoint(int index, String name) {
		Poi poi = getRoutePoint(index);
		_routePoints.setElementAt(new Poi(name, poi.getLatitude(), poi.getLongitude(), _zoom), index);
	}

	public void deleteRoutePoint(int index) {
		_routePoints.removeElementAt(index);
	}

	public PoiCollection getRoutePoints() {
		return _routePoints;
	}

	/** null when there is no such point. */
	public Poi getRoutePoint(int index) {
		return (index >= 0 && index < _routePoints.getSize()) ? _routePoints.elementAt(index) : null;
	}

	public PoiCollection getAlongRouteWayPoints() {
		return _alongRouteWayPoints;
	}

	public Poi getAlongRouteWayPoint(int index) {
		return (index >= 0 && index < _alongRouteWayPoints.getSize()) ? _alongRouteWayPoints.elementAt(index) : null;
	}

	public FloatVector getLongitudeArray() {
		FloatVector v = new FloatVector();
		for (int i = 0; i < _routePoints.getSize(); i++)
			v.addElement(_routePoints.elementAt(i).getLongitude());
		return v;
	}

	public FloatVector getLatitudeArray() {
		FloatVector v = new FloatVector();
		for (int i = 0; i < _routePoints.getSize(); i++)
			v.addElement(_routePoints.elementAt(i).getLatitude());
		return v;
	}

	public IntVector getMercxArray() {
		IntVector v = new IntVector();
		for (int i = 0; i < _routePoints.getSize(); i++)
			v.addElement(_routePoints.elementAt(i).getX());
		return v;
	}

	public IntVector getMercyArray() {
		IntVector v = new IntVector();
		for (int i = 0; i < _routePoints.getSize(); i++)
			v.addElement(_routePoints.elementAt(i).getY());
		return v;
	}

	/** Length in metres of each leg, one per pair of neighbouring route points. */
	public FloatVector getEdgeDistances() {
		FloatVector v = new FloatVector();
		for (int i = 1; i < _routePoints.getSize(); i++) {
			Poi a = _routePoints.elementAt(i - 1);
			Poi b = _routePoints.elementAt(i);
			v.addElement((float) MathUtil.distanceLatLongAccurate(a.getLatitude(), a.getLongitude(),
					b.getLatitude(), b.getLongitude()));
		}
		return v;
	}

	/** Course in degrees of each leg; Mercator y is negated as EdgeUniqueTrack does. */
	public FloatVector getEdgeDirections() {
		FloatVector v = new FloatVector();
		for (int i = 1; i < _routePoints.getSize(); i++) {
			Poi a = _routePoints.elementAt(i - 1);
			Poi b = _routePoints.elementAt(i);
			v.addElement((float) BearingUtil.getCourseFromPosition(-a.getY(), a.getX(), -b.getY(), b.getX()));
		}
		return v;
	}
}
