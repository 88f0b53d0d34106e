/*
 * Resolves where the hunt layer catalog files live and keeps the user's selected states, both on
 * disk and in memory. Every path is built from the storage preferences' base directory plus a
 * fixed subdirectory. The selected-states list is read lazily from disk on first request and then
 * served from the cache. Saving writes the file first and then replaces the cache.
 */
package milator.huntlayers;

import java.io.IOException;
import java.util.Vector;

import milator.rnccatalog.KeyValueFileParser;
import milator.storage.TrackStorePreferences;
import milator.util.Pair;

class HuntCatalogImpl extends HuntCatalog {

    private static final String HUNT_LAYERS_DIR = "huntlayers";
    private static final String STATES_FILE_NAME = "states.grp";
    private static final String SELECTED_STATES_FILE_NAME = "selstates.txt";

    /**
     * Null until a successful load or save. It stays null after a failed parse, so the next call
     * tries to read the file again.
     */
    private Vector _selectedStates;

    HuntCatalogImpl() {
    }

    /**
     * Always returns the base plus "/huntlayers" with no trailing slash, e.g. base "data" gives
     * "data/huntlayers". The slash checks in the methods below therefore always append one.
     */
    public String getDirUrl() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String basedir = prefs.getBaseDirUrl();
        if (!basedir.endsWith("/")) {
            basedir += "/";
        }
        return basedir + HUNT_LAYERS_DIR;
    }

    public String getStatesFileUrl() {
        String basedir = getDirUrl();
        if (!basedir.endsWith("/")) {
            basedir += "/";
        }
        return basedir + STATES_FILE_NAME;
    }

    public String getSelectedStatesFileUrl() {
        String basedir = getDirUrl();
        if (!basedir.endsWith("/")) {
            basedir += "/";
        }
        return basedir + SELECTED_STATES_FILE_NAME;
    }

    public void saveSelectedStatesToDisk(Vector selectedStates) throws IOException {
        String fileurl = getSelectedStatesFileUrl();
        KeyValueFileParser.writeKeysToFile(fileurl, selectedStates);
        // The cache is replaced only after the write returns, so a write that throws leaves the
        // earlier selection cached.
        _selectedStates = selectedStates;
    }

    public Vector getSelectedStates() {
        if (null != _selectedStates) {
            return _selectedStates;
        } else {
            String fileurl = getSelectedStatesFileUrl();
            Pair pair = KeyValueFileParser.parseKeysFromFile(fileurl);
            // A non-null first element signals a parse error. In that case the cache stays null
            // and null is returned.
            if (null == pair.first) {
                _selectedStates = (Vector)pair.second;
            }
            return _selectedStates;
        }
    }

    public String getStateHuntLayersFileUrl(String stateKey) {
        String basedir = getDirUrl();
        if (!basedir.endsWith("/")) {
            basedir += "/";
        }
        // Example: key "XY" gives "data/huntlayers/XY_hunt_layers.txt".
        String toappend = stateKey + "_hunt_layers.txt";
        return basedir + toappend;
    }
}
