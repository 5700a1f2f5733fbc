/*
 * Declares starting location updates; AlarmWatchdog uses the reset variant with true.
 */
package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.util.Callback;

public interface LocationUpdater2 {
    void startUpdates(Callback callback);

    void startUpdates(Callback callback, boolean reset);

}
