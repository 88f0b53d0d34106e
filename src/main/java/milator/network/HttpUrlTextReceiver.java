package milator.network;

/** Gets the answers of an AsynchronousHttpUrlGetter. */
public interface HttpUrlTextReceiver {
	/** One URL's answer (errFlag false), or its failure (errFlag true, with errMsg). */
	void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg);

	/** Called once after the last URL, unless cancelled. */
	void allUrlsFetched();

	/** Called instead of allUrlsFetched when the fetching itself failed unexpectedly. */
	void unforeSeenException(String err);
}
