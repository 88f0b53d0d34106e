package milator.util;

public class BearingUtil {
	/**
	 * Course in degrees [0, 360), clockwise from north (+y), from (x1, y1) to (x2, y2) on a plane
	 * whose y grows northwards (callers negate screen/Mercator y).
	 */
	public static double getCourseFromPosition(int y1, int x1, int y2, int x2) {
		double course = Math.toDegrees(Math.atan2((double) x2 - x1, (double) y2 - y1));
		if (course < 0)
			course += 360.0;
		return course;
	}
}
