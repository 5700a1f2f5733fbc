/*
 * Uploads stored events to a server over HTTP and, in one variant, also loads region notifications
 * for a location. Each call turns the events into records carrying their age in seconds,
 * serializes a JSON body with the provider key, and hands a PUT request with Basic credentials to
 * the RequestSender. The sender's two handler callbacks are mapped onto the EventSync callbacks: a
 * success reply that parses as enabled means success, while a disabled reply, an error status or a
 * transport exception ends in the failure callback. Without a platform token no request is made
 * and success is reported at once.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.request.EventRecord;
import com.calravik.retail.android.internal.model.request.EventsRequest;
import com.calravik.retail.android.internal.model.payload.Payload;
import com.calravik.retail.android.internal.model.criteria.Criteria;
import com.calravik.retail.android.internal.model.criteria.ValueCriteria;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventSync;
import com.calravik.retail.android.internal.service.KeyProvider;
import com.calravik.retail.android.internal.service.http.HttpRequest.Credentials;
import com.calravik.retail.android.internal.service.http.HttpRequest.HttpMethod;
import com.calravik.retail.android.internal.service.http.json.JsonSerializer;
import com.calravik.retail.android.internal.service.http.json.ResponseFormatException;
import com.calravik.retail.android.internal.service.http.json.ResponseParser;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EventUploader implements EventSync {
    private final RequestSender sender;

    private final Clock clock;

    private final KeyProvider keyProvider;

    private final String baseUrl;

    /**
     * Always the empty map, so requests carry only the headers the sender sets itself plus
     * Authorization.
     */
    private final Map<String, String> headers;

    public EventUploader(RequestSender sender, Clock clock, KeyProvider keyProvider, String baseUrl) {
        this.sender = sender;
        this.clock = clock;
        this.keyProvider = keyProvider;
        this.baseUrl = baseUrl;
        this.headers = Collections.emptyMap();
    }

    /**
     * The platform token becomes the Basic-auth password with an empty username; with HttpClient2
     * as sender, a token abc turns into the header value Basic OmFiYw==.
     */
    private static Credentials credentials(String platformToken) {
        return new Credentials("", platformToken);
    }

    /**
     * Ages are measured against one clock reading taken before the loop, so all records in a
     * request share the same reference instant. An empty set gives an empty list, and the request
     * is still sent with it.
     */
    private List<EventRecord> toEventRecords(Set<Event> events) {
        List<EventRecord> eventRecords = new ArrayList<EventRecord>(events.size());

        long now = clock.getDate().getTime();

        for (Event event : events) {
            Date date = event.getDate();
            // Integer division truncates toward zero: an event 4,500 ms old gives 4, and an event
            // dated after the clock reading gives a negative age.
            final int elapsedTime = (int) ((now - date.getTime()) / 1000);

            eventRecords.add(new EventRecord(event.getType(), event.getTag(), elapsedTime, event
                    .getProperties()));
        }

        return eventRecords;
    }

    @Override
    public final void uploadEvents(final Set<Event> events, final UploadCallback callback,
            Option<String> platformToken) {
        // With no token nothing is sent: the callback receives the same set as uploaded,
        // synchronously on the calling thread.
        if (platformToken.isEmpty()) {
            callback.onUploaded(events);
            return;
        }

        try {
            // A malformed base URL raises URISyntaxException here, before any records are built,
            // and it is handed to onFailure below instead of being thrown.
            URI uri = new URI(baseUrl + "/storeEvents");
            List<EventRecord> eventRecords = toEventRecords(events);

            EventsRequest eventRequest = new EventsRequest(keyProvider.getKey(), eventRecords);
            String body = JsonSerializer.serialize(eventRequest);

            HttpRequest request = new HttpRequest(uri, HttpMethod.PUT,
                    new SomeOption<Credentials>(credentials(platformToken.get())), headers,
                    new SomeOption<String>(body));

            sender.send(request, new ResponseHandler() {
                // Success path of the sender: the body is parsed as Criteria and a disabled result
                // becomes a RequestException from its message and code. That throw, like any parse
                // error, lands in the catch and reaches onFailure, so onUploaded runs only for an
                // enabled reply.
                @Override
                public void onResponse(HttpResponse2 response) {
                    try {
                        final Criteria criteria = ResponseParser.parse(response.getBody());
                        if (!criteria.getEnabled()) {
                            throw new RequestException(criteria.getMessage(), criteria
                                    .getCode());
                        } else {
                            callback.onUploaded(events);
                        }
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }

                // Failure path: when a response is present its body is parsed for the server's
                // message and code, and the result is always onFailure, carrying either the
                // RequestException or the parse exception.
                @Override
                public void onResult(Option<HttpResponse2> response, Option<Exception> error) {
                    try {
                        if (!response.isEmpty()) {
                            final Criteria criteria = ResponseParser.parse(response.get().getBody());
                            throw new RequestException(criteria.getMessage(), criteria.getCode());
                        } else {
                            // Without a response the sender's own exception is rethrown so
                            // onFailure receives it unchanged; HttpClient2 fills exactly one of
                            // the two Options on failure.
                            throw error.get();
                        }
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }
            });
        } catch (URISyntaxException e) {
            callback.onFailure(e);
        }
    }

    @Override
    public final void uploadEventsAndLoad(final Set<Event> events, GeoPoint geoPoint,
            final SyncCallback callback, final Option<String> platformToken) {
        // Same shortcut as uploadEvents: success with the events, an empty region list and the
        // empty token, and no request.
        if (platformToken.isEmpty()) {
            callback.onSuccess(events, new ArrayList<RegionNotification>(), platformToken);
            return;
        }

        try {
            URI uri = new URI(baseUrl + "/storeEventsAndLoadNotifications");
            List<EventRecord> eventRecords = toEventRecords(events);

            // Unlike the plain upload, the body also holds the given location and
            // Payload.supportedEvents.
            Payload payload = new Payload(keyProvider.getKey(), eventRecords, geoPoint,
                    Payload.supportedEvents);
            String body = JsonSerializer.serialize(payload);

            HttpRequest request = new HttpRequest(uri, HttpMethod.PUT,
                    new SomeOption<Credentials>(credentials(platformToken.get())), headers,
                    new SomeOption<String>(body));

            sender.send(request, new ResponseHandler() {
                // The body is parsed with the region-list reader; an enabled reply passes its
                // payload list to onSuccess along with the original events and token, and a
                // disabled one becomes a RequestException routed to onError.
                @Override
                public void onResponse(HttpResponse2 response) {
                    try {
                        ValueCriteria<List<RegionNotification>> criteria = ResponseParser.parse(
                                response.getBody(), ResponseParser.REGION_LIST);

                        if (!criteria.getEnabled()) {
                            throw new RequestException(criteria.getMessage(), criteria.getCode());
                        } else {
                            callback.onSuccess(events, criteria.getPayload().get(), platformToken);
                        }
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                }

                // Error handling differs from uploadEvents: when the error body fails to parse as
                // criteria, the raw body and the HTTP status form the exception, so a 502 with
                // body Bad Gateway reports Bad Gateway<502> instead of a format error.
                @Override
                public void onResult(Option<HttpResponse2> response, Option<Exception> error) {
                    try {
                        // No response means a transport failure, whose exception goes to onError
                        // as it is.
                        if (response.isEmpty()) {
                            throw error.get();
                        } else {
                            String body = response.get().getBody();
                            try {
                                Criteria criteria = ResponseParser.parse(body);
                                throw new RequestException(criteria.getMessage(), criteria.getCode());
                            } catch (ResponseFormatException e) {
                                throw new RequestException(new SomeOption<String>(body), new SomeOption<String>(
                                        Integer.toString(response.get().getStatusCode())));
                            }
                        }
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                }
            });
        } catch (URISyntaxException e) {
            callback.onError(e);
        }
    }
}
