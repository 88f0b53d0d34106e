/*
 * Gates a GPS feature on the result code from SubscrDb, shows dialogs where needed and reports the
 * outcome to a listener, together with the caller's object. execute reads the code and either
 * answers at once or opens a dialog chain whose button listeners give the answer later. The
 * dialogs are prepared on the hosting activity and shown by numeric id: both ask dialogs reuse one
 * id and the continue dialog uses another. launchActivityOrBrowserForPurchase is public and
 * static, so it can be called without running the check.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.example.dungeons.Dungeons;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.subscriptions.SubscrDb;
import milator.view.ActivityWithBuiltInDialogs;

public class MapExpiredHelper {
    private boolean _expired;
    private ActivityWithBuiltInDialogs _activity;
    private Object _userObj;
    private MapExpiredHelperListener _listener;

    private static final boolean ALLOW_GPS_AFTER_EXPIRY = true;
    public interface MapExpiredHelperListener {
        void mapExpiryCheckResults(boolean expired, boolean okayToDoOperation, Object userObj);
    };

    public MapExpiredHelper(ActivityWithBuiltInDialogs activity, Object userObj, MapExpiredHelperListener listener) {
        this._activity = activity;
        _userObj = userObj;
        _listener = listener;
        _expired = false; 
    }

    /**
     * Code 0 allows the operation at once. Code 1 opens the update prompt and leaves the answer to
     * its buttons. Code 2 shows the lite-version dialog and reports "not allowed" right away,
     * without waiting for a button. Any other code also reports "not allowed".
     */
    public void execute() {
        SubscrDb subscrdb = SubscrDb.getInstance();
        short subscrCheckResult;

        subscrCheckResult = subscrdb.allowGpsFeatureHunt();

        switch (subscrCheckResult) {
        case 0:
            issueCallback(true);
            break;

		case 1:
            promptToUpgrade();
            break;

        case 2:
            showLegacyChartExpiredDialog();
            issueCallback(false);
            break;

        default:
            issueCallback(false);
            break;
		}
    }

    /**
     * Both ask dialogs use this listener. It closes the prompt and opens the purchase screen, and
     * it issues no listener callback on this path.
     */
    private DialogInterface.OnClickListener _promptToPurchaseUpgrade = new DialogInterface.OnClickListener() {
        @Override
		public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(2);
            } catch (Exception ex) {}
            launchActivityOrBrowserForPurchase(_activity);
        }
    };

    /**
     * Cancelling the update prompt does not refuse the operation. It leads to the continue dialog,
     * whose button then allows it.
     */
    private DialogInterface.OnClickListener _cancelledPurchaseUpgrade = new DialogInterface.OnClickListener() {
        @Override
		public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(2);
            } catch (Exception ex) {}
            showContinueWithOldChartDialog();
        }
    };

    private DialogInterface.OnClickListener _continueWithOldChart = new DialogInterface.OnClickListener() {
        @Override
		public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.removeManagedDialog(1);
            } catch (Exception ex) {}
            issueCallback(true);
        }
    };

    private void promptToUpgrade() {
        String title = "Old / Expired Map";
        String message = "Your chart / map has expired. If you have purchased the update, simply re-download the data. All Hydrographic Offices strongly recommend that you use the latest updated charts for GPS features.";
        _activity.prepareCustomAskDialog
        (
            title,
            message,
            "Update",
            "Cancel",
            _promptToPurchaseUpgrade,
            _cancelledPurchaseUpgrade
        );
        _activity.showDialog(2);
    }

    private void showContinueWithOldChartDialog() {
        String title = "Continue with Old Chart.";
        String message = "Continuing with older/expired map/chart. Some features may be missing or not up to date.";
        String buttonTitle = "Dismiss";
        _activity.prepareCustomInfoDialog(title, message, _continueWithOldChart, buttonTitle);
        _activity.showDialog(1);
    }

    private static Intent getIntentToShowInAppProducts(Activity callingActivity) {
        Intent ret;

        if (AppType.getInAppBillingNeeded() == true) {
            ret = new Intent(callingActivity, Dungeons.class);
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * With in-app billing, the in-app product activity is started. Otherwise the upgrade URL is
     * built from the package name and an empty map key and opened with a VIEW intent. Any
     * exception from parsing the URL or starting the intent is dropped, so a failure shows nothing
     * to the user.
     */
    public static void launchActivityOrBrowserForPurchase(Activity callingActivity) {
        Intent intent = getIntentToShowInAppProducts(callingActivity);
        if (intent != null) {
            callingActivity.startActivity(intent);
        } else {
            final String packageName = AppType.getPackageName();
            String mapKey = "";

            final RestUrls rurls = RestUrls.getInstance();
            String httpUrl = rurls.getUpdateToPaidUrl(mapKey, packageName);

            try {
                final Intent myIntent = new Intent("android.intent.action.VIEW", Uri.parse(httpUrl));
                callingActivity.startActivity(myIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * With a null listener the result is dropped and nothing is reported.
     */
    private void issueCallback(boolean okayToDoOperation) {
        if (_listener != null) {
            _listener.mapExpiryCheckResults(_expired, okayToDoOperation, _userObj);
        }
    }

    /**
     * Only the Upgrade button gets a listener here, and the "not allowed" result has already been
     * reported by execute.
     */
    private void showLegacyChartExpiredDialog() {
        String title = "Lite version features disabled";

        String message = "You are using lite version of the app. GPS features on lite version are disabled after a few days. Please upgrade to full version to continue.";
        _activity.prepareCustomAskDialog
        (
            title,
            message,
            "Upgrade",
            "Cancel",
            _promptToPurchaseUpgrade,
            null
        );
        _activity.showDialog(2);
    }
};
