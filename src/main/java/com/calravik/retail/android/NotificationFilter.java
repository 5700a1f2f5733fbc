package com.calravik.retail.android;

import java.util.List;

/**
 * Implemented by an app service (see NotificationFilterReceiver) that decides which of the
 * matched notifications are shown.
 */
public interface NotificationFilter {
    List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);
}
