package com.briratra.tracker;

public interface LocationProvider 
{
    /**
     * Called on every BriraTra.getCurrentLocation(). Its result, null included, is returned as is.
     */
    public Coordinate getCurrentLocation();
}
