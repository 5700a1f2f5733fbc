/*
 * Runs the SDK's background work as a started Android service. onStartCommand matches each
 * incoming action (init, start, stop, watchdog, location request, clicked notification, show
 * notifications) to a handler, and most handlers post a Task onto the shared task queue from
 * PlotComponents. Handlers read the tracking-enabled flag from Preferences and then either start
 * location updates or wind the service down. The service stops itself through scheduleStopSelf,
 * which waits 500 ms and calls stopSelf only if the task queue is not busy then. Location-request
 * alarms are PendingIntents aimed back at this service and are matched by action and request code
 * 0.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.internal.util.PackageNames.qualify;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;

import com.calravik.retail.android.internal.service.IntentScheduler;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.sync.Synchronizer;
import com.calravik.retail.android.internal.sync.Task;
import com.calravik.retail.android.internal.util.Callback;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLogger;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class PlotBackgroundService extends Service {

    /**
     * Set in onCreate, which Android runs before onStartCommand and onDestroy, so every other
     * method can use it without a null check.
     */
    private PlotComponents sdk;
    private Context context = this;

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * One callback shared by the watchdog and the location updater; invoking it arms the delayed
     * self-stop.
     */
    private final Callback listener = new Callback() {
        @Override
        public void invoke() {
            scheduleStopSelf();
        }
    };
    /**
     * At most one stop task is pending at a time. The task clears both fields after it runs, and
     * each onStartCommand cancels it so that new work postpones the stop.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            if (sdk == null) {
                sdk = PlotComponentsProvider.get(context);
            }

            // The watchdog is started from the queue rather than directly, so it runs in order
            // with tasks posted later.
            sdk.getTaskQueue().post(new Task() {
                @Override
                public void run() {
                    sdk.getWatchdog().start();
                }
            });
        }
        catch (Exception e) {
            PlotLogger.error(context, "Unhandled exception in onCreate", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            sdk.getTaskQueue().post(new Task() {
                @Override
                public void run() {
                    // Comparing against SomeOption(TRUE) makes an unset preference count as
                    // disabled, so the location request is cancelled in that case too.
                    boolean isEnabled = sdk.getPreferences().getTrackingEnabled().equals(new SomeOption<Boolean>(Boolean.TRUE));
                    if (!isEnabled) {
                        cancelLocationRequest();
                    }
                }
            });
            super.onDestroy();
        }
        catch (Exception e) {
            PlotLogger.error(context, "Unhandled exception in onDestroy", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Cancelling here keeps a stop armed by an earlier command from ending the service
            // mid-command; handlers that finish their work arm it again.
            if (timerTask != null) {
                timerTask.cancel();
            }
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }

            // An init intent is handled alone and skips every branch in the else block.
            if (qualify(context, "plot.internal.init_service").equals(action)) {
                handleInitIntent(intent);
            }
            else {
                if (qualify(context, "plot.internal.start_service").equals(action)) {
                    enablePlugin();
                }
                else if (qualify(context, "plot.internal.stop_service").equals(action)) {
                    // The early return keeps a stop command from reaching the watchdog and
                    // applyState branches; disablePlugin arranges its own stop through
                    // stopTracking.
                    disablePlugin();
                    return START_STICKY;
                }

                // For example, a start_service intent first enables the plugin, then misses the
                // watchdog match and reaches applyState when no location alarm is pending.
                if (qualify(context, "plot.internal.watchdog").equals(action)) {
                    checkWatchdog();
                }
                // Only handle this intent if there is not already a location request pending
                else if (!hasLocationRequestAlarm() || qualify(context, "plot.internal.location_request").equals(action)) {
                    applyState();
                }

                if (qualify(context, "plot.internal.clicked_notification").equals(action)) {
                    handleClickedNotification(intent.getParcelableExtra("notification"), intent.getParcelableExtra("pendingIntent"));
                    scheduleStopSelf();
                }

                if ("com.calravik.retail.android.plot.ShowNotifications".equals(action)) {
                    // The class loader must be set before the lists are read, so the parcelables
                    // unmarshal as FilterableNotification before each is cast.
                    intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
                    List<FilterableNotification> filteredNotifications = new ArrayList<FilterableNotification>();
                    // If either extra is absent, the list is null and the loop throws; the catch
                    // below logs it and the service still returns START_STICKY.
                    for (Parcelable p : intent.<Parcelable>getParcelableArrayListExtra("filtered_notifications")) {
                        filteredNotifications.add((FilterableNotification) p);
                    }
                    List<FilterableNotification> allNotifications = new ArrayList<FilterableNotification>();
                    for (Parcelable p : intent.<Parcelable>getParcelableArrayListExtra("all_notifications")) {
                        allNotifications.add((FilterableNotification) p);
                    }

                    handleShowNotifications(filteredNotifications, allNotifications);
                    scheduleStopSelf();
                }
            }
        }
        catch (Exception e) {
            PlotLogger.error(context, "Unhandled exception in onStartCommand", e);
        }

        // Every path, including a caught exception, asks the system to recreate the service after
        // it is killed.
        return START_STICKY;
    }

    private void scheduleStopSelf() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // When the queue is busy, the service stays alive and the timer is still
                // discarded; only a later scheduleStopSelf call can stop it.
                if (!sdk.getTaskQueue().isBusy()) {
                    stopSelf();
                }
                timer.cancel();
                timer = null;
                timerTask = null;
            }
        };

        // The timer is reused while it exists and is created only after a run has cleared it.
        if (timer == null) {
            timer = new Timer();
        }

        // We assume that if the scheduler is idle in the next 500 millis, any
        // background work should be done.
        timer.schedule(timerTask, 500);
    }

    private void enablePlugin() {
        sdk.getTaskQueue().post(new Task() {
            @Override
            public void run() {
                // getOrElse(false) treats an unset flag as disabled, so "enable_service" is logged
                // only on a real transition, including the first enable.
                boolean enabled = sdk.getPreferences().getTrackingEnabled()
                                              .getOrElse(false);
                if (!enabled) {
                    Date now = sdk.getClock().getDate();
                    sdk.getEventLogger().storeEvent(sdk.getTokenProvider().getToken(), "enable_service", now);
                }

                PlotLogger.debug(context, "Enabling Plot plugin.");
                sdk.getPreferences().setTrackingEnabled(true);
            }
        });
    }

    private void disablePlugin() {
        // A location-request PendingIntent is requested with FLAG_CANCEL_CURRENT before disabling;
        // stopTracking cancels it after the sync.
        scheduleLocationRequest();
        sdk.getTaskQueue().post(new Task() {
            @Override
            public void run() {
                boolean enabled = sdk.getPreferences().getTrackingEnabled()
                                              .getOrElse(false);
                if (enabled) {
                    Date now = sdk.getClock().getDate();
                    sdk.getEventLogger().storeEvent(sdk.getTokenProvider().getToken(), "disable_service", now);
                }

                PlotLogger.debug(context, "Disabling Plot plugin.");
                sdk.getPreferences().setTrackingEnabled(false);
                // Tracking stops only once the forced sync reports completion, so queued data is
                // sent while the components are still running.
                sdk.getSynchronizer().forceSync(new Synchronizer.Callback() {
                    @Override
                    public void onComplete() {
                        stopTracking();
                    }
                });
            }
        });
    }

    private void stopTracking() {
        cancelLocationRequest();
        sdk.getTaskQueue().post(new Task() {
            @Override
            public void run() {
                sdk.getWatchdog().stop();
                scheduleStopSelf();
            }
        });
    }

    /**
     * With FLAG_NO_CREATE Android returns null when no matching PendingIntent exists, so this
     * checks for the alarm without creating one.
     */
    private boolean hasLocationRequestAlarm() {
        IntentScheduler s = sdk.getIntentScheduler();
        String action = qualify(context, "plot.internal.location_request");
        return s.createPendingIntent(0, new Intent(action, null, context, PlotBackgroundService.class), PendingIntent.FLAG_NO_CREATE) != null;
    }

    private void scheduleLocationRequest() {
        IntentScheduler s = sdk.getIntentScheduler();
        String action = qualify(context, "plot.internal.location_request");
        s.createPendingIntent(0, new Intent(action, null, context, PlotBackgroundService.class), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void cancelLocationRequest() {
        cancelAlarm(qualify(context, "plot.internal.location_request"));
    }

    private void cancelAlarm(String action) {
        IntentScheduler s = sdk.getIntentScheduler();
        // The matching PendingIntent is fetched with FLAG_UPDATE_CURRENT; the null check guards
        // the case where the scheduler returns none.
        PendingIntent pendingIntent = s.createPendingIntent(0, new Intent(action, null, context, PlotBackgroundService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
            s.cancelIntent(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private void checkWatchdog() {
        sdk.getTaskQueue().post(new Task() {
            @Override
            public void run() {
                boolean enabled = sdk.getPreferences().getTrackingEnabled()
                                              .getOrElse(false);
                // The watchdog is checked only while tracking is enabled; through listener it can
                // arm the self-stop.
                if (enabled) {
                    sdk.getWatchdog().check(listener);
                }
            }
        });
    }

    private void applyState() {
        sdk.getTaskQueue().post(new Task() {
            @Override
            public void run() {
                // State is reported on every apply, whether tracking is on or off.
                sdk.getStateReporter().report();
                boolean enabled = sdk.getPreferences().getTrackingEnabled()
                                              .getOrElse(false);

                // When enabled, the service stays up until the location updater invokes listener;
                // when disabled, it starts winding down at once.
                if (enabled) {
                    sdk.getLocationUpdater().startUpdates(listener);
                }
                else {
                    scheduleStopSelf();
                }
            }
        });
    }

    private void handleInitIntent(Intent intent) {
        sdk.getTaskQueue().post(new Task() {
            @Override
            public void run() {
                boolean applyStateNeeded = false;
                Preferences preferences = sdk.getPreferences();
                // enable_on_first_run applies only while the flag has never been stored, so an
                // explicit enable or disable is never overridden.
                if (preferences.getTrackingEnabled().isEmpty() 
                    && intent.getBooleanExtra("enable_on_first_run", false)) {
                    preferences.setTrackingEnabled(true);
                }

                if (intent.hasExtra("cooldown_period")) {
                    // The state is reapplied only when a stored cooldown is longer than the new
                    // value.
                    applyStateNeeded = !preferences.getCooldownPeriod().isEmpty() &&
                                       preferences.getCooldownPeriod().get() > intent.getIntExtra("cooldown_period", 0);
                    preferences.setCooldownPeriod(intent.getIntExtra("cooldown_period", 0));
                }

                if (intent.hasExtra("public_token")) {
                    Option<String> oldPublicToken = preferences.getPublicToken();
                    String newPublicToken = intent.getStringExtra("public_token");
                    // Example: stored "a" and new "b" triggers refreshSdkState; no stored token
                    // just requests applyState; an equal token changes nothing.
                    if (oldPublicToken.isEmpty() || !oldPublicToken.get().equals(newPublicToken)) {
                        final boolean tokenExistedBefore = !oldPublicToken.isEmpty();
                        if (tokenExistedBefore) { // If a token was already set, applyState() is called at the end in refreshSdkState.
                            refreshSdkState();
                            // This resets the cooldown's request as well, because refreshSdkState
                            // ends in applyState.
                            applyStateNeeded = false;
                        }
                        else {
                            applyStateNeeded = true;
                        }
                        preferences.setPublicToken(newPublicToken);
                    }
                }

                if (applyStateNeeded) {
                    applyState();
                }
            }
        });
    }

    private void refreshSdkState() {
        sdk.getTaskQueue().post(new Task() {
            @Override
            public void run() {
                // Posted as a separate task, so it runs after the current init task has stored the
                // new token; reset and notification clearing wait for the sync to complete.
                final Synchronizer synchronizer = sdk.getSynchronizer();
                synchronizer.forceSync(new Synchronizer.Callback() {
                    @Override
                    public void onComplete() {
                        synchronizer.reset();
                        sdk.getNotificationDisplayer().clearNotifications();
                        applyState();
                    }
                });
            }
        });
    }

    private void handleClickedNotification(final FilterableNotification notification, final PendingIntent pendingIntent) {
        (new Object[1])[0] = notification.getId();
        // Opening is queued so that it runs after any earlier queued display updates.
        sdk.getTaskQueue().post(new Task() {
            @Override
            public void run() {
                sdk.getNotificationDisplayer().openNotification(notification, pendingIntent);
            }
        });
    }

    private void handleShowNotifications(final List<FilterableNotification> filteredNotifications, final List<FilterableNotification> allNotifications) {
        sdk.getTaskQueue().post(new Task() {
            @Override
            public void run() {
                // The displayer gets both the filtered subset and the full list the filter saw.
                sdk.getNotificationDisplayer().updateNotifications(filteredNotifications, allNotifications);
            }
        });
    }
}
