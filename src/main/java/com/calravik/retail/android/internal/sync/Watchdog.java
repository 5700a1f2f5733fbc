/*
 * Declares starting, checking with a callback, and stopping a watchdog.
 */
package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.util.Callback;

public interface Watchdog {
    void start();

    void check(Callback inactiveWatchdogCallback);

    void stop();
}
