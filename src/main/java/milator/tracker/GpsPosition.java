package milator.tracker;

import milator.util.MathUtil;

/** One fix of a track: where, and how many seconds after the track's start time. */
public class GpsPosition {
	public double latitude;
	public double longitude;
	private int _timeOffset;

	public GpsPosition(double latitude, double longitude, int timeOffset) {
		this.latitude = latitude;
		this.longitude = longitude;
		_timeOffset = timeOffset;
	}

	/** Seconds since the start time of the track that holds this position. */
	public int getTimeOffset() {
		return _timeOffset;
	}

	void setTimeOffset(int timeOffset) {
		_timeOffset = timeOffset;
	}

	/** Distance in metres. */
	public double getDistanceFromPosition(double latitude, double longitude) {
		return MathUtil.distanceLatLongAccurate(this.latitude, this.longitude, latitude, longitude);
	}
}
