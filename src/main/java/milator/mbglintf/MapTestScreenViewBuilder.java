/*
 * Fetches a list of map sources over HTTP, parses it into list entries and shows them in a list
 * view. Tapping an entry prepares the container map view with that source and returns to the
 * previous view. fetchListAndBuildView starts the fetch on a new thread behind a cancellable
 * progress dialog. setUrlText receives the text, parses it and hands the result to PostSetUrlText
 * on the UI thread. That method dismisses the dialog and either shows an error dialog or fills the
 * adapter and shows the list. The adapter, top view and list view are created once and reused by
 * later fetches.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mapbox.mapboxsdk.maps.MapView;

import java.io.EOFException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.PersistentMapState;
import milator.storage.RestUrls;
import milator.util.StringUtil;
import milator.util.Triplet;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

class MapTestScreenViewBuilder implements HttpUrlTextReceiver
{
    /**
     * Position of each field within a record's block of lines. Lines at any other position are
     * read and dropped.
     */
    private static short MAPID_INDEX = 0;
    private static short SOURCENAME_INDEX = 1;
    private static short URL_INDEX = 2;

    /**
     * Source key of the built-in streets entry. ListViewClickBody matches on it to choose the
     * streets style URL.
     */
    private static String MAPBOX_STREET_SOURCEKEY = "mapbox_streets";

	/**
	 * The first line is a comma-separated header, and its field count sets how many lines make up
	 * one record. Each following block of that many lines becomes one entry. Returns null if any
	 * exception other than EOFException occurs.
	 */
	private static Vector parseTextToSources(String text)
	{
		Vector retval = new Vector();

        try
        {
            StringReader sreader = new StringReader(text);
            LineNumberReader reader = new LineNumberReader(sreader);
            String [] words = StringUtil.split(reader.readLine(), ",");
            // The header line lists the fields; each record spans one line
            // per field.
            int numLinesPerRecord = words.length;



            while (true)
            {
                String mapid = "", sourcename = "", url = "";

                // Set when any line of the current record is missing, so a partial last record is
                // dropped. Example: a three-field header followed by seven lines gives two
                // records; the seventh line starts a third record, which hits the end and is
                // discarded.
                boolean eofile = false;
                for (int i = 0; i < numLinesPerRecord; i++)
                {
                    if (i == MAPID_INDEX)
                    {
                        mapid = reader.readLine();
                        if (mapid == null)
                            eofile = true;
                    }
                    else if (i == SOURCENAME_INDEX)
                    {
                        sourcename = reader.readLine();
                        if (sourcename == null)
                            eofile = true;
                    }
                    else if (i == URL_INDEX)
                    {
                        url = reader.readLine();
                        if (url == null)
                            eofile = true;
                    }
                    else
                    {
                        String dummy = reader.readLine();
                        if (dummy == null)
                            eofile = true;
                    }
                }
                if (eofile)
                {
                    // At the end of input two built-in sources are inserted, each at index 0. The
                    // streets entry therefore ends up first and the marine entry second, ahead of
                    // every parsed record.
                    MapSourceTestElement element = new MapSourceTestElement(
                            new Triplet(MapView.MARINE_VECTOR_SOURCE_KEY, MapView.MARINE_VECTOR_SOURCE_NAME,
                                        MapView.NAUTICAL_TILE_JSON_URL));
                    retval.insertElementAt(element, 0);

                    element = new MapSourceTestElement(
                            new Triplet(MAPBOX_STREET_SOURCEKEY, "mapbox",
                                        "mapbox://mapbox.mapbox-terrain-v2,mapbox.mapbox-streets-v6"));
                    retval.insertElementAt(element, 0);

                    break;
                }
                // Fields past the header's count keep their empty defaults; with a two-field
                // header, for example, the url stays empty.
                MapSourceTestElement element = new MapSourceTestElement(new Triplet(mapid, sourcename, url));
                retval.add(element);
            }
        } catch (java.io.EOFException eze)
        {
        } catch (Exception e)
        {
            // setUrlText turns this null result into a parse error message.
            retval = null;
        }

        return retval;
	}

    /**
     * The dialog is shown before the thread starts, and the getter is passed to it as the dialog's
     * cancellable task.
     */
    private void fetchOverNetwork()
    {
        RestUrls rurls = RestUrls.getInstance();
        String url = rurls.getTestMapListUrl();

        AsynchronousHttpUrlGetter ahug = new AsynchronousHttpUrlGetter(this);
        // The null is the user data passed back to setUrlText, which does not use it.
        ahug.addUrl(null, url);

        ActivityWithBuiltInDialogs activity =
                (ActivityWithBuiltInDialogs)_navigator.getContext();
        activity.prepareCancellableDialog(
                "Refereshing maplist.txt",
                "Please wait while we referesh maplist.txt.....",
                ahug);
        activity.showDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);

        Thread thr = new Thread(ahug);
        thr.start();
    }
    
    /**
     * Parsing runs on the calling thread. Only the dialog and view work is posted to the UI
     * thread.
     */
    public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg)
    {
        Vector vector = null;
        if (!errFlag)
            vector = parseTextToSources(text);

        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
        Vector vec = vector;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                boolean err = errFlag;
                String errorMessage = errMsg;
                // A parse failure with no network error still counts as an error and gets its own
                // message.
                if (!errFlag && vec == null)
                {
                    err = true;
                    errorMessage = "An error occurred while parsing maplist.txt";
                }
                PostSetUrlText(vec, err, errorMessage);
            }
        });
    }
    
    public void allUrlsFetched()
    {
    }
    
    public void unforeSeenException(String err)
    {
    }

    /**
     * Called on the UI thread from setUrlText.
     */
    void PostSetUrlText(Vector vec, boolean err, String errorMessage)
    {
        ActivityWithBuiltInDialogs activity =
                (ActivityWithBuiltInDialogs)_navigator.getContext();
        try
        {
            // Any exception from dismissing the dialog is ignored, so the result is still
            // reported.
            activity.dismissDialog(ActivityWithBuiltInDialogs.CANCELLABLE_PROGRESS_DIALOG);
        }
        catch (Exception e)
        {
        }

        if (err)
        {
            activity.prepareInfoDialog(
                    "Error",
                    errorMessage,
                    null);
            activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
        }
        else
        {
            setUpView(vec);
            _navigator.showMapListView(_topView);
        }
    }

    MapTestScreenViewBuilder(TrackListScreenNavigator navigator)
    {
        _navigator = navigator;
    }

    void fetchListAndBuildView()
    {
        fetchOverNetwork();
    }

    /**
     * Refills the single adapter from the vector. Any exception while copying, including one from
     * a null vector, stops the copy and keeps the entries added so far.
     */
    private void setUpView(Vector mleV)
    {
        Context context = _navigator.getContext();
        if (_adapter == null)
            _adapter = new VectorBasedListAdapter(context);

        _adapter.removeAllElements();
        try
        {
            Enumeration iter = mleV.elements();
            while (iter.hasMoreElements())
            {
                MapSourceTestElement mte = 
                        (MapSourceTestElement)iter.nextElement();

                _adapter.addElement(mte);
            }
        }
        catch (Exception e)
        {

        }

		// The layout is inflated only on the first call. Later calls reuse it and just rebind the
		// adapter and click listener.
		if (_topView == null)
		{
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
	                                        Context.LAYOUT_INFLATER_SERVICE); 
	        _topView = (FrameLayout)(inflater.inflate(R.layout.list_view_empty_in_frame, null));
	
	        _listView = (ListView)_topView.findViewById(R.id.list);
	
	        View emptyView = _topView.findViewById(R.id.empty);
	        _listView.setEmptyView(emptyView);
        }
        
        _listView.setAdapter(_adapter);
        
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
	        @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                ListViewClickBody((ListView)parent, view, position, id);
            }});
    }
    public void ListViewClickBody(ListView parent, View view, int position, long id)
    {
        // A null item makes the tap do nothing.
        Object tobj = _adapter.getItem(position);
        if (tobj != null)
        {
            MapSourceTestElement ele = (MapSourceTestElement)tobj;

            Triplet triplet = ele.getTriplet();
            String sourceKey = (String)triplet.first;
            String sourceName = (String)triplet.second;
            String url = (String)triplet.third;

            // Marine source tiles are fetched from files only; every other source is fetched from
            // the network only.
            int localPref = 0;
            if (sourceKey.equals(MapView.MARINE_VECTOR_SOURCE_KEY))
                localPref = MapView.TILE_FETCH_MODE_FILE_ONLY;
            else
                localPref = MapView.TILE_FETCH_MODE_NETWORK_ONLY;
            
            String styleUrlToUse = "";

            // Only the streets entry uses the streets style; all other entries use the default
            // style.
            if (sourceKey.equals(MAPBOX_STREET_SOURCEKEY))
                styleUrlToUse = PersistentMapState.getMapboxStreetsStyleUrl();
            else
                styleUrlToUse = PersistentMapState.getDefaultStyleUrl();
            _navigator.getContainerMapView().prepareForMap(sourceKey, sourceName, url, localPref, styleUrlToUse);
            ((TrackNavigatorActivity) _navigator.getContext()).gotoPreviousView();
        }
    }
    
    /**
     * List entry wrapping a triplet of source key, source name and url, in that order. getName
     * returns the key.
     */
    static class MapSourceTestElement implements VectorBasedListAdapter.ListElement
    {
        Triplet _triplet;
        
        MapSourceTestElement(Triplet triplet)
        {
            _triplet = triplet;
        }

        public String getName()
        {
            return (String)_triplet.first;
        }
        
        public Triplet getTriplet()
        {
            return _triplet;
        }
    }

    private VectorBasedListAdapter _adapter;
    private TrackListScreenNavigator _navigator;
    
    private FrameLayout _topView = null;
    private ListView _listView = null;
}
