/*
 * Holds recorded events, each stored by tag, type and date and optionally with string properties,
 * then read back as a set and removed in batches or all at once.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.Event;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface EventStore {
    Set<Event> getEvents();

    void storeEvent(String tag, String eventType, Date date);

    void storeEventWithProperties(String tag, String eventType, Date date, Map<String, String> properties);

    void removeEvents(Collection<Event> events);

    void clearEvents();
}
