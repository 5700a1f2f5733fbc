/*
 * Sends events to a backend: uploadEvents reports the uploaded set or a failure, while
 * uploadEventsAndLoad also sends a location and returns the events, a list of region notifications
 * and the token used. Both take the platform token as an Option, and EventUploader implements both
 * over HTTP.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;
import java.util.Set;

public interface EventSync {
    void uploadEvents(Set<Event> events, UploadCallback uploadCallback, Option<String> platformToken);

    void uploadEventsAndLoad(Set<Event> events, GeoPoint geoPoint, SyncCallback syncCallback, Option<String> platformToken);

    public interface SyncCallback {
        void onSuccess(Set<Event> events, List<RegionNotification> geofences, Option<String> platformToken);

        void onError(Exception e);
    }

    public interface UploadCallback {
        void onUploaded(Set<Event> events);

        void onFailure(Exception e);
    }
}
