/*
 * Declares computing an interval in seconds from an optional Location.
 */
package com.calravik.retail.android.internal.sync;

import android.location.Location;

import com.calravik.retail.android.internal.util.Option;

public interface IntervalCalculator {
    double getIntervalSeconds(Option<Location> location);
}
