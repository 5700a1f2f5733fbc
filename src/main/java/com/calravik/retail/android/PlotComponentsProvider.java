/*
 * Builds the SDK's parts once for each application context and hands out the cached set. get
 * compares the caller's application context with the one the cache was built for, and calls create
 * again when they differ. create wires the parts bottom-up, so each constructor receives parts
 * built on earlier lines. Several parts share one instance, such as the database provider, the
 * clock, the preferences and the token provider. The server's base URL comes from a Java system
 * property that is read at build time.
 */
package com.calravik.retail.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.internal.platform.impl.AlarmManagerScheduler;
import com.calravik.retail.android.internal.platform.impl.AlarmPendingIntentFactory;
import com.calravik.retail.android.internal.platform.impl.AppInfoProvider;
import com.calravik.retail.android.internal.platform.impl.BatteryChargingChecker;
import com.calravik.retail.android.internal.platform.impl.DefaultClock;
import com.calravik.retail.android.internal.platform.impl.InstallationIdProvider;
import com.calravik.retail.android.internal.platform.impl.LocationRequester;
import com.calravik.retail.android.internal.platform.impl.NotificationPublisher;
import com.calravik.retail.android.internal.platform.impl.ServiceStateStore;
import com.calravik.retail.android.internal.platform.impl.SharedPreferencesStore;
import com.calravik.retail.android.internal.platform.impl.UuidGeneratorImpl;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.EventSync;
import com.calravik.retail.android.internal.service.FlagStore;
import com.calravik.retail.android.internal.service.GeofenceStore;
import com.calravik.retail.android.internal.service.IntentScheduler;
import com.calravik.retail.android.internal.service.LocationProvider2;
import com.calravik.retail.android.internal.service.LocationTracker;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.service.TokenProvider;
import com.calravik.retail.android.internal.service.http.EventUploader;
import com.calravik.retail.android.internal.service.http.HttpClient2;
import com.calravik.retail.android.internal.store.DatabaseProvider;
import com.calravik.retail.android.internal.store.NotificationStore;
import com.calravik.retail.android.internal.store.OpenedNotificationStore;
import com.calravik.retail.android.internal.store.SqliteDatabaseProvider;
import com.calravik.retail.android.internal.store.SqliteEventStore;
import com.calravik.retail.android.internal.sync.AdaptiveIntervalCalculator;
import com.calravik.retail.android.internal.sync.AlarmWatchdog;
import com.calravik.retail.android.internal.sync.BackgroundServiceController;
import com.calravik.retail.android.internal.sync.DeviceStateReporter;
import com.calravik.retail.android.internal.sync.DatabaseTaskQueue;
import com.calravik.retail.android.internal.sync.LocationUpdater;
import com.calravik.retail.android.internal.sync.LocationUpdater2;
import com.calravik.retail.android.internal.sync.MotionTracker;
import com.calravik.retail.android.internal.sync.NotificationDisplayer;
import com.calravik.retail.android.internal.sync.NotificationMatcher;
import com.calravik.retail.android.internal.sync.SyncProcessor;
import com.calravik.retail.android.internal.sync.Synchronizer;
import com.calravik.retail.android.internal.util.RegionNotificationConverter;

/**
 * Builds the SDK's parts once per application, so their state outlives each service instance.
 */
public final class PlotComponentsProvider {
    /** The SDK's SharedPreferences file. */
    public static final String PREFERENCES_NAME = "plot";
    /** The Java system property that holds the server's base URL. */
    public static final String BASE_URL_PROPERTY = "plot.baseUrl";
    /**
     * Passed to the HTTP client and to the device state reporter.
     */
    static final String VERSION = "1.0";

    /**
     * Both fields change together, under the class lock in get.
     */
    private static PlotComponents components;
    private static Context application;

    private PlotComponentsProvider() {
    }

    /**
     * Synchronized, so two threads that ask at once cannot build two sets.
     */
    public static synchronized PlotComponents get(Context context) {
        Context app = context.getApplicationContext();
        // Compares by identity: for example, a test that supplies another application context gets
        // a fresh set, and the earlier set is no longer returned.
        if (components == null || application != app) {
            components = create(app);
            application = app;
        }
        return components;
    }

    private static PlotComponents create(Context context) {
        Clock clock = new DefaultClock();
        // One database provider backs the notification, event and opened-notification stores, as
        // well as the task queue.
        DatabaseProvider database = new SqliteDatabaseProvider(context);
        GeofenceStore geofences = new NotificationStore(clock, database);
        EventStore events = new SqliteEventStore(database);
        // The flag store and the preferences both get PREFERENCES_NAME, so they work on the same
        // file.
        FlagStore flags = new ServiceStateStore(context, PREFERENCES_NAME);
        Preferences preferences = new SharedPreferencesStore(context, PREFERENCES_NAME, flags);
        // One token provider is shared by the installation id provider, the notification matcher,
        // the location updater and the state reporter.
        TokenProvider tokens = new UuidGeneratorImpl();
        EventSync uploader = new EventUploader(new HttpClient2(VERSION, context.getPackageName()), clock,
                new InstallationIdProvider(tokens, preferences), System.getProperty(BASE_URL_PROPERTY));
        Synchronizer synchronizer = new SyncProcessor(geofences, events, uploader, clock, preferences, context);
        // The getSystemService results are cast to the manager types that the wrappers take.
        AlarmScheduler alarms = new AlarmManagerScheduler((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), clock);
        IntentScheduler intents = new AlarmPendingIntentFactory(context);
        LocationProvider2 locations = new LocationRequester(
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), clock, context);
        // The same motion tracker feeds both the location updater and the interval calculator.
        LocationTracker tracker = new MotionTracker();
        AppInfoProvider appInfo = new AppInfoProvider(context);
        // Built before the updater, which takes the displayer as an argument; the publisher
        // receives the same intent scheduler as the watchdog.
        NotificationDisplayer displayer = new NotificationMatcher(tokens, geofences, new OpenedNotificationStore(database),
                new NotificationPublisher(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), intents),
                clock, preferences, events, appInfo, new RegionNotificationConverter(), context);
        LocationUpdater2 updater = new LocationUpdater(locations, events, tokens, clock, alarms, intents, tracker, preferences,
                new AdaptiveIntervalCalculator(tracker, geofences, new BatteryChargingChecker(context), preferences, clock),
                synchronizer, displayer, context);
        // The watchdog gets the updater built above, and the controller gets the same flag store
        // that backs the tracking flag in Preferences.
        return new PlotComponents(new DatabaseTaskQueue(database, context),
                new AlarmWatchdog(clock, preferences, intents, alarms, updater, context), preferences, clock, events, tokens,
                synchronizer, intents, new DeviceStateReporter(events, locations, appInfo, preferences, tokens, clock, VERSION),
                updater, displayer, new BackgroundServiceController(flags, context));
    }
}
