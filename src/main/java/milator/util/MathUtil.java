package milator.util;

import ie.tcd.cs.dsg.hermes.gis.geometry.Point;

public class MathUtil {
	/** Great-circle distance in metres. */
	public static double distanceLatLongAccurate(double lat1, double lon1, double lat2, double lon2) {
		return Point.distanceLatLong(lat1, lon1, lat2, lon2);
	}

	/** True when (x, y) lies inside the rectangle at (left, top) of this width and height, edges included. */
	public static boolean getPointInRectangle(int left, int top, int width, int height, int x, int y) {
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}
}
