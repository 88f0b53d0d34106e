package milator.storage;

import java.net.URLEncoder;
import java.util.Vector;

import milator.util.Pair;

/**
 * Every server URL of the app, built from one setting: TrackStorePreferences' server base URL.
 * Also the tables between country codes and the server's country and subscription names.
 */
public class RestUrls {

	/**
	 * Index = country code. Three-letter server-side country names (BaseMap's keys rely on three
	 * letters) and the matching subscription names. Code 0 is the default country.
	 */
	private static final String[] COUNTRY_NAMES = {
		"usa", "can", "nzl", "gbr", "nld", "bel", "isl", "deu", "abw", "zaf",
		"omn", "hrv", "est", "arg", "mlt", "esp", "prt", "bra", "lva", "aut",
		"dnk", "cze", "fin", "nor", "swe", "ukr", "aus", "rus", "are", "mys",
		"tun", "syc", "mdv", "flk", "fji", "sgs", "grl", "fro", "fra", "ita",
		"grc", "cyp", "kaz",
	};
	private static final String[] SUBSCRIPTION_NAMES = {
		"usmarine", "camarine", "nzmarine", "gbmarine", "nlmarine", "bemarine", "ismarine", "demarine", "awmarine", "zamarine",
		"ommarine", "hrmarine", "eemarine", "armarine", "mtmarine", "esmarine", "ptmarine", "brmarine", "lvmarine", "atmarine",
		"dkmarine", "czmarine", "fimarine", "nomarine", "semarine", "uamarine", "aumarine", "rumarine", "aemarine", "mymarine",
		"tnmarine", "scmarine", "mvmarine", "fkmarine", "fjmarine", "gsmarine", "glmarine", "fomarine", "frmarine", "itmarine",
		"grmarine", "cymarine", "kzmarine",
	};

	private static RestUrls s_instance = null;

	public static synchronized RestUrls getInstance() {
		if (s_instance == null)
			s_instance = new RestUrls();
		return s_instance;
	}

	private String base() {
		String url = TrackStorePreferences.getInstance().getServerBaseUrl();
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** Unknown codes give the default country's name. */
	public String getServerSideCountryName(int countryCode) {
		if (countryCode < 0 || countryCode >= COUNTRY_NAMES.length)
			countryCode = 0;
		return COUNTRY_NAMES[countryCode];
	}

	/** Unknown names give 0, the default country. */
	public int getCountryCodeFromServerSideCountryName(String name) {
		return indexOf(COUNTRY_NAMES, name);
	}

	public String getServerSideSubscriptionName(int countryCode) {
		if (countryCode < 0 || countryCode >= SUBSCRIPTION_NAMES.length)
			countryCode = 0;
		return SUBSCRIPTION_NAMES[countryCode];
	}

	public int getCountryCodeFromServerSideSubscriptionName(String name) {
		return indexOf(SUBSCRIPTION_NAMES, name);
	}

	private static int indexOf(String[] table, String name) {
		for (int i = 0; i < table.length; i++) {
			if (table[i].equals(name))
				return i;
		}
		return 0;
	}

	/** The background-map source list (text: header line, then four lines per source). */
	public String getBaseMapSourcesUrl() {
		return base() + "/basemaps/sources";
	}

	/** The subscription (licence) service: POST with the package name. */
	public String getSubscriptionsUrl() {
		return base() + "/subscriptions";
	}

	/** The hunt-layer catalog, a zip file. */
	public String getAvailableHuntLayersHttpUrl() {
		return base() + "/hunt/catalog.zip";
	}

	public String getStatesAvailabletoSubscribeHttpUrl() {
		return base() + "/hunt/states";
	}

	/** The tile JSON of the download grid in the given grid mode. */
	public String getGridTileJsonUrl(int gridMode) {
		return base() + "/grid/" + gridMode + "/tiles.json";
	}

	public String getSearchUrlBase() {
		return base() + "/search";
	}

	/**
	 * The search's POST parameters, as Pairs of (name, value) Strings; keyV (map keys) is sent
	 * comma-joined as "keys".
	 */
	public Vector getSearchUrlParameters(String fname, String state, String s3, String s4, String s5,
			String s6, String s7, String s8, String s9, String s10, String latitude, String longitude,
			String zoom, String countryName, String mapKey, Vector keyV, String topLeftLongitude,
			String topLeftLatitude, String bottomRightLongitude, String bottomRightLatitude,
			String ordersString) {
		StringBuilder keys = new StringBuilder();
		if (keyV != null) {
			for (int i = 0; i < keyV.size(); i++) {
				if (i > 0)
					keys.append(',');
				keys.append(keyV.elementAt(i));
			}
		}
		String[][] params = {
			{"fname", fname}, {"state", state}, {"s3", s3}, {"s4", s4}, {"s5", s5}, {"s6", s6},
			{"s7", s7}, {"s8", s8}, {"s9", s9}, {"s10", s10}, {"lat", latitude}, {"lon", longitude},
			{"zoom", zoom}, {"country", countryName}, {"mapkey", mapKey}, {"keys", keys.toString()},
			{"tllon", topLeftLongitude}, {"tllat", topLeftLatitude}, {"brlon", bottomRightLongitude},
			{"brlat", bottomRightLatitude}, {"orders", ordersString},
		};
		Vector retval = new Vector();
		for (String[] p : params)
			retval.addElement(new Pair(p[0], p[1] == null ? "" : p[1]));
		return retval;
	}

	/** Converts chart data-set names (POST "dsns", comma-joined) to map keys. */
	public String getDsnToMapkeyUrl() {
		return base() + "/maps/dsn-to-mapkey";
	}

	/** The rating prompt's parameters. */
	public String getRatingParamsUrl() {
		return base() + "/rating/params";
	}

	/**
	 * The tide and current stations of one StationEntry type, as text records of
	 * StationEntry.NUM_LINES_PER_STATION_ENTRY lines each.
	 */
	public String getStationListUrl(int stationType) {
		return base() + "/marine/stations/" + stationType + ".txt";
	}

	/** The map list of the test screen. */
	public String getTestMapListUrl() {
		return base() + "/maps/maplist.txt";
	}

	/** A downloaded map's archive (a zip file), by its map key. */
	public String getMapDownloadUrl(String mapKey) {
		return base() + "/maps/download/" + enc(mapKey) + ".zip";
	}

	/** The web page that sells the paid version of the map. */
	public String getUpdateToPaidUrl(String mapKey, String packageName) {
		return base() + "/upgrade?mapkey=" + enc(mapKey) + "&package=" + enc(packageName);
	}
}
