package com.calravik.retail.android.internal.platform.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.Clock;

public final class AlarmManagerScheduler implements AlarmScheduler {

    private final AlarmManager alarmManager;

    private final Clock clock;

    public AlarmManagerScheduler(AlarmManager alarmManager, Clock clock) {
        this.alarmManager = alarmManager;
        this.clock = clock;
    }

    // Delays are in seconds
    @Override
    public final void scheduleAlarm(long delaySeconds, PendingIntent pendingIntent) {
        // For example, delaySeconds = 30 fires 30000 ms after the current elapsed time.
        this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.clock.getMillis() + (1000 * delaySeconds), pendingIntent);
    }

    @Override
    public final void cancelAlarm(PendingIntent pendingIntent) {
        this.alarmManager.cancel(pendingIntent);
    }

    @Override
    public final void scheduleRepeatingAlarm(long intervalSeconds, PendingIntent pendingIntent) {
        // The first trigger is one interval from now, then every intervalSeconds. Being inexact, runs
        // may shift so the system can batch them.
        this.alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.clock.getMillis() + (intervalSeconds * 1000), 1000 * intervalSeconds, pendingIntent);
    }
}
