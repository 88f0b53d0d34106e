/*
 * A short-lived started service that may post a status-bar notification about subscriptions and
 * then stops and schedules its next run. onStartCommand prepares the device context, reads the
 * "mode" extra to detect a bootup start, runs showAlarmIfNecessary and calls stopSelf. onDestroy
 * then sets an RTC_WAKEUP alarm that starts the service again after ALARM_PERIOD_IN_MINUTES. A
 * bootup start skips the check and only arms the alarm. Other starts let the Appirater wait gate a
 * SubscrDb query, whose non-zero code picks the text. Tapping the notification opens HelloActivity
 * with that code as its mode.
 */
package milator.periodicnotifs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Vector;

import milator.appirater.Appirater;
import milator.mbglintf.HelloActivity;
import milator.storage.AppType;
import milator.storage.DeviceContext;
import milator.subscriptions.SubscrDb;
import milator.util.Dbg;
import milator.view.R;

public class PeriodicNotifService extends Service {
	
	public static final String MODE = "mode";
	
	/**
	 * A fixed id, so each new notification replaces the previous one from this service rather than
	 * stacking.
	 */
	private static final int MY_NOTIF_ID = 7;
	
	private Appirater _apiRater = null;
	
	/**
	 * 3*60 = 180 minutes; onDestroy converts this with *60*1000 to 10,800,000 ms after the current
	 * time.
	 */
	private static final double ALARM_PERIOD_IN_MINUTES = 3*60;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Dbg.println("mbgl:PeriodicNotifService.onStartCommand");
		boolean prepareDevice = DeviceContext.prepareDeviceContextNoUI(this);
		if (!prepareDevice) {
			Dbg.println("mbgl:PeriodicNotifService:" + "An error occured preparing DeviceContext. The app will not work correctly.");
		}
		boolean isbootup = false;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String modeType = extras.getString(MODE);
				// Comparing only when the value is non-null means a missing extra counts as a
				// normal periodic run.
				if (modeType != null && modeType.equals(BOOTUP_MODE)) {
					isbootup = true;
				}
			}
		}
		showAlarmIfNecessary(isbootup);
		// Stopping right away triggers onDestroy, which is where the next run is scheduled.
		stopSelf();
		// The system does not restart the service on its own; the next run comes from the alarm
		// set in onDestroy.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		Dbg.println("mbgl:PeriodicNotifService.onDestroy");
		// Reschedule this service to run again after the alarm period
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) (ALARM_PERIOD_IN_MINUTES*60*1000), 
			PendingIntent.getService(this, 0, new Intent(this, PeriodicNotifService.class), 0));
	}

	public final static String BOOTUP_MODE = "bootup";
	private void showAlarmIfNecessary(boolean isbootup) {
		Dbg.println("mbgl:PeriodicNotifService.showAlarmIfNecessary");
		if (!isbootup) {
			Appirater appirater = getAppirater();
			boolean hasWaitExpired = appirater.hasPeriodicNotificationWaitTimeExpired();
			if (!hasWaitExpired) {
				Dbg.println("mbgl:PND:skip");
			} else {
				Vector subscrsAboutToExpireV = new Vector();
				Vector subscrsThatHaveExpiredV = new Vector();
				SubscrDb subscrdb = SubscrDb.getInstance();
				// SubscrDb fills both vectors, but only the returned code is used here. Zero means
				// no notification is needed.
				int notifResult = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
				boolean notifRequired = (notifResult != 0);
				if (notifRequired) {
					String appNameBase = AppType.getAppNameBase();
					String tickerText = "";
					String contentTitle = "";
					String contentBody = "";
					switch (notifResult) {
					case 1:
						tickerText = "Upgrade to " + appNameBase + " Pro?"; 
						contentTitle = "Upgrade to " + appNameBase + " Pro?";
						contentBody = "You would soon need to upgrade to continue using full functionality of the App.";
						break;
					case 2:
						tickerText = "Upgrade to " + appNameBase + " Pro?"; 
						contentTitle = "Upgrade to " + appNameBase + " Pro?";
						contentBody = "You need to upgrade to continue using full functionality of the App.";
						break;
					case 3:
						tickerText = "Updates for next year."; 
						contentTitle = "Updates for next year.";
						contentBody = "Updates are available for next year. Please click for details";
						break;
					case 4:
						tickerText = "Updates for next year"; 
						contentTitle = "Updates for next year";
						contentBody = "Updates are available for next year. Please click for details";
						break;
					// A non-zero code outside 1–4 still reaches showNotification, with the empty
					// ticker, title and body set above.
					default:
						break;
					}
					if (notifRequired) {
						showNotification(tickerText, contentTitle, contentBody, notifResult);
						// The shown time is stored only after posting, so runs that skip leave the
						// periodic wait unchanged.
						appirater.setPeriodicNotificationShownTime(System.currentTimeMillis());
					}
				}
			}
		}
	}
	
	private Appirater getAppirater() {
		if (_apiRater == null) {
			_apiRater = new Appirater(this);
		}
		return _apiRater;
	}
	
	@SuppressWarnings("deprecation")
	Notification getNotification(String tickerText, String contentTitle, String contentBody, int notifType) {
		Intent intent = new Intent(this, HelloActivity.class);
		String mode = HelloActivity.PeriodicNotifModeTypeToString(notifType);
		intent.putExtra(MODE, mode);
		intent.putExtra("key", "");
		intent.putExtra("name", "");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
	            PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.berryski_icon);
		builder.setTicker(tickerText);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentBody);
		builder.setContentIntent(contentIntent);
		builder.setOngoing(false);
		
		Notification notification = builder.getNotification();
 
    	// These flags are added to the built notification: default sound and vibration, and
    	// auto-cancel so a tap removes it from the status bar.
    	notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Dbg.println("mbgl:" + "mode=" + mode);
		return notification;
	}
	
	private void showNotification(String tickerText, String contentTitle, 
									String contentBody, int notifType) {
		
		Dbg.println("mbgl:PeriodicNotifService.showNotification");
		Notification notification = getNotification(tickerText, contentTitle, contentBody, notifType);
		NotificationManager notifman =
			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifman.notify(MY_NOTIF_ID, notification);
	}

}
