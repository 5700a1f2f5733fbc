/*
 * Keeps location tracking alive by scheduling a repeating alarm that sends a watchdog action to
 * PlotBackgroundService, and by restarting location updates when the last stored location is too
 * old. start and stop manage the alarm through one PendingIntent, which every call builds with the
 * same action, component and request code. check is meant for each wake-up: it reads the tracking
 * flag and the last location time from Preferences, and it passes the callback to LocationUpdater2
 * when a restart is needed.
 */
package com.calravik.retail.android.internal.sync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.IntentScheduler;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.util.Callback;
import com.calravik.retail.android.internal.util.PackageNames;
import com.calravik.retail.android.internal.util.PlotLogger;

import java.util.Calendar;

public final class AlarmWatchdog implements Watchdog {
    private final IntentScheduler intentScheduler;
    private final AlarmScheduler alarmScheduler;
	private final Context context;
    private final Clock clock;
    private final Preferences settingsDao;
    private final LocationUpdater2 locationUpdater;
	/** Interval at which to run watchdog in seconds. */
    private final int watchdogRequestIntervalSeconds;
    /** Interval after which watchdog starts location updates in seconds. */
    private final int watchdogIntervalSeconds;

    public AlarmWatchdog(Clock clock,
                         Preferences settingsDao,
                         IntentScheduler intentScheduler,
                         AlarmScheduler alarmScheduler,
                         LocationUpdater2 locationUpdater,
                         Context context) {
        this.clock = clock;
        this.settingsDao = settingsDao;
        this.intentScheduler = intentScheduler;
        this.alarmScheduler = alarmScheduler;
        this.locationUpdater = locationUpdater;
        this.context = context;

        this.watchdogIntervalSeconds = 900; // 15 minutes
        // The alarm period equals the staleness limit that check applies; both are 900 seconds.
        this.watchdogRequestIntervalSeconds = this.watchdogIntervalSeconds;
    }

    private PendingIntent createWatchdogIntent(boolean noCreate) {
        // FLAG_NO_CREATE makes the lookup return null instead of creating a PendingIntent when
        // none matches, and isWatchdogScheduled relies on that.
        int flags = noCreate ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_UPDATE_CURRENT;

        String wakeIntentName = PackageNames.qualify(this.context, "plot.internal.watchdog");
        Intent wakeIntent = new Intent(wakeIntentName, null, this.context, PlotBackgroundService.class);

        return this.intentScheduler.createPendingIntent(42, wakeIntent, flags);
    }

    private boolean isWatchdogScheduled() {
        return createWatchdogIntent(true) != null;
    }

    @Override
    public final void start() {
        // Scheduling only when no matching PendingIntent exists keeps repeated start calls from
        // rescheduling an alarm that is already set.
        if (!isWatchdogScheduled()) {
            PendingIntent watchdogIntent = createWatchdogIntent(false);
            this.alarmScheduler.scheduleRepeatingAlarm(this.watchdogRequestIntervalSeconds, watchdogIntent);
        }
    }

    @Override
    public final void check(Callback callback) {
        Boolean trackingEnabled = this.settingsDao.getTrackingEnabled().getOrElse(false);
        // An absent setting defaults to false, so updates are restarted only when tracking is
        // stored as enabled.
        boolean trackingDisabled = Boolean.FALSE.equals(trackingEnabled);

        if (!trackingDisabled) {
            Calendar calendar1 = this.clock.getCalendar();
            long nowMillis = calendar1.getTimeInMillis();

            calendar1.add(Calendar.SECOND, -1 * this.watchdogIntervalSeconds);
            long lastUpdatedTime = this.settingsDao.getLastLocationTime().getOrElse(0L);

            // An absent last location time reads as 0, so it always counts as stale. Example: with
            // the last fix 1,000 seconds before now, it is older than the 900-second limit, so
            // updates restart with reset true and the log shows 1000.
            if (lastUpdatedTime < calendar1.getTimeInMillis()) {
                int delta = Math.round((nowMillis - lastUpdatedTime) / 1000);
                PlotLogger.warn(this.context, "Watchdog restarted location updates since last update was %d seconds ago.", delta);
                this.locationUpdater.startUpdates(callback, true);
            }
        }
    }

    @Override
    public final void stop() {
        // Built with the creating flag rather than the NO_CREATE lookup. Once this PendingIntent
        // is cancelled, a later isWatchdogScheduled finds none, so start schedules the alarm
        // again.
        PendingIntent watchdogIntent = createWatchdogIntent(false);
        watchdogIntent.cancel();
        this.alarmScheduler.cancelAlarm(watchdogIntent);
    }
}
