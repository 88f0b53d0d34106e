/*
 * run() builds a POST that carries the app's package name and hands it to an asynchronous getter,
 * which later calls setUrlText with the reply. The shared _cancelled flag is checked before
 * sending and again on the reply. So cancel() before run() stops the request from being sent, and
 * cancel() after run() drops the answer. An error reply or a failed save only logs a line, and the
 * stored subscriptions stay as they were.
 */
package milator.subscriptions;

import android.content.Context;

import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.util.Dbg;
import milator.util.Pair;

/**
 * Asks the subscription service for this package's subscriptions and, when it answers with a
 * subscription list, saves it into the subscription db. A refusal or error leaves the db as it is.
 */
public class PopulateSubscrDbOverNetwork implements Runnable, HttpUrlTextReceiver {
	private final Context _context;
	private final Object _listener;
	private AsynchronousHttpUrlGetter _getter = null;
	/**
	 * Written by cancel() and read by run() and setUrlText; volatile makes a write on one thread
	 * visible to the others.
	 */
	private volatile boolean _cancelled = false;

	public PopulateSubscrDbOverNetwork(Context context, Object listener) {
		_context = context;
		_listener = listener;
	}

	public void run() {
		if (_cancelled)
			return;
		Vector params = new Vector();
		params.addElement(new Pair("package", AppType.getPackageName()));
		_getter = new AsynchronousHttpUrlGetter(this);
		_getter.addPostUrl(null, RestUrls.getInstance().getSubscriptionsUrl(), params);
		_getter.execute();
	}

	public void cancel() {
		_cancelled = true;
		if (_getter != null)
			_getter.cancel();
	}

	public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg) {
		if (_cancelled)
			return;
		if (errFlag) {
			Dbg.println("mbgl:subscriptions not refreshed:" + errMsg);
			return;
		}
		// The cast assumes SubscrDb's instance is a SubscrDbImpl; any other implementation would
		// throw ClassCastException here.
		SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance();
		if (!db.saveToSubscrDb(text))
			Dbg.println("mbgl:subscriptions answer not saved");
	}

	public void allUrlsFetched() {
	}

	public void unforeSeenException(String err) {
		Dbg.println("mbgl:subscriptions refresh failed:" + err);
	}
}
