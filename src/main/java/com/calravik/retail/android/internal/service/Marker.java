package com.calravik.retail.android.internal.service;

/**
 * Declares no methods. Only the type itself carries meaning.
 */
public interface Marker {
    // Marker interface
}
