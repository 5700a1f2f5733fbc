package com.calravik.retail.android.internal.service;

import android.location.Location;

/**
 * Receives location updates and reports whether the device stands still and how fast it moves.
 */
public interface LocationTracker {
    void updateLocation(Location location);

    boolean hasSpeed();

    double getSpeed();

    boolean isStalled();
}
