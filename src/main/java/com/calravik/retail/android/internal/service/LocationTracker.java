package com.calravik.retail.android.internal.service;

import android.location.Location;

/**
 * Receives location updates and reports whether there is a fix and how accurate it is.
 */
public interface LocationTracker {
    void updateLocation(Location location);

    boolean isMonitoring();

    double getAccuracy();

    boolean hasFix();
}
