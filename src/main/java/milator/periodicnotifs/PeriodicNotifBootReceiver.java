package milator.periodicnotifs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts PeriodicNotifService at boot, in BOOTUP_MODE: that run posts nothing, and its onDestroy
 * arms the alarm for the next check.
 */
public class PeriodicNotifBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent serviceIntent = new Intent(context, PeriodicNotifService.class);
			serviceIntent.putExtra(PeriodicNotifService.MODE, PeriodicNotifService.BOOTUP_MODE);
			context.startService(serviceIntent);
		}
	}
}
