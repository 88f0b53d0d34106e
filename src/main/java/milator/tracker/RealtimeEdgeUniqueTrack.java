package milator.tracker;

import ie.tcd.cs.dsg.hermes.gis.geometry.Point;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

/**
 * Kept at a fixed zoom, with lon/lat recording on. The edges stay at least the threshold apart,
 * while the end node always follows the latest fix.
 */
public class RealtimeEdgeUniqueTrack extends EdgeUniqueTrack {
    /**
     * Zoom level at which the realtime track is kept.
     */
    private static final int CONST_ZOOM_LEVEL_FOR_REALTIME_OVERLAY = 17;

    private float MIN_DIST_BETWEEN_POINTS_THRESH = 30f;

    private WGS84Position _lastGpsPos = null;
    private CanvasPoint _lastPos = null;
    
    private WGS84Position _endGpsPosition = null;
    
    public RealtimeEdgeUniqueTrack() {
        super(true, CONST_ZOOM_LEVEL_FOR_REALTIME_OVERLAY, true);
    }
    
    /**
     * Returns false only when the fix is too close by TrackAnalyzerBasic's test. It returns true
     * even when no edge was added, since the end still moves.
     */
    public boolean addPoint(float latitude, float longitude) {
        if (_lastGpsPos != null) {
            boolean tooclose = TrackAnalyzerBasic.
            getTooCloseToLastPoint(_lastGpsPos.latitude, _lastGpsPos.longitude,
                    latitude, longitude);
            if (tooclose == true) {
                return false; 
            }
        }
        
        boolean newEdgeAdded = false;
        CanvasPoint pt = ProjectionUtil.toCanvasPoint(latitude, longitude, _zoom);
        CanvasPoint st = getStartNode();
        if (st == null)
        {
            setStartNode(pt);
            saveLonLat(latitude, longitude);
        }
        else 
        {
            if (_lastGpsPos != null) {
                /**
                 * The actual distance between the points is checked against MIN_DIST_BETWEEN_POINTS_THRESH,
                 * and only then an edge is added. The start point is always kept.
                 */
                float dist = (float) Point.distanceLatLong((float)_lastGpsPos.latitude, 
                        (float) _lastGpsPos.longitude, 
                        latitude,
                        longitude);
                if (dist >= this.MIN_DIST_BETWEEN_POINTS_THRESH) {
                    int xlast = _lastPos.X;
                    int ylast = _lastPos.Y;
                    
                    int xcurr = pt.X;
                    int ycurr = pt.Y;
                        
                    this.addEdge(xlast, ylast, xcurr, ycurr);
                    // Edge end points are recorded after the start fix, so this array holds
                    // one pair per vertex.
                    saveLonLat(latitude, longitude);
                    
                    newEdgeAdded = true;
                }
            }
        }

        // Updated for every accepted fix, even without a new edge. That way the segment from the
        // last edge to the latest fix can be drawn.
        this.setEndNode(pt);
        setEndPosition(latitude, longitude);
        
        if (_lastGpsPos == null) {
            _lastGpsPos = new WGS84Position(latitude, longitude);
            /** Own copy, as _lastPos is updated in place and pt is the start node. */
            _lastPos = new CanvasPoint();
            _lastPos.X = pt.X;
            _lastPos.Y = pt.Y;
        } else {
            /** The last position is only moved when an edge was added. */
            if (newEdgeAdded) {
                _lastGpsPos.latitude = latitude;
                _lastGpsPos.longitude = longitude;
                
                _lastPos.X = pt.X;
                _lastPos.Y = pt.Y;
            }
        }
        
        return true;
    }
    
    /**
     * Save the actual lon lat values.
     * @param latitude
     * @param longitude
     */
    void saveLonLat(float latitude, float longitude) {
        if (this._keepLonLats) {
            _lonlatarray.addElement(longitude);
            _lonlatarray.addElement(latitude);
        }
    }
    
    void setEndPosition(float latitude, float longitude) {
        // One object is reused across calls to avoid allocating per fix.
        if (_endGpsPosition == null) {
            _endGpsPosition = new WGS84Position(latitude, longitude);
        }
        _endGpsPosition.latitude = latitude;
        _endGpsPosition.longitude = longitude;
        
    }
    
    /**
     * The array must hold at least 4 floats, in lon,lat order: the last edge end first, then the
     * latest fix. Returns 4, or 0 before any fix.
     */
    public int getLineToLastPoint(float[] lonlatarray) {
        int i = 0;
        if (_lastGpsPos != null && _endGpsPosition != null) {
            lonlatarray[i++] = (float) _lastGpsPos.longitude;
            lonlatarray[i++] = (float) _lastGpsPos.latitude;
            lonlatarray[i++] = (float) _endGpsPosition.longitude;
            lonlatarray[i++] = (float) _endGpsPosition.latitude;
        }
        
        return i;
    }
    
}
