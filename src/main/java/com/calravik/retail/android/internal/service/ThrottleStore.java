/*
 * Keeps per-region throttle-until dates and checks a region against a given time.
 */
package com.calravik.retail.android.internal.service;

import java.util.Date;

public interface ThrottleStore {
    void reset();

    void recordThrottle(String regionId, Date throttledUntil);

    boolean isThrottled(String regionId, Date now);
}
