/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MapViewUpdatedListener of the forked Mapbox GL Android map
 * (not served by any registry): told when the camera moves, then when the move is finished.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewUpdatedListener {
    void mapViewUpdated();

    void mapViewUpdateFinished();
}
