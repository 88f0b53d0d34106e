package milator.appirater;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.rnccatalog.KeyValueFileParser;
import milator.storage.RestUrls;
import milator.util.Dbg;
import milator.util.Pair;

/**
 * The rating prompt's parameters: how many significant events lead to it, and which features
 * (a mask of FeatureFlag bits) count. refreshParams fetches them from the server, as key/value
 * text in KeyValueFileParser's format, and keeps them in shared preferences across starts.
 */
public class RatingParamsDb implements HttpUrlTextReceiver {

	private static final String PREFS_NAME = "rating_params";
	static final String SIGNIFICANT_EVENTS = "significant_events";
	static final String FEATURES = "features";

	private static final int DEFAULT_SIGNIFICANT_EVENTS = 5;
	private static final int DEFAULT_FEATURES = -1;

	private static RatingParamsDb _singleton = null;

	private SharedPreferences _prefs;
	private AsynchronousHttpUrlGetter _getter = null;

	private RatingParamsDb() {
	}

	public static synchronized RatingParamsDb getInstance(Activity activity) {
		if (_singleton == null) {
			_singleton = new RatingParamsDb();
		}
		// The platform hands out one preferences object per name and app.
		_singleton._prefs = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return _singleton;
	}

	/**
	 * Fetches the parameters in the background; a failed fetch keeps the ones held.
	 */
	public void refreshParams(Activity activity) {
		if (_getter != null) {
			_getter.cancel();
		}
		_getter = new AsynchronousHttpUrlGetter(this);
		_getter.addUrl(null, RestUrls.getInstance().getRatingParamsUrl());
		new Thread(_getter).start();
	}

	int getSignificantEventsUntilPrompt() {
		return _prefs.getInt(SIGNIFICANT_EVENTS, DEFAULT_SIGNIFICANT_EVENTS);
	}

	boolean isFeatureCounted(int featureFlag) {
		return (_prefs.getInt(FEATURES, DEFAULT_FEATURES) & featureFlag) != 0;
	}

	@Override
	public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg) {
		if (errFlag || text == null) {
			Dbg.println("mbgl:RatingParamsDb:fetch failed:" + errMsg);
			return;
		}
		Pair parsed = KeyValueFileParser.parseKeyValueString(text);
		if (parsed.first != null) {
			Dbg.println("mbgl:RatingParamsDb:parse failed:" + parsed.first);
			return;
		}
		SharedPreferences.Editor editor = _prefs.edit();
		Vector pairs = (Vector) parsed.second;
		for (int i = 0; i < pairs.size(); i++) {
			Pair pair = (Pair) pairs.elementAt(i);
			String key = ((String) pair.first).trim();
			if (key.equals(SIGNIFICANT_EVENTS) || key.equals(FEATURES)) {
				try {
					editor.putInt(key, Integer.parseInt(((String) pair.second).trim()));
				} catch (NumberFormatException e) {
					Dbg.println("mbgl:RatingParamsDb:bad value for " + key);
				}
			}
		}
		editor.commit();
	}

	@Override
	public void allUrlsFetched() {
	}

	@Override
	public void unforeSeenException(String err) {
		Dbg.println("mbgl:RatingParamsDb:" + err);
	}
}
