/*
 * Shows one FilterableNotification at a time, or clears shown notifications.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.FilterableNotification;

public interface NotificationHandler {
    void clearNotifications();

    void showNotification(FilterableNotification notification);
}
