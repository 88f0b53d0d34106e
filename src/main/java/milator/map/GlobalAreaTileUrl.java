package milator.map;

import milator.storage.RestUrls;

/** The global-area tile source of one country; its key carries the server-side country name. */
public class GlobalAreaTileUrl extends NetworkTileUrl {
	public GlobalAreaTileUrl(int countryCode) {
		super("gl_" + RestUrls.getInstance().getServerSideCountryName(countryCode));
	}
}
