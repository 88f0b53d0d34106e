/*
 * Builds a scrollable details screen for map features returned by a query, listing each feature's
 * attributes under a header row named after its type. The constructor inflates the layout, fills
 * the list adapter from the high-resolution features first and then the low-resolution ones, and
 * wires the Cancel button and row taps. The adapter flattens every feature into header rows and
 * label/value rows, choosing parcel fields or the per-type tag list kept in UserLayerPreferences.
 * Tapping a row whose value starts with "http" opens it with an ACTION_VIEW intent, and Cancel
 * removes the activity's custom-view dialog.
 */
package milator.huntlayers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.services.commons.geojson.Feature;

import java.util.List;
import java.util.Vector;

import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class ObjectQueryDetailsBuilder
{
    ObjectQueryDetailsBuilder(ActivityWithBuiltInDialogs activity, List<Feature> featuresHiRes, List<Feature> featuresLoRes)
    {
        _activity = activity;
                
        // The activity doubles as the Context used for the inflater and for the adapter's own
        // inflater.
        Context context = activity;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _view = inflater.inflate(R.layout.object_query_details_screen, null);
        ObjectQueryDetailsAdapter adapter = new ObjectQueryDetailsAdapter(context);
        _adapter = adapter;
        ListView listView = (ListView)_view.findViewById(R.id.firstlist);
        listView.setAdapter(_adapter);
        
        Button cancelButton = (Button)_view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    cancelAction();
                }
            });

        // Filling happens here, before the click listener exists, so every hi-res row is listed
        // above every lo-res row.
        adapter.refreshList(featuresHiRes, featuresLoRes);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                public void onItemClick(AdapterView dummyParent, View v, int position, long dummyid)
                {
                    // The listener hands over a generic AdapterView, which is narrowed to ListView
                    // for the click handler.
                    ListView parent = (ListView)dummyParent;
                    ListItemClickBody(parent, v, position, dummyid);
                }
            });
    }
	
	/**
	 * Returns the root inflated once in the constructor, so callers get the same view, already
	 * filled, on every call.
	 */
	View getView()
	{
		return _view;
	}
    
    //////////////////// Object Query details Adapter class //////////

	private static class ObjectQueryDetailsAdapter extends BaseAdapter 
                                             {
        
        /**
         * A flat list entry: for headers content is the type name String, for other rows it is a
         * Pair of label and value Strings; getView and getUrlAtRow cast content on exactly that
         * basis.
         */
        static class RowElement
        { 
            public RowElement(Object n, boolean ish)
            {
                content = n;
                isHeader = ish;
            }
            public Object   content;
            public boolean isHeader;
        }
        
        private static final int ITEM_VIEW_TYPE_CONTENT = 0;
        private static final int ITEM_VIEW_TYPE_SEPARATOR = 1;
        /**
         * Two view types, reported through getViewTypeCount, so ListView recycles headers and
         * content rows separately and a convertView always matches the layout of its row.
         */
        private static final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_SEPARATOR+1;
                                                 
        ObjectQueryDetailsAdapter(Context context)
        {
            super();
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            _array     = new Vector();
        }
        
        /**
         * A null or empty type name adds no header, but the feature's content rows are still added
         * under whatever header came before.
         */
        private void addHeaderRow(String name)
        {
            if ( (name == null) || (name.equals("")) )
                return;
            RowElement rele = new RowElement(name, true);
            _array.add(rele);
        }
        
        /**
         * Only the value is checked: ("Owner", "") adds nothing, while a null label with a value
         * is still listed.
         */
        private void addContentRow(String left, String right)
        {
            if ( (right == null) || (right.equals("")) ) 
                return;
            Pair pair = new Pair(left, right);
            RowElement rele = new RowElement(pair, false);
            _array.add(rele);
        }
        
        private void addFeature(Feature feature)
        {
            // The "type" attribute drives both the header text and whether the parcel fields or
            // the tag list for that type are shown.
            String name = FeatureQueryHelper.featureAttributeAsStringValueEmptyIfNil(feature, "type");
            addHeaderRow(name); // Human friendly name here maybe ?
            
            addContentRow("TYPE",  FeatureQueryHelper.getTypeNameForDisplay(name));
            
            if (name.equals("PARCEL"))
            {
                String parcelid = FeatureQueryHelper.getParcelId(feature);
                String ownerName = FeatureQueryHelper.getParcelOwnerName(feature);
                String ownerAddress = FeatureQueryHelper.getParcelOwnerAddress(feature);
                String siteAddress = FeatureQueryHelper.getParcelSiteAddress(feature);
                String acreValue = FeatureQueryHelper.getParcelAcreValue(feature);
                String totalValue = FeatureQueryHelper.getParcelTotalValue(feature);
            
                addContentRow("Parcelid",  parcelid);
                addContentRow("Owner",     ownerName);
                addContentRow("Owner Addr",   ownerAddress);
                addContentRow("Site Addr", siteAddress);
                addContentRow("GIS Acre",  acreValue);
                addContentRow("Total Value", totalValue);
            }
            else
            {
                UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
                // Each tag is a Pair of display label and attribute column, as registered by
                // ParseHuntLayers from a layer's tag block; with no list, only the header and TYPE
                // rows appear.
                Vector tagarray = userLayerPrefs.getTagsForObjectType(name);
                if (tagarray != null)
                {
                    int tagcnt = tagarray.size();
                    for (int i=0;i<tagcnt;i++)
                    {
                        Pair pair = (Pair)tagarray.elementAt(i);
                        String displayName = (String)pair.first;
                        String attrcol     = (String)pair.second;
                        
                        // Each tag reads one attribute column of the feature, and empty values are
                        // then dropped by addContentRow.
                        String attributeValue = FeatureQueryHelper.featureAttributeAsStringValueEmptyIfNil(feature, attrcol); 
                        addContentRow(displayName, attributeValue);
                    }
                }
            }
        }
        
        private void addFeatures(List<Feature> features)
        {
            for (Feature fitem : features)
            {
                // Null entries are skipped so one missing feature does not stop the rest of the
                // list.
                if (fitem == null)
                    continue;
                addFeature(fitem);                
            }
        }
        
        /**
         * Clears all rows and rebuilds them; either list may be null and is then simply not added.
         */
        void refreshList(List<Feature> featuresHiRes, List<Feature> featuresLoRes)
        {        
            _array.removeAllElements();
            
            if (featuresHiRes != null)
            {
                addFeatures(featuresHiRes);
            }
            if (featuresLoRes != null)
            {
                addFeatures(featuresLoRes);
            }
            // Tells the ListView to query the count and rows again, otherwise it keeps showing the
            // old contents.
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() 
        {
            return _array.size();
        }
        
        @Override
        public Object getItem(int position) 
        {
            // Out-of-range positions yield null instead of throwing; getItemViewType then reports
            // a separator, so such a position is also disabled.
            if ( (position < 0) || (position >= _array.size())  )
                return null;
            return _array.elementAt(position);
        }
        
        @Override
        public long getItemId(int position) 
        {
            // Row ids are just positions, so they are not stable across refreshList.
            return position;
        }
        
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }
        
        @Override
        public int getItemViewType(int position) 
        {
            
            RowElement elem = (RowElement)getItem(position);
            // Null and header rows both map to the separator type.
            if ( (!(elem == null) ) && (!elem.isHeader) )
                return ITEM_VIEW_TYPE_CONTENT;
            else
                return ITEM_VIEW_TYPE_SEPARATOR;
        }
        
        @Override 
        public boolean isEnabled(int position) 
        {
            // Header rows are not clickable, so the item click handler only ever sees content
            // rows.
            return (getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR);
        }
        
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            int type = getItemViewType(position);
            if (convertView == null) 
                convertView = mInflater.inflate( (type == ITEM_VIEW_TYPE_SEPARATOR)?R.layout.section_header:R.layout.object_query_details_row, parent, false);
    
            RowElement elem = (RowElement)getItem(position);
            if (!(elem == null) )
            {
                if (type == ITEM_VIEW_TYPE_SEPARATOR)
                {
                    TextView textView = (TextView)convertView;
                    textView.setText((String)elem.content);
                }
                else if (type == ITEM_VIEW_TYPE_CONTENT)
                {
                    TextView leftView = (TextView)convertView.findViewById(R.id.leftText);
                    TextView rightView = (TextView)convertView.findViewById(R.id.rightText);
                    Pair pair = (Pair)elem.content;
                    String ls = (String)pair.first;
                    String rs = (String)pair.second;
                    leftView.setText(ls);
                    rightView.setText(rs);
                    
                    // Rows whose value is a link get a different text color than the opaque black
                    // used for plain values, marking them as tappable.
                    String url = getUrlAtRow(position);
                    if (url != null)
                    {
                        rightView.setTextColor(0xFF007AFF);
                    }
                    else
                    {
                        rightView.setTextColor(0xFF000000);
                    }
                }
            }
            
            return convertView;
        }
        /**
         * Returns the row's value when it starts with "http", which also covers "https" values;
         * headers, out-of-range positions and a value such as "ftp:x" give null.
         */
        public String getUrlAtRow(int position)
        {
            RowElement row = (RowElement)getItem(position);
            if ( (row == null) || (row.isHeader) )
                return null;
            
            Pair pair = (Pair)(row.content);
            String second = (String)pair.second;
            if (second != null)
            {
                if ( second.startsWith("http") || second.startsWith("https"))
                    return second;
            }
            
            return null;
        }
        
        private Vector _array;
        private LayoutInflater mInflater;
    }
    ///// End of inner class ////
    
    ///////  Event Handlers ////////
    private void ListItemClickBody(ListView parent, View v, int position, long dummyid)
    {
        // Opens the row's link in whatever activity handles ACTION_VIEW; any exception from
        // parsing or starting it, such as no matching activity, is swallowed so the tap does
        // nothing.
        if (_adapter != null)
        {
            String url = _adapter.getUrlAtRow(position);
            if (url != null)
            {
                try
                {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    _activity.startActivity(myIntent);                            
                }
                catch (Exception ex)
                {
                }
            }
        }
    }
    
    private void popThisScreen()
    {
        // Closing works by removing the managed dialog registered under CUSTOM_VIEW_DIALOG from
        // the owning activity.
        _activity.removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG);
    }
    
    private void cancelAction()
    {
        popThisScreen();
    }
    
    
	/**
	 * Activity used to start link intents and to remove the dialog on Cancel.
	 */
	private ActivityWithBuiltInDialogs _activity;
	private View _view;
    /**
     * Kept so the click handler can map a tapped position back to its URL.
     */
    private ObjectQueryDetailsAdapter _adapter;
}
