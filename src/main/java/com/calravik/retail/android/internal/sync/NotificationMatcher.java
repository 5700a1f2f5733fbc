/*
 * For each location sample, stored regions in range are sorted into plain, exit-triggered and
 * dwell-delayed groups. Exit-triggered regions that are no longer in range and delayed regions
 * whose ids the store returns as expired join the plain matches. Matches are then sent directly or
 * handed to a registered filter service. The filter's answer comes back through
 * updateNotifications. Sending records an event, removes the region and stamps the last
 * notification time, which drives the app-level cooldown checked before later sends.
 * openNotification records viewed events, limited by the throttle store, and then fires the given
 * PendingIntent or an in-app broadcast.
 */
package com.calravik.retail.android.internal.sync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationSample;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.service.AppInfoProvider;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.GeofenceStore;
import com.calravik.retail.android.internal.service.NotificationHandler;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.service.ThrottleStore;
import com.calravik.retail.android.internal.service.TokenProvider;
import com.calravik.retail.android.internal.util.GeoMath;
import com.calravik.retail.android.internal.util.NotificationConverter;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PackageNames;
import com.calravik.retail.android.internal.util.PlotLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Finds the regions matching a location, sends their notifications, records events and manages
 * the notification throttle.
 */
public final class NotificationMatcher implements NotificationDisplayer {
  /**
   * Used only for viewed events in openNotification and reset by clearNotifications.
   */
  private final ThrottleStore throttleStore;
  private final GeofenceStore regionStore;
  private final EventStore eventLogger;
  private final TokenProvider tokenProvider;
  private final Clock clock;
  /**
   * Supplies the cooldown period and last notification time; this class sets the time on each send
   * and clears it in clearNotifications.
   */
  private final Preferences cooldownStore;
  private final AppInfoProvider filterProvider;
  private final Context context;
  private final NotificationConverter notificationConverter;
  private final NotificationHandler notificationSink;

  /**
   * A region is skipped only when the accuracy is worse than both this and twice the region's
   * match range.
   */
  private final float maxAccuracyMeters = 200;

  public NotificationMatcher(TokenProvider tokenProvider, GeofenceStore regionStore,
                             ThrottleStore throttleStore, NotificationHandler notificationSink, Clock clock,
                             Preferences cooldownStore, EventStore eventLogger, AppInfoProvider filterProvider,
                             NotificationConverter notificationConverter, Context context) {

    this.regionStore = regionStore;
    this.throttleStore = throttleStore;
    this.eventLogger = eventLogger;
    this.tokenProvider = tokenProvider;
    this.clock = clock;
    this.context = context;
    this.notificationSink = notificationSink;
    this.cooldownStore = cooldownStore;
    this.filterProvider = filterProvider;
    this.notificationConverter = notificationConverter;
  }

  /**
   * Stores the ids of the given matches and returns the regions of the previously stored ids
   * that no longer match.
   */
  private List<RegionNotification> findNewMatches(Set<RegionNotification> validRegions,
                                                  Set<RegionNotification> matches) {
    // Copied, so removing ids below does not touch the set the store returned.
    Set<String> knownIds = new HashSet<String>(this.regionStore.getEnteredIds());
    Set<String> currentIds = new HashSet<String>();

    for (RegionNotification region : matches) {
      // Ids that still match are not returned.
      knownIds.remove(region.getId());
      currentIds.add(region.getId());
    }

    // Store the ids of the current matches.
    this.regionStore.saveEnteredIds(currentIds);

    // Collect the regions that were stored before but no longer match.
    List<RegionNotification> filteredImmediate = new ArrayList<RegionNotification>();

    // An id with no region in validRegions is dropped. For example, stored {A, B} with current
    // match {A} leaves {B}, saves {A}, and returns B if it triggers on exit.
    for (String id : knownIds) {
      for (RegionNotification region : validRegions) {
        if (region.getId().equals(id)) {
          // Only immediate matches should be handled for this.
          if (region.isTriggerOnExit()) {
            filteredImmediate.add(region);
          }
        }
      }
    }

    return filteredImmediate;
  }

  /**
   * Hands the delayed matches to the region store and returns those whose ids it reports as
   * pending.
   */
  private Set<RegionNotification> findInRangeRegions(Set<RegionNotification> delayedMatches) {
    // The store receives the current delayed set before it is asked for ids, so the ids reflect
    // this update.
    this.regionStore.updateDwellingRegions(delayedMatches);

    Set<String> pendingIds = this.regionStore.takeExpiredDwellingIds();

    Set<RegionNotification> rangedRegions = new HashSet<RegionNotification>();

    // Ids with no region in delayedMatches are ignored.
    for (String id : pendingIds) {
      for (RegionNotification region : delayedMatches) {
        if (region.getId().equals(id)) {
          rangedRegions.add(region);

          // Only the first region with that id is taken.
          break;
        }
      }
    }

    return rangedRegions;
  }

  /**
   * Steps run in order: store the event, show it, remove the region under the notification's id,
   * then stamp the time that isOnCooldown reads.
   */
  private void recordNotificationSent(FilterableNotification notification) {
    Map<String, String> propertyMap = new HashMap<String, String>(1);
    propertyMap.put("notification_id", notification.getId());

    this.eventLogger.storeEventWithProperties(this.tokenProvider.getToken(), "notification_sent",
        this.clock.getDate(), propertyMap);

    this.notifyListeners(notification);

    this.regionStore.removeRegion(notification.getId());
    this.cooldownStore.setLastNotificationTime(this.clock.getDate().getTime());
  }

  /**
   * Each region is converted and marked offered before the service starts; the list goes to the
   * filter class as the "notifications" extra.
   */
  private void startFilterService(Set<RegionNotification> regions, Class<?> filter) {
    Intent intent = new Intent(this.context, filter);
    intent.setAction("com.calravik.retail.android.plot.FilterNotifications");

    // Sized to the region count, one notification per region.
    ArrayList<FilterableNotification> notifications = new ArrayList<FilterableNotification>(regions.size());

    for (RegionNotification region : regions) {
      notifications.add(this.notificationConverter.toNotification(region));
      this.regionStore.setOffered(region.getId(), true);
    }

    intent.putParcelableArrayListExtra("notifications", notifications);
    this.context.startService(intent);
  }

  private boolean isOnCooldown(int cooldownSeconds) {
    // A zero or negative period means no cooldown.
    if (cooldownSeconds <= 0) {
      return false;
    } else {
      Option<Long> lastSentOpt = this.cooldownStore.getLastNotificationTime();

      if (lastSentOpt.isEmpty()) {
        return false;
      } else {
        // Calendar comparisons use absolute millis, so the UTC zone does not affect the before and
        // after checks.
        Calendar lastSent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lastSent.setTimeInMillis(lastSentOpt.get());

        Calendar now = this.clock.getCalendar();

        // A stored time in the future means no cooldown.
        if (lastSent.after(now)) {
          return false;
        } else {
          // The cooldown lasts the given number of seconds after the stored time.
          lastSent.add(Calendar.SECOND, cooldownSeconds);

          // With 60 seconds and a last send at 10:00:00, 10:00:30 is on cooldown because 10:01:00
          // is after it. At exactly 10:01:00 it is not, since after is strict.
          return lastSent.after(now);
        }
      }
    }
  }

  private boolean isWithinRange(RegionNotification region, LocationSample location) {
    // Accuracy 300 with range 100 is skipped (300 > 200 and 300 > 200). With range 200 the
    // distance is still computed, since 300 is not above 400.
    if (location.getAccuracy() > this.maxAccuracyMeters &&
        location.getAccuracy() > 2 * region.getMatchRange()) {
      PlotLogger.debug(this.context,
          "Not calculating distance to %s since location is " +
              "not accurate enough compared to the match range: %f (match range: %d)",
          region.getId(), location.getAccuracy(), region.getMatchRange());

      return false;
    } else {
      GeoPoint point = region.getCenter();

      double distance = GeoMath.distanceMeters(
          point.getLatitude(), point.getLongitude(),
          location.getLatitude(), location.getLongitude());

      int matchRange = region.getMatchRange();

      PlotLogger.debug(this.context,
          "Distance to %s: %d (match range: %d)", region.getId(),
          (int) distance, matchRange);

      // Inclusive: a point exactly at the match range counts as in range.
      return distance <= matchRange;
    }
  }

  private void notifyListeners(FilterableNotification notification) {
    this.notificationSink.showNotification(notification);
  }

  private void sendOpenBroadcast(FilterableNotification notification) {
    String action = PackageNames.qualify(this.context, "plot.OpenNotification");
    Intent intent = new Intent(action);
    // setPackage limits delivery to receivers in this app's own package.
    intent.setPackage(this.context.getPackageName());
    intent.putExtra("notification", notification);

    this.context.sendBroadcast(intent);
  }

  @Override
  public final void clearNotifications() {
    // Clearing the last time also ends any cooldown until the next send.
    this.throttleStore.reset();
    this.notificationSink.clearNotifications();
    this.cooldownStore.clearLastNotificationTime();
  }

  @Override
  public final void openNotification(
      FilterableNotification notification, PendingIntent onOpen) {
    // A null notification does nothing at all.
    if (notification != null) {
      // Record the viewed event unless the notification is throttled.
      if (!this.throttleStore.isThrottled(notification.getId(), this.clock.getDate())) {
        // Recorded before the event is stored, so the next isThrottled check for this id sees it.
        this.throttleStore.recordThrottle(notification.getId(), this.clock.getDate());

        Map<String, String> propertyMap = new HashMap<String, String>(1);
        propertyMap.put("notification_id", notification.getId());

        this.eventLogger.storeEventWithProperties(this.tokenProvider.getToken(),
            "notification_viewed", this.clock.getDate(), propertyMap);
      }

      // With no PendingIntent an in-app broadcast is sent instead; a failed send is logged, not
      // thrown.
      if (onOpen == null) {
        this.sendOpenBroadcast(notification);
      } else {
        try {
          onOpen.send();
        } catch (Exception e) {
          PlotLogger.error(this.context, "Failed to send PendingIntent.", e);
        }
      }
    }
  }

  @Override
  public final void showNotification(LocationSample location) {
    // An absent period counts as 0, meaning no cooldown.
    int cooldownSeconds =
        this.cooldownStore.getCooldownPeriod().getOrElse(0);

    PlotLogger.debug(this.context, "Checking for matches.");

    Set<RegionNotification> allRegions = this.regionStore.getGeofences();
    Set<RegionNotification> matches = new HashSet<RegionNotification>();
    Set<RegionNotification> immediateMatches = new HashSet<RegionNotification>();
    Set<RegionNotification> delayedMatches = new HashSet<RegionNotification>();

    // Sort the regions within range into immediate, delayed and other matches.
    for (RegionNotification region : allRegions) {
      // Exit-triggering wins over dwelling; dwelling applies only for more than 0 minutes; the
      // rest match right away.
      if (this.isWithinRange(region, location)) {
        if (region.isTriggerOnExit()) {
          immediateMatches.add(region);
        } else if (region.getDwellingMinutes() > 0) {
          delayedMatches.add(region);
        } else {
          matches.add(region);
        }
      }
    }

    // Adds exit-triggered regions that were stored as entered but are no longer in range.
    matches.addAll(this.findNewMatches(allRegions, immediateMatches));

    matches.addAll(this.findInRangeRegions(delayedMatches));

    boolean onCooldown = this.isOnCooldown(cooldownSeconds);

    // With no matches neither branch runs; with matches during a cooldown, nothing is sent or
    // offered.
    if (!matches.isEmpty() && onCooldown) {
      PlotLogger.debug(this.context,
          "Not showing showing notifications, because of app level cooldown.");
    } else if (!matches.isEmpty()) {
      // Whether a NotificationFilter service is registered decides between sending now and
      // filtering first.
      Option<Class<?>> filterOpt = this.filterProvider.findRegisteredServices(NotificationFilter.class);

      // Without a filter the notifications are sent directly, otherwise the filter service is started.
      if (filterOpt.isEmpty()) {
        // Only one notification is sent when an app level cooldown is configured.
        boolean sentFirstItem = false;

        for (RegionNotification notification : matches) {
          // With a positive cooldown and three matches, the first is sent and the method returns
          // at the second; with 0 all are sent. HashSet order decides which one goes first.
          if (cooldownSeconds > 0 && sentFirstItem) {
            PlotLogger.debug(this.context,
                "Not showing showing other notifications, because of "
                    + "app level cooldown.");

            return;
          } else {
            // Indicate the first item has been sent.
            sentFirstItem = true;
          }

          // This stamps the last notification time that later cooldown checks use.
          this.recordNotificationSent(this.notificationConverter.toNotification(notification));
        }
      } else {
        // Nothing is sent here; sending waits for the filter's answer through updateNotifications.
        this.startFilterService(matches, filterOpt.get());
      }
    }
  }

  @Override
  public final void updateNotifications(List<FilterableNotification> accepted,
                                        List<FilterableNotification> offered) {
    // An absent period counts as 0 here too.
    int cooldownSeconds =
        this.cooldownStore.getCooldownPeriod().getOrElse(0);

    // Send the notifications that have made it past the filter.
    for (FilterableNotification notification : accepted) {
      // The loop stops at the first empty notification, or once a cooldown is
      // active. Everything after that point is skipped.
      if (this.notificationConverter.isEmpty(notification)
          || this.isOnCooldown(cooldownSeconds)) {
        // The cooldown is checked on every pass, and each send stamps the last notification time
        // that the next check reads.
        break;
      }

      // An accepted notification whose region is gone from the store is skipped, and the loop
      // continues.
      if (this.regionStore.hasRegion(notification.getId())) {
        this.recordNotificationSent(notification);
      }
    }

    // When nothing was accepted and the cooldown is non-zero, including negative, no notification
    // is unmarked.
    if (accepted.isEmpty() && cooldownSeconds != 0) {
      // Nothing was accepted while a cooldown is configured, so the rejected ones are kept.
    } else {
      // With cooldown 0, offered {A, B} and accepted {A}, only B is unmarked; with a positive
      // cooldown both are.
      for (FilterableNotification offeredNotification : offered) {
        // A notification is unmarked when a positive cooldown is set or when it does not appear
        // in accepted, that is, when the filter rejected it.
        if (cooldownSeconds > 0
            || !accepted.contains(offeredNotification)) {
          // Empty notifications are never unmarked.
          if (!this.notificationConverter.isEmpty(offeredNotification)) {
            // The notification is no longer filtered.
            this.regionStore.setOffered(offeredNotification.getId(), false);
          }
        }
      }
    }
  }
}
