package milator.tracker;

import ie.tcd.cs.dsg.hermes.gis.geometry.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.util.BearingUtil;
import milator.util.FloatVector;
import milator.util.ProjectionUtil;

/**
 * Keeps each edge once. The hashtable answers "already present?" and the vector keeps insertion
 * order for enumeration, serialization and lon/lat conversion. With undirected edges, A-B and B-A
 * count as the same edge.
 */
public class EdgeUniqueTrack 
{
    
    /**
     *  Unique track is created at a particular zoom level. It cannot be 
     *  rendered at other zoom levels.
     */
    public static final int CONST_ZOOM_LEVEL_FOR_UNIQUE = 20;

    /**
     * version number of serialization/unserialization
     */
    private static final int VERSION = 1;

    /**
     * version
     */
    private int _version;

    /**
     * Capacity of collection used to store edges.
     */
    private static final int POINTS_CAPACITY = 547;

    /**
     * the starting point of the unique track
     */
    private CanvasPoint _startNode;

    /**
     * the ending point of the unique track
     */
    private CanvasPoint _endNode;
    
    /**
     * the edges
     */
    private Hashtable _edgeHash;

    /**
     * To iterate edges in serial order.
     */
    private Vector _edgeList;

	/**
	 * Collection of Pois.
	 */
	private HashMap _poiMap;
    
    /**
     * To store the pois for the track
     */
    private PoiCollection _poiCollection;
	
    /**
     * Whether or not the route is undirected.
     */
    private boolean _undirected = true;
	
    public static EdgeUniqueTrack makeEdgeUniqueTrack(boolean undirected,
            int zoom) {
        return new EdgeUniqueTrack(undirected, zoom);
    }
    
    /**
     * Constructor for EdgeUniqueTrack. Passing 'undirected' true will create an
     * unique track which will have undirected edges.
     * 
     * @param undirected
     */
    public EdgeUniqueTrack(boolean undirected) {
        init(undirected, false);
    }

    /**
     * Constructor for EdgeUniqueTrack. Passing 'undirected' true will create an
     * unique track which will have undirected edges.
     * 
     * @param undirected - true if track is undirected
     * @param zoom - unique track will be rendered at this zoom
     * @param keepLonLats - true if lon/lat values need to be kept
     */
    public EdgeUniqueTrack(boolean undirected, int zoom, boolean keepLonLats) {
        init(undirected, keepLonLats);
        _zoom = zoom;
    }

    
    /**
     * The zoom starts at -1, and only the constructors that take a zoom replace it. A track built
     * with the one-argument constructor keeps -1 until setZoom is called.
     */
    private void init(boolean undirected, boolean keepLonLats) {
        _version = VERSION;
        _zoom = -1;
        _startNode = null;
        _endNode = null;
        
	    _edgeHash = new Hashtable();
	    _edgeList = new Vector(POINTS_CAPACITY);
	    
	    _poiMap = null;
		_poiCollection = null;
		_undirected = undirected;
        _keepLonLats = keepLonLats;
        _lonlatarray = null;
        if (_keepLonLats == true) {
            _lonlatarray = new FloatVector();
        }
    }
    
    /**
     * Constructor for EdgeUniqueTrack with zoom level.Passing 'undirected' as
     * true will create an unique track which will have undirected edges.
     * 
     * @param undirected
     */
    public EdgeUniqueTrack(boolean undirected, int zoom) {
        this(undirected, zoom, false);
    }

    /**
     * Return true if EdgeUniqueTrack has undirected edges.
     * 
     * @return
     */
    public boolean getUnDirected() {
        return _undirected;
    }
    
    public void addEdge(int x1, int y1, int x2, int y2) {
    	Edge edge = Edge.makeEdge(x1, y1, x2, y2, this.getUnDirected());
		addEdge(edge);
    }
    
    /**
     * A duplicate is silently ignored and does not change order. Only edges still in the hashtable
     * are checked, so after switchToReadOnly or clear, earlier edges no longer block a repeat.
     */
    public void addEdge(Edge edge) {
        boolean exists = _edgeHash.containsKey(edge);
        if (exists == false) {
            _edgeHash.put(edge, edge);
            _edgeList.addElement(edge);
        }
    }

    /**
     * Drops the lookup tables but keeps the edge list and the POI collection, so enumeration,
     * serialization and rendering still work.
     */
    public void switchToReadOnly() {
        if (_edgeHash != null) {
            _edgeHash.clear();
        }
        if (_poiMap != null)
            _poiMap.clear();
    }

    /**
     * Each edge from the last down to index 2 becomes the truncated average of itself and the two
     * edges before it. Example: x1 values 10, 20, 33 give 63/3 = 21. Walking backwards means the
     * neighbours read are still unsmoothed. Edges 0 and 1 stay unchanged, and with fewer than 3
     * edges nothing happens.
     */
    public void smoothen() {
        int SMOOTHEN_SIZE = 3;

        for (int i = _edgeList.size()-1; i >= 2; --i) {
            int x1 = 0, y1 = 0;
            int x2 = 0, y2 = 0;

            for (int prev = 0; prev < SMOOTHEN_SIZE; prev++) {

                x1 += ((Edge) _edgeList.elementAt(i-prev)).x1;
                y1 += ((Edge) _edgeList.elementAt(i-prev)).y1;

                x2 += ((Edge) _edgeList.elementAt(i-prev)).x2;
                y2 += ((Edge) _edgeList.elementAt(i-prev)).y2;
            }

            ((Edge) _edgeList.elementAt(i)).x1 = x1/SMOOTHEN_SIZE;
            ((Edge) _edgeList.elementAt(i)).x2 = x2/SMOOTHEN_SIZE;
            ((Edge) _edgeList.elementAt(i)).y1 = y1/SMOOTHEN_SIZE;
            ((Edge) _edgeList.elementAt(i)).y2 = y2/SMOOTHEN_SIZE;
        }
        // The edges are the hashtable's keys: a populated table is keyed again by their new values.
        if (!_edgeHash.isEmpty()) {
            _edgeHash.clear();
            for (int i = 0; i < _edgeList.size(); i++) {
                _edgeHash.put(_edgeList.elementAt(i), _edgeList.elementAt(i));
            }
        }
    }

    public CanvasPoint getStartNode() {
        return _startNode;
    }

    public void setStartNode(CanvasPoint cp) {
        _startNode = cp;
    }
    
    public void setEndNode(CanvasPoint cp) {
        _endNode = cp;
    }

    public CanvasPoint getEndNode() {
        return _endNode;
    }

    public int getZoom() {
        return _zoom;
    }
    
    public void setZoom(int zoom) {
        _zoom = zoom;
    }
    
    public Enumeration getEdgesEnumeration()
    {
        return _edgeList.elements();
    }
    
    public int getSize()
    {
        return (_edgeList != null) ? _edgeList.size() : 0;
    }
    
    
    /**
     * Example: 15 gives 20 and 22 gives 22.
     */
    public static int getSuggestedZoomForUniqueTrack(int minZoom)
    {
    	/** Unique tracks use at least CONST_ZOOM_LEVEL_FOR_UNIQUE. */
    	return minZoom < CONST_ZOOM_LEVEL_FOR_UNIQUE ? CONST_ZOOM_LEVEL_FOR_UNIQUE : minZoom;
    }
    
    
    /**
     * Resets content only. Zoom and the undirected flag are kept, so the track can be refilled at
     * the same zoom.
     */
    public void clear()
    {
        if (null != _edgeList)  {
            _edgeList.removeAllElements();
        }
    
        if (_edgeHash != null) {
            _edgeHash.clear();
        }
        if (_poiMap != null)
            _poiMap.clear();
    
        if (_poiCollection != null)
            _poiCollection.removeAll();
        
        if (_edgeDistances != null) {
            _edgeDistances = null;
        }
        
        if (_edgeDirections != null) {
            _edgeDirections  = null;
        }

        _startNode = null;
        _endNode = null;
    }
    
    /**
     * Serialize the track.
     * 
     * @param dos Data output stream.
     */
    public void serialize(DataOutputStream dos) throws IOException
    {
        // Layout: version, zoom, then null-flag plus node for the start and then the end, then
        // four ints per edge. No edge count is written, so readers stop at end of stream, and
        // nothing may follow a track in the same stream. The undirected flag is not written; the
        // reader's own flag decides the edge type.
        dos.writeInt(_version);
        dos.writeInt(_zoom);
        
		boolean isnull = (_startNode== null);
		dos.writeBoolean(isnull);
		if (isnull == false)
			_startNode.serialize(dos);

		isnull = (_endNode== null);
		dos.writeBoolean(isnull);
		if (isnull == false)
			_endNode.serialize(dos);

		
    	for (Enumeration iter = _edgeList.elements();iter.hasMoreElements();) {
    		Edge edge = (Edge) iter.nextElement();
    		edge.serialize(dos);
    	}
    }
    
    public void unserialize(DataInputStream dis) throws IOException
    {
    	// The version is stored as read and not compared with VERSION.
    	_version = dis.readInt();
        _zoom = dis.readInt();
        _startNode = null;
        boolean isnull = dis.readBoolean();
		if (isnull == false) {
			_startNode = new CanvasPoint();
			_startNode.unserialize(dis);
		}
		
		_endNode = null;
        isnull = dis.readBoolean();
		if (isnull == false) {
			_endNode = new CanvasPoint();
			_endNode.unserialize(dis);
		}
		
		// Edges are appended through addEdge without clearing first, so existing edges stay and
		// duplicates are skipped. An end of stream partway through an edge also ends the loop, and
		// that partial edge is not added. Any other failure is rethrown as an IOException.
		try {
			while(true) {
				Edge edge = Edge.makeEdge(this.getUnDirected());
				edge.unserialize(dis);
				addEdge(edge);
			}
		}
		catch(java.io.EOFException ex) {
			// expected eof to end reading
		} 
		catch(Exception ex)
		{
			throw new IOException(ex.toString());
		}
    }

    /**
     *     Unserialize the track from 'dis' into 'target' track, but after checking to ensure both have the same 
     *     zoom. Also sets the start node and end node of 'target'.
     *     If 'target' has neither a start node nor an end node, the start node read from 'dis' becomes its 
     *  start node. If 'connectLastToCurr' is set and target's current end node differs from the start node 
     *  read, an edge connecting them is added to 'target'.
     *     This is convenient for the purpose of merging unique tracks.
     * 
     */
    public static void unserialize(EdgeUniqueTrack targetTrack, DataInputStream dis, 
            boolean connectLastToCurr) throws IOException {
        /** Skip version number. */
        dis.readInt();
        
        /** Check zoom levels. Throw unless we can match. */
        int zoom = dis.readInt();
        // Canvas coordinates only match at the same zoom, so merging across zooms is refused
        // before anything in the target changes.
        int targetZoom = targetTrack.getZoom();
        if (zoom != targetZoom) {
            throw new IOException("Attempt to unserialize a unique track of different zoom.");
        }
        
        // Captured before the end node is overwritten below, because the connecting edge must
        // start at the target's previous end.
        CanvasPoint endNodeOfLast = targetTrack.getEndNode(); 
        /** Read start node */
        CanvasPoint startNode = null;
        boolean isnull = dis.readBoolean();
        if (false == isnull) {
            startNode = new CanvasPoint();
            startNode.unserialize(dis);
            
            CanvasPoint startNodeOfLast = targetTrack.getStartNode();
            // Only an empty target takes the read start node. When merging, the first track's
            // start is kept.
            if ((startNodeOfLast == null) && (endNodeOfLast == null)) {
                targetTrack.setStartNode(startNode);            
            }
        }
        
        /** Read end node. */
        isnull = dis.readBoolean();
        if (false == isnull) {
            CanvasPoint endNode = new CanvasPoint();
            endNode.unserialize(dis);
            
            targetTrack.setEndNode(endNode);
        } else {
            // A track stored with a start node but no end node ends where it starts.
            if (startNode != null) {
                targetTrack.setEndNode(startNode);
            }
        }
        
        /** Connect endNodeOfLast of target with the startNode read. */
        if (connectLastToCurr) {
            // Adds nothing if either node is missing or the two already coincide. Because the edge
            // goes through addEdge, it is skipped if already present.
            if ((null != endNodeOfLast) && (null != startNode)) {
                if (!endNodeOfLast.equals(startNode)) {
                    Edge connectingEdge = Edge.makeEdge(endNodeOfLast.X, endNodeOfLast.Y, 
                            startNode.X, startNode.Y, targetTrack.getUnDirected());
                    targetTrack.addEdge(connectingEdge);
                }
            }
        }
        
        /**
         * Read and add edges.
         */
        try {
            // Same end-of-stream rule as the instance unserialize: reading stops at EOF and other
            // failures become IOException.
            while(true) {
                Edge edge = Edge.makeEdge(targetTrack.getUnDirected());
                edge.unserialize(dis);
                targetTrack.addEdge(edge);
            }
        }
        catch(java.io.EOFException ex) {
            // expected eof to end reading
        } 
        catch(Exception ex)
        {
            throw new IOException(ex.toString());
        }
    }
    
    public Vector getEdges() {
        return _edgeList;
    }

    /**
     * Edge used if the unique track is NOT directed.
     */
    public static class Edge {

        /**
         * The fields are public and mutable, and smoothen changes them in place.
         */
        public int x1,y1,x2,y2;
        
        public Edge(int xs, int ys, int xe, int ye) {
            x1 = xs; y1 = ys; x2 = xe; y2=ye;
        }

        public Edge() {
            // -1 marks the coordinates as not yet read. unserialize overwrites them all.
            x1 = -1;
            y1 = -1;
            x2 = -1;
            y2 = -1;
        }

        /**
         * Equal in either orientation, which is what makes the track undirected. The argument is
         * cast without a type check.
         */
        public boolean equals(Object obj) {
            Edge other = (Edge) obj;

            return (x1 == other.x1 && y1 == other.y1 && x2==other.x2 && y2==other.y2)
                    || x1 == other.x2 && y1 == other.y2 && x2 == other.x1 && y2 == other.y1;
        }

        /**
         * A plain sum of the four coordinates does not depend on orientation, so reversed edges
         * hash alike as equals requires. DirectedEdge keeps this hash; its reversed edges collide,
         * and equals tells them apart.
         */
        public int hashCode() {
            return hash32shift(x1+y1+x2+y2);
        }
        
        public void serialize(DataOutputStream dos) throws IOException {
            dos.writeInt(x1);
            dos.writeInt(y1);
            
            dos.writeInt(x2);
            dos.writeInt(y2);
        }
        
        public void unserialize(DataInputStream dis) throws IOException {
            try {
                x1 = dis.readInt();
                y1 = dis.readInt();
                
                x2 = dis.readInt();
                y2 = dis.readInt();
            } catch (EOFException ex) {
                throw new EOFException("Error reading Edge: " + ex.getMessage());
            }
        }
        
        public String toString() {
            return "(" + x1 + "," + y1 + ")" + "-"
                    + "(" + x2 + "," + y2 + ")";
        }
        
        public int getMinX() {
            return Math.min(x1, x2);
        }
        
        public int getMaxX() {
            return Math.max(x1, x2);
        }
        
        public int getMinY() {
            return Math.min(y1, y2);
        }
        
        public int getMaxY() {
            return Math.max(y1, y2);
        }
        /**
         * undirected true gives an Edge; false gives a DirectedEdge, whose equals respects
         * orientation.
         */
        public static Edge makeEdge(int xs, int ys, int xt, int yt, boolean undirected) {
        	Edge edge = null;
        	if (undirected == true) {
        		edge = new Edge(xs, ys, xt, yt);
        	}
        	else {
        		edge = new DirectedEdge(xs, ys, xt, yt);
        	}
        	return edge;
        }

        public static Edge makeEdge(boolean undirected) {
        	Edge edge = null;
        	if (undirected == true) {
        		edge = new Edge();
        	}
        	else {
        		edge = new DirectedEdge();
        	}
        	return edge;
        }
    }
    
    /**
     * Edge used if the unique track is directed.
     */
    public static class DirectedEdge extends Edge {
        public DirectedEdge(int xs, int ys, int xe, int ye) {  
            super(xs, ys, xe, ye);
        }
        
        public DirectedEdge() {
        	super();
        }
        
        /**
         * Only same-orientation matches count, so A-B and B-A are stored as two edges.
         */
        public boolean equals(Object obj) {
            Edge other = (Edge) obj;
            
            return  (x1 == other.x1 && y1 == other.y1 && x2==other.x2 && y2==other.y2);
        }
    }

    public void print() {
        System.out.println("version=" + _version);
        System.out.println("zoom=" + _zoom);
        boolean isnull = (_startNode == null);
        if (isnull == false)
			System.out.println("startnode=" + _startNode.toString());
		else
			System.out.println("startnode=null");

        isnull = (_endNode == null);
        if (isnull == false)
			System.out.println("endnode=" + _endNode.toString());
		else
			System.out.println("endnode=null");

        System.out.println("numedge=" + _edgeList.size());
        
    	for (Enumeration iter = _edgeList.elements();iter.hasMoreElements();) {
    		Edge edge = (Edge)iter.nextElement();
    		System.out.println("edge=" + edge.toString());
    	}

    }
    
    /**
     * Mixes the bits of the key so that nearby coordinate sums spread across hashtable buckets.
     * int arithmetic wraps on overflow, which the mixing tolerates.
     */
    public static int hash32shift(int key) {
        key = ~key + (key << 15);
        key =  key ^ (key >>> 12);
        key =  key + (key << 2);
        key =  key ^ (key >>> 4);
        key =  key * 2057;
        key =  key ^ (key >>> 16);
        return key;
    }

    /**
     * Consecutive edges are taken to share endpoints. The first edge adds both ends and later
     * edges only their end. Example: 3 edges give 4 vertices. With no edges nothing is added.
     */
    public void addVerticesToEditableRoute(EditableRoute floatPath) 
    {
    	int num = getSize();
    	if (num > 0)
    	{
			float[] fs = new float[num + 1];
			float[] fs1 = new float[num + 1];
	    	
	    	int i = 0;
	    	boolean firstEdge = true;
	    	float [] tmpfloat = new float[2];
	    	for (Enumeration iter = _edgeList.elements();iter.hasMoreElements();) {
	    		Edge edge = (Edge) iter.nextElement();
	    		if (firstEdge == true)
	    		{
	    			firstEdge = false;
	    			ProjectionUtil.toLonLatPosition(edge.x1,
	    					edge.y1,  _zoom,  tmpfloat);
	    			floatPath.addLonLat(tmpfloat[0], tmpfloat[1]);
	    			i++;
	    			ProjectionUtil.toLonLatPosition(edge.x2, edge.y2, _zoom, tmpfloat);
	    			floatPath.addLonLat(tmpfloat[0], tmpfloat[1]);
	    			i++;
	    		}
	    		else
	    		{
	    			ProjectionUtil.toLonLatPosition(edge.x2, edge.y2, _zoom, tmpfloat);
	    			floatPath.addLonLat(tmpfloat[0], tmpfloat[1]);
	    			i++;
	    		}
	    	}
    	}
    }

/************** 		POI STUFF   ********************/    
	void setUpForPoiIfNull() {
		// Created lazily. The collection takes the track's zoom at creation, and a later setZoom
		// does not reach it.
		if (_poiMap == null)
			_poiMap = new HashMap();
		if (_poiCollection == null)
		{
			_poiCollection = PoiDb.createPoiCollection();
			_poiCollection.setZoom(_zoom);
		}
	}
	private void addPoi(Poi poi)
	{
		setUpForPoiIfNull();
		// Duplicates are decided by Poi's equals and hashCode. A repeat is not added to the
		// collection either.
		boolean exists = _poiMap.containsKey(poi);
		if (exists == false) {
			_poiMap.put(poi, poi);
			_poiCollection.addPoi(poi);
		}
	}
	
	public void addPoisToUniqueTrack(PoiCollection collection) {
		for (Enumeration iter = collection.getPois();iter.hasMoreElements();) {
			Poi poi = (Poi)iter.nextElement();
			addPoi(poi);
		}
	}
	
    public PoiCollection getPois() {
    	return _poiCollection;
    }
    
    public boolean hasPois() {
    	return ((_poiCollection != null) && (_poiCollection.getSize() > 0));
    }
    
    private int getNumPois() {
        return _poiCollection != null ? _poiCollection.getSize() : 0;
    }
    
/************** 		POI STUFF ABOVE ********************/    
    
/************** 		EDGE DIRECTIONS/DISTANCES STUFF  ********************/    
    /**
     * Store the distances of all the edge line segments.
     */
    FloatVector _edgeDistances = null;    

    /**
     * Store the directions of all the edge line segments.
     */
    FloatVector _edgeDirections = null;

    public FloatVector getEdgeDistances() {
        return _edgeDistances;
    }
    
    public FloatVector getEdgeDirections() {
        return _edgeDirections;
    }
    
    private void computeEdgeDistanceAndDirections() {
        
        // Reset first, so with no edges both stay null rather than keeping stale values.
        _edgeDistances = null;
        _edgeDirections = null;
        
        int zoom = getZoom();
        Enumeration iter = getEdgesEnumeration();
        float [] lonlats = new float[2];
        while(iter.hasMoreElements()) {
            // One distance and one direction per edge, in list order, so index i of both vectors
            // matches edge i.
            Edge edge = (Edge) iter.nextElement();
            
            int x1 = edge.x1;
            int y1 = edge.y1;
            int x2 = edge.x2;
            int y2 = edge.y2;
            
            if (_edgeDistances == null) {
                _edgeDistances = new FloatVector();
                _edgeDirections = new FloatVector();
            }
            
            ProjectionUtil.toLonLatPosition(x1, y1, zoom, lonlats);
            float lon1 = lonlats[0];
            float lat1 = lonlats[1];

            ProjectionUtil.toLonLatPosition(x2, y2, zoom, lonlats);
            float lon2 = lonlats[0];
            float lat2 = lonlats[1];

            //Add distance and direction
            float dist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);
            
            /** The bearing computation needs negated y coordinates. */
            float direction = (float) BearingUtil.
                getCourseFromPosition(-y1, x1, -y2, x2);
                
            _edgeDistances.addElement(dist);
            _edgeDirections.addElement(direction);
        }
    }
    
    /**
     * 	Edge distances and directions are only computed when there are more
     * pois than edges and at least one edge.
     * 
     * @return
     */
    private boolean okayToComputeEdgeDistancesAndDirections() {
        int numPois = this.getNumPois();
        int numEdges = this.getSize();
        
        // Example: 10 POIs and 4 edges allow it. 4 POIs and 4 edges, or any count with 0 edges, do
        // not.
        return ((numPois > numEdges) && numEdges > 0) ? true : false;
    }
    
    public void computeEdgeDistanceAndDirectionsIfNecessary() {
        boolean okay = okayToComputeEdgeDistancesAndDirections();
        if (okay) {
            computeEdgeDistanceAndDirections();
        }
    }
    
/************** 		EDGE DIRECTIONS/DISTANCES STUFF ABOVE ********************/    

    /**
     * Zoom level at which this unique track is rendered.
     */
    protected int _zoom;
    protected boolean _keepLonLats = false;
    
    /**
     * Track vertices as a lon/lat array.
     */
    protected FloatVector _lonlatarray = null;
    
    /**
     * Flat lon,lat pairs of the chained vertices: n edges give 2(n+1) floats, and no edges give an
     * empty vector. Like addVerticesToEditableRoute, it takes each edge's start to be the previous
     * edge's end.
     */
    private FloatVector toLonLatArray() {
        FloatVector retval = new FloatVector();
        
        int zoom = getZoom();
        Enumeration iter = getEdgesEnumeration();
        float [] lonlats = new float[2];
        
        int edgeIndex = 0;
        while(iter.hasMoreElements()) {
            float lon1=0,lat1=0;
            float lon2=0,lat2=0;
            
            Edge edge = (Edge) iter.nextElement();
            
            if (edgeIndex == 0) {
                int x1 = edge.x1;
                int y1 = edge.y1;
                
                ProjectionUtil.toLonLatPosition(x1, y1, zoom, lonlats);
                lon1 = lonlats[0];
                lat1 = lonlats[1];
                
                retval.addElement(lon1);
                retval.addElement(lat1);
            }
            
            int x2 = edge.x2;
            int y2 = edge.y2;
            
            ProjectionUtil.toLonLatPosition(x2, y2, zoom, lonlats);
            lon2 = lonlats[0];
            lat2 = lonlats[1];
            
            retval.addElement(lon2);
            retval.addElement(lat2);
            
            edgeIndex++;
        }
        
        return retval;
    }  
    
    public void convertToLonLatArray() {
        _lonlatarray = toLonLatArray();
    }
    
    public FloatVector getAsLonLatArray() {
        return _lonlatarray;
    }
    
    /**
     * Writes nothing and reports 0 values written.
     */
    public int getLineToLastPoint(float[] lonlatarray) {
        return 0;
    }

    
    /**
     * Builds an EdgeUniqueTrack from GPS positions, one at a time. Each position is
     * converted into a CanvasPoint and connected to the previous one. Positions closer
     * than MIN_DIST_BETWEEN_POINTS_THRESH to the previous one are skipped.
     */
    public static class EdgeUniqueTrackCreater {
        EdgeUniqueTrack _ut;
        private int _zoomLevel;
        CanvasPoint _lastPos;
        private CanvasPoint [] last4 = new CanvasPoint[4];
        private int count;

        private float MIN_DIST_BETWEEN_POINTS_THRESH = 30f;
        private GpsPosition _lastGpsPos;
        
        public void init(boolean undirected, int zoom) {
            _ut = new EdgeUniqueTrack(undirected, zoom);
            _zoomLevel = zoom;
            _lastPos = null;
            for (int i = 0; i < last4.length; i++) {
                last4[i] = new CanvasPoint();
            }
            count = 0;
            _lastGpsPos = null;
        }
        
        /**
         * A fix closer than the threshold to the last accepted fix is ignored entirely, so
         * _lastPos and _lastGpsPos always refer to the same accepted fix.
         */
        public void addPosition(GpsPosition pos) {
            if (_lastGpsPos != null) {
            	float dist = (float) pos.getDistanceFromPosition(_lastGpsPos.latitude, _lastGpsPos.longitude);
            	if (dist < MIN_DIST_BETWEEN_POINTS_THRESH) {
            		return;
            	}
            }
            
            double longitude = pos.longitude;
            double latitude = pos.latitude;

            CanvasPoint pt = ProjectionUtil.toCanvasPoint(latitude, longitude, _zoomLevel);
                           
            CanvasPoint st = _ut.getStartNode();
            if (st == null)
            {
                _ut.setStartNode(pt);
            }
            else
            {
                // _lastPos is non-null here, because the start node is only set in this method
                // along with _lastPos.
                int xlast = _lastPos.X;
                int ylast = _lastPos.Y;
                
                int xcurr = pt.X;
                int ycurr = pt.Y;
                    
                boolean sameCanvasPosAsLast = (xlast == xcurr) && (ylast == ycurr) ? true : false;
                // Fixes that project to the same canvas point add no zero-length edge, yet still
                // become the last position.
                if (sameCanvasPosAsLast == false)
                    _ut.addEdge(xlast, ylast, xcurr, ycurr);
                
            }
            
            _lastPos = pt;
            _lastGpsPos = pos;
        }
        
        public void finish() {
            // null if no position was ever accepted.
            _ut.setEndNode(_lastPos);
        }
        
        public EdgeUniqueTrack getEdgeUniqueTrack() {
            return _ut;
        }
        
    }
}
