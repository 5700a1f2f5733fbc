package com.calravik.retail.android.internal.sync;

import android.location.Location;

import com.calravik.retail.android.internal.util.Option;

public interface LocationSource {
    /**
     * Takes an Option, so an absent location can be passed in.
     */
    double getAccuracy(Option<Location> location);
}
