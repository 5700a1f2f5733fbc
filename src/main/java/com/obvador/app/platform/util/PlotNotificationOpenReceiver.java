package com.obvador.app.platform.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.FilterableNotification;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.view.main.SplashActivity;

/**
 * Class used to handle a Plot Push intent. It's called whenever a Plot push notification is opened and takes the user to the SplashActivity.
 */
public class PlotNotificationOpenReceiver extends BroadcastReceiver {

    public static final String PLOT_PUSH_MESSAGE = "PLOT.PUSH.MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The intent is expected to carry the FilterableNotification under the "notification" key.
        FilterableNotification notification = intent.getParcelableExtra("notification");

        // Notifications without data are ignored: no analytics event and no screen.
        if (notification.getData() != null) {
            String visibleMessage = notification.getMessage();

            PoqTracker.getProvider().logAnalyticsEvent("Open Plot Push", "Message", visibleMessage);

            Intent newIntent = new Intent(context, SplashActivity.class);
            // Pass on the extras of the received intent
            newIntent.putExtras(intent.getExtras());

            newIntent.putExtra(PLOT_PUSH_MESSAGE, visibleMessage);
            // A receiver context is not an Activity, so NEW_TASK is required. REORDER_TO_FRONT
            // reuses a running SplashActivity instead of stacking a new one.
            newIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(newIntent);

        }
    }
}
