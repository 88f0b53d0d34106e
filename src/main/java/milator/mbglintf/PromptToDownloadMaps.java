/*
 * Decides which first-run prompt, if any, to show. If no hunt states are selected, a centred toast
 * explains the next step and, after a fixed delay, the layers screen is opened; otherwise, if no
 * maps are downloaded, a yes/no dialog asks whether to download. Yes starts a grid download on the
 * map layout and No shows an info dialog. execute reports whether any prompt was shown, and the
 * static shouldRunDownloadPrompter checks the same two conditions without showing anything. The
 * dialog path casts the navigator's context to ActivityWithBuiltInDialogs, so it has to be that
 * activity.
 */
package milator.mbglintf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Vector;

import milator.huntlayers.HuntCatalog;
import milator.storage.MapDb;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class PromptToDownloadMaps {
    private TrackListScreenNavigator _trackNavigator;
    private static final String HUNT_LAYERS_QUESTION_TITLE = "Select Hunt Layers";
    private static final String HUNT_LAYERS_QUESTION_MESSAGE = "Please select hunt layers (Public lands, Parcels, Restricted areas etc.) for your specific region next...";
    /**
     * Delay before opening the layers screen, counted from when the toast is shown; it is separate
     * from the toast's own LENGTH_LONG time.
     */
    private static final int TOAST_DURATION = 3500; //ms

    PromptToDownloadMaps(TrackListScreenNavigator trackNavigator) {
        _trackNavigator = trackNavigator;
    }

    /**
     * At most one prompt is shown per call: with no states, the toast is shown and true returned
     * without checking maps; with states and, say, 2 downloaded maps, false; with states and 0
     * maps, the download dialog is shown and true returned.
     */
    boolean execute() {
        boolean retval = promptToSelectHuntLayers(); //returns true if the user was prompted
        
        if (!retval) {
            //hunt layers are already selected, check if there are no downloaded maps and ask about those.
            retval = this.promptToDownloadIfNecessary();
        }
        
        return retval;
    }

    /**
     * Returns false only when at least one state is selected and at least one map is downloaded; a
     * null or empty state list, or zero maps, gives true.
     */
    static boolean shouldRunDownloadPrompter() {
        boolean retval;

        HuntCatalog hc = HuntCatalog.getInstance();
        Vector selectedStates = hc.getSelectedStates();
        if (selectedStates == null ||
            selectedStates.size() == 0) {
            retval = true;  //user hasn't selected any hunt states, so should run the layers prompter
        } else {
            MapDb mapDb = MapDb.getInstance();
            int count = mapDb.numDownloadedMaps();
    
            if (count > 0) {
                //there are downloaded maps, so this isn't the first use
                retval = false;
            } else {
                //no downloaded maps, so treat as first use
                retval = true;
            }
        }
        
        return retval;
    }

    boolean promptToSelectHuntLayers() {
        boolean retval;

        HuntCatalog hc = HuntCatalog.getInstance();
        Vector selectedStates = hc.getSelectedStates();
        // A null state list and an empty one are treated alike, as nothing selected.
        if (selectedStates != null && selectedStates.size() > 0) {
            retval = false;
        } else {
            //no hunt states, pop a toast to inform the user to select hunt layers
            promptToSelectHuntLayersUsingToast();
            retval = true;
        }
        
        return retval;
    }

    void promptToSelectHuntLayersUsingToast() {
        Context context = _trackNavigator.getContext();
        
        // The title and message share one toast, split by a line break.
        String toastText = HUNT_LAYERS_QUESTION_TITLE + "\n" + HUNT_LAYERS_QUESTION_MESSAGE;
        
        Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0); //x, y offset from the center gravity
        toast.show();
        
        // after TOAST_DURATION, take the user to the layers screen
        Handler handler = new Handler();
        Runnable task = new Runnable() {
            public void run() {
                actionPostToast();
            }
        };
        // The layers screen opens once after 3500 ms, whether or not the toast is still on screen.
        handler.postDelayed(task, TOAST_DURATION);
    }

    void actionPostToast() {
        //Take the user to the layers screen
        _trackNavigator.layersButtonTappedAction();
    }

    private boolean promptToDownloadIfNecessary() {
        boolean retval;
        MapDb mapDb = MapDb.getInstance();
        int count = mapDb.numDownloadedMaps();

        if (count > 0) {
            //there are downloaded maps, so this isn't the first use
            retval = false;
        } else {
            //no downloaded maps, so treat as first use
            ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_trackNavigator.getContext();
            
            String title, message, okString, cancelString;
            title = ViewUtil.getString(activity, R.string.ask_download_maps_title);
            message = ViewUtil.getString(activity, R.string.ask_download_maps_message);
            okString = ViewUtil.getString(activity, R.string.yes);
            cancelString = ViewUtil.getString(activity, R.string.no);
            
            // The two listener fields handle the dialog's yes and no buttons.
            activity.prepareCustomAskDialog(title, message, okString, cancelString,
                    _clickedYesForDownload, _clickedNoForDownload);
            // True is returned as soon as the dialog is shown; the user's answer arrives later
            // through the listeners.
            activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
            retval = true;
        }
        
        return retval;
    }
    
    /**
     * Created once per instance with the object, so every dialog prepared by this instance shares
     * the same listener objects.
     */
    private android.content.DialogInterface.OnClickListener _clickedYesForDownload = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
            ClickedYesForDownload();
        }
    };
    
    private void ClickedYesForDownload() {
        ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)_trackNavigator.getContext();
        // Any exception while removing the dialog is swallowed, so the grid download still starts.
        try {
            context.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
        } catch (Exception e) {
        }
        
        MapViewLayout mlv = _trackNavigator.getContainerMapView();
        mlv.downloadUsingGrid();
    }
    private android.content.DialogInterface.OnClickListener _clickedNoForDownload = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
            ClickedNoForDownload();
        }
    };

    private void ClickedNoForDownload() {
        ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)_trackNavigator.getContext();
        try {
            // As in the yes path, a failed removal is ignored so the help message is still shown.
            context.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
        } catch (Exception e) {
        }
        
        giveDownloadHelpMessage();
    }
    
    private void giveDownloadHelpMessage() {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_trackNavigator.getContext();
        
        String title, message;
        title = ViewUtil.getString(activity, R.string.download_cancelled_title);
        message = ViewUtil.getString(activity, R.string.download_cancelled_message);
        
        // The info dialog is prepared with a null third argument and shown under the separate
        // INFO_DIALOG id.
        activity.prepareInfoDialog(title, message, null);
        activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }
}
