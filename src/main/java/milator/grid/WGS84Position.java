/*
 * Already in WGS84, so getAsWGS84Position returns this very object, not a copy.
 */
package milator.grid;

public class WGS84Position extends GridPosition {
	public double latitude;
	public double longitude;

	public WGS84Position(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public WGS84Position getAsWGS84Position() {
		return this;
	}
}
