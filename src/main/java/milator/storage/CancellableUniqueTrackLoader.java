package milator.storage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.util.Cancellable;

/**
 * Loads the unique tracks of every added entry. They go either merged into the single track _ut or
 * as one track per entry (asIndividualLonLats). Results go to the listener unless cancelled.
 */
public class CancellableUniqueTrackLoader implements Cancellable, Runnable {
	EdgeUniqueTrack _ut;
	UniqueTrackLoaderListener _listener;
	String _mapKey;
	private boolean _loadAsUndirected;
	/**
	 * Only checked between entries and between segments, so a cancel takes effect at the next such
	 * point.
	 */
	private volatile boolean _cancelled;
	boolean _errFlag;
	String _errStr;
	Vector _trackEntries;
	private boolean _loadIndividualLonLatArrays;
	/**
	 * A non-null ut is merged into by the single-track mode rather than replaced.
	 */
	public CancellableUniqueTrackLoader(EdgeUniqueTrack ut,
			UniqueTrackLoaderListener listener,
			String mapKey,
			boolean loadAsUndirected,
			boolean asIndividualLonLats ) {
		_ut = ut;
		_listener = listener;
		_mapKey = mapKey;
		_loadAsUndirected = loadAsUndirected;
		_cancelled = false;
		_errFlag = false;
		_errStr = "";
		_trackEntries = new Vector();
		_loadIndividualLonLatArrays = asIndividualLonLats;
	}

	public CancellableUniqueTrackLoader(EdgeUniqueTrack ut,
			UniqueTrackLoaderListener listener,
			String mapKey,
			boolean loadAsUndirected) {
		this(ut, listener, mapKey, loadAsUndirected, false);
	}

	public void addTrackEntry(TrackStore.TrackEntry trackEntry) {
		_trackEntries.addElement(trackEntry);
	}
	/**
	 * Rebuilds the segment's stored unique track at the suggested zoom, then reloads it. A null
	 * targetTrack starts a new track; otherwise the segment is merged. A failure here propagates and
	 * fails the whole entry.
	 */
	private EdgeUniqueTrack retryFailedOperation(TrackStore.TrackStoreEntry segEntry,
			boolean connectToFirstSegment,
			EdgeUniqueTrack targetTrack) throws TrackStoreException {
		//
		// recreate the unique track at the suggested zoom and load it again
		int zoom = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
		segEntry.recreateUniqueTrack(_loadAsUndirected, zoom);
		
		if (targetTrack == null) {
			targetTrack = segEntry.loadUniqueTrack(_loadAsUndirected);
		} else {
			//
			// Merge this segment into the existing track
			segEntry.loadMergeUniqueTrack(targetTrack, _loadAsUndirected, connectToFirstSegment);
		}
		return targetTrack;
	}
	
	/**
	 * Zoom 20 is used because there are no segments to take a zoom from.
	 */
	private EdgeUniqueTrack createDummyUniqueTrack() {
		//
		// This creates an empty EdgeUniqueTrack, so that the pois of a
		// track entry without any track segments can still be loaded into it.
		return EdgeUniqueTrack.makeEdgeUniqueTrack(_loadAsUndirected, EdgeUniqueTrack.CONST_ZOOM_LEVEL_FOR_UNIQUE);
	}
	
	private void setUpDummyUniqueTrack() {
		_ut = createDummyUniqueTrack();
	}
	
	private void runBody() {
		Enumeration iter = _trackEntries.elements();
		while (true) {
			if (iter.hasMoreElements() == false)
				break;
			
			if (_cancelled)
				return;
			
			TrackStore.TrackEntry trkEntry = (TrackStore.TrackEntry) iter.nextElement();
			
			// Old unique tracks are removed before any segment is loaded.
			trkEntry.deleteOldUniqueTracks();
			
			boolean connectToFirstSegment = false;
			boolean hasNoSegments = true;
			try {
				//
				// The merging works in the following steps:
				// - get the list of track segment entries
				// - in the loop iteration, load into the same EdgeUniqueTrack
				// - after the last segment has been loaded, the onRoute and alongRoute pois can be superimposed
				//   on the track
				//
				Vector trksegV = trkEntry.getTrackSegmentEntries();
				Enumeration trksegI = trksegV.elements();
				while (trksegI.hasMoreElements()) {
					
					if (_cancelled)
						return;
					
					hasNoSegments = false;
					TrackStore.TrackStoreEntry entry = (TrackStore.TrackStoreEntry) trksegI.nextElement();
					
					try {
						if (_ut == null)	{
							_ut = entry.loadUniqueTrack(_loadAsUndirected);
							int currDefZoom = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
							if (_ut.getZoom() != currDefZoom) {
								//
								// recreate a new track
								_ut = null;
								// A stored track at a different zoom is discarded. Throwing routes
								// it through retryFailedOperation, which rebuilds it at the
								// suggested zoom.
								throw new IOException("Forced to recreate");
							}
						}
						else {
							//
							// Merge this segment into the existing track
							entry.loadMergeUniqueTrack(_ut, _loadAsUndirected, connectToFirstSegment);
						}
						
						// Every segment after the first one loaded is connected to the first
						// segment.
						connectToFirstSegment = true;
					} catch (Exception e) {
						_ut = retryFailedOperation(entry, connectToFirstSegment, _ut);
						connectToFirstSegment = true;
					}
				} // end of while loop
				
				if (trkEntry.hasOnRoutePois()) {
					// The dummy track is created only when the entry had no segments and nothing
					// was loaded earlier, so later PoI loading has a track and zoom to use.
					if (hasNoSegments) {
						//
						// The track entry does not have any segments,
						// hence use an empty unique track
						if (_ut == null) {
							setUpDummyUniqueTrack();
						}
					}
					
					PoiCollection poiCollection = trkEntry.loadOnRoutePois(_ut.getZoom());
					if (poiCollection != null) {
						if (_ut != null)
							_ut.addPoisToUniqueTrack(poiCollection);
					}
				}

				if (trkEntry.hasAlongRoutePois()) {
					if (hasNoSegments) {
						//
						// The track entry does not have any segments,
						// hence use an empty unique track
						if (_ut == null) {
							setUpDummyUniqueTrack();
						}
					}

					PoiCollection poiCollection = trkEntry.loadAlongRoutePois(_ut.getZoom());
					if (poiCollection != null) {
						if (_ut != null)
							_ut.addPoisToUniqueTrack(poiCollection);
					}
				}
				
			} catch (Exception e) {
				_errFlag = true;
				// Messages from each failed entry are appended with no separator. Loading
				// continues with the next entry.
				_errStr += "Loading track " + trkEntry.getName() + " " + e.toString();
			}
		} // end of iter while loop
			
			// In merged mode, distances and directions are computed once, after all entries.
			if (_ut != null) {
				//
				// Compute the edge distances and direction (if necessary)
				TrackStorePreferences prefs = TrackStorePreferences.getInstance();
				boolean drawEdgeAndDist = prefs.getDrawEdgeDistAndDirection();
				if (drawEdgeAndDist) {
					_ut.computeEdgeDistanceAndDirectionsIfNecessary();
				}
			}
	}
	
	/**
	 * Each entry gets its own track, starting from null, so _ut is not used. A cancel returns the
	 * tracks collected so far.
	 */
	private Vector runBodyLonLatArray() {
		Vector retval = new Vector();
		
		Enumeration iter = _trackEntries.elements();
		while (iter.hasMoreElements()) {
			if (_cancelled)
				return retval;
			
			EdgeUniqueTrack utrack = null;
			TrackStore.TrackEntry trkEntry = (TrackStore.TrackEntry) iter.nextElement();
			
			trkEntry.deleteOldUniqueTracks();
			boolean connectToFirstSegment = false;
			boolean hasNoSegments = true;
			try {
				Vector trksegV = trkEntry.getTrackSegmentEntries();
				Enumeration trksegI = trksegV.elements();
				while (trksegI.hasMoreElements()) {
					if (_cancelled)
						return retval;
					
					hasNoSegments = false;
					TrackStore.TrackStoreEntry entry = (TrackStore.TrackStoreEntry) trksegI.nextElement();
					
					try {
						if (utrack == null)	{
							utrack = entry.loadUniqueTrack(_loadAsUndirected);
							int currDefZoom = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
							if (utrack.getZoom() != currDefZoom) {
								//
								// recreate a new track
								utrack = null;
								throw new IOException("Forced to recreate");
							}
						}
						else {
							//
							// Merge this segment into the existing track
							entry.loadMergeUniqueTrack(utrack, _loadAsUndirected, connectToFirstSegment);
						}
						
						connectToFirstSegment = true;
					} catch (Exception e) {
						utrack = retryFailedOperation(entry, connectToFirstSegment, utrack);
						connectToFirstSegment = true;
					}
				} // end of while loop
				
				if (trkEntry.hasOnRoutePois()) {
					if (hasNoSegments) {
						//
						// The track entry does not have any segments,
						// hence use an empty unique track
						if (utrack == null) {
							utrack = createDummyUniqueTrack();
						}
					}
					
					PoiCollection poiCollection = trkEntry.loadOnRoutePois(utrack.getZoom());
					if (poiCollection != null) {
						if (utrack != null)
							utrack.addPoisToUniqueTrack(poiCollection);
					}
				}

				if (trkEntry.hasAlongRoutePois()) {
					if (hasNoSegments) {
						//
						// The track entry does not have any segments,
						// hence use an empty unique track
						if (utrack == null) {
							utrack = createDummyUniqueTrack();
						}
					}

					PoiCollection poiCollection = trkEntry.loadAlongRoutePois(utrack.getZoom());
					if (poiCollection != null) {
						if (utrack != null)
							utrack.addPoisToUniqueTrack(poiCollection);
					}
				}
				
			} catch (Exception e) {
				_errFlag = true;
				_errStr += "Loading track " + trkEntry.getName() + " " + e.toString();
			}
			
			// A track is added even if its entry failed part way, as long as some of it was
			// loaded. The failure is still recorded in _errStr.
			if (utrack != null) {
				//
				// Convert the UniqueTrack to Vector of arrays of longitude and
				// latitude floats.
				utrack.convertToLonLatArray();
				retval.addElement(utrack);
				
				//
				// Compute the edge distances and direction (if necessary)
				TrackStorePreferences prefs = TrackStorePreferences.getInstance();
				boolean drawEdgeAndDist = prefs.getDrawEdgeDistAndDirection();
				if (drawEdgeAndDist) {
					utrack.computeEdgeDistanceAndDirectionsIfNecessary();
				}
			}
		} // end of iter while loop
		return retval;
	}

	// part of Cancellable interface
	@Override
	public void cancel() {
		_cancelled = true;
	}
	
	public void execute() {
		Vector arrayOfLonLatEuts = null;
		try {
			if (_loadIndividualLonLatArrays)
				arrayOfLonLatEuts = runBodyLonLatArray();
			else
				runBody();
			
			// When cancelled, _ut is cleared (including one passed to the constructor) and the
			// listener is not called.
			if (_cancelled) {
				if (_ut != null)
					_ut.clear(); 
			}
			else {
				if (_listener != null) {
					if (_loadIndividualLonLatArrays)
						_listener.allUniqueTracksLoadedIntoArray(arrayOfLonLatEuts, _errFlag, _errStr);
					else
						_listener.allUniqueTracksLoaded(_ut, _errFlag, _errStr);
				}
			}
		} catch (Exception ex) {
			// Errors escaping the per-entry handling are reported with a null result, unless the
			// load was cancelled.
			if (_listener != null) {
				if (_cancelled == false) {
					if (_loadIndividualLonLatArrays)
						_listener.allUniqueTracksLoadedIntoArray(null, true, ex.toString());
					else
						_listener.allUniqueTracksLoaded(null, true, ex.toString());
				}
			}
		}
	}
	
	//
	// part of Runnable interface
	@Override
	public void run() {
		execute();
	}
}
