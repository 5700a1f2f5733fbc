package com.briratra.tracker.internal;

import java.util.ArrayList;

/**
 * Callback through which cached events are handed back once they have been retrieved.
 */
public interface CachedEventRetrievedListener {
    /**
     * Called when cached events have been retrieved
     * @param cachedEvents list of cached events
     */
    void cachedEventsRetrieved(ArrayList<CachedEvent> cachedEvents);
}
