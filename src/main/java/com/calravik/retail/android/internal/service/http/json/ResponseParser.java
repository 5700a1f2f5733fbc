/*
 * Parses server replies in two steps: envelope checks that the body is a JSON object with an
 * "enabled" boolean, and then the fields are read. The one-argument parse ignores any payload and
 * returns a Criteria. The two-argument parse also hands the payload array to a ValueParser such as
 * REGION_LIST. Both parse methods report bad input as ResponseFormatException, wrapping
 * JSONException and ParseException.
 */
package com.calravik.retail.android.internal.service.http.json;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.TimeSpan;
import com.calravik.retail.android.internal.model.criteria.Criteria;
import com.calravik.retail.android.internal.model.criteria.ValueCriteria;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's reply envelope: {"enabled": bool, "message"?: text, "code"?: text,
 * "payload"?: value}. The message and code become the criteria's message and code.
 */
public final class ResponseParser {
    /**
     * Receives the "payload" array and may throw either exception; the two-argument parse wraps
     * both.
     */
    public interface ValueParser<T> {
        T parse(JSONArray payload) throws JSONException, ParseException;
    }

    /**
     * Reads the payload as a list of regions: {"id", "latitude", "longitude", "message",
     * "matchRange", "data"?, "triggerOnExit"?, "dwellingMinutes"?, "timespans"?: [{"start"?,
     * "end"?}]}, with dates as ISO 8601 UTC text.
     */
    public static final ValueParser<List<RegionNotification>> REGION_LIST = new ValueParser<List<RegionNotification>>() {
        @Override
        public List<RegionNotification> parse(JSONArray payload) throws JSONException, ParseException {
            List<RegionNotification> regions = new ArrayList<RegionNotification>(payload.length());
            for (int i = 0; i < payload.length(); i++) {
                JSONObject region = payload.getJSONObject(i);
                List<TimeSpan> timespans = new ArrayList<TimeSpan>();
                // A region without "timespans" gets an empty list, because the loop condition
                // skips a null array.
                JSONArray spans = region.optJSONArray("timespans");
                for (int j = 0; spans != null && j < spans.length(); j++) {
                    JSONObject span = spans.getJSONObject(j);
                    // Either bound may be missing or JSON null; date then yields an empty Option
                    // for it.
                    timespans.add(new TimeSpan(date(span, "start"), date(span, "end")));
                }
                // getString, getDouble and getInt throw JSONException when "id", "message",
                // "latitude", "longitude" or "matchRange" is missing. A missing "triggerOnExit"
                // reads as false and a missing "dwellingMinutes" as 0.
                regions.add(new RegionNotification(region.getString("id"),
                        new GeoPoint(region.getDouble("latitude"), region.getDouble("longitude")),
                        region.getString("message"), timespans, text(region, "data").getOrElse(null),
                        region.getInt("matchRange"), region.optBoolean("triggerOnExit"),
                        region.optInt("dwellingMinutes")));
            }
            return regions;
        }
    };

    private ResponseParser() {
    }

    public static Criteria parse(String body) throws ResponseFormatException {
        JSONObject json = envelope(body);
        // envelope has already checked that "enabled" is present, so optBoolean here only reads
        // it.
        return new Criteria(json.optBoolean("enabled"), text(json, "message"), text(json, "code"));
    }

    public static <T> ValueCriteria<T> parse(String body, ValueParser<T> payloadParser) throws ResponseFormatException {
        JSONObject json = envelope(body);
        try {
            // isNull is true both for a missing key and for JSON null, and either gives an empty
            // payload. A payload that is present but not an array makes getJSONArray throw, which
            // ends up as "Malformed payload".
            Option<T> payload = json.isNull("payload") ? NoneOption.<T>getInstance()
                    : new SomeOption<T>(payloadParser.parse(json.getJSONArray("payload")));
            return new ValueCriteria<T>(json.optBoolean("enabled"), payload, text(json, "message"), text(json, "code"));
        } catch (JSONException | ParseException e) {
            throw new ResponseFormatException("Malformed payload", e);
        }
    }

    private static JSONObject envelope(String body) throws ResponseFormatException {
        try {
            JSONObject json = new JSONObject(body);
            // Read only to check it: a missing or non-boolean "enabled" throws JSONException,
            // which rejects the whole body.
            json.getBoolean("enabled");
            return json;
        } catch (JSONException e) {
            // The whole body goes into the message so that a malformed reply can be seen in the
            // error.
            throw new ResponseFormatException("Not a response envelope: " + body, e);
        }
    }

    private static Option<String> text(JSONObject json, String name) {
        // optString also accepts non-string values and returns their text, so a "code" of 42
        // becomes the string "42".
        return json.isNull(name) ? NoneOption.<String>getInstance() : new SomeOption<String>(json.optString(name));
    }

    private static Option<Date> date(JSONObject json, String name) throws ParseException {
        if (json.isNull(name)) {
            return NoneOption.getInstance();
        }
        // A fresh format is made on each call because SimpleDateFormat is not thread-safe. The
        // quoted Z is literal text, so a time with fractional seconds or an offset such as +01:00
        // fails with ParseException.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SomeOption<Date>(format.parse(json.optString(name)));
    }
}
