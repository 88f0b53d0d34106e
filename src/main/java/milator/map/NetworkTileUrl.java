package milator.map;

/**
 * Names a source of network map tiles. The provider key also names the source's folder in the
 * tile cache.
 */
public class NetworkTileUrl {
	private final String _providerKey;

	protected NetworkTileUrl(String providerKey) {
		_providerKey = providerKey;
	}

	public String getProviderKey() {
		return _providerKey;
	}
}
