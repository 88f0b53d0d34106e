/*
 * Requests queue through addUrl and addPostUrl, and execute walks them in order on the calling
 * thread, fetching each and reporting it to the receiver before starting the next. A failed
 * request is reported as an error for that URL alone, and the loop goes on. Only _cancelled and
 * _current are shared with other threads: cancel() sets the flag and disconnects whatever
 * connection fetch holds, and execute checks the flag before each request and before each report.
 */
package milator.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.Pair;

/**
 * Fetches its URLs one after another (GET, or POST with form parameters) and hands each answer
 * or error to the receiver, then calls allUrlsFetched. run() does the same on a thread of the
 * caller's. After cancel() the receiver hears nothing more.
 */
public class AsynchronousHttpUrlGetter implements Runnable, Cancellable {
	private static final int TIMEOUT_MILLIS = 30000;

	private final HttpUrlTextReceiver _receiver;
	private final Vector _requests = new Vector();
	private boolean _usePost = false;
	private volatile boolean _cancelled = false;
	/**
	 * The connection fetch has open, or null between requests; volatile because cancel() reads it
	 * from another thread.
	 */
	private volatile HttpURLConnection _current = null;

	private static class Request {
		final Object userData;
		final String url;
		final Vector postParams;

		Request(Object userData, String url, Vector postParams) {
			this.userData = userData;
			this.url = url;
			this.postParams = postParams;
		}
	}

	public AsynchronousHttpUrlGetter(HttpUrlTextReceiver receiver) {
		_receiver = receiver;
	}

	public void addUrl(Object userData, String url) {
		_requests.addElement(new Request(userData, url, null));
	}

	/** postParams holds Pairs of (name, value) Strings. */
	public void addPostUrl(Object userData, String url, Vector postParams) {
		_requests.addElement(new Request(userData, url, postParams));
	}

	/** Sends every URL as a POST, those added by addUrl with no parameters. */
	public void setUsePost(boolean usePost) {
		_usePost = usePost;
	}

	public void cancel() {
		_cancelled = true;
		// Read once into a local so that fetch clearing the field between the check and the call
		// cannot cause a NullPointerException.
		HttpURLConnection conn = _current;
		if (conn != null)
			conn.disconnect();
	}

	public void run() {
		execute();
	}

	public void execute() {
		try {
			for (int i = 0; i < _requests.size() && !_cancelled; i++) {
				Request req = (Request) _requests.elementAt(i);
				String text = null;
				boolean err = false;
				String errMsg = "";
				try {
					text = fetch(req);
				} catch (Exception e) {
					err = true;
					errMsg = e.toString();
				}
				// A cancel during fetch usually makes it throw or return null; that outcome is
				// dropped here instead of being reported as an error.
				if (_cancelled)
					return;
				_receiver.setUrlText(req.userData, req.url, text, err, errMsg);
			}
			if (!_cancelled)
				_receiver.allUrlsFetched();
		} catch (Exception e) {
			if (!_cancelled)
				_receiver.unforeSeenException(e.toString());
		}
	}

	private String fetch(Request req) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(req.url).openConnection();
		_current = conn;
		try {
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			// With setUsePost(true), a request from addUrl goes out with an empty body, because
			// formEncode(null) returns "".
			if (_usePost || req.postParams != null) {
				byte[] body = formEncode(req.postParams).getBytes(StandardCharsets.UTF_8);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			// A cancel that came while connecting found nothing to disconnect.
			conn.connect();
			if (_cancelled)
				return null;
			int code = conn.getResponseCode();
			// Any status outside 2xx, for example 404, becomes an IOException such as "HTTP 404
			// Not Found" and is reported as this request's error.
			if (code < 200 || code >= 300) {
				throw new java.io.IOException("HTTP " + code + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int n;
				while ((n = in.read(chunk)) != -1)
					buf.write(chunk, 0, n);
				// Decoded as UTF-8 whatever charset the response declares.
				return new String(buf.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			_current = null;
			conn.disconnect();
		}
	}

	/**
	 * Names and values are URL-encoded as UTF-8 and joined with '&'; a null value becomes empty.
	 * For example, ("dsns", "a,b") gives "dsns=a%2Cb".
	 */
	private static String formEncode(Vector params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				Pair p = (Pair) params.elementAt(i);
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(String.valueOf(p.first), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(p.second == null ? "" : String.valueOf(p.second), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
