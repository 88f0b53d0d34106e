/*
 * Builds a screen that lists states as checkboxes and works in two modes: picking states to filter
 * hunt layers, or picking states to subscribe to. populateUnCached sets the mode and listener,
 * attaches a fresh adapter and starts a LoadHuntLayersUtil load. Each LoadHuntLayersUtil result
 * comes back through huntLayersOperationResult, matched on the operation code it was started with:
 * 3 or 4 for loading, 2 or 5 for saving. Checkbox clicks write into the adapter's row objects, and
 * getSelectedItems reads the checked keys back when saving. Save and cancel both pop the screen
 * through the navigator's activity and then report to the listener.
 */
package milator.huntlayers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.subscriptions.SubscrDb;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

/**
 * Implements the load listener so that every LoadHuntLayersUtil operation started here reports its
 * result back to this object.
 */
public class SelectStatesFromListBuilder implements LoadHuntLayersUtil.LoadHuntLayersUtilListener {
    private View _view;

    private TextView _helpMessageTextView;
    private Button _refreshButton;
    private ListView _listView;

    private Button _saveButton;
    private Button _cancelButton;

    private TrackListScreenNavigator _trackNavigator;

    private LoadHuntLayersUtil _loadHuntLayers;
    private StateLayersAdapter _stateLayersAdapter;

    private ItemsSelectedFromListListener _listener;
    private String _screenTitle;
    private String _message;
    /**
     * Holds one of the two mode constants below. It chooses the load and save operation codes,
     * whether the refresh button shows, and where the adapter reads pre-selected states; any other
     * value makes loadData and saveAction do nothing.
     */
    private int _mode;

    static final int SelectStatesForConfiguringLayersMode = 0;
    static final int SelectStatesForSubscription = 1;

    public interface ItemsSelectedFromListListener {
        void listOfSelectedItems(Vector ivec, boolean restartMapForLayer);
        void selectStateActionCancelled();
    }

    /**
     * The view is built at once with the default configure-layers mode; the listener stays null
     * until populateUnCached supplies one.
     */
    public SelectStatesFromListBuilder(TrackListScreenNavigator trackNavigator)
    {
        _trackNavigator = trackNavigator;
        _listener = null;
        _screenTitle = "";
        _message = "";
        _mode = SelectStatesForConfiguringLayersMode;
        // Must run after _trackNavigator is set, because buildView takes its context from it.
        buildView();
    }

    private void buildView()
    {
        Context context = _trackNavigator.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _view = inflater.inflate(R.layout.select_states_screen, null);

        _helpMessageTextView = (TextView) _view.findViewById(R.id.help_message_text);
        _refreshButton = (Button) _view.findViewById(R.id.refresh);

        _listView = (ListView) _view.findViewById(R.id.firstlist);
        // No adapter is attached until populateUnCached runs, and saving and result handling read
        // _stateLayersAdapter, so populateUnCached must come before any button is used.
        _listView.setAdapter(null);

        _saveButton = (Button) _view.findViewById(R.id.save);
        _cancelButton = (Button) _view.findViewById(R.id.cancel);

        _refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAction();
            }
        });

        _saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        });

        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });

    }

    public View getView()
    {
        return _view;
    }

    /**
     * The refresh button is hidden in configure-layers mode and shown in subscription mode.
     */
    void showRefreshButtonIfNecessary()
    {
        if (_mode == SelectStatesForConfiguringLayersMode)
            _refreshButton.setVisibility(View.GONE);
        else
            _refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each call replaces the adapter, so earlier rows and checkbox changes are dropped; the rows
     * only appear once the load started at the end returns.
     */
    public void populateUnCached(int mode,
                                 ItemsSelectedFromListListener listener,
                                 String helpMessage)
    {
        _mode = mode;
        _listener = listener;

        Context context = _trackNavigator.getContext();

        String s = (helpMessage == null) ? "" : helpMessage;
        _helpMessageTextView.setText(s);

        _stateLayersAdapter = new StateLayersAdapter(context, _mode);
        _listView.setAdapter(_stateLayersAdapter);

        showRefreshButtonIfNecessary();

        // Runs after the new adapter is attached, because the load result is written into
        // _stateLayersAdapter.
        loadData();
    }

    void loadData()
    {
        // The navigator's context must be an ActivityWithBuiltInDialogs, or this cast throws.
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();

        if (_mode == SelectStatesForConfiguringLayersMode) {
            // Operation 3 loads the list in configure-layers mode and 4 loads it in subscription
            // mode; huntLayersOperationResult matches on the same codes. No item vector is passed
            // for a load.
            _loadHuntLayers = new LoadHuntLayersUtil(this, 3, null, activity);
            _loadHuntLayers.execute();
        } else if (_mode == SelectStatesForSubscription) {
            _loadHuntLayers = new LoadHuntLayersUtil(this, 4, null, activity);
            _loadHuntLayers.execute();
        }
    }

    /**
     * Dispatches on requestedOper. For example, a configure-layers save (operation 2) that
     * succeeds with suggestedOperation 2 gives the listener restartMapForLayer true and then
     * closes the screen.
     */
    public void huntLayersOperationResult(Object results, boolean errFlag, String errMsg,
                                          int suggestedOperation, int requestedOper) {
        if (requestedOper == 3) {
            if (!errFlag) {
                // A load error in configure-layers mode leaves the current rows unchanged and
                // shows nothing.
                _stateLayersAdapter.refreshLayersWithNewData((Vector)results);
            }
            // nothing to do in case of error. just ignore
        } else if (requestedOper == 4) {
            if (errFlag == false) {
                _stateLayersAdapter.refreshLayersWithNewData((Vector)results);
            } else {
                String title = "Error Refreshing Available States.";
                // errMsg is appended directly after the sentence, with no separator.
                String message = "An error occurred refreshing the list of available states." + errMsg;

                ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) ((ActivityWithBuiltInDialogs) _trackNavigator.getContext());
                activity.prepareInfoDialog(title, message, null);
                activity.showDialog(1);
            }
        } else if (requestedOper == 2) {
            if (!errFlag) {
                if (_listener != null) {
                    Vector ivec = _stateLayersAdapter.getSelectedItems();
                    boolean restartmap  = false;

                    // The restart flag is true only when the save suggests operation 2.
                    if (suggestedOperation == 2)
                        restartmap = true;
                    _listener.listOfSelectedItems(ivec, restartmap);
                }
                // The screen is popped only on success; on error it stays open and the listener is
                // not called.
                popThisScreen();
            }
        } else if (requestedOper == 5) {
            if (!errFlag) {
                // Popped first, as on cancel, so that a screen the listener opens stays on top.
                popThisScreen();
                if (_listener != null) {
                    Vector ivec = _stateLayersAdapter.getSelectedItems();
                    boolean restartmap  = false;
                    // Subscription saves always report restartMapForLayer as false.
                    _listener.listOfSelectedItems(ivec, restartmap);
                }
            }
        }
    }

    private void refreshAction()
    {
        loadData();
    }

    /**
     * An empty selection shows a dialog and starts nothing; otherwise operation 2 runs with the
     * selected state keys.
     */
    void saveActionConfigureLayersMode()
    {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
        Vector ivec = _stateLayersAdapter.getSelectedItems();

        // getSelectedItems never returns null, so size() is safe here.
        if (ivec.size() == 0) {
            String title = "No State Selected";
            String message = "Please select specific states for which to filter layers.";
            activity.prepareInfoDialog(title, message, null);
            activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
        } else {
            _loadHuntLayers = new LoadHuntLayersUtil(this, 2, ivec, activity);
            _loadHuntLayers.execute();
        }
    }

    /**
     * The selection count must equal the allowed count unless the allowance is infinite. For
     * example, with 3 allowed and 2 selected, a dialog reads "Please select 3 states. You have
     * selected 2 states" and the method returns; with 3 selected, operation 5 runs.
     */
    void saveActionSubscribeStatesMode()
    {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) ((ActivityWithBuiltInDialogs) _trackNavigator.getContext());

        SubscrDb subscrdb = SubscrDb.getInstance();
        SubscrDb.NumStatesAllowedResult result = subscrdb.getNumberOfAllowedStates(null);
        int numStatesAllowed = result.numStatesAllowed;
        boolean infiniteAllowed = result.infiniteAllowed;

        Vector ivec = _stateLayersAdapter.getSelectedItems();

        if (infiniteAllowed) {
            // With an infinite allowance, any selection is saved, including an empty one.
            Log.d("mbgl", "Infinite states are allowed. This screen should never have been shown. We will just save whatever you selected.");
        } else {
            int numSelected = ivec.size();

            if (numSelected != numStatesAllowed) {
                // show error dialog
                String title = String.format("Please select %d states", numStatesAllowed);
                String message = String.format("Please select %d states. You have selected %d states", numStatesAllowed, numSelected);
                activity.prepareInfoDialog(title, message, null);
                activity.showDialog(1);
                return;
            }
        }

        // Operation 5 carries the selected keys; its success is handled in the requestedOper 5
        // branch.
        _loadHuntLayers = new LoadHuntLayersUtil(this, 5, ivec, activity);
        _loadHuntLayers.execute();
    }

    private void saveAction()
    {
        if (_mode == SelectStatesForConfiguringLayersMode) {
            saveActionConfigureLayersMode();
        } else if (_mode == SelectStatesForSubscription) {
            saveActionSubscribeStatesMode();
        }
    }

    /**
     * The navigator's context must also be a TrackNavigatorActivity for this cast to work.
     */
    private void popThisScreen()
    {
        TrackNavigatorActivity activity = (TrackNavigatorActivity) _trackNavigator.getContext();
        activity.gotoPreviousView();
    }

    private void cancelAction()
    {
        // The screen is popped before the listener is told, in the same order as the operation 5
        // branch.
        popThisScreen();

        if (_listener != null) {
            _listener.selectStateActionCancelled();
        }
    }

    /**
     * Scans linearly, casting each element to String and comparing it with equals; a null vector
     * gives false.
     */
    private static boolean arrayContainsItem(Vector array, String key)
    {
        if (array != null) {
            int cnt = array.size();
            for (int i=0;i<cnt; ++i) {
                String elem = (String) array.elementAt(i);
                if (elem.equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds one SelectItemInList per state in _array. Each row's selectionStatus is what the
     * checkbox shows and what getSelectedItems reports.
     */
    static class StateLayersAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Vector _array;
        private int _mode;

        class SelectItemInList {
            String key;
            String value;
            boolean selectionStatus;

            public SelectItemInList(String k, String v, boolean status)
            {
                key = k;
                value = v;
                selectionStatus = status;
            }
        }

        StateLayersAdapter(Context context, int mode){
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _mode = mode;
            _array = new Vector();
        }

        /**
         * Expects a Vector of Pair entries, each holding a key String and a display String. A null
         * input is only logged, and the rows stay as they were.
         */
        void refreshLayersWithNewData(Vector stateKeyValArray)
        {
            if (stateKeyValArray == null) {
                // IllegalStateException
                Log.d("mbgl", "null stateKeyValArray. IllegalStateException");
            } else {
                // Old rows are cleared first, so any unsaved checkbox changes are lost on reload.
                _array.removeAllElements();
                Vector selectedStates = null;

                // Rows start checked when their key appears in the stored selection for this mode:
                // HuntCatalog's selected states or SubscrDb's subscribed states.
                if (_mode == SelectStatesForConfiguringLayersMode) {
                    HuntCatalog hc = HuntCatalog.getInstance();
                    selectedStates = hc.getSelectedStates();
                } else if (_mode == SelectStatesForSubscription) {
                    SubscrDb sc = SubscrDb.getInstance();
                    selectedStates = sc.getSubscribedStatesV();
                }

                int cnt = stateKeyValArray.size();
                for (int i=0; i<cnt; ++i) {
                    Pair pair = (Pair) stateKeyValArray.elementAt(i);
                    String key = (String) pair.first;
                    boolean selectionStatus = false;

                    // For example, input (CO, Colorado), (WY, Wyoming) with stored selection [WY]
                    // gives Colorado unchecked and Wyoming checked.
                    if (arrayContainsItem(selectedStates, key)) {
                        selectionStatus = true;
                    }
                    String value = (String) pair.second;
                    SelectItemInList obj = new SelectItemInList(key, value, selectionStatus);
                     _array.addElement(obj);
                }
                // Tells the ListView to rebind its rows to the rebuilt data.
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the keys, not the display values, of the checked rows, in list order.
         */
        Vector getSelectedItems() {
            Vector ivec = new Vector();
            int cnt = _array.size();

            for (int i=0; i<cnt; ++i) {
                SelectItemInList obj = (SelectItemInList) _array.elementAt(i);
                if (obj.selectionStatus) {
                    ivec.addElement(obj.key);
                }
            }
            // This method guarantees that we do not return a null reference.
            return ivec;
        }

        @Override
        public int getCount() {
            return _array.size();
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            if (_array == null || position < 0 || position >= _array.size()) {
                return null;
            } else {
                return _array.elementAt(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the row id, so ids do not follow a state across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckBox cb;
            if(convertView == null) {
                // The root of the state_element layout must be a CheckBox for this cast to
                // succeed.
                cb = (CheckBox) mInflater.inflate( R.layout.state_element, parent, false);
            } else {
                cb = (CheckBox) convertView;
            }

            String label = "";
            boolean enabled = false;
            SelectItemInList rowItem = null;
            if (_array != null) {
                rowItem = (SelectItemInList) _array.elementAt(position);
                if (rowItem != null) {
                    label = rowItem.value;
                    enabled = rowItem.selectionStatus;
                }
            }
            cb.setText(label);
            cb.setChecked(enabled);

            // The tag ties a recycled checkbox to the row it now shows, and the click listener is
            // set again on each bind, so a click updates the right row.
            cb.setTag(rowItem);
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    Object tag = cb.getTag();
                    if (tag != null) {
                        SelectItemInList clickedItem = (SelectItemInList) tag;
                        boolean checked = cb.isChecked();
                        // Writing the state back into the row keeps the choice when the row
                        // scrolls away and is rebound.
                        clickedItem.selectionStatus = checked;
                    }
                }
            });

            return cb;
        }
    }
}
