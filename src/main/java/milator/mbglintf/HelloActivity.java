package milator.mbglintf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import milator.periodicnotifs.PeriodicNotifService;
import milator.storage.DeviceContext;
import milator.subscriptions.SubscrDb;

/**
 * The launcher: prepares the app's context and opens the map screen (TrackNavigatorActivity),
 * handing on the periodic notification's mode when the notification started it.
 */
public class HelloActivity extends Activity {

    /** The notification's "mode" extra names its type (SubscrDb.notificationTypeRequired: 1-4). */
    private static final String[] NOTIF_MODE_NAMES = {
            "none",
            "lite_about_to_expire",
            "lite_expired",
            "premium_about_to_expire",
            "premium_expired"
    };

    public static String PeriodicNotifModeTypeToString(int notifType) {
        if (notifType < 0 || notifType >= NOTIF_MODE_NAMES.length) {
            return NOTIF_MODE_NAMES[0];
        }
        return NOTIF_MODE_NAMES[notifType];
    }

    /** The reverse of PeriodicNotifModeTypeToString; 0 for a missing or unknown mode. */
    static int PeriodicNotifModeStringToType(String mode) {
        for (int i = 0; i < NOTIF_MODE_NAMES.length; i++) {
            if (NOTIF_MODE_NAMES[i].equals(mode)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceContext.prepareDeviceContextNoUI(this);
        SubscrDb.refreshAvailableSubsIfMissing(this);
        startService(new Intent(this, PeriodicNotifService.class));
        Intent intent = new Intent(this, TrackNavigatorActivity.class);
        Intent startedWith = getIntent();
        if (startedWith != null && startedWith.getExtras() != null) {
            intent.putExtras(startedWith.getExtras());
        }
        startActivity(intent);
        finish();
    }
}
