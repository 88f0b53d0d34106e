/*
 * Holds the fixed description of one map in immutable public fields, set once by the constructor,
 * which copies each argument unchanged and checks none of them.
 */
package milator.view;

import milator.grid.GridPosition;

/**
 * Describes one map that the map view can show: its key, zoom range, centre and bounds, version,
 * expiry (seconds after startTimeInMillis), tile extension, country and owning package.
 */
public class MapViewParams {
	/**
	 * Nothing here ensures minZoom <= maxZoom, or that topLeft and bottomRight enclose center.
	 */
	public final String mapKey;
	public final int minZoom;
	public final int maxZoom;
	public final GridPosition center;
	public final GridPosition topLeft;
	public final GridPosition bottomRight;
	public final String version;
	/**
	 * These spans are doubles in seconds while startTimeInMillis is a long in milliseconds, so
	 * callers must convert one of them before adding or comparing.
	 */
	public final double noticeExpiryInSecs;
	public final double disableExpiryInSecs;
	public final String extension;
	public final String country;
	public final long downloadTime;
	public final long startTimeInMillis;
	public final String packageName;

	public MapViewParams(String mapKey, int minZoom, int maxZoom, GridPosition center,
			GridPosition topLeft, GridPosition bottomRight, String version, double noticeExpiryInSecs,
			double disableExpiryInSecs, String extension, String country, long downloadTime,
			long startTimeInMillis, String packageName) {
		this.mapKey = mapKey;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.center = center;
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
		this.version = version;
		this.noticeExpiryInSecs = noticeExpiryInSecs;
		this.disableExpiryInSecs = disableExpiryInSecs;
		this.extension = extension;
		this.country = country;
		this.downloadTime = downloadTime;
		this.startTimeInMillis = startTimeInMillis;
		this.packageName = packageName;
	}
}
