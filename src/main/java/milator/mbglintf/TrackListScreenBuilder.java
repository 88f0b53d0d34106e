/*
 * Builds the list of stored track entries that the navigator pushes over the map, and turns a tap
 * on an entry into one of five map actions. The list is rebuilt from TrackStore each time it is
 * shown and after a reverse. Playing, editing and navigating go straight to MapViewLayout and pop
 * the list. Showing on the map instead loads the entry's unique tracks on a worker thread under a
 * cancellable dialog, and the result comes back through the loader callback, which pops the list
 * and adds the tracks on the UI thread.
 */
package milator.mbglintf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import milator.routeassist.RouteAugmentedWithAssistance;
import milator.routeimport.TrackEntryReverser;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.TrackStore;
import milator.storage.UniqueTrackLoaderListener;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.TrackManager;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

/**
 * The track list screen: the stored tracks and routes by name, pushed over the map. Tapping one
 * offers its actions: show it on the map, play it, reverse it, edit it or navigate along it.
 */
class TrackListScreenBuilder implements UniqueTrackLoaderListener {
    /**
     * Order matters: entryAction reads the dialog's item index, 0 to 3 in this order and any other
     * index as Navigate.
     */
    private static final String[] ENTRY_ACTIONS = {"Show on Map", "Play", "Reverse", "Edit", "Navigate"};
    /** The zoom that routes are edited and followed at. */
    static final int ROUTE_ZOOM = 20;

    private final TrackListScreenNavigator _navigator;
    private final ActivityWithBuiltInDialogs _activity;
    private final VectorBasedListAdapter _adapter;
    private final FrameLayout _topView;

    TrackListScreenBuilder(TrackListScreenNavigator navigator) {
        _navigator = navigator;
        // The navigator's context must be an ActivityWithBuiltInDialogs, or this cast throws.
        _activity = (ActivityWithBuiltInDialogs) navigator.getContext();
        _adapter = new VectorBasedListAdapter(_activity);
        _topView = (FrameLayout) LayoutInflater.from(_activity).inflate(R.layout.list_view_empty_in_frame, null);
        ListView listView = (ListView) _topView.findViewById(R.id.list);
        TextView emptyView = (TextView) _topView.findViewById(R.id.empty);
        emptyView.setText("No tracks or routes are stored.");
        // The list shows the empty text whenever the adapter holds no items.
        listView.setEmptyView(emptyView);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every adapter item is a TrackEntryElement, so the cast recovers the tapped
                // entry.
                showEntryActions(((TrackEntryElement) _adapter.getItem(position))._entry);
            }
        });
    }

    /** Lists the stored entries over the map; Back returns to the map. */
    void showTrackList() {
        // Rebuilt on each showing so the list matches what is stored now.
        refreshList();
        _navigator.pushView(_topView);
    }

    private void refreshList() {
        _adapter.removeAllElements();
        Vector entries = TrackStore.getTrackEntries();
        for (int i = 0; i < entries.size(); i++) {
            _adapter.addElement(new TrackEntryElement((TrackStore.TrackEntry) entries.elementAt(i)));
        }
    }

    private void showEntryActions(final TrackStore.TrackEntry entry) {
        new AlertDialog.Builder(_activity)
                .setTitle(entry.getName())
                .setItems(ENTRY_ACTIONS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        entryAction(entry, which);
                    }
                })
                .show();
    }

    /** The map-screen actions pop this screen to show their result on the map. */
    private void entryAction(TrackStore.TrackEntry entry, int action) {
        MapViewLayout mlv = _navigator.getContainerMapView();
        try {
            if (action == 0) {
                showOnMap(entry);
            } else if (action == 1) {
                // Replaces whatever was queued before with this entry's segments, then pops to the
                // map before playback starts.
                Vector segments = entry.getTrackSegmentEntries();
                mlv.clearPlayTracks();
                for (int i = 0; i < segments.size(); i++) {
                    mlv.addTrackStoreEntryToAnimate((TrackStore.TrackStoreEntry) segments.elementAt(i));
                }
                _navigator.popView();
                mlv.startAnimation();
            } else if (action == 2) {
                new TrackEntryReverser().reverseOneTrackEntry(entry);
                // Reverse stays on the list and rebuilds it from the store.
                refreshList();
            } else if (action == 3) {
                // The route loads before the list is popped, so a load failure leaves the list on
                // top with the error.
                mlv.startRouteEditing(entry, entry.loadRoute(ROUTE_ZOOM));
                _navigator.popView();
            } else {
                RouteAugmentedWithAssistance route =
                        new RouteAugmentedWithAssistance(entry.loadRoute(ROUTE_ZOOM));
                // The list is popped before the route is put on the map for assistance.
                _navigator.popView();
                mlv.setUpAugmentedRoute(route, false);
                // Follow mode is turned on only when it is off, leaving an active follow as it is.
                if (!TrackManager.getFollowLocationOn()) {
                    mlv.followLocationAction();
                }
            }
        } catch (Exception e) {
            // Any failure while loading, reversing or starting an action shows its message; the
            // list stays where it is unless popView already ran.
            showError(e.getMessage());
        }
    }

    /** Loads the entry's unique track under the cancellable progress dialog. */
    private void showOnMap(TrackStore.TrackEntry entry) {
        // The loader runs on its own thread; giving it to the dialog lets the user cancel it.
        CancellableUniqueTrackLoader loader = new CancellableUniqueTrackLoader(null, this, null, true, true);
        loader.addTrackEntry(entry);
        _activity.prepareCancellableDialog("Loading", "Please wait while the track loads...", loader);
        _activity.showDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
        new Thread(loader).start();
    }

    /**
     * Left empty: this screen takes its results from allUniqueTracksLoadedIntoArray.
     */
    public void allUniqueTracksLoaded(EdgeUniqueTrack ut, boolean err, String errStr) {
    }

    /** Runs on the loader's thread. */
    public void allUniqueTracksLoadedIntoArray(final Vector arrayOfLonLatEuts, final boolean err,
            final String errStr) {
        // Views may be touched only on the UI thread, so the dialog and map work are sent there.
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _activity.removeManagedDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
                if (err) {
                    showError(errStr);
                } else {
                    // On success the list is popped first so the loaded tracks appear on the
                    // visible map.
                    _navigator.popView();
                    _navigator.getContainerMapView().addEdgeUniqueTrackArray(arrayOfLonLatEuts);
                }
            }
        });
    }

    private void showError(String message) {
        _activity.prepareInfoDialog("Error", message, null);
        _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }

    /**
     * Keeps the entry with its list row so a tap can find it again.
     */
    private static class TrackEntryElement implements VectorBasedListAdapter.ListElement {
        final TrackStore.TrackEntry _entry;

        TrackEntryElement(TrackStore.TrackEntry entry) {
            _entry = entry;
        }

        public String getName() {
            return _entry.getName();
        }
    }
}
