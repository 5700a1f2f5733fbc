package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;
import java.util.Set;

/**
 * Stores geofences and region state, keyed by region id strings.
 */
public interface GeofenceStore {
    /**
     * Returns an Option, so callers must handle the case where no radius is given.
     */
    Option<Double> getRadius(Location location);

    Set<RegionNotification> getGeofences();

    void setRegionState(String regionId, boolean isNear);

    void saveGeofences(List<RegionNotification> geofences);

    void saveRegionIds(Set<String> actualRegionIds);

    void setMonitoring(boolean monitoring);

    boolean isRegionActive(String regionId);

    Set<String> getRegionIds();

    void removeRegion(String regionId);

    void replaceGeofences(Set<RegionNotification> geofences);

    Set<String> getPendingIds();
}
