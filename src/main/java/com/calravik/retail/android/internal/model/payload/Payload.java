/*
 * Holds what one outgoing request carries: an installation key, the recorded events, a location
 * and the event types the client handles. It also offers a shared fixed list of event types that
 * callers can pass as the supported collection.
 */
package com.calravik.retail.android.internal.model.payload;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.request.EventRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Payload {
  /**
   * Unmodifiable list of event types.
   */
  public static final List<String> supportedEvents;

  static {
    // Capacity 2 fits the two entries added next.
    List<String> events = new ArrayList<String>(2);

    events.add("version2response");
    events.add("regionExit");

    // Only the unmodifiable view is published, so add or remove through supportedEvents throws
    // UnsupportedOperationException.
    supportedEvents = Collections.unmodifiableList(events);
  }

  private final String key;
  private final Collection<EventRecord> events;
  private final GeoPoint location;
  /**
   * Per-instance and separate from supportedEvents; the constructor does not default it to that
   * list.
   */
  private final Collection<String> supported;

  /**
   * The references are stored as passed with no copy, so later changes to the given collections
   * show through the getters.
   */
  public Payload(String key, Collection<EventRecord> events,
      GeoPoint location, Collection<String> supported) {
    this.key = key;
    this.events = events;
    this.location = location;
    this.supported = supported;
  }

  /** The installation key. */
  public final String getKey() {
    return key;
  }

  /** The events. */
  public final Collection<EventRecord> getEvents() {
    return events;
  }

  /** The location. */
  public final GeoPoint getLocation() {
    return location;
  }

  /**
   * The supported event types.
   */
  public final Collection<String> getSupported() {
    return supported;
  }
}
