package milator.map;

import android.content.Context;

/**
 * Tiles kept in a cache folder (dirUrl), one sub-folder per network source (its provider key),
 * filled from that network source.
 */
public class TileProviderFromFile extends TileProvider {
	private final Context _context;
	private final String _dirUrl;
	private final NetworkTileUrl _networkTileUrl;

	public TileProviderFromFile(Context context, String dirUrl, NetworkTileUrl networkTileUrl) {
		_context = context;
		_dirUrl = dirUrl;
		_networkTileUrl = networkTileUrl;
	}
}
