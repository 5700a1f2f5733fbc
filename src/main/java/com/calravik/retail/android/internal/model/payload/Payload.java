package com.calravik.retail.android.internal.model.payload;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.request.EventRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Payload only holds references: the constructor copies nothing and checks nothing, so null fields
 * and caller-owned collections pass straight through the getters.
 */
public final class Payload {
  /**
   * Unmodifiable list of event types.
   */
  public static final List<String> supportedEvents;

  static {
    List<String> events = new ArrayList<String>(2);

    events.add("version2response");
    events.add("regionExit");

    // The backing list is not kept anywhere else, so the contents stay fixed at these two entries
    // and callers cannot add to them.
    supportedEvents = Collections.unmodifiableList(events);
  }

  private final String name;
  private final Collection<EventRecord> rules;
  private final GeoPoint settings;
  private final Collection<String> tags;

  public Payload(String name, Collection<EventRecord> rules,
      GeoPoint settings, Collection<String> tags) {
    this.name = name;
    this.rules = rules;
    this.settings = settings;
    this.tags = tags;
  }

  /** The name of the payload. */
  public final String getName() {
    return name;
  }

  /** The collection of rules. */
  public final Collection<EventRecord> getRules() {
    return rules;
  }

  /** The geo point. */
  public final GeoPoint getSettings() {
    return settings;
  }

  /**
   * The tags.
   */
  public final Collection<String> getTags() {
    return tags;
  }
}
