/*
 * Highlights the map objects under the center of the view and drives the object summary. After
 * each finished map update, runObjectQuery looks up rendered polygon features at the center pixel
 * in two groups of style layers, high-res and low-res. It reduces each result to ordered (type,
 * id) pairs in the Next vectors and compares them with the Curr vectors, which record what the
 * highlight layers currently filter on. Only a group whose pairs changed gets its layer filters
 * rebuilt and its Next copied into Curr; if either group changed, the raw features go to
 * ShowObjectQuerySummary. Nothing is queried until onMapReady has supplied the map.
 */
package milator.huntlayers;

import android.graphics.PointF;
import android.util.Log;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.services.commons.geojson.Feature;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import milator.mbglintf.MapViewLayout;
import milator.storage.TrackStorePreferences;
import milator.util.Pair;

import timber.log.Timber;

public class HighlightPolygonAtCenter extends milator.mbglintf.OverlayViewControllerDefaultImpl implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; runObjectQuery does nothing while it is null.
     */
    private MapboxMap _mapboxMap;
    private MapView _mapView;
    /**
     * Reused for every query and set to the view's center pixel before use, so the initial (-1,
     * -1) is never queried.
     */
    private PointF _queryPoint;
    /**
     * Curr vectors hold the (type, id) pairs the low-res and high-res highlight filters were last
     * built from; Next vectors hold the latest query result. All four contain Pair objects with
     * String elements.
     */
    Vector _lowresSelCurr;
    Vector _highresSelCurr;
    Vector _lowresSelNext;
    Vector _highresSelNext;
    /**
     * Receives the raw feature lists whenever a selection changes.
     */
    private ShowObjectQuerySummary _soqs;
    private MapViewLayout _mlv;

    /**
     * Called once the map is available, following the getMapAsync registration in the constructor.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
         _mapboxMap = mapboxMap;
    }

    /**
     * The selection vectors are created before the map is requested, so resetState and
     * runObjectQuery can run at any time without null checks on them.
     */
    public HighlightPolygonAtCenter(MapViewLayout mlv) {
        _mlv = mlv;
        _mapView = mlv.getMapView();
        _mapboxMap = null;
        _queryPoint = new PointF(-1, -1);
        _lowresSelCurr = new Vector();
        _highresSelCurr = new Vector();
        _lowresSelNext = new Vector();
        _highresSelNext = new Vector();
        _soqs = new ShowObjectQuerySummary(mlv);
        _mapView.getMapAsync(this);
    }

    /**
     * Logs the feature count, then each feature's id, property count and geometry class name,
     * followed by every property. Null features are logged as such.
     */
    private static void debugOutput(List<Feature> features) {
        Timber.i("Got %s features", features.size());
        for (Feature feature : features) {
            if (feature != null) {
                Timber.i("Got feature %s with %s properties and Geometry %s",
                        feature.getId(),
                        feature.getProperties() != null ? feature.getProperties().entrySet().size() : "<null>",
                        feature.getGeometry() != null ? feature.getGeometry().getClass().getSimpleName() : "<null>"
                );
                if (feature.getProperties() != null) {
                    for (Map.Entry<String, JsonElement> entry : feature.getProperties().entrySet()) {
                        Timber.i("Prop %s - %s", entry.getKey(), entry.getValue());
                    }
                }
            } else {
                Timber.i("Got NULL feature");
            }
        }
    }

    static void printFeatures(List<Feature> features, String message)
    {
        Timber.i(message);
        debugOutput(features);
    }

    /**
     * True only for a non-empty string that Long.parseLong accepts: "42" and "-7" pass, while
     * "4.2", "abc" and values beyond the long range fail. Pairs are stored only after this check,
     * so featureidObject can later parse their ids.
     */
    static boolean isFeatureIdValid(String idstr) {
        if (idstr != null && !idstr.equals("")) {
            try {
                Long.parseLong(idstr);
                return true;
            } catch (Exception ign) {
            }
        }
        return false;
    }
    // Helper function that copies "type" and "id" of features with a valid id into the array as pairs
    static void copyQueryResults(List<Feature> features, Vector array)
    {
        // The array is cleared first, so a null feature list leaves it empty rather than holding
        // the previous result.
        array.removeAllElements();
        if (features != null) {
            for (Feature feature : features) {
                if (feature != null) {
                    // Stays "" if the id property is missing or cannot be converted, and
                    // isFeatureIdValid then rejects it.
                    String idstr = "";
                    boolean hasIdProp = feature.hasProperty("id");
                    if (hasIdProp) {
                        JsonElement idjsonelem = feature.getProperty("id");
                        try {
                            idstr = idjsonelem.getAsString();
                        } catch (Exception e) {
                            Log.d("mbgl", "Invalid id proprety");
                        }
                    }
                    // A feature is kept only if it has a numeric id and a "type" property that
                    // converts to a string. The pair is stored as (type, id) with the id still as
                    // text. Order follows the query result, and duplicates are kept.
                    if (isFeatureIdValid(idstr)) {
                        boolean hasProp = feature.getProperties() != null;
                        if (hasProp) {
                            boolean hasTypeProp = feature.hasProperty("type");
                            if (hasTypeProp) {
                                JsonElement typejsonelem = feature.getProperty("type");
                                String typestr = "";
                                boolean typevalid = false;
                                try {
                                    typestr = typejsonelem.getAsString();
                                    typevalid = true;
                                } catch (Exception e) {
                                    Log.d("mbgl", "Invalid type proprety");
                                }
                                if (typevalid) {
                                    Pair pair = new Pair(typestr, idstr);
                                    array.addElement(pair);
                                }
                            }
                        }
                    }
                } else {
                    Log.d("mbgl", "Got NULL feature");
                }
            }
        }
    }
    /**
     * Compares the pairs element by element, so order matters: the same pairs in a different order
     * count as a change and cause a filter rebuild. Two empty vectors are equal.
     */
    static boolean compareTypeIdArray(Vector a, Vector b)
    {
        if (a.size() == b.size()) {
            int cnt = a.size();
            for (int i = 0; i < cnt; ++i) {
                Pair apair = (Pair)a.elementAt(i);
                Pair bpair = (Pair)b.elementAt(i);
                String atype = (String) apair.first;
                String btype = (String) bpair.first;
                if (!atype.equals(btype)) {
                    return false;
                }
                String aidval = (String) apair.second;
                String bidval = (String) bpair.second;
                if (!aidval.equals(bidval)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    /**
     * toArray ends up referencing the same Pair objects in the same order. A later
     * removeAllElements on fromArray by copyQueryResults does not touch toArray.
     */
    static void copyTypeIdArray(Vector fromArray, Vector toArray)
    {
        toArray.removeAllElements();
        int cnt = fromArray.size();
        for (int i = 0; i < cnt; ++i) {
            Pair pair = (Pair)fromArray.elementAt(i);
            toArray.addElement(pair);
        }
    }


    /**
     * Built once on first use and shared by both center queries; it limits results to polygon
     * geometry.
     */
    private com.mapbox.mapboxsdk.style.layers.Filter.Statement _featureIsPolygon = null;
    com.mapbox.mapboxsdk.style.layers.Filter.Statement getIsFeaturePolygonPredicate() {
        if (_featureIsPolygon == null) {
            _featureIsPolygon = com.mapbox.mapboxsdk.style.layers.Filter.eq("$type", "Polygon");
        }
        return _featureIsPolygon;
    }
     /**
      * Selectors for getFilterPredicate. They match on type and id only, additionally require
      * ispart == 0, additionally require ispart == 0 and polygon geometry, or require line-string
      * geometry.
      */
     private static final int TYPE_AND_ID = 0;
    private static final int TYPE_AND_ID_AND_ISPARTEQZERO = 1;
    private static final int TYPE_AND_ID_AND_ISPARTEQZERO_POLYGON = 2;
    private static final int TYPE_AND_ID_AND_LINESTRING = 3;

    /**
     * The Long value, not the text, goes into the id filter, so it is compared as a number.
     */
    private static final long featureidObject(String idval) {
        // This parses the id into a long
        return Long.parseLong(idval);
    }
    /**
     * Builds one style filter that matches any feature listed in typeAndIdArray. Each entry
     * becomes an all(...) of its type, its numeric id and the extra conditions chosen by
     * predicateType. Example with TYPE_AND_ID and pairs ("T", "12"), ("U", "7"): any(all(type ==
     * "T", id == 12), all(type == "U", id == 7)).
     */
    static Filter.Statement getFilterPredicate(Vector typeAndIdArray, int predicateType)
    {
        Filter.Statement statement;
        int cnt = typeAndIdArray.size();
        // An empty selection becomes an equality test on a key no feature is expected to carry, so
        // the layer shows nothing instead of matching everything.
        if (cnt == 0) {
            statement = com.mapbox.mapboxsdk.style.layers.Filter.eq("key_does_not_exist", "value_does_not_exist");
        }
        else {
            Vector predicateArray = new Vector(cnt);
            for (int i = 0; i < cnt; ++i) {
                Pair pair = (Pair) typeAndIdArray.elementAt(i);
                String type = (String) pair.first;
                String idval = (String) pair.second;
                Filter.Statement condition = null;
                if (predicateType == TYPE_AND_ID) {
                    Filter.Statement typecomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("type", type);
                    Filter.Statement idcomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("id", featureidObject(idval));
                    condition = com.mapbox.mapboxsdk.style.layers.Filter.all(typecomp, idcomp);
                }
                else if (predicateType == TYPE_AND_ID_AND_ISPARTEQZERO) {
                    Filter.Statement typecomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("type", type);
                    Filter.Statement idcomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("id", featureidObject(idval));
                    Filter.Statement ispartcomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("ispart", 0);
                    condition = com.mapbox.mapboxsdk.style.layers.Filter.all(typecomp, idcomp, ispartcomp);
                }
                else if (predicateType == TYPE_AND_ID_AND_ISPARTEQZERO_POLYGON) {
                    Filter.Statement typecomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("type", type);
                    Filter.Statement idcomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("id", featureidObject(idval));
                    Filter.Statement ispartcomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("ispart", 0);
                    Filter.Statement ispolygoncomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("$type", "Polygon");
                    condition = com.mapbox.mapboxsdk.style.layers.Filter.all(typecomp, idcomp, ispartcomp, ispolygoncomp);
                }
                else if (predicateType == TYPE_AND_ID_AND_LINESTRING) {
                    Filter.Statement typecomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("type", type);
                    Filter.Statement idcomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("id", featureidObject(idval));
                    Filter.Statement islinecomp = com.mapbox.mapboxsdk.style.layers.Filter.eq("$type", "LineString");
                    condition = com.mapbox.mapboxsdk.style.layers.Filter.all(typecomp, idcomp, islinecomp);
                }

                if (condition != null) {
                    predicateArray.addElement(condition);
                }
            }
            // A single condition is used directly rather than wrapped in any().
            if (cnt == 1) {
                statement = (Filter.Statement)predicateArray.elementAt(0);
            }
            else {
                Filter.Statement[] allpreds = new Filter.Statement[predicateArray.size()];
                int sz = predicateArray.size();
                for (int ii = 0; ii < sz; ++ii) {
                    allpreds[ii] = (Filter.Statement) predicateArray.elementAt(ii);
                }
                statement = com.mapbox.mapboxsdk.style.layers.Filter.any(allpreds);
            }
        }
        return statement;
    }

    /**
     * Style layers the center queries are limited to, one array per resolution.
     */
    private String[] _styleLayerIdentifiersHiRes = {"__comp__area_style_hires", "__comp__area_parcels_hires_dummy"};
    private String[] _styleLayerIdentifiersLoRes = {"__comp__area_style_lowres", "__comp__area_parcels_lores_dummy"};
    private String[] getStyleLayerIdentifiersHiRes() {
        return _styleLayerIdentifiersHiRes;
    }
    private String[] getStyleLayerIdentifiersLoRes() {
        return _styleLayerIdentifiersLoRes;
    }
    /**
     * Runs one center query for both resolutions and updates the highlight layers of each
     * resolution whose selection changed.
     */
    void runObjectQuery() {
        if (_mapboxMap != null) {
            Log.d("mbgl", "INVOKE QUERY:\n");

            // Integer division: a view 1081 pixels wide is queried at x = 540.
            _queryPoint.x = _mapView.getWidth() / 2;
            _queryPoint.y = _mapView.getHeight() / 2;

            // Query HiRes and LoRes polygons at the center of the map
            String[] styleLayerIdentifiersHiRes = getStyleLayerIdentifiersHiRes();
            com.mapbox.mapboxsdk.style.layers.Filter.Statement featureIsPolygon = getIsFeaturePolygonPredicate();
            List<Feature> featuresHiRes = _mapboxMap.queryRenderedFeatures(_queryPoint, featureIsPolygon, styleLayerIdentifiersHiRes);

            String[] styleLayerIdentifiersLoRes = getStyleLayerIdentifiersLoRes();
            List<Feature> featuresLoRes = _mapboxMap.queryRenderedFeatures(_queryPoint, featureIsPolygon, styleLayerIdentifiersLoRes);

            // Next is rebuilt from scratch on every call, while Curr changes only after its
            // filters have been set. If an exception stops the work part-way, Curr keeps the old
            // pairs and the next update sees a change again.
            copyQueryResults(featuresLoRes, _lowresSelNext);
            copyQueryResults(featuresHiRes, _highresSelNext);

            boolean cmplowres = compareTypeIdArray(_lowresSelCurr, _lowresSelNext);
            boolean cmphighres = compareTypeIdArray(_highresSelCurr, _highresSelNext);
            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            // Controls only the fill layers. When it is off, their filters stay as they were and
            // only the outline layers follow the selection.
            boolean shadeAllPolygons = prefs.getObjectQueryHighlighAllObjects();
            boolean updateDetails = false;

            if (cmplowres) {
                Log.d("mbgl", "Low res selections are unchanged.\n");
            } else {
                Vector queryResults = _lowresSelNext;
                
                if (shadeAllPolygons) {
                    com.mapbox.mapboxsdk.style.layers.FillLayer fillLayer = (com.mapbox.mapboxsdk.style.layers.FillLayer) _mapboxMap.getLayerAs("select_polygon_in_lowres");
                    fillLayer.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID));

                    com.mapbox.mapboxsdk.style.layers.FillLayer fillParcelsLowRes = (com.mapbox.mapboxsdk.style.layers.FillLayer) _mapboxMap.getLayerAs("select_polygon_in_parcels_lores");
                    fillParcelsLowRes.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID));
                }

                // The outline layers are always updated, each with its own filter shape. Parcel
                // area outlines need ispart == 0 and polygon geometry, parcel lines need line
                // strings, the plain outline uses type and id, and area outlines use type and id
                // with ispart == 0.
                com.mapbox.mapboxsdk.style.layers.LineLayer parcelLinesFromArea = (com.mapbox.mapboxsdk.style.layers.LineLayer) _mapboxMap.getLayerAs("select_line_in_parcels_area_lores");
                parcelLinesFromArea.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID_AND_ISPARTEQZERO_POLYGON));

                com.mapbox.mapboxsdk.style.layers.LineLayer parcelLines = (com.mapbox.mapboxsdk.style.layers.LineLayer) _mapboxMap.getLayerAs("select_line_in_parcels_lores");
                parcelLines.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID_AND_LINESTRING));

                com.mapbox.mapboxsdk.style.layers.LineLayer lineLayer = (com.mapbox.mapboxsdk.style.layers.LineLayer) _mapboxMap.getLayerAs("select_line_in_lowres");
                lineLayer.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID));

                com.mapbox.mapboxsdk.style.layers.LineLayer lineLayerFromArea = (com.mapbox.mapboxsdk.style.layers.LineLayer) _mapboxMap.getLayerAs("select_line_in_lowres_area");
                lineLayerFromArea.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID_AND_ISPARTEQZERO));

                // Recorded only after all the filter calls above have returned.
                copyTypeIdArray(queryResults, _lowresSelCurr);
                updateDetails = true;
            }
            if (cmphighres) {
                Log.d("mbgl", "High res selections are unchanged.\n");
            } else {
                // Same sequence as the low-res branch, applied to the high-res highlight layer
                // ids.
                Vector queryResults = _highresSelNext;
                
                if (shadeAllPolygons) {
                    com.mapbox.mapboxsdk.style.layers.FillLayer fillLayer = (com.mapbox.mapboxsdk.style.layers.FillLayer) _mapboxMap.getLayerAs("select_polygon_in_hires");
                    fillLayer.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID));

                    com.mapbox.mapboxsdk.style.layers.FillLayer fillParcels = (com.mapbox.mapboxsdk.style.layers.FillLayer) _mapboxMap.getLayerAs("select_polygon_in_parcels");
                    fillParcels.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID));
                }

                com.mapbox.mapboxsdk.style.layers.LineLayer parcelLinesFromArea = (com.mapbox.mapboxsdk.style.layers.LineLayer) _mapboxMap.getLayerAs("select_line_in_parcels_area");
                parcelLinesFromArea.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID_AND_ISPARTEQZERO_POLYGON));

                com.mapbox.mapboxsdk.style.layers.LineLayer parcelLines = (com.mapbox.mapboxsdk.style.layers.LineLayer) _mapboxMap.getLayerAs("select_line_in_parcels");
                parcelLines.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID_AND_LINESTRING));

                com.mapbox.mapboxsdk.style.layers.LineLayer lineLayer = (com.mapbox.mapboxsdk.style.layers.LineLayer) _mapboxMap.getLayerAs("select_line_in_hires");
                lineLayer.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID));

                com.mapbox.mapboxsdk.style.layers.LineLayer lineLayerFromArea = (com.mapbox.mapboxsdk.style.layers.LineLayer) _mapboxMap.getLayerAs("select_line_in_hires_area");
                lineLayerFromArea.setFilter(getFilterPredicate(queryResults, TYPE_AND_ID_AND_ISPARTEQZERO));

                copyTypeIdArray(queryResults, _highresSelCurr);
                updateDetails = true;
            }

            // The summary gets the full feature lists, not the reduced pairs. It is refreshed only
            // when at least one group changed, so moving the map within the same objects does not
            // refresh it.
            if (updateDetails) {
                showOrHideSummaryView(featuresHiRes, featuresLoRes);
            }
        }
    }

    private void showOrHideSummaryView(List<Feature> featuresHiRes, List<Feature> featuresLoRes)
    {
        _soqs.showOrHideSummaryView(featuresHiRes, featuresLoRes);
    }

    /**
     * Entry point after each map view update. Any exception from the query or the filter updates
     * is logged and not rethrown.
     */
    @Override
    public void mapViewUpdateFinished() {
        try {
            runObjectQuery();
        }
        catch (Exception ex)
        {
            Log.d("mbgl", "Object query failed" + ex.toString());

        }
    }
    /**
     * Tolerates a null vector.
     */
    private void clearChecked(Vector vec) {
        if (vec != null) {
            vec.clear();
        }
    }

    /**
     * Empties all four selection vectors. A following query that finds nothing compares equal to
     * the empty Curr and leaves the layer filters unchanged; any non-empty result is treated as a
     * change.
     */
    public void resetState() {
        clearChecked(_lowresSelCurr);
        clearChecked(_lowresSelNext);
        clearChecked(_highresSelCurr);
        clearChecked(_highresSelNext);

        if (_soqs != null) {
            _soqs.resetState();
            // Note that we DO NOT call hide
        }
    }
}
