package com.calravik.retail.android.internal.sync;

/**
 * Holds LocationListener registrations. isActive reports the registry's current state.
 */
public interface ListenerRegistry {
    void addListener(LocationListener locationListener);

    void removeListener(LocationListener locationListener);

    boolean isActive();
}
