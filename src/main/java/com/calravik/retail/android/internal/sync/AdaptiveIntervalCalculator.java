package com.calravik.retail.android.internal.sync;

import android.location.Location;

import com.calravik.retail.android.internal.service.BatteryStatusSource;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.GeofenceStore;
import com.calravik.retail.android.internal.service.LocationTracker;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;

final public class AdaptiveIntervalCalculator implements IntervalCalculator {
  private final LocationTracker motionState;
  private final GeofenceStore geofenceStore;
  private final BatteryStatusSource batteryStatus;
  private final Preferences preferences;
  private final Clock clock;

  // The interval is bounded in the range [min, max].
  // The bounds are in seconds.
  private final int minIntervalSeconds = 30;
  private final int maxIntervalSeconds = 10 * 60;

  // The travel time estimate is only used for locations with an accuracy
  // at or below this threshold.
  private final double maxAccuracyMeters = 1500;

  // The travel time to the nearest region is divided by this factor.
  private final double speedFactor = 1.5;

  // The travel time estimate is only used for speeds below this threshold.
  // This is 50 km/h
  private final double fastSpeedThreshold = 50 * 1000 / 3600.0;

  public AdaptiveIntervalCalculator(
      LocationTracker motionState,
      GeofenceStore geofenceStore,
      BatteryStatusSource batteryStatus,
      Preferences preferences,
      Clock clock) {
    this.motionState = motionState;
    this.geofenceStore = geofenceStore;
    this.batteryStatus = batteryStatus;
    this.preferences = preferences;
    this.clock = clock;
  }

  /**
   * Get the seconds left of the app level cooldown that started at the stored time.
   *
   * @return the remaining seconds, or 0 when no cooldown is configured, no time is stored or the
   * stored time lies in the future.
   */
  private double getRemainingCooldownSeconds() {
    // The cooldown in seconds.
    int cooldownSeconds = this.preferences.getCooldownPeriod().getOrElse(0);

    if (cooldownSeconds <= 0) {
      return 0.0;
    } else {
      Option<Long> lastEventOpt = this.preferences.getLastNotificationTime();

      if (lastEventOpt.isEmpty()) {
        return 0.0;
      } else {
        Calendar now = this.clock.getCalendar();
        Calendar last = this.clock.getCalendar();

        last.setTimeInMillis(lastEventOpt.get());

        if (now.before(last)) {
          return 0.0;
        } else {
          last.add(Calendar.SECOND, cooldownSeconds);
          // The long difference is divided as an integer before widening, so fractions of a second
          // are dropped: 29,999 ms gives 29. The result is negative once the cooldown has ended,
          // and the clamp below then discards it.
          return (last.getTimeInMillis() - now.getTimeInMillis()) / 1000;
        }
      }
    }
  }

  private double estimateTravelTime(double distance, double speed) {
    // The travel time is shortened by speedFactor. Example: 1000 m at 5 m/s gives 1000 / 5 / 1.5 ≈
    // 133 s.
    return distance / speed / speedFactor;
  }

  @Override
  public final double getIntervalSeconds(Option<Location> locationOpt) {
    // The desired time interval until the next location request, in seconds.
    double interval = maxIntervalSeconds;
    String log = "";

    // Without a location or a distance, the interval stays at the 600 s maximum. The cooldown
    // still applies to it.
    if (!locationOpt.isEmpty()) {
      log += "Got location; ";

      Location location = locationOpt.get();
      Option<Double> distanceOpt = geofenceStore.getNearestEdgeDistance(location);

      if (!distanceOpt.isEmpty()) {
        log += "Got nearest location distance (" + distanceOpt.get().toString() + "); ";

        // When isStalled is true, no estimate is made and the maximum interval is kept.
        if (motionState.isStalled()) {
          log += "Stalled!";
        } else {
          if (motionState.hasSpeed()) {
            // The speed is floored at 0.5 m/s so the travel time never divides by zero or a tiny
            // value. At 300 m this gives 300 / 0.5 / 1.5 = 400 s.
            double estimatedSpeed = Math.max(motionState.getSpeed(), 0.5);

            log += "Speed " + estimatedSpeed + "; ";

            if (batteryStatus.isCharging()) {
              // When charging, use the minimum interval.
              interval = minIntervalSeconds;
            } else {
              // Only interpolate on slow speeds and good accuracy.
              if (estimatedSpeed < fastSpeedThreshold &&
                  location.getAccuracy() <= maxAccuracyMeters) {
                // Go with the travel time as approximation for the interval.
                interval = estimateTravelTime(distanceOpt.get(), estimatedSpeed);
              }
            }
          } else {
            log += "Not enough locations!";
            interval = minIntervalSeconds;
          }
        }
      }
    }

    // Order matters here. The cooldown can raise the interval first, then it is clamped to [30,
    // 600], so a remaining cooldown of 900 s still yields 600 s.
    interval = Math.max(getRemainingCooldownSeconds(), interval);
    interval = Math.max(minIntervalSeconds, interval);
    interval = Math.min(maxIntervalSeconds, interval);

    return interval;
  }
}
