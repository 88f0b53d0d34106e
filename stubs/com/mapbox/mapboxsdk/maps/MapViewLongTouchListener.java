/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MapViewLongTouchListener of the forked Mapbox GL Android map (not served by
 * any registry): told of a long press on the map, in view pixels.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewLongTouchListener {
    boolean handleLongTouch(float xclick, float yclick);
}
