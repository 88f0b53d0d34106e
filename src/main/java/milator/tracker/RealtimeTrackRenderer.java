package milator.tracker;

/**
 * Told by TrackManager after each fix that moved the realtime track. It may be called on any
 * thread.
 */
public interface RealtimeTrackRenderer {
    void movementOcurred();
}
