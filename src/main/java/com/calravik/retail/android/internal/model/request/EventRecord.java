/*
 * Holds one event in the shape sent to the server: its type, its tag, its age in whole seconds and
 * its properties map, all kept as given.
 */
package com.calravik.retail.android.internal.model.request;

import java.util.Map;

/**
 * An event as it is uploaded: elapsed is its age in seconds.
 */
public final class EventRecord {
    private final String type;
    private final String tag;
    /**
     * An int of whole seconds, so it reaches at most about 68 years.
     */
    private final int elapsed;
    private final Map<String, String> properties;

    public EventRecord(String type, String tag, int elapsed, Map<String, String> properties) {
        this.type = type;
        this.tag = tag;
        this.elapsed = elapsed;
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public int getElapsed() {
        return elapsed;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
