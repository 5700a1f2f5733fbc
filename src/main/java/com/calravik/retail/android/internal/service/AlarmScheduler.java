package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;

public interface AlarmScheduler {
    /**
     * triggerAtMillis is a point in time, while the repeating variant takes an interval.
     */
    void scheduleAlarm(long triggerAtMillis, PendingIntent pendingIntent);

    void cancelAlarm(PendingIntent pendingIntent);

    void scheduleRepeatingAlarm(long intervalMillis, PendingIntent pendingIntent);
}
