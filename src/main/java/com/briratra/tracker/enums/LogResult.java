package com.briratra.tracker.enums;

/**
 * Outcome of one logging call; unlike TrackingType, these constants carry no numeric code.
 */
public enum LogResult {
    /**
     * Event logged successfully
     */
    Success,

    /**
     * The event could not be logged
     */
    Failure,

    /**
     * This instance has had logging disabled
     */
    LoggingDisabled,

    /**
     * This type of event is disabled by this instance (determined by trackingType)
     */
    TrackingTypeFirstOnly
}
