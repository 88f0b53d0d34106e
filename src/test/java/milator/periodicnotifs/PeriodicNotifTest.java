/*
 * Drives the periodic notification service end to end under Robolectric. Each test seeds the
 * subscription database with an expired trial, starts the service the way the app or a boot
 * broadcast would, and runs it once through the run helper. It then checks the posted
 * notification, the alarm the service arms, and the prompt that follows a tap. Subscriptions live
 * in a process-wide singleton, so they are cleared both before and after every test to keep one
 * test's trial out of the next.
 */
package milator.periodicnotifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.example.dungeons.Dungeons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import milator.AppStart;
import milator.mbglintf.HelloActivity;
import milator.mbglintf.TrackNavigatorActivity;
import milator.subscriptions.SubscrDb;

/** The periodic notification: started with the app and at boot, posted, tapped, and its prompt. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicNotifTest {

    private Application _app;

    @Before
    public void setUp() {
        // Called before any activity is built, so that the app start-up in the tests sees the
        // server choice this makes.
        AppStart.useStubServer();
        _app = RuntimeEnvironment.getApplication();
        // Clears before the test as well as after, since the SubscrDb singleton outlives a single
        // test and may still hold entries.
        SubscrDb.getInstance().clearSubs();
    }

    @After
    public void forgetSubscriptions() {
        SubscrDb.getInstance().clearSubs();
    }

    private NotificationManager notifications() {
        return (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service once with the intent it was started with, as the platform does. */
    private void run(Intent started) {
        // Fails right here if the captured intent targets another service, instead of surfacing
        // later as a missing notification.
        assertEquals(PeriodicNotifService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1. Destroying afterwards ends the single
        // pass as the platform would.
        Robolectric.buildService(PeriodicNotifService.class, started).create().startCommand(0, 1).destroy();
    }

    @Test
    public void appStartRunsServiceThatPostsOnceAWaitAndArmsItsAlarm() {
        // A lite trial that has run out: notification type 2.
        SubscrDb.getInstance().addSubscriptionToDb("hunting_trial", System.currentTimeMillis(), 0.0, 0);
        // Building HelloActivity starts the app as a user would. The service it starts is read
        // from the application's queue of started services, not called directly.
        Robolectric.buildActivity(HelloActivity.class).setup();
        run(shadowOf(_app).getNextStartedService());

        // 7 is the id the service posts under, so a null here would mean nothing was posted.
        Notification n = shadowOf(notifications()).getNotification(7);
        assertEquals("Upgrade to Milator Hunting Pro?", shadowOf(n).getContentTitle());
        assertEquals("You need to upgrade to continue using full functionality of the App.",
                shadowOf(n).getContentText());
        // The saved intent is what a tap sends. It must open HelloActivity and carry the mode
        // string for type 2, the expired-trial type.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HelloActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(HelloActivity.PeriodicNotifModeTypeToString(2), tap.getStringExtra(PeriodicNotifService.MODE));
        AlarmManager alarms = (AlarmManager) _app.getSystemService(Context.ALARM_SERVICE);
        // due is the number of milliseconds until the armed alarm fires. An alarm set 180 minutes
        // ahead and read at once gives just under 10,800,000 ms, which lies inside the 170 to 180
        // minute window below.
        long due = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(due > 170 * 60 * 1000L && due <= 180 * 60 * 1000L);

        // The next start, within the wait, posts nothing.
        notifications().cancelAll();
        Robolectric.buildActivity(HelloActivity.class).setup();
        run(shadowOf(_app).getNextStartedService());
        // All notifications were cancelled first, so a null here shows that the second run posted
        // nothing.
        assertNull(shadowOf(notifications()).getNotification(7));
    }

    @Test
    public void bootStartsServiceInBootupModeWhichPostsNothing() {
        SubscrDb.getInstance().addSubscriptionToDb("hunting_trial", System.currentTimeMillis(), 0.0, 0);
        _app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is delivered on the main looper, which must be idled before the
        // receiver's started service can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(_app).getNextStartedService();
        // The receiver marks boot starts with BOOTUP_MODE. In that mode the run posts nothing but
        // still arms the alarm checked below.
        assertEquals(PeriodicNotifService.BOOTUP_MODE, started.getStringExtra(PeriodicNotifService.MODE));
        run(started);
        assertEquals(0, shadowOf(notifications()).size());
        AlarmManager alarms = (AlarmManager) _app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /**
     * Replays a tap: HelloActivity gets the tap intent and starts the next activity, and that
     * intent then builds the TrackNavigatorActivity where the prompt appears. The map activity is
     * returned so that the activities it starts can be checked.
     */
    private TrackNavigatorActivity tapNotification(Intent tap) {
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class, tap).setup().get();
        Intent next = shadowOf(hello).getNextStartedActivity();
        return Robolectric.buildActivity(TrackNavigatorActivity.class, next).setup().get();
    }

    @Test
    public void tappedNotificationPromptsAndUpgradeStartsPurchase() {
        // An expired trial: the map screen's strict-offline dialog (also id 2) must not replace the prompt.
        SubscrDb.getInstance().addSubscriptionToDb("hunting_trial", System.currentTimeMillis(), 0.0, 0);
        // The service is only created, not started, so getNotification can build the expired-lite
        // notification directly, with no wait rule involved.
        PeriodicNotifService service = Robolectric.buildService(PeriodicNotifService.class).create().get();
        // The short title and texts are not checked. Only the subscription state passed last
        // decides what the tap intent carries.
        Notification n = service.getNotification("t", "t", "b", SubscrDb.LITE_SUBSCRIPTION_HAS_EXPIRED);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();

        TrackNavigatorActivity map = tapNotification(tap);
        // Idling lets dialogs queued during setup show. The latest dialog must be the upgrade
        // prompt, not the map's strict-offline dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Upgrade to Milator Hunting Pro?", shadowOf(dialog).getTitle().toString());
        // The positive button upgrades. After idling, the map activity should have started the
        // Dungeons purchase activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Dungeons.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // Within the upgrade prompt's wait, a second tap opens the map with no prompt.
        ShadowAlertDialog.reset();
        // The reset cleared the recorded dialog, so any dialog found below comes from this second
        // tap only.
        tapNotification(tap);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        // The check passes when no dialog is shown or when another dialog is shown; it fails only
        // on one with the upgrade title.
        assertTrue(later == null || !"Upgrade to Milator Hunting Pro?".equals(shadowOf(later).getTitle().toString()));
    }
}
