package milator.storage;

import android.content.Context;

/**
 * Holds the application context for code that has no activity at hand. The app's start (and a
 * service started without the UI) calls prepareDeviceContextNoUI first.
 */
public class DeviceContext {
	private static Context s_context = null;

	/** Keeps the application context; false when none is given. */
	public static boolean prepareDeviceContextNoUI(Context context) {
		if (context == null)
			return false;
		Context app = context.getApplicationContext();
		s_context = (app != null) ? app : context;
		return true;
	}

	public static Context getContext() {
		return s_context;
	}

	/** Display density (1.0 at 160 dpi); 1.0 before the context is prepared. */
	public static float getDensityScaleFactor() {
		if (s_context == null)
			return 1.0f;
		return s_context.getResources().getDisplayMetrics().density;
	}
}
