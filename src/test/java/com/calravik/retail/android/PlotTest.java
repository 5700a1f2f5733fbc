/*
 * Robolectric tests for the Plot location-notification library against a local PlotServer. setUp
 * points the library at the server through a system property, makes async tasks run inline and
 * leaves only the network location provider enabled. Each test sets regions on the server and a
 * last known location, calls init, then drives the library by starting service intents and calling
 * pump, which delivers them to PlotBackgroundService or the filter service until none are pending.
 * Results are read from posted notifications, events stored in the library's database and events
 * the server received.
 */
package com.calravik.retail.android;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.platform.impl.ServiceStateStore;
import com.calravik.retail.android.internal.store.SqliteDatabaseProvider;
import com.calravik.retail.android.internal.sync.BackgroundServiceController;
import com.calravik.retail.android.internal.sync.Task;
import com.calravik.retail.android.internal.sync.TaskQueue;
import com.calravik.retail.android.stub.PlotServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlotTest {
    /**
     * The server is created with this token; the tests expect uploads made under any other token
     * to be refused.
     */
    private static final String TOKEN = "test-token";
    /**
     * Coordinates for the fixes and for regions placed on them; a region at LAT + 0.01 lies about
     * 1.1 km north, well outside its 100 match range.
     */
    private static final double LAT = 52.37, LON = 4.89;

    private Application app;
    private PlotServer server;
    /**
     * Created by pump on the first intent addressed to it and reused afterwards, so the service
     * keeps its state across intents within a test.
     */
    private PlotBackgroundService service;

    /** The app's filter: shows only the notifications whose id starts with "keep". */
    public static class KeepFilter extends NotificationFilterReceiver {
        @Override
        public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
            // Keeps the input order; an empty result would show nothing.
            List<FilterableNotification> kept = new ArrayList<FilterableNotification>();
            for (FilterableNotification n : notifications) {
                if (n.getId().startsWith("keep")) {
                    kept.add(n);
                }
            }
            return kept;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PlotServer(TOKEN);
        System.setProperty(PlotComponentsProvider.BASE_URL_PROPERTY, server.getBaseUrl());
        // Async tasks run on the calling thread, so their work is done before the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // Only NETWORK_PROVIDER stays enabled, the provider locate() sets the fix for.
        for (String provider : new String[]{GPS_PROVIDER, PASSIVE_PROVIDER}) {
            shadowOf(locationManager()).setProviderEnabled(provider, false);
        }
        shadowOf(locationManager()).setProviderEnabled(NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    private void pump() {
        Intent intent;
        // Each delivered intent can start further services, which the next pass picks up; the loop
        // ends only when none is pending.
        do {
            // Runs work posted by the previous delivery before looking for new intents.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            if (intent.getComponent().getClassName().equals(PlotBackgroundService.class.getName())) {
                if (service == null) {
                    service = Robolectric.setupService(PlotBackgroundService.class);
                }
                // Every delivery uses flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            } else {
                // Any other started service is taken to be the filter and handled by a newly built
                // KeepFilter.
                Robolectric.buildIntentService(KeepFilter.class).create().get().onHandleIntent(intent);
            }
        } while (true);
    }

    /**
     * pump runs the whole start-up cycle that init triggers.
     */
    private void init(String token, int cooldown) {
        PlotConfiguration configuration = new PlotConfiguration(token);
        configuration.setCooldownPeriod(cooldown);
        Plot.init(app, configuration);
        pump();
    }

    private void locate(double lat, double lon) {
        Location location = new Location(NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Tests move the device only by changing this last known fix.
        shadowOf(locationManager()).setLastKnownLocation(NETWORK_PROVIDER, location);
    }

    /** What the location alarm does: asks PlotBackgroundService for the next location. */
    private void requestLocation() {
        // Same intent as the location alarm fires, built from the package name plus the action
        // suffix.
        app.startService(new Intent(app.getPackageName() + ".plot.internal.location_request", null, app, PlotBackgroundService.class));
        pump();
    }

    /**
     * Every region shares longitude LON and match range 100, and its message is "Hello " plus the
     * id, which is what shown() returns.
     */
    private static JSONObject region(String id, double lat, boolean exit, int dwellingMinutes) throws JSONException {
        return new JSONObject().put("id", id).put("latitude", lat).put("longitude", LON).put("message", "Hello " + id)
                .put("data", "data " + id).put("matchRange", 100).put("triggerOnExit", exit).put("dwellingMinutes", dwellingMinutes);
    }

    private List<String> shown() {
        List<String> texts = new ArrayList<String>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        // Sorted so assertions do not depend on the order notifications were posted.
        Collections.sort(texts);
        return texts;
    }

    /** Types of the events stored on the device and not yet uploaded, with how often each occurs. */
    private Map<String, Integer> stored() {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Event event : PlotComponentsProvider.get(app).getEventLogger().getEvents()) {
            // merge adds one per event, so two events of one type give 2.
            counts.merge(event.getType(), 1, Integer::sum);
        }
        return counts;
    }

    private List<JSONObject> uploaded(String type) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (JSONObject event : server.getEvents()) {
            if (event.optString("type").equals(type)) {
                events.add(event);
            }
        }
        return events;
    }

    private void execSql(String sql, Object... args) {
        // Opens the library's database directly so tests can change or read its rows.
        SQLiteDatabase db = app.openOrCreateDatabase(SqliteDatabaseProvider.DATABASE_NAME, 0, null);
        db.execSQL(sql, args);
        db.close();
    }

    @Test
    public void initStartsServiceStoresTokenAndArmsWatchdog() {
        locate(LAT, LON);
        Plot.init(app, new PlotConfiguration(TOKEN));
        // The intent is started but not yet handled, so its action can be checked before pump
        // delivers it.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(app.getPackageName() + ".plot.internal.init_service", started.getAction());
        pump();

        assertTrue(Plot.isEnabled(app));
        // The token went with the upload: the stand-in accepts only it.
        assertEquals(1, uploaded("location_acquired").size());
        List<Long> intervals = new ArrayList<Long>();
        // Collects each scheduled alarm's repeat interval; sorting removes any dependence on
        // scheduling order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            intervals.add(alarm.getIntervalMs());
        }
        Collections.sort(intervals);
        // The next location request (no interval) and the watchdog every 15 minutes.
        assertEquals(Arrays.asList(0L, 900000L), intervals);
    }

    @Test
    public void fixInsideRegionSyncsAndShowsItsNotification() throws JSONException {
        // Its only timespan has ended, so it must not fire even though it lies on the fix; "far"
        // lies outside its range, leaving only "shop".
        JSONObject expired = region("expired", LAT, false, 0)
                .put("timespans", new JSONArray().put(new JSONObject().put("end", "2001-01-01T00:00:00Z")));
        server.setRegions(new JSONArray().put(region("shop", LAT, false, 0)).put(expired)
                .put(region("far", LAT + 0.01, false, 0)));
        locate(LAT, LON);
        init(TOKEN, 0);

        assertEquals(1, uploaded("location_acquired").size());
        assertEquals(Arrays.asList("Hello shop"), shown());
        assertEquals(Integer.valueOf(1), stored().get("notification_sent"));
    }

    @Test
    public void exitAndDwellingRegionsFireAtTheirMoment() throws JSONException {
        // The exit region fires only on leaving and the dwell region only after five minutes
        // inside, so the first fix shows neither.
        server.setRegions(new JSONArray().put(region("exit", LAT, true, 0)).put(region("dwell", LAT, false, 5)));
        locate(LAT, LON);
        init(TOKEN, 0);
        assertEquals(Collections.emptyList(), shown());

        requestLocation();
        assertEquals(Collections.emptyList(), shown());
        // Five minutes pass.
        execSql("UPDATE notification_dwelling SET expires = ?", new Date(System.currentTimeMillis() - 1000).toGMTString());
        requestLocation();
        assertEquals(Arrays.asList("Hello dwell"), shown());

        // Moving 0.01 degrees north leaves the exit region, which then fires.
        locate(LAT + 0.01, LON);
        requestLocation();
        assertEquals(Arrays.asList("Hello dwell", "Hello exit"), shown());
    }

    @Test
    public void cooldownLetsOneNotificationThrough() throws JSONException {
        // Two regions on the same fix with a cooldown of 3600: only one shows, and a later request
        // shows no second one.
        server.setRegions(new JSONArray().put(region("a", LAT, false, 0)).put(region("b", LAT, false, 0)));
        locate(LAT, LON);
        init(TOKEN, 3600);
        assertEquals(1, shown().size());

        requestLocation();
        assertEquals(1, shown().size());
    }

    @Test
    public void tapRecordsViewedOnceInTenMinutesAndSendsOpenBroadcast() throws Exception {
        server.setRegions(new JSONArray().put(region("shop", LAT, false, 0)));
        locate(LAT, LON);
        init(TOKEN, 0);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);

        notification.contentIntent.send();
        pump();
        // The same notification opened again within ten minutes.
        app.startService(shadowOf(notification.contentIntent).getSavedIntent());
        pump();

        // Both taps broadcast the open action, but only one viewed event is stored.
        assertEquals(Integer.valueOf(1), stored().get("notification_viewed"));
        List<Intent> opened = new ArrayList<Intent>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".plot.OpenNotification").equals(broadcast.getAction())) {
                opened.add(broadcast);
            }
        }
        assertEquals(2, opened.size());
        // The broadcast carries the notification with its region's data and message.
        FilterableNotification sent = opened.get(0).getParcelableExtra("notification");
        assertEquals("data shop", sent.getData());
        assertEquals("Hello shop", sent.getMessage());
    }

    @Test
    public void disableStopsTrackingAndEnableResumesIt() {
        locate(LAT, LON);
        init(TOKEN, 0);

        Plot.disable(app);
        pump();
        assertFalse(Plot.isEnabled(app));
        // Pending events were flushed before tracking stopped.
        assertEquals(1, uploaded("disable_service").size());
        requestLocation();
        // With tracking disabled, a location request stores nothing.
        assertNull(stored().get("location_acquired"));
        // After a restart the stored flag still says disabled.
        assertFalse(new BackgroundServiceController(new ServiceStateStore(app, PlotComponentsProvider.PREFERENCES_NAME), app).isEnabled());

        Plot.enable(app);
        pump();
        assertTrue(new BackgroundServiceController(new ServiceStateStore(app, PlotComponentsProvider.PREFERENCES_NAME), app).isEnabled());
        // Re-enabling stores an enable_service event and the cycle acquires a location again.
        assertEquals(Integer.valueOf(1), stored().get("enable_service"));
        assertEquals(Integer.valueOf(1), stored().get("location_acquired"));
    }

    @Test
    public void filterServiceDecidesWhichNotificationsShow() throws JSONException {
        // With KeepFilter registered, candidate notifications go through it: "keep" passes and
        // "drop" does not.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, KeepFilter.class));
        server.setRegions(new JSONArray().put(region("keep", LAT, false, 0)).put(region("drop", LAT, false, 0)));
        locate(LAT, LON);
        init(TOKEN, 0);
        assertEquals(Arrays.asList("Hello keep"), shown());
        // The rejected region is no longer marked as offered to the filter.
        SQLiteDatabase db = app.openOrCreateDatabase(SqliteDatabaseProvider.DATABASE_NAME, 0, null);
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT offered FROM notifications WHERE remote_id = ?", new String[]{"drop"}));
        db.close();

        // A test filter intent: the library records which of these the filter kept, here only
        // "keep2".
        List<FilterableNotification> tested = Arrays.asList(new FilterableNotification("keep2", "m", null), new FilterableNotification("x", "m", null));
        Intent test = NotificationFilterReceiver.createTestFilterIntent(tested).setClass(app, KeepFilter.class);
        app.startService(test);
        pump();
        assertEquals(tested.subList(0, 1), NotificationFilterReceiver.getTestedNotificationsForIntent(test));
    }

    @Test
    public void deviceStateIsSentOnceUntilItChanges() throws JSONException {
        locate(LAT, LON);
        init(TOKEN, 0);

        JSONObject phone = uploaded("phone_state").get(0).getJSONObject("properties");
        assertEquals("Android", phone.getString("platform"));
        assertEquals("1.0", phone.getString("plot_version"));
        JSONObject services = uploaded("location_services_state").get(0).getJSONObject("properties");
        assertEquals("enabled", services.getString("current"));
        assertEquals("unknown", services.getString("previous"));

        // Nothing about the phone changed, so the next cycle stores no phone_state; turning the
        // provider off then changes location services state, stored once.
        requestLocation();
        assertNull(stored().get("phone_state"));
        shadowOf(locationManager()).setProviderEnabled(NETWORK_PROVIDER, false);
        requestLocation();
        assertEquals(Integer.valueOf(1), stored().get("location_services_state"));
    }

    @Test
    public void locationArrivingWhileANewTokenFlushesKeepsTheCycleGoing() {
        locate(LAT, LON);
        init(TOKEN, 0);

        Plot.init(app, "new-token");
        // Delivered by hand, the new token's intent first and a location request right after, so
        // the location arrives while the flush for the token change is in progress.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        service.onStartCommand(new Intent(app.getPackageName() + ".plot.internal.location_request", null, app, PlotBackgroundService.class), 0, 3);
        pump();
        // After the flush and reset the new token's cycle locates again (its upload is refused).
        assertEquals(Integer.valueOf(1), stored().get("location_acquired"));
    }

    @Test
    public void eventsOlderThanAnHourAreUploadedWithoutLocation() throws InterruptedException {
        // Threads alive before the test, so timer threads started by it can be told apart.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        // With no provider enabled no fix is acquired, and init uploads nothing.
        shadowOf(locationManager()).setProviderEnabled(NETWORK_PROVIDER, false);
        init(TOKEN, 0);
        assertEquals(0, server.getEvents().size());

        // Backdating every stored event by 3601 seconds, just over an hour, makes the next request
        // upload them without waiting for a location.
        execSql("UPDATE events SET date = date - ?", 3601 * 1000L);
        requestLocation();
        assertEquals(1, uploaded("phone_state").size());
        // The requests that found no provider leave no timer thread running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !threads.contains(thread)) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void watchdogRestartsLocationUpdatesOnlyAfterFifteenMinutesWithoutALocation() {
        locate(LAT, LON);
        init(TOKEN, 0);
        Intent watchdog = new Intent(app.getPackageName() + ".plot.internal.watchdog", null, app, PlotBackgroundService.class);
        app.startService(watchdog);
        pump();
        // Run right after a fresh fix, the watchdog does not restart location updates.
        assertNull(stored().get("location_acquired"));

        // The last location was sixteen minutes ago.
        PlotComponentsProvider.get(app).getPreferences().setLastLocationTime(System.currentTimeMillis() - 16 * 60 * 1000);
        app.startService(watchdog);
        pump();
        assertEquals(Integer.valueOf(1), stored().get("location_acquired"));
    }

    @Test
    public void aTaskRemovedFromTheQueueDoesNotRun() {
        TaskQueue queue = PlotComponentsProvider.get(app).getTaskQueue();
        boolean[] ran = {false};
        // The lambda writes to an array element because a captured local variable cannot be
        // reassigned.
        Task task = () -> ran[0] = true;
        queue.post(task);
        queue.remove(task);
        pump();
        assertFalse(ran[0]);
    }

    @Test
    public void serverAnsweringDisabledKeepsEvents() throws JSONException {
        server.setRegions(new JSONArray().put(region("shop", LAT, false, 0)));
        locate(LAT, LON);
        // The server does not know this token, so nothing is uploaded, the location event stays
        // stored and no notification shows although a region lies on the fix.
        init("unknown-token", 0);

        assertEquals(0, server.getEvents().size());
        assertEquals(Integer.valueOf(1), stored().get("location_acquired"));
        assertEquals(Collections.emptyList(), shown());
    }

    @Test
    public void failingServerKeepsEvents() {
        // Stopping the server before init makes every upload fail, so the start-up events stay
        // stored.
        server.stop();
        locate(LAT, LON);
        init(TOKEN, 0);

        assertEquals(Integer.valueOf(1), stored().get("location_acquired"));
        assertEquals(Integer.valueOf(1), stored().get("phone_state"));
    }
}
