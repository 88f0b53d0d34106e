/*
 * Stand-in for com.mapbox.mapboxsdk.style.layers.LineLayer of the forked Mapbox GL Android map (not
 * served by any registry): a line layer of the style, named by its id, that keeps the filter the
 * app sets on it.
 */
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer {

    private final String _id;
    private Filter.Statement _filter;

    public LineLayer(String id) {
        _id = id;
    }

    public void setFilter(Filter.Statement filter) {
        _filter = filter;
    }

    public Filter.Statement getFilter() {
        return _filter;
    }
}
