/*
 * Holds one instance of each SDK part, so callers fetch parts through getters instead of building
 * them. PlotComponentsProvider creates every part and passes them all to the package-private
 * constructor, so the set is fixed once built. Several returned objects also hold each other; for
 * example, the location updater holds the same synchronizer and notification displayer returned
 * here.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.IntentScheduler;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.service.TokenProvider;
import com.calravik.retail.android.internal.sync.TaskQueue;
import com.calravik.retail.android.internal.sync.LocationUpdater2;
import com.calravik.retail.android.internal.sync.NotificationDisplayer;
import com.calravik.retail.android.internal.sync.ServiceController;
import com.calravik.retail.android.internal.sync.StateReporter;
import com.calravik.retail.android.internal.sync.Synchronizer;
import com.calravik.retail.android.internal.sync.Watchdog;

/**
 * The SDK's parts as PlotComponentsProvider joined them.
 */
public final class PlotComponents {
    private final TaskQueue taskQueue;
    private final Watchdog watchdog;
    /**
     * The provider gives this same preferences object to the synchronizer, notification displayer,
     * location updater, watchdog and state reporter, so values written through one are read by the
     * others.
     */
    private final Preferences preferences;
    private final Clock clock;
    /**
     * Returned by getEventLogger; the provider passes the same event store to the synchronizer,
     * the notification displayer, the location updater and the state reporter.
     */
    private final EventStore eventLogger;
    private final TokenProvider tokenProvider;
    private final Synchronizer synchronizer;
    private final IntentScheduler intentScheduler;
    private final StateReporter stateReporter;
    /**
     * The same updater the watchdog was built with.
     */
    private final LocationUpdater2 locationUpdater;
    private final NotificationDisplayer notificationDisplayer;
    private final ServiceController serviceController;

    /**
     * Package-private, so only code in this package, PlotComponentsProvider among it, can build a
     * set; no argument is checked for null.
     */
    PlotComponents(TaskQueue taskQueue, Watchdog watchdog, Preferences preferences, Clock clock,
                   EventStore eventLogger, TokenProvider tokenProvider, Synchronizer synchronizer,
                   IntentScheduler intentScheduler, StateReporter stateReporter, LocationUpdater2 locationUpdater,
                   NotificationDisplayer notificationDisplayer, ServiceController serviceController) {
        this.taskQueue = taskQueue;
        this.watchdog = watchdog;
        this.preferences = preferences;
        this.clock = clock;
        this.eventLogger = eventLogger;
        this.tokenProvider = tokenProvider;
        this.synchronizer = synchronizer;
        this.intentScheduler = intentScheduler;
        this.stateReporter = stateReporter;
        this.locationUpdater = locationUpdater;
        this.notificationDisplayer = notificationDisplayer;
        this.serviceController = serviceController;
    }

    /** Runs PlotBackgroundService's work in order, once the database is open. */
    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public Watchdog getWatchdog() {
        return watchdog;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public Clock getClock() {
        return clock;
    }

    public EventStore getEventLogger() {
        return eventLogger;
    }

    /** Gives each event its tag. */
    public TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    public Synchronizer getSynchronizer() {
        return synchronizer;
    }

    public IntentScheduler getIntentScheduler() {
        return intentScheduler;
    }

    public StateReporter getStateReporter() {
        return stateReporter;
    }

    public LocationUpdater2 getLocationUpdater() {
        return locationUpdater;
    }

    public NotificationDisplayer getNotificationDisplayer() {
        return notificationDisplayer;
    }

    /**
     * Plot's static methods reach the service controller through this getter.
     */
    public ServiceController getServiceController() {
        return serviceController;
    }
}
