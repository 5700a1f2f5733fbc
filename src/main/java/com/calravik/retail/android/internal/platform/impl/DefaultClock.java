/*
 * Supplies wall-clock time as a Date and as a UTC Calendar, plus a separate millisecond counter
 * taken from time since boot.
 */
package com.calravik.retail.android.internal.platform.impl;

import android.os.SystemClock;

import com.calravik.retail.android.internal.service.Clock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DefaultClock implements Clock {
    @Override
    public final Date getDate() {
        return new Date();
    }

    @Override
    public final Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(getDate());
        return calendar;
    }

    @Override
    public final long getMillis() {
        // This counter includes deep sleep and matches the ELAPSED_REALTIME alarm timebase, but it
        // cannot be compared with getDate or getCalendar values.
        return SystemClock.elapsedRealtime();
    }
}
