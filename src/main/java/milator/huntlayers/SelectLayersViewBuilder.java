/*
 * Shows the hunt regions and their map layers as an expandable tree so the user can switch layers
 * on or off, then writes the choices to the user's layer preferences. loadData starts a
 * LoadHuntLayersUtil task, and its callback huntLayersOperationResult either turns on default
 * layers and opens the state picker, or stores the collection and rebuilds the tree through
 * buildTree. buildTree copies each layer's enabled flag from UserLayerPreferences into the
 * ActualLayer objects, and saveAction later writes those same objects back, restarting the map
 * when any preference changed. _huntRegionCollection is the state that ties loading, saving and
 * the info-button lookup together; save and lookup do nothing until a load has stored it.
 */
package milator.huntlayers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.util.FileUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewAdapter;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

/**
 * Acts as the listener for four collaborators: the layer loader, the state picker, the tree row
 * binders (info button) and the single-layer details screen; each calls back into the matching
 * method below.
 */
public class SelectLayersViewBuilder implements LoadHuntLayersUtil.LoadHuntLayersUtilListener, SelectStatesFromListBuilder.ItemsSelectedFromListListener, TreeNodeBinders.TreeViewInteractionCallback, SingleLayerDetailsBuilder.SingleLayerDetailsControllerListener {
    /**
     * Compared against an upper-cased region id in isNationalRegionId, so the match ignores case.
     */
    static String NATIONAL_REGION_ID = "NATIONAL";
    private View _view;
    private Button _refreshButton;
    private RecyclerView _rv;
    private TreeViewAdapter _adapter;
    private Button _saveButton;
    private Button _statesButton;
    private Button _cancelButton;
    private TrackListScreenNavigator _trackNavigator;
    /**
     * Replaced by a new task on every loadData call; the earlier task is not kept.
     */
    private LoadHuntLayersUtil _loadHuntLayers = null;
    /**
     * Stays null until a load result reaches refreshLayersWithNewData; the branch that opens the
     * state picker does not set it.
     */
    private HuntRegionCollection _huntRegionCollection = null;



    /**
     * The view is built right away, so the navigator's context must already be an
     * ActivityWithBuiltInDialogs, or the cast in buildView throws ClassCastException.
     */
    public SelectLayersViewBuilder( TrackListScreenNavigator trackNavigator ) {
        _trackNavigator = trackNavigator;

        // inflate the view
        buildView();
    }

    private void buildView () {
        Context context = _trackNavigator.getContext();
        LayoutInflater inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with no parent; the caller attaches it later via getView.
        _view = inflater.inflate( milator.view.R.layout.select_layers_screen, null );

        _refreshButton = (Button)_view.findViewById( R.id.refresh_available_layers );

        _rv = (RecyclerView)_view.findViewById( R.id.rv );
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)context;
        _rv.setLayoutManager( new LinearLayoutManager( activity ) );
        // The adapter starts with no nodes and is filled by refreshLayersWithNewData; the
        // layer-row binder gets this object so its info button reaches clickedOnInfoButton.
        _adapter = new TreeViewAdapter( null, Arrays.<TreeViewBinder>asList(
                new TreeNodeBinders.RegionRowBinder(),
                new TreeNodeBinders.UserLayerMultiBinder(),
                new TreeNodeBinders.ActualLayerBinder(this) ) );
        _adapter.setPadding( 10 );
        _adapter.setOnTreeNodeListener( new TreeViewAdapter.OnTreeNodeListener() {
            @Override
            public boolean onClick(TreeNode node, RecyclerView.ViewHolder holder) {
                // Only rows with children update their arrow, and the arrow is set to the state
                // the node will have after this click, hence the negated isExpand.
                if( !node.isLeaf() )
                    onToggle( !node.isExpand(), holder );
                return false;
            }

            @Override
            public void onToggle(boolean isExpand, RecyclerView.ViewHolder holder) {
                // Only reached from onClick for non-leaf nodes, so the holder is assumed to be an
                // expandable row holder; another holder type would throw ClassCastException.
                TreeNodeBinders.ViewHolderExpandable dirViewHolder = (TreeNodeBinders.ViewHolderExpandable)holder;
                ImageView ivArrow = dirViewHolder.getIvArrow();
                if( isExpand )
                    ivArrow.setImageResource( R.drawable.maximized );
                else
                    ivArrow.setImageResource( R.drawable.minimized );
            }
        } );
        _rv.setAdapter( _adapter );

        _saveButton = (Button)_view.findViewById( R.id.save );
        _statesButton = (Button)_view.findViewById( R.id.state );
        _cancelButton = (Button)_view.findViewById( R.id.cancel );

        _refreshButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAction();
            }
        } );

        _saveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        } );

        _statesButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterStateListAction();
            }
        } );

        _cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        } );
    }

    public View getView () {
        return _view;
    }

    /**
     * On the first call the collection is still null, so the refresh button is shown; it is
     * checked again when the load result arrives.
     */
    public void populateUnCached () {

        // If there is no list of hunt layers, invite user
        showRefreshButtonIfNecessary();
        loadData( false );
    }

    /**
     *
     * @param fromServer - If true, pulls the data from the network
     */
    private void loadData(boolean fromServer) {

        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_trackNavigator.getContext();
        // Network-only for an explicit server refresh; otherwise the loader may also use data
        // already on disk.
        int operation = fromServer ? LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK : LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK_OR_DISK;
        _loadHuntLayers = new LoadHuntLayersUtil( this, operation, null, activity );
        _loadHuntLayers.execute();
    }




    private void showRefreshButtonIfNecessary () {
        boolean show = false;

        // The button is visible when nothing was loaded or the collection holds zero regions, and
        // hidden once any region exists.
        if( ( _huntRegionCollection == null ) || ( _huntRegionCollection.getHuntRegionsV().size() == 0 ) )
            show = true;

        if( show )
            _refreshButton.setVisibility( View.VISIBLE );
        else
            _refreshButton.setVisibility( View.GONE );
    }


    /**
     * A callback from _loadHuntLayers after it is done fetching layers
     * @param results - a hunt region collection; may be null
     * @param errFlag - true if an error occurred
     * @param errMsg - error message in case of error
     * @param suggestedOperation - if 0 the select states screen is pushed, otherwise
     *                           the screen is refreshed with results
     * @param requestedOper - the operation that was requested (0 or 1)
     */
    @Override
    public void huntLayersOperationResult(Object results, boolean errFlag, String errMsg, int suggestedOperation, int requestedOper) {
        // Results for other operations are ignored. On success, either default layers are applied
        // and the state picker opens, or the tree is rebuilt; a null result in the rebuild branch
        // gives an empty tree with the refresh button visible.
        if( ( requestedOper == LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK ) || ( requestedOper == LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK_OR_DISK ) ) {
            if( errFlag == false ) {

                if( suggestedOperation == LoadHuntLayersUtil.PUSH_STATES_TO_SELECT_AND_ENABLE_DEFAULT_LAYERS ) {
                    if( results != null ) {
                        HuntRegionCollection huntRegionCollection = (HuntRegionCollection) results;
                        enableAllDefaultLayers( huntRegionCollection );
                    }

                    Log.d( "mbgl", "Push select states screen" );
                    filterStateListAction();
                } else {
                    // Update the screen with the hunt layer info.
                    HuntRegionCollection huntRegionCollection = (HuntRegionCollection) results;
                    refreshLayersWithNewData( huntRegionCollection );
                }
            } else {
                // On error the existing tree and stored collection are left unchanged; the failure
                // is only logged.
                Log.d( "mbgl", "An error ocurred while refreshing hunt layers over network." );
            }
        }
    }



    /**
     *
     * @param huntRegionCollection - Hierarchical list of all hunt layers
     **/
    private void refreshLayersWithNewData(HuntRegionCollection huntRegionCollection) {
        // Stored before the button check and the tree build so that both, and later saves and
        // lookups, see the new data.
        _huntRegionCollection = huntRegionCollection;
        showRefreshButtonIfNecessary();
        List<TreeNode> nodes = buildTree( huntRegionCollection );
        _adapter.refresh( nodes );
    }

    /**
     * Writes to preferences only the layers whose own enabled flag is true, so layers that arrive
     * disabled keep whatever the preferences already say. Preferences are saved and the map
     * restarted once, and only if at least one update reported a change.
     */
    private void enableAllDefaultLayers( HuntRegionCollection huntRegionCollection ) {
        boolean stateChanged = false;
        UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();

        Vector huntRegionsV = huntRegionCollection.getHuntRegionsV();
        int numregions = huntRegionsV.size();

        for( int i = 0; i < numregions; i++ ) {
            HuntRegion huntRegion = (HuntRegion)huntRegionsV.elementAt( i );
            String regionid = huntRegion.getRegionid();

            Vector userLayersV = huntRegion.getUserLayersV();
            int numUserLayers = userLayersV.size();

            for( int j = 0; j < numUserLayers; j++ ) {
                UserLayer userLayer = (UserLayer)userLayersV.elementAt( j );
                Vector actualLayersV = userLayer.getActualLayersV();
                int numActualLayers = actualLayersV.size();

                for( int k = 0; k < numActualLayers; k++ ) {
                    ActualLayer actualLayer = (ActualLayer)actualLayersV.elementAt( k );
                    boolean enabled = actualLayer.getEnabled();
                    String objtype = actualLayer.getLayerid();
                    if( enabled ) {
                        boolean retVal = userLayerPrefs.updateObjectType( objtype, regionid, enabled );

                        // Accumulates the change flags as a logical OR; once any update returns
                        // true it stays true.
                        if( stateChanged || retVal ) stateChanged = true;
                    }
                }
            }
        }

        if( stateChanged ) {
            userLayerPrefs.savePreferences();
            MapViewLayout mlv = _trackNavigator.getContainerMapView();
            mlv.restartMap();
        }
    }


    /**
     * Without a states file the picker has nothing to offer, so a network-only reload is started
     * instead; its result comes back through huntLayersOperationResult.
     */
    private void filterStateListAction() {
        HuntCatalog hc = HuntCatalog.getInstance();
        String stateFileUrl = hc.getStatesFileUrl();
        boolean fexist = FileUtil.exists( stateFileUrl );
        // If the states file does not exist, reload the layers from scratch
        if( fexist == false ) {
            loadData( true );
        } else {
            String helpMessage = "Select states whose layers you wish to configure.";
            // Passes this as the listener, so the picker's outcome arrives in listOfSelectedItems
            // or selectStateActionCancelled.
            _trackNavigator.tappedOnSelectStatesAction( SelectStatesFromListBuilder.SelectStatesForConfiguringLayersMode, this, helpMessage );
        }
    }


    /**
     * This callback is invoked after user makes changes to states list.
     * @param array - selected items
     * @param restartmap - If true the map is restarted
     */
    @Override
    public void listOfSelectedItems(Vector array, boolean restartmap) {
        // Reloads from network or disk so the tree reflects the newly chosen states. The load runs
        // as a separate task, so the map restart below does not wait for it.
        Log.d("mbgl", "listOfSelectedItems callback START:");

        loadData(false);

        if (restartmap) {
            MapViewLayout mlv = _trackNavigator.getContainerMapView();
            mlv.restartMap();
        }
    }

    /**
     * Action to perform if State selection action is cancelled
     */
    @Override
    public void selectStateActionCancelled() {

    }


    private void refreshAction () {
        loadData( false );
    }

    /**
     * Public entry for a network-only reload, unlike refreshAction, which may also use disk.
     */
    public void refreshHuntLayersOverNetwork () {
        loadData( true );
    }

    /**
     * Example: "national" becomes "NATIONAL" and matches. Locale.ENGLISH keeps upper-casing the
     * same on devices with other locales, such as Turkish with its dotted i. A null id throws
     * NullPointerException.
     */
    static boolean isNationalRegionId( String stateid ) {
        String upperstr = stateid.toUpperCase( Locale.ENGLISH );
        return ( upperstr.equals( NATIONAL_REGION_ID ) );
    }

    /**
     * Does nothing, not even leaving the screen, when no collection was loaded. Unlike
     * enableAllDefaultLayers, it writes every layer's flag, enabled or not, so turning layers off
     * is saved too.
     */
    private void saveAction () {
        if( _huntRegionCollection != null ) {
            UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
            boolean stateChanged = false;

            Vector huntRegionsV = _huntRegionCollection.getHuntRegionsV();
            int numregions = huntRegionsV.size();
            for( int i = 0; i < numregions; i++ ) {
                HuntRegion huntRegion = (HuntRegion)huntRegionsV.elementAt( i );
                String regionid = huntRegion.getRegionid();


                Vector userLayersV = huntRegion.getUserLayersV();
                int numUserLayers = userLayersV.size();

                for( int j = 0; j < numUserLayers; j++ ) {
                    UserLayer userLayer = (UserLayer)userLayersV.elementAt( j );
                    Vector actualLayersV = userLayer.getActualLayersV();
                    int numActualLayers = actualLayersV.size();

                    for( int k = 0; k < numActualLayers; k++ ) {
                        ActualLayer actualLayer = (ActualLayer)actualLayersV.elementAt( k );
                        boolean enabled = actualLayer.getEnabled();
                        String objtype = actualLayer.getLayerid();
                        boolean retVal = userLayerPrefs.updateObjectType( objtype, regionid, enabled );

                        // Example: across two regions with five layers, if the user flipped one
                        // and only that update returns true, preferences are saved and the map
                        // restarted exactly once.
                        if( stateChanged || retVal ) stateChanged = true;
                    }
                }
            }

            if( stateChanged ) {
                userLayerPrefs.savePreferences();
                MapViewLayout mlv = _trackNavigator.getContainerMapView();
                mlv.restartMap();
            } else {
                Log.d( "mbgl", "State of disabled hunt layers has not changed." );
            }

            // The navigator's context must be a TrackNavigatorActivity here, or the cast fails.
            TrackNavigatorActivity activity = (TrackNavigatorActivity)_trackNavigator.getContext();
            activity.gotoPreviousView();
        }
    }

    private void cancelAction () {
        TrackNavigatorActivity activity = (TrackNavigatorActivity)_trackNavigator.getContext();
        activity.gotoPreviousView();
    }

    /**
     * Returns an empty list for a null collection. Each region becomes a top-level node, expanded
     * when it is the only region. A user layer with more than one actual layer gets its own group
     * node; with exactly one, that layer hangs directly under the region; with none, it adds
     * nothing.
     */
    private List<TreeNode> buildTree(HuntRegionCollection huntRegionCollection) {
        List<TreeNode> nodes = new ArrayList<>();

        UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
        if( huntRegionCollection == null ) return nodes;

        Vector huntRegionsV = huntRegionCollection.getHuntRegionsV();
        int numregions = huntRegionsV.size();
        for( int i = 0; i < numregions; i++ ) {
            HuntRegion huntRegion = (HuntRegion)huntRegionsV.elementAt( i );
            TreeNode<TreeLayoutItem> regionNode = new TreeNode<>( new TreeLayoutItem( huntRegion ) );
            nodes.add( regionNode );
            if( numregions == 1 ) {
                regionNode.expand();
            }

            String regionid = huntRegion.getRegionid();
            Vector userLayersV = huntRegion.getUserLayersV();
            int numUserLayers = userLayersV.size();
            for( int j = 0; j < numUserLayers; j++ ) {
                UserLayer userLayer = (UserLayer)userLayersV.elementAt( j );
                Vector actualLayersV = userLayer.getActualLayersV();
                int numActualLayers = actualLayersV.size();
                TreeNode<TreeLayoutItem> userLayerNode = null;
                if( numActualLayers > 1 ) {
                    userLayerNode = new TreeNode<>( new TreeLayoutItem( userLayer ) );
                    regionNode.addChild( userLayerNode );
                }

                boolean isAnySubLayerEnabled = false;

                for( int k = 0; k < numActualLayers; k++ ) {
                    ActualLayer actualLayer = (ActualLayer)actualLayersV.elementAt( k );
                    String objtype = actualLayer.getLayerid();
                    // Copies the saved preference into the model object, so the row shows it and
                    // saveAction later reads whatever the user changed on that same object.
                    boolean enabledByUser = userLayerPrefs.getObjectTypeEnabled( objtype, regionid );
                    actualLayer.setEnabled( enabledByUser );
                    if( enabledByUser ) {
                        isAnySubLayerEnabled = true;
                    }

                    TreeNode<TreeLayoutItem> actualLayerNode = new TreeNode<>( new TreeLayoutItem( actualLayer ) );
                    if( userLayerNode != null )
                        userLayerNode.addChild( actualLayerNode );
                    else
                        regionNode.addChild( actualLayerNode );
                }

                // Example: a group with three layers, one of them enabled, opens expanded; a group
                // with all three disabled stays collapsed.
                if( ( userLayerNode != null ) && ( isAnySubLayerEnabled == true ) ) {
                    userLayerNode.expand();
                }
            }
        }

        return nodes;
    }


    /**
     * Called from the single-layer details screen; the map is moved first, with direction 0.0,
     * then saveAction saves and leaves only if a collection is loaded.
     */
    @Override
    public void saveAndMoveMapTo(boolean repositionMap, float longitude, float latitude, int zoom) {
        if( repositionMap == true ) {
            MapViewLayout mlv = _trackNavigator.getContainerMapView();
            mlv.setLonLatZoomDirection( longitude, latitude, zoom, 0.0 );
        }

        saveAction();
    }


    private View getSingleLayerDetailsView( UserLayer userLayer, ActualLayer actualLayer ) {
        // A new details builder is created for each request, with this as its listener, so its
        // save leads to saveAndMoveMapTo.
        SingleLayerDetailsBuilder slvb = new SingleLayerDetailsBuilder( this, _trackNavigator );
        slvb.populateUnCached( userLayer, actualLayer );
        return slvb.getView();
    }

    /**
     * Shows nothing when the layer is null or is not an object in the current collection, for
     * example after the collection was replaced by a reload.
     */
    @Override
    public void clickedOnInfoButton(ActualLayer actualLayer) {
        if( actualLayer != null ) {
            UserLayer userLayer = findUserLayerContainingThisActualLayer( actualLayer );
            if( userLayer != null ) {
                View view = getSingleLayerDetailsView( userLayer, actualLayer );
                Context context = _trackNavigator.getContext();
                ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)context;
                activity.prepareDialogWithCustomView_2( actualLayer.getName(), view );
                activity.showDialog( ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG );
            }
        }
    }

    /**
     * Compares by identity, so layerToFind must be the same instance held in the current
     * collection, not an equal copy. The first user layer that contains it is returned, and null
     * when nothing matches or nothing is loaded.
     */
    UserLayer findUserLayerContainingThisActualLayer(ActualLayer layerToFind) {
        if( _huntRegionCollection != null ) {
            Vector huntRegionsV = _huntRegionCollection.getHuntRegionsV();
            int numregions = huntRegionsV.size();

            for( int i = 0; i < numregions; i++ ) {
                HuntRegion huntRegion = (HuntRegion)huntRegionsV.elementAt( i );
                String regionid = huntRegion.getRegionid();

                isNationalRegionId( regionid );

                Vector userLayersV = huntRegion.getUserLayersV();
                int numUserLayers = userLayersV.size();

                for( int j = 0; j < numUserLayers; j++ ) {
                    UserLayer layer = (UserLayer)userLayersV.elementAt( j );
                    Vector actualLayersV = layer.getActualLayersV();
                    int numActualLayers = actualLayersV.size();

                    for( int k = 0; k < numActualLayers; k++ ) {
                        ActualLayer actualLayer = (ActualLayer)actualLayersV.elementAt( k );
                        if( actualLayer == layerToFind )
                            return layer;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }


}
