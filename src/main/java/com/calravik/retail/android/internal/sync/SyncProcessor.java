/*
 * Uploads stored events in batches of up to 100 and loads region notifications, one sync at a
 * time. syncIfDue, syncIfOldEvents and forceSync decide whether to sync. A sync claims the
 * processing flag, keeps the event set and callback in fields, and sends a first batch that
 * favours notification_sent events. Results arrive through onSuccess or onUploaded, which remove
 * the sent events from EventStore and send the next batch until the set is empty. At that point,
 * or on onError or onFailure, the flag is released and the callback completes. Only the first
 * request of a syncIfDue sync carries the location.
 */
package com.calravik.retail.android.internal.sync;

import android.content.Context;

import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.EventSync;
import com.calravik.retail.android.internal.service.GeofenceStore;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SyncProcessor implements EventSync.SyncCallback, EventSync.UploadCallback, Synchronizer {
    private final GeofenceStore notificationDao;
    private final Preferences internalSettingsDao;
    private final EventStore eventDao;
    private final EventSync notificationUpdateDao;
    private final int eventMaxAgeSeconds;
    private Set<Event> pendingEvents;
    private Callback callback;
    private final Clock clock;
    /**
     * Written under processingLock; it is volatile so that the unlocked read in syncIfDue sees the
     * latest value.
     */
    private volatile boolean processing = false;
    private final Object processingLock = new Object();
    private final Context context;
    private final int batchSize;

    public SyncProcessor(GeofenceStore notificationDao,
                         EventStore eventDao,
                         EventSync notificationUpdateDao,
                         Clock clock,
                         Preferences internalSettingsDao,
                         Context context) {
        if (notificationDao == null) throw new IllegalArgumentException("notificationDao can not be null");
        this.notificationDao = notificationDao;

        if (eventDao == null) throw new IllegalArgumentException("eventDao can not be null");
        this.eventDao = eventDao;

        if (notificationUpdateDao == null) throw new IllegalArgumentException("notificationUpdateDao can not be null");
        this.notificationUpdateDao = notificationUpdateDao;

        if (internalSettingsDao == null) throw new IllegalArgumentException("internalSettingsDao can not be null");
        this.internalSettingsDao = internalSettingsDao;

        this.clock = clock;
        // One hour serves both as the minimum gap between syncIfDue syncs and as the event age
        // that makes syncIfOldEvents force a sync.
        this.eventMaxAgeSeconds = 3600;
        this.batchSize = 100;
        this.context = context;
    }

    /**
     * Clears the regions with their entered and dwelling state, drops all stored events, and
     * forgets the last sync, the reported device state and the last location time.
     */
    @Override
    public final void reset() {
        notificationDao.clearGeofences(true);
        eventDao.clearEvents();
        internalSettingsDao.clearLastSyncTime();
        internalSettingsDao.clearDeviceState();
        internalSettingsDao.clearLastLocationTime();
    }

    @Override
    public final void syncIfDue(GeoPoint location, Callback callback) {
        // While a sync is running this one is skipped, and the callback is told at once.
        if (processing) { callback.onComplete(); return; }

        // An absent last sync time reads as 0, so the first call is due, and Math.abs makes a
        // clock moved back by more than an hour count as due too. Example: a last sync at
        // 1,000,000 ms and now at 4,601,001 ms differ by 3,601,001, which is above 3,600,000, so
        // it syncs.
        boolean syncDue = Math.abs(clock.getCalendar().getTimeInMillis() - internalSettingsDao.getLastSyncTime().getOrElse(0L)) > eventMaxAgeSeconds * 1000;

        if (syncDue) {
            // Stamped before the sync starts, so a failed sync is not retried by syncIfDue for
            // another hour.
            internalSettingsDao.setLastSyncTime(clock.getCalendar().getTimeInMillis());
            startSync(location, callback);
        } else {
            callback.onComplete();
        }
    }

    @Override
    public final void syncIfOldEvents(Callback callback) {
        Set<Event> events = eventDao.getEvents();

        Calendar cal = clock.getCalendar();
        // cal becomes the cutoff one hour before now. A single event dated before it is enough to
        // force a sync, and an empty store completes at once.
        cal.add(Calendar.SECOND, eventMaxAgeSeconds * -1);

        boolean eventsAreOfOldDate = false;
        for (Event event : events) {
            Date eventDate = event.getDate();
            Calendar eventCal = Calendar.getInstance();
            eventCal.setTime(eventDate);

            if (eventCal.before(cal)) {
                eventsAreOfOldDate = true;
                break;
            }
        }

        if (eventsAreOfOldDate) {
            // forceSync throws when a sync is already running, unlike syncIfDue, which skips it
            // and completes.
            forceSync(callback);
        } else {
            callback.onComplete();
        }
    }

    private void stopProcessing() {
        synchronized (processingLock) {
            processing = false;
        }
    }

    @Override
    public final void onError(Exception error) {
        PlotLogger.error(context, "Failed to send events and load notifications", error);
        stopProcessing();
        // callback is the one stored by sendEvents for the running sync.
        callback.onComplete();
    }

    @Override
    public final void onUploaded(Set<Event> events) {
        eventDao.removeEvents(events);
        sendNextBatch();
    }

    private void sendNextBatch() {
        if (!pendingEvents.isEmpty()) {
            Set<Event> events = takeBatch(0);
            if (!events.isEmpty()) {
                Option<String> publicToken = internalSettingsDao.getPublicToken();
                // Later batches always use uploadEvents without a location, whichever method
                // started the sync.
                notificationUpdateDao.uploadEvents(events, this, publicToken);
            }
        } else {
            stopProcessing();
            callback.onComplete();
        }
    }

    @Override
    /**
     * Stores the received notifications only if the public token hasn't changed between sending and receiving.
     */
    public final void onSuccess(Set<Event> events, List<RegionNotification> notifications, Option<String> sentWithToken) {
        PlotLogger.debug(context, "Received %d notifications.", notifications.size());
        // Events are removed even when the notifications below are discarded for a changed public
        // token.
        eventDao.removeEvents(events);
        // Clearing happens before the token check, so it takes effect even when the received
        // notifications are not saved.
        notificationDao.clearGeofences(false);

        if (sentWithToken.equals(internalSettingsDao.getPublicToken())) {
            notificationDao.saveGeofences(notifications);

            for (RegionNotification notification : notifications) {
                PlotLogger.debug(context, "Loaded %s", notification);
            }
        }

        sendNextBatch();
    }

    @Override
    public final void onFailure(Exception error) {
        PlotLogger.error(context, "Failed to send events", error);
        stopProcessing();
        callback.onComplete();
    }

    /**
     * Returns true when a sync is already running and false after claiming the flag itself, so
     * callers throw on true; the check and the set happen under one lock.
     */
    private boolean tryStartProcessing() {
        synchronized (processingLock) {
            if (!processing) {
                processing = true;
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final void forceSync(Callback callback) {
        Set<Event> loadedEvents = eventDao.getEvents();

        if (tryStartProcessing()) { throw new RuntimeException("Already processing events"); }

        // A null location makes sendEvents call uploadEvents, so a forced sync loads no
        // notifications.
        sendEvents(loadedEvents, null, callback);
    }

    private void startSync(GeoPoint location, Callback callback) {
        Set<Event> loadedEvents = eventDao.getEvents();

        if (tryStartProcessing()) { throw new RuntimeException("Already processing events"); }

        sendEvents(loadedEvents, location, callback);
    }

    private void sendEvents(Set<Event> loadedEvents, GeoPoint location, Callback callback) {
        // The taking methods remove events from this set through its iterator, so it shrinks as
        // batches go out. These fields serve every callback of the current sync.
        pendingEvents = loadedEvents;
        this.callback = callback;

        Set<Event> batch = takeNotificationsBatch();
        Option<String> publicToken = internalSettingsDao.getPublicToken();

        // Even an empty first batch is sent, so a sync with no stored events still makes one
        // request.
        if (location == null) {
            notificationUpdateDao.uploadEvents(batch, this, publicToken);
        } else {
            notificationUpdateDao.uploadEventsAndLoad(batch, location, this, publicToken);
        }
    }

    /**
     * Example: 30 notification_sent events and 200 others give a first batch of those 30 plus 70
     * others, leaving 130 pending.
     */
    private Set<Event> takeNotificationsBatch() {
        Set<Event> batch = new HashSet<Event>(batchSize);

        int i = 0;
        Iterator<Event> it = pendingEvents.iterator();
        while (i < batchSize && it.hasNext()) {
            Event event = it.next();
            if ("notification_sent".equals(event.getType())) {
                batch.add(event);
                it.remove();
                i++;
            }
        }

        if (i < batchSize) {
            batch.addAll(takeBatch(i));
        }

        return batch;
    }

    private Set<Event> takeBatch(int size) {
        Set<Event> batch = new HashSet<Event>(batchSize);

        // Counting from size means this batch takes at most batchSize minus size events, filling
        // the space takeNotificationsBatch left.
        int i = size;
        Iterator<Event> it = pendingEvents.iterator();
        while (i < batchSize && it.hasNext()) {
            batch.add(it.next());
            it.remove();
            ++i;
        }

        return batch;
    }
}
