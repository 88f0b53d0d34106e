package milator.network;

import milator.util.Polygon;

/**
 * A search hit that names a chart cell of a downloadable map, without a position.
 */
public class SearchResultImpl implements SearchResult {
    private String _mapKey;
    private String _cellName;
    private String _featureName;
    private String _stateName;

    public SearchResultImpl(String mapKey, String cellName, String featureName, String stateName) {
        _mapKey = mapKey;
        _cellName = cellName;
        _featureName = featureName;
        _stateName = stateName;
    }

    public Polygon getPolygon() {
        return null;
    }

    public String getViewName() {
        return _cellName;
    }
}
