package milator.pois;

import milator.util.ProjectionUtil;

/**
 * A named point of interest. X and Y are its Mercator pixel coordinates at the zoom it was made
 * at. Two Pois with the same name and position are equal.
 */
public class Poi {
	private final String _name;
	private final float _latitude;
	private final float _longitude;
	private final int _x;
	private final int _y;

	public Poi(String name, float latitude, float longitude, int zoom) {
		_name = (name == null) ? "" : name;
		_latitude = latitude;
		_longitude = longitude;
		int[] xy = new int[2];
		ProjectionUtil.toMercXYCoords(latitude, longitude, zoom, xy);
		_x = xy[0];
		_y = xy[1];
	}

	public float getLatitude() {
		return _latitude;
	}

	public float getLongitude() {
		return _longitude;
	}

	public String getName() {
		return _name;
	}

	public int getX() {
		return _x;
	}

	public int getY() {
		return _y;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Poi))
			return false;
		Poi other = (Poi) obj;
		return _name.equals(other._name) && _latitude == other._latitude && _longitude == other._longitude;
	}

	@Override
	public int hashCode() {
		return _name.hashCode() * 31 + Float.floatToIntBits(_latitude) * 17 + Float.floatToIntBits(_longitude);
	}
}
