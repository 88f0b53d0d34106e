package milator.map;

/** The street-map tile source shared by every country. */
public class MapQuestOsmTileUrl extends NetworkTileUrl {
	public static final String PROVIDER_KEY = "mqosm";

	public MapQuestOsmTileUrl() {
		super(PROVIDER_KEY);
	}
}
