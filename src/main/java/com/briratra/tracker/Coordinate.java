/*
 * Holds a fixed latitude and longitude pair, returned exactly as given with no range checks.
 */
package com.briratra.tracker;

public class Coordinate {

    private final double lat;
    private final double lon;

    public Coordinate(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
