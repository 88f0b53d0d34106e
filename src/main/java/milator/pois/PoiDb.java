package milator.pois;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;

import milator.storage.TrackStore;

public class PoiDb {
	public static PoiCollection createPoiCollection() {
		return new PoiCollection();
	}

	/**
	 * Searches the points of interest of every stored track entry for names holding text (case
	 * ignored) and tells listener, on the calling thread, the hits made at zoom, each once.
	 */
	public static void searchPois(String text, int zoom, PoiSearchListener listener) {
		PoiCollection hits = createPoiCollection();
		hits.setZoom(zoom);
		HashSet<Poi> seen = new HashSet<Poi>();
		String needle = text.trim().toLowerCase(Locale.ROOT);
		try {
			File[] dirs = TrackStore.getTracksDir().listFiles();
			for (int i = 0; dirs != null && i < dirs.length; i++) {
				TrackStore.TrackEntry entry = new TrackStore.TrackEntry(dirs[i]);
				for (int j = 0; j < 2; j++) {
					boolean onRoute = (j == 0);
					if (onRoute ? !entry.hasOnRoutePois() : !entry.hasAlongRoutePois())
						continue;
					PoiCollection pois = onRoute ? entry.loadOnRoutePois(zoom) : entry.loadAlongRoutePois(zoom);
					for (Enumeration e = pois.getPois(); e.hasMoreElements();) {
						Poi poi = (Poi) e.nextElement();
						if (poi.getName().toLowerCase(Locale.ROOT).contains(needle) && seen.add(poi))
							hits.addPoi(poi);
					}
				}
			}
		} catch (Exception e) {
			listener.searchResults(true, e.toString(), null);
			return;
		}
		listener.searchResults(false, "", hits);
	}
}
