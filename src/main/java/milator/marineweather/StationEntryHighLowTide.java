/*
 * Stores nothing itself; StationEntryCommon keeps the fields, and only the type code sets it
 * apart.
 */
package milator.marineweather;

/** A high/low tide station (type 0). */
public class StationEntryHighLowTide extends StationEntryCommon {
	public StationEntryHighLowTide(String stationid, String stationname, float longitude, float latitude) {
		super(stationid, stationname, longitude, latitude);
	}

	public int getType() {
		return 0;
	}
}
