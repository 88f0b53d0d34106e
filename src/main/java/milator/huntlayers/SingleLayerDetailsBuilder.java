/*
 * Builds and drives a details screen for one layer. The constructor inflates the layout, attaches
 * a list adapter and wires the save and cancel buttons once. populateUnCached then refreshes the
 * list and the save button's label for a given layer. The save button's meaning is chosen by
 * setButtonType from the layer's enabled flag and zoom, and saveAction acts on that choice, so
 * populateUnCached must set _buttonType and _actualLayer before either button is pressed. Both
 * buttons remove the dialog from the hosting activity; saving then reports through the listener
 * whether and where to move the map.
 */
package milator.huntlayers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class SingleLayerDetailsBuilder {
    private static final int ENABLE_AND_SAVE = 0;
    private static final int VIEW_ON_MAP = 1;
    private static final int DISABLE_AND_SAVE = 2;
    /**
     * The starting mode until populateUnCached calls setButtonType; getButtonName returns an empty
     * label for it.
     */
    private static final int BUTTON_TYPE_NONE = -1;

    private View _view;
    private SingleLayerDetailsAdapter _adapter;
    private ListView _listView;
    private Button _saveButton;
    private Button _cancelButton;
    private ActualLayer _actualLayer;
    private int _buttonType = BUTTON_TYPE_NONE;
    private SingleLayerDetailsControllerListener _listener;
    private TrackListScreenNavigator _trackNavigator;

    SingleLayerDetailsBuilder(SingleLayerDetailsControllerListener listener,
        TrackListScreenNavigator trackNavigator)
    {
        _listener = listener;
        _trackNavigator = trackNavigator;



        // The navigator's context is used here to inflate views, and popThisScreen also uses it as
        // the activity that owns the dialog.
        Context context = _trackNavigator.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so whoever shows the screen through getView attaches it.
        _view = inflater.inflate(R.layout.single_layer_details_screen, null);

        // The adapter stays empty until populateUnCached calls refreshList.
        _adapter = new SingleLayerDetailsAdapter(context);
        _listView = (ListView)_view.findViewById(R.id.firstlist);
        _listView.setAdapter(_adapter);

        _saveButton = (Button)_view.findViewById(R.id.save);
        _cancelButton = (Button)_view.findViewById(R.id.cancel);

        //Add the action for the buttons here...
        _saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                saveAction();
            }
        });

        _cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                cancelAction();
            }
        });
    }

    /**
     * Called each time the screen is shown for a layer; userLayer is used only by the adapter, as
     * a fallback source for the description.
     */
    void populateUnCached(UserLayer userLayer, ActualLayer actualLayer)
    {
        //The buttons are set up once in the constructor; only their
        //label and the list contents are refreshed here.
        _actualLayer = actualLayer;

        //Make sure to call this function first...
        setButtonType();

        _saveButton.setText(getButtonName());


        _adapter.refreshList(userLayer, actualLayer);

    }

    View getView()
    {
        return _view;
    }

    /**
     * Closes the screen by removing the activity's custom view dialog; the navigator's context
     * must be a TrackNavigatorActivity or the cast throws.
     */
    private void popThisScreen()
    {
        TrackNavigatorActivity tnAct = (TrackNavigatorActivity)(_trackNavigator.getContext());
        //12 is the id of the single layer details dialog.
        tnAct.removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG);
    }

    /**
     * Cancelling leaves the layer untouched and never calls the listener.
     */
    private void cancelAction()
    {
        popThisScreen();
     }


    /**
     * Picks the save button mode. A disabled layer gets ENABLE_AND_SAVE. An enabled layer with a
     * zoom of 0 or more gets VIEW_ON_MAP, and one with a negative zoom gets DISABLE_AND_SAVE, so
     * an enabled layer without a zoom can only be switched off here.
     */
    void setButtonType()
    {
        boolean enabled = _actualLayer.getEnabled();
        if (enabled == true)
        {   //Only offer to view the layer on the map if it has a zoom level.
            int newzoom = _actualLayer.getZoom();
            if (newzoom >= 0)
                _buttonType = VIEW_ON_MAP;
            else
                _buttonType = DISABLE_AND_SAVE;
        }
        else
        {
            _buttonType = ENABLE_AND_SAVE;
        }
    }

    //setButtonType() needs to be called before calling this function.
    String getButtonName()
    {

        // Any mode other than the three known ones, such as BUTTON_TYPE_NONE, yields an empty
        // label.
        String bname = "";
        switch (_buttonType)
        {
            case ENABLE_AND_SAVE:
                bname = "Enable & Save";
                break;
            case DISABLE_AND_SAVE:
                bname = "Disable & Save";
                break;
            case VIEW_ON_MAP:
                bname = "View On Map";
                break;
        }
        return bname;
    }

    /**
     * Applies the chosen mode, closes the screen, then tells the listener; VIEW_ON_MAP leaves the
     * enabled flag as it is. Example: a disabled layer with zoom 12 is enabled, and the listener
     * gets true with the layer's longitude, latitude and 12. With zoom -1 the layer is still
     * enabled, but the listener gets false, 0.0, 0.0 and -1.
     */
    void saveAction()
    {
        boolean repositionMap = true;
        if (_buttonType == ENABLE_AND_SAVE)
        {
            _actualLayer.setEnabled(true);
        }
        else if (_buttonType == DISABLE_AND_SAVE)
        {
            //There is no need to reposition the map..
            _actualLayer.setEnabled(false);
            repositionMap = false;
        }

        // These defaults are what the listener receives whenever the map is not moved.
        int saveZoom = -1;
        float saveLongitude = 0.0F;
        float saveLatitude = 0.0F;

        if (repositionMap == true)
        {
            // Moving the map also needs a zoom of 0 or more, so a negative zoom cancels the move
            // even after the layer has been enabled.
            repositionMap = false;
            int newzoom = _actualLayer.getZoom();
            if (newzoom >= 0)
            {   //We have a non empty zoom...
                repositionMap = true;
                saveZoom = _actualLayer.getZoom();
                saveLongitude = _actualLayer.getLongitude();
                saveLatitude = _actualLayer.getLatitude();
            }
        }

        // The dialog is removed before the listener runs, so the listener acts with this screen
        // already gone.
        popThisScreen();

        //Now notify through the listener...
        if (_listener != null)
            _listener.saveAndMoveMapTo(repositionMap, saveLongitude, saveLatitude, saveZoom);
    }




    /**
     * Receives the outcome of a save; zoom is -1 and both coordinates are 0.0 whenever
     * repositionMap is false.
     */
    interface SingleLayerDetailsControllerListener
    {
        public void saveAndMoveMapTo(boolean repositionMap, float longitude, float latitude, int zoom);
    }




    /**
     * Backs the list with header rows, each followed by value rows, all built by refreshList;
     * headers use a separate view type and cannot be clicked.
     */
    private static class SingleLayerDetailsAdapter extends BaseAdapter
    {
        /**
         * Holds RowElement entries in display order; a list position is an index into this vector.
         */
        private Vector _array = new Vector();
        private LayoutInflater mInflater;


        private static final int ITEM_VIEW_TYPE_NAME = 0;
        private static final int ITEM_VIEW_TYPE_SEPARATOR = 1;
        private static final int ITEM_VIEW_TYPE_COUNT = 2;


        static class RowElement {
            public String name = null;
            public boolean isHeader = false;

            RowElement(String n, boolean ish)
            {
                name = n;
                isHeader = ish;
            }
        }

        SingleLayerDetailsAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * Rebuilds every row from scratch in a fixed order: the Name, Description, Enable Status
         * and Attributes headers, each followed by one or more value rows.
         */
        void refreshList(UserLayer userLayer, ActualLayer actualLayer)
        {
            _array.removeAllElements();

            _array.addElement(new RowElement("Name", true));
            String name = actualLayer.getName();
            _array.addElement(new RowElement(name, false));

            _array.addElement(new RowElement("Description", true));
            String actualLayerDescription = actualLayer.getActualLayerDescription();
            // The description falls back in order from the actual layer's own description to the
            // user layer's, then to the actual layer's name, skipping null or empty strings.
            String layerDescription;
            if ((actualLayerDescription != null) && (!actualLayerDescription.equals("")))
            {
                layerDescription = actualLayerDescription;
            }
            else
            {
                String userlayerDescription = userLayer.getLayerDescription();
                if ((userlayerDescription != null) && (!(userlayerDescription.equals(""))))
                    layerDescription = userlayerDescription;
                else
                    layerDescription = actualLayer.getName();
            }

            _array.addElement(new RowElement(layerDescription, false));

            _array.addElement(new RowElement("Enable Status", true));
            // For an enabled layer this gives "Enable Status:  On", with two spaces after the
            // colon.
            String enableStatus = "Enable Status" + ":  " + ((actualLayer.getEnabled()) ? "On" : "Off");
            _array.addElement(new RowElement(enableStatus, false));


            _array.addElement(new RowElement("Attributes", true));

            String layerid = actualLayer.getLayerid();
            // Parcel layers show a fixed set of six attribute rows; other layers list the tags
            // stored in preferences for their layer id.
            if (layerid.equals("PARCEL"))
            {
                _array.addElement(new RowElement("Parcelid", false));
                _array.addElement(new RowElement("Owner", false));
                _array.addElement(new RowElement("Owner Addr", false));
                _array.addElement(new RowElement("Site Addr", false));
                _array.addElement(new RowElement("GIS Acre", false));
                _array.addElement(new RowElement("Total Value", false));
            }
            else
            {
                UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
                Vector tagarray = userLayerPrefs.getTagsForObjectType(layerid);
                int tagcnt = 0;
                if (tagarray != null)
                    tagcnt = tagarray.size();

                // A null or empty tag vector gives a single "None" row.
                if (tagcnt == 0)
                {
                    _array.addElement(new RowElement("None", false));
                }
                else
                {
                    for (int i = 0; i < tagcnt; i++)
                    {
                        Pair pair = (Pair) tagarray.elementAt(i);
                        // Each tag is a Pair whose first element is shown as the attribute name.
                        String displayName = (String)(pair.first);
                        _array.addElement(new RowElement(displayName, false));
                    }
                }
            }

            // Makes the ListView redraw with the rebuilt rows.
            notifyDataSetChanged();
        }

        public int getCount() {
            return _array.size();
        }

        /**
         * An out-of-range position returns null instead of throwing.
         */
        public Object getItem(int position) {
            if ((position >= 0) && (position < _array.size()))
                return _array.elementAt(position);
            else
                return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types let the ListView recycle header rows and value rows separately, so a
         * convertView passed to getView comes from the layout of the same type.
         */
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        public int getItemViewType(int position) {
            RowElement elem = (RowElement)getItem(position);
            // A missing element is treated as a header, so it is drawn with the header layout and
            // cannot be clicked.
            return (elem != null && elem.isHeader == false) ? ITEM_VIEW_TYPE_NAME : ITEM_VIEW_TYPE_SEPARATOR;
        }

        public boolean isEnabled(int position) {
            return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            int type = getItemViewType(position);

            View view;

            if (convertView == null)
            {
                // Headers use the section_header layout, and value rows use the platform's
                // one-line list item.
                view = mInflater.inflate((type == ITEM_VIEW_TYPE_SEPARATOR ? R.layout.section_header : android.R.layout.simple_list_item_1), parent, false);
            }
            else
            {
                view = convertView;
            }
            // The cast below needs a TextView at the root of both layouts; a missing element is
            // shown as an empty string.
            String text = "";
            RowElement elem = (RowElement)getItem(position);
            if ( elem != null )
            {
                text = elem.name;
            }
            ((TextView) view).setText(text);
            return view;
        }
    }

}
