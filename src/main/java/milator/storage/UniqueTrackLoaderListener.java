/*
 * Callbacks a track loader uses to report its result: one gives a single track, the other a
 * Vector; both carry an error flag and text.
 */
package milator.storage;

import java.util.Vector;

import milator.tracker.EdgeUniqueTrack;

/** Receives the results of a CancellableUniqueTrackLoader. */
public interface UniqueTrackLoaderListener {
	void allUniqueTracksLoaded(EdgeUniqueTrack ut, boolean err, String errStr);

	void allUniqueTracksLoadedIntoArray(Vector arrayOfLonLatEuts, boolean err, String errStr);
}
