package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.RegionNotification;

public final class RegionNotificationConverter implements NotificationConverter {
    @Override
    public FilterableNotification toNotification(RegionNotification region) {
        return new FilterableNotification(region.getId(), region.getMessage(), region.getData());
    }

    /**
     * True for a null entry, which an app's filter may return: sending stops there and it is not
     * handed back to the store.
     */
    @Override
    public boolean isEmpty(FilterableNotification notification) {
        return notification == null;
    }
}
