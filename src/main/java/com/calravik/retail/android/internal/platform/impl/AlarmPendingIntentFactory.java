/*
 * Creates PendingIntents that start a service and cancels them through the system alarm service,
 * so an intent built here can later be removed from the alarm schedule with cancelIntent.
 */
package com.calravik.retail.android.internal.platform.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.service.IntentScheduler;

public final class AlarmPendingIntentFactory implements IntentScheduler {

    private final Context context;

    public AlarmPendingIntentFactory(Context context) {
        this.context = context;
    }

    @Override
    public final PendingIntent createPendingIntent(int requestCode, Intent intent, int flags) {
        // The request code and flags are passed straight to PendingIntent.getService, so the
        // intent must name a service component.
        return PendingIntent.getService(this.context, requestCode, intent, flags);
    }

    @Override
    public final void cancelIntent(PendingIntent pendingIntent) {
        ((AlarmManager) this.context.getSystemService("alarm")).cancel(pendingIntent);
    }
}
