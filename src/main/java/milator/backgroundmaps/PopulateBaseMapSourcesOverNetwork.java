/*
 * When run, builds a getter for the sources URL and executes it; the getter reports back through
 * setUrlText or unforeSeenException, and both check the cancel flag before anything reaches the
 * listener.
 */
package milator.backgroundmaps;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;

/**
 * Fetches the list of available background-map sources from the server and hands its text (or
 * the error) to the listener. Nothing is handed on after cancel().
 */
public class PopulateBaseMapSourcesOverNetwork implements Runnable, HttpUrlTextReceiver {

	public interface PopulateBaseMapSourcesOverNetworkListener {
		void availableSourcesAsText(String text, boolean isError, String errorString);
	}

	private final PopulateBaseMapSourcesOverNetworkListener _listener;
	private AsynchronousHttpUrlGetter _getter = null;
	/**
	 * Volatile because cancel() and the fetch callbacks can run on different threads.
	 */
	private volatile boolean _cancelled = false;

	public PopulateBaseMapSourcesOverNetwork(PopulateBaseMapSourcesOverNetworkListener listener) {
		_listener = listener;
	}

	public void run() {
		// A cancel before run() starts means no getter is made and no request goes out.
		if (_cancelled)
			return;
		_getter = new AsynchronousHttpUrlGetter(this);
		_getter.addUrl(null, RestUrls.getInstance().getBaseMapSourcesUrl());
		_getter.execute();
	}

	public void cancel() {
		_cancelled = true;
		if (_getter != null)
			_getter.cancel();
	}

	public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg) {
		if (_cancelled || _listener == null)
			return;
		// On error the listener gets null text and a message ready to show; on success the error
		// string is empty.
		if (errFlag)
			_listener.availableSourcesAsText(null, true, "Unable to fetch background map sources: " + errMsg);
		else
			_listener.availableSourcesAsText(text, false, "");
	}

	public void allUrlsFetched() {
	}

	public void unforeSeenException(String err) {
		if (!_cancelled && _listener != null)
			_listener.availableSourcesAsText(null, true, err);
	}
}
