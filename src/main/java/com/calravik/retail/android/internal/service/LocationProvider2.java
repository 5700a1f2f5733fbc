/*
 * Reports whether location is available and delivers fixes to registered callbacks, each fix as an
 * Option that may hold none.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.util.Option;

public interface LocationProvider2 {
    boolean isAvailable();

    void addLocationListener(LocationCallback listener);

    public interface LocationCallback {
        void onLocation(Option<Location> location);
    }
}
