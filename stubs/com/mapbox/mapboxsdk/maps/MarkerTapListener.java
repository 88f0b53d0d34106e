/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MarkerTapListener of the forked Mapbox GL Android map (not served by
 * any registry): told of a tap on a marker of a group that has this callback.
 */
package com.mapbox.mapboxsdk.maps;

public interface MarkerTapListener {
    void onMarkerClick(long markerGroupPtr, long markerPtr, int markerIndex);
}
