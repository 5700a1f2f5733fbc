/*
 * Turns request objects into JSON text by mapping them recursively. Payload, EventsRequest,
 * EventRecord and GeoPoint become JSON objects, and collections become arrays whose items are
 * converted the same way. Any other value is returned as it is and left for JSONObject or
 * JSONArray to hold.
 */
package com.calravik.retail.android.internal.service.http.json;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.payload.Payload;
import com.calravik.retail.android.internal.model.request.EventRecord;
import com.calravik.retail.android.internal.model.request.EventsRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes request bodies as JSON. Request objects become JSON objects, collections arrays, and
 * strings, numbers and string maps stay as they are.
 */
public final class JsonSerializer {
    private JsonSerializer() {
    }

    public static String serialize(Object value) {
        // A plain String argument comes back unquoted: serialize("abc") returns abc, because
        // toJson hands the String back unchanged and its toString is itself.
        return toJson(value).toString();
    }

    private static Object toJson(Object value) {
        // Filled only in the four object branches. The collection branch and the fallback return
        // before it is used.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        if (value instanceof Payload) {
            Payload payload = (Payload) value;
            json.put("key", payload.getKey());
            json.put("events", toJson(payload.getEvents()));
            json.put("location", toJson(payload.getLocation()));
            json.put("supported", toJson(payload.getSupported()));
        } else if (value instanceof EventsRequest) {
            EventsRequest request = (EventsRequest) value;
            json.put("key", request.getKey());
            json.put("events", toJson(request.getEvents()));
        } else if (value instanceof EventRecord) {
            EventRecord record = (EventRecord) value;
            json.put("type", record.getType());
            json.put("tag", record.getTag());
            json.put("elapsed", record.getElapsed());
            // The properties map is stored as a map value and is not passed through toJson.
            json.put("properties", record.getProperties());
        } else if (value instanceof GeoPoint) {
            GeoPoint point = (GeoPoint) value;
            json.put("latitude", point.getLatitude());
            json.put("longitude", point.getLongitude());
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Recursion lets a list of EventRecord become an array of objects, and a nested
                // list become a nested array.
                array.put(toJson(item));
            }
            return array;
        } else {
            // Strings, numbers, maps and null end up here unchanged.
            return value;
        }
        return new JSONObject(json);
    }
}
