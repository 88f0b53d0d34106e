/*
 * Holds the fields shared by the concrete station entry types. The constructor projects latitude
 * and longitude once into integer map coordinates at zoom ZOOM_TO_COMPUTE_MERCXY, so getX and getY
 * are plain field reads. getType is left to the subclasses.
 */
package milator.marineweather;

import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

public abstract class StationEntryCommon extends StationEntry
{
    
    
    public StationEntryCommon(String stationid,
                              String stationname,
                              float longitude,
                              float latitude)
    {
        _stationid = stationid;
        _stationname = stationname;
        _longitude = longitude;
        _latitude = latitude;
        // ProjectionUtil takes latitude first, the reverse of this constructor's parameter order.
        // The projected point is stored in private fields with no setters, so it stays fixed for
        // the life of the entry.
        CanvasPoint cp = ProjectionUtil.toCanvasPoint(latitude,
                                                      longitude,
                                                      ZOOM_TO_COMPUTE_MERCXY);
        _mercx = cp.X;
        _mercy = cp.Y;

    }

    public String getStationId() { return _stationid; }
    public String getStationName() { return _stationname; }

    public float getLongitude() { return _longitude; }
    public float getLatitude() { return _latitude; }

    public int getX() { return _mercx; }
    public int getY() { return _mercy; }


    
    
    private String _stationid;
    private String _stationname;
    
    private float _longitude;
    private float _latitude;
    
    private int _mercx;
    private int _mercy;
    

    

}
