package com.briratra.tracker.enums;

/**
 * Why tracking is stopped; PauseReasonNotPaused is the value while it runs.
 */
public enum PauseReason {
    /**
     * Nothing has forced the tracker to be non-operational at this time
     */
    PauseReasonNotPaused,

    /**
     * The server has requested that we pause tracking
     */
    PauseReasonServer,

    /**
     * User has paused event logging
     */
    PauseReasonUser
}
