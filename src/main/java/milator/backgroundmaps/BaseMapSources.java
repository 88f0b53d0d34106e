/*
 * Describes the catalog of background map sources and its lazily created singleton, whose concrete
 * type is BaseMapSourcesImpl. Callers read the current source list and per-source URLs.
 * refreshAvailableSources starts an asynchronous update whose result arrives through
 * BaseMapSourcesRefreshListener, and cancel stops it.
 */
package milator.backgroundmaps;

import java.io.IOException;
import java.util.Vector;

import milator.util.Cancellable;

public abstract class BaseMapSources implements Cancellable
{
    /**
     * Key of the extra list entry that asks for a refresh of the list rather than naming a map.
     */
    public static final String REFRESH_AVAIL_SOURCES_KEY = "refresh_avail_sources";
    public abstract Vector getAvailableSourceKeys();
    public abstract Vector getSourceKeysToDelete();

    public abstract String getBaseMapJsonUrl(String baseMapSourceKey);
    public abstract boolean isBaseMapVector(String baseMapSourceKey);
    public abstract String getStyleUrl(String baseMapSourceKey);

    abstract void saveJsonForBasemapSource(String mapJsonString, String baseMapSourceKey)
        throws IOException;
    abstract String getFileUrlForBasemapSource(String basemapSourceKey);
    public String getMbglFileUrlForBasemapSource(String baseMapSourceKey)
    {
        return "file://" + getFileUrlForBasemapSource(baseMapSourceKey);
    }

    public interface BaseMapSourcesRefreshListener
    {
        /**
         * On success sourcesV is the reloaded list and errorString is empty; on failure sourcesV
         * is null and isError is true.
         */
        public void basemapSourcesRefreshed(Vector sourcesV,
                                            boolean isError, String errorString);
    }
    public abstract void refreshAvailableSources(final BaseMapSourcesRefreshListener listener);

    public abstract void cancel();

    private static BaseMapSourcesImpl s_baseMapSources = null;

    /**
     * Created on the first call, and every later call returns that same object.
     */
    public static BaseMapSources getInstance()
    {
        if (s_baseMapSources == null) {
            s_baseMapSources = new BaseMapSourcesImpl();
        }
        return s_baseMapSources;
    }
}
