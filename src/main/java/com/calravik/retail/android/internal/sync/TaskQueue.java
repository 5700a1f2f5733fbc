package com.calravik.retail.android.internal.sync;

/**
 * Runs posted tasks in order. isBusy tells whether tasks are still waiting.
 */
public interface TaskQueue {
    void post(Task task);

    void remove(Task task);

    boolean isBusy();
}
