/*
 * Maps a numeric country code and a base-map type to start coordinates, map keys, view names,
 * MapViewParams and file-backed tile providers. A map key is the prefix followed by the
 * server-side country name from RestUrls, plus a suffix for the global-area type.
 * baseMapKeyToCountryCode and baseMapKeyToType parse those keys back into a code and a type. Tile
 * caches are kept under the preferences base directory, one subdirectory per tile provider key.
 */
package milator.storage;

import android.content.Context;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.GlobalAreaTileUrl;
import milator.map.MapQuestOsmTileUrl;
import milator.map.NetworkTileUrl;
import milator.map.TileProvider;
import milator.map.TileProviderFromFile;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.view.MapViewParams;

/*
 * Utilities to handle basemap
 */

public class BaseMap {

	/**
	 * Also used as the minimum zoom in getMapViewParams.
	 */
	public static final int MIN_ZOOM_FOR_NETWORK_TILE_PROVIDER = 4;
	private static final String BASE_MAP_CACHE_TOP_DIR = "basemapcache";
	
	private static final String BASE_MAP_KEY_PREFIX = "_basemap_";
	/**
	 * Because this is appended after the country name, isGlobalAreaBaseMapKey tests the end of the
	 * key.
	 */
	private static final String GLOBAL_AREA_BASE_TYPE_SUFFIX = "_gl_"; // will be appended to BASE_MAP_KEY_PREFIX 
	public static final int BASE_TYPE_NONE = -1;
	public static final int MAPQUEST_BASE_TYPE = 0;
	public static final int GLOBAL_AREA_BASE_TYPE = 1;
	
	private static final String BASE_VIEW_NAME_PREFIX = "BaseMap";
	
	/**
	 * One instance is shared by every MAPQUEST_BASE_TYPE provider, while each global-area provider
	 * gets a new URL object.
	 */
	private static final NetworkTileUrl _mapquestUrl = new MapQuestOsmTileUrl();
	
	/**
	 * Writes longitude to index 0 and latitude to index 1, so callers must read them in that
	 * order. Codes 10 and 28 share one case, and any code not listed falls through to the default
	 * coordinates.
	 */
	public static final void getStartLatLonForCountry(int countryCode, float[] lonlats) {//lonlats must come in with length of 2
		float lonstart, latstart;
		switch (countryCode) {
			case 1:
				latstart = 45.31F;
				lonstart = -80.45F;
				break;
			case 2:
				latstart = -36.842F;
				lonstart = 174.7629F;
				break;
			case 3:
				latstart = 54.66F;
				lonstart = -4.17F;
				break;
			case 4:
				latstart = 52.79F;
				lonstart = 5.47F;
				break;
			case 5:
				latstart = 51.32F;
				lonstart = 3.08F;
				break;
			case 6:
				latstart = 63.86F;
				lonstart = -17.1F;
				break;
			case 7:
				latstart = 54.44F;
				lonstart = 10.23F;
				break;
			case 8:
				latstart = 12.581F;
				lonstart = -70.024F;
				break;
			case 9:
				latstart = -27.92F;
				lonstart = 33.03F;
				break;
			case 10:
			case 28:
				latstart = 20.72F;
				lonstart = 58.97F;
				break;
			case 11:
				latstart = 44.11F;
				lonstart = 15.2F;
				break;
			case 12:
				latstart = 59.07F;
				lonstart = 23.38F;
				break;
			case 13:
				latstart = -34.66F;
				lonstart = -58.32F;
				break;
			case 14:
				latstart = 35.9F;
				lonstart = 14.34F;
				break;
			case 15:
				latstart = 39.45F;
				lonstart = -0.42F;
				break;
			case 16:
				latstart = 39.369F;
				lonstart = -9.396F;
				break;
			case 17:
				latstart = -22.885F;
				lonstart = -43.185F;
				break;
			case 18:
				latstart = 57.06062F;
				lonstart = 24.0216F;
				break;
			case 19:
				latstart = 48.31608F;
				lonstart = 15.41136F;
				break;
			case 20:
				latstart = 55.7066F;
				lonstart = 9.5635F;
				break;
			case 21:
				latstart = 48.31608F;
				lonstart = 15.41136F;
				break;
			case 22:
				latstart = 60.166294F;
				lonstart = 24.955042F;
				break;
			case 23:
				latstart = 59.90697F;
				lonstart = 10.747649F;
				break;
			case 24:
				latstart = 59.326485F;
				lonstart = 18.060192F;
				break;
			case 25:
				latstart = 46.154423F;
				lonstart = 33.224037F;
				break;
			case 26:
				latstart = -37.851627F;
				lonstart = 144.89966F;
				break;
			case 27:
				latstart = 55.68824F;
				lonstart = 37.712166F;
				break;
			case 29:
				latstart = 3.726629F;
				lonstart = 103.45425F;
				break;
			case 30:
				latstart = 35.9F;
				lonstart = 14.34F;
				break;
			case 31:
				latstart = -4.609891F;
				lonstart = 55.422276F;
				break;
			case 32:
				latstart = 4.180267F;
				lonstart = 73.507805F;
				break;
			case 33:
				latstart = -51.503216F;
				lonstart = -59.074833F;
				break;
			case 34:
				latstart = -18.123625F;
				lonstart = 178.42404F;
				break;
			case 35:
				latstart = -54.68334F;
				lonstart = -36.378204F;
				break;
			case 36:
				latstart = 64.42816F;
				lonstart = -50.592693F;
				break;
			case 37:
				latstart = 62.18508F;
				lonstart = -6.985422F;
				break;
			case 38:
				latstart = 43.692795F;
				lonstart = 7.2577753F;
				break;
			case 39:
				latstart = 38.44369F;
				lonstart = 15.894464F;
				break;
			case 40:
				latstart = 37.939262F;
				lonstart = 23.622515F;
				break;
			case 41:
				latstart = 36.802826F;
				lonstart = 34.642143F;
				break;
			case 42:
				latstart = 46.113F;
				lonstart = 48.222F;
				break;

			default: // us
				lonstart = (float) -108.49699;
				latstart = (float) 45.78843;
		}

		lonlats[0] = lonstart;
		lonlats[1] = latstart;
	}
	
	/**
	 * Combines the country's start point as map centre with a fixed zoom range of 4 to 12 and
	 * bounds spanning almost the whole globe. Both expiries are 10*365*24*60*60 = 315360000
	 * seconds. Download and start times are both set to the current time.
	 */
	public static MapViewParams getMapViewParams(int countryCode, int type) {
		int minZ = MIN_ZOOM_FOR_NETWORK_TILE_PROVIDER;
		int maxZ = 12;
		
		float lonstart, latstart;
		float[] lonlats = new float[2];
		getStartLatLonForCountry(countryCode, lonlats);
		lonstart = lonlats[0];
		latstart = lonlats[1];
		
		GridPosition mapC = new WGS84Position(latstart, lonstart);

		RestUrls rurls = RestUrls.getInstance();
		String country = rurls.getServerSideCountryName(countryCode);
		
		String mapKey = getMapKey(countryCode, type);
		GridPosition topLeft = new WGS84Position(89.99999,-179.99999);
		GridPosition bottomRight = new WGS84Position(-89.99999,179.99999);
		String version="1.0";
		double noticeExpiryInSecs=10*365*24*60*60;
		double disableExpiryInSecs=10*365*24*60*60;

		String extension = ".jpg";
		long downloadTime = System.currentTimeMillis();
		long startTimeInMillis = System.currentTimeMillis();
		String packageName = AppType.getPackageName();
		
		MapViewParams mapViewParams = new MapViewParams(mapKey, 
	    		minZ, 
	    		maxZ,
	    		mapC, 
	    		topLeft, 
	    		bottomRight, 
	    		version, 
	    		noticeExpiryInSecs, 
	    		disableExpiryInSecs, 
	    		extension, 
	    		country, 
	    		downloadTime, 
	    		startTimeInMillis, 
	    		packageName);

		return mapViewParams;
	}

	/**
	 * For a server-side name ABC, the result is "_basemap_ABC", or "_basemap_ABC_gl_" for
	 * GLOBAL_AREA_BASE_TYPE. Any other type gets no suffix.
	 */
	public static String getMapKey(int countryCode, int type) {
		//
		// There is one basemap each for the entire country
		RestUrls rurls = RestUrls.getInstance();
		String countryName = rurls.getServerSideCountryName(countryCode);
		
		String retVal = BASE_MAP_KEY_PREFIX + countryName;

		if (type == GLOBAL_AREA_BASE_TYPE)
			retVal += GLOBAL_AREA_BASE_TYPE_SUFFIX;
		
		return retVal;
	}
	
	public static String getViewName(int countryCode) {

		//
		// There is one basemap each for the entire country
		RestUrls rurls = RestUrls.getInstance();
		String countryName = rurls.getServerSideCountryName(countryCode);
		
		return BASE_VIEW_NAME_PREFIX + countryName;
	}
	
	/**
	 * The cache directory is created after the provider is built; a failure is only logged, and
	 * the provider is still returned.
	 */
	public static TileProvider getTileProvider(int countryCode, int type, Context context) {
		
		NetworkTileUrl networkTileUrl = null;
		// For a type that matches neither constant, networkTileUrl stays null and is passed on as
		// is.
		if (type == MAPQUEST_BASE_TYPE)
			networkTileUrl = _mapquestUrl;
		else if (type == GLOBAL_AREA_BASE_TYPE)
			networkTileUrl = new GlobalAreaTileUrl(countryCode);

		String basemapDirUrl = getBaseMapCacheTopDirUrl();
        TileProviderFromFile tileProvider = new TileProviderFromFile(context, basemapDirUrl, networkTileUrl);  
        
        //
        // Make sure the necessary sub-dirs are created
        boolean succ = prepareBaseMapDir(networkTileUrl);
        
        if (succ == false)
        	Dbg.println("Base map dir creation failed.");
        
        return tileProvider;
	}
	
	public static boolean isBaseMapKey(String mapKey) {
		return ((mapKey != null) && mapKey.startsWith(BASE_MAP_KEY_PREFIX));
	}
	
	public static boolean isGlobalAreaBaseMapKey(String mapKey) {
		return ((mapKey != null) && mapKey.endsWith(GLOBAL_AREA_BASE_TYPE_SUFFIX));
	}
	
	/**
	 * Reads exactly three characters after the prefix and looks them up in RestUrls, so
	 * "_basemap_ABC_gl_" yields the code for ABC. Null keys, keys without the prefix, and keys too
	 * short to slice all return 0; the substring exception for a short key is swallowed.
	 */
	public static int baseMapKeyToCountryCode(String mapKey) {
		int retVal = 0;
		if (mapKey == null)
			return retVal;
		
		if (mapKey.startsWith(BASE_MAP_KEY_PREFIX)) {
			try {
				int prefixStart = mapKey.indexOf(BASE_MAP_KEY_PREFIX);
				if (prefixStart != -1) {
					int prefixLength = BASE_MAP_KEY_PREFIX.length();
					int startIndexCountryCode = prefixStart + prefixLength;
					int lenCountryCode = 3;
					int endIndexCountryCode = startIndexCountryCode + lenCountryCode;
					
					String threeLetterCountryString = mapKey.substring(startIndexCountryCode, endIndexCountryCode);
					
					RestUrls rurls = RestUrls.getInstance();
					retVal = rurls.getCountryCodeFromServerSideCountryName(threeLetterCountryString);
				}
			} catch (Exception e) {
				
			}
		}
		return retVal;
	}
	
	/**
	 * Unlike isGlobalAreaBaseMapKey, this finds the suffix anywhere in the key. A null key or a
	 * key without the suffix gives MAPQUEST_BASE_TYPE.
	 */
	public static int baseMapKeyToType(String mapKey) {
		int retVal = MAPQUEST_BASE_TYPE;
		if (mapKey == null)
			return retVal;
		
		if (mapKey.indexOf(GLOBAL_AREA_BASE_TYPE_SUFFIX) != -1)
			retVal = GLOBAL_AREA_BASE_TYPE;
		
		return retVal;
	}
		
	//
	// Returns the URL to the directory containing sets of cached tiles
	public static String getBaseMapCacheTopDirUrl() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String dirUrl = prefs.getBaseDirUrl();
		// Adds the separator only when it is missing, so the result is always
		// "<base>/basemapcache/".
		if (dirUrl.endsWith("/") == false)
			dirUrl += "/";
		
		return dirUrl + BASE_MAP_CACHE_TOP_DIR + "/";
	}
	
	/**
	 * Gives "<base>/basemapcache/<providerKey>/", the per-provider subdirectory under the cache
	 * top directory.
	 */
	private static String getBaseMapDirUrl(NetworkTileUrl networkTileUrl) {
		
		String dirUrl = getBaseMapCacheTopDirUrl();
		if (dirUrl.endsWith("/") == false)
			dirUrl += "/";
		
		return dirUrl + networkTileUrl.getProviderKey() + "/";
	}
	
	/**
	 * Creates the top directory first and the provider subdirectory only if that succeeds. Any
	 * exception, including one from reading the provider key, yields false.
	 */
	private static boolean prepareBaseMapDir(NetworkTileUrl networkTileUrl) {
		boolean retVal = false;
		
		try {
			String dirUrl = getBaseMapCacheTopDirUrl();
			retVal = FileUtil.createDir(dirUrl);
			if (retVal) {
				dirUrl = getBaseMapDirUrl(networkTileUrl);
				retVal = FileUtil.createDir(dirUrl);
			}
		} catch (Exception e) {
			
		}
		
		return retVal;
	}

}
