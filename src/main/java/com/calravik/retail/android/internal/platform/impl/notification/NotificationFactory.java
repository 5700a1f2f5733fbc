/*
 * Wraps Android's Notification.Builder in a chained builder and keeps big-text content for a
 * style. A caller creates a NotificationBuilder, calls begin first, chains the setters and finally
 * calls build. Every setter writes straight to the platform builder, which exists only after
 * begin, so a setter called earlier throws a NullPointerException. BigTextStyle holds text until
 * buildStyle turns it into a Notification.Style for setStyle.
 */
package com.calravik.retail.android.internal.platform.impl.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Builds the SDK's notifications. From API 26 on they are posted in one channel named after the
 * app.
 */
public final class NotificationFactory {
    /**
     * Fixed id, so from API 26 on every notification built here lands in the same channel.
     */
    private static final String CHANNEL_ID = "plot_notifications";

    private NotificationFactory() {
    }

    public static final class NotificationBuilder {
        private final Context context;
        /**
         * Stays null until begin, and each begin replaces it, so one NotificationBuilder can make
         * several notifications one after another.
         */
        private Notification.Builder builder;

        public NotificationBuilder(Context context) {
            this.context = context;
        }

        /**
         * Must be called before any setter or build.
         */
        public NotificationBuilder begin() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel name is the app's label as the package manager resolves it, which is
                // what the user sees in the system notification settings.
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                // Runs on every begin. Creating a channel with an id that already exists does not
                // reset the settings the user chose for it.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                // Before API 26 there are no channels, so the builder is made from the context
                // alone.
                builder = new Notification.Builder(context);
            }
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public NotificationBuilder setTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public NotificationBuilder setText(String text) {
            builder.setContentText(text);
            return this;
        }

        public NotificationBuilder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public NotificationBuilder setIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public NotificationBuilder setTicker(String ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public NotificationBuilder setStyle(Notification.Style style) {
            builder.setStyle(style);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static final class BigTextStyle {
        private String bigText;

        public BigTextStyle setBigText(String bigText) {
            this.bigText = bigText;
            return this;
        }

        /**
         * If setBigText was never called, null is passed on as the big text.
         */
        public Notification.Style buildStyle() {
            return new Notification.BigTextStyle().bigText(bigText);
        }
    }
}
