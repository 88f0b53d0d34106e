package milator.appirater;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import milator.storage.AppType;
import milator.util.Dbg;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Keeps, across starts, when a periodic notification and an upgrade prompt were last shown, and
 * whether the minimum wait since then has run out (a time never recorded has). It also counts the
 * significant events that lead to the rating prompt.
 */
public class Appirater {

	private static final String PREFS_NAME = "appirater";
	private static final String PERIODIC_NOTIFICATION_SHOWN_TIME = "periodic_notification_shown_time";
	private static final String UPGRADE_PROMPT_SHOWN_TIME = "upgrade_prompt_shown_time";
	private static final String SIGNIFICANT_EVENT_COUNT = "significant_event_count";
	private static final String RATED = "rated";

	private static final long HOUR_MILLIS = 60L*60*1000;
	/**
	 * The service checks every 3 hours; a notification is posted at most once in 2 days, and the
	 * upgrade prompt shown at most once a day.
	 */
	static final long PERIODIC_NOTIFICATION_WAIT_MILLIS = 48*HOUR_MILLIS;
	static final long UPGRADE_PROMPT_WAIT_MILLIS = 24*HOUR_MILLIS;

	private SharedPreferences _prefs;

	public Appirater(Context context) {
		_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private boolean hasWaitTimeExpired(String key, long waitMillis) {
		long shownTime = _prefs.getLong(key, 0);
		return System.currentTimeMillis() - shownTime >= waitMillis;
	}

	public boolean hasPeriodicNotificationWaitTimeExpired() {
		return hasWaitTimeExpired(PERIODIC_NOTIFICATION_SHOWN_TIME, PERIODIC_NOTIFICATION_WAIT_MILLIS);
	}

	public boolean hasUpgradePromptWaitTimeExpired() {
		return hasWaitTimeExpired(UPGRADE_PROMPT_SHOWN_TIME, UPGRADE_PROMPT_WAIT_MILLIS);
	}

	public void setPeriodicNotificationShownTime(long t) {
		_prefs.edit().putLong(PERIODIC_NOTIFICATION_SHOWN_TIME, t).commit();
	}

	public void setUpgradePromptShownTime(long t) {
		_prefs.edit().putLong(UPGRADE_PROMPT_SHOWN_TIME, t).commit();
	}

	/**
	 * Counts a use of a feature that RatingParamsDb counts. Once the count reaches its number, or
	 * at once when promptNow is set, the rating prompt shows (dialog 2), unless the app was rated.
	 * The count starts again when the prompt shows.
	 */
	public void significantEvent(final ActivityWithBuiltInDialogs activity, int featureFlag, boolean promptNow) {
		if (_prefs.getBoolean(RATED, false)) {
			return;
		}
		RatingParamsDb params = RatingParamsDb.getInstance(activity);
		if (!params.isFeatureCounted(featureFlag)) {
			return;
		}
		int count = _prefs.getInt(SIGNIFICANT_EVENT_COUNT, 0) + 1;
		Dbg.println("mbgl:rating:events=" + count);
		boolean prompt = promptNow || count >= params.getSignificantEventsUntilPrompt();
		// The count starts again once the prompt shows, however it is closed.
		_prefs.edit().putInt(SIGNIFICANT_EVENT_COUNT, prompt ? 0 : count).commit();
		if (prompt) {
			DialogInterface.OnClickListener rate = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					rateApp(activity);
				}
			};
			DialogInterface.OnClickListener later = null;
			String appNameBase = AppType.getAppNameBase();
			activity.prepareCustomAskDialog("Rate " + appNameBase,
					"If you enjoy using " + appNameBase + ", would you take a moment to rate it?",
					"Rate", "Later", rate, later);
			activity.showDialog(2);
		}
	}

	/**
	 * Opens the app's page in the store, and no rating prompt shows after that.
	 */
	public void rateApp(Activity activity) {
		_prefs.edit().putBoolean(RATED, true).commit();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + AppType.getPackageName())));
		} catch (Exception e) {
			Dbg.println("mbgl:rating:no store:" + e);
		}
	}
}
