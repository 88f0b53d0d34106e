package milator.util;

import milator.grid.WGS84Position;
import milator.map.CanvasPoint;

/**
 * Spherical Mercator pixel grid: at zoom z the world is (256 << z) pixels square, x growing
 * eastwards from longitude -180 and y growing southwards from the top latitude (~85.0511).
 */
public class ProjectionUtil {
	public static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private static double worldSize(int zoom) {
		return (double) TILE_SIZE * Math.pow(2.0, zoom);
	}

	private static double mercX(double longitude, int zoom) {
		return (longitude + 180.0) / 360.0 * worldSize(zoom);
	}

	private static double mercY(double latitude, int zoom) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return y * worldSize(zoom);
	}

	private static double longitude(double mercx, int zoom) {
		return mercx / worldSize(zoom) * 360.0 - 180.0;
	}

	private static double latitude(double mercy, int zoom) {
		double n = Math.PI - 2.0 * Math.PI * mercy / worldSize(zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	public static CanvasPoint toCanvasPoint(double latitude, double longitude, int zoom) {
		return new CanvasPoint((int) Math.floor(mercX(longitude, zoom)), (int) Math.floor(mercY(latitude, zoom)));
	}

	public static WGS84Position toGridPosition(CanvasPoint cp, int zoom) {
		return new WGS84Position(latitude(cp.Y, zoom), longitude(cp.X, zoom));
	}

	/** lonlatOut[0] gets the longitude, lonlatOut[1] the latitude. */
	public static void toLonLatPosition(int mercx, int mercy, int zoom, float[] lonlatOut) {
		lonlatOut[0] = (float) longitude(mercx, zoom);
		lonlatOut[1] = (float) latitude(mercy, zoom);
	}

	/** mercxyOut[0] gets x, mercxyOut[1] gets y. */
	public static void toMercXYCoords(float latitude, float longitude, int zoom, int[] mercxyOut) {
		mercxyOut[0] = (int) Math.floor(mercX(longitude, zoom));
		mercxyOut[1] = (int) Math.floor(mercY(latitude, zoom));
	}
}
