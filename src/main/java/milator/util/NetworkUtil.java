/*
 * Answers whether the device is online using the platform connectivity service; a missing service
 * or any exception counts as offline.
 */
package milator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/** Asks the platform's connectivity service whether a network is connected. */
	public static boolean connectedToNetwork(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return false;
			NetworkInfo info = cm.getActiveNetworkInfo();
			// No active network gives null, which also reads as offline.
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}
}
