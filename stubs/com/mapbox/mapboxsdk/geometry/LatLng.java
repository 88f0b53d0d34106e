/*
 * Stand-in for com.mapbox.mapboxsdk.geometry.LatLng of the forked Mapbox GL Android map (not served
 * by any registry): a latitude/longitude pair in degrees.
 */
package com.mapbox.mapboxsdk.geometry;

public class LatLng {

    private final double _latitude;
    private final double _longitude;

    public LatLng(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + _latitude + ", longitude=" + _longitude + "]";
    }
}
