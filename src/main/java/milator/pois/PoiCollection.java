/*
 * Keeps Poi objects in a Vector with index access, an enumeration and in-place reversal, plus a
 * zoom tag that is set separately; PoiDb and TrackStore fill these collections and read them back.
 */
package milator.pois;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/** An ordered list of Pois made at one zoom. */
public class PoiCollection {
	private final Vector _pois = new Vector();
	/**
	 * Stays -1 until setZoom is called; nothing here checks it against the Pois' own zoom.
	 */
	private int _zoom = -1;

	public void addPoi(Poi poi) {
		_pois.addElement(poi);
	}

	public int getSize() {
		return _pois.size();
	}

	public void removeAll() {
		_pois.removeAllElements();
	}

	public void setZoom(int zoom) {
		_zoom = zoom;
	}

	public int getZoom() {
		return _zoom;
	}

	public Enumeration getPois() {
		return _pois.elements();
	}

	public Poi elementAt(int index) {
		return (Poi) _pois.elementAt(index);
	}

	public void setElementAt(Poi poi, int index) {
		_pois.setElementAt(poi, index);
	}

	public void removeElementAt(int index) {
		_pois.removeElementAt(index);
	}

	public void reverse() {
		Collections.reverse(_pois);
	}
}
