/*
 * Holds one cached tracker event: its row ID, event type, date and a detail payload stored either
 * as a JSON string or as a map. Each constructor fills one payload field and sets the other to
 * null. createJSONFromEventDictIfNeeded turns a map payload into a JSON string and drops the map,
 * so after it runs getEventDict returns null and getEventJSON carries the detail.
 */
package com.briratra.tracker.internal;

import com.briratra.tracker.enums.EventType;

import java.util.Date;
import java.util.Map;

import org.json.simple.JSONValue;

public class CachedEvent {
    private int rowID;
    private EventType eventType;
    private Date date;
    private String eventJSON;
    Map eventDict;

    public CachedEvent(int rowID, EventType eventType, Date date, String eventJSON) {
        this.rowID = rowID;
        this.eventType = eventType;
        this.date = date;
        this.eventJSON = eventJSON;
        this.eventDict = null;
    }

    public CachedEvent(int rowID, EventType eventType, Date date, Map eventDict) {
        this.rowID = rowID;
        this.eventType = eventType;
        this.date = date;
        this.eventJSON = null;
        this.eventDict = eventDict;
    }

    @Override
    public String toString() {
        // Only one of eventDict and eventJSON is set at a time
        return "CachedEvent: " + date.toLocaleString() + "\nType: " + eventType.toString() + "\nDetail: " + (eventDict != null ? eventDict.toString() : eventJSON);
    }


    public Date getDate() {
        return date;
    }

    public String getEventJSON() {
        return eventJSON;
    }

    public EventType getEventType() {
        return eventType;
    }

    public int getRowID() {
        return rowID;
    }

    public Map getEventDict() {
        return eventDict;
    }

    /**
     * When eventDict is already null, nothing changes, so calling this more than once leaves the
     * first conversion in place.
     */
    public void createJSONFromEventDictIfNeeded() {
        if (this.eventDict != null) {
            this.eventJSON = JSONValue.toJSONString(this.eventDict);
            this.eventDict = null;
        }
    }
}
