/*
 * Robolectric tests for the BriraTra tracker against a local TrackerServer. Each test configures
 * the shared tracker through tracker(), logs events, baskets or state changes, then uses await to
 * poll until the server has received uploads or the cached counts change. Uploads run as
 * background tasks whose results are handled on the main looper, so await idles that looper
 * between checks. tearDown drains pending work before destroying the shared instance, and a new
 * server for each test keeps received data separate.
 */
package com.briratra.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.briratra.tracker.enums.DataConnectType;
import com.briratra.tracker.stub.TrackerServer;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BriraTraTest {

    /**
     * Created for each test; records the app events, sales baskets and submissions it receives.
     */
    private TrackerServer server;

    @Before
    public void setUp() throws Exception {
        server = new TrackerServer();
    }

    @After
    public void tearDown() throws Exception {
        // An upload still in flight finishes first, while its tracker exists: the next background
        // task runs after it, and its result is handled on the main looper.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get();
        // Runs the result handling that the finished upload task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the shared instance lets the next call to getSharedInstance build a new
        // tracker, which reloads the stored settings.
        BriraTra.destroySharedInstance();
        server.stop();
    }

    /** The set-up an app makes at every start; Robolectric's network is cellular. */
    private BriraTra tracker(int maxEvents) {
        // Returns the shared instance, so a second call in the same test reconfigures the same
        // object.
        BriraTra tracker = BriraTra.getSharedInstance(RuntimeEnvironment.getApplication());
        tracker.setSiteID("4288");
        tracker.setAppID(4);
        tracker.setTrackURL(server.url());
        tracker.setDataConnectType(DataConnectType.DataConnectTypeCellular);
        // Tests that pass 2 or 3 expect the events logged so far to be uploaded; those that pass
        // 100 expect them to stay in the cache.
        tracker.setMaxEvents(maxEvents);
        return tracker;
    }

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 20 ms between checks so
     * upload results get delivered; fails with "timed out" once the deadline passes.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * eventName of each received app event, in the order the server received them.
     */
    private List<Object> receivedNames() {
        List<Object> names = new ArrayList<Object>();
        for (JSONObject event : server.getAppEvents()) {
            names.add(event.get("eventName"));
        }
        return names;
    }

    private static boolean log(String name) {
        // Returns the logging call's result, which the tests expect to be false while tracking is
        // paused or disabled.
        return AppEvent.log(name, "Click", new HashMap<String, String>());
    }

    @Test
    public void startTrackingUploadsSessionStartAndFirstRun() throws Exception {
        BriraTra tracker = tracker(2);
        // The first start returns true and logs SessionStart and First Run; with maxEvents 2 those
        // two are uploaded together. A second call returns false.
        assertTrue(tracker.startTracking());
        await(() -> server.getAppEvents().size() == 2);
        assertEquals(List.of("SessionStart", "First Run"), receivedNames());
        assertEquals(tracker.getUserGUID(), server.getSubmissions().get(0).get("userGUID"));
        assertFalse(tracker.startTracking());
    }

    @Test
    public void eventsAndBasketAreUploadedAndRemovedFromTheCache() throws Exception {
        BriraTra tracker = tracker(4);
        tracker.startTracking();
        HashMap<String, String> params = new HashMap<String, String>();
        // Non-ASCII text checks that parameter values reach the server unchanged.
        params.put("product", "Łódź café €");
        assertTrue(AppEvent.log("View", "Product", params));
        SalesBasket basket = new SalesBasket("ORD1", "transaction");
        // The total asserted below, 7.5, is 2.5 times 3.
        BasketItem item = new BasketItem(2.5f, 3);
        item.getMetrics().setParamValue(1, "SKU1");
        basket.addItem(item);
        assertTrue(basket.log());

        await(() -> server.getSalesBaskets().size() == 1);
        JSONObject sent = server.getSalesBaskets().get(0);
        assertEquals("ORD1", sent.get("orderId"));
        assertEquals(7.5, ((Number) sent.get("totalSaleValue")).doubleValue(), 0.001);
        // Index 2, because SessionStart and First Run come before the View event.
        JSONObject view = server.getAppEvents().get(2);
        assertEquals("Łódź café €", ((JSONObject) view.get("eventParams")).get("product"));
        await(() -> tracker.getCachedAppEventCount() == 0 && tracker.getCachedBasketCount() == 0);
    }

    @Test
    public void userPauseDropsEventsAndResumeRestoresLogging() throws Exception {
        BriraTra tracker = tracker(100);
        tracker.startTracking();
        tracker.pauseTracking(60000);
        assertFalse(log("While paused"));
        tracker.resumeTracking();
        assertTrue(log("After resume"));
        // Three cached events: SessionStart, First Run and "After resume"; the event logged during
        // the pause was dropped.
        assertEquals(3, tracker.getCachedAppEventCount());
    }

    @Test
    public void serverPauseStopsLoggingAndRefusesUserResume() throws Exception {
        server.setPause(1);
        BriraTra tracker = tracker(2);
        tracker.startTracking();
        await(tracker::isTrackingPausedByServer);
        // The resume date the server set must lie more than 3500 seconds ahead.
        assertTrue(tracker.getResumeDate().getTime() > System.currentTimeMillis() + 3500 * 1000);
        // A user resume does not end a pause set by the server, so logging stays refused.
        tracker.resumeTracking();
        assertFalse(log("While paused by server"));
    }

    @Test
    public void disableStopsLoggingAndEnableRestoresIt() throws Exception {
        BriraTra tracker = tracker(100);
        tracker.startTracking();
        tracker.setTrackingEnabled(false);
        assertFalse(log("While disabled"));
        tracker.setTrackingEnabled(true);
        assertTrue(log("After enable"));

        // Enabling while a user pause stands ends the pause and enables tracking.
        tracker.pauseTracking(60000);
        tracker.setTrackingEnabled(false);
        tracker.setTrackingEnabled(true);
        assertTrue(tracker.isTrackingEnabled());
        assertTrue(log("After pause and enable"));
    }

    @Test
    public void pruningAtMaxSizeIsReportedInTheNextUpload() throws Exception {
        BriraTra tracker = tracker(100);
        tracker.startTracking();
        // These 13 events plus SessionStart and First Run make 15 cached.
        for (int i = 0; i < 13; i++) {
            log("Event " + i);
        }
        // The test expects the 10 oldest to be pruned: SessionStart, First Run and Events 0 to 7,
        // leaving Events 8 to 12.
        tracker.setMaxSize(15);
        assertEquals(10, tracker.getPrunedEventCount());
        assertEquals(5, tracker.getCachedAppEventCount());
        // With 5 cached and maxEvents 6, the next event makes 6 and starts an upload, which
        // reports the pruned count.
        tracker.setMaxEvents(6);
        log("Trigger");
        await(() -> server.getSubmissions().size() == 1);
        JSONObject sysData = (JSONObject) server.getSubmissions().get(0).get("sysData");
        assertEquals(10L, sysData.get("prunedEventCount"));
        assertEquals("Event 8", server.getAppEvents().get(0).get("eventName"));
    }

    @Test
    public void settingsPersistAcrossANewInstance() throws Exception {
        BriraTra tracker = tracker(100);
        String userGUID = tracker.getUserGUID();
        tracker.setCustomerID("customer-1");
        tracker.setTrackingEnabled(false);
        // The next instance must load the GUID, customer id and disabled state from what was
        // stored.
        BriraTra.destroySharedInstance();

        tracker = tracker(100);
        assertEquals(userGUID, tracker.getUserGUID());
        assertEquals("customer-1", tracker.getCustomerID());
        assertFalse(tracker.isTrackingEnabled());

        // Loading the settings does not write the file back before every value is read.
        BriraTra.destroySharedInstance();
        tracker = tracker(100);
        assertEquals(userGUID, tracker.getUserGUID());
        assertEquals("customer-1", tracker.getCustomerID());
    }

    @Test
    public void aPauseEndingOnMobileDataWithWifiOffResumesUploads() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is off, so only mobile data is left when the pause ends; the upload must still go
        // through.
        wifi.setWifiEnabled(false);
        BriraTra tracker = tracker(3);
        tracker.startTracking();
        tracker.pauseTracking(500);
        // The real sleep lets the 500 ms pause expire by the clock, and idling the looper for 600
        // ms runs what was scheduled for its end.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(log("After pause"));
        // SessionStart, First Run and the new event reach maxEvents 3 and are uploaded.
        await(() -> server.getAppEvents().size() == 3);
    }

    @Test
    public void anExpiredServerPauseIsClearedAfterARestart() throws Exception {
        // A small pause value that the test expects to have expired after the 1200 ms sleep below.
        server.setPause(0.0003);
        BriraTra tracker = tracker(2);
        tracker.startTracking();
        await(tracker::isTrackingPausedByServer);
        BriraTra.destroySharedInstance();
        Thread.sleep(1200);

        tracker = tracker(100);
        assertFalse(tracker.isTrackingPausedByServer());
        tracker.startTracking();
        tracker.pauseTracking(60000);
        // A user pause and resume now work as normal, which shows no server pause remains.
        tracker.resumeTracking();
        assertTrue(log("After restart"));
    }

    @Test
    public void failedUploadKeepsEventsAndRetriesInTheSameSession() throws Exception {
        // The server refuses uploads, so the events must stay cached and a next submission date be
        // set.
        server.setSuccess(false);
        BriraTra tracker = tracker(2);
        tracker.startTracking();
        await(() -> tracker.getNextSubmissionDate() != null);
        assertEquals(2, tracker.getCachedAppEventCount());
        assertTrue(server.getAppEvents().isEmpty());

        server.setSuccess(true);
        // Sleeping 2100 ms and idling the looper by the same amount lets the next submission date
        // pass, so the retry uploads all three events.
        Thread.sleep(2100);
        log("Later");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await(() -> server.getAppEvents().size() == 3);
        assertEquals(List.of("SessionStart", "First Run", "Later"), receivedNames());
    }
}
