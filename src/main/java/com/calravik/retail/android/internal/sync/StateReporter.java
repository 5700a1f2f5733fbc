package com.calravik.retail.android.internal.sync;

/**
 * Records device and location-services state as events when it has changed.
 */
public interface StateReporter {
    void report();
}
