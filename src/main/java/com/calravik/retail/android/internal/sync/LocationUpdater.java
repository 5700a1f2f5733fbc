/*
 * Requests a location and, once the provider answers, runs a chain of steps. With a location it
 * feeds the motion tracker, logs an event, syncs and matches notifications. Without one it only
 * syncs old events. Both paths end in done, which stores the time, schedules the next request by
 * alarm and calls the caller's callback. The locationRequested flag is set when a request starts
 * and cleared only by scheduleNextLocation, so requests do not overlap unless forced.
 */
package com.calravik.retail.android.internal.sync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.model.LocationSample;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.IntentScheduler;
import com.calravik.retail.android.internal.service.LocationProvider2;
import com.calravik.retail.android.internal.service.LocationTracker;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.service.TokenProvider;
import com.calravik.retail.android.internal.util.Callback;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PackageNames;
import com.calravik.retail.android.internal.util.PlotLogger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Service class for finding current location
 */
public final class LocationUpdater implements LocationUpdater2 {
  private final LocationProvider2 locationProvider;
  private final EventStore eventLogger;
  private final TokenProvider tokenProvider;
  private final Clock clock;
  private final AlarmScheduler alarmScheduler;
  private final IntentScheduler pendingIntents;
  private final LocationTracker motionTracker;
  private final Preferences preferences;
  private final IntervalCalculator intervalCalculator;
  private final Synchronizer synchronizer;
  private final NotificationDisplayer notificationDisplayer;
  private final Context context;

  /**
   * True from the start of a request until scheduleNextLocation runs. If the chain never reaches
   * done, it stays true and only a forced call can request again.
   */
  private boolean locationRequested = false;

  public LocationUpdater(
      LocationProvider2 locationProvider,
      EventStore eventLogger,
      TokenProvider tokenProvider,
      Clock clock,
      AlarmScheduler alarmScheduler,
      IntentScheduler pendingIntents,
      LocationTracker motionTracker,
      Preferences preferences,
      IntervalCalculator intervalCalculator,
      Synchronizer synchronizer,
      NotificationDisplayer notificationDisplayer,
      Context context) {
    this.locationProvider = locationProvider;
    this.eventLogger = eventLogger;
    this.tokenProvider = tokenProvider;
    this.clock = clock;
    this.alarmScheduler = alarmScheduler;
    this.pendingIntents = pendingIntents;
    this.motionTracker = motionTracker;
    this.preferences = preferences;
    this.intervalCalculator = intervalCalculator;
    this.synchronizer = synchronizer;
    this.notificationDisplayer = notificationDisplayer;
    this.context = context;
  }

  private void scheduleNextLocation(double seconds) {
    // Rounds to the nearest whole second, for example 29.6 becomes 30, and the logged value
    // matches what is scheduled.
    long secondsInt = Math.round(seconds);
    PlotLogger.debug(context,
        "Next location will be requested in %d seconds.", secondsInt);

    String intentName = PackageNames.qualify(context, "plot.internal.location_request");
    Intent intent = new Intent(intentName, null, context, PlotBackgroundService.class);
    // Each call builds the same action and component with request code 0 and passes
    // FLAG_UPDATE_CURRENT.
    PendingIntent nextIntent = pendingIntents.createPendingIntent(0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
    this.alarmScheduler.scheduleAlarm(secondsInt, nextIntent);

    // Cleared only after the alarm is set, which lets the next non-forced startUpdates register a
    // listener again.
    this.locationRequested = false;
  }

  @Override
  public final void startUpdates(Callback callback) {
    this.startUpdates(callback, false);
  }

  @Override
  public final void startUpdates(final Callback callback, boolean force) {
    // force skips the guard, so a forced call can add a second listener while an earlier request
    // is still pending.
    if (!this.locationRequested || force) {
      this.locationRequested = true;

      this.locationProvider.addLocationListener(
          new LocationProvider2.LocationCallback() {
            @Override
            public void onLocation(final Option<Location> locationOpt) {

              // Shared by both branches and run only from a sync callback. So the last location
              // time, the next alarm and the caller's callback all wait until the synchronizer
              // reports completion.
              final Callback done = new Callback() {
                @Override
                public void invoke() {
                  Calendar now = clock.getCalendar();
                  preferences.setLastLocationTime(now.getTimeInMillis());
                  // The same locationOpt is passed on, so an empty result also reaches the
                  // calculator.
                  scheduleNextLocation(intervalCalculator.getIntervalSeconds(locationOpt));
                  callback.invoke();
                }
              };

              if (!locationOpt.isEmpty()) {
                Location location = locationOpt.get();
                PlotLogger.debug(context,
                    "Got location: %f,%f", location.getLatitude(), location.getLongitude());

                // The tracker gets the location before the sync starts, so it already holds it
                // when done later computes the interval.
                motionTracker.updateLocation(location);

                // Store an event for the new location.
                Map<String, String> properties = new HashMap<String, String>(1);
                // Built by string concatenation of the two doubles, for example "52.37,4.89".
                properties.put("location",
                    location.getLatitude() + "," + location.getLongitude());
                eventLogger
                    .storeEventWithProperties(tokenProvider.getToken(), "location_acquired",
                        clock.getDate(), properties);

                // Final so the sync callback below can pass the same sample to notification
                // matching.
                final LocationSample sample = new LocationSample(
                    location.getLatitude(), location.getLongitude(),
                    location.getAccuracy());

                Synchronizer.Callback locationSyncCallback = new Synchronizer.Callback() {
                  @Override
                  public void onComplete() {
                    // Matching runs only after the sync completes, and done follows it.
                    notificationDisplayer.showNotification(sample);

                    done.invoke();
                  }
                };

                // Whether anything is sent is up to the synchronizer; the chain goes on only when
                // it calls onComplete.
                synchronizer.syncIfDue(sample, locationSyncCallback);
              } else {
                PlotLogger.debug(context,
                    "Failed to obtain your current location. "
                        + "To make sure that it is possible to receive a location enable WIFI, "
                        + "enable location services and ensure an internet connection is "
                        + "available.");

                // This local shadows the outer callback only inside this block. done captured the
                // caller's callback earlier, so that is still the one invoked.
                Synchronizer.Callback callback = new Synchronizer.Callback() {
                  @Override
                  public void onComplete() {
                    done.invoke();
                  }
                };

                // Without a location no notification matching happens, only this sync.
                synchronizer.syncIfOldEvents(callback);
              }
            }
          }
      );
    }
  }
}
