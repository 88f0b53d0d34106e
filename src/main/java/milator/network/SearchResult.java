package milator.network;

import milator.util.Polygon;

/**
 * One hit of a chart or place search: its name, and where it is (null when the answer gave no
 * position).
 */
public interface SearchResult {
    Polygon getPolygon();

    String getViewName();
}
