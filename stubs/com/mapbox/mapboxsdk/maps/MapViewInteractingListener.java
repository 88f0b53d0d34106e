/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MapViewInteractingListener of the forked Mapbox GL Android map (not served by
 * any registry): told when the user starts or stops moving the map by hand.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewInteractingListener {
    void interactingWithMap(boolean val, boolean tappedCompass);
}
