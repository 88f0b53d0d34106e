/*
 * Takes longitude before latitude and passes them on to StationEntryCommon in that order; it adds
 * only its fixed type code.
 */
package milator.marineweather;

/** A active current station (type 2). */
public class StationEntryActiveCurrent extends StationEntryCommon {
	public StationEntryActiveCurrent(String stationid, String stationname, float longitude, float latitude) {
		super(stationid, stationname, longitude, latitude);
	}

	public int getType() {
		return 2;
	}
}
