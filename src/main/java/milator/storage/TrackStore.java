package milator.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.FileUtil;
import milator.util.IntVector;

/**
 * Stored tracks and routes, one folder per entry under "tracks" in the app's base folder. An
 * entry folder holds name.txt, one raw track per segment (seg0.trk, seg1.trk ...), the unique
 * tracks made from them (seg0.ut undirected, seg0.dut directed, as EdgeUniqueTrack serializes
 * them), and its on-route (onroute.poi) and along-route (alongroute.poi) points of interest.
 */
public class TrackStore {
	private static final String NAME_FILE = "name.txt";
	private static final String ON_ROUTE_FILE = "onroute.poi";
	private static final String ALONG_ROUTE_FILE = "alongroute.poi";

	public static File getTracksDir() {
		return new File(TrackStorePreferences.getInstance().getBaseDirUrl(), "tracks");
	}

	/** A folder under parent, named prefix plus the first number not yet taken; not created. */
	public static File getUnusedDir(File parent, String prefix) {
		int n = 0;
		File dir;
		do {
			dir = new File(parent, prefix + n++);
		} while (dir.exists());
		return dir;
	}

	/** The stored entries, in the order of their folders' names; temporary ones are left out. */
	public static Vector getTrackEntries() {
		Vector v = new Vector();
		File[] dirs = getTracksDir().listFiles();
		if (dirs != null) {
			java.util.Arrays.sort(dirs);
			for (File dir : dirs) {
				if (new File(dir, NAME_FILE).exists())
					v.addElement(new TrackEntry(dir));
			}
		}
		return v;
	}

	static DataOutputStream openForWriting(File file) throws IOException {
		FileUtil.createDir(file.getParent());
		return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	static DataInputStream openForReading(File file) throws IOException {
		return new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
	}

	public static class TrackEntry {
		private File _dir;

		/** The entry stored in dir. */
		public TrackEntry(File dir) {
			_dir = dir;
		}

		/** Makes a new, empty entry in dir. */
		public static TrackEntry create(File dir, String name) throws TrackStoreException {
			try {
				FileUtil.writeStringToFile(new File(dir, NAME_FILE).getPath(), name);
			} catch (IOException e) {
				throw new TrackStoreException("Cannot create track entry " + name + ": " + e);
			}
			return new TrackEntry(dir);
		}

		File getDir() {
			return _dir;
		}

		public String getName() {
			String name = FileUtil.readStringFromFile(new File(_dir, NAME_FILE).getPath());
			return (name == null) ? "" : name;
		}

		private int getSegmentCount() {
			int n = 0;
			while (new File(_dir, "seg" + n + ".trk").exists())
				n++;
			return n;
		}

		/** The segments in recorded order, each a TrackStoreEntry. */
		public Vector getTrackSegmentEntries() {
			Vector v = new Vector();
			int count = getSegmentCount();
			for (int i = 0; i < count; i++)
				v.addElement(new TrackStoreEntry(this, i));
			return v;
		}

		/** Stores track as the entry's next segment. */
		public void addSegment(Track track) throws TrackStoreException {
			File file = new File(_dir, "seg" + getSegmentCount() + ".trk");
			try (DataOutputStream dos = openForWriting(file)) {
				track.serialize(dos);
			} catch (IOException e) {
				file.delete();
				throw new TrackStoreException("Cannot save track segment of " + getName() + ": " + e);
			}
		}

		/**
		 * Stores the points of interest. onRoutePois come with the index of the track position
		 * each stands at, counted over all segments; null or empty collections are removed.
		 */
		public void savePois(IntVector poiIndices, PoiCollection onRoutePois, PoiCollection alongRoutePois)
				throws TrackStoreException {
			try {
				writePois(new File(_dir, ON_ROUTE_FILE), onRoutePois, poiIndices);
				writePois(new File(_dir, ALONG_ROUTE_FILE), alongRoutePois, null);
			} catch (IOException e) {
				throw new TrackStoreException("Cannot save points of interest of " + getName() + ": " + e);
			}
		}

		private static void writePois(File file, PoiCollection pois, IntVector indices) throws IOException {
			if (pois == null || pois.getSize() == 0) {
				file.delete();
				return;
			}
			try (DataOutputStream dos = openForWriting(file)) {
				dos.writeInt(pois.getSize());
				for (int i = 0; i < pois.getSize(); i++) {
					Poi poi = pois.elementAt(i);
					dos.writeUTF(poi.getName());
					dos.writeFloat(poi.getLatitude());
					dos.writeFloat(poi.getLongitude());
					if (indices != null)
						dos.writeInt(indices.elementAt(i));
				}
			}
		}

		private PoiCollection readPois(String fileName, int zoom, IntVector indices) throws TrackStoreException {
			PoiCollection pois = PoiDb.createPoiCollection();
			pois.setZoom(zoom);
			try (DataInputStream dis = openForReading(new File(_dir, fileName))) {
				int count = dis.readInt();
				for (int i = 0; i < count; i++) {
					String name = dis.readUTF();
					float latitude = dis.readFloat();
					float longitude = dis.readFloat();
					pois.addPoi(new Poi(name, latitude, longitude, zoom));
					if (fileName.equals(ON_ROUTE_FILE)) {
						int index = dis.readInt();
						if (indices != null)
							indices.addElement(index);
					}
				}
			} catch (IOException e) {
				throw new TrackStoreException("Cannot read " + fileName + " of " + getName() + ": " + e);
			}
			return pois;
		}

		public boolean hasOnRoutePois() {
			return new File(_dir, ON_ROUTE_FILE).exists();
		}

		public boolean hasAlongRoutePois() {
			return new File(_dir, ALONG_ROUTE_FILE).exists();
		}

		public PoiCollection loadOnRoutePois(int zoom) throws TrackStoreException {
			return readPois(ON_ROUTE_FILE, zoom, null);
		}

		public IntVector loadOnRoutePoisIndex() throws TrackStoreException {
			IntVector indices = new IntVector();
			readPois(ON_ROUTE_FILE, -1, indices);
			return indices;
		}

		public PoiCollection loadAlongRoutePois(int zoom) throws TrackStoreException {
			return readPois(ALONG_ROUTE_FILE, zoom, null);
		}

		/** Removes unique tracks older than their raw track, or left without one. */
		public void deleteOldUniqueTracks() {
			File[] files = _dir.listFiles();
			if (files == null)
				return;
			for (File f : files) {
				String name = f.getName();
				if (name.endsWith(".ut") || name.endsWith(".dut")) {
					File raw = new File(_dir, name.substring(0, name.lastIndexOf('.')) + ".trk");
					if (!raw.exists() || f.lastModified() < raw.lastModified())
						f.delete();
				}
			}
		}

		/** Moves the whole entry to dir, as when a temporary entry is committed. */
		public void moveTo(File dir) throws TrackStoreException {
			FileUtil.createDir(dir.getParent());
			if (!_dir.renameTo(dir))
				throw new TrackStoreException("Cannot move track entry " + getName() + " to " + dir);
			_dir = dir;
		}

		/**
		 * Replaces the entry's track with the route: one segment through its route points, the
		 * named route points as on-route points of interest and its waypoints as along-route ones.
		 */
		public void saveRoute(EditableRoute route) throws TrackStoreException {
			File[] files = _dir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().startsWith("seg"))
						f.delete();
				}
			}
			PoiCollection routePoints = route.getRoutePoints();
			Track track = new Track(System.currentTimeMillis());
			PoiCollection named = PoiDb.createPoiCollection();
			IntVector indices = new IntVector();
			for (int i = 0; i < routePoints.getSize(); i++) {
				Poi poi = routePoints.elementAt(i);
				track.addPosition(new GpsPosition(poi.getLatitude(), poi.getLongitude(), 0));
				if (poi.getName().length() > 0) {
					named.addPoi(poi);
					indices.addElement(i);
				}
			}
			addSegment(track);
			savePois(indices, named, route.getAlongRouteWayPoints());
		}

		/**
		 * The entry as a route, as saveRoute stores one: a route point per track position, named
		 * by the on-route points of interest, and the along-route ones as its waypoints.
		 */
		public EditableRoute loadRoute(int zoom) throws TrackStoreException {
			EditableRoute route = new EditableRoute(zoom);
			Vector segments = getTrackSegmentEntries();
			for (int s = 0; s < segments.size(); s++) {
				Track track = ((TrackStoreEntry) segments.elementAt(s)).loadTrack();
				for (int i = 0; i < track.getPositionCount(); i++) {
					GpsPosition pos = track.getPosition(i);
					route.addLonLat((float) pos.longitude, (float) pos.latitude);
				}
			}
			if (hasOnRoutePois()) {
				PoiCollection named = loadOnRoutePois(zoom);
				IntVector indices = loadOnRoutePoisIndex();
				for (int i = 0; i < named.getSize(); i++) {
					if (route.getRoutePoint(indices.elementAt(i)) != null)
						route.renameRoutePoint(indices.elementAt(i), named.elementAt(i).getName());
				}
			}
			if (hasAlongRoutePois()) {
				PoiCollection along = loadAlongRoutePois(zoom);
				for (int i = 0; i < along.getSize(); i++)
					route.getAlongRouteWayPoints().addPoi(along.elementAt(i));
			}
			return route;
		}
	}

	/** One segment of a TrackEntry: its raw track and the unique tracks made from it. */
	public static class TrackStoreEntry {
		private final TrackEntry _entry;
		private final int _index;

		TrackStoreEntry(TrackEntry entry, int index) {
			_entry = entry;
			_index = index;
		}

		private File getFile(String extension) {
			return new File(_entry.getDir(), "seg" + _index + extension);
		}

		private File getUniqueTrackFile(boolean undirected) {
			return getFile(undirected ? ".ut" : ".dut");
		}

		public Track loadTrack() throws TrackStoreException {
			try (DataInputStream dis = openForReading(getFile(".trk"))) {
				return Track.unserialize(dis);
			} catch (IOException e) {
				throw new TrackStoreException("Cannot read track segment " + _index + ": " + e);
			}
		}

		/** Fails when the unique track has not been made yet. */
		public EdgeUniqueTrack loadUniqueTrack(boolean undirected) throws TrackStoreException {
			EdgeUniqueTrack ut = new EdgeUniqueTrack(undirected);
			try (DataInputStream dis = openForReading(getUniqueTrackFile(undirected))) {
				ut.unserialize(dis);
			} catch (IOException e) {
				throw new TrackStoreException("Cannot read unique track " + _index + ": " + e);
			}
			return ut;
		}

		/** Merges this segment's unique track into target, which must be at the same zoom. */
		public void loadMergeUniqueTrack(EdgeUniqueTrack target, boolean undirected, boolean connectToFirstSegment)
				throws TrackStoreException {
			try (DataInputStream dis = openForReading(getUniqueTrackFile(undirected))) {
				EdgeUniqueTrack.unserialize(target, dis, connectToFirstSegment);
			} catch (IOException e) {
				throw new TrackStoreException("Cannot merge unique track " + _index + ": " + e);
			}
		}

		/** Makes the unique track again from the raw track, at zoom, and stores it. */
		public void recreateUniqueTrack(boolean undirected, int zoom) throws TrackStoreException {
			Track track = loadTrack();
			EdgeUniqueTrack.EdgeUniqueTrackCreater creater = new EdgeUniqueTrack.EdgeUniqueTrackCreater();
			creater.init(undirected, zoom);
			for (int i = 0; i < track.getPositionCount(); i++)
				creater.addPosition(track.getPosition(i));
			creater.finish();
			File file = getUniqueTrackFile(undirected);
			try (DataOutputStream dos = openForWriting(file)) {
				creater.getEdgeUniqueTrack().serialize(dos);
			} catch (IOException e) {
				file.delete();
				throw new TrackStoreException("Cannot save unique track " + _index + ": " + e);
			}
		}
	}
}
