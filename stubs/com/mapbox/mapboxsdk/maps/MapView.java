/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MapView of the forked Mapbox GL Android map (not served by
 * any registry). The map is a renderer and is not rebuilt: this plain View keeps the camera (centre,
 * zoom, direction), converts between view pixels, Mercator pixels at a zoom and lon/lat on the same
 * spherical Mercator 256-pixel grid as milator.util.ProjectionUtil, calls the app's listeners on
 * camera changes (not while paused) and touches, keeps marker groups and polylines behind long
 * handles and draws them as simple shapes on a plain background. Sources, style URL and object
 * types are kept as given; the style URLs name encrypted style assets, which this stand-in does
 * not read.
 *
 * Download grid: while the grid source is committed, the map is cut into cells of
 * GRID_CELL_DEGREES[level] degrees (the level is the last number in the grid source's URL); a cell
 * is named "L<level>_<south latitude>_<west longitude>" with two decimals, e.g. "L2_44.50_-93.00".
 *
 * queryRenderedFeatures reads GeoJSON feature collections (*.geojson or *.json) found under the
 * folder given to setTopDirForFiles, in a file whose name starts with a staged source's key or in a
 * folder named by that key. Layer ids holding "hires" or "lowres"/"lores" query only the sources
 * whose keys hold the same word. In a source disabled by default, a feature shows only when its
 * "type" is enabled for all states or for the state in its "state" property.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.Geometry;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.geojson.MultiLineString;
import com.mapbox.services.commons.geojson.MultiPoint;
import com.mapbox.services.commons.geojson.MultiPolygon;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.geojson.Polygon;
import com.mapbox.services.commons.models.Position;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import milator.util.ProjectionUtil;

public class MapView extends View {

    public static final int CENTER = 0;
    public static final int BOTTOM_CENTER = 1;

    public static final String DOWNLOADGRID_SOURCEKEY = "downloadgrid";
    public static final String DOWNLOADGRID_SOURCENAME = "downloadgrid";
    public static final String MARINE_VECTOR_SOURCE_KEY = "marine";
    public static final String MARINE_VECTOR_SOURCE_NAME = "marine";
    public static final String NAUTICAL_TILE_JSON_URL = "asset://styles/nautical.json";

    public static final int TILE_FETCH_MODE_HYBRID = 0;
    public static final int TILE_FETCH_MODE_FILE_ONLY = 1;
    public static final int TILE_FETCH_MODE_NETWORK_ONLY = 2;

    /** Cell size in degrees for grid levels 0 (low), 1 (medium) and 2 (high). */
    static final double[] GRID_CELL_DEGREES = {2.0, 1.0, 0.5};

    private static final double MAX_LATITUDE = 85.05112878;
    private static final double MAX_ZOOM = 22.0;
    private static final float TAP_RADIUS_DP = 22.0f;
    private static final float LINE_HIT_DP = 6.0f;

    /** A source as staged with addToTmpParsedSourceUpdate. */
    static class Source {
        final String name, key, url, alternateUrl;
        final boolean explicitlyDisabled;
        final int tileFetchMode;

        Source(String name, String key, String url, boolean explicitlyDisabled, int tileFetchMode,
                String alternateUrl) {
            this.name = name;
            this.key = key;
            this.url = url;
            this.explicitlyDisabled = explicitlyDisabled;
            this.tileFetchMode = tileFetchMode;
            this.alternateUrl = alternateUrl;
        }
    }

    static class MarkerGroup {
        final List<BLCMarker> markers = new ArrayList<BLCMarker>();
        boolean visible = true;
        boolean rotateWithMap;
        MarkerTapListener tapListener;
    }

    static class Polyline {
        /** One lon,lat,lon,lat... array per segment. */
        final List<float[]> segments = new ArrayList<float[]>();
        final List<Vector> labels = new ArrayList<Vector>();
    }

    // Camera
    private double _latitude = 0.0;
    private double _longitude = 0.0;
    private double _zoom = 0.0;
    private double _direction = 0.0;
    private double _minZoom = 0.0;
    private boolean _interacting = false;

    // Listeners
    private MapViewInteractingListener _interactingListener;
    private MapViewUpdatedListener _updatedListener;
    private MapViewSingleTapListener _singleTapListener;
    private MapViewLongTouchListener _longTouchListener;
    private MapViewRotatedListener _rotatedListener;
    private boolean _notifying = false;
    private boolean _notifyAgain = false;
    private boolean _paused = false;

    // Style and sources, kept as given
    private String _accessToken;
    private String _styleUrl;
    private boolean _styleUrlEncrypted;
    private String _topDirForFiles;
    private boolean _nauticalFonts;
    private boolean _foreignBaseMap;
    private boolean _centerAfterSourceIsLoaded;
    private final List<String> _styleLayerIdsToRemove = new ArrayList<String>();
    private final List<Source> _tmpSources = new ArrayList<Source>();
    private final List<Source> _sources = new ArrayList<Source>();
    private final Set<String> _sourcesDisabledByDefault = new HashSet<String>();
    private final Set<String> _objectsEnabledForAllStates = new HashSet<String>();
    private final Set<String> _objectsEnabledPerState = new HashSet<String>();

    // Download grid
    private final Set<String> _tmpDownloadedQuads = new LinkedHashSet<String>();
    private final Set<String> _downloadedQuads = new LinkedHashSet<String>();
    private final Vector<String> _selectedQuads = new Vector<String>();

    // Markers and lines
    private long _nextHandle = 1;
    private final Map<Long, MarkerGroup> _markerGroups = new LinkedHashMap<Long, MarkerGroup>();
    private final Map<Long, Polyline> _polylines = new LinkedHashMap<Long, Polyline>();

    private final Map<String, List<Feature>> _geojsonCache = new HashMap<String, List<Feature>>();
    private MapboxMap _mapboxMap;
    private final GestureDetector _gestureDetector;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        _gestureDetector = new GestureDetector(context, new GestureListener());
        setClickable(true);
    }

    public void setAccessToken(String token) {
        _accessToken = token;
    }

    public void setMapViewInteractingListener(MapViewInteractingListener l) {
        _interactingListener = l;
    }

    public void setMapViewUpdatedListener(MapViewUpdatedListener l) {
        _updatedListener = l;
    }

    public void setMapViewSingleTapListener(MapViewSingleTapListener l) {
        _singleTapListener = l;
    }

    public void setMapViewLongTouchListener(MapViewLongTouchListener l) {
        _longTouchListener = l;
    }

    public void setMapViewRotatedListener(MapViewRotatedListener l) {
        _rotatedListener = l;
    }

    /** Hands the MapboxMap to the callback from the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (_mapboxMap == null) {
            _mapboxMap = new MapboxMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(_mapboxMap);
            }
        });
    }

    // ---- style and sources ----

    public void addStyleLayerIDToRemove(String id) {
        _styleLayerIdsToRemove.add(id);
    }

    public void clearStyleLayerIDsToRemove() {
        _styleLayerIdsToRemove.clear();
    }

    public void addToTmpParsedSourceUpdate(String sourceName, String sourceKey, String url,
            boolean explicitlyDisabled, int tileFetchMode, String alternateUrl) {
        _tmpSources.add(new Source(sourceName, sourceKey, url, explicitlyDisabled, tileFetchMode,
                alternateUrl));
    }

    /** The staged sources replace the current ones. */
    public void commitTmpParsedSourceUpdate() {
        _sources.clear();
        _sources.addAll(_tmpSources);
        _tmpSources.clear();
        _geojsonCache.clear();
        invalidate();
    }

    public void setCenterAfterSourceIsLoaded(boolean b) {
        _centerAfterSourceIsLoaded = b;
    }

    public void setEnableForeignBaseMap(boolean b) {
        _foreignBaseMap = b;
    }

    public void setStyleUrl(String url, boolean encrypted) {
        _styleUrl = url;
        _styleUrlEncrypted = encrypted;
        invalidate();
    }

    public void setTopDirForFiles(String dir) {
        _topDirForFiles = dir;
        _geojsonCache.clear();
    }

    public void setUpNauticalFonts() {
        _nauticalFonts = true;
    }

    /** Forgets the enabled object types and the sources disabled by default. */
    public void clearSharedTileWorkerData() {
        _sourcesDisabledByDefault.clear();
        _objectsEnabledForAllStates.clear();
        _objectsEnabledPerState.clear();
    }

    public void addSourceDisabledByDefault(String source) {
        _sourcesDisabledByDefault.add(source);
    }

    public void addEnabledObjectForAllStates(String objtype) {
        _objectsEnabledForAllStates.add(objtype);
    }

    public void addEnabledObjectForOneState(String stateid, String objtype) {
        _objectsEnabledPerState.add(stateid + "\n" + objtype);
    }

    /** Read-back: the style URL last set. */
    public String getStyleUrl() {
        return _styleUrl;
    }

    /** Read-back: the keys of the committed sources that are not explicitly disabled. */
    public List<String> getEnabledSourceKeys() {
        List<String> keys = new ArrayList<String>();
        for (Source s : _sources) {
            if (!s.explicitlyDisabled) {
                keys.add(s.key);
            }
        }
        return keys;
    }

    /** Read-back: the tile fetch mode of each committed source, by source key. */
    public Map<String, Integer> getSourceFetchModes() {
        Map<String, Integer> modes = new LinkedHashMap<String, Integer>();
        for (Source s : _sources) {
            modes.put(s.key, s.tileFetchMode);
        }
        return modes;
    }

    /** Whether objects of this type show for this state (or, with a null state, for all states). */
    public boolean isObjectEnabled(String stateid, String objtype) {
        return _objectsEnabledForAllStates.contains(objtype)
                || (stateid != null && _objectsEnabledPerState.contains(
                        stateid.toUpperCase(Locale.ENGLISH) + "\n" + objtype));
    }

    // ---- camera ----

    public void cancelTransitions() {
        // Camera changes are applied at once, so no transition is ever in flight.
    }

    public LatLng getCenterCoordinate() {
        return new LatLng(_latitude, _longitude);
    }

    public void setCenterCoordinate(LatLng latlng) {
        _latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latlng.getLatitude()));
        _longitude = latlng.getLongitude();
        cameraChanged(false);
    }

    public double getDirection() {
        return _direction;
    }

    public void setDirection(double direction) {
        setDirection(direction, false);
    }

    public void setDirection(double direction, boolean animated) {
        _direction = direction;
        cameraChanged(true);
    }

    public void resetNorth() {
        setDirection(0.0, true);
    }

    public double getZoomLevel() {
        return _zoom;
    }

    public void setZoomLevel(double zoom) {
        setZoomLevel(zoom, false);
    }

    public void setZoomLevel(double zoom, boolean animated) {
        _zoom = Math.max(_minZoom, Math.min(MAX_ZOOM, zoom));
        cameraChanged(false);
    }

    void setMinZoom(double z) {
        _minZoom = z;
        if (_zoom < z) {
            setZoomLevel(z);
        }
    }

    public boolean getInteractingWithMap() {
        return _interacting;
    }

    public void setInteractingWithMap(boolean b) {
        setInteractingWithMap(b, false);
    }

    public void setInteractingWithMap(boolean b, boolean tappedCompass) {
        _interacting = b;
        if (_interactingListener != null) {
            _interactingListener.interactingWithMap(b, tappedCompass);
        }
    }

    /** Nothing is fetched or animated in the background. From onPause until onResume, a paused
     * map renders no frames: its listeners hear of no update. */
    public void onPause() {
        _paused = true;
    }

    public void onResume() {
        _paused = false;
    }

    private void cameraChanged(boolean rotated) {
        invalidate();
        if (rotated && _rotatedListener != null) {
            _rotatedListener.handleMapViewRotation(_direction);
        }
        notifyUpdated(true);
    }

    /** Calls mapViewUpdated (and mapViewUpdateFinished when finished); a change made by a listener
     * during the calls is reported once more after them. */
    private void notifyUpdated(boolean finished) {
        if (_updatedListener == null || _paused) {
            return;
        }
        if (_notifying) {
            _notifyAgain = true;
            return;
        }
        _notifying = true;
        try {
            int rounds = 0;
            do {
                _notifyAgain = false;
                _updatedListener.mapViewUpdated();
                if (finished) {
                    _updatedListener.mapViewUpdateFinished();
                }
            } while (_notifyAgain && ++rounds < 4);
        } finally {
            _notifying = false;
        }
    }

    // ---- projection (the grid of milator.util.ProjectionUtil, in doubles) ----

    private static double worldSize(double zoom) {
        return ProjectionUtil.TILE_SIZE * Math.pow(2.0, zoom);
    }

    private static double mercX(double lon, double zoom) {
        return (lon + 180.0) / 360.0 * worldSize(zoom);
    }

    private static double mercY(double lat, double zoom) {
        double l = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
        double sin = Math.sin(Math.toRadians(l));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    private static double lonOf(double mercx, double zoom) {
        return mercx / worldSize(zoom) * 360.0 - 180.0;
    }

    private static double latOf(double mercy, double zoom) {
        double n = Math.PI - 2.0 * Math.PI * mercy / worldSize(zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** View pixel to Mercator pixel at the current (fractional) zoom, as {x, y}. */
    private double[] pixelToMercAtCurrentZoom(float px, float py) {
        double dx = px - getWidth() / 2.0;
        double dy = py - getHeight() / 2.0;
        double a = Math.toRadians(_direction);
        double wx = dx * Math.cos(a) - dy * Math.sin(a);
        double wy = dx * Math.sin(a) + dy * Math.cos(a);
        return new double[] {mercX(_longitude, _zoom) + wx, mercY(_latitude, _zoom) + wy};
    }

    /** Lon/lat to view pixel, as floats in out[0], out[1]. */
    private void lonLatToPixel(double lon, double lat, float[] out) {
        double wx = mercX(lon, _zoom) - mercX(_longitude, _zoom);
        double wy = mercY(lat, _zoom) - mercY(_latitude, _zoom);
        double a = Math.toRadians(-_direction);
        out[0] = (float) (wx * Math.cos(a) - wy * Math.sin(a) + getWidth() / 2.0);
        out[1] = (float) (wx * Math.sin(a) + wy * Math.cos(a) + getHeight() / 2.0);
    }

    private double[] pixelToLonLat(float px, float py) {
        double[] m = pixelToMercAtCurrentZoom(px, py);
        return new double[] {lonOf(m[0], _zoom), latOf(m[1], _zoom)};
    }

    /** The Mercator pixel under a view pixel, at the whole zoom just above the camera's. */
    public DoubleCoordAndInt pixelToMercator(int x, int y) {
        int z = (int) Math.ceil(_zoom);
        double[] m = pixelToMercAtCurrentZoom(x, y);
        double scale = Math.pow(2.0, z - _zoom);
        return new DoubleCoordAndInt(m[0] * scale, m[1] * scale, z);
    }

    /** The view pixel of a Mercator pixel at a zoom, in out[0], out[1]. */
    public void getScreenCoordinates(int mercx, int mercy, int zoom, int[] out) {
        float[] f = new float[2];
        lonLatToPixel(lonOf(mercx, zoom), latOf(mercy, zoom), f);
        out[0] = Math.round(f[0]);
        out[1] = Math.round(f[1]);
    }

    // ---- marker groups ----

    public long makeAndAddMarkerGroup() {
        long h = _nextHandle++;
        _markerGroups.put(h, new MarkerGroup());
        return h;
    }

    public void removeMarkerGroup(long markerGroup) {
        _markerGroups.remove(markerGroup);
        invalidate();
    }

    public void markerGroupClear(long markerGroup, boolean b) {
        MarkerGroup g = _markerGroups.get(markerGroup);
        if (g != null) {
            g.markers.clear();
            invalidate();
        }
    }

    public void markerGroupSetRotateWithMap(long markerGroup, boolean b) {
        MarkerGroup g = _markerGroups.get(markerGroup);
        if (g != null) {
            g.rotateWithMap = b;
        }
    }

    public void markerGroupSetTapCallback(long markerGroup, MarkerTapListener l) {
        MarkerGroup g = _markerGroups.get(markerGroup);
        if (g != null) {
            g.tapListener = l;
        }
    }

    public void markerGroupUpdateRenderingBucket(long markerGroup) {
        invalidate();
    }

    public BLCMarker markerGroupMarkerAtIndex(long markerGroup, int index) {
        MarkerGroup g = _markerGroups.get(markerGroup);
        if (g == null || index < 0 || index >= g.markers.size()) {
            return null;
        }
        return g.markers.get(index);
    }

    public boolean getMarkerGroupVisibility(long markerGroup) {
        MarkerGroup g = _markerGroups.get(markerGroup);
        return g != null && g.visible;
    }

    public void setMarkerGroupVisibility(long markerGroup, boolean visible) {
        MarkerGroup g = _markerGroups.get(markerGroup);
        if (g != null) {
            g.visible = visible;
            invalidate();
        }
    }

    /** The handle of the marker at index, or 0 when there is none. */
    public long markerAtIndex(long markerGroup, int index) {
        BLCMarker m = markerGroupMarkerAtIndex(markerGroup, index);
        return m == null ? 0 : m._handle;
    }

    /** Read-back: the number of markers in a group (0 for an unknown group). */
    public int markerGroupSize(long markerGroup) {
        MarkerGroup g = _markerGroups.get(markerGroup);
        return g == null ? 0 : g.markers.size();
    }

    /** Read-back: the handles of the marker groups, in the order they were made. */
    public List<Long> getMarkerGroupHandles() {
        return new ArrayList<Long>(_markerGroups.keySet());
    }

    private BLCMarker findMarker(long markerGroup, long marker) {
        MarkerGroup g = _markerGroups.get(markerGroup);
        if (g != null) {
            for (BLCMarker m : g.markers) {
                if (m._handle == marker) {
                    return m;
                }
            }
        }
        return null;
    }

    private long addMarkerAt(long markerGroup, boolean isIcon, double lon, double lat,
            String urlOrText, int anchor, float initialAngle, String label, Object userData) {
        MarkerGroup g = _markerGroups.get(markerGroup);
        if (g == null) {
            return 0;
        }
        BLCMarker m = new BLCMarker(_nextHandle++);
        m._lon = lon;
        m._lat = lat;
        m._isIcon = isIcon;
        m._iconOrText = urlOrText;
        m._anchor = anchor;
        m._angle = initialAngle;
        m._label = label;
        m._userData = userData;
        g.markers.add(m);
        invalidate();
        return m._handle;
    }

    public long addMarker(long markerGroup, boolean isIcon, int mercx, int mercy, int zoom,
            String urlOrText, boolean doNotUseCache, int anchor, float imageDensity) {
        return addMarker(markerGroup, isIcon, mercx, mercy, zoom, urlOrText, doNotUseCache, anchor,
                imageDensity, 0.0f, null, null);
    }

    public long addMarker(long markerGroup, boolean isIcon, int mercx, int mercy, int zoom,
            String urlOrText, boolean doNotUseCache, int anchor, float imageDensity,
            float initialAngle, String label, Object userData) {
        return addMarkerAt(markerGroup, isIcon, lonOf(mercx, zoom), latOf(mercy, zoom), urlOrText,
                anchor, initialAngle, label, userData);
    }

    public long addMarkerAtLonLat(long markerGroup, boolean isIcon, float lon, float lat,
            String urlOrText, boolean b, int anchor, float imageDensity) {
        return addMarkerAtLonLat(markerGroup, isIcon, lon, lat, urlOrText, b, anchor, imageDensity,
                0.0f);
    }

    public long addMarkerAtLonLat(long markerGroup, boolean isIcon, float lon, float lat,
            String urlOrText, boolean b, int anchor, float imageDensity, float initialAngle) {
        return addMarkerAt(markerGroup, isIcon, lon, lat, urlOrText, anchor, initialAngle, null,
                null);
    }

    public void moveMarker(long markerGroup, long marker, int mercx, int mercy, int zoom,
            boolean b) {
        BLCMarker m = findMarker(markerGroup, marker);
        if (m != null) {
            m._lon = lonOf(mercx, zoom);
            m._lat = latOf(mercy, zoom);
            invalidate();
        }
    }

    public void moveMarkerToLonLat(long markerGroup, long marker, float lon, float lat,
            boolean b) {
        BLCMarker m = findMarker(markerGroup, marker);
        if (m != null) {
            m._lon = lon;
            m._lat = lat;
            invalidate();
        }
    }

    public void removeMarker(long markerGroup, long marker, boolean b) {
        BLCMarker m = findMarker(markerGroup, marker);
        if (m != null) {
            _markerGroups.get(markerGroup).markers.remove(m);
            invalidate();
        }
    }

    public void changeMarkerInitialAngle(long markerGroup, long marker, float angle, boolean b) {
        BLCMarker m = findMarker(markerGroup, marker);
        if (m != null) {
            m._angle = angle;
            invalidate();
        }
    }

    public void changeMarkerTextOrIcon(long markerGroup, long marker, boolean isIcon,
            String urlOrText, boolean b, float density) {
        BLCMarker m = findMarker(markerGroup, marker);
        if (m != null) {
            m._isIcon = isIcon;
            m._iconOrText = urlOrText;
            invalidate();
        }
    }

    public void changeMarkerTextToShow(long markerGroup, long marker, String text, boolean b) {
        BLCMarker m = findMarker(markerGroup, marker);
        if (m != null) {
            m._textToShow = text;
            invalidate();
        }
    }

    // ---- polylines ----

    public long makeAndAddPolyline() {
        long h = _nextHandle++;
        _polylines.put(h, new Polyline());
        return h;
    }

    public void removePolyline(long polyline) {
        _polylines.remove(polyline);
        invalidate();
    }

    public void polylineClear(long polyline, boolean b) {
        Polyline p = _polylines.get(polyline);
        if (p != null) {
            p.segments.clear();
            p.labels.clear();
            invalidate();
        }
    }

    public void polylineUpdateRenderingBucket(long polyline) {
        invalidate();
    }

    /** Adds a segment of cnt points from separate longitude and latitude arrays. */
    public void polylineAddLineSegment(long polyline, float[] lon, float[] lat, int cnt,
            boolean render, Vector labels) {
        float[] lonlat = new float[cnt * 2];
        for (int i = 0; i < cnt; i++) {
            lonlat[2 * i] = lon[i];
            lonlat[2 * i + 1] = lat[i];
        }
        addSegment(polyline, lonlat, labels, render);
    }

    /** Adds a segment from cnt floats, longitude and latitude in turn. */
    public void polylineAddLineSegment(long polyline, float[] lonlat, int cnt, boolean render,
            Vector labels) {
        float[] copy = new float[cnt - cnt % 2];
        System.arraycopy(lonlat, 0, copy, 0, copy.length);
        addSegment(polyline, copy, labels, render);
    }

    private void addSegment(long polyline, float[] lonlat, Vector labels, boolean render) {
        Polyline p = _polylines.get(polyline);
        if (p != null) {
            p.segments.add(lonlat);
            p.labels.add(labels);
            if (render) {
                invalidate();
            }
        }
    }

    /** Read-back: the handles of the polylines, in the order they were made. */
    public List<Long> getPolylineHandles() {
        return new ArrayList<Long>(_polylines.keySet());
    }

    /** Read-back: a polyline's segments (lon,lat,lon,lat... each), empty for an unknown handle. */
    public List<float[]> getPolylineSegments(long polyline) {
        Polyline p = _polylines.get(polyline);
        return p == null ? new ArrayList<float[]>() : new ArrayList<float[]>(p.segments);
    }

    /** Read-back: the labels given with each segment (null where none were given). */
    public List<Vector> getPolylineLabels(long polyline) {
        Polyline p = _polylines.get(polyline);
        return p == null ? new ArrayList<Vector>() : new ArrayList<Vector>(p.labels);
    }

    // ---- download grid ----

    public void addToTmpDownloadedQuads(String viewName) {
        _tmpDownloadedQuads.add(viewName);
    }

    public void commitTmpDownloadedQuads() {
        _downloadedQuads.clear();
        _downloadedQuads.addAll(_tmpDownloadedQuads);
        _tmpDownloadedQuads.clear();
        invalidate();
    }

    public void clearSelectedQuads() {
        _selectedQuads.clear();
        invalidate();
    }

    public Vector getSelectedQuads() {
        return new Vector<String>(_selectedQuads);
    }

    /** The level of the committed, enabled grid source (the last number in its URL), or -1. */
    private int gridLevel() {
        for (Source s : _sources) {
            if (s.name.equals(DOWNLOADGRID_SOURCENAME) && !s.explicitlyDisabled && s.url != null) {
                java.util.regex.Matcher m =
                        java.util.regex.Pattern.compile("(\\d+)\\D*$").matcher(s.url);
                if (m.find()) {
                    int level = Integer.parseInt(m.group(1));
                    if (level < GRID_CELL_DEGREES.length) {
                        return level;
                    }
                }
            }
        }
        return -1;
    }

    private static String quadName(int level, double lon, double lat) {
        double size = GRID_CELL_DEGREES[level];
        double south = Math.floor(lat / size) * size;
        double west = Math.floor(lon / size) * size;
        return String.format(Locale.US, "L%d_%.2f_%.2f", level, south, west);
    }

    /** With the grid shown, toggles the selection of the cell under the view pixel. */
    public boolean handleGridClickSync(float x, float y) {
        int level = gridLevel();
        if (level < 0) {
            return false;
        }
        double[] ll = pixelToLonLat(x, y);
        String name = quadName(level, ll[0], ll[1]);
        if (!_selectedQuads.remove(name)) {
            _selectedQuads.add(name);
        }
        invalidate();
        return true;
    }

    // ---- feature query ----

    /** The features under a view pixel, from the GeoJSON files of the enabled sources. */
    List<Feature> queryRenderedFeatures(PointF p, Filter.Statement filter, String... layerIds) {
        List<Feature> result = new ArrayList<Feature>();
        if (_topDirForFiles == null) {
            return result;
        }
        for (Source s : _sources) {
            if (s.explicitlyDisabled || s.name.equals(DOWNLOADGRID_SOURCENAME)
                    || !sourceServesLayers(s.key, layerIds)) {
                continue;
            }
            boolean byType = _sourcesDisabledByDefault.contains(s.key)
                    || _sourcesDisabledByDefault.contains(s.name);
            for (Feature f : featuresOfSource(s.key)) {
                if (byType && !featureTypeEnabled(f)) {
                    continue;
                }
                if (Filter.evaluate(filter, f) && containsPixel(f.getGeometry(), p.x, p.y)) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /**
     * Layer ids are never matched against style layers, unlike the Mapbox SDK, where the ids name
     * the style layers whose rendered features are queried. Here the ids only pick sources. A null
     * or empty list lets every source through, and so does any single id that holds neither
     * "hires" nor "lowres"/"lores". For example, with the ids {"hires-areas", "labels"}, a key
     * without "hires" is still served, because "labels" matches everything.
     */
    private static boolean sourceServesLayers(String key, String[] layerIds) {
        if (layerIds == null || layerIds.length == 0) {
            return true;
        }
        for (String id : layerIds) {
            String res = id.contains("hires") ? "hires"
                    : (id.contains("lowres") || id.contains("lores")) ? "low" : null;
            if (res == null || (res.equals("hires") && key.contains("hires"))
                    || (res.equals("low") && (key.contains("lowres") || key.contains("lores")))) {
                return true;
            }
        }
        return false;
    }

    private boolean featureTypeEnabled(Feature f) {
        if (f.getProperties() == null || !f.hasProperty("type")) {
            return false;
        }
        String type = f.getProperty("type").getAsString();
        String state = f.hasProperty("state") ? f.getProperty("state").getAsString() : null;
        return isObjectEnabled(state, type);
    }

    private List<Feature> featuresOfSource(String key) {
        List<Feature> features = new ArrayList<Feature>();
        collectFeatures(new File(_topDirForFiles), key, false, features);
        return features;
    }

    private void collectFeatures(File dir, String key, boolean inKeyDir, List<Feature> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                collectFeatures(f, key, inKeyDir || name.equals(key), out);
            } else if ((name.endsWith(".geojson") || name.endsWith(".json"))
                    && (inKeyDir || name.startsWith(key))) {
                out.addAll(readFeatures(f));
            }
        }
    }

    private List<Feature> readFeatures(File file) {
        String cacheKey = file.getPath() + "@" + file.lastModified();
        List<Feature> features = _geojsonCache.get(cacheKey);
        if (features == null) {
            features = new ArrayList<Feature>();
            try {
                String text = new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8);
                FeatureCollection fc = FeatureCollection.fromJson(text);
                if (fc.getFeatures() != null) {
                    features.addAll(fc.getFeatures());
                }
            } catch (Exception e) {
                android.util.Log.d("mbgl", "Not a GeoJSON feature collection: " + file + " " + e);
            }
            _geojsonCache.put(cacheKey, features);
        }
        return features;
    }

    private boolean containsPixel(Geometry geometry, float px, float py) {
        if (geometry instanceof Polygon) {
            return polygonContains(((Polygon) geometry).getCoordinates(), px, py);
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Position>> poly : ((MultiPolygon) geometry).getCoordinates()) {
                if (polygonContains(poly, px, py)) {
                    return true;
                }
            }
        } else if (geometry instanceof LineString) {
            return lineNear(((LineString) geometry).getCoordinates(), px, py);
        } else if (geometry instanceof MultiLineString) {
            for (List<Position> line : ((MultiLineString) geometry).getCoordinates()) {
                if (lineNear(line, px, py)) {
                    return true;
                }
            }
        } else if (geometry instanceof Point) {
            List<Position> one = new ArrayList<Position>();
            one.add(((Point) geometry).getCoordinates());
            return lineNear(one, px, py);
        } else if (geometry instanceof MultiPoint) {
            for (Position pos : ((MultiPoint) geometry).getCoordinates()) {
                List<Position> one = new ArrayList<Position>();
                one.add(pos);
                if (lineNear(one, px, py)) {
                    return true;
                }
            }
        }
        return false;
    }

    private float[] ringToPixels(List<Position> ring) {
        float[] pts = new float[ring.size() * 2];
        float[] tmp = new float[2];
        for (int i = 0; i < ring.size(); i++) {
            lonLatToPixel(ring.get(i).getLongitude(), ring.get(i).getLatitude(), tmp);
            pts[2 * i] = tmp[0];
            pts[2 * i + 1] = tmp[1];
        }
        return pts;
    }

    /** Inside the outer ring and in none of the holes. */
    private boolean polygonContains(List<List<Position>> rings, float px, float py) {
        if (rings == null || rings.isEmpty() || !ringContains(ringToPixels(rings.get(0)), px, py)) {
            return false;
        }
        for (int i = 1; i < rings.size(); i++) {
            if (ringContains(ringToPixels(rings.get(i)), px, py)) {
                return false;
            }
        }
        return true;
    }

    private static boolean ringContains(float[] pts, float px, float py) {
        boolean inside = false;
        int n = pts.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = pts[2 * i], yi = pts[2 * i + 1], xj = pts[2 * j], yj = pts[2 * j + 1];
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    private boolean lineNear(List<Position> line, float px, float py) {
        float[] pts = ringToPixels(line);
        float tol = LINE_HIT_DP * getResources().getDisplayMetrics().density;
        int n = pts.length / 2;
        for (int i = 0; i < n; i++) {
            float x1 = pts[2 * i], y1 = pts[2 * i + 1];
            float x2 = i + 1 < n ? pts[2 * i + 2] : x1, y2 = i + 1 < n ? pts[2 * i + 3] : y1;
            float dx = x2 - x1, dy = y2 - y1;
            float len2 = dx * dx + dy * dy;
            float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len2));
            float ex = x1 + t * dx - px, ey = y1 + t * dy - py;
            if (ex * ex + ey * ey <= tol * tol) {
                return true;
            }
        }
        return false;
    }

    // ---- touches ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = _gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && _dragging) {
            _dragging = false;
            notifyUpdated(true);
        }
        return handled || super.onTouchEvent(event);
    }

    private boolean _dragging = false;

    /** A tap on a marker of a visible group with a tap callback; the last drawn is found first. */
    private boolean tapMarker(float x, float y) {
        float radius = TAP_RADIUS_DP * getResources().getDisplayMetrics().density;
        float[] xy = new float[2];
        List<Long> groups = new ArrayList<Long>(_markerGroups.keySet());
        for (int gi = groups.size() - 1; gi >= 0; gi--) {
            long gh = groups.get(gi);
            MarkerGroup g = _markerGroups.get(gh);
            if (!g.visible || g.tapListener == null) {
                continue;
            }
            for (int i = g.markers.size() - 1; i >= 0; i--) {
                BLCMarker m = g.markers.get(i);
                lonLatToPixel(m._lon, m._lat, xy);
                float cy = m._anchor == BOTTOM_CENTER ? xy[1] - radius / 2 : xy[1];
                float dx = x - xy[0], dy = y - cy;
                if (dx * dx + dy * dy <= radius * radius) {
                    g.tapListener.onMarkerClick(gh, m._handle, i);
                    return true;
                }
            }
        }
        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (tapMarker(e.getX(), e.getY())) {
                return true;
            }
            return _singleTapListener != null
                    && _singleTapListener.handleSingleTap(e.getX(), e.getY());
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (_longTouchListener != null) {
                _longTouchListener.handleLongTouch(e.getX(), e.getY());
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in one whole level about the view centre. The Mapbox SDK zooms in about the
            // tapped point, with an animation.
            setZoomLevel(_zoom + 1.0, true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!_dragging) {
                _dragging = true;
                setInteractingWithMap(true);
            }
            double[] ll = pixelToLonLat(getWidth() / 2.0f + distanceX,
                    getHeight() / 2.0f + distanceY);
            _longitude = ll[0];
            _latitude = ll[1];
            invalidate();
            notifyUpdated(false);
            return true;
        }
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xE0));
        float density = getResources().getDisplayMetrics().density;
        float[] xy = new float[2];
        drawGrid(canvas, density);

        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(3 * density);
        _paint.setColor(Color.rgb(0xD0, 0x20, 0x20));
        for (Polyline p : _polylines.values()) {
            for (float[] seg : p.segments) {
                Path path = new Path();
                for (int i = 0; i + 1 < seg.length; i += 2) {
                    lonLatToPixel(seg[i], seg[i + 1], xy);
                    if (i == 0) {
                        path.moveTo(xy[0], xy[1]);
                    } else {
                        path.lineTo(xy[0], xy[1]);
                    }
                }
                canvas.drawPath(path, _paint);
            }
        }

        _paint.setTextSize(12 * density);
        for (MarkerGroup g : _markerGroups.values()) {
            if (!g.visible) {
                continue;
            }
            for (BLCMarker m : g.markers) {
                lonLatToPixel(m._lon, m._lat, xy);
                float r = 8 * density;
                float cy = m._anchor == BOTTOM_CENTER ? xy[1] - r : xy[1];
                _paint.setStyle(Paint.Style.FILL);
                if (m._isIcon) {
                    _paint.setColor(Color.rgb(0x20, 0x50, 0xC0));
                    canvas.drawCircle(xy[0], cy, r, _paint);
                }
                String text = m._textToShow != null ? m._textToShow
                        : (!m._isIcon ? m._iconOrText : m._label);
                if (text != null) {
                    _paint.setColor(Color.BLACK);
                    canvas.drawText(text, xy[0] + r, cy, _paint);
                }
            }
        }
    }

    private void drawGrid(Canvas canvas, float density) {
        int level = gridLevel();
        if (level < 0 || getWidth() == 0) {
            return;
        }
        double size = GRID_CELL_DEGREES[level];
        double[] a = pixelToLonLat(0, 0), b = pixelToLonLat(getWidth(), getHeight());
        double[] c = pixelToLonLat(getWidth(), 0), d = pixelToLonLat(0, getHeight());
        double minLon = Math.min(Math.min(a[0], b[0]), Math.min(c[0], d[0]));
        double maxLon = Math.max(Math.max(a[0], b[0]), Math.max(c[0], d[0]));
        double minLat = Math.min(Math.min(a[1], b[1]), Math.min(c[1], d[1]));
        double maxLat = Math.max(Math.max(a[1], b[1]), Math.max(c[1], d[1]));
        if ((maxLon - minLon) / size * (maxLat - minLat) / size > 2500) {
            return;
        }
        float[] p = new float[2];
        for (double lon = Math.floor(minLon / size) * size; lon < maxLon; lon += size) {
            for (double lat = Math.floor(minLat / size) * size; lat < maxLat; lat += size) {
                String name = quadName(level, lon + size / 2, lat + size / 2);
                Path cell = new Path();
                double[][] corners = {{lon, lat}, {lon + size, lat}, {lon + size, lat + size},
                        {lon, lat + size}};
                for (int i = 0; i < 4; i++) {
                    lonLatToPixel(corners[i][0], corners[i][1], p);
                    if (i == 0) {
                        cell.moveTo(p[0], p[1]);
                    } else {
                        cell.lineTo(p[0], p[1]);
                    }
                }
                cell.close();
                if (_selectedQuads.contains(name) || _downloadedQuads.contains(name)) {
                    _paint.setStyle(Paint.Style.FILL);
                    _paint.setColor(_selectedQuads.contains(name) ? Color.argb(0x80, 0xFF, 0xA0, 0)
                            : Color.argb(0x80, 0x30, 0xA0, 0x30));
                    canvas.drawPath(cell, _paint);
                }
                _paint.setStyle(Paint.Style.STROKE);
                _paint.setStrokeWidth(density);
                _paint.setColor(Color.DKGRAY);
                canvas.drawPath(cell, _paint);
            }
        }
    }
}
