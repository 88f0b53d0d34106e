/*
 * Keeps a user's map-layer choices in memory and saves them to a text file in a "layerprefs"
 * folder under the track store base directory. Three collections hold the state: enabled (object
 * type, region) pairs, object types enabled for every state, and per-object-type lists of (display
 * name, type column) tags. The constructor creates the folder and then loads the file.
 * savePreferences writes the three sections in the same order readUserLayerPrefs reads them.
 * updateDisabledObjectsInMbglMap passes the enabled entries to a MapView.
 */
package milator.huntlayers;

import android.util.Log;

import com.mapbox.mapboxsdk.maps.MapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.Pair;

class UserLayerPreferencesImpl extends UserLayerPreferences {
    private static final String USER_LAYER_PREFS_DIR = "layerprefs";
    private static final String USER_LAYER_PREFS_FILE = "layerprefs.txt";
    /**
     * Section markers written around each block of the file. The reader reads these lines and
     * throws them away without checking their text, so only the order of lines and the counts keep
     * the two sides in step.
     */
    private static final String START_TAG_ENABLED_OBJECT_TYPES = "__#@$__start:enabledobjects";
    private static final String END_TAG_ENABLED_OBJECT_TYPES = "__#@$__end:enabledobjects";
    private static final String START_TAG_OBJECTTYPE_TAGS = "__#@$__start:objtypetags";
    private static final String END_TAG_OBJECTTYPE_TAGS = "__#@$__end:objtypetags";
    private static final String START_TAG_ALL_STATE_ENABLED_OBJECT_TYPES = "__#@$__start:allstate_enabledobjects";
    private static final String END_TAG_ALL_STATE_ENABLED_OBJECT_TYPES = "__#@$__end:allstate_enabledobjects";

    /**
     * Holds only enabled pairs, and a pair that is absent counts as disabled. Lookups rely on
     * StringPair's equality, which compares the first and second strings joined together.
     */
    private HashSet<StringPair> _enabledObjectTypes = new HashSet<StringPair>();
    /**
     * Object types enabled in every state, apart from any region pair.
     * keepLayersInTheseRegionsOnly empties this set.
     */
    private HashSet<String> _objectsEnabledForAllStates = new HashSet<String>();
    /**
     * Maps an object type to a raw Vector of Pair(displayName, typecol). The values are cast back
     * to String when the file is saved.
     */
    private HashMap<String, Vector> _layerTagsMap = new HashMap<String, Vector>();

    UserLayerPreferencesImpl() {
        // The folder must exist before the file can be read. If creating it fails, all three
        // collections stay empty.
        boolean succ = setUpUserLayerPrefsOnDisk();
        if (succ) {
            readUserLayerPrefs();
        } else {
            Log.d("mbgl", "Error setting up user layer prefs. Application may not work");
        }
    }

    @Override
    public void addTagsForObjectType(String objtype, Vector tagsArray) {
        // A null tagsArray leaves any existing entry untouched. A non-null one replaces the whole
        // list for that object type.
        if (_layerTagsMap == null) {
            _layerTagsMap = new HashMap<String, Vector>();
        }

        if (tagsArray != null)
            _layerTagsMap.put(objtype, tagsArray);
    }

    /**
     * Returns null when no tags are recorded for objtype.
     */
    @Override
    public Vector getTagsForObjectType(String objtype) {
        Vector retval = null;
        if (_layerTagsMap != null)
            retval = _layerTagsMap.get(objtype);

        return retval;
    }

    /**
     * Returns true only if objtype was not yet in the set, so adding a duplicate returns false and
     * changes nothing.
     */
    @Override
    public boolean addObjectEnabledForAllStates(String objtype) {
        boolean added = false;
        boolean isAlreadyEnabled = getObjectEnabledForAllStates(objtype);
        if (!isAlreadyEnabled) {
            _objectsEnabledForAllStates.add(objtype);
            added = true;
        }
        return added;
    }

    boolean getObjectEnabledForAllStates(String objtype) {
        return _objectsEnabledForAllStates.contains(objtype);
    }

    void clearObjectsEnabledForAllStates() {
        _objectsEnabledForAllStates.clear();
    }

    @Override
    public boolean getObjectTypeEnabled(String objtype, String regionid) {
        StringPair strpair = new StringPair(objtype, regionid);
        return _enabledObjectTypes.contains(strpair);
    }

    // returns true if this operation makes a change.
    @Override
    public boolean updateObjectType(String objtype, String regionid, boolean enabled) {
        boolean updated = false;
        boolean alreadyEnabled = getObjectTypeEnabled(objtype, regionid);
        // Changes the set only when the stored state differs from the one asked for. For example,
        // enabling ("deer","ca") when it is already present, or disabling a pair that is absent,
        // returns false.
        if (alreadyEnabled != enabled) {
            StringPair strpair = new StringPair(objtype, regionid);
            if (enabled) {
                _enabledObjectTypes.add(strpair);
            } else {
                _enabledObjectTypes.remove(strpair);
            }

            updated = true;
        }
        return updated;
    }

    /**
     * Disabled records are never stored, because disabled is the default, so they return false
     * without touching the set. Enabled ones go through updateObjectType, which also returns false
     * for a duplicate.
     */
    boolean addNewObjectType(String objtype, String regionid, boolean enabled) {
        boolean success = true;
        if (!enabled)
            return false;

        success = updateObjectType(objtype, regionid, enabled);

        return success;
    }

    /**
     * Linear scan using equals. Every element must be a String for the cast to succeed. A null
     * element throws when equals is called on it.
     */
    private static boolean StringVectorContainsThisElement(Vector array, String find) {
        boolean found = false;
        String element;
        final int cnt = array.size();
        for (int i = 0; i < cnt; i++) {
            element = (String)array.elementAt(i);
            if (element.equals(find)) {
                found = true;
                break;
            }
        }

        return found;
    }

    // Any regions in the map that are not in this list will be deleted.
    // If there are any objects enabled for all states, they are cleared
    @Override
    public boolean keepLayersInTheseRegionsOnly(Vector keepRegionV) {
        clearObjectsEnabledForAllStates();
        boolean delthiselem;
        boolean somethingdel = false;
        // Removing through the iterator avoids a ConcurrentModificationException. For example,
        // with keep list ["ca"] and pairs (deer,ca) and (elk,or), only (elk,or) is removed and the
        // method returns true. Clearing the all-states set above does not count toward the result.
        Iterator<StringPair> iter = _enabledObjectTypes.iterator();
        while(iter.hasNext()) {
            final StringPair spair = iter.next();
            String regionid = (String)spair.second;
            delthiselem = true;
            if (StringVectorContainsThisElement(keepRegionV, regionid)) {
                delthiselem = false;
            }

            if (delthiselem) {
                Log.d("mbgl", "Deleted layer for region:" + regionid);
                iter.remove();
                somethingdel = true;
            }
        }
        return somethingdel;
    }

    @Override
    public void updateDisabledObjectsInMbglMap(final MapView mapView) {
        // Clear the shared tile worker data.
        mapView.clearSharedTileWorkerData();

        // Disable these sources by default.
        mapView.addSourceDisabledByDefault("blchires");
        mapView.addSourceDisabledByDefault("blclowres");

        Iterator<StringPair> iter = _enabledObjectTypes.iterator();
        while(iter.hasNext()) {
            final StringPair spair = iter.next();
            String objtype = (String)spair.first;
            String regionidstr = (String)spair.second;
            // Locale.ENGLISH makes the uppercasing independent of the device locale, so "ca"
            // always becomes "CA".
            String stateid = regionidstr.toUpperCase(Locale.ENGLISH);
            // Layers of the national region are enabled for all states instead of per region.
            if (SelectLayersViewBuilder.isNationalRegionId(regionidstr))
                mapView.addEnabledObjectForAllStates(objtype);
            else
                mapView.addEnabledObjectForOneState(stateid, objtype);
        }

        // All-states types are added after the per-region pairs. The same type can reach the map
        // through both paths.
        Iterator<String> allstateiter = _objectsEnabledForAllStates.iterator();
        while(allstateiter.hasNext()) {
            String objtypestr = allstateiter.next();
            mapView.addEnabledObjectForAllStates(objtypestr);
        }
    }

    /**
     * Adds a slash only when one is missing. For example, a base of "/data/app" gives
     * "/data/app/layerprefs".
     */
    String  getUserLayerPrefsDirectory() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String basedir = prefs.getBaseDirUrl();
        if (!basedir.endsWith("/")) {
            basedir += "/";
        }

        return basedir + USER_LAYER_PREFS_DIR;
    }

    /**
     * Continuing the example, this gives "/data/app/layerprefs/layerprefs.txt".
     */
    String  getUserLayerPrefsFileUrl() {
        String basedir = getUserLayerPrefsDirectory();
        if (!basedir.endsWith("/")) {
            basedir += "/";
        }

        return basedir + USER_LAYER_PREFS_FILE;
    }

    // Creates user layer prefs directory which will be used to store user preferences.
    boolean setUpUserLayerPrefsOnDisk() {
        String fullPath = getUserLayerPrefsDirectory();

        boolean succ = FileUtil.createDirectory(fullPath);
        if (!succ) {
            Log.d("mbgl", "Error creating user prefs directory:" + fullPath);
        }
        return succ;
    }

    /**
     * Reads the file line by line in the exact order saveUserLayerPrefs writes it. Any exception
     * stops the read without a message: a missing file, a number that won't parse, or a null line
     * at end of file hitting equals. Entries added before the failure are kept.
     */
    void readUserLayerPrefs() {
        InputStream input = null;
        LineNumberReader reader = null;
        try {
            final String fileUrl = getUserLayerPrefsFileUrl();
            File inputFile = new File(fileUrl);
            input = new FileInputStream(inputFile);
            InputStreamReader streamReader = new InputStreamReader(input);
            reader = new LineNumberReader(streamReader);

            String line;
            // Start tag
            line = reader.readLine();

            // Read number of entries in the table.
            line = reader.readLine();
            // At end of file readLine returns null, and parseInt(null) throws
            // NumberFormatException, which ends the read.
            int cnt = Integer.parseInt(line);
            String objType;
            String regionid;
            boolean enabled;
            String enabledStr;
            int i;
            for (i = 0; i < cnt; i++) {
                objType = reader.readLine();
                regionid = reader.readLine();
                enabledStr = reader.readLine();
                enabled = false;
                // Only the exact text "1" counts as enabled. Any other value becomes a disabled
                // record, which addNewObjectType drops.
                if (enabledStr.equals("1"))
                    enabled = true;

                addNewObjectType(objType, regionid, enabled);
            }

            // Read end tag
            line = reader.readLine();

            // Read start tag.
            line = reader.readLine();
            // The count line comes right after the start tag, which the line above consumed.
            final int numLayersWithTags = Integer.parseInt(reader.readLine());
            String key;
            String displayName;
            String typecol;
            Pair pair;
            for (int layerIndex = 0; layerIndex < numLayersWithTags; layerIndex++) {
                key = reader.readLine();
                final int numTags = Integer.parseInt(reader.readLine());
                Vector array = new Vector();
                for (int tagIndex = 0; tagIndex < numTags; tagIndex++) {
                    displayName = reader.readLine();
                    typecol = reader.readLine();
                    pair = new Pair(displayName, typecol);
                    array.addElement(pair);
                }
                addTagsForObjectType(key, array);
            }

            // Read end tag.
            line = reader.readLine();

            // Read start tag.
            line = reader.readLine();
            // The first readLine above consumed the start tag. This line is the count of
            // all-states entries.
            line = reader.readLine();
            cnt = Integer.parseInt(line);
            for (i = 0; i < cnt; i++) {
                objType = reader.readLine();
                // The flag line is read only to stay in position. Every listed type is added
                // whatever the flag says.
                enabledStr = reader.readLine();
                addObjectEnabledForAllStates(objType);
            }

            // Read end tag.
            line = reader.readLine();

        } catch (Exception ex) {
            // A missing or malformed prefs file is ignored.
        } finally {
            // Each close is wrapped in its own try block, so a failure closing the reader still
            // lets the stream close.
            if (reader != null){
                try{
                    reader.close();
                }catch(Exception e){
                }
            }
            if (input != null){
                try{
                    input.close();
                }catch(Exception e){
                }
            }

        }
    }

    //delete the records that aren't in the enabledObjects set so, that we don't
    // keep accumulating these keys and their mappings.
    private static void deleteLayerTagsNotEnabled(HashMap<String, Vector> dict, HashSet<String> enabledObjectsSet){
        // Keys are gathered first and removed after the loop, because removing from the HashMap
        // while iterating its entrySet would throw ConcurrentModificationException.
        final Vector keysToDelete = new Vector();

        for (Map.Entry<String, Vector> pair : dict.entrySet()) {
            final String key = pair.getKey();

            boolean isenabled = enabledObjectsSet.contains(key);
            if (!isenabled) {
                keysToDelete.addElement(key);
            }
        }

        String keytodel;
        final int sz = keysToDelete.size();
        for (int i = 0; i < sz; i++) {
            keytodel = (String)keysToDelete.elementAt(i);
            dict.remove(keytodel);
        }
    }

    /**
     * FileOutputStream replaces the file's contents. For example, with one pair (deer, ca) and no
     * tags, the output is: start tag, "1", "deer", "ca", "1", end tag. Then come the tags section
     * with count "0" and the all-states section.
     */
    void saveUserLayerPrefs() throws FileNotFoundException {
        FileOutputStream fout = null;
        PrintStream dout = null;
        try {
            final String fileUrl = getUserLayerPrefsFileUrl();
            fout = new FileOutputStream(fileUrl);
            dout = new PrintStream(fout);

            HashSet<String> objTypesEnabledSet = new HashSet<String>();

            dout.println(START_TAG_ENABLED_OBJECT_TYPES);
            int cnt = _enabledObjectTypes.size();
            dout.println(cnt);
            Iterator<StringPair> iter = _enabledObjectTypes.iterator();
            String regionid;
            while (iter.hasNext()) {
                StringPair spair = iter.next();
                String objtype = (String)spair.first;
                regionid = (String)spair.second;
                // The set holds only enabled pairs, so the flag written is always "1".
                boolean enabled = true; // All entries in the map are only enabled ones. Disabled is the default.
                dout.println(objtype);
                dout.println(regionid);
                final String enabledString = (enabled) ? "1" : "0";
                dout.println(enabledString);

                // Record this object type since we want to know about all the enabled ones.
                objTypesEnabledSet.add(objtype);
            }
            dout.println(END_TAG_ENABLED_OBJECT_TYPES);

            dout.println(START_TAG_OBJECTTYPE_TAGS);
            // The tag section is written before the pruning below. Tags for types that are no
            // longer enabled still reach the file this time and are removed only from memory, so
            // the next save leaves them out.
            int numLayersWithTags = _layerTagsMap.size();
            dout.println(numLayersWithTags);
            String key;
            int numTags;
            String displayName;
            String typecol;
            Pair pair;
            for (Map.Entry<String, Vector> strvecpair : _layerTagsMap.entrySet()) {
                key = strvecpair.getKey();
                Vector array = strvecpair.getValue();
                dout.println(key);
                numTags = array.size();
                dout.println(numTags);
                for (int tagIndex = 0; tagIndex < numTags; tagIndex++) {
                    pair = (Pair)array.elementAt(tagIndex);
                    displayName = (String)pair.first;
                    typecol = (String)pair.second;
                    dout.println(displayName);
                    dout.println(typecol);
                }
            }
            dout.println(END_TAG_OBJECTTYPE_TAGS);

            dout.println(START_TAG_ALL_STATE_ENABLED_OBJECT_TYPES);
            {
                // The all-states types are added to objTypesEnabledSet before pruning. This way
                // tags for a type enabled only for all states survive.
                int cnt1 = _objectsEnabledForAllStates.size();
                dout.println(cnt1);
                Iterator<String> allstateiter = _objectsEnabledForAllStates.iterator();
                while (allstateiter.hasNext()) {
                    String objtype = allstateiter.next();
                    dout.println(objtype);
                    String enabledString = "1"; // they are all enabled
                    dout.println(enabledString);

                    // Record this object type since we want to know about all the enabled ones.
                    objTypesEnabledSet.add(objtype);
                }

                // The layer tags table only keeps tags for object types that are enabled.
                // Since we used the objTypesEnabledSet above, we know the ones enabled and we can simply purge any
                // not enabled ones.
                deleteLayerTagsNotEnabled(_layerTagsMap, objTypesEnabledSet);
            }
            dout.println(END_TAG_ALL_STATE_ENABLED_OBJECT_TYPES);

        } catch(FileNotFoundException fnfe) {
            // FileNotFoundException is passed to the caller. PrintStream does not throw
            // IOException on write failures; it only sets its error flag, so later write errors go
            // unreported here.
            throw fnfe;
        } finally{
            // Closing the PrintStream also closes fout. The second close is guarded in case it
            // fails.
            if(dout != null){
                try{
                    dout.close();
                }catch(Exception e){
                }
            }
            if(fout != null){
                try{
                    fout.close();
                }catch(Exception e){
                }
            }
        }
    }

    @Override
    public void savePreferences() {
        // Any exception from saving is logged and swallowed, so callers never see a failure.
        try {
            saveUserLayerPrefs();
        } catch (Exception ex) {
            Log.d("mbgl", "Error saving user layer preferences." + ex.toString());
        }
    }

    /**
     * Pairs of strings whose equals, hashCode and compareTo all work on first followed by second
     * joined together, with null parts read as empty. For example, ("deer","ca") gives "deerca".
     * ("ab","c") and ("a","bc") compare as equal.
     */
    static class StringPair extends Pair {
        public StringPair(String f, String s) {
            super(f, s);
        }

        @Override
        public String toString() {
            String f = "";
            if (first != null)
                f = (String)first;
            String s = "";
            if (second != null)
                s = (String)second;

            return f + s;
        }

        @Override
        public boolean equals(Object obj) {
            String thisstr = toString();
            // The unchecked cast means comparing with anything other than a StringPair throws
            // ClassCastException, and comparing with null throws NullPointerException.
            StringPair spair = (StringPair)obj;
            String otherstr = spair.toString();
            return thisstr.equals(otherstr);
        }

        @Override
        public int hashCode() {
            // Uses the same joined string as equals, so equal pairs always hash alike, as HashSet
            // requires.
            String thisstr = toString();
            return thisstr.hashCode();
        }

        /**
         * Orders pairs by comparing their joined strings character by character.
         */
        public int compareTo(Object obj) {
            String thisstr = toString();
            StringPair spair = (StringPair)obj;
            String otherstr = spair.toString();
            return thisstr.compareTo(otherstr);
        }
    }
}
