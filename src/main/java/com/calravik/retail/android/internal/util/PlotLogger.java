package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.util.Log;

import com.calravik.retail.android.PlotComponentsProvider;
import com.calravik.retail.android.internal.platform.impl.ServiceStateStore;

/**
 * Errors are always logged. Debug and warning lines only when PlotBackgroundService carries the
 * "debug" meta-data in the manifest; their messages are String.format patterns.
 */
public final class PlotLogger {
    private static final String TAG = "Plot";

    private PlotLogger() {
    }

    private static boolean isDebug(Context context) {
        return new ServiceStateStore(context, PlotComponentsProvider.PREFERENCES_NAME).isDebugEnabled();
    }

    public static void error(Context context, String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void debug(Context context, String format, Object... args) {
        if (isDebug(context)) {
            Log.d(TAG, String.format(format, args));
        }
    }

    public static void warn(Context context, String format, Object... args) {
        if (isDebug(context)) {
            Log.w(TAG, String.format(format, args));
        }
    }
}
