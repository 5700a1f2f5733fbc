/*
 * Computes distances on a sphere with the Earth's mean radius. MotionTracker uses them for its
 * speed estimates.
 */
package com.calravik.retail.android.internal.util;

public final class GeoMath {
    private static final double EARTH_RADIUS_METERS = 6371000;

    private GeoMath() {
    }

    /**
     * Great-circle (haversine) distance in metres between two points given in degrees.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The min keeps rounding from pushing sqrt(a) above 1, where asin would return NaN. For
        // antipodal points a is 1, which gives π × 6371000 ≈ 20015087 m.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
