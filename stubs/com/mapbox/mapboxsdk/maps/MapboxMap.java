/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap of the forked Mapbox GL Android map (not served
 * by any registry): the map handed out by MapView.getMapAsync. Its style layers are plain objects
 * that keep their filters (ids naming a polygon are fill layers, the others line layers), and
 * feature queries are answered by the MapView from its GeoJSON files.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.services.commons.geojson.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapboxMap {

    private final MapView _mapView;
    private final Map<String, Object> _layers = new HashMap<String, Object>();

    MapboxMap(MapView mapView) {
        _mapView = mapView;
    }

    public void setMinZoomPreference(double z) {
        _mapView.setMinZoom(z);
    }

    /** The style layer with this id: a FillLayer when the id names a polygon, else a LineLayer. */
    public Object getLayerAs(String id) {
        Object layer = _layers.get(id);
        if (layer == null) {
            layer = id.contains("polygon") ? new FillLayer(id) : new LineLayer(id);
            _layers.put(id, layer);
        }
        return layer;
    }

    public List<Feature> queryRenderedFeatures(PointF p, Filter.Statement filter,
            String... layerIds) {
        return _mapView.queryRenderedFeatures(p, filter, layerIds);
    }
}
