/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MapViewSingleTapListener of the forked Mapbox GL Android map (not served by
 * any registry): told of a single tap on the map, in view pixels.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewSingleTapListener {
    boolean handleSingleTap(float xclick, float yclick);
}
