/*
 * Keeps the list of background map sources as Quartets of key, view name, URL and style flag,
 * loaded from a text db file under the app's base directory. When the file is missing or yields no
 * records, the three bundled styles are used; otherwise the bundled styles are put in front unless
 * the file's first record is already bundled. Either way a refresh entry is added at the end.
 * refreshAvailableSources runs PopulateBaseMapSourcesOverNetwork on a new thread, and its text
 * comes back through availableSourcesAsText. That text is validated, written to the db file and
 * reloaded before the listener is told. Per-source JSON lives beside the db as key + ".json".
 */
package milator.backgroundmaps;

import java.io.EOFException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.Quartet;
import milator.util.StringUtil;

class BaseMapSourcesImpl extends BaseMapSources implements 
    PopulateBaseMapSourcesOverNetwork.PopulateBaseMapSourcesOverNetworkListener
{
    private static final String REFRESH_AVAIL_SOURCES_NAME = "Refresh Available Sources";

    /**
     * Any non-null fourth element marks a source as vector/style, because isBaseMapVector only
     * tests for null, so the bundled entries carry this value.
     */
    private static final int IS_STYLE_PLAIN = 1;
    /**
     * Positions of the lines inside one record of the db text; the header line decides how many
     * lines a record has.
     */
    private static final short KEY_INDEX = 0;
    private static final short VALUE_INDEX = 1;
    private static final short URL_INDEX = 2;
    private static final short IS_STYLE_INDEX = 3;

    /**
     * Built on first use by getBuiltInBaseMapsV and reused afterwards.
     */
    private Vector _builtInBaseMaps = null;
    /**
     * Replaced by a new Vector on every reload, so a caller holding an earlier result from
     * getAvailableSourceKeys keeps the old list.
     */
    private Vector _availSourcesV = null;

    private String AVAILSOURCES_DIR = "bgsources";
    private String AVAILSOURCES_FILE_NAME = "bgsources.db";
    private static final String DEFAULT_TERRAIN_BASEMAP_KEY = "blc_bundled_terrain";
    private static final String DEFAULT_TERRAIN_BASEMAP_VIEWNAME = "Default Terrain(Vector)";

    private static final String DEFAULT_TERRAIN_BASEMAP_URL = "asset://styles/nautical-v6.json";

    private static final String BRIGHT_TERRAIN_BASEMAP_KEY = "blc_bundled_bright";
    private static final String BRIGHT_TERRAIN_BASEMAP_VIEWNAME = "Bright Terrain(Vector)";
    private static final String BRIGHT_TERRAIN_BASEMAP_URL = "asset://styles/nautical-v6-bright.json";

    private static final String HYBRID_SATELLITE_BASEMAP_KEY = "blc_hybrid_satellite";
    private static final String HYBRID_SATELLITE_BASEMAP_VIEWNAME = "Hybrid Satellite";

    private static final String HYBRID_SATELLITE_BASEMAP_URL = "asset://styles/hunt_sat_hybrid.json";

    /**
     * Fetcher of the latest refresh, cancelled when a new refresh starts or cancel is called.
     */
    private PopulateBaseMapSourcesOverNetwork _pbsn = null;
    private BaseMapSourcesRefreshListener _listener = null;

    private static final String SOURCEJSONEXTENSION = ".json";

    BaseMapSourcesImpl()
    {
        super();
        _availSourcesV = new Vector();
        // Loading happens here, so the first getInstance call already reads the db file.
        prepareAvailableSources();
    }

    /**
     * Used by getSourceKeysToDelete to pick out the per-source JSON files.
     */
    class SourceJsonFileNameFilter implements FilenameFilter
    {
        public boolean accept(File dir, String filename)
        {
            return (filename != null) && filename.endsWith(SOURCEJSONEXTENSION);
        }
    }

    /**
     * Order is default terrain, bright terrain, hybrid satellite, and all three share one Integer
     * style flag.
     */
    Vector getBuiltInBaseMapsV()
    {
        if (_builtInBaseMaps == null) {
            _builtInBaseMaps = new Vector();
            Integer isStyle = new Integer(IS_STYLE_PLAIN);
            Quartet defTerrainSource = new Quartet(DEFAULT_TERRAIN_BASEMAP_KEY,
                                                   DEFAULT_TERRAIN_BASEMAP_VIEWNAME,
                                                   DEFAULT_TERRAIN_BASEMAP_URL,
                                                   isStyle);
            _builtInBaseMaps.addElement(defTerrainSource);
            Quartet brightTerrainSource = new Quartet(BRIGHT_TERRAIN_BASEMAP_KEY,
                                                      BRIGHT_TERRAIN_BASEMAP_VIEWNAME,
                                                      BRIGHT_TERRAIN_BASEMAP_URL,
                                                      isStyle);
            _builtInBaseMaps.addElement(brightTerrainSource);

            Quartet hybridSatelliteSource = new Quartet(HYBRID_SATELLITE_BASEMAP_KEY,
                                                        HYBRID_SATELLITE_BASEMAP_VIEWNAME, 
                                                        HYBRID_SATELLITE_BASEMAP_URL, 
                                                        isStyle);
            _builtInBaseMaps.addElement(hybridSatelliteSource);
        }
        return _builtInBaseMaps;
    }


    /**
     * True only for keys of the three bundled entries; null gives false.
     */
    private boolean isBundledBaseMapStyle(String basemapkey)
    {
        if (basemapkey != null) {
            Vector bundledMaps = getBuiltInBaseMapsV();
            int cnt = bundledMaps.size();
            for (int i = 0; i < cnt; i++) {
                Quartet quartet = (Quartet)bundledMaps.elementAt(i);
                String key = (String)quartet.first;
                if (key.equals(basemapkey)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isBaseMapVector(String basemapkey)
    {
        Quartet quartet =  getQuartetForBasemapSource(basemapkey);
        // An unknown key yields the placeholder quartet with a null fourth, so the answer is
        // false, as it is for the refresh entry.
        return (quartet.fourth != null);
    }

    public String getStyleUrl(String basemapkey)
    {
        // Non-vector or unknown keys fall back to the bundled default terrain style, so for
        // example the refresh key returns the default asset URL.
        String retval = DEFAULT_TERRAIN_BASEMAP_URL;
        if (isBaseMapVector(basemapkey)) {
            retval = getBaseMapJsonUrl(basemapkey);
        }
        return retval;
    }

    private void prepareAvailableSources()
    {
        // A new list each time, so repeated reloads do not accumulate entries and a caller
        // holding the old list keeps it whole.
        _availSourcesV = new Vector();

        String fileUrl = getAvailSourcesDbFileUrl();
        String fileContent = FileUtil.readStringFromFile(fileUrl);
        boolean needDefaultList = true;
        if (fileContent != null) {
            Vector vec = parseKeyValuePairsFromString(fileContent);
            // An empty or unparsable file leaves needDefaultList true and the bundled list is
            // used.
            if ((vec != null) && (vec.size() > 0)) {
                needDefaultList = false;
                _availSourcesV = vec;
            }
        }
        if (needDefaultList) {
            Vector bundledMaps = getBuiltInBaseMapsV();
            int cnt = bundledMaps.size();
            for (int i = 0; i < cnt; i++) {
                Quartet quartet = (Quartet)bundledMaps.elementAt(i);
                _availSourcesV.addElement(quartet);
            }
            //Add refresh link
            Quartet refreshAvailSourcesQuartet = new Quartet
                (REFRESH_AVAIL_SOURCES_KEY, REFRESH_AVAIL_SOURCES_NAME, "", null);
            _availSourcesV.addElement(refreshAvailSourcesQuartet);
        } else {
            int sz = _availSourcesV.size();
            if (sz > 0) {
                Quartet quartet1 = (Quartet)_availSourcesV.elementAt(0);
                String key = (String)quartet1.first;
                // Only the first record is checked, so a file that starts with a bundled key gets
                // no bundled entries added.
                if (!isBundledBaseMapStyle(key))  {
                    Vector bundledMaps = getBuiltInBaseMapsV();
                    int cnt = bundledMaps.size();
                    // Inserting from the last bundled entry down to the first at index 0 keeps
                    // their order: hybrid, then bright, then default end up as default, bright,
                    // hybrid ahead of the file's records.
                    for (int i = cnt; i > 0; i--) {
                        Quartet quartet = (Quartet)bundledMaps.elementAt(i - 1);
                        _availSourcesV.insertElementAt(quartet, 0);
                    }
                }
            }

            //Add refresh link
            Quartet refreshAvailSourcesQuartet = new Quartet
                (REFRESH_AVAIL_SOURCES_KEY, REFRESH_AVAIL_SOURCES_NAME, "", null);
            _availSourcesV.addElement(refreshAvailSourcesQuartet);
        }

    }

    public Vector getAvailableSourceKeys()
    {
        return _availSourcesV;
    }

    public String getBaseMapJsonUrl(String baseMapSourceKey)
    {
        // A linear scan by key; an unknown key, including null, returns "" rather than null.
        if (_availSourcesV != null) {
            for (int i = 0; i < _availSourcesV.size(); i++) {
                Quartet quartet = (Quartet)_availSourcesV.elementAt(i);
                String key = (String)quartet.first;
                if (key.equals(baseMapSourceKey)) {
                    return (String)quartet.third;
                }
            }
        }
        return "";
    } 

    private boolean isAvailableSourceKey(String candBaseMapSourceKey)
    {
        if (_availSourcesV != null) {
            for (int i = 0; i < _availSourcesV.size(); i++) {
                Quartet quartet = (Quartet)_availSourcesV.elementAt(i);
                String key = (String)quartet.first;
                if (key.equals(candBaseMapSourceKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Vector getSourceKeysToDelete()
    {
        // Each result is a file's name without its extension, so "abc.json" gives "abc" and a file
        // named just ".json" is skipped. A missing directory or any exception gives an empty or
        // partial vector.
        Vector result = new Vector();
        try {
            String dirUrl = getAvailSourcesDirUrl();
            if (!dirUrl.endsWith("/")) {
                dirUrl = dirUrl + "/";
            }
            File file = new File(dirUrl);
            if (file.exists()) {
                FilenameFilter filter = new SourceJsonFileNameFilter();
                String[] binList = file.list(filter);
                int numFiles = binList.length;
                for (int currFile = 0; currFile < numFiles; currFile++) {
                    String fileName = binList[currFile];
                    int lastDot = fileName.lastIndexOf('.');
                    if (lastDot != -1) {
                        String withoutExtension = fileName.substring(0, lastDot);
                        if ((withoutExtension != null) && !withoutExtension.equals("")) {
                            result.addElement(withoutExtension);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    private String getAvailSourcesDirUrl()
    {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String topdir = prefs.getBaseDirUrl();
        if (!topdir.endsWith("/")) {
            topdir += "/";
        }
        // Yields the base directory plus "bgsources/", adding a slash after the base if it has
        // none.
        return topdir + AVAILSOURCES_DIR + "/";
    }

    private boolean prepareAvailSourcesTopDir()
    {
        String topdir = getAvailSourcesDirUrl();
        return FileUtil.createDir(topdir);
    }

    public String getAvailSourcesDbFileUrl()
    {
        String topdir = getAvailSourcesDirUrl();
        if (!topdir.endsWith("/")) {
            topdir += "/";
        }
        return topdir + AVAILSOURCES_FILE_NAME;
    }

    String getFileUrlForBasemapSource(String basemapSourceKey)
    {
        String topdir = getAvailSourcesDirUrl();
        if (!topdir.endsWith("/")) {
            topdir += "/";
        }
        return topdir + basemapSourceKey + SOURCEJSONEXTENSION;
    }

    /**
     * Never returns null: an unknown key gives a placeholder with empty strings and a null fourth
     * element.
     */
    Quartet getQuartetForBasemapSource(String basemapSourceKey)
    {
        if (_availSourcesV != null) {
            for (int i = 0; i < _availSourcesV.size(); i++) {
                Quartet quartet = (Quartet)_availSourcesV.elementAt(i);
                String key = (String)quartet.first;
                if (key.equals(basemapSourceKey)) {
                    return quartet;
                }
            }
        }
        return new Quartet("", "", "", null);
    }

    String getViewNameForBasemapSource(String basemapSourceKey)
    {
        Quartet quartet = getQuartetForBasemapSource(basemapSourceKey);
        return (String)quartet.second;
    }


    void saveJsonForBasemapSource(String mapJsonString, String baseMapSourceKey)
        throws IOException
    {
        String fileUrl = getFileUrlForBasemapSource(baseMapSourceKey);
        // Canonical paths resolve "..", so a key such as "../x" that lands outside the sources
        // directory is rejected before anything is written.
        if (!isFileInsideDir(getAvailSourcesDirUrl(), fileUrl)) {
            throw new IOException("Invalid basemap source key: " + baseMapSourceKey);
        }
        FileUtil.writeStringToFile(fileUrl, mapJsonString);
    }

    private static boolean isFileInsideDir(String dirUrl, String fileUrl)
        throws IOException
    {
        String basePath = new File(dirUrl).getCanonicalPath();
        String filePath = new File(fileUrl).getCanonicalPath();
        // The separator is appended so that a sibling such as "bgsources2/..." does not pass as a
        // prefix match, and the directory path itself is not accepted either.
        return filePath.startsWith(basePath + File.separator);
    }

    /**
     * The first line is a header whose comma-separated word count sets the lines per record. For
     * example, "key,name,url,isstyle" gives four lines per record. Lines past the fourth are
     * skipped, and with fewer than four words the later fields keep their defaults, so a
     * three-word header gives a null style flag.
     */
    private static Vector parseKeyValuePairsFromString(String inputString)
    {
        Vector resultsV = new Vector();
        try {
            StringReader ireader = new StringReader(inputString);
            LineNumberReader reader = new LineNumberReader(ireader);

            String formatString = reader.readLine();
            String[] words = StringUtil.split(formatString , ",");
            int numLinesPerRecord = words.length;
            boolean eofile = false;
            // Ends when a record runs out of input, and any exception also ends parsing while
            // keeping the records already read.
            while (true) {
                String key = "";
                String value = "";
                String url = "";
                Integer isstyleurl = null;
                eofile = false;
                for (int i = 0; i < numLinesPerRecord; i++) {
                    if (i == KEY_INDEX) {
                        key = reader.readLine();
                        if (key == null) {
                            eofile = true;
                        }
                    } else if (i == VALUE_INDEX) {
                        value = reader.readLine();
                        if (value == null) {
                            eofile = true;
                        }
                    } else if (i == URL_INDEX) {
                        url = reader.readLine();
                        if (url == null) {
                            eofile = true;
                        }
                    } else if (i == IS_STYLE_INDEX) {
                        String intval = reader.readLine();
                        if (intval == null) {
                            eofile = true;
                        }
                        //Parse isstyle value
                        try {
                            // A missing line makes parseInt throw, and the catch leaves the flag
                            // null, as does a value of 0 or any non-integer text.
                            int val = Integer.parseInt(intval);
                            if (val != 0) {
                                isstyleurl = new Integer(val);
                            }
                        } catch (Exception ex) {
                        }
                    } else { //Ignore other lines 
                        String dummy = reader.readLine();
                        if (dummy == null) {
                            eofile = true;
                        }
                    }
                }
                // A record cut short by the end of input is discarded rather than stored half
                // filled.
                if (eofile) {
                    break;
                }
                Quartet quartet = new Quartet(key, value, url, isstyleurl);
                resultsV.addElement(quartet);
            }
        } catch (EOFException ex) {
        } catch (Exception ex) {
        }
        return resultsV;
    }


    public void refreshAvailableSources(BaseMapSourcesRefreshListener listener)
    {
        // Only the newest fetch is kept, so the older one is cancelled and its result should no
        // longer reach the listener.
        if (_pbsn != null) {
            _pbsn.cancel();
        }
        // The listener is told later through availableSourcesAsText, not from within this method.
        _listener = listener;
        _pbsn = new PopulateBaseMapSourcesOverNetwork(this);
        Thread thr = new Thread(_pbsn);
        thr.start();
    }

    public void availableSourcesAsText(String text, boolean isError, String errorString)
    {
        issueCallback(text, isError, errorString);
    }

    private void issueCallback(String text, boolean isError, String errorString)
    {
        // With no listener set, the downloaded text is neither validated nor saved.
        if (_listener != null) {
            if (isError) {
                _listener.basemapSourcesRefreshed(null, true, errorString);
            } else {
                //Validate key-value pairs
                Vector vec = parseKeyValuePairsFromString(text);
                if ((vec != null) && (vec.size() > 0)) {
                    //Save to the db file
                    try {
                        String fileUrl = getAvailSourcesDbFileUrl();
                        prepareAvailSourcesTopDir();
                        FileUtil.writeStringToFile(fileUrl, text);
                        // The list is rebuilt from the file just written, so bundled entries and
                        // the refresh entry are added before the listener receives it.
                        prepareAvailableSources();
                        _listener.basemapSourcesRefreshed(_availSourcesV, false, "");
                    } catch (Exception ex) {
                        _listener.basemapSourcesRefreshed
                            (null, true, "Unable to update available sources db." + ex.toString()); 
                    }
                } else {
                    _listener.basemapSourcesRefreshed(null, true, 
                                                      "Unable to parse list of available background map sources.");
                }
            }
        }
    }


    /**
     * Exceptions from the fetcher are ignored, and the reference is cleared so a second call does
     * nothing until the next refresh.
     */
    public void cancel()
    {
        if (_pbsn != null) {
            try {
                _pbsn.cancel();
            } catch (Exception ex) {
            }
            _pbsn = null;
        }
    }
}
