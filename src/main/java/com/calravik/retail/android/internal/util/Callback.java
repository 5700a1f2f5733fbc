package com.calravik.retail.android.internal.util;

/**
 * Told when a piece of background work has finished.
 */
public interface Callback {
    void invoke();
}
