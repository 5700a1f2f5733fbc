package com.calravik.retail.android.internal.sync;

/**
 * A piece of work run by the task queue (ListenerRegistry).
 */
public interface Listener {
    void run();
}
