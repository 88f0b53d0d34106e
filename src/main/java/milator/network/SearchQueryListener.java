package milator.network;

import java.util.Vector;

/**
 * Told once when a CancellableSearcher has finished: the results (SearchResult elements), or err
 * with its message. A cancelled search tells nothing.
 */
public interface SearchQueryListener {
    void searchFinished(boolean err, String errMsg, Vector results);
}
