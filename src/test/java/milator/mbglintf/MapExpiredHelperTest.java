/*
 * Robolectric tests of the check that a My Location tap goes through against the stored
 * subscriptions, and of the Pro button on the map screen. tapMyLocationWith sets up one test case:
 * it starts the screen, grants location, enables GPS, stores exactly one subscription starting
 * now, clears earlier dialogs and taps My Location. The tests then read the result through the
 * locating feedback, the newest alert dialog and the next started activity. Subscriptions are
 * cleared after each test.
 */
package milator.mbglintf;

import static milator.AppStart.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.dungeons.Dungeons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import milator.AppStart;
import milator.subscriptions.SubscrDb;

/** The subscription gate on My Location, and the Pro button's purchase. */
@RunWith(RobolectricTestRunner.class)
public class MapExpiredHelperTest {

    /**
     * Set by tapMyLocationWith or by the test itself; locating reads _mlv, so it needs one of
     * these to run first.
     */
    private TrackNavigatorActivity _activity;
    private MapViewLayout _mlv;

    /**
     * The subscription store is a singleton, so it is cleared to keep one test's subscription from
     * deciding the next.
     */
    @After
    public void forgetSubscriptions() {
        SubscrDb.getInstance().clearSubs();
    }


    /** The map screen, then one subscription of the given type and length, then a My Location tap. */
    private void tapMyLocationWith(String subscrType, double lengthSecs) throws Exception {
        // Fine location is granted and GPS enabled here, so only the subscription decides whether
        // the tap starts locating.
        _activity = AppStart.startMapScreen();
        _mlv = _activity._trackNavigator.getContainerMapView();
        shadowOf(_activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SubscrDb subscrdb = SubscrDb.getInstance();
        subscrdb.clearSubs();
        // The subscription starts now and lasts lengthSecs, so a length of 0 has already run out
        // by the time of the tap, and 365 × 86400 = 31,536,000 s is one year.
        subscrdb.addSubscriptionToDb(subscrType, System.currentTimeMillis(), lengthSecs, 0);
        // The reset means getLatestAlertDialog can only return a dialog raised by this tap, or
        // null when there is none.
        ShadowAlertDialog.reset();
        view(_mlv, "_mylocButton").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True only while the feedback view shows the LOCATING text, the sign that a location request
     * started.
     */
    private boolean locating() throws Exception {
        TextView feedback = (TextView) view(_mlv, "_locFeedbackView");
        return feedback.getVisibility() == View.VISIBLE && feedback.getText().toString().equals("LOCATING...");
    }

    /**
     * Fails unless the newest dialog exists, is showing and has exactly this title.
     */
    private AlertDialog dialogTitled(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * The click is followed by an idle so that whatever the button posts, such as the next dialog,
     * is in place before the caller checks.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void validSubscriptionLocatesAtOnce() throws Exception {
        tapMyLocationWith("usmarine", 365 * 86400.0);
        assertTrue(locating());
        // A valid subscription raises no dialog at all.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void expiredPaidSubscriptionLocatesAfterContinueWithOldChart() throws Exception {
        tapMyLocationWith("usmarine", 0.0);
        assertFalse(locating());
        // The negative button of the first dialog does not locate; it leads to a second dialog,
        // whose positive button starts locating.
        press(dialogTitled("Old / Expired Map"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(locating());
        press(dialogTitled("Continue with Old Chart."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(locating());
    }

    @Test
    public void expiredLiteTrialDoesNotLocateAndUpgradeStartsPurchase() throws Exception {
        tapMyLocationWith("hunting_trial", 0.0);
        AlertDialog dialog = dialogTitled("Lite version features disabled");
        assertFalse(locating());
        // The upgrade button starts the purchase activity instead of locating;
        // getNextStartedActivity takes that intent from the shadow's queue.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(locating());
        assertEquals(Dungeons.class.getName(),
                shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proButtonShowsForLitePackageAndStartsPurchase() throws Exception {
        // No subscription (the licence server refused them all): the lite package offers Pro.
        SubscrDb.getInstance().clearSubs();
        _activity = AppStart.startMapScreen();
        View pro = view(_activity._trackNavigator.getContainerMapView(), "_proButton");
        // isShown means the button and every one of its ancestors are visible.
        assertTrue(pro.isShown());
        pro.performClick();
        assertEquals(Dungeons.class.getName(),
                shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
    }
}
