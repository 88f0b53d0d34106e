/*
 * Stand-in for com.mapbox.mapboxsdk.maps.BLCMarker of the forked Mapbox GL Android map (not served
 * by any registry): one marker of a marker group, as MapView keeps it (lon/lat, icon path or text,
 * anchor, angle, label, user data).
 */
package com.mapbox.mapboxsdk.maps;

public class BLCMarker {

    final long _handle;
    double _lon;
    double _lat;
    boolean _isIcon;
    String _iconOrText;
    String _textToShow;
    int _anchor;
    float _angle;
    String _label;
    Object _userData;

    BLCMarker(long handle) {
        _handle = handle;
    }

    public Object getUserData() {
        return _userData;
    }

    /** Read-back: where the marker is. */
    public double getLongitude() {
        return _lon;
    }

    public double getLatitude() {
        return _lat;
    }

    /** Read-back: the icon path, or the text of a text marker. */
    public String getIconOrText() {
        return _iconOrText;
    }

    /** Read-back: the text shown beside the marker (changeMarkerTextToShow), else its label. */
    public String getLabel() {
        return _textToShow != null ? _textToShow : _label;
    }

    public float getAngle() {
        return _angle;
    }
}
