/*
 * Reads and writes settings in the private preferences file PREFS_NAME and formats distances,
 * speeds, bearings and coordinates in the user's chosen units. One instance is cached per
 * DeviceContext context and replaced when that context changes. The map camera is read once into a
 * cached PersistentMapState, which callers change and then store with savePersistentMapState. The
 * folder getters create the app folder and its map subfolder under the files folder on every call.
 */
package milator.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Locale;

/**
 * The app's settings, each kept in the app's shared preferences with a default, and the app's
 * base folder under the context's files folder. The context comes from DeviceContext.
 */
public class TrackStorePreferences {
	public static final String PREFS_NAME = "milator_preferences";

	/**
	 * Renaming any of these strings leaves values already stored under the old name unread.
	 */
	public static final String KEY_SERVER_BASE_URL = "server_base_url";
	public static final String KEY_DISTANCE_UNITS = "distance_units";
	public static final String KEY_LAT_LON_FORMAT = "lat_lon_format";
	public static final String KEY_BASE_MAP_SOURCE = "base_map_source_key";
	public static final String KEY_SHOW_BASE_MAP_TYPE = "show_base_map_type";
	public static final String KEY_MAP_NETWORK_MODE = "map_network_mode";
	public static final String KEY_COURSE_UP_DISABLED = "course_up_disabled";
	public static final String KEY_DISABLE_CONTOURS = "disable_elevation_contours";
	public static final String KEY_DRAW_EDGE_DIST = "draw_edge_dist_and_direction";
	public static final String KEY_HUNT_QUERY_DISABLED = "hunt_object_query_disabled";
	public static final String KEY_HIGHLIGHT_ALL = "object_query_highlight_all";
	public static final String KEY_ZOOM_CONTROLS = "zoom_controls";
	public static final String KEY_NMEA_FEED = "nmea_instruments_feed";
	/**
	 * Written only by savePersistentMapState and read only by getPersistentMapState.
	 */
	private static final String KEY_MAP_LATITUDE = "map_latitude";
	private static final String KEY_MAP_LONGITUDE = "map_longitude";
	private static final String KEY_MAP_ZOOM = "map_zoom";
	private static final String KEY_MAP_DIRECTION = "map_direction";
	private static final String KEY_MAP_STYLE_URL = "map_style_url";

	/** Distance units: statute miles (speeds in mph), kilometres (km/h), nautical miles (knots). */
	public static final String UNITS_MILES = "mi";
	public static final String UNITS_KILOMETRES = "km";
	public static final String UNITS_NAUTICAL = "nm";
	/** Latitude/longitude formats: decimal degrees, or degrees and decimal minutes. */
	public static final String LAT_LON_DEGREES = "dd";
	public static final String LAT_LON_DEGREES_MINUTES = "dm";

	private static final String DEFAULT_SERVER_BASE_URL = "http://localhost:8080";
	private static final String DEFAULT_BASE_MAP_SOURCE = "blc_bundled_terrain";
	private static final String BASE_DIR_NAME = "milator";
	private static final String MGL_DIR_NAME = "mbgl";

	private static TrackStorePreferences s_instance = null;

	private final Context _context;
	private PersistentMapState _mapState = null;

	private TrackStorePreferences(Context context) {
		_context = context;
	}

	/**
	 * Replacing the instance also drops its cached PersistentMapState, so changes to it that were
	 * not saved are lost. Before prepareDeviceContextNoUI runs, the context is null and every
	 * method that reaches prefs() throws NullPointerException.
	 */
	public static synchronized TrackStorePreferences getInstance() {
		Context context = DeviceContext.getContext();
		if (s_instance == null || s_instance._context != context)
			s_instance = new TrackStorePreferences(context);
		return s_instance;
	}

	private SharedPreferences prefs() {
		return _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public String getServerBaseUrl() {
		return prefs().getString(KEY_SERVER_BASE_URL, DEFAULT_SERVER_BASE_URL);
	}

	public void setServerBaseUrl(String url) {
		// commit writes to storage synchronously on the calling thread.
		prefs().edit().putString(KEY_SERVER_BASE_URL, url).commit();
	}

	/** The app's folder under the files folder, created when missing. */
	public String getBaseDirUrl() {
		File dir = new File(_context.getFilesDir(), BASE_DIR_NAME);
		// The mkdirs result is not checked; the path is returned either way.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public String getTopDirForMGLMapFiles() {
		File dir = new File(getBaseDirUrl(), MGL_DIR_NAME);
		dir.mkdirs();
		// Ends in '/', so MapDb's slash check adds nothing.
		return dir.getAbsolutePath() + "/";
	}

	public String getBaseMapSourceKey() {
		return prefs().getString(KEY_BASE_MAP_SOURCE, DEFAULT_BASE_MAP_SOURCE);
	}

	public void setBaseMapSourceKey(String key) {
		prefs().edit().putString(KEY_BASE_MAP_SOURCE, key).commit();
	}

	/** BaseMap's type code of the base map under the charts; -1 (none) by default. */
	public int getShowBaseMapType() {
		return prefs().getInt(KEY_SHOW_BASE_MAP_TYPE, BaseMap.BASE_TYPE_NONE);
	}

	/** 0 hybrid, 1 files only, 2 network only. */
	public int getMapNetworkMode() {
		return prefs().getInt(KEY_MAP_NETWORK_MODE, 0);
	}

	/**
	 * Only edge distance/direction and zoom controls default to on.
	 */
	public boolean getCourseUpDisabled() { return getBoolean(KEY_COURSE_UP_DISABLED, false); }
	public boolean getDisableElevationContours() { return getBoolean(KEY_DISABLE_CONTOURS, false); }
	public boolean getDrawEdgeDistAndDirection() { return getBoolean(KEY_DRAW_EDGE_DIST, true); }
	public boolean getHuntObjectQueryDisabled() { return getBoolean(KEY_HUNT_QUERY_DISABLED, false); }
	public boolean getObjectQueryHighlighAllObjects() { return getBoolean(KEY_HIGHLIGHT_ALL, false); }
	public boolean getZoomControls() { return getBoolean(KEY_ZOOM_CONTROLS, true); }

	/** The boat instruments' NMEA feed as "host:port"; "" (none) by default. */
	public String getNmeaInstrumentsFeed() {
		return prefs().getString(KEY_NMEA_FEED, "");
	}

	private String getUnits() {
		return prefs().getString(KEY_DISTANCE_UNITS, UNITS_MILES);
	}

	/** Metres in one distance unit. */
	private double metresPerUnit() {
		// Any stored value other than "km" or "nm" counts as statute miles, and getSpeedUnits uses
		// the same fallback, so numbers and labels agree.
		String units = getUnits();
		if (UNITS_KILOMETRES.equals(units))
			return 1000.0;
		if (UNITS_NAUTICAL.equals(units))
			return 1852.0;
		return 1609.344;
	}

	public String getDistanceUnits() {
		return getUnits();
	}

	/** A distance in metres, in the chosen units with two decimals. */
	public String getDistance(float distance) {
		// Locale.US keeps '.' as the decimal mark on every device. Example: 5000 m in nautical
		// miles is 5000 / 1852 = 2.6998, shown as "2.70".
		return String.format(Locale.US, "%.2f", distance / metresPerUnit());
	}

	public String getDistanceWithUnits(double distance) {
		// The double is narrowed to float before formatting.
		return getDistance((float) distance) + " " + getDistanceUnits();
	}

	public String getSpeedUnits() {
		String units = getUnits();
		if (UNITS_KILOMETRES.equals(units))
			return "km/h";
		if (UNITS_NAUTICAL.equals(units))
			return "kn";
		return "mph";
	}

	/** A speed in metres per second, in the chosen units per hour with one decimal. */
	public String getSpeed(double speedInMetresPerSec) {
		// Metres per second times 3600 gives metres per hour. Example: 10 m/s is 36000 / 1852 =
		// 19.44, shown as "19.4" in knots, or 36000 / 1609.344 = 22.37, shown as "22.4" in mph.
		return String.format(Locale.US, "%.1f", speedInMetresPerSec * 3600.0 / metresPerUnit());
	}

	/** A course in degrees, normalised to [0, 360) and rounded to whole degrees. */
	public String getBearing(double course) {
		// Java's % keeps the sign, hence the added 360: -90 gives -90, then 270. The final % 360
		// is needed because rounding can reach 360: 359.6 rounds to 360, then becomes 0.
		long deg = Math.round(((course % 360.0) + 360.0) % 360.0) % 360;
		return deg + "\u00B0";
	}

	public String getLatitude(float lat) {
		return formatAngle(lat, "N", "S");
	}

	public String getLongitude(float lon) {
		return formatAngle(lon, "E", "W");
	}

	private String formatAngle(float value, String positive, String negative) {
		String format = prefs().getString(KEY_LAT_LON_FORMAT, LAT_LON_DEGREES);
		// Degrees-minutes drops the sign and adds a hemisphere letter. Example: -33.8568 gives 33
		// degrees, then 0.8568 * 60 = 51.408 minutes, so "33°51.408'S". %06.3f pads minutes to two
		// integer digits: 5.5 gives "05.500".
		if (LAT_LON_DEGREES_MINUTES.equals(format)) {
			double abs = Math.abs((double) value);
			int degrees = (int) abs;
			double minutes = (abs - degrees) * 60.0;
			return String.format(Locale.US, "%d\u00B0%06.3f'%s", degrees, minutes,
					value < 0 ? negative : positive);
		}
		// Decimal degrees keep the sign and get no hemisphere letter, e.g. "-33.85680".
		return String.format(Locale.US, "%.5f", value);
	}

	/** Loaded from the preferences once; defaults to the default country's start point. */
	public PersistentMapState getPersistentMapState() {
		if (_mapState == null) {
			// The indices used below show that the start point comes back with longitude at [0]
			// and latitude at [1]. It is computed even when stored values exist.
			float[] lonlat = new float[2];
			BaseMap.getStartLatLonForCountry(0, lonlat);
			SharedPreferences p = prefs();
			_mapState = new PersistentMapState(
					p.getFloat(KEY_MAP_LATITUDE, lonlat[1]),
					p.getFloat(KEY_MAP_LONGITUDE, lonlat[0]),
					p.getFloat(KEY_MAP_ZOOM, BaseMap.MIN_ZOOM_FOR_NETWORK_TILE_PROVIDER),
					p.getFloat(KEY_MAP_DIRECTION, 0f),
					p.getString(KEY_MAP_STYLE_URL, PersistentMapState.getDefaultStyleUrl()));
		}
		return _mapState;
	}

	public void savePersistentMapState() {
		// If the state was never loaded, this first loads it and then writes the same values back.
		PersistentMapState s = getPersistentMapState();
		prefs().edit()
				.putFloat(KEY_MAP_LATITUDE, (float) s.getLatitude())
				.putFloat(KEY_MAP_LONGITUDE, (float) s.getLongitude())
				.putFloat(KEY_MAP_ZOOM, (float) s.getZoom())
				.putFloat(KEY_MAP_DIRECTION, (float) s.getDirection())
				.putString(KEY_MAP_STYLE_URL, s.getStyleUrl())
				.commit();
	}
}
