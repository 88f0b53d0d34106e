package milator.storage;

import java.util.Enumeration;
import java.util.Vector;

import milator.rnccatalog.KeyValueFileParser;
import milator.util.FileUtil;
import milator.util.Pair;

/**
 * The maps downloaded into the map data folder (TrackStorePreferences.getTopDirForMGLMapFiles()).
 * Each map is unzipped into a folder named by its map key, and recorded in the folder's mapdb.txt
 * (the key/value format of KeyValueFileParser: map key, then its view name, the grid cell it
 * covers). The record file is read on every call, so it always tells what is on disk.
 */
public class MapDb {
    private static final String DB_FILE_NAME = "mapdb.txt";
    private static MapDb _singleton = null;

    public static synchronized MapDb getInstance() {
        if (_singleton == null) {
            _singleton = new MapDb();
        }
        return _singleton;
    }

    private static String getTopDirUrl() {
        String dir = TrackStorePreferences.getInstance().getTopDirForMGLMapFiles();
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        return dir;
    }

    /** The folder a map's archive is unzipped into. */
    public String getMapDirUrl(String mapKey) {
        return getTopDirUrl() + mapKey + "/";
    }

    /** Pairs of map key and view name, in the order the maps were downloaded. */
    private synchronized Vector loadRecords() {
        String fileUrl = getTopDirUrl() + DB_FILE_NAME;
        if (!FileUtil.exists(fileUrl)) {
            return new Vector();
        }
        Pair parsed = KeyValueFileParser.parseKeyValueFile(fileUrl);
        return (Vector) parsed.second;
    }

    /**
     * Records a map whose archive has been unzipped into getMapDirUrl(mapKey); a map downloaded
     * again replaces its earlier record. Returns false when the record could not be written.
     */
    public synchronized boolean addMap(String mapKey, String viewName) {
        Vector records = loadRecords();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (mapKey.equals(((Pair) records.elementAt(i)).first)) {
                records.removeElementAt(i);
            }
        }
        records.addElement(new Pair(mapKey, viewName));
        try {
            FileUtil.createDir(getTopDirUrl());
            KeyValueFileParser.writeKeyValuesToFile(getTopDirUrl() + DB_FILE_NAME, records);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Vector getKeyList() {
        Vector keys = new Vector();
        Enumeration e = loadRecords().elements();
        while (e.hasMoreElements()) {
            keys.addElement(((Pair) e.nextElement()).first);
        }
        return keys;
    }

    public Enumeration keys() {
        return getKeyList().elements();
    }

    /**
     * Returns the map's view name (first) and the folder it was unzipped into (second), or null
     * for a key that is not downloaded.
     */
    public Pair getMapProperties(String mapKey) {
        Enumeration e = loadRecords().elements();
        while (e.hasMoreElements()) {
            Pair record = (Pair) e.nextElement();
            if (record.first.equals(mapKey)) {
                return new Pair(record.second, getMapDirUrl(mapKey));
            }
        }
        return null;
    }

    public int numDownloadedMaps() {
        return loadRecords().size();
    }
}
