/*
 * Owns the map screen's stack of full-screen views inside one FrameLayout and the actions that
 * push screens onto it. The MapViewLayout is pushed first and stays at the bottom: pushView hides
 * the current top and shows the new view, and popView never removes the last one. The same class
 * starts the map-side work for the layers screen, new routes, chart search and bulk map downloads.
 * Search and downloads run on worker threads behind progress dialogs and return to the UI thread
 * with runOnUiThread before they touch views.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Vector;

import milator.huntlayers.SelectLayersViewBuilder;
import milator.huntlayers.SelectStatesFromListBuilder;
import milator.huntlayers.SelectStatesToSubscribeHelper;
import milator.network.CancellableSearcher;
import milator.network.DownloadAndUnzipListener;
import milator.network.DownloadAndUnzipWorker;
import milator.network.SearchQueryListener;
import milator.network.SearchResult;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStore;
import milator.storage.TrackStoreException;
import milator.subscriptions.SubscrDb;
import milator.tracker.EditableRoute;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.VectorBasedListAdapter;

/**
 * The map screen's screens: a stack of views in one FrameLayout, the map (MapViewLayout) at the
 * bottom. A screen pushed on top hides the one below it; popping it shows that one again.
 */
public class TrackListScreenNavigator {

    /**
     * Its dialogs are used by the search, new-route and download actions.
     */
    private final TrackNavigatorActivity _activity;
    private final FrameLayout _topView;
    private final MapViewLayout _mapViewLayout;
    /**
     * Views in push order; element 0 is the map.
     */
    private final Vector _viewStack = new Vector();
    /**
     * Non-null only while chart search results are on the map.
     */
    private SearchResultsOverlayManager _searchResultsOverlay = null;

    public TrackListScreenNavigator(TrackNavigatorActivity activity) {
        _activity = activity;
        _topView = new FrameLayout(activity);
        _mapViewLayout = new MapViewLayout(activity, null);
        // The map goes in first so it is index 0 and never popped.
        pushView(_mapViewLayout);
        _mapViewLayout.getMapLayersView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layersButtonTappedAction();
            }
        });
    }

    /** What the map screen does once it is shown: its buttons, then the first-use prompt. */
    void onStart() {
        _mapViewLayout.showProButtonIfNecesary();
        // The rate-me button's visibility follows the subscription setting each time the screen
        // starts.
        boolean showRateMe = SubscrDb.getInstance().showPermanentRatingButton();
        _mapViewLayout.setRateMeButtonVisibility(showRateMe ? View.VISIBLE : View.GONE);
        if (PromptToDownloadMaps.shouldRunDownloadPrompter()) {
            new PromptToDownloadMaps(this).execute();
        }
    }

    /** The activity's content view, holding the stack. */
    FrameLayout getTopView() {
        return _topView;
    }

    public Context getContext() {
        return _activity;
    }

    public MapViewLayout getContainerMapView() {
        return _mapViewLayout;
    }

    boolean isMapOnTop() {
        // True when only the map is on the stack.
        return _viewStack.size() <= 1;
    }

    void pushView(View view) {
        if (!_viewStack.isEmpty()) {
            ((View) _viewStack.lastElement()).setVisibility(View.GONE);
        }
        // An Android view can have only one parent, and addView throws if it already has one, so
        // it is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        _viewStack.addElement(view);
        _topView.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.VISIBLE);
    }

    /** Pops the screen on top; the map is never popped. */
    void popView() {
        // With only the map left this does nothing.
        if (_viewStack.size() > 1) {
            View top = (View) _viewStack.lastElement();
            _viewStack.removeElementAt(_viewStack.size() - 1);
            _topView.removeView(top);
            ((View) _viewStack.lastElement()).setVisibility(View.VISIBLE);
        }
    }

    public void showMapListView(FrameLayout view) {
        pushView(view);
    }

    /**
     * Has the user choose the states to subscribe first, when the subscription limits them; the
     * layers screen opens once that is done, and a cancelled choice stays on the map.
     */
    public void layersButtonTappedAction() {
        // The helper decides whether states must be picked first; completion opens the layers
        // screen and cancellation does nothing.
        new SelectStatesToSubscribeHelper(
                new SelectStatesToSubscribeHelper.SelectStatesToSubscribeHelperListener() {
                    public void selectStateActionCompletedByUser() {
                        showLayersScreen();
                    }

                    public void selectStateActionCancelledByUser() {
                    }
                }, this).execute();
    }

    private void showLayersScreen() {
        SelectLayersViewBuilder builder = new SelectLayersViewBuilder(this);
        // The screen is pushed before it is filled.
        pushView(builder.getView());
        builder.populateUnCached();
    }

    public void tappedOnSelectStatesAction(int mode,
            SelectStatesFromListBuilder.ItemsSelectedFromListListener listener,
            String helpMessage) {
        SelectStatesFromListBuilder builder = new SelectStatesFromListBuilder(this);
        pushView(builder.getView());
        builder.populateUnCached(mode, listener, helpMessage);
    }

    /** Starts editing a new, empty route; the editor's Done saves it among the stored entries. */
    void newRouteAction() {
        try {
            // The new entry gets a fresh folder, and its name counts the stored entries: with 3
            // stored it is "Route 4".
            TrackStore.TrackEntry entry = TrackStore.TrackEntry.create(
                    TrackStore.getUnusedDir(TrackStore.getTracksDir(), "entry"),
                    "Route " + (TrackStore.getTrackEntries().size() + 1));
            _mapViewLayout.startRouteEditing(entry, new EditableRoute(TrackListScreenBuilder.ROUTE_ZOOM));
        } catch (TrackStoreException e) {
            _activity.prepareInfoDialog("Error", e.getMessage(), null);
            _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
        }
    }

    /**
     * Asks for a place name, then searches for charts by that name around the map's centre under
     * the cancellable progress dialog; the results go on the map with their search bar.
     */
    public void searchChartsAction() {
        _activity.prepareTextInputDialog("Search Charts", "Place name",
                new ActivityWithBuiltInDialogs.TextInputListener() {
                    public void onTextEntered(String textEntered) {
                        searchCharts(textEntered);
                    }
                });
        _activity.showDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
    }

    private void searchCharts(String placeName) {
        // Earlier results are removed before a new search starts.
        removeChartSearchResultsFromMap();
        MapView mapView = _mapViewLayout.getMapView();
        // The search uses the map's centre and zoom at the time it starts.
        LatLng center = mapView.getCenterCoordinate();
        CancellableSearcher searcher = new CancellableSearcher(new SearchQueryListener() {
            public void searchFinished(final boolean err, final String errMsg,
                    final Vector results) {
                // The searcher calls back on its own thread; the result is handled on the UI
                // thread.
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        chartSearchFinished(err, errMsg, results);
                    }
                });
            }
        }, center.getLatitude(), center.getLongitude(), mapView.getZoomLevel(), placeName,
                _activity);
        _activity.prepareCancellableDialog("Searching",
                "Please wait while we search for charts...", searcher);
        _activity.showDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
        new Thread(searcher).start();
    }

    private void chartSearchFinished(boolean err, String errMsg, Vector results) {
        _activity.removeManagedDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
        // An error or no results shows a message, and no overlay is made, so _searchResultsOverlay
        // stays null.
        if (err || results == null || results.isEmpty()) {
            String message = err ? errMsg : "No charts matched the search.";
            _activity.prepareInfoDialog("Search Charts", message, null);
            _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
            return;
        }
        _searchResultsOverlay = new SearchResultsOverlayManager(this);
        _searchResultsOverlay.addUIElementsToMap(results);
    }

    public void removeChartSearchResultsFromMap() {
        if (_searchResultsOverlay != null) {
            _searchResultsOverlay.removeUIElementsFromMap();
            _searchResultsOverlay = null;
        }
    }

    /** Lists the results by name; picking one returns to the map centred on it. */
    public void showSearchResultsAsList(Vector v) {
        final VectorBasedListAdapter adapter = new VectorBasedListAdapter(_activity);
        for (int i = 0; i < v.size(); i++) {
            final SearchResult sr = (SearchResult) v.elementAt(i);
            adapter.addElement(new SearchResultListElement(sr));
        }
        ListView listView = new ListView(_activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResultListElement element =
                        (SearchResultListElement) adapter.getItem(position);
                // The list is popped first; centring happens only if results are still on the map.
                popView();
                if (_searchResultsOverlay != null) {
                    _searchResultsOverlay.centerMapOnSearchResult(element._result);
                }
            }
        });
        FrameLayout frame = new FrameLayout(_activity);
        frame.addView(listView);
        pushView(frame);
    }

    private static class SearchResultListElement implements VectorBasedListAdapter.ListElement {
        final SearchResult _result;

        SearchResultListElement(SearchResult result) {
            _result = result;
        }

        public String getName() {
            return _result.getViewName();
        }
    }

    /**
     * Downloads the maps that the download grid's cells converted to: pairs of map key and DSN.
     */
    public void downloadAllChartsClicked(Vector keyNamePairV) {
        final Vector pairs = keyNamePairV;
        _activity.prepareNonCancellableProgressDialog("Downloading",
                "Please wait while the selected maps download...");
        _activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_PROGRESS_DIALOG);
        // The downloads run one after another on this thread; only the count and the error text
        // return to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                final StringBuilder errors = new StringBuilder();
                // E.g. three pairs where the second fails to download give one error line and a
                // count of 2.
                final int recorded = downloadMaps(pairs, errors);
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mapDownloadsFinished(errors.toString(), recorded);
                    }
                });
            }
        }).start();
    }

    /** Downloads and records each map in turn, adding each error as a line; returns how many were recorded. */
    private static int downloadMaps(Vector keyNamePairV, StringBuilder errors) {
        MapDb mapDb = MapDb.getInstance();
        int recorded = 0;
        for (int i = 0; i < keyNamePairV.size(); i++) {
            Pair pair = (Pair) keyNamePairV.elementAt(i);
            String mapKey = (String) pair.first;
            // A one-slot array lets the anonymous listener hand back its result; it stays null
            // unless the listener reports an error.
            final String[] error = new String[1];
            new MapArchiveWorker(new DownloadAndUnzipListener() {
                public void downloadAndUnzipFinished(String httpUrl, boolean err, String errStr) {
                    error[0] = err ? errStr : null;
                }
            }, mapKey, mapDb.getMapDirUrl(mapKey)).run();
            if (error[0] != null) {
                errors.append(error[0]).append('\n');
            } else if (!mapDb.addMap(mapKey, (String) pair.second)) {
                errors.append("Could not record the map ").append(mapKey).append('\n');
            } else {
                recorded++;
            }
        }
        return recorded;
    }

    /** Shows the errors, if any; the map takes the new maps when at least one came in. */
    private void mapDownloadsFinished(String errors, int recorded) {
        _activity.removeManagedDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_PROGRESS_DIALOG);
        if (errors.length() > 0) {
            _activity.prepareInfoDialog("Download Error", errors, null);
            _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
        }
        // The map reloads when any map came in, even if others failed.
        if (recorded > 0) {
            _mapViewLayout.postSuccessfulDownload();
        }
    }

    /** Fetches one map's archive from the server and unzips it into the map's folder. */
    private static class MapArchiveWorker extends DownloadAndUnzipWorker {
        private final String _dirUrl;

        MapArchiveWorker(DownloadAndUnzipListener listener, String mapKey, String dirUrl) {
            super(listener);
            _dirUrl = dirUrl;
            setHttpAndUnzipUrls(RestUrls.getInstance().getMapDownloadUrl(mapKey), dirUrl);
        }

        /**
         * Creates the map's folder before the download and returns whether that worked.
         */
        protected boolean preDownload() {
            return FileUtil.createDirectory(_dirUrl);
        }
    }
}
