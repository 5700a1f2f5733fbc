package com.calravik.retail.android.internal.sync;

/**
 * Holds Listener registrations. isActive reports the registry's current state.
 */
public interface ListenerRegistry {
    void addListener(Listener listener);

    void removeListener(Listener listener);

    boolean isActive();
}
