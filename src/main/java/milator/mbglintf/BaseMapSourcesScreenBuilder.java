/*
 * The constructor builds one list view inside a frame, and every showing reuses it. showSources
 * fills the adapter from BaseMapSources and pushes the frame on the navigator. A click reads the
 * key from the chosen element's Quartet and either starts a refresh, whose result comes back
 * through basemapSourcesRefreshed, or saves the key and restarts the map. The adapter is the
 * shared state: setSources clears and refills it both on showing and after a refresh.
 */
package milator.mbglintf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Vector;

import milator.backgroundmaps.BaseMapSources;
import milator.storage.TrackStorePreferences;
import milator.util.Quartet;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.VectorBasedListAdapter;

/**
 * The base-map chooser: the available base map sources by name, pushed over the map. Choosing one
 * stores it and restarts the map with it; the refresh entry fetches the sources from the server.
 */
class BaseMapSourcesScreenBuilder implements BaseMapSources.BaseMapSourcesRefreshListener {
    private final TrackListScreenNavigator _navigator;
    private final ActivityWithBuiltInDialogs _activity;
    private final VectorBasedListAdapter _adapter;
    private final FrameLayout _topView;

    BaseMapSourcesScreenBuilder(TrackListScreenNavigator navigator) {
        _navigator = navigator;
        // The navigator's context must be an ActivityWithBuiltInDialogs; any other context fails
        // this cast when the builder is made.
        _activity = (ActivityWithBuiltInDialogs) navigator.getContext();
        _adapter = new VectorBasedListAdapter(_activity);
        ListView listView = new ListView(_activity);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Quartet's first member is the source key, which sourceChosen compares with
                // the refresh key.
                sourceChosen((String) ((SourceElement) _adapter.getItem(position))._source.first);
            }
        });
        _topView = new FrameLayout(_activity);
        _topView.addView(listView);
    }

    /** Lists the available sources over the map; Back returns to the map. */
    void showSources() {
        setSources(BaseMapSources.getInstance().getAvailableSourceKeys());
        _navigator.pushView(_topView);
    }

    /** sourcesV holds a Quartet per source: key, name, URL, vector flag. */
    private void setSources(Vector sourcesV) {
        _adapter.removeAllElements();
        for (int i = 0; i < sourcesV.size(); i++) {
            _adapter.addElement(new SourceElement((Quartet) sourcesV.elementAt(i)));
        }
    }

    private void sourceChosen(String key) {
        // The refresh entry sits in the list with its own key, so it is told apart here before any
        // key could be stored as a base map.
        if (BaseMapSources.REFRESH_AVAIL_SOURCES_KEY.equals(key)) {
            BaseMapSources sources = BaseMapSources.getInstance();
            _activity.prepareCancellableDialog("Refreshing",
                    "Please wait while we refresh the available base map sources...", sources);
            _activity.showDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
            // The progress dialog is shown before the refresh starts, so the callback's
            // removeManagedDialog has a dialog to remove.
            sources.refreshAvailableSources(this);
        } else {
            // The choice is saved first so it is already stored when the map is restarted.
            TrackStorePreferences.getInstance().setBaseMapSourceKey(key);
            _navigator.popView();
            _navigator.getContainerMapView().restartMap();
        }
    }

    /** Runs on the fetch's thread. */
    public void basemapSourcesRefreshed(final Vector sourcesV, final boolean isError,
            final String errorString) {
        // Dialogs and the adapter are touched only on the UI thread, so the work is posted there;
        // the progress dialog is removed in both outcomes.
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _activity.removeManagedDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
                if (isError) {
                    _activity.prepareInfoDialog("Error", errorString, null);
                    _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
                } else {
                    // On success the new list replaces the old one in the same adapter, and the
                    // chooser stays pushed.
                    setSources(sourcesV);
                }
            }
        });
    }

    private static class SourceElement implements VectorBasedListAdapter.ListElement {
        final Quartet _source;

        SourceElement(Quartet source) {
            _source = source;
        }

        /**
         * The list shows the Quartet's second member, the source's name.
         */
        public String getName() {
            return (String) _source.second;
        }
    }
}
