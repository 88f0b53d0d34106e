package milator.tracker;

/**
 * Heading from the previous fix to the new one, in degrees clockwise from north, [0, 360).
 * The first fix has no previous one and gives 0; a fix at the same place as the previous one
 * keeps the last heading.
 */
public class HeadingCalculator {
    private boolean _havePrevious = false;
    private float _lastLat;
    private float _lastLon;
    private float _lastHeading = 0.0f;

    public float getHeading(float lat, float lon) {
        if (_havePrevious && (lat != _lastLat || lon != _lastLon)) {
            double phi1 = Math.toRadians(_lastLat);
            double phi2 = Math.toRadians(lat);
            double dlambda = Math.toRadians(lon - _lastLon);
            double y = Math.sin(dlambda) * Math.cos(phi2);
            double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dlambda);
            double deg = Math.toDegrees(Math.atan2(y, x));
            _lastHeading = (float) ((deg + 360.0) % 360.0);
        }
        _havePrevious = true;
        _lastLat = lat;
        _lastLon = lon;
        return _lastHeading;
    }
}
