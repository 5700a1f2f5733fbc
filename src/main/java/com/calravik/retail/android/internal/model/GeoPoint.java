/*
 * Holds a fixed latitude and longitude; the getters are final, so subclasses such as
 * LocationSample cannot change them.
 */
package com.calravik.retail.android.internal.model;

public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Latitude 52.5 and longitude 13.4 give "52.5,13.4".
        return latitude + "," + longitude;
    }
}
