/*
 * Declares the due, old-event and forced sync entry points plus reset; completion is reported
 * through the nested Callback.
 */
package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.model.GeoPoint;

public interface Synchronizer {
    void syncIfDue(GeoPoint location, Callback callback);

    void syncIfOldEvents(Callback callback);

    void forceSync(Callback callback);

    void reset();

    interface Callback {
        void onComplete();
    }
}
