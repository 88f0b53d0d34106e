package milator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import milator.mbglintf.HelloActivity;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackNavigatorActivity;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.stubserver.StubServer;

/**
 * Starts the app as a user does, from the launcher (HelloActivity) to the map screen, with the
 * app's server setting pointed at the server stand-in (one per test JVM, started on first use).
 */
public class AppStart {

    private static StubServer s_server = null;

    /** The stand-in the app is pointed at, started when none runs yet. */
    public static synchronized StubServer server() {
        if (s_server == null) {
            try {
                s_server = StubServer.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("The server stand-in did not start", e);
            }
        }
        return s_server;
    }

    /** Points this test's app at the server stand-in (settings start empty in every test). */
    public static void useStubServer() {
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
        TrackStorePreferences.getInstance().setServerBaseUrl(server().getBaseUrl());
    }

    /** Launches HelloActivity, follows the intent it starts and returns the map screen. */
    public static TrackNavigatorActivity startMapScreen() {
        return startMapScreenController().get();
    }

    /** As startMapScreen, with the controller, for tests that pause, resume or destroy it. */
    public static ActivityController<TrackNavigatorActivity> startMapScreenController() {
        useStubServer();
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        Intent next = shadowOf(hello).getNextStartedActivity();
        return Robolectric.buildActivity(TrackNavigatorActivity.class, next).setup();
    }

    /** One of the map screen's own views, by its field name in MapViewLayout. */
    public static View view(MapViewLayout mlv, String field) throws Exception {
        java.lang.reflect.Field f = MapViewLayout.class.getDeclaredField(field);
        f.setAccessible(true);
        return (View) f.get(mlv);
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for work on other threads, running the main looper in between. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        Assert.assertTrue("timed out", condition.getAsBoolean());
    }
}
