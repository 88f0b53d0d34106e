/*
 * Builds a reversed copy of a stored track entry as a new temporary track in RouteDb. Segments are
 * written last-first, and each segment's points are also reversed. Start times are re-chained so
 * that each segment begins where the previous one ended. On-route and along-route pois are
 * reversed, and the on-route poi indices are remapped to the new point order. RouteDb calls must
 * run in order: startTempTrack, then saveTempTrack once per non-empty segment, then
 * commitTempTrack.
 */
package milator.routeimport;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.storage.TrackStoreException;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.CollectionUtil;
import milator.util.IntVector;

public class TrackEntryReverser {
	boolean _errFlag = false;
	String _errStr = "";

	public TrackStore.TrackEntry reverseOneTrackEntry(TrackStore.TrackEntry tentry) throws RouteDb.RouteDbException, TrackStoreException, IOException {
		RouteDb routedb = RouteDb.getInstance();
		String name = "Reversed - " + tentry.getName();
		TrackStore.TrackEntry reversedTrackEntry = routedb.startTempTrack(name, true);
		
		// Load the original track: Lat/Lon arrays and PoIs
		Vector trksegV = tentry.getTrackSegmentEntries();
		
		// Reverses the segment vector in place, so the original last segment is loaded and saved
		// first.
		CollectionUtil.reverse(trksegV);
		
		Enumeration trksegI = trksegV.elements();
		int numPoints = 0; // total number of points including all lat/lons
		// Running start time for the reversed segments; it begins at the current wall-clock time.
		long startTime = System.currentTimeMillis();
		while (trksegI.hasMoreElements()) {
			TrackStore.TrackStoreEntry segment = (TrackStore.TrackStoreEntry) trksegI.nextElement();

			Track loadedSegment = segment.loadTrack();
			
			int numPointsInThisSegment = loadedSegment.getPositionCount();
			// Empty segments are neither saved nor counted, so numPoints covers only the points
			// actually written.
			if (numPointsInThisSegment > 0) {

				loadedSegment.reverse();
				loadedSegment.setStartTime(startTime);
				numPoints += numPointsInThisSegment;
				if (trksegI.hasMoreElements() == false) {
					// This is the final segment
				}
				
				routedb.saveTempTrack(reversedTrackEntry, loadedSegment);

				// Get the last pos info
				GpsPosition lastEle = loadedSegment.getEndPosition();
				
				if (lastEle != null) {
					int lastOffset = lastEle.getTimeOffset();
					// The end position's offset is multiplied by 1000 before adding it to the
					// millisecond start time, so an offset of 90 moves the next segment's start by
					// 90000 ms.
					startTime += (lastOffset * 1000);
				}
			}
		}
		
		// Load the pois
		PoiCollection onRoutePois = null;
		IntVector poiIndicesInLatLon = null;
		int atzoom = 20;
		if (tentry.hasOnRoutePois()) {
			onRoutePois = tentry.loadOnRoutePois(atzoom);
			onRoutePois.reverse();
			poiIndicesInLatLon = tentry.loadOnRoutePoisIndex();
			
			//
			// Need to re-order the poiIndices because they are based
			// on the original track
			int sz = poiIndicesInLatLon.getSize();
			for (int i = 0; i < sz; i++) {
				int indexInLatLon = poiIndicesInLatLon.elementAt(i);
				// Mirrors each index across the whole point sequence: with numPoints 10, index 2
				// becomes 7.
				int newIndexInLatLon = numPoints - 1 - indexInLatLon;
				poiIndicesInLatLon.replace(newIndexInLatLon, i);
			}
			
			// Remapping turns ascending indices into descending ones ([2,5] becomes [7,4]), so
			// reversing restores ascending order ([4,7]) and matches the reversed poi collection.
			poiIndicesInLatLon.reverse();
		}
		
		PoiCollection alongRoutePois = null;
		if (tentry.hasAlongRoutePois()) {
			alongRoutePois = tentry.loadAlongRoutePois(atzoom);
			alongRoutePois.reverse();
		}
		
		// The poi arguments stay null when the entry has no pois of that kind.
		routedb.commitTempTrack(reversedTrackEntry,
				poiIndicesInLatLon,
				onRoutePois,
				alongRoutePois);
		
		return reversedTrackEntry;
	}
}
