/*
 * Runs one hunt-layer catalog operation, chosen by a request code at construction, and reports the
 * outcome to a listener. Each operation shows a non-cancellable progress dialog, then does its
 * work on a new thread, or on the download or HTTP worker's thread. Every path ends in
 * issueCallBack, which moves to the UI thread to remove the dialog, notify the listener and show
 * an error dialog on failure. The catalog singleton, the subscription database and user layer
 * preferences supply the shared state read and written here. States selected for the first time
 * get their default-enabled layers copied into the layer preferences.
 */
package milator.huntlayers;

import android.util.Log;

import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.DownloadAndUnzipListener;
import milator.network.HttpUrlTextReceiver;
import milator.rnccatalog.KeyValueFileParser;
import milator.storage.RestUrls;
import milator.subscriptions.SubscrDb;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;

class LoadHuntLayersUtil implements DownloadAndUnzipListener, HttpUrlTextReceiver {
    /**
     * Suggested-operation codes, passed back to the listener, form a separate set of values from
     * the requested-operation codes below. That is why 0 and 2 each appear in both sets.
     */
    public static final int SUGGESTED_LAYERS_OPERATION_UNKNOWN = -1;

    public static final int PUSH_STATES_TO_SELECT_AND_ENABLE_DEFAULT_LAYERS = 0;
    public static final int RESTART_MAP_FOR_REGION_UPDATE = 2;

    /**
     * Requested-operation codes, dispatched by execute.
     */
    public static final int LOAD_LAYERS_OVER_NETWORK = 1;
    public static final int LOAD_LAYERS_OVER_NETWORK_OR_DISK = 0;

    public static final int SAVE_SELECTED_STATES_TO_FILE = 2;
    public static final int LOAD_AVAILABLE_STATES_FROM_FILE = 3;
    public static final int LOAD_STATES_TO_SUBSCRIBE_OVER_NETWORK = 4;

    public static final int SAVE_SUBSCRIBED_STATES_TO_DISK = 5;

    public interface LoadHuntLayersUtilListener {
        void huntLayersOperationResult(Object results, boolean errFlag, String errMsg, int suggestedOperation, int requestedOper);
    }

    private LoadHuntLayersUtilListener _listener;
    private int _requestedOper;
    /**
     * For the two save operations this is the full list of state keys to save; the other
     * operations do not read it.
     */
    private Vector _operArgs;
    private ActivityWithBuiltInDialogs _activity;

    private HuntLayerCatalogDownloader _catalogDownloader;
    private boolean _cancelled;
    private AsynchronousHttpUrlGetter _ahug;

    LoadHuntLayersUtil(LoadHuntLayersUtilListener listener, int requestedOper, Vector operArgs, ActivityWithBuiltInDialogs activity) {
        _listener = listener;
        _requestedOper = requestedOper;
        _operArgs = operArgs;

        _activity = activity;
        _catalogDownloader = null;
        _cancelled = false;
        _ahug = null;
    }

    /**
     * The dialog id must match the one that PostIssueCallBack removes, or the progress dialog
     * stays on screen.
     */
    void showNonCancellableDialog(String title, String message) {
        _activity.prepareNonCancellableProgressDialog(title, message);
        _activity.showDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_PROGRESS_DIALOG);
    }

    /**
     * Worker threads call this; the listener and dialogs are then handled on the UI thread via
     * runOnUiThread.
     */
    void issueCallBack(Object results, boolean errFlag, String errMsg, int suggestedOperation) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PostIssueCallBack(results, errFlag, errMsg, suggestedOperation);
            }
        });
    }

    void PostIssueCallBack(Object results, boolean errFlag, String errMsg, int suggestedOperation) {
        try {
            // Exceptions are ignored, so a missing progress dialog does not stop the listener from
            // being notified.
            _activity.removeManagedDialog(ActivityWithBuiltInDialogs.NON_CANCELLABLE_PROGRESS_DIALOG);
        } catch(Exception ex) {
        }

        if (null != _listener && !_cancelled) {
            // The listener runs before the error dialog is prepared. It receives the original
            // request code so it can tell which operation finished.
            _listener.huntLayersOperationResult(results, errFlag, errMsg, suggestedOperation, _requestedOper);

            if (errFlag) {
                String title = "Error";
                String message = null != errMsg ? errMsg : "";
                _activity.prepareInfoDialog(title, message, null);
                // 1: info dialog
                _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
            }
        }
    }

    /**
     * The downloader calls downloadAndUnzipFinished on this object when done. The progress dialog
     * stays up until that path issues its callback.
     */
    void refreshCatalog() {
        showNonCancellableDialog("Loading from network.",
                "Please wait while we load the list of available layers from network...");
        _catalogDownloader = new HuntLayerCatalogDownloader(this);
        Thread thr = new Thread(_catalogDownloader);
        thr.start();
    }

    public void downloadAndUnzipFinished(String httpUrl, boolean err, String errStr) {
        if (err) {
            issueCallBack(null, true, errStr, SUGGESTED_LAYERS_OPERATION_UNKNOWN);
        } else {
            //Parse the downloaded states file to check that it is valid
            HuntCatalog hc = HuntCatalog.getInstance();
            String stateFileUrl = hc.getStatesFileUrl();
            Pair pair = KeyValueFileParser.parseKeyValueFile(stateFileUrl);
            if (null != pair.first) {
                try {
                    FileUtil.deleteIOneFile(stateFileUrl);
                } catch (Exception ex) {
                }
                 String errMsg = (String)pair.first;
                 issueCallBack(null, true, errMsg, SUGGESTED_LAYERS_OPERATION_UNKNOWN);
             } else {
                 refreshOverDiskWorker(null);
             }
        }
    }

    /**
     * With no selected states, the collection comes from the "default_enabled" file and the
     * listener is asked to push the state selection screen. Otherwise the selected states' regions
     * are merged. The collection can be null if the files are unreadable, yet it is still reported
     * without error.
     */
    void refreshOverDiskWorker(Object someobj) {
        HuntCatalog hc = HuntCatalog.getInstance();
        Vector selectedStates = hc.getSelectedStates();
        if (null == selectedStates || selectedStates.size() == 0) {
            HuntRegionCollection collection = getHuntRegionCollectionForDefaultEnabledLayers();
            issueCallBack(collection, false,  "", PUSH_STATES_TO_SELECT_AND_ENABLE_DEFAULT_LAYERS);
        } else {
            HuntRegionCollection collection = getHuntRegionCollectionForSelectedStates();
            issueCallBack(collection, false, "", SUGGESTED_LAYERS_OPERATION_UNKNOWN);
        }
    }

    void refreshOverDisk() {
        showNonCancellableDialog("Loading Hunt Layers.",
                "Please wait while we load the list of available layers from disk...");

        Thread thr = new Thread(new Runnable() {
            public void run() {
                refreshOverDiskWorker(null);
            }
        });
        thr.start();
    }

    /**
     * The network is used only when the states file is missing; an existing file is trusted and
     * read from disk.
     */
    void refreshOverNetworkOrDisk() {
        //See if the states file exists
        HuntCatalog hc = HuntCatalog.getInstance();
        String stateFileUrl = hc.getStatesFileUrl();
        boolean fexist = FileUtil.exists(stateFileUrl);

        if (!fexist) {
            refreshCatalog();
        } else {
            refreshOverDisk();
        }
    }

    void loadAvailableStatesFromFile() {
        showNonCancellableDialog("Loading supported states.",
                "Please wait while we load the list of supported states...");

        Thread thr = new Thread(new Runnable() {
            public void run() {
                loadAvailableStatesFromFileWorker(null);
            }
        });
        thr.start();
    }

    void loadAvailableStatesFromFileWorker(Object someobj) {
        HuntCatalog hc = HuntCatalog.getInstance();
        String stateFileUrl = hc.getStatesFileUrl();
        Pair pair = KeyValueFileParser.parseKeyValueFile(stateFileUrl);
        // A broken states file is deleted so that the next refresh downloads it again. The
        // parser's message is appended straight after the fixed text.
        if (null != pair.first) {
            try {
                FileUtil.deleteIOneFile(stateFileUrl);
            } catch (Exception ex) {
            }
             String errMsg = (String)pair.first;
             issueCallBack(null, true, 
                     "You must refresh hunt layers before you can filter state specific layers." +
                      errMsg, SUGGESTED_LAYERS_OPERATION_UNKNOWN);
         } else {
            issueCallBack(pair.second, false,  "", SUGGESTED_LAYERS_OPERATION_UNKNOWN);
         }
    }

    void saveSubscribedStates() {

        showNonCancellableDialog("Saving selected states.",
                "Please wait while we save the list of selected states...");

        Thread thr = new Thread(new Runnable() {
            public void run() {
                saveSubscribedStatesToFileWorker(null);
            }
        });
        thr.start();
    }

    void saveSubscribedStatesToFileWorker(Object someobj) {
        try {
            // The list is passed to the subscription database unchanged; a false return is
            // reported as an error with a fixed message.
            Vector subscribedStatesList = (Vector)_operArgs;
            SubscrDb subscrdb = SubscrDb.getInstance();
            boolean saved = subscrdb.saveSubscribedStates(subscribedStatesList);
            issueCallBack(null, !saved, saved ? "" : "Error saving selected states to disk.", SUGGESTED_LAYERS_OPERATION_UNKNOWN);

        } catch (Exception ex) {
            issueCallBack(null, true,
                "Error saving selected states to disk." +
                ex.toString(), SUGGESTED_LAYERS_OPERATION_UNKNOWN);
        }
    }
    
    void saveSelectedStatesToFile() {

        showNonCancellableDialog("Saving selected states.",
            "Please wait while we save the list of supported states...");

        Thread thr = new Thread(new Runnable() {
            public void run() {
                saveSelectedStatesToFileWorker(null);
            }
        });
        thr.start();
    }

    /**
     * Returns the strings of first that are not in second, keeping their order and any duplicates.
     * For example, [A, B, C] minus [B] gives [A, C]. A null second counts as empty, but first must
     * be non-null. Each element is compared against all of second, so the cost is first size times
     * second size.
     */
    static Vector NSStringArrayDiff(Vector first, Vector second) {
        Vector retval = new Vector();
        int fcnt, scnt, fi, si;

        if (null == second) {
           second = new Vector();
        }

        fcnt = first.size();
        for (fi = 0; fi < fcnt; fi++) {
            String fobj = (String)first.elementAt(fi);
            boolean addthis = true;
            scnt = second.size();
            for (si = 0; si < scnt; si++) {
                String sobj = (String)second.elementAt(si);
                if (fobj.equals(sobj)) {
                    addthis = false;
                    break;
                }
            }
            if (addthis) {
                retval.addElement(fobj);
            }
        }
        return retval;
    }

    /**
     * Walks regions, then user layers, then actual layers of one state's file. It marks each
     * enabled actual layer as on in the preferences under its region id. Preferences are saved
     * only when at least one update reported a change. It returns false when the state's file
     * can't be read or parsed.
     */
    static boolean saveDefaultEnabledLayersForOneStateToUserPrefs(String stateKey) {
        Log.d("mbgl", "Saving default enabled layers for state:" + stateKey);
        boolean somethingAddedToPrefs = false;

        UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
        HuntRegionCollection huntRegionCollection = getHuntRegionCollectionForOneState(stateKey);
        if (null == huntRegionCollection) return false;
        Vector huntRegionsV = huntRegionCollection.getHuntRegionsV();
        int i;
        int numregions = huntRegionsV.size();
        for (i = 0; i < numregions; i++) {
            HuntRegion huntRegion = (HuntRegion)huntRegionsV.elementAt(i);
            String regionid = huntRegion.getRegionid();
            Vector userLayersV = huntRegion.getUserLayersV(); 
            int numUserLayers = userLayersV.size();
            for (int j = 0; j < numUserLayers; j++) {
                UserLayer userLayer = (UserLayer)userLayersV.elementAt(j);
                Vector actualLayersV = userLayer.getActualLayersV();
                int numActualLayers = actualLayersV.size();
                for (int k = 0; k < numActualLayers; k++) {
                    ActualLayer actualLayer = (ActualLayer)actualLayersV.elementAt(k);
                    if (actualLayer.getEnabled()) {
                        boolean updated = userLayerPrefs.updateObjectType(actualLayer.getLayerid(), regionid, true);
                        if (updated) {
                           somethingAddedToPrefs = true;
                        }
                    }
                }
            }
        }
        if (somethingAddedToPrefs) {
            userLayerPrefs.savePreferences();
        }
        return somethingAddedToPrefs;
    }

    private static boolean saveDefaultEnabledLayersForStates(Vector array) {
        boolean somethingSaved = false;
        int i, fcnt;
        i = 0;
        fcnt = array.size();
        // Every state is processed even after one reports a change, and each state saves the
        // preferences itself.
        for (i = 0; i < fcnt; i++) {
            String stateKey = (String) array.elementAt(i);
            boolean updated = saveDefaultEnabledLayersForOneStateToUserPrefs(stateKey);
            if (updated) {
                somethingSaved = true;
            }
        }
        return somethingSaved;
    }

    /**
     * Order matters here. The diff must be taken against the current selection before
     * saveSelectedStatesToDisk replaces the cached list, or no state would count as new. If
     * nothing was selected before, the current selection is null and every state in the new list
     * gets its defaults.
     */
    void saveSelectedStatesToFileWorker(Object someobj) {
        try {
            HuntCatalog hc = HuntCatalog.getInstance();

            Vector currSelection = hc.getSelectedStates();

            //Step 1:Copy default layers for newly added states to user layer pref
            Vector newStatesList = NSStringArrayDiff(_operArgs, currSelection);
            boolean newLayersAdded = saveDefaultEnabledLayersForStates(newStatesList);

            //Step 2: Save the list of selected states to disk
            hc.saveSelectedStatesToDisk(_operArgs);

            //Step 3: Load layer user prefs.
            UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
            
            //Step 4: Ask layer prefs to keep only the selected layers regions 
            //so that we don't use too much memory while fetching and displaying layers
            boolean stateChanged = userLayerPrefs.keepLayersInTheseRegionsOnly(_operArgs);

            int suggestedOperation = SUGGESTED_LAYERS_OPERATION_UNKNOWN;

            //Step 5: If there is a reason for the layers to be reloaded
            //recommend so!
            if (stateChanged || newLayersAdded) {
                // A restart is suggested when defaults were added or regions were pruned. Only
                // then are the pruned preferences saved.
                suggestedOperation = RESTART_MAP_FOR_REGION_UPDATE;

                //Persist the changes to disk
                userLayerPrefs.savePreferences();
            }

            //Step 6:Issue callback with the recommended path!
            issueCallBack(null, false,  "", suggestedOperation);
        } catch (Exception ex) {
            issueCallBack(null, true,
                "Error saving selected states to disk." +
                ex.toString(), SUGGESTED_LAYERS_OPERATION_UNKNOWN);
        }
    }

    /**
     * A single URL is queued with null user data; setUrlText receives the result on the getter's
     * thread.
     */
    void refreshStatesToSubscribeOverNetwork() {
        showNonCancellableDialog("Loading from network.",
                "Please wait while we refresh the list of available states to choose from...");
        RestUrls rurls = RestUrls.getInstance();
        String url = rurls.getStatesAvailabletoSubscribeHttpUrl();
        _ahug = new AsynchronousHttpUrlGetter(this);
        _ahug.addUrl(null, url);

        Thread thr = new Thread(_ahug);
        thr.start();
    }

    public void setUrlText(Object userData, String url, String text, boolean errFlag,
            String errMsg) {
        if (errFlag) {
            issueCallBack(null, true,
                    "An error occurred when trying to refresh available states to select." + errMsg,
                    SUGGESTED_LAYERS_OPERATION_UNKNOWN);
        } else {
             //Attempt to parse the text. If it fails, we couldn't fetch
             //an up-to-date list of available states
             Pair pair = KeyValueFileParser.parseKeyValueString(text);
             if (null != pair.first) {
                 String errorMessage = (String)pair.first;
                 issueCallBack(null, true, 
                         "An error occurred when trying to refresh available states to select." +
                         errorMessage, SUGGESTED_LAYERS_OPERATION_UNKNOWN);
             } else {
                 issueCallBack(pair.second, false,  "", SUGGESTED_LAYERS_OPERATION_UNKNOWN);
             }
        }
    }

    /**
     * Nothing is needed here because setUrlText has already issued the callback for the only URL.
     */
    public void allUrlsFetched() {
        // Do nothing
    }

    public void unforeSeenException(String err) {
        issueCallBack(null, true,
                "Error while fetching the list of available states to choose from." + err,
                SUGGESTED_LAYERS_OPERATION_UNKNOWN);
    }

    /**
     * Reads the state's "<key>_hunt_layers.txt" file and parses it line by line. A read that
     * returns null, or any exception, is logged under "mbgl" and gives null.
     */
    private static HuntRegionCollection getHuntRegionCollectionForOneState(String stateKey) {
        HuntCatalog hc = HuntCatalog.getInstance();
        String fileUrl = hc.getStateHuntLayersFileUrl(stateKey);
        try {
            String str = FileUtil.readStringFromFile(fileUrl);
            if (null != str) {
                return ParseHuntLayers.parseLineByLineStringToHuntLayers(str);
            } else {
               Log.d("mbgl", "Unable to read huntlayers for state:" + fileUrl);
            }
        } catch (Exception e) {
            Log.d("mbgl", "Error parsing huntlayers for state for state:" + fileUrl);
       }
       return null;
    }

    /**
     * Go through the selected states in the hunt catalog and merge
     * the hunt regions of each of them.
     * @return Hunt Region collection corresponding to selected states
     */
    private static HuntRegionCollection getHuntRegionCollectionForSelectedStates() {
        HuntRegionCollection retval = null;
        HuntCatalog hc = HuntCatalog.getInstance();
        Vector selectedStates = hc.getSelectedStates();
        if (null != selectedStates && selectedStates.size() > 0) {
            int i;
            int numStates = selectedStates.size();
            for (i = 0; i < numStates; i++) {
                String stateKey = (String)selectedStates.elementAt(i);
                HuntRegionCollection forOneState = getHuntRegionCollectionForOneState(stateKey);
                // The first non-null state collection becomes the result, because a null result is
                // simply replaced by the next state. Regions of later states are appended into
                // that collection's own vector. For example, states A with 3 regions and B with 2
                // give A's collection holding 5 regions. The result is null if no state is
                // selected or none could be read.
                if (null == retval) {
                    retval = forOneState;
                } else if (null != forOneState) {
                    Vector huntRegionsV = forOneState.getHuntRegionsV();
                    int j;
                    int numregions = huntRegionsV.size();
                    for (j = 0; j < numregions; j++) {
                        HuntRegion huntRegion = (HuntRegion)huntRegionsV.elementAt(j);
                        retval.getHuntRegionsV().addElement(huntRegion);
                    }
                }
            }
        }
        return retval;
    }

    private static HuntRegionCollection getHuntRegionCollectionForDefaultEnabledLayers() {
        return getHuntRegionCollectionForOneState("default_enabled");
    }

    /**
     * A request code not listed here starts nothing, so no dialog is shown and no callback is
     * issued.
     */
    void execute() {
        switch(_requestedOper) {
            case LOAD_LAYERS_OVER_NETWORK_OR_DISK:
                refreshOverNetworkOrDisk();
                break;
            case LOAD_LAYERS_OVER_NETWORK:
                refreshCatalog();
                break;

            case SAVE_SELECTED_STATES_TO_FILE:
                saveSelectedStatesToFile();
                break;

            case LOAD_AVAILABLE_STATES_FROM_FILE:
                loadAvailableStatesFromFile();
                break;

            case LOAD_STATES_TO_SUBSCRIBE_OVER_NETWORK:
                refreshStatesToSubscribeOverNetwork();
                break;

            case SAVE_SUBSCRIBED_STATES_TO_DISK:
                saveSubscribedStates();
                break;
        }
    }
}
