/*
 * Hosts a Mapbox map view and stacks the app's map controls over it in one RelativeLayout,
 * positioning each control relative to others by view ids handed out in order during construction.
 * Map callbacks for interaction, redraw, single tap and long touch arrive here and are passed to
 * the registered overlay view controllers, newest first. The my-location button branches on
 * whether route assistance or follow mode is on, otherwise running an expiry check, then a
 * one-shot location fetch. Map content is rebuilt by staging a source update, committing it, then
 * setting the style URL. Activity pause and resume save and restore the camera.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.DoubleCoordAndInt;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapViewInteractingListener;
import com.mapbox.mapboxsdk.maps.MapViewLongTouchListener;
import com.mapbox.mapboxsdk.maps.MapViewRotatedListener;
import com.mapbox.mapboxsdk.maps.MapViewSingleTapListener;
import com.mapbox.mapboxsdk.maps.MapViewUpdatedListener;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.Vector;

import milator.aissupport.NmeaInstrumentsService;
import milator.appirater.FeatureFlag;
import milator.appirater.RatingParamsDb;
import milator.backgroundmaps.BaseMapSources;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.huntlayers.HighlightPolygonAtCenter;
import milator.huntlayers.UserLayerPreferences;
import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.pois.PoiSearchListener;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.BaseMap;
import milator.storage.PersistentMapState;
import milator.storage.RestUrls;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.HeadingCalculator;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.MGLMapHelper;
import milator.util.NetworkUtil;
import milator.util.Polygon;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.BidirIterController;
import milator.view.OverlayLayer;
import milator.view.R;

/**
 * Receives location fixes, POI search results, seek bar events, the map view's interaction,
 * update, tap and long-touch callbacks, and map expiry check results, so the map view and the
 * location and search helpers all report back to this one object.
 */
public class MapViewLayout extends RelativeLayout implements CurrentLocationReceiver,
    PoiSearchListener,
    SeekBar.OnSeekBarChangeListener, MapViewInteractingListener, MapViewUpdatedListener, MapViewSingleTapListener,
    MapViewLongTouchListener,
    MapExpiredHelper.MapExpiredHelperListener {

    /**
     * Sizes are given in points and turned into pixels through MGLMapHelper.PointsToPixels
     * wherever a control is laid out, so icons and margins keep the same physical size across
     * screen densities.
     */
    private static final float ICON_DIMS_IN_PTS = 40.0f;
    private static final float MARGIN_IN_PTS = 5.0f;
    /**
     * Passed as the user object to MapExpiredHelper and matched again in mapExpiryCheckResults, so
     * that callback knows the check was made on behalf of the my-location button.
     */
    private static final int MY_LOCATION_OPER_ID = 2;

    MapView _mapView = null;
    String _mapKey = null;
    private MyLocationOverlayManager _mylocManager = null;
    /**
     * Non-null only while a one-shot location fetch is running; mylocationActionRegular and
     * mylocationActionRegularBody both refuse to start another until updateLocation or
     * clearMyLocationAction sets it back to null.
     */
    GetCurrentLocation _locationGetter = null;
    /**
     * Created lazily by getHeadingCalculator and reused for every fix, so each heading is computed
     * by the same instance across the whole stream of auto-follow locations.
     */
    private HeadingCalculator _headingComputer = null;
    private RealtimeTrackOverlay _realtimeTrackOverlay = null;

    private BidirIterController.OnClickListener _nextPoiButtonClicked =
            new BidirIterController.OnClickListener() {
                @Override
                public void OnClick(View v) {
                }
            };

    private BidirIterController.OnClickListener _prevPoiButtonClicked =
            new BidirIterController.OnClickListener() {
                @Override
                public void OnClick(View v) {
                }
            };

    /**
     * Handed to the text input dialog in searchPoisAction; the text the user enters is passed
     * straight to searchPoi, which runs the search off the UI thread.
     */
    ActivityWithBuiltInDialogs.TextInputListener _searchQueryEnteredCallback =
            new ActivityWithBuiltInDialogs.TextInputListener() {
                @Override
                public void onTextEntered(String textEntered) {
                    searchPoi(textEntered);
                }
            };

    private SeekBar _opacityControl = null;
    /**
     * Raw Vector of OverlayViewController objects, created on the first addOverlayViewController
     * call; it stays null until then, which is why every dispatch method checks it for null before
     * looping.
     */
    private Vector _overlayViewControllers = null;
    private EdgeUniqueTrackOverlayManager _eutoverlayManager = null;
    /**
     * Non-null exactly while download-grid mode is on; downloadGridAction toggles between creating
     * it and removing it, and isDownloadGridEnabled reports on it.
     */
    private DownloadGridController _dgc = null;
    private String _cachedStyleUrl = null;
    /**
     * Set after the first restorePersistentMapState builds the style, so later resumes restore the
     * camera without rebuilding sources and style again.
     */
    private boolean _styleSet = false;

    private PoiIteratorOverlayViewController _flatPoiListIterController = null;
    private StationEntryOverlayManager _stationOverlay = null;
    private LatLonLayer _latLonLayer = null;
    private DistanceBearingView _distBearingView = null;

    private static String LOCATING_STRING = "LOCATING...";
    private static String FAILED_TO_LOCATE_STRING = "NO SIGNAL...";
    private static String SUCC_IN_LOCATE_STRING = "FOUND YOU!!";

    static private int AskDialogModeNone = -1;
    static private int AskDialogForcedOfflineMode = 0;

    private static final int MY_LOC_DIM_IN_PTS = 50;

    /**
     * Registered on the map view in addCompassView; every rotation turns the compass icon by the
     * same angle, and rotateImageView hides it when the map is pointing north.
     */
    private MapViewRotatedListener _mapViewRotatedListener = new MapViewRotatedListener() {
        @Override
        public void handleMapViewRotation(double angleInDegrees) {
            rotateImageView(_compassView, (float) angleInDegrees);
        }
    };

    /**
     * Resets the map to north and hides the compass, then marks the map as being interacted with,
     * with the compass flag set; while the map reports interaction, updateLocationForAutoFollow
     * stops recentering and course-up rotation, so the reset heading is not immediately
     * overridden.
     */
    private android.view.View.OnClickListener _compassClickListener =
            new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    _mapView.resetNorth();
                    rotateImageView(_compassView, 0.0f);
                    _mapView.setInteractingWithMap(true, true);
                }
            };

    private PlayAnimationOverlayViewController _playTrackController = null;
    private HighlightPolygonAtCenter _highlightPoly = null;
    private int _dialogMode = AskDialogModeNone;

    /**
     * Grid level for the download grid source; -1 means no grid source is added when sources are
     * staged in setUpParsedSourceUpdateBaseMap.
     */
    private int _gridLevel = -1;
    private LinearLayout _objectQuerySummaryView;

    /**
     * Builds the whole view tree in a fixed order: each control is placed by RelativeLayout rules
     * that name the ids of views added before it, and the add helpers read fields set by earlier
     * steps, so moving a step ahead of the view it anchors to leaves that field null.
     */
    MapViewLayout(Context context, String mapKey) {
        super(context);
        // The Mapbox instance is initialised with the context before any MapView is created, which
        // the Mapbox SDK requires.
        Mapbox.getInstance(context, "YOUR_MAPBOX_ACCESS_TOKEN"); //initialize the map
        // Ids start at 1 because RelativeLayout treats an anchor id of 0 as no rule; every helper
        // receives the counter and returns it advanced, so each child gets a distinct id.
        int idno = 1;
        _mapKey = mapKey;
        MapView mv = new MapView(context);
        _mapView = mv;
        mv.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        // Sets up fonts and the top directory for map files from preferences on the new map view,
        // before the listeners below are attached and before any style is loaded.
        setUpMbglCoreForNauticalStyle(mv);
        mv.setMapViewInteractingListener(this);
        mv.setMapViewUpdatedListener(this);
        mv.setMapViewSingleTapListener(this);
        mv.setMapViewLongTouchListener(this);
        mv.setId(idno++);
        RelativeLayout.LayoutParams mapLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mv, mapLayoutParams);

        //lets create a dummy view that has zero width and height, but we will use it to lay out
        //the views above it, which can then flow up for their height and width.
        View dummyView = new View(context);
        RelativeLayout.LayoutParams dummyViewParams = new RelativeLayout.LayoutParams(0, 0);
        dummyViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dummyViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dummyView.setId(idno++);
        addView(dummyView, dummyViewParams);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout objectQuerySummaryView =
                (LinearLayout) inflater.inflate(R.layout.object_query_summary, null);
        _objectQuerySummaryView = objectQuerySummaryView;
        RelativeLayout.LayoutParams objsLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        objsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        objsLayoutParams.addRule(RelativeLayout.ABOVE, dummyView.getId());
        objectQuerySummaryView.setId(idno++);
        addView(objectQuerySummaryView, objsLayoutParams);
        // Stays hidden until something fills it in through getObjectQuerySummaryView; while hidden
        // and GONE, the zoom controls anchored above it drop down onto the bottom dummy view.
        objectQuerySummaryView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams zoomControlsLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomControlsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        zoomControlsLayoutParams.addRule(RelativeLayout.ABOVE, objectQuerySummaryView.getId());
        ZoomControls zoomControl = new ZoomControls(context);
        zoomControl.setId(idno++);
        _zoomControls = zoomControl;
        // Must follow the assignment of _zoomControls on the previous line, since
        // setZoomControlsVisibility changes that field's visibility.
        setZoomControlsVisibility(TrackStorePreferences.getInstance().getZoomControls());
        // zoomOutListener zooms out and zoomInListener zooms in; the boolean passed is the zoom-in flag.
        ZoomControlListener zoomOutListener = new ZoomControlListener(false, this);
        ZoomControlListener zoomInListener = new ZoomControlListener(true, this);
        zoomControl.setOnZoomInClickListener(zoomInListener);
        zoomControl.setOnZoomOutClickListener(zoomOutListener);
        addView(zoomControl, zoomControlsLayoutParams);

        _speedBearingFeedbackView = (TextView) inflater.inflate(R.layout.speed_bearing_feedback,
                null);
        _speedBearingFeedbackView.setId(idno++);
        _speedBearingFeedbackView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams speedBearingFeedbackLayout =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        speedBearingFeedbackLayout.addRule(RelativeLayout.ABOVE, zoomControl.getId());
        speedBearingFeedbackLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(_speedBearingFeedbackView, speedBearingFeedbackLayout);

        // addClearButton anchors above _speedBearingFeedbackView and addProButton anchors above
        // _clearButton, so these two calls must stay in this order and after the speed view is
        // added.
        idno = addClearButton(this, context, idno);
        idno = addProButton(this, idno, inflater);
        TextView mylocLabel = (TextView) inflater.inflate(R.layout.speed_bearing_feedback, null);
        _mylocLabel = mylocLabel;
        mylocLabel.setId(idno++);
        mylocLabel.setVisibility(View.GONE);
        // The "Resume" label sits above the zoom controls on the right; setMyLocLabelVisibility
        // shows it only while route assistance or follow mode is on and the user has moved the map
        // away.
        mylocLabel.setText("Resume");
        RelativeLayout.LayoutParams mylocLabelLayout =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        mylocLabelLayout.addRule(RelativeLayout.ABOVE, zoomControl.getId());
        mylocLabelLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(_mylocLabel, mylocLabelLayout);

        ImageButton mylocbuttonDuringRouting = new ImageButton(context);
        _mylocButton = mylocbuttonDuringRouting;
        // The same button serves all three modes; mylocationButtonClick decides between route
        // assistance, follow mode and a one-shot location fetch.
        mylocbuttonDuringRouting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mylocationButtonClick();
            }
        });
        mylocbuttonDuringRouting.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mylocbuttonDuringRouting.setImageResource(R.drawable.mylocation);
        mylocbuttonDuringRouting.setBackgroundResource(R.drawable.borderless_button_selector);
        mylocbuttonDuringRouting.setId(idno++);
        mylocbuttonDuringRouting.setPadding(0, 0, 0, 0);
        int w = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        int h = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        RelativeLayout.LayoutParams mylocduringRoutingLayout =
                new RelativeLayout.LayoutParams(w, h);
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        mylocduringRoutingLayout.setMargins(margin, margin, margin, margin);
        mylocduringRoutingLayout.addRule(RelativeLayout.ABOVE, mylocLabel.getId());
        mylocduringRoutingLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mylocbuttonDuringRouting, mylocduringRoutingLayout);

        // The rate-me button anchors above _mylocButton, so it must be added after that button.
        idno = addRateMeButton(this, context, idno);

        RelativeLayout.LayoutParams dummyDistParams =
                new RelativeLayout.LayoutParams(0, 0);
        dummyDistParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dummyDistParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // A zero-size view pinned to the top centre, used only as the top anchor for the holder of
        // dynamically added views.
        TextView dummyDistView = (TextView) inflater.inflate(R.layout.dist_bearing, null);
        _dummyDistView = dummyDistView;
        dummyDistView.setId(idno++);
        addView(dummyDistView, dummyDistParams);

        // Anchors below _dummyDistView, and the POI iterator below it anchors to the holder, so
        // the top stack is built in this order.
        idno = addViewToHoldDynamicallyAddedViews(this, context, idno);

        BidirIterController poiController =
                new BidirIterController(context);
        _poiIterController = poiController;
        LinearLayout poiIterView = poiController.getBidirControls();
        _poiIterView = poiIterView;
        poiIterView.setId(idno++);
        RelativeLayout.LayoutParams poiIterLayParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        poiIterLayParams.addRule(RelativeLayout.BELOW, _dynamicViewHolder.getId());
        poiIterLayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Hides the iterator controls through their controller; showPoiIterControls and
        // hidePoiIterControls toggle them later.
        poiController.setVisibility(View.GONE);
        addView(poiIterView, poiIterLayParams);

        Button newRtPtButton = new Button(context);
        _newRtPtButton = newRtPtButton;
        newRtPtButton.setText("<== New point");
        newRtPtButton.setTypeface(Typeface.DEFAULT_BOLD);
        newRtPtButton.setId(idno++);
        newRtPtButton.setBackgroundResource(R.drawable.route_newpt_delpt_selector);
        RelativeLayout.LayoutParams newRtPtButtonParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // This button gets no position rules, so RelativeLayout places it at the top-left corner;
        // it is handed to RouteCreationController, which controls its visibility.
        addView(newRtPtButton, newRtPtButtonParams);
        newRtPtButton.setVisibility(View.GONE);

        Button deleteLastRoutePoint = new Button(context);
        deleteLastRoutePoint.setText("Delete Last");
        deleteLastRoutePoint.setTypeface(Typeface.DEFAULT_BOLD);
        deleteLastRoutePoint.setId(idno++);
        // The route creation controller receives the activity, this layout and both route buttons;
        // its top bar and move-point view are then placed below the POI iterator.
        RouteCreationController addNewRouteController =
                new RouteCreationController((ActivityWithBuiltInDialogs) context, this,
                        newRtPtButton, deleteLastRoutePoint);
        _routeEditingController = addNewRouteController;
        View routeEditingBar = addNewRouteController.getTopView();
        _routeEditingBar = routeEditingBar;
        routeEditingBar.setVisibility(View.GONE);
        routeEditingBar.setId(idno++);
        RelativeLayout.LayoutParams routeEditingBarParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        routeEditingBarParams.addRule(RelativeLayout.BELOW, poiIterView.getId());
        routeEditingBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(routeEditingBar, routeEditingBarParams);

        View movePointView = addNewRouteController.getMovePointView();
        movePointView.setVisibility(View.GONE);
        movePointView.setId(idno++);
        RelativeLayout.LayoutParams movePointLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        movePointLayoutParams.addRule(RelativeLayout.BELOW, routeEditingBar.getId());
        movePointLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(movePointView, movePointLayoutParams);

        RelativeLayout.LayoutParams deleteLastRoutePointParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        deleteLastRoutePointParams.addRule(RelativeLayout.BELOW, routeEditingBar.getId());
        deleteLastRoutePointParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The delete button sits below the route editing bar at the right edge, next to the
        // move-point view, which is centred.
        addView(deleteLastRoutePoint, deleteLastRoutePointParams);

        // Each of these three helpers anchors to a view made by the one before: the download
        // controls sit below the ETA button of the status bar, and the download icon sits below
        // the download controls.
        idno = addRouteAssistanceBar(this, context, idno);
        idno = addDownloadGridControllerGridControls(inflater, this, idno);
        idno = addDownloadIconButton(this, context, idno);

        TextView latLonLayerView = (TextView) inflater.inflate(R.layout.lat_lon_layer, null);
        _latLonLayerView = latLonLayerView;
        latLonLayerView.setId(idno++);
        latLonLayerView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams latLonLayerLayout =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        latLonLayerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Placed right of the download icon and below the download controls, so it needs both
        // _downloadIconButton and _dgcTopView to be set already.
        latLonLayerLayout.addRule(RelativeLayout.RIGHT_OF, _downloadIconButton.getId());
        latLonLayerLayout.addRule(RelativeLayout.BELOW, _dgcTopView.getId());
        addView(latLonLayerView, latLonLayerLayout);

        RelativeLayout.LayoutParams locFeedBackParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        locFeedBackParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        locFeedBackParams.addRule(RelativeLayout.BELOW, _dgcTopView.getId());

        TextView locFeedbackTv = (TextView) inflater.inflate(R.layout.map_locating, null);
        _locFeedbackView = locFeedbackTv;
        locFeedbackTv.setId(idno++);
        locFeedbackTv.setVisibility(View.GONE);
        addView(locFeedbackTv, locFeedBackParams);

        // The map layers button anchors below _locFeedbackView and the compass below the map
        // layers button; the crosshair view comes last, so it is drawn above every earlier child.
        idno = addMapLayersButton(this, context, idno);
        idno = addCompassView(this, context, idno);
        addCrossHairView(this, context, idno);
        // Created after all views exist; its pause and resume calls are made from OnActivityPause
        // and OnActivityResume.
        _realtimeTrackOverlay = new RealtimeTrackOverlay(this);
    }

    /**
     * Builds a vertical container below the top dummy view; addViewOnTop and removeViewFromTop
     * fill it at runtime and keep it GONE while it has no children.
     */
    private int addViewToHoldDynamicallyAddedViews(RelativeLayout rl, Context context, int idno) {
        LinearLayout view = new LinearLayout(context);
        view.setId(idno++);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setVisibility(View.GONE);
        _dynamicViewHolder = view;
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, _dummyDistView.getId());
        rl.addView(view, layoutParams);
        return idno;
    }

    /**
     * Inflates the download controller layout and keeps its top view, info label and download
     * button in fields; downloadGridAction later hands all three to DownloadGridController.
     */
    private int addDownloadGridControllerGridControls(
            LayoutInflater inflater, RelativeLayout rl,
            int idno) {
        LinearLayout view =
                (LinearLayout) inflater.inflate(R.layout.download_controller, null);
        view.setId(idno++);
        _dgcTopView = view;
        _dgcTopView.setVisibility(View.GONE);
        _dgcInfoLabel = (TextView) view.findViewById(R.id.infoLabel);
        _dgcDownloadButton = (Button) view.findViewById(R.id.downloadButton);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchors below the ETA button, so addRouteAssistanceBar must run first to create
        // _rsbarController and its button.
        layoutParams.addRule(RelativeLayout.BELOW, _rsbarController.getEtaButton().getId());
        rl.addView(view, layoutParams);
        return idno;
    }

    /**
     * Tapping this icon toggles download-grid mode; downloadGridAction swaps its image between the
     * download arrow and the cancel icon to show the current mode.
     */
    private int addDownloadIconButton(RelativeLayout rl, Context context,
            int idno) {
        ImageButton view = new ImageButton(context);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadGridAction();
            }
        });
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageResource(R.drawable.download_arrow);
        view.setBackgroundResource(R.drawable.transparent_button_selector_border);
        view.setId(idno++);
        _downloadIconButton = view;
        int w = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        int h = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.BELOW, _dgcTopView.getId());
        rl.addView(view, layoutParams);
        return idno;
    }

    /**
     * The crosshair fills the whole layout and is centred over the map; setUpRouteEditing switches
     * it to longer lines while a route is being edited.
     */
    private int addCrossHairView(RelativeLayout rl, Context context,
            int idno) {
        CrossHairView view =
                new CrossHairView(context);
        view.setId(idno++);
        _centerCrossHairs = view;
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(view, layoutParams);
        return idno;
    }

    private int addMapLayersButton(RelativeLayout rl, Context context,
            int idno) {
        ImageButton view = new ImageButton(context);
        _mapLayersView = view;
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageResource(R.drawable.maplayers);
        view.setBackgroundResource(R.drawable.transparent_button_selector_border);
        view.setId(idno++);
        int w = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        int h = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(w, h);
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.BELOW, _locFeedbackView.getId());
        rl.addView(view, layoutParams);
        return idno;
    }

    ImageButton getMapLayersView() {
        return _mapLayersView;
    }

    /**
     * Besides placing the icon, this registers the rotation listener on the map view, so the
     * compass follows map rotation from construction on.
     */
    private int addCompassView(RelativeLayout rl, Context context,
            int idno) {
        ImageView view = new ImageView(context);
        _compassView = view;
        view.setOnClickListener(_compassClickListener);
        _mapView.setMapViewRotatedListener(_mapViewRotatedListener);
        view.setId(idno++);
        view.setImageResource(R.drawable.compass_icon);
        int w = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        int h = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(w, h);
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.BELOW, _mapLayersView.getId());
        rl.addView(view, layoutParams);
        return idno;
    }

    private View _bubbleView;
    private BubbleViewController _bubbleViewController;
    private CrossHairView _centerCrossHairs;
    private Button _clearButton;
    private ImageView _compassView;
    private Button _dgcDownloadButton;
    private TextView _dgcInfoLabel;
    private LinearLayout _dgcTopView;
    private ImageButton _downloadIconButton;
    private LinearLayout _dynamicViewHolder;
    private ImageButton _mapLayersView;
    private Button _proButton;
    private ImageButton _rateMeButton;
    private BidirIterController _poiIterController;
    private LinearLayout _poiIterView;
    private Button _newRtPtButton;
    private RouteCreationController _routeEditingController;
    private View _routeEditingBar;
    private TextView _latLonLayerView;
    private TextView _locFeedbackView;
    private TextView _mylocLabel;
    private ImageButton _mylocButton;
    private TextView _dummyDistView;
    private TextView _speedBearingFeedbackView;
    private ZoomControls _zoomControls;

    /**
     * One instance per zoom button; the flag chosen at construction decides whether a click zooms
     * in or out by one level.
     */
    private static class ZoomControlListener
            implements
            android.view.View.OnClickListener {
        boolean _zoomin;
        MapViewLayout _mlv;

        public ZoomControlListener(boolean zoomin, MapViewLayout mlv) {
            _zoomin = zoomin;
            _mlv = mlv;
        }

        public void onClick(View v) {
            if (_zoomin) {
                // Zooms without animation, so repeated taps step straight from one level to the
                // next.
                _mlv.zoomIn(false);
            } else {
                _mlv.zoomOut(false);
            }
        }
    }

    private RouteStatusBarBuilder _rsbarController;

    /**
     * Builds the route status bar below the route editing bar, then an ETA button below and
     * left-aligned with it; the button is passed back to the status bar builder, which controls it
     * from then on.
     */
    private int addRouteAssistanceBar(RelativeLayout rl, Context context, int idno) {
        _rsbarController = new RouteStatusBarBuilder(this);
        View statusBar = _rsbarController.getView();
        statusBar.setId(idno++);
        _rsbarController.setVisibility(View.GONE);
        RelativeLayout.LayoutParams routeAssistLayout =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        routeAssistLayout.addRule(RelativeLayout.BELOW, _routeEditingBar.getId());
        rl.addView(statusBar, routeAssistLayout);

        Button etaButton = new Button(context);
        etaButton.setId(idno++);
        etaButton.setTypeface(Typeface.DEFAULT_BOLD);
        etaButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams etaButtonLayout =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        etaButtonLayout.addRule(RelativeLayout.BELOW, statusBar.getId());
        etaButtonLayout.addRule(RelativeLayout.ALIGN_LEFT, statusBar.getId());
        rl.addView(etaButton, etaButtonLayout);
        _rsbarController.setEtaButton(etaButton);
        return idno;
    }

    /**
     * The clear button sits above the speed and bearing view on the left; clicking it runs
     * clearAction, which tears down every overlay this layout manages.
     */
    private int addClearButton(RelativeLayout rl, Context context, int idno) {
        Button clearButton = new Button(context);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAction();
            }
        });
        _clearButton = clearButton;
        final String clearText = ViewUtil.getString(context, R.string.clear);

        clearButton.setText(clearText);
        clearButton.setId(idno++);
        RelativeLayout.LayoutParams clearButtonParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        clearButtonParams.addRule(RelativeLayout.ABOVE, _speedBearingFeedbackView.getId());
        clearButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addView(clearButton, clearButtonParams);
        // The button starts hidden; each action that puts something on the map calls
        // enableClearControl(true) to show it again.
        enableClearControl(false);
        return idno;
    }

    /**
     * Posts the visibility change to the activity's UI thread; the posted call then runs on the
     * main thread and takes the direct branch of enableClearControl.
     */
    private void postEnableClearControl(final boolean show) {
        Activity activity = (Activity) getContext();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                enableClearControl(show);
            }
        });
    }

    /**
     * Callable from any thread: off the main looper the change is reposted, because view
     * visibility may only be changed on the UI thread. This requires the context to be an
     * Activity.
     */
    void enableClearControl(boolean show) {
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (!isMainThread) {
            postEnableClearControl(show);
        } else {
            if (show) {
                _clearButton.setVisibility(View.VISIBLE);
            } else {
                _clearButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Launches the purchase flow through MapExpiredHelper, with the hosting activity as context.
     */
    private void proButtonAction() {
        Context ctxt = getContext();
        Activity activity = (Activity) ctxt;
        MapExpiredHelper.launchActivityOrBrowserForPurchase(activity);
    }

    /**
     * Inflates the pro button, places it above the clear button on the left and keeps it hidden;
     * showProButtonIfNecesary decides later whether it appears.
     */
    private int addProButton(RelativeLayout rl, int idno, LayoutInflater inflater) {
        Button proButton = (Button) inflater.inflate(R.layout.pro_button, null);

        proButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                proButtonAction();
            }
        });

        _proButton = proButton;
        proButton.setId(idno++);
        RelativeLayout.LayoutParams proButtonParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);

        proButtonParams.setMargins(margin, margin, margin, margin);
        proButtonParams.addRule(RelativeLayout.ABOVE, _clearButton.getId());
        proButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addView(proButton, proButtonParams);
        proButton.setVisibility(View.GONE);
        return idno;
    }

    /**
     * Shows or hides the pro button according to SubscrDb.showPurchaseButton, so calling it again
     * after the subscription state changes updates the button.
     */
    void showProButtonIfNecesary() {
        SubscrDb subscrdb = SubscrDb.getInstance();
        boolean showProButton = subscrdb.showPurchaseButton();
        if (showProButton) {
            _proButton.setVisibility(View.VISIBLE);
        } else {
            _proButton.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the click to the activity, which handles the permanent rate-me button.
     */
    private void rateMeButtonClick() {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) getContext();
        activity.userClickedOnPermanentRatemeButton();
    }

    void setRateMeButtonVisibility(int visibility) {
        _rateMeButton.setVisibility(visibility);
    }

    /**
     * Places the rate-me button above the my-location button on the right, with the same 50-point
     * size and padding as that button.
     */
    private int addRateMeButton(RelativeLayout rl, Context context, int idno) {
        ImageButton view = new ImageButton(context);
        _rateMeButton = view;
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rateMeButtonClick();
            }
        });
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageResource(R.drawable.rate_me_button);
        view.setBackgroundResource(R.drawable.borderless_button_selector);
        view.setId(idno++);
        view.setPadding(0, 0, 0, 0);
        int w = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        int h = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        int margin = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.addRule(RelativeLayout.ABOVE, _mylocButton.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(view, layoutParams);
        return idno;
    }

    /**
     * Stages a single custom source with center-after-load set, commits it, then sets the style
     * URL; the commit comes before the style so the style finds the staged source.
     */
    void prepareForMap(String mapKey, String sourceName, String url, int mode, String styleUrl) {
        _mapKey = mapKey;
        setUpParsedSourceUpdateCustom(sourceName, mapKey, url, false, mode, true);
        _mapView.commitTmpParsedSourceUpdate();
        setMapViewStyleUrl(styleUrl);
    }

    /**
     * Creates the my-location overlay manager on first use and passes every position, recenter
     * flag, marker flag and bearing to it.
     */
    void setCurrentLocation(GridPosition pos, boolean recenter, boolean setMarker,
            float currBearing) {
        if (_mylocManager == null) {
            _mylocManager = new MyLocationOverlayManager(this);
        }
        _mylocManager.setCurrentLocation(pos, recenter, setMarker, currBearing);
    }

    /**
     * Cancels a running one-shot fetch and hides its LOCATING text, then clears the location shown
     * on the map; either step is skipped if there is nothing to undo.
     */
    void clearMyLocationAction() {
        if (_locationGetter != null) {
            _locationGetter.cancel();
            _locFeedbackView.setVisibility(View.GONE);
            _locationGetter = null;
        }
        if (_mylocManager != null) {
            _mylocManager.clearMyLocation();
        }
    }

    public void updateWindDirection(double newAngle) {
        if (_mylocManager != null) {
            _mylocManager.updateWindDirection(newAngle);
        }
    }

    /**
     * Runs only after the expiry check allows it; shows LOCATING, starts a GetCurrentLocation task
     * that reports to updateLocation, and shows the clear button.
     */
    private void mylocationActionRegularBody() {
        if (_locationGetter == null) {
            _locFeedbackView.setVisibility(View.VISIBLE);
            _locFeedbackView.setText(LOCATING_STRING);
            _locationGetter = new GetCurrentLocation(this, getContext());
            _locationGetter.execute();
            enableClearControl(true);
        }
    }

    /**
     * Starts a map expiry check tagged with MY_LOCATION_OPER_ID; the fetch itself begins in
     * mapExpiryCheckResults. A second tap while a fetch is running does nothing.
     */
    private void mylocationActionRegular() {
        if (_locationGetter == null) {
            Integer integ = new Integer(MY_LOCATION_OPER_ID);
            MapExpiredHelper mex = new MapExpiredHelper((ActivityWithBuiltInDialogs) getContext(),
                    integ,
                    this);
            mex.execute();
        }
    }

    /**
     * Clearing the interaction flag lets course-up rotation and recentering resume on the next fix
     * before the status bar handles the rest.
     */
    private void mylocationActionInRouteAssistanceMode() {
        _mapView.setInteractingWithMap(false);
        _rsbarController.mylocationActionInRouteAssistanceMode();
    }

    /**
     * Clears the interaction flag and applies the last known location at once, so the map snaps
     * back without waiting for the next fix; with no known location it waits for locationUpdated.
     */
    private void mylocationActionInAutoFollowMode() {
        _mapView.setInteractingWithMap(false);
        Location location = TrackManager.getLastKnownLocation();
        if (location != null) {
            updateLocationForAutoFollow(location);
        }
    }

    /**
     * Route assistance takes precedence over follow mode; only when both are off does the button
     * start a one-shot location fetch.
     */
    private void mylocationButtonClick() {
        if (RouteAssistanceService.getRouteAssistanceOn()) {
            mylocationActionInRouteAssistanceMode();
        } else if (TrackManager.getFollowLocationOn()) {
            mylocationActionInAutoFollowMode();
        } else {
            mylocationActionRegular();
        }
    }

    public void mylocationAction() {
        mylocationButtonClick();
    }

    /**
     * Turns follow mode on, or off while it is on. A refused location permission gives My
     * Location's error dialog and leaves follow mode off.
     */
    public void followLocationAction() {
        if (TrackManager.getFollowLocationOn()) {
            TrackManager.stopFollowLocation();
        } else {
            try {
                TrackManager.startFollowLocation(getContext(), this);
            } catch (SecurityException e) {
                updateLocation(null, "Location permission denied.");
            }
        }
    }

    /** Shows the map centre's latitude and longitude, or hides it while it shows. */
    public void latLonAction() {
        if (_latLonLayer == null) {
            _latLonLayer = new LatLonLayer(this);
        }
        _latLonLayer.showLatLonLayer(this, !containsOverlayViewController(_latLonLayer));
    }

    /** Puts the distance and bearing markers over the map, or ends that mode while it is on. */
    public void distBearingAction() {
        if (_distBearingView != null) {
            endDistBearingAction();
        } else {
            _distBearingView = new DistanceBearingView(getContext(), this);
            addOverlayViewController(_distBearingView, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Ignores results the helper says are not okay or that carry no user object; the user object
     * is cast to Integer, so any other tag type passed in would throw here.
     */
    public void mapExpiryCheckResults(boolean mapHasExpired,
            boolean okayToDoOperation,
            Object userObj) {
        if (okayToDoOperation && userObj != null) {
            Integer integ = (Integer) userObj;
            switch (integ) {
                case MY_LOCATION_OPER_ID:
                    mylocationActionRegularBody();
                    break;
            }
        }
    }

    /**
     * The Resume label never shows when neither route assistance nor follow mode is on. After a
     * compass tap it is shown unless course-up is disabled in preferences; otherwise it follows
     * whether the map reports user interaction.
     */
    private void setMyLocLabelVisibility(boolean tappedOnCompass) {
        boolean autoFollowOn = TrackManager.getFollowLocationOn();
        boolean assistanceOn = RouteAssistanceService.getRouteAssistanceOn();
        if (!assistanceOn && !autoFollowOn) {
            _mylocLabel.setVisibility(View.GONE);
        } else if (tappedOnCompass) {
            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            boolean courseUpDisabled = prefs.getCourseUpDisabled();
            if (!courseUpDisabled) {
                _mylocLabel.setVisibility(View.VISIBLE);
            }
        } else {
            boolean interacting = _mapView.getInteractingWithMap();
            if (interacting) {
                _mylocLabel.setVisibility(View.VISIBLE);
            } else {
                _mylocLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by the map view; leaving interaction always hides the Resume label, while entering it
     * applies the rules in setMyLocLabelVisibility.
     */
    public void interactingWithMap(boolean val, boolean tappedCompass) {
        if (!val) {
            _mylocLabel.setVisibility(View.GONE);
        } else {
            setMyLocLabelVisibility(tappedCompass);
        }
    }

    /**
     * Called with a fix or an error by the location fetch and by followLocationAction; both paths
     * end on the UI thread by hiding LOCATING and clearing _locationGetter, so the button can
     * start a new fetch.
     */
    public void updateLocation(final Location loc, final String error) {
        final ActivityWithBuiltInDialogs activity =
                (ActivityWithBuiltInDialogs) getContext();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (loc != null) {
                    GridPosition newCenter = new WGS84Position(loc.getLatitude(), loc.getLongitude());
                    // Recenters on the fix without a heading marker and with bearing 0, then
                    // records the my-location use for the rating prompt.
                    setCurrentLocation(newCenter, true, false, 0.0f);
                    activity.significantEventForRating(FeatureFlag.MY_LOCATION, false);
                } else {
                    String title = "GPS Error.";
                    String message = "MyLocation Failed: " + error;
                    activity.prepareInfoDialog(title, message, null);
                    activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
                }
                _locFeedbackView.setVisibility(View.GONE);
                _locationGetter = null;
            }
        });
    }

    /**
     * Each fix goes first to route assistance, with the status bar as its UI listener, then to
     * auto-follow, both on the UI thread.
     */
    public void locationUpdated(final android.location.Location loc, final boolean firstFix) {
        Activity activity = (Activity) getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                RouteAssistanceService.locationReceived(loc, getRouteAssistUIListener());
                updateLocationForAutoFollow(loc);
            }
        });
    }

    public void updateLocationForAutoFollow(Location loc) {
        if (loc != null) {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            double speed = loc.getSpeed();
            // While the user is moving the map this is false, and since it is passed as both
            // course-up and recenter, the map neither rotates nor recenters under the user's hand.
            boolean courseup = _mapView.getInteractingWithMap() ? false : true;
            setCurrentLocationWithAutoRotation(latitude, longitude, speed, courseup, courseup);
        }
    }

    private HeadingCalculator getHeadingCalculator() {
        if (_headingComputer == null) {
            _headingComputer = new HeadingCalculator();
        }
        return _headingComputer;
    }

    /**
     * The heading comes from the shared HeadingCalculator; it drives the speed text, the map
     * rotation and the location marker's bearing.
     */
    void setCurrentLocationWithAutoRotation(double newLat, double newLon, double speed,
            boolean courseup, boolean recenter) {
        float angleWrtLastLocToNorthAxis =
                getHeadingCalculator().getHeading((float) newLat, (float) newLon);
        setSpeedFeedbackView(speed, angleWrtLastLocToNorthAxis, true);
        // Rotation happens only for a heading above 0 with course-up requested and allowed in
        // preferences. The map is turned the opposite way so the direction of travel points up: a
        // heading of 90 sets direction -90.
        if (angleWrtLastLocToNorthAxis > 0.0f && courseup) {
            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            boolean courseUpDisabled = prefs.getCourseUpDisabled();
            if (!courseUpDisabled) {
                _mapView.setDirection(-angleWrtLastLocToNorthAxis, false);
            }
        }

        GridPosition pos = new WGS84Position(newLat, newLon);
        setCurrentLocation(pos, recenter, true, angleWrtLastLocToNorthAxis);
    }

    /**
     * Tears down the location fetch, viewed tracks, POI results, stations and track playback, ends
     * route assistance only if it is on, and finally hides the clear button.
     */
    public void clearAction() {
        clearMyLocationAction();
        clearViewTracks();
        clearFlatPOIsAction();
        clearStationOverlay();
        clearPlayTracks();
        if (RouteAssistanceService.getRouteAssistanceOn()) {
            doneWithAutoAssistMode();
        }
        enableClearControl(false);
    }

    private void showRelevantIterControls() {
    }

    public void showPoiIterControls() {
        _poiIterController.setVisibility(View.VISIBLE);
        showRelevantIterControls();
    }

    public void hidePoiIterControls() {
        _poiIterController.setVisibility(View.GONE);
    }

    public TextView getLatLonView() {
        return _latLonLayerView;
    }

    private void endDistBearingAction() {
        if (_distBearingView != null) {
            removeOverlayViewController(_distBearingView);
            _distBearingView = null;
        }
    }

    public void searchPoisAction() {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) getContext();
        activity.prepareTextInputDialog("Search Points of Interest", "Name", _searchQueryEnteredCallback);
        activity.showDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
    }

    /**
     * The database search runs on a new thread; its results come back through searchResults, which
     * posts them to the UI thread.
     */
    private void searchPoi(final String textEntered) {
        new Thread(new Runnable() {
            public void run() {
                PoiDb.searchPois(textEntered, Polygon.CENTROID_ZOOM, MapViewLayout.this);
            }
        }).start();
    }

    /**
     * May be called from the search thread, so the result is wrapped in a PostSearchResult and run
     * on the activity's UI thread.
     */
    public void searchResults(boolean err, String errMsg, PoiCollection searchResults) {
        ((Activity) getContext()).runOnUiThread(new PostSearchResult(err, errMsg, searchResults));
    }

    private void PostSearchResultOperator(boolean err, String errMsg, PoiCollection searchResults) {
        // err is checked first, so a failed search whose collection is null never reaches getSize;
        // an empty result gives a "No point of interest matched" dialog instead of an empty
        // overlay.
        if (err || searchResults.getSize() == 0) {
            ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) getContext();
            activity.prepareInfoDialog("Search Points of Interest",
                    err ? errMsg : "No point of interest matched.", null);
            activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
        } else {
            showFlatPOIsAction(searchResults);
        }
    }

    void setUpAugmentedRoute(RouteAugmentedWithAssistance augmentedRoute, boolean reinit) {
        _rsbarController.addUIElementsToMap(augmentedRoute);
        enableClearControl(true);
    }

    /**
     * Hides the speed view, clears the interaction flag and removes the route status bar's map
     * elements; the NaN values are never formatted because show is false.
     */
    void doneWithAutoAssistMode() {
        setSpeedFeedbackView(Double.NaN, Double.NaN, false);
        _mapView.setInteractingWithMap(false);
        _rsbarController.removeUIElementsFromMap();
    }

    RouteAssistUIListener getRouteAssistUIListener() {
        return _rsbarController;
    }

    public void startRouteEditing(TrackStore.TrackEntry trackEntry, EditableRoute editableRoute) {
        _routeEditingController.startRouteEditing(trackEntry, editableRoute);
    }

    public boolean isRouteEditingOn() {
        return _routeEditingController.isRouteEditingOn();
    }

    /**
     * Returns true only when the distance and bearing mode was on and has been ended here, telling
     * the caller the escape was used.
     */
    public boolean handleEscape() {
        boolean retval = false;
        if (_distBearingView != null) {
            endDistBearingAction();
            retval = true;
        }
        return retval;
    }

    /**
     * Controllers are walked from last added to first, so the newest overlay repositions its
     * children first.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Vector overlayViewControllers = getOverlayViewControllers();
        boolean haveControllers = false;
        int sz = 0;
        if (overlayViewControllers != null &&
                (sz = overlayViewControllers.size()) > 0) {
            haveControllers = true;
        }
        if (haveControllers) {
            // All four dispatch loops below walk the same Vector in this reverse order; a change
            // to the order of one should be matched in the others.
            for (int i = sz - 1; i >= 0; i--) {
                OverlayViewController layer =
                        (OverlayViewController) overlayViewControllers.elementAt(i);
                layer.reposition_children(changed, left, top, right, bottom);
            }
        }
    }

    public void mapViewUpdated() {
        Vector overlayViewControllers = getOverlayViewControllers();
        boolean haveControllers = false;
        int sz = 0;
        if (overlayViewControllers != null &&
                (sz = overlayViewControllers.size()) > 0) {
            haveControllers = true;
        }
        if (haveControllers) {
            for (int i = sz - 1; i >= 0; i--) {
                OverlayViewController layer =
                        (OverlayViewController) overlayViewControllers.elementAt(i);
                layer.mapViewUpdated();
            }
        }
    }

    public void mapViewUpdateFinished() {
        Vector overlayViewControllers = getOverlayViewControllers();
        boolean haveControllers = false;
        int sz = 0;
        if (overlayViewControllers != null &&
                (sz = overlayViewControllers.size()) > 0) {
            haveControllers = true;
        }
        if (haveControllers) {
            for (int i = sz - 1; i >= 0; i--) {
                OverlayViewController layer =
                        (OverlayViewController) overlayViewControllers.elementAt(i);
                layer.mapViewUpdateFinished();
            }
        }
    }

    public boolean handleSingleTap(float xclick, float yclick) {
        Vector overlayViewControllers = getOverlayViewControllers();
        boolean haveControllers = false;
        int sz = 0;
        if (overlayViewControllers != null &&
                (sz = overlayViewControllers.size()) > 0) {
            haveControllers = true;
        }
        if (haveControllers) {
            // The first controller, newest first, that returns true consumes the tap and later
            // ones are not asked; false tells the map view no overlay used it.
            for (int i = sz - 1; i >= 0; i--) {
                OverlayViewController layer =
                        (OverlayViewController) overlayViewControllers.elementAt(i);
                boolean handled = layer.handleSingleTap(xclick, yclick);
                if (handled) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean handleLongTouch(float xclick, float yclick) {
        Vector overlayViewControllers = getOverlayViewControllers();
        boolean haveControllers = false;
        int sz = 0;
        if (overlayViewControllers != null &&
                (sz = overlayViewControllers.size()) > 0) {
            haveControllers = true;
        }
        if (haveControllers) {
            for (int i = sz - 1; i >= 0; i--) {
                OverlayViewController layer =
                        (OverlayViewController) overlayViewControllers.elementAt(i);
                boolean handled = layer.handleLongTouch(xclick, yclick);
                if (handled) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeOverlayLayer(OverlayLayer layer) {
    }

    public boolean containsOverlayLayer(OverlayLayer layer) {
        return false;
    }

    public void addOverlayLayer(OverlayLayer layer) {
    }

    public void redrawLayer(OverlayLayer layer) {
    }

    /**
     * The map view returns Mercator x and y as doubles with its zoom level; they are rounded to
     * the nearest integer, 1234.6 becoming 1235, before being turned into a grid position at that
     * zoom.
     */
    public GridPosition getLatLonFromPixel(int xscreen, int yscreen) {
        DoubleCoordAndInt merccoord =
                _mapView.pixelToMercator(xscreen, yscreen);
        int mercx = (int) Math.round(merccoord.x);
        int mercy = (int) Math.round(merccoord.y);
        int atzoom = merccoord.z;
        CanvasPoint cp = new CanvasPoint(mercx, mercy);
        return ProjectionUtil.toGridPosition(cp, atzoom);
    }

    public void setSpeedFeedbackView(double speedInMetresPerSec, double heading, boolean show) {
        if (!show) {
            _speedBearingFeedbackView.setVisibility(View.GONE);
        } else {
            _speedBearingFeedbackView.setVisibility(View.VISIBLE);
            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            String textToShow = "";
            boolean showBearing = true;
            if (showBearing) {
                // Truncates toward zero at two decimals through a long cast: 123.4567 becomes
                // 12345, then 123.45. The text reads as the heading with a degree sign, then speed
                // and units from preferences.
                float headingToTwoDecimal = (float) (((long) (heading * 100.0)) / 100.0);
                textToShow = headingToTwoDecimal + "" + "\u00B0" + ", " +
                        prefs.getSpeed(speedInMetresPerSec) + " " +
                        prefs.getSpeedUnits();
            }
            _speedBearingFeedbackView.setText(textToShow);
        }
    }

    boolean shouldShowOpacityControl(String inputMapKey) {
        boolean okayToDraw = false;
        if (okayToDraw) {
            boolean isBaseMap = BaseMap.isBaseMapKey(inputMapKey);
            if (isBaseMap) {
                boolean isGlobalArea = BaseMap.isGlobalAreaBaseMapKey(inputMapKey);
                if (!isGlobalArea) {
                    return false;
                }
            }
            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            if (prefs.getShowBaseMapType() != BaseMap.BASE_TYPE_NONE) {
                return true;
            }
        }
        return false;
    }

    private SeekBar getOpacityControl(Context context, String inputMapKey) {
        return _opacityControl;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private Vector getOverlayViewControllers() {
        return _overlayViewControllers;
    }

    /**
     * The controller is always added to the dispatch list; it becomes a child view only when it is
     * a View and layout params are given, so HighlightPolygonAtCenter, added with null params,
     * receives events without being added as a view.
     */
    public void addOverlayViewController(OverlayViewController layer, RelativeLayout.LayoutParams layoutParams) {
        if (_overlayViewControllers == null) {
            _overlayViewControllers = new Vector();
        }
        _overlayViewControllers.addElement(layer);
        if (layoutParams != null && layer instanceof View) {
            addView((View) layer, layoutParams);
        }
    }

    /**
     * The child view is removed only if the controller was in the list, so a controller never
     * registered leaves the view tree untouched.
     */
    public boolean removeOverlayViewController(OverlayViewController layer) {
        boolean removed = false;
        if (_overlayViewControllers != null) {
            removed = _overlayViewControllers.removeElement(layer);
            if (removed && layer instanceof View) {
                removeView((View) layer);
            }
        }
        return removed;
    }

    public boolean containsOverlayViewController(OverlayViewController layer) {
        return _overlayViewControllers != null ? _overlayViewControllers.contains(layer) : false;
    }

    /**
     * Creates the edge-unique track manager on first use, so later arrays are added to the same
     * manager until clearViewTracks releases it.
     */
    void addEdgeUniqueTrackArray(Vector arrayOfLonLatEuts) {
        if (_eutoverlayManager == null) {
            _eutoverlayManager = new EdgeUniqueTrackOverlayManager(this);
        }
        enableClearControl(true);
        _eutoverlayManager.addEdgeUniqueTrackArray(arrayOfLonLatEuts);
    }

    private void clearViewTracks() {
        if (_eutoverlayManager != null) {
            _eutoverlayManager.deallocObject();
            _eutoverlayManager = null;
        }
    }

    /**
     * Takes longitude first, but LatLng wants latitude first, so the arguments are swapped when
     * building the coordinate.
     */
    public void moveMapToLonLat(double longitude, double latitude) {
        LatLng coordinate = new LatLng(latitude, longitude);
        _mapView.setCenterCoordinate(coordinate);
    }

    void moveMapTo(CanvasPoint cp, int atzoom) {
        WGS84Position pos = ProjectionUtil.toGridPosition(cp, atzoom);
        LatLng coordinate = new LatLng(pos.latitude, pos.longitude);
        _mapView.setCenterCoordinate(coordinate);
    }

    /**
     * Cancels running transitions first so the step is taken from the map's present zoom; from
     * 12.4 this sets 13.4.
     */
    void zoomIn(boolean animated) {
        _mapView.cancelTransitions();
        double currZoom = _mapView.getZoomLevel();
        _mapView.setZoomLevel(currZoom + 1.0, animated);
    }

    void zoomOut(boolean animated) {
        _mapView.cancelTransitions();
        double currZoom = _mapView.getZoomLevel();
        _mapView.setZoomLevel(currZoom - 1.0, animated);
    }

    /**
     * Returns true after showing a connectivity dialog when the device has no network, and false
     * when connected, without a dialog.
     */
    boolean giveMessageIfNotConnectedToNetwork() {
        boolean errorMessageGiven = false;
        final ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) getContext();
        if (!NetworkUtil.connectedToNetwork(activity)) {
            String title = "Network Connectivity Issue";
            String message = "It looks like device is not connected to a Wifi / Data network. Please make sure that the device has internet connectivity and retry.";
            activity.prepareInfoDialog(title, message, null);
            activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
            errorMessageGiven = true;
        }
        return errorMessageGiven;
    }

    /**
     * Toggles download-grid mode. Turning it on needs a network; without one the dialog is shown
     * and the mode stays off. Turning it on also swaps the icon to cancel and refreshes the rating
     * parameters.
     */
    void downloadGridAction() {
        if (_dgc == null) {
            boolean errorMessageGiven = giveMessageIfNotConnectedToNetwork();
            if (!errorMessageGiven) {
                _dgc = new DownloadGridController(this,
                        _dgcTopView, _dgcDownloadButton, _dgcInfoLabel);
                _dgc.addToMap();
                _downloadIconButton.setImageResource(R.drawable.cancelmode);
                Activity activity = (Activity) getContext();
                RatingParamsDb rdb = RatingParamsDb.getInstance(activity);
                rdb.refreshParams(activity);
            }
        } else {
            _dgc.removeFromMap();
            _dgc = null;
            _downloadIconButton.setImageResource(R.drawable.download_arrow);
        }
    }

    boolean isDownloadGridEnabled() {
        return _dgc != null;
    }

    void downloadUsingGrid() {
        downloadGridAction();
    }

    /**
     * Leaves download-grid mode if it is on, then rebuilds sources and style through
     * setStyleRegular.
     */
    void postSuccessfulDownload() {
        if (isDownloadGridEnabled()) {
            downloadGridAction();
        }
        setStyleRegular();
    }

    private static boolean isOfflineBaseMapSourcekey(String sourceKey) {
        return (sourceKey == null || sourceKey.equals("basemap"));
    }

    /**
     * Name of the raster source used when a non-vector base map is chosen;
     * setUpParsedSourceUpdateBaseMap stages it next to the disabled vector source.
     */
    private static final String FOREIGN_BASEMAP_RASTER_SOURCENAME = "basemap_raster";

    /**
     * Every source staged here takes its fetch mode from the map network preference unless strict
     * offline is forced.
     */
    private void setUpHuntingSource(String name, String sourceKey, boolean explicitlyDisabled,
            String url, String alternateUrl,
            boolean forceStrictOffline) {
        int mode = MapView.TILE_FETCH_MODE_HYBRID;
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        int requestMode = prefs.getMapNetworkMode();
        // Preference 0 gives hybrid, 1 file only and 2 network only; any other value keeps the
        // hybrid default set above.
        switch (requestMode) {
            case 0:
                mode = MapView.TILE_FETCH_MODE_HYBRID;
                break;
            case 1:
                mode = MapView.TILE_FETCH_MODE_FILE_ONLY;
                break;
            case 2:
                mode = MapView.TILE_FETCH_MODE_NETWORK_ONLY;
                break;
        }
        // Forced offline wins over the preference: a network-only preference of 2 still ends up
        // file only.
        if (forceStrictOffline) {
            mode = MapView.TILE_FETCH_MODE_FILE_ONLY;
        }
        _mapView.addToTmpParsedSourceUpdate(name, sourceKey, url,
                explicitlyDisabled, mode, alternateUrl);
    }

    private void setUpParsedSourceUpdateBaseMap(boolean enableForeignMap,
            String foreignBaseSourceKey, String foreignBaseSourceUrl,
            boolean forceStrictOffline) {
        // With the vector base map, the openmaptiles source is enabled and the
        // "background_loading" layer is removed; the list of removed layers is cleared first so
        // only this one id is on it.
        if (!enableForeignMap) {
            setUpHuntingSource("openmaptiles", "openmaptiles", false,
                    "asset://styles/openmaptiles.json",
                    "asset://styles/openmaptiles.json",
                    forceStrictOffline);
            _mapView.setEnableForeignBaseMap(false);
            _mapView.clearStyleLayerIDsToRemove();
            _mapView.addStyleLayerIDToRemove("background_loading");
        } else {
            setUpHuntingSource("openmaptiles", "openmaptiles", true,
                    "asset://styles/openmaptiles.json",
                    "asset://styles/openmaptiles.json",
                    forceStrictOffline);
            BaseMapSources bms = BaseMapSources.getInstance();
            String alternateUrl = bms.getMbglFileUrlForBasemapSource(foreignBaseSourceKey);
            ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) getContext();
            boolean connected = NetworkUtil.connectedToNetwork(activity);
            setUpHuntingSource(FOREIGN_BASEMAP_RASTER_SOURCENAME,
                    foreignBaseSourceKey, false,
                    connected ? foreignBaseSourceUrl : alternateUrl,
                    alternateUrl, forceStrictOffline);
            _mapView.setEnableForeignBaseMap(true);
            _mapView.clearStyleLayerIDsToRemove();
            _mapView.addStyleLayerIDToRemove("background_basemap");
        }

        // The two blc sources are staged in both cases, and contours are staged as well but
        // disabled when the preference turns elevation contours off.
        setUpHuntingSource("blchires", "blchires", false,
                "asset://styles/blchires.json",
                "asset://styles/blchires.json",
                forceStrictOffline);
        setUpHuntingSource("blclowres", "blclowres", false,
                "asset://styles/blclowres.json",
                "asset://styles/blclowres.json",
                forceStrictOffline);

        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        boolean disableContours = prefs.getDisableElevationContours();
        setUpHuntingSource("contours", "contours", disableContours,
                "asset://styles/contours.json",
                "asset://styles/contours.json",
                forceStrictOffline);
        // The grid source is staged only while a grid level is set, so setEnableGridSource takes
        // effect on the next source build.
        if (_gridLevel != -1) {
            addGridToParsedSourceUpdate();
        }

        // User layer preferences then disable their objects in the map view after all sources are
        // staged.
        UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
        userLayerPrefs.updateDisabledObjectsInMbglMap(_mapView);
    }

    /**
     * Stages one source with an empty alternate URL and tells the map view whether to recenter
     * once the source has loaded.
     */
    private void setUpParsedSourceUpdateCustom(String sourcenameInJson, String sourceKey,
            String url,
            boolean explicitlyDisabled, int mode, boolean setCenterAfterLoad) {
        _mapView.addToTmpParsedSourceUpdate(sourcenameInJson, sourceKey, url,
                explicitlyDisabled, mode, "");
        _mapView.setCenterAfterSourceIsLoaded(setCenterAfterLoad);
    }

    private void setUpParsedSourceUpdateBaseMapSaved(boolean forceStrictOffline) {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String baseMapSourceKey = prefs.getBaseMapSourceKey();
        BaseMapSources bms = BaseMapSources.getInstance();
        boolean isbasemapVector = bms.isBaseMapVector(baseMapSourceKey);
        String url = "";
        if (!isbasemapVector) {
            url = bms.getBaseMapJsonUrl(baseMapSourceKey);
            // A raster base map without a JSON URL falls back to the vector path, so a missing or
            // empty URL still yields a usable map.
            if (url == null || url.equals("")) {
                isbasemapVector = true;
            }
        }

        if (isbasemapVector) {
            setUpParsedSourceUpdateBaseMap(false, "", "", forceStrictOffline);
        } else {
            setUpParsedSourceUpdateBaseMap(true, baseMapSourceKey, url, forceStrictOffline);
        }
    }

    private void setUpParsedSourceUpdateSaved(boolean forceStrictOffline) {
        setUpParsedSourceUpdateBaseMapSaved(forceStrictOffline);
    }

    /**
     * The offline check may show the strict offline dialog; its result then forces file-only
     * fetching for every staged source.
     */
    private void setUpParsedSourceUpdateRegular() {
        boolean forceStrictOffline = giveForcedOfflineModeMessage();
        setUpParsedSourceUpdateSaved(forceStrictOffline);
    }

    /**
     * The grid source always uses network-only fetching, with a tile JSON URL looked up for the
     * current grid level.
     */
    private void addGridToParsedSourceUpdate() {
        RestUrls rurls = RestUrls.getInstance();
        String url = rurls.getGridTileJsonUrl(_gridLevel);
        _mapView.addToTmpParsedSourceUpdate(MapView.DOWNLOADGRID_SOURCENAME,
                MapView.DOWNLOADGRID_SOURCEKEY, url, false,
                MapView.TILE_FETCH_MODE_NETWORK_ONLY, "");
    }

    private static boolean isStyleUrlEncrypted(String url) {
        return true;
    }

    /**
     * A non-empty URL is recorded in the persistent map state before the style is applied; a null
     * or empty URL is still passed to the map view but not recorded.
     */
    private void setMapViewStyleUrl(String url) {
        _cachedStyleUrl = url;
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        PersistentMapState persMapState = prefs.getPersistentMapState();

        if (_cachedStyleUrl != null && !_cachedStyleUrl.equals("")) {
            persMapState.setStyleUrl(_cachedStyleUrl);
        }
        _mapView.setStyleUrl(url, isStyleUrlEncrypted(url));
    }

    /**
     * Looks up the style URL for the base map source chosen in preferences.
     */
    private void setSavedStyleUrl() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String baseMapSourceKey = prefs.getBaseMapSourceKey();
        BaseMapSources bms = BaseMapSources.getInstance();

        String styleUrl = bms.getStyleUrl(baseMapSourceKey);
        setMapViewStyleUrl(styleUrl);
    }

    /**
     * Units are synced first, then sources are staged and committed before the style URL is set,
     * so the style loads against the new sources; the highlight polygon control is updated last.
     */
    void setStyleRegular() {
        MGLMapHelper.syncHDLUnits(_mapView);
        setUpParsedSourceUpdateRegular();
        _mapView.commitTmpParsedSourceUpdate();
        setSavedStyleUrl();
        addOrRemoveHighlightPolygonControl();
    }

    public void restartMap() {
        setStyleRegular();
    }

    /**
     * Restores zoom, centre and direction from saved state on every resume, but builds the style
     * only the first time, as tracked by _styleSet.
     */
    private void restorePersistentMapState() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        PersistentMapState persMapState = prefs.getPersistentMapState();
        _mapView.setZoomLevel(persMapState.getZoom());
        double latitude = persMapState.getLatitude();
        double longitude = persMapState.getLongitude();
        _mapView.setCenterCoordinate(new LatLng(latitude, longitude));
        double direction = persMapState.getDirection();
        _mapView.setDirection(direction);
        if (!_styleSet) {
            setStyleRegular();
            _styleSet = true;
        }
    }

    /**
     * Reads the map's current centre, zoom and direction into the persistent state and asks
     * preferences to save it, so the next resume restores the same view.
     */
    private void savePersistentMapState() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        PersistentMapState persMapState = prefs.getPersistentMapState();
        LatLng pos = _mapView.getCenterCoordinate();
        double longitude = pos.getLongitude();
        persMapState.setLongitude(longitude);
        double latitude = pos.getLatitude();
        persMapState.setLatitude(latitude);
        double zoomLevel = _mapView.getZoomLevel();
        persMapState.setZoom(zoomLevel);
        double direction = _mapView.getDirection();
        persMapState.setDirection(direction);
        prefs.savePersistentMapState();
    }

    private static void setUpMbglCoreForNauticalStyle(MapView mapView) {
        mapView.setUpNauticalFonts();
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        mapView.setTopDirForFiles(prefs.getTopDirForMGLMapFiles());
    }

    /**
     * Moves the centre first, then sets zoom and direction, each without animation.
     */
    public void setLonLatZoomDirection(double longitude, double latitude, double zoom,
            double direction) {
        moveMapToLonLat(longitude, latitude);
        _mapView.setZoomLevel(zoom);
        _mapView.setDirection(direction);
    }

    /**
     * Redraws the crosshair at once after switching between the longer crosshair for route editing
     * and the normal one.
     */
    void setUpRouteEditing(boolean editingOn) {
        if (editingOn) {
            _centerCrossHairs.setLongerCrossHairs(true);
        } else {
            _centerCrossHairs.setLongerCrossHairs(false);
        }
        _centerCrossHairs.invalidate();
    }

    void clearFlatPOIsAction() {
        if (_flatPoiListIterController != null) {
            _flatPoiListIterController.removeUIElementsFromMap();
            _flatPoiListIterController = null;
        }
    }

    PoiIteratorOverlayViewController getFlatPoiListIterController() {
        return _flatPoiListIterController;
    }

    /**
     * Removes any earlier result overlay first, so only one POI list is on the map at a time.
     */
    void showFlatPOIsAction(PoiCollection poiCollection) {
        clearFlatPOIsAction();
        _flatPoiListIterController = new PoiIteratorOverlayViewController(this,
                poiCollection, _poiIterController);
        _flatPoiListIterController.addUIElementsToMap();
        enableClearControl(true);
    }

    /**
     * Makes the holder visible whenever a view is added; removeViewFromTop hides it again once the
     * last child is gone.
     */
    public void addViewOnTop(View view, LinearLayout.LayoutParams params) {
        _dynamicViewHolder.addView(view, params);
        _dynamicViewHolder.setVisibility(View.VISIBLE);
    }

    public void removeViewFromTop(View view) {
        _dynamicViewHolder.removeView(view);
        int childCount = _dynamicViewHolder.getChildCount();
        if (childCount == 0) {
            _dynamicViewHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first list is shown while the overlay exists; later lists are ignored until
     * clearStationOverlay releases it.
     */
    void setStationList(Vector stations) {
        if (_stationOverlay == null) {
            _stationOverlay = new StationEntryOverlayManager(this, stations);
            _stationOverlay.addUIElementsToMap();
            enableClearControl(true);
        }
    }

    void clearStationOverlay() {
        if (_stationOverlay != null) {
            _stationOverlay.removeUIElementsFromMap();
            _stationOverlay = null;
        }
    }

    /**
     * The camera is saved after the map view is paused, and the NMEA instruments service is
     * stopped.
     */
    void OnActivityPause() {
        _mapView.onPause();
        savePersistentMapState();
        _realtimeTrackOverlay.OnActivityPause();
        NmeaInstrumentsService.stop();
    }

    /**
     * The map view is resumed before the saved camera is restored, and the NMEA service is started
     * again with this layout.
     */
    void OnActivityResume() {
        _mapView.onResume();
        restorePersistentMapState();
        _realtimeTrackOverlay.OnActivityResume();
        NmeaInstrumentsService.start(this);
    }

    public void setZoomControlsVisibility(boolean show) {
        if (show) {
            _zoomControls.setVisibility(View.VISIBLE);
        } else {
            _zoomControls.setVisibility(View.GONE);
        }
    }

    /**
     * Angles within 0.01 degrees of zero hide the icon, so a north-up map shows no compass; 12.5
     * shows it rotated by 12.5 degrees.
     */
    private void rotateImageView(ImageView imageView, float angle) {
        if (Math.abs(angle) <= 0.01) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setRotation(angle);
        }
    }

    /**
     * Creates the playback controller on first use, so entries build up until startAnimation or
     * clearPlayTracks.
     */
    public void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry entry) {
        if (_playTrackController == null) {
            _playTrackController = new PlayAnimationOverlayViewController(this);
        }
        _playTrackController.addTrackStoreEntryToAnimate(entry);
    }

    /**
     * Does nothing unless an entry has been queued, and shows the clear button once playback
     * starts.
     */
    public void startAnimation() {
        if (_playTrackController != null) {
            _playTrackController.startAnimation();
            enableClearControl(true);
        }
    }

    void clearPlayTracks() {
        if (_playTrackController != null) {
            _playTrackController.clearAction();
            _playTrackController = null;
        }
    }

    public MapView getMapView() {
        return _mapView;
    }

    /**
     * Follows the hunt object query preference: when disabled the controller is unregistered and
     * reset; when enabled it is created and registered without layout params, or just reset if it
     * already exists.
     */
    void addOrRemoveHighlightPolygonControl() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        boolean disabled = prefs.getHuntObjectQueryDisabled();
        if (disabled) {
            if (_highlightPoly != null) {
                removeOverlayViewController(_highlightPoly);
                _highlightPoly.resetState();
                _highlightPoly = null;
            } else {
                Log.d("mbgl", "HighlightPolygonAtCenter:Already disabled.");
            }
        } else {
            if (_highlightPoly == null) {
                _highlightPoly = new HighlightPolygonAtCenter(this);
                addOverlayViewController(_highlightPoly, null);
            } else {
                Log.d("mbgl", "HighlightPolygonAtCenter:Already enabled.");
                _highlightPoly.resetState();
            }
        }
    }

    /**
     * Carries a search result onto the UI thread and hands it to PostSearchResultOperator there.
     */
    private class PostSearchResult implements Runnable {
        private boolean _err;
        private String _errMsg;
        private PoiCollection _results;

        public PostSearchResult(boolean err, String errMsg, PoiCollection searchResults) {
            _err = err;
            _errMsg = errMsg;
            _results = searchResults;
        }

        public void run() {
            PostSearchResultOperator(_err, _errMsg, _results);
        }
    }

    /**
     * Positive button of the strict offline dialog; it drops the managed dialog shown under id 2,
     * ignoring any failure, then starts the purchase flow.
     */
    static class LaunchBrowserOrInApp implements DialogInterface.OnClickListener {
        ActivityWithBuiltInDialogs _activity;

        LaunchBrowserOrInApp(ActivityWithBuiltInDialogs activity) {
            _activity = activity;
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.removeManagedDialog(2);
            } catch (Exception e) {
            }
            MapExpiredHelper.launchActivityOrBrowserForPurchase(_activity);
        }
    }

    public LinearLayout getObjectQuerySummaryView() {
        return _objectQuerySummaryView;
    }

    /**
     * Returns true and shows the strict offline dialog under id 2 when SubscrDb does not allow
     * network maps; a disable reason of 0 selects the lite-version wording. Cancel has no
     * listener.
     */
    boolean giveForcedOfflineModeMessage() {
        boolean forceStrictOffline = false;
        SubscrDb subscrdb = SubscrDb.getInstance();
        SubscrDb.AllowNetworkMapResult result = subscrdb.getAllowNetworkMap(null);
        boolean networkOk = result.allowed;
        if (!networkOk) {
            forceStrictOffline = true;
            String title = "Strict Offline Mode";
            String message =
                    "The app will only use data previously downloaded or cached. To enable network access or new downloads, please upgrade.";
            if (result.disableReason == 0) {
                message = "You are using lite version of the app. " +
                        "The app will only use data previously downloaded or cached." +
                        " To enable network access or new downloads, please upgrade.";
            }
            ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) getContext();
            activity.prepareCustomAskDialog(title, message, "Update", "Cancel",
                    new LaunchBrowserOrInApp(activity), null);
            activity.showDialog(2);
        }
        return forceStrictOffline;
    }

    /**
     * Stores the level for the next source build; when the grid is turned off with -1, the map's
     * minimum zoom preference is reset to 0 once the map is ready.
     */
    void setEnableGridSource(int gridLevel) {
        _gridLevel = gridLevel;
        if (_gridLevel == -1) {
            _mapView.getMapAsync(new OnMapReadyCallback() {
                                     @Override
                                     public void onMapReady(MapboxMap mapboxMap) {
                                         mapboxMap.setMinZoomPreference(0.0);
                                     }
                                 }
            );
        }
    }
}
