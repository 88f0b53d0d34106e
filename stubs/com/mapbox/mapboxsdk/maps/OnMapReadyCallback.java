/*
 * Stand-in for com.mapbox.mapboxsdk.maps.OnMapReadyCallback of the forked Mapbox GL Android map (not served by
 * any registry): handed the MapboxMap by MapView.getMapAsync.
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
