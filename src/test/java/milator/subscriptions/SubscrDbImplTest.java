/*
 * Exercises SubscrDbImpl, the object behind SubscrDb.getInstance, with subscriptions cleared
 * before and after each test. It runs the built-in self-tests and counts their log lines, parses
 * subscription XML containing a bad element, and makes sure unparsable text is not saved. It also
 * saves subscribed states and reloads them through a new instance, and checks that a refused
 * network refresh leaves the database as it was. Log output under Dbg.TAG is read through
 * ShadowLog, which setUp clears.
 */
package milator.subscriptions;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.stubserver.StubServer;
import milator.util.Dbg;
import milator.util.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class SubscrDbImplTest {
    private SubscrDbImpl db;

    @Before
    public void setUp() {
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
        // The cast fails the test if getInstance returns some other implementation.
        db = (SubscrDbImpl) SubscrDb.getInstance();
        db.clearSubs();
        // Clearing the log means logText sees only this test's lines.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        db.clearSubs();
    }

    /**
     * Joins the messages logged under Dbg.TAG, one per line.
     */
    private static String logText() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Dbg.TAG))
            sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void selfTestsLogNoFailure() {
        SubscrDbTest.testSubscrDb();
        String log = logText();
        int passed = 0;
        for (String line : log.split("\n")) {
            // Any line that mentions failure, in any case, fails the test and is shown as the
            // message.
            assertFalse(line, line.toLowerCase().contains("failed"));
            if (line.toLowerCase().contains("passed"))
                passed++;
        }
        // Some self-tests only log when they pass, so each must have logged its line.
        assertEquals(log, 64, passed);
    }

    @Test
    public void badElementIsSkippedAndGarbageIsNotSaved() {
        // sts is given in seconds, so the milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        String xml = "<subscriptions><subscr name=\"usmarine\" disableexpiry=\"86400\" sts=\"" + now
                + "\" numsta=\"2\" /><subscr name=\"camarine\" /></subscriptions>";
        // The second subscr has only a name and is skipped, so usmarine is the only one parsed.
        Vector parsed = SubscrDbImpl.parseSubscriptionsFromString(xml);
        assertEquals(1, parsed.size());
        assertEquals("usmarine", ((Subscription) parsed.elementAt(0)).getSubscrType());

        // Text that is not XML is refused, and the file must not end up holding it.
        assertFalse(db.saveToSubscrDb("not xml"));
        // This holds when the file is absent or when it does not contain the refused text.
        assertFalse(FileUtil.exists(db.getSubscriptionDbFileUrl()) && FileUtil.readStringFromFile(db.getSubscriptionDbFileUrl()).contains("not xml"));
        assertTrue(db.saveToSubscrDb(xml));
        assertEquals(1, db.getSubscriptionsV().size());
        // a new instance reads the saved file back
        assertEquals(1, new SubscrDbImpl().getSubscriptionsV().size());
    }

    @Test
    public void subscribedStatesAreSavedAndLoaded() {
        Vector states = new Vector();
        states.addElement("MT");
        states.addElement("WY");
        assertTrue(db.saveSubscribedStates(states));
        SubscrDbImpl fresh = new SubscrDbImpl();
        // A new instance reads the saved states back, in their original order.
        assertEquals(states, fresh.getSubscribedStatesV());
    }

    @Test
    public void refreshOverNetworkIsRefusedAndKeepsTheDb() throws Exception {
        long now = System.currentTimeMillis();
        // One subscription is stored first, so a count of one after the failed refresh shows that
        // the database was kept.
        db.addSubscriptionToDb("usmarine", now, 86400.0, 1);
        StubServer server = StubServer.start();
        try {
            // Points the base URL at the local StubServer. The expected log line shows that it
            // answers HTTP 403.
            TrackStorePreferences.getInstance().setServerBaseUrl(server.getBaseUrl());
            // The refresh finishes in the background, so the log is polled every 50 ms, for up to
            // 10 s, until the "not refreshed" line appears.
            db.refreshSubs(RuntimeEnvironment.getApplication());
            long deadline = System.currentTimeMillis() + 10000;
            while (!logText().contains("not refreshed") && System.currentTimeMillis() < deadline)
                Thread.sleep(50);
        } finally {
            // Stopped in finally so that the server does not outlive a failed or interrupted wait.
            server.stop();
        }
        assertTrue(logText(), logText().contains("subscriptions not refreshed:java.io.IOException: HTTP 403"));
        assertEquals(1, db.getSubscriptionsV().size());
    }
}
