package com.calravik.retail.android.internal.sync;

import android.app.PendingIntent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.LocationSample;

import java.util.List;

/**
 * updateNotifications receives the filter's accepted notifications and all it was offered.
 * openNotification uses a PendingIntent supplied by the caller.
 */
public interface NotificationDisplayer {
    void showNotification(LocationSample location);

    void clearNotifications();

    void updateNotifications(List<FilterableNotification> accepted, List<FilterableNotification> offered);

    void openNotification(FilterableNotification filterableNotification, PendingIntent pendingIntent);

}
