package milator.routeimport;

import java.io.File;

import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.storage.TrackStoreException;
import milator.tracker.Track;
import milator.util.IntVector;

/**
 * Brings a new track into the track store. It is built as a temporary entry, segment by segment,
 * under tracks/tmp, and becomes a stored entry when committed.
 */
public class RouteDb {
	public static class RouteDbException extends Exception {
		public RouteDbException(String message) {
			super(message);
		}
	}

	private static RouteDb _instance = null;

	public static synchronized RouteDb getInstance() {
		if (_instance == null)
			_instance = new RouteDb();
		return _instance;
	}

	private static File getTempDir() {
		return new File(TrackStore.getTracksDir(), "tmp");
	}

	/**
	 * Starts a temporary entry called name. With discardUnfinished, temporary entries left by
	 * earlier imports that were never committed are removed first.
	 */
	public TrackStore.TrackEntry startTempTrack(String name, boolean discardUnfinished) throws RouteDbException {
		if (discardUnfinished)
			deleteTree(getTempDir());
		try {
			return TrackStore.TrackEntry.create(TrackStore.getUnusedDir(getTempDir(), "entry"), name);
		} catch (TrackStoreException e) {
			throw new RouteDbException(e.getMessage());
		}
	}

	public void saveTempTrack(TrackStore.TrackEntry entry, Track track) throws RouteDbException {
		try {
			entry.addSegment(track);
		} catch (TrackStoreException e) {
			throw new RouteDbException(e.getMessage());
		}
	}

	/** Stores the points of interest and moves the entry among the stored ones. */
	public void commitTempTrack(TrackStore.TrackEntry entry, IntVector poiIndices, PoiCollection onRoutePois,
			PoiCollection alongRoutePois) throws RouteDbException {
		try {
			entry.savePois(poiIndices, onRoutePois, alongRoutePois);
			entry.moveTo(TrackStore.getUnusedDir(TrackStore.getTracksDir(), "entry"));
		} catch (TrackStoreException e) {
			throw new RouteDbException(e.getMessage());
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteTree(child);
		}
		file.delete();
	}
}
