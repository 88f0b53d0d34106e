package milator.network;

import java.util.Vector;

import milator.util.Polygon;

/**
 * A search hit as the server describes a map or place: its view name, its outline (with the
 * centroid the map is moved to), and what else the answer tells of it.
 */
public class MapSearchResult implements SearchResult {
    private String _viewName = "";
    private Polygon _polygon = null;
    private Vector _features = new Vector();
    private Vector _mapKeys = null;
    private String _state = "";
    private float _scale;
    private float _distance;
    private short _id;

    public MapSearchResult() {
    }

    public void addFeature(String f) {
        _features.addElement(f);
    }

    public void setDistance(float d) {
        _distance = d;
    }

    public void setId(short id) {
        _id = id;
    }

    /** Pairs of map key and DSN to download for this result. */
    public void setMapKeys(Vector keys) {
        _mapKeys = keys;
    }

    public void setPolygon(Polygon p) {
        _polygon = p;
    }

    public void setScale(float s) {
        _scale = s;
    }

    public void setState(String s) {
        _state = s;
    }

    public void setViewName(String s) {
        _viewName = s;
    }

    public Polygon getPolygon() {
        return _polygon;
    }

    public String getViewName() {
        return _viewName;
    }
}
