/*
 * Holds one region's notification settings: centre, message, active time spans, app data, match
 * range, exit trigger and dwell time. All fields are set once in the constructor and kept as
 * passed, with no checks, so the time span list is the caller's list. Equality and hashing use
 * only the id, so sets and maps hold one entry per region id.
 */
package com.calravik.retail.android.internal.model;

import java.util.List;

/**
 * A region with the notification to show for it. Regions are equal when their ids are.
 */
public final class RegionNotification {
    private final String id;
    private final GeoPoint center;
    private final String message;
    private final List<TimeSpan> timespans;
    private final String data;
    private final int matchRange;
    private final boolean triggerOnExit;
    private final int dwellingMinutes;

    public RegionNotification(String id, GeoPoint center, String message, List<TimeSpan> timespans,
                              String data, int matchRange, boolean triggerOnExit, int dwellingMinutes) {
        this.id = id;
        this.center = center;
        this.message = message;
        this.timespans = timespans;
        this.data = data;
        this.matchRange = matchRange;
        this.triggerOnExit = triggerOnExit;
        this.dwellingMinutes = dwellingMinutes;
    }

    public String getId() {
        return id;
    }

    public GeoPoint getCenter() {
        return center;
    }

    public String getMessage() {
        return message;
    }

    public List<TimeSpan> getTimespans() {
        return timespans;
    }

    public String getData() {
        return data;
    }

    /** In metres. */
    public int getMatchRange() {
        return matchRange;
    }

    public boolean isTriggerOnExit() {
        return triggerOnExit;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RegionNotification && id.equals(((RegionNotification) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Region r1 at 52.5,13.4 with range 50 prints "Region r1 at 52.5,13.4 (50 m): " followed
        // by the message.
        return "Region " + id + " at " + center + " (" + matchRange + " m): " + message;
    }
}
