/*
 * Reports the current time as a Date, a Calendar or milliseconds.
 */
package com.calravik.retail.android.internal.service;

import java.util.Calendar;
import java.util.Date;

public interface Clock {
    Date getDate();

    Calendar getCalendar();

    long getMillis();
}
