package com.calravik.retail.android.internal.model;

/**
 * A measured location: a point with its accuracy in metres.
 */
public final class LocationSample extends GeoPoint {
    private final float accuracy;

    public LocationSample(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
