package milator.util;

import android.util.Log;

/**
 * Debug log of the app: every line goes to the platform log under the tag "mbgl".
 */
public class Dbg {
	public static final String TAG = "mbgl";

	public static void println(String s) {
		Log.d(TAG, s == null ? "null" : s);
	}
}
