package com.briratra.tracker.internal;

//keep track of our internal state
public enum InternalState {
    /**
     * The stages of the upload cycle, from countdown through pausing, uploading and outcome.
     */
    UploadCountDown,
    Paused,
    Uploading,
    Uploaded,
    UploadFailed
}
