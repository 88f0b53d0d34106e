/*
 * Passes id, name and position unchanged to StationEntryCommon; the constant type code is all it
 * adds of its own.
 */
package milator.marineweather;

/** A tidal current station (type 1). */
public class StationEntryTidalCurrent extends StationEntryCommon {
	public StationEntryTidalCurrent(String stationid, String stationname, float longitude, float latitude) {
		super(stationid, stationname, longitude, latitude);
	}

	public int getType() {
		return 1;
	}
}
