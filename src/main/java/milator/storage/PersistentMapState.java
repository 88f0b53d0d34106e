/*
 * Plain mutable values with no range checks: setters take any number and style URL.
 * TrackStorePreferences builds one from stored floats and writes it back as floats, so the doubles
 * lose precision from one run to the next.
 */
package milator.storage;

/**
 * The map camera and style kept between runs; TrackStorePreferences loads and saves it.
 */
public class PersistentMapState {
	private static final String DEFAULT_STYLE_URL = "asset://styles/nautical-v6.json";
	private static final String MAPBOX_STREETS_STYLE_URL = "mapbox://styles/mapbox/streets-v9";

	private double _latitude;
	private double _longitude;
	private double _zoom;
	private double _direction;
	private String _styleUrl;

	/**
	 * Package-private, so only code in milator.storage, such as TrackStorePreferences, can create
	 * one.
	 */
	PersistentMapState(double latitude, double longitude, double zoom, double direction, String styleUrl) {
		_latitude = latitude;
		_longitude = longitude;
		_zoom = zoom;
		_direction = direction;
		_styleUrl = styleUrl;
	}

	public static String getDefaultStyleUrl() {
		return DEFAULT_STYLE_URL;
	}

	public static String getMapboxStreetsStyleUrl() {
		return MAPBOX_STREETS_STYLE_URL;
	}

	public double getDirection() { return _direction; }
	public double getLatitude() { return _latitude; }
	public double getLongitude() { return _longitude; }
	public double getZoom() { return _zoom; }
	/**
	 * Package-private while its setter is public: outside code can change the style, but only this
	 * package reads it back.
	 */
	String getStyleUrl() { return _styleUrl; }

	public void setDirection(double d) { _direction = d; }
	public void setLatitude(double d) { _latitude = d; }
	public void setLongitude(double d) { _longitude = d; }
	public void setStyleUrl(String url) { _styleUrl = url; }
	public void setZoom(double z) { _zoom = z; }
}
