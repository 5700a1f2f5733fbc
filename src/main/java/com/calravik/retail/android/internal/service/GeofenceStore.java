/*
 * Keeps the saved region notifications and per-region state: which regions were entered or offered
 * and which are dwelling, with expired dwelling ids handed out by takeExpiredDwellingIds. Regions
 * can be removed by id or cleared together, with or without their state, and a location can be
 * queried for a distance.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;
import java.util.Set;

public interface GeofenceStore {
    /**
     * Returns an Option, so callers must handle the case where no distance is given.
     */
    Option<Double> getNearestEdgeDistance(Location location);

    Set<RegionNotification> getGeofences();

    void setOffered(String regionId, boolean offered);

    void saveGeofences(List<RegionNotification> geofences);

    void saveEnteredIds(Set<String> actualRegionIds);

    void clearGeofences(boolean clearRegionState);

    boolean hasRegion(String regionId);

    Set<String> getEnteredIds();

    void removeRegion(String regionId);

    void updateDwellingRegions(Set<RegionNotification> geofences);

    Set<String> takeExpiredDwellingIds();
}
