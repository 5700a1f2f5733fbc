// Stand-in for Google Maps (a renderer, not served by any registry): what a marker is made from.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
