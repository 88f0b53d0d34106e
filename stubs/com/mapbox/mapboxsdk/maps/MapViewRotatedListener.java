/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MapViewRotatedListener of the forked Mapbox GL Android map (not served by
 * any registry): told of the map's new direction in degrees.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewRotatedListener {
    void handleMapViewRotation(double angleInDegrees);
}
