/*
 * Callback for PoiDb.searchPois; when err is true, searchResults is null.
 */
package milator.pois;

public interface PoiSearchListener {
	void searchResults(boolean err, String errMsg, PoiCollection searchResults);
}
