/*
 * Obtains one location for a callback. It first tries the last known gps and network fixes and
 * reports the better one if it is recent and accurate enough. Otherwise it creates a listener that
 * subscribes to the network and passive providers and reports within a 20 second deadline. The
 * listener, its timer and the pending TimeoutTask share state: the task holds what to report at
 * the deadline, and a successful cancel of that task is what allows another path to report
 * instead. The callback receives either a location or an empty option.
 */
package com.calravik.retail.android.internal.platform.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.LocationProvider2;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLogger;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class LocationRequester implements LocationProvider2 {

    private final LocationManager locationManager;

    private final Clock clock;

    private final Context context;

    /**
     * The constructor starts listening and arms the deadline, so creating an instance is the whole
     * request and the instance does not need to be kept.
     */
    private class SingleLocationListener implements LocationListener {

        private final LocationProvider2.LocationCallback callback;
        private final Timer timer;
        private final Date timeoutDate;

        private Location bestLocation;
        private final LocationManager locationManager;

        /**
         * This is the task scheduled for timeoutDate. It is replaced by one that carries the best
         * fix so far. TimerTask.cancel returns true only while the task has neither run nor been
         * cancelled, and the listener uses that result to decide which path reports.
         */
        private TimerTask timeoutTask;

        private class TimeoutTask extends TimerTask {
            private final Option<Location> timeoutLocation;

            public TimeoutTask(Option<Location> option) {
                if (option == null) {
                    throw new NullPointerException();
                }
                this.timeoutLocation = option;
            }

            @Override
            public void run() {
                // Updates and the timer are stopped before the callback runs, so no further fixes
                // or timer runs follow. Exceptions from the callback are logged instead of being
                // thrown to the caller, which may be the Timer thread.
                try {
                    stopUpdates();
                    cancelTimer();
                    SingleLocationListener.this.callback.onLocation(this.timeoutLocation);
                } catch (Exception e) {
                    PlotLogger.error(LocationRequester.this.context, "Error in location callback", e);
                }
            }
        }

        public SingleLocationListener(LocationManager locationManager, LocationProvider2.LocationCallback locationCallback) {
            this.callback = locationCallback;
            this.locationManager = locationManager;
            // give up after 20 seconds
            Calendar calendar = LocationRequester.this.clock.getCalendar();
            calendar.add(Calendar.SECOND, 20);
            this.timeoutDate = calendar.getTime();
            this.timer = new Timer();
            // The first task carries an empty option, so if no fix arrives within 20 seconds the
            // callback gets an empty result.
            this.timeoutTask = new TimeoutTask(NoneOption.getInstance());
            this.timer.schedule(this.timeoutTask, this.timeoutDate);
            this.bestLocation = null;
            boolean listening = false;
            if (locationManager.isProviderEnabled("network")) {
                locationManager.requestLocationUpdates("network", 0L, 0.0f, this);
                listening = true;
            }
            if (locationManager.isProviderEnabled("passive")) {
                locationManager.requestLocationUpdates("passive", 0L, 0.0f, this);
                listening = true;
            }
            if (isEmulator()) {
                listening = true;
                // The emulator fix has a 200 m accuracy, which is above the 100 m limit. It
                // therefore becomes bestLocation, and it is reported at the deadline unless a fix
                // within 100 m arrives first.
                Location location = new Location("test");
                location.setAccuracy(200.0f);
                location.setTime(LocationRequester.this.clock.getCalendar().getTimeInMillis());
                location.setLatitude(52.200000762939453d);
                location.setLongitude(4.0999999046325684d);
                onLocationChanged(location);
            }
            // When nothing is listening, a successful cancel claims the report and the callback
            // gets an empty option at once. A failed cancel means the timeout already ran and
            // reported, so nothing more is sent.
            if (listening || !this.timeoutTask.cancel()) {
                return;
            }
            cancelTimer();
            locationCallback.onLocation(NoneOption.getInstance());
        }

        private static boolean isEmulator() {
            return "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT);
        }

        public final void stopUpdates() {
            this.locationManager.removeUpdates(this);
        }

        public final void cancelTimer() {
            this.timer.cancel();
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Calendar calendar = LocationRequester.this.clock.getCalendar();
                // Stale fixes are dropped. With the clock at 100000 ms the cutoff is 85000 ms, so
                // a fix stamped 84000 ms is ignored.
                calendar.add(Calendar.SECOND, -15);
                if (location.getTime() < calendar.getTimeInMillis()) {
                    return;
                }
                if (location.getAccuracy() <= 100.0f) {
                    // accurate enough: report right away
                    if (this.timeoutTask.cancel()) {
                        this.bestLocation = location;
                        stopUpdates();
                        new TimeoutTask(new SomeOption<>(location)).run();
                        return;
                    }
                    return;
                }
                // not accurate enough: remember the best one and report it on timeout
                if (this.bestLocation == null || this.bestLocation.getAccuracy() > location.getAccuracy()) {
                    // The replacement task is scheduled for the same timeoutDate, so a better fix
                    // never moves the deadline. For example, fixes of 300 m and then 150 m leave
                    // the 150 m fix queued, and a later 400 m fix is ignored.
                    if (this.timeoutTask.cancel()) {
                        if (this.bestLocation == null || this.bestLocation.getAccuracy() > location.getAccuracy()) {
                            this.bestLocation = location;
                        }
                        this.timeoutTask = new TimeoutTask(new SomeOption<>(this.bestLocation));
                        this.timer.schedule(this.timeoutTask, this.timeoutDate);
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    public LocationRequester(LocationManager locationManager, Clock clock, Context context) {
        this.locationManager = locationManager;
        this.clock = clock;
        this.context = context;
    }

    // Picks the more accurate of two locations, ignoring ones older than 15 seconds or less accurate than 100 meters.
    private Location selectBestLocation(Location gpsLocation, Location networkLocation) {
        // The cutoff is 15 seconds before now. Both inputs are checked against it and against the
        // 100 m accuracy limit, and either may be null.
        Calendar calendar = this.clock.getCalendar();
        calendar.add(Calendar.SECOND, -15);
        if (networkLocation != null && (networkLocation.getTime() < calendar.getTimeInMillis() || networkLocation.getAccuracy() > 100.0f)) {
            networkLocation = null;
        }
        if (gpsLocation != null && (gpsLocation.getTime() < calendar.getTimeInMillis() || gpsLocation.getAccuracy() > 100.0f)) {
            gpsLocation = null;
        }
        if (gpsLocation != null && networkLocation != null) {
            // A smaller accuracy value means a tighter radius. A gps fix of 30 m beats a network
            // fix of 50 m, and a tie goes to the network fix.
            networkLocation = gpsLocation.getAccuracy() < networkLocation.getAccuracy() ? gpsLocation : networkLocation;
        } else if (gpsLocation != null) {
            networkLocation = gpsLocation;
        }
        return networkLocation;
    }

    @Override
    public final void addLocationListener(LocationProvider2.LocationCallback locationCallback) {
        Location networkLocation;
        Location gpsLocation;
        Location bestLocation;
        // Only enabled providers are consulted here. The fallback listener subscribes to network
        // and passive updates, not to gps.
        List<String> providers = this.locationManager.getProviders(true);
        if (providers.contains("gps")) {
            gpsLocation = this.locationManager.getLastKnownLocation("gps");
        } else {
            gpsLocation = null;
        }
        if (providers.contains("network")) {
            networkLocation = this.locationManager.getLastKnownLocation("network");
        } else {
            networkLocation = null;
        }
        bestLocation = selectBestLocation(gpsLocation, networkLocation);
        // A usable cached fix is reported synchronously. Otherwise the listener reports later, or
        // at once with an empty option when no provider can be started.
        if (bestLocation != null) {
            locationCallback.onLocation(new SomeOption<>(bestLocation));
        } else {
            new SingleLocationListener(this.locationManager, locationCallback);
        }
    }

    @Override
    public final boolean isAvailable() {
        // Availability depends only on whether the network provider is enabled.
        return this.locationManager.isProviderEnabled("network");
    }
}
