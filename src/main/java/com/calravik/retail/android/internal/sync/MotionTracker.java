package com.calravik.retail.android.internal.sync;

import android.location.Location;

import com.calravik.retail.android.internal.service.LocationTracker;
import com.calravik.retail.android.internal.util.GeoMath;

/**
 * Estimates the device's speed from its last two fixes. getSpeed is that speed in m/s;
 * isStalled tells that the device stands still, i.e. the last move lies within the fixes' accuracy.
 */
public final class MotionTracker implements LocationTracker {
    private Location last;
    private int samples;
    private double speed;
    private boolean stalled;

    @Override
    public void updateLocation(Location location) {
        if (last != null) {
            double distance = GeoMath.distanceMeters(last.getLatitude(), last.getLongitude(),
                    location.getLatitude(), location.getLongitude());
            long millis = location.getTime() - last.getTime();
            if (millis > 0) {
                speed = distance * 1000 / millis;
            }
            stalled = distance <= Math.max(last.getAccuracy(), location.getAccuracy());
        }
        last = location;
        samples++;
    }

    /**
     * True once two fixes give a speed.
     */
    @Override
    public boolean hasSpeed() {
        return samples >= 2;
    }

    @Override
    public double getSpeed() {
        return speed;
    }

    @Override
    public boolean isStalled() {
        return stalled;
    }
}
