/*
 * Creates PendingIntents from a request code, an intent and flags, and cancels them again.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Intent;

public interface IntentScheduler {
    PendingIntent createPendingIntent(int requestCode, Intent intent, int flags);

    void cancelIntent(PendingIntent pending);
}
