/*
 * Posts notifications for FilterableNotification objects, either building one from the message or
 * reusing the Notification the object supplies. In both cases the tap action becomes a
 * PendingIntent that starts PlotBackgroundService with the clicked-notification action. That
 * intent carries the FilterableNotification and, when one exists, the app's own PendingIntent as
 * extras. Each post uses a random id, so a new post does not normally replace an earlier one, and
 * clearNotifications removes them all together.
 */
package com.calravik.retail.android.internal.platform.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.service.IntentScheduler;
import com.calravik.retail.android.internal.service.NotificationHandler;
import com.calravik.retail.android.internal.platform.impl.notification.NotificationFactory;
import com.calravik.retail.android.internal.util.PackageNames;

import java.util.Random;

public class NotificationPublisher implements NotificationHandler {

    private final Context context;

    private final NotificationManager notificationManager;
    private final IntentScheduler intentScheduler;

    private final Random random = new Random();

    public NotificationPublisher(Context context, NotificationManager notificationManager, IntentScheduler intentScheduler) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.intentScheduler = intentScheduler;
    }

    // Wraps the click so that it is routed through PlotBackgroundService first.
    private PendingIntent createClickIntent(FilterableNotification filterableNotification, PendingIntent pendingIntent) {
        String action = PackageNames.qualify(this.context, "plot.internal.clicked_notification");
        Intent intent = new Intent(action);
        intent.setClass(this.context, PlotBackgroundService.class);
        intent.putExtra("notification", filterableNotification);
        if (pendingIntent != null) {
            intent.putExtra("pendingIntent", pendingIntent);
        }
        // A random request code keeps each wrapping PendingIntent separate, so one notification's
        // extras do not overwrite another's. Built notifications, which have no original intent,
        // use FLAG_ONE_SHOT, so their click intent can be sent only once.
        return this.intentScheduler.createPendingIntent(this.random.nextInt(Integer.MAX_VALUE), intent, pendingIntent != null ? 0 : PendingIntent.FLAG_ONE_SHOT);
    }

    private Notification attachClickIntent(FilterableNotification filterableNotification) {
        Notification notification = filterableNotification.getNotification();
        // Only notifications that already have a tap action are wrapped. The caller's Notification
        // object is changed in place, and one without a contentIntent is posted unchanged.
        if (notification.contentIntent != null) {
            notification.contentIntent = createClickIntent(filterableNotification, notification.contentIntent);
        }
        return notification;
    }

    private Notification buildNotification(FilterableNotification filterableNotification) {
        PendingIntent contentIntent = createClickIntent(filterableNotification, null);
        int icon = this.context.getApplicationInfo().icon;
        // An icon id of 0 means the app declares no icon, so a framework star drawable is used
        // instead.
        if (icon == 0) {
            icon = android.R.drawable.star_on;
        }
        // 7 is sound, vibrate and lights; 5 drops vibrate when the VIBRATE permission is not
        // granted.
        int defaults = this.context.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED ? 7 : 5;
        String message = filterableNotification.getMessage();
        // The app label is the title, and the message serves as the text, the ticker and the
        // expanded big-text body.
        return new NotificationFactory.NotificationBuilder(this.context).begin().setContentIntent(contentIntent).setTitle(this.context.getApplicationInfo().loadLabel(this.context.getPackageManager())).setText(message).setDefaults(defaults).setIcon(icon).setTicker(message).setStyle(new NotificationFactory.BigTextStyle().setBigText(message).buildStyle()).build();
    }

    @Override
    public final void clearNotifications() {
        this.notificationManager.cancelAll();
    }

    @Override
    public final void showNotification(FilterableNotification filterableNotification) {
        // A null Notification selects the built version. Otherwise the supplied one is posted
        // after its tap action is wrapped.
        this.notificationManager.notify(this.random.nextInt(), filterableNotification.getNotification() == null ? buildNotification(filterableNotification) : attachClickIntent(filterableNotification));
    }
}
