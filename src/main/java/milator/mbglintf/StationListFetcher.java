package milator.mbglintf;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Fetches the tide and current stations from the server, one list per station type, under the
 * cancellable progress dialog, and shows them on the map. A failed fetch shows the error dialog.
 */
class StationListFetcher implements HttpUrlTextReceiver {
    /** StationEntry's types: high/low tide, tidal current, active current. */
    private static final int NUM_STATION_TYPES = 3;

    private final MapViewLayout _mlv;
    private final ActivityWithBuiltInDialogs _activity;
    private final Vector _stations = new Vector();
    private String _error = null;

    StationListFetcher(MapViewLayout mlv) {
        _mlv = mlv;
        _activity = (ActivityWithBuiltInDialogs) mlv.getContext();
    }

    void execute() {
        AsynchronousHttpUrlGetter getter = new AsynchronousHttpUrlGetter(this);
        for (int type = 0; type < NUM_STATION_TYPES; type++) {
            getter.addUrl(Integer.valueOf(type), RestUrls.getInstance().getStationListUrl(type));
        }
        _activity.prepareCancellableDialog("Stations",
                "Please wait while we load the tide and current stations...", getter);
        _activity.showDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
        new Thread(getter).start();
    }

    /** Runs on the fetch thread: each list holds the records of the type its URL names. */
    public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg) {
        if (errFlag) {
            _error = errMsg;
            return;
        }
        LineNumberReader reader = new LineNumberReader(new StringReader(text));
        try {
            while (true) {
                StationEntry entry = StationEntry.parseLineRecord(reader,
                        StationEntry.NUM_LINES_PER_STATION_ENTRY, ((Integer) userData).intValue());
                if (entry != null) {
                    _stations.addElement(entry);
                }
            }
        } catch (IOException eof) {
            // parseLineRecord's EOFException: the list is read.
        }
    }

    public void allUrlsFetched() {
        finish(_error);
    }

    public void unforeSeenException(String err) {
        finish(err);
    }

    private void finish(final String error) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _activity.removeManagedDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
                if (error != null) {
                    _activity.prepareInfoDialog("Error", "Unable to load the stations: " + error, null);
                    _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
                } else {
                    _mlv.clearStationOverlay();
                    _mlv.setStationList(_stations);
                }
            }
        });
    }
}
