/*
 * Holds one stored event's row id, tag, type, date and string properties, all fixed at
 * construction; the date and the map are kept as passed in.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

/**
 * A stored event. Events are equal when they are the same stored row.
 */
public final class Event {
    private final long id;
    private final String tag;
    private final String type;
    private final Date date;
    private final Map<String, String> properties;

    public Event(long id, String tag, String type, Date date, Map<String, String> properties) {
        this.id = id;
        this.tag = tag;
        this.type = type;
        this.date = date;
        this.properties = properties;
    }

    public long getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared; the other fields may differ.
        return o instanceof Event && ((Event) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its two halves: id 5 hashes to 5, and id
        // 4294967297 (2^32 + 1) hashes to 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Event " + id + " " + type + " at " + date + " " + properties;
    }
}
