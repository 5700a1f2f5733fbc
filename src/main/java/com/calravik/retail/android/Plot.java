package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.sync.ServiceController;

/**
 * The SDK's entry point. Every call hands an intent to PlotBackgroundService, which does the work
 * in the background.
 */
public final class Plot {
    private Plot() {
    }

    private static ServiceController controller(Context context) {
        return PlotComponentsProvider.get(context).getServiceController();
    }

    /**
     * Starts the SDK with the app's public token. On the first run tracking is enabled unless the
     * configuration says otherwise.
     */
    public static void init(Context context, PlotConfiguration configuration) {
        controller(context).startWithConfiguration(configuration);
    }

    /**
     * Starts the SDK with a (new) public token only.
     */
    public static void init(Context context, String publicToken) {
        controller(context).startWithToken(publicToken);
    }

    public static void enable(Context context) {
        controller(context).startService();
    }

    public static void disable(Context context) {
        controller(context).stopService();
    }

    public static boolean isEnabled(Context context) {
        return controller(context).isEnabled();
    }

    /**
     * At most one notification is shown within this many seconds.
     */
    public static void setCooldownPeriod(Context context, int seconds) {
        controller(context).setCooldownPeriod(seconds);
    }
}
