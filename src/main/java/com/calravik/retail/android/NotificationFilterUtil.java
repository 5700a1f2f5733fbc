/*
 * Lets an app's filter service recognise a filter request, read its notifications and return the
 * chosen ones. A Batch wraps the incoming intent, and getNotifications unparcels its list.
 * sendNotifications either files the result under the intent's test id, or starts
 * PlotBackgroundService with both the filtered list and the original full list.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the notifications the SDK hands to an app's filter service, and hands the filtered ones
 * back to PlotBackgroundService.
 */
public final class NotificationFilterUtil {
    private NotificationFilterUtil() {
    }

    public static boolean isNotificationFilterIntent(Intent intent) {
        // A null intent is not treated as a filter request.
        return intent != null && "com.calravik.retail.android.plot.FilterNotifications".equals(intent.getAction());
    }

    public static Batch getBatch(Intent intent, Context context) {
        return new Batch(intent, context);
    }

    public static final class Batch {
        private final Intent intent;
        private final Context context;

        private Batch(Intent intent, Context context) {
            this.intent = intent;
            this.context = context;
        }

        public List<FilterableNotification> getNotifications() {
            // Without this class loader, the extras could not rebuild FilterableNotification
            // objects.
            intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
            // Returns null when the intent has no such extra.
            return intent.getParcelableArrayListExtra("notifications");
        }

        /**
         * A test batch (NotificationFilterReceiver.createTestFilterIntent) keeps the result for
         * getTestedNotificationsForIntent; otherwise PlotBackgroundService shows it.
         */
        public void sendNotifications(List<FilterableNotification> filtered) {
            if (intent.hasExtra("testId")) {
                NotificationFilterReceiver.putTestedNotifications(intent.getStringExtra("testId"), filtered);
                return;
            }
            Intent show = new Intent("com.calravik.retail.android.plot.ShowNotifications");
            show.setClass(context, PlotBackgroundService.class);
            // Copies into an ArrayList because the extra setter takes only that type.
            show.putParcelableArrayListExtra("filtered_notifications", new ArrayList<FilterableNotification>(filtered));
            // The full list is read again from the incoming intent.
            show.putParcelableArrayListExtra("all_notifications", new ArrayList<FilterableNotification>(getNotifications()));
            context.startService(show);
        }
    }
}
