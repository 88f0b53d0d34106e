/*
 * Shows an upgrade prompt dialog chosen by a notification type and, if the user accepts, starts
 * the purchase flow. execute checks the Appirater wait, picks a title and message for the type,
 * prepares the custom ask dialog, shows dialog 2 and records the time it was shown. The Upgrade
 * button listener dismisses that same dialog id and hands off to MapExpiredHelper. One Appirater
 * is created on first use and reused after that.
 */
package milator.periodicnotifs;

import android.content.DialogInterface;

import milator.appirater.Appirater;
import milator.mbglintf.MapExpiredHelper;
import milator.storage.AppType;
import milator.util.Dbg;
import milator.view.ActivityWithBuiltInDialogs;

public class PeriodicNotifClickHandler {
	
	private Appirater _apiRater = null;
	private ActivityWithBuiltInDialogs _activity;
	private int _notifType;
	
	public PeriodicNotifClickHandler(ActivityWithBuiltInDialogs activity, int notifType) {
		this._activity = activity;
		this._notifType = notifType;
	}
	
	private Appirater getAppirater() {
		if (_apiRater == null) {
			_apiRater = new Appirater(this._activity);
		}
		return _apiRater;
	}
	
	private DialogInterface.OnClickListener _promptToPurchaseUpgrade = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				// Uses the same dialog id that executeBody shows. Android's dismissDialog throws
				// if no dialog with that id was shown, and ignoring that lets the purchase flow
				// start anyway.
				_activity.dismissDialog(2);
			} catch (Exception x) {
				// Ignore
			}
			startNewMapsPurchaseFlow();
		}
	};

	public void execute() {
		executeBody();
	}
	
	private void executeBody() {
		Appirater appirater = getAppirater();
		boolean hasWaitExpired = appirater.hasUpgradePromptWaitTimeExpired();
		if (!hasWaitExpired) {
			Dbg.println("mbgl:UPD:skip");
		} else {
			String appNameBase = AppType.getAppNameBase();
			String title;
			String message;
			// Only types 1–4 build a prompt. Any other value returns before the dialog is shown,
			// so the stored shown time stays unchanged.
			switch (_notifType) {
			case 1:
				title = "Upgrade to " + appNameBase + " Pro?";
				message = "You would soon need to upgrade to continue using full functionality of the App.";
				break;
			case 2:
				title = "Upgrade to " + appNameBase + " Pro?";
				message = "You need to upgrade to continue using full functionality of the App.";
				break;
			case 3:
				title = "Updates for next year.";
				message = "It is recommended that you use the latest updated land maps and hunt data. " +
						"The application will continue to work even if you do not purchase updates";
				break;
			case 4:
				title = "Updates for next year";
				message = "It is recommended that you use the latest updated land maps and hunt data. " +
						"The application will continue to work even if you do not purchase updates";
				break;
			default:
				// Unknown notification type
				return;
			}
			if (!title.equals("")) {
				this._activity.prepareCustomAskDialog(title, message, "Upgrade", "Cancel", this._promptToPurchaseUpgrade, null);
				this._activity.showDialog(2);
				// This runs only after the dialog is shown, so a skipped or unknown type never
				// resets the upgrade prompt timing.
				appirater.setUpgradePromptShownTime(System.currentTimeMillis());
			}
		}
	}
	
	private void startNewMapsPurchaseFlow() {
		MapExpiredHelper.launchActivityOrBrowserForPurchase(this._activity);
	}

}
