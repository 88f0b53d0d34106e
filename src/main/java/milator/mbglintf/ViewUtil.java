package milator.mbglintf;

import android.content.Context;

/**
 * Small view helpers.
 */
public class ViewUtil {
    /** The app's string resource resId. */
    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
