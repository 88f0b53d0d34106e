/*
 * Drives the map screen under Robolectric to check the rating flow. The prompt must appear after
 * the server-supplied number of located fixes, its positive button must open the store page, and
 * once the app is rated no prompt may appear again. A second test taps the permanent rate-me
 * button. Subscriptions are cleared before and after each test so that each one starts in the
 * unsubscribed state.
 */
package milator.appirater;

import static milator.AppStart.idle;
import static milator.AppStart.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import milator.AppStart;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackNavigatorActivity;
import milator.subscriptions.SubscrDb;

/** The rating prompt after enough located fixes, and the map screen's rate-me button. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /**
     * The store page that both paths must open as an ACTION_VIEW intent.
     */
    private static final String STORE_PAGE = "market://details?id=com.milator.huntinglite";

    @After
    public void forgetSubscriptions() {
        // The subscription store is reached through getInstance and outlives a single test;
        // clearing it here keeps one test's state out of the next.
        SubscrDb.getInstance().clearSubs();
    }


    /** A My Location tap and the fix that answers it. */
    private static void locate(TrackNavigatorActivity activity, MapViewLayout mlv) throws Exception {
        // The tap starts a locate, the simulated fix answers it, and idling the looper delivers
        // it, so each call counts as one located fix.
        view(mlv, "_mylocButton").performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0);
        fix.setLongitude(-93.0);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    @Test
    public void promptAfterTheServersNumberOfLocatesAndRateOpensStorePage() throws Exception {
        SubscrDb.getInstance().clearSubs();
        TrackNavigatorActivity activity = AppStart.startMapScreen();
        MapViewLayout mlv = activity._trackNavigator.getContainerMapView();
        // Permission and an enabled GPS provider are set up so that the locate taps can receive a
        // fix.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Opening the download grid refreshes the rating parameters from the server (3 locates).
        view(mlv, "_downloadIconButton").performClick();
        RatingParamsDb params = RatingParamsDb.getInstance(activity);
        // The refresh finishes on another thread, so this polls up to about 10 s (100 tries of 100
        // ms) for the count to arrive.
        for (int i = 0; i < 100 && params.getSignificantEventsUntilPrompt() != 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, params.getSignificantEventsUntilPrompt());
        view(mlv, "_downloadIconButton").performClick();
        // Forgets dialogs recorded so far, so the checks below see only what the locates bring up.
        ShadowAlertDialog.reset();

        locate(activity, mlv);
        locate(activity, mlv);
        // Two fixes are below the threshold of 3, so no dialog may be showing yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        locate(activity, mlv);
        // The third fix reaches the threshold, and the prompt must now be showing.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Rate Milator Hunting", shadowOf(prompt).getTitle().toString());
        // Rate is the positive button; idling lets its click start the store activity.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());

        // Once rated, no prompt again.
        ShadowAlertDialog.reset();
        // Three more fixes would reach the threshold again if the prompt were still due.
        for (int i = 0; i < 3; i++) {
            locate(activity, mlv);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateMeButtonOpensStorePage() throws Exception {
        // No subscription, lite package: the permanent rate-me button shows.
        SubscrDb.getInstance().clearSubs();
        TrackNavigatorActivity activity = AppStart.startMapScreen();
        View rateMe = view(activity._trackNavigator.getContainerMapView(), "_rateMeButton");
        // isShown is true only when the button and all of its ancestors are visible.
        assertTrue(rateMe.isShown());
        rateMe.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());
    }
}
