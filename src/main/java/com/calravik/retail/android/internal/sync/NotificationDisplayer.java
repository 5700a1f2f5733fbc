package com.calravik.retail.android.internal.sync;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.LocationSample;

import java.util.List;

/**
 * updateNotifications receives the lists to store and to remove in a single call.
 * scheduleNotification uses a PendingIntent supplied by the caller.
 */
public interface NotificationDisplayer {
    void showNotification(LocationSample location);

    void clearNotifications();

    void updateNotifications(List<FilterableNotification> toStore, List<FilterableNotification> toRemove);

    void scheduleNotification(FilterableNotification filterableNotification, PendingIntent pendingIntent);

}
