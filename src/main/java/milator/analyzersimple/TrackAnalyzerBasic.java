package milator.analyzersimple;

import milator.util.MathUtil;

public class TrackAnalyzerBasic {
	/** Fixes nearer than this many metres to the last one are taken as GPS jitter. */
	private static final double TOO_CLOSE_METRES = 5.0;

	public static boolean getTooCloseToLastPoint(double lastLat, double lastLon, double lat, double lon) {
		return MathUtil.distanceLatLongAccurate(lastLat, lastLon, lat, lon) < TOO_CLOSE_METRES;
	}
}
