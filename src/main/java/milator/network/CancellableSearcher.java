/*
 * Runs one place search against a REST server and reports the outcome to a SearchQueryListener.
 * Each constructor blanks every field through initCommon, then fills in only its own criteria.
 * startSearch sends all criteria as POST parameters, blank ones included, through an
 * AsynchronousHttpUrlGetter that has this object registered as its text receiver. The reply
 * handler parses the XML into _searchV, or records an error in _errFlag and _errMesg, and execute
 * reads that shared state to choose its searchFinished call. cancel sets a volatile flag and stops
 * the getter, after which execute reports nothing; run lets the search execute on its own thread.
 */
package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.Pair;
import milator.util.Polygon;

public class CancellableSearcher implements Cancellable, java.lang.Runnable,
HttpUrlTextReceiver {
	
	private SearchQueryListener _listener;
	private AsynchronousHttpUrlGetter _ahug;
	/**
	 * Volatile so that a cancel() issued on another thread is seen by the thread running
	 * execute().
	 */
	private volatile boolean _cancelled;
	/**
	 * Set by the reply callbacks or by a parse failure; execute() checks it before _searchV, so an
	 * error wins even when _searchV holds partial results.
	 */
	private boolean _errFlag;
	private boolean _visualSearchMode;
	private String _errMesg;
	/**
	 * Stays null until a parse reaches its result loop; execute() hands it to the listener only
	 * when _errFlag is false.
	 */
	private Vector _searchV;
    private String _latitude, _longitude, _zoom;
    private String _fname, _state, _countryName;
    private String _mapKey; 
    private String _topLeftLongitude, _topLeftLatitude, _bottomRightLongitude, _bottomRightLatitude;
    private Context _callingContext;
    private GetOrdersString _gos = null;
    
    
	/**
	 * Search by feature name and state; the integer country code is turned into the server's
	 * country name by RestUrls.
	 */
	public CancellableSearcher(SearchQueryListener listener, String fname,
			String state, int countryCode, Context callingContext) {
		// Must run before the assignments below, because initCommon resets every string to "" and
		// clears _callingContext.
		initCommon();
		_ahug = new AsynchronousHttpUrlGetter(this);

		_listener = listener;
		_fname = fname;
		_state = state;
		RestUrls restUrls = RestUrls.getInstance();
		_countryName = restUrls.getServerSideCountryName(countryCode);
		_callingContext = callingContext;
	}
	
	public CancellableSearcher(SearchQueryListener listener, double latitude,
			double longitude, String mapKey, Context callingContext) {
		initCommon();

		_ahug = new AsynchronousHttpUrlGetter(this);

		_listener = listener;
		_latitude = "" + latitude;
		_longitude = "" + longitude;
		// A null key leaves the "" set by initCommon, so the POST parameter is blank rather than
		// null.
		if (mapKey != null)
			_mapKey = mapKey;

		_callingContext = callingContext;
	}

	// Search within the box given by its top left and bottom right corners.
	public CancellableSearcher(SearchQueryListener listener, float tllon,
			float tllat, float brlon, float brlat, Context callingContext) {
		initCommon();
		// Set after initCommon, which would otherwise reset it to false.
		_visualSearchMode = true;
		_ahug = new AsynchronousHttpUrlGetter(this);

		_listener = listener;
		// Coordinates are sent as their Java string form, e.g. -122.5f becomes "-122.5".
		_topLeftLongitude = "" + tllon;
		_topLeftLatitude = "" + tllat;
		_bottomRightLongitude = "" + brlon;
		_bottomRightLatitude = "" + brlat;
		_callingContext = callingContext;
	}
	
	public CancellableSearcher(SearchQueryListener listener, double latitude,
			double longitude, double zoom, String fname, Context callingContext) {
		initCommon();
		_ahug = new AsynchronousHttpUrlGetter(this);

		_listener = listener;
		_latitude = "" + latitude;
		_longitude = "" + longitude;
		_zoom = "" + zoom;
		_fname = fname;
		_callingContext = callingContext;
	}
	
	/**
	 * Puts every criterion at "" so that startSearch can pass all of them, whichever constructor
	 * ran; a constructor assigns only the fields it uses.
	 */
	private void initCommon() {
		_visualSearchMode = false;
		_cancelled = _errFlag = false; 
		_errMesg = "";
		_searchV = null;
		_latitude = _longitude = _zoom = _fname = _state = _countryName = _mapKey = "";
		_topLeftLongitude = _topLeftLatitude = "";
		_bottomRightLongitude = _bottomRightLatitude = "";
		_callingContext = null;
	}
	
	/**
	 * Creates and executes the GetOrdersString helper only on the first call, then reuses the same
	 * instance on every later call.
	 */
	private String getOrdersString() {
		if (_gos == null) {
			_gos = new GetOrdersString();
			_gos.execute(_callingContext);
		}
		return _gos.getOrdersString();
	}
	
	
	
	private void startSearch() {
		RestUrls rurls = RestUrls.getInstance();
		MapDb mapDb = MapDb.getInstance();
		
		// The list of map keys held by MapDb goes with every search request as one of its
		// parameters.
		Vector keyV = mapDb.getKeyList();
		
		String url = rurls.getSearchUrlBase();
		// The order of these arguments must match the signature of getSearchUrlParameters; the
		// literal "1" and the empty strings fill parameters this searcher does not use.
		Vector postParams = rurls.getSearchUrlParameters(_fname, _state, "1", 
				"", "", "", "", "", "", "", _latitude, _longitude, _zoom, _countryName, _mapKey, 
				keyV, _topLeftLongitude, _topLeftLatitude, _bottomRightLongitude, _bottomRightLatitude, 
				getOrdersString());
		_ahug.addPostUrl(null, url, postParams);
		_ahug.setUsePost(true);
		
		// Skips the network call when cancel() has already run during setup.
		if (getCancelled() == false)
			_ahug.execute();
	}
	
	/**
	 * Only parseSearchResultsHunting is used for a successful reply; a transport error just stores
	 * the getter's message.
	 */
	public void setUrlText(Object userData, String url, String text, boolean errFlag,
			String errMsg) {
		
		if (errFlag) {
			_errFlag = true;
			_errMesg = errMsg;
		} else {
			parseSearchResultsHunting(text);
		}
	}
	
	public void allUrlsFetched() {
		
	}
	
	public void unforeSeenException(String err) {
		_errFlag = true;
		_errMesg = err;
	}

	// Refuse DOCTYPE declarations so the server response cannot pull in external entities.
	private static void disallowDoctype(DocumentBuilderFactory factory) {
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch(Exception ign) {}
	}
	
	/**
	 * Builds one SearchResultImpl for each USGS element from its FEATURE_NAME, CELL_NAME,
	 * STATE_EQUIVALENT_NAME and DSN children. When a child tag repeats, the last one wins, and a
	 * missing DSN leaves the fixed default key.
	 */
	private void parseSearchResults(String str) {
		try {
			byte[] plainText = str.getBytes("UTF-8");
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			disallowDoctype(documentBuilderFactory);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		    
			InputStream stream = new ByteArrayInputStream(plainText);
		    Document dom = documentBuilder.parse(stream);
		    Element rootElement = dom.getDocumentElement();
		    rootElement.normalize();
		    	    
		    NodeList nodeList =  rootElement.getElementsByTagName("USGS");
		    int len = nodeList.getLength();
		    _searchV = new Vector();
		    for (int i = 0; i < len; i++) {
	    		Node nd = nodeList.item(i);
	    		// getElementsByTagName returns only elements, so this check is a guard; when it
	    		// fails, the catch below turns it into an error.
	    		if (nd.getNodeType() != Node.ELEMENT_NODE)
	    			throw new IOException("Invalid xml format type");
	    		String featureName = "";
	    		String cellName = "";
	    		String mapKey = "o37119g5.t";
	    		String stateName = "";
	    		Element elem = (Element)nd;
	    		// Search the child elements of the current USGS element to retrieve 
	    		// FEATURE_NAME, CELL_NAME, STATE_EQUIVALENT_NAME, DSN.
	    		NodeList childNodes = elem.getChildNodes();
	    		int childLen = childNodes.getLength();
	    		for (int jj = 0; jj < childLen; jj++) {
	    			Node childNode = childNodes.item(jj);
	    			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
	    				Element childElem = (Element)childNode;
	    				Node firstChild = childElem.getFirstChild();
	    				String firstChildValue = "";
	    				if (firstChild != null)
	    					firstChildValue = firstChild.getNodeValue();
	    				
	    				String elemName = childElem.getTagName();

	    				if (elemName.equals("FEATURE_NAME"))
	    					featureName = firstChildValue;
	    				else if (elemName.equals("CELL_NAME"))
	    					cellName = firstChildValue;
	    				else if (elemName.equals("STATE_EQUIVALENT_NAME"))
	    					stateName = firstChildValue;
	    				else if (elemName.equals("DSN")) {
	    					mapKey = firstChildValue;
	    				}
	    			}
	    		}
	    		SearchResult result = new SearchResultImpl(mapKey, cellName, featureName, stateName);
	    		_searchV.addElement(result);
	    	}
		    // If we end up with a empty search v, look for an Error tag.
		    if (len == 0) {
		    	NodeList nlist =  rootElement.getElementsByTagName("ERROR");
		    	if (nlist.getLength() > 0) {
		    		Node nd = nlist.item(0);
		    		_errFlag = true;
		    		if (nd.getNodeType() != Node.ELEMENT_NODE)
		    			_errMesg = " ERROR tag in result not an element.";
		    		else {
		    			Element element = (Element)nd;
		    			Node fchild = element.getFirstChild();
		    			if (fchild != null)
		    				_errMesg = fchild.getNodeValue();
		    		}
		    	}
		    }
		}
		catch(Exception ex) {
			_errFlag = true;
			_errMesg = ex.toString();
		}
	}

	/**
	 * Returns the text of an "error" element, matched case-sensitively, checking the root first
	 * and then its first descendant. For example, <r><error>Bad query</error></r> gives "Bad
	 * query", and an empty <error/> gives "Empty Error Tag.". Null means no error was found, the
	 * match was not an element, or an exception occurred.
	 */
	private String getErrorString(Element rootElement) {
		try {
			String tagName = rootElement.getTagName();
			if (tagName != null) {
				if (tagName.equals("error")) {
					Node firstChild = rootElement.getFirstChild();
					if (firstChild == null)
						return "Empty Error Tag.";
					else
						return firstChild.getNodeValue();
				}
			}
			NodeList nodeList = rootElement.getElementsByTagName("error");
			int len = nodeList.getLength();
			if (len > 0) {
				Node nd = nodeList.item(0);
				if (nd.getNodeType() != Node.ELEMENT_NODE)
					return null;
				Element elem = (Element)nd;
				Node firstChild = elem.getFirstChild();
				if (firstChild == null)
					return "Empty Error Tag.";
				else
					return firstChild.getNodeValue();
			}
	
			return null;
		}
		catch(Exception ex) {
			return null;
		}
	}
	
    /**
     * Builds one MapSearchResult for each Q element. A number that fails to parse in SC, DM or ID
     * is skipped, so that setter is never called; for example, ID "40000" is outside the short
     * range and is dropped.
     */
    private void parseSearchResultsGroupedByMap(String str) {
		try {
			byte[] plainText = str.getBytes("UTF-8");
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			disallowDoctype(documentBuilderFactory);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		    
			InputStream stream = new ByteArrayInputStream(plainText);
		    Document dom = documentBuilder.parse(stream);
		    Element rootElement = dom.getDocumentElement();
		    rootElement.normalize();

		    String errorString = getErrorString(rootElement);
		    if (errorString != null) {
		    	_errFlag = true;
		    	_errMesg = errorString;
		    }
		    else {
		    	NodeList nodeList = rootElement.getElementsByTagName("Q");
		    	int len = nodeList.getLength();
		    	_searchV = new Vector();
		    	for (int i = 0; i < len; i++) {
		    		Node nd = nodeList.item(i);
		    		if (nd.getNodeType() != Node.ELEMENT_NODE)
		    			throw new IOException("Invalid xml format type");

		    		Element elem = (Element)nd;
		    		// Search the child elements of the current Q element to retrieve 
		    		// CN, DOWNLOAD_DSNS, ST, F, SC, DM, ID, POLYGON and the centroid.
		    		NodeList childNodes = elem.getChildNodes();
		    		int childLen = childNodes.getLength();

		    		MapSearchResult result = new MapSearchResult();
		    		// The centroid flags let XCENTROID and YCENTROID arrive in any order and
		    		// before or after POLYGON; the centroid is applied only once all children have
		    		// been read.
		    		boolean xcentroidset = false;
		    		float xcentroid = 0f;
		    		boolean ycentroidset = false;
		    		float ycentroid = 0f;
		    		Polygon polygon = null;

		    		for (int jj = 0; jj < childLen; jj++) {
		    			Node childNode = childNodes.item(jj);
		    			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
		    				Element childElem = (Element)childNode;
		    				Node firstChild = childElem.getFirstChild();
		    				String firstChildValue = "";
		    				if (firstChild != null)
		    					firstChildValue = firstChild.getNodeValue();

		    				String elemName = childElem.getTagName();

		    				// CN - View name.
		    				if (elemName.equals("CN"))
		    					result.setViewName(firstChildValue);
		    				else if (elemName.equals(DOWNLOAD_DSNS_ELEM)) {
		    					Vector mapKeysToDownload = parseDownloadedDSNsElement(childElem);
		    					result.setMapKeys(mapKeysToDownload);
		    				}
		    				else if (elemName.equals("ST"))
	    						result.setState(firstChildValue);
		    				else if (elemName.equals("F")) {
								String featureName = childElem.getAttribute("N");
								// getAttribute returns "" when N is absent, so an F element
								// without N adds an empty feature name.
								result.addFeature(featureName);
		    				}
		    				else if (elemName.equals("SC")) {
		    					try {
		    						float scale = Float.parseFloat(firstChildValue);
		    						result.setScale(scale);
		    					}
		    					catch(Exception ign){}
		    				}
		    				else if (elemName.equals("DM")) {
		    					try {
		    						float dist = Float.parseFloat(firstChildValue);
		    						result.setDistance(dist);
		    					}
		    					catch(Exception ign){}
		    				}
		    				else if (elemName.equals("ID")) {
		    					try {
		    						short id = Short.parseShort(firstChildValue);
		    						result.setId(id);
		    					}
		    					catch(Exception ign){}
		    				}
		    				else if (elemName.equals("POLYGON")) {
		    					polygon = new Polygon();
		    					// A POLYGON that fails to parse is dropped, and the centroid
		    					// values then have nothing to attach to.
		    					if (polygon.parseCommaDelimitedLonLats(firstChildValue) == false) {
		    						polygon = null;
		    					}
		    				}
		    				else if (elemName.equals("XCENTROID")) {
		    					try {
		    						xcentroid = Float.parseFloat(firstChildValue);
		    						xcentroidset = true;
		    					}
		    					catch(Exception ign) {
		    						// A later invalid XCENTROID clears a value set by an earlier
		    						// valid one.
		    						xcentroidset = false;
		    					}
		    				}
		    				else if (elemName.equals("YCENTROID")) {
		    					try {
		    						ycentroid = Float.parseFloat(firstChildValue);
		    						ycentroidset = true;
		    					}
		    					catch(Exception ign) {
		    						ycentroidset = false;
		    					}
		    				}
		    			}
		    		}

		    		// If we have the polygon term, set it into result.
		    		if (polygon != null) {
		    			result.setPolygon(polygon);
		    			// If the others two terms are also set, set the polygon
		    			// centroid.
		    			if (xcentroidset && ycentroidset)
		    				polygon.setCentroid(xcentroid, ycentroid);
		    		}
		    		_searchV.addElement(result);
		    	}
		    }
		}
		catch(Exception ex) {
			_errFlag = true;
			_errMesg = ex.toString();
		}
	}

	/**
	 * Reports exactly one searchFinished call unless the search was cancelled. Exceptions from
	 * startSearch are reported as their toString() text with a null result list.
	 */
	public void execute() {
		try {
			startSearch();
			if (getCancelled() == false) {
				if (_errFlag == true)
					_listener.searchFinished(true, _errMesg, null);
				else
					_listener.searchFinished(false, "", _searchV);
			}
		} catch (Exception ex) {
			if (getCancelled() == false)
				_listener.searchFinished(true, ex.toString(), null);
		} 
	}
	
	public boolean getCancelled() {
		return _cancelled;
	}

	/**
	 * Sets the flag before cancelling the getter, so that execute() sees the cancellation even if
	 * the getter's cancel throws; that exception is swallowed.
	 */
	public void cancel() {
		try {
			_cancelled = true;
			if (_ahug != null)
				_ahug.cancel();
		}
		catch(Exception ex){}
	}
	
	public void run() {
		execute();
	}

    /**
     * Tag and attribute names of the key/dsn list nested in a Q element.
     */
    private static final String DOWNLOAD_DSNS_ELEM = "DOWNLOAD_DSNS";
    private static String KEY_DSN_ELEM_NAME = "keydsn";
    private static String KEY_ATTRIBUTE = "key";
    private static String DSN_ATTRIBUTE = "dsn";

	/**
	 * Collects a Pair(key, dsn) for each keydsn descendant of the given element, in document
	 * order. Returns null, not an empty Vector, when there are none or when any step throws.
	 */
	public static Vector parseDownloadedDSNsElement(Element rootElement) {
		try {
			NodeList nodeList = rootElement.getElementsByTagName(KEY_DSN_ELEM_NAME);
			
			int len = nodeList.getLength();
			if (len > 0) {
				Vector vector = new Vector();
				for (int i = 0; i < len; i++) {
					Element elem = (Element)nodeList.item(i);
					String mapKey = elem.getAttribute(KEY_ATTRIBUTE);
					String mapDsn = elem.getAttribute(DSN_ATTRIBUTE);
					if (mapKey != null && mapDsn != null) {
						Pair pair = new Pair(mapKey, mapDsn);
						vector.addElement(pair);
					}
				}
				return vector;
			}

			return null;
		}
		catch(Exception ex) {
			return null;
		}
	}

	
	
	/**
	 * Reads "place" elements and keeps only those whose lat and lon attributes both parse as
	 * floats. A place with a missing or malformed coordinate is skipped silently, so _searchV can
	 * hold fewer entries than there are places.
	 */
	private void parseSearchResultsHunting(String str) {
		try {
			byte[] plainText = str.getBytes("UTF-8");
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			disallowDoctype(documentBuilderFactory);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		    
			InputStream stream = new ByteArrayInputStream(plainText);
		    Document dom = documentBuilder.parse(stream);
		    Element rootElement = dom.getDocumentElement();
		    rootElement.normalize();

		    String errorString = getErrorString(rootElement);
		    if (errorString != null) {
		    	_errFlag = true;
		    	_errMesg = errorString;
		    }
		    else {
		    	NodeList nodeList = rootElement.getElementsByTagName("place");
		    	int len = nodeList.getLength();
		    	_searchV = new Vector();
		    	for (int i = 0; i < len; i++) {
		    		Node nd = nodeList.item(i);
		    		if (nd.getNodeType() != Node.ELEMENT_NODE)
		    			throw new IOException("Invalid xml format type");

		    		Element elem = (Element)nd;
		    		// An absent attribute comes back as "", which makes Float.parseFloat throw and
		    		// marks the coordinate as invalid.
		    		String displayName = elem.getAttribute("display_name");
		    		String latstr = elem.getAttribute("lat");
		    		String lonstr = elem.getAttribute("lon");
		    		float longitude = 0f;
		    		float latitude = 0f;
		    		boolean errcoord = false;
		    		try {
		    			latitude = Float.parseFloat(latstr);
		    			longitude = Float.parseFloat(lonstr);
		    		}
		    		catch(Exception ex) {
		    			errcoord = true;
		    		}
		    		if (!errcoord) {
		    			// The polygon carries only a centroid, given as x = longitude and y =
		    			// latitude; lat="45.5" lon="-122.6" gives setCentroid(-122.6, 45.5).
		    			Polygon polygon = new Polygon();
		    			polygon.setCentroid(longitude, latitude);
		    			
		    			MapSearchResult result = new MapSearchResult();
		    			if (displayName == null)
		    				displayName = "";
		    			result.setViewName(displayName);
		    			result.setPolygon(polygon);
		    			
		    			_searchV.addElement(result);
		    		}
		    	}
		    }
		}
		catch(Exception ex) {
			// _searchV may already hold results added before the failure, but the error flag makes
			// execute() report null instead.
			_errFlag = true;
			_errMesg = ex.toString();
		}
	}

}
