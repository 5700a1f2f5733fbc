package com.briratra.tracker.enums;

/**
 * This enumeration determines what level of events the client may log with
 * the tracking server
 */
public enum TrackingType {

    /**
     * All events will be logged
     */
    AllEvents(0),

    /**
     * Only first events will be logged
     */
    FirstEvent(1);

    /**
     * The code is kept apart from ordinal(), so reordering constants leaves getCode() unchanged.
     */
    private int code;

    TrackingType(int c) {
        code = c;
    }

    public int getCode() {
        return code;
    }
}
