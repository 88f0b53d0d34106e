package milator.util;

public class MathUtil {
	private static final double EARTH_RADIUS_METRES = 6371008.8;

	/** Great-circle distance in metres (haversine). */
	public static double distanceLatLongAccurate(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS_METRES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** True when (x, y) lies inside the rectangle at (left, top) of this width and height, edges included. */
	public static boolean getPointInRectangle(int left, int top, int width, int height, int x, int y) {
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}
}
