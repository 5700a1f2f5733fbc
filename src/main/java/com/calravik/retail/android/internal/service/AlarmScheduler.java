package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;

public interface AlarmScheduler {
    /**
     * Both take seconds: the delay from now, and the interval between alarms.
     */
    void scheduleAlarm(long delaySeconds, PendingIntent pendingIntent);

    void cancelAlarm(PendingIntent pendingIntent);

    void scheduleRepeatingAlarm(long intervalSeconds, PendingIntent pendingIntent);
}
