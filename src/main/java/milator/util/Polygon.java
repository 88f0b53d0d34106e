package milator.util;

/**
 * A polygon of longitude/latitude vertices with a centroid. The centroid is given in degrees and
 * read back as Mercator pixels at CENTROID_ZOOM.
 */
public class Polygon {
	public static final int CENTROID_ZOOM = 17;

	private FloatVector _lonlats = new FloatVector();
	private int _centroidX;
	private int _centroidY;

	public Polygon() {
	}

	public int getCentroidX() {
		return _centroidX;
	}

	public int getCentroidY() {
		return _centroidY;
	}

	public int getNumPoints() {
		return _lonlats.size() / 2;
	}

	/**
	 * Reads "lon,lat,lon,lat,..." and sets the centroid to the vertices' mean. False (and the
	 * polygon left unchanged) for an empty text, an odd count or a non-number.
	 */
	public boolean parseCommaDelimitedLonLats(String s) {
		if (s == null)
			return false;
		String[] words = StringUtil.split(s.trim(), ",");
		if (words.length < 2 || (words.length % 2) != 0)
			return false;
		FloatVector parsed = new FloatVector();
		float sumLon = 0f, sumLat = 0f;
		try {
			for (int i = 0; i < words.length; i += 2) {
				float lon = Float.parseFloat(words[i].trim());
				float lat = Float.parseFloat(words[i + 1].trim());
				parsed.addElement(lon);
				parsed.addElement(lat);
				sumLon += lon;
				sumLat += lat;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		_lonlats = parsed;
		int n = words.length / 2;
		setCentroid(sumLon / n, sumLat / n);
		return true;
	}

	/** x is the longitude, y the latitude. */
	public void setCentroid(float x, float y) {
		int[] merc = new int[2];
		ProjectionUtil.toMercXYCoords(y, x, CENTROID_ZOOM, merc);
		_centroidX = merc[0];
		_centroidY = merc[1];
	}
}
