package com.calravik.retail.android.internal.sync;

/**
 * A piece of work run by the task queue (TaskQueue).
 */
public interface Task {
    void run();
}
