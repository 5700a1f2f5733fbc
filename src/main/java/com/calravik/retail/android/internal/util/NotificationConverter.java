package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.RegionNotification;

/**
 * Turns a region into the notification that is shown or handed to the app's filter, and tells
 * which entries of a filtered list hold nothing to send.
 */
public interface NotificationConverter {
    FilterableNotification toNotification(RegionNotification region);

    boolean isEmpty(FilterableNotification notification);
}
