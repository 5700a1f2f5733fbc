package com.calravik.retail.android.internal.model.request;

import java.util.List;

/**
 * The body of an upload without a location: the installation key and the events.
 */
public final class EventsRequest {
    private final String key;
    private final List<EventRecord> events;

    public EventsRequest(String key, List<EventRecord> events) {
        this.key = key;
        this.events = events;
    }

    public String getKey() {
        return key;
    }

    public List<EventRecord> getEvents() {
        return events;
    }
}
