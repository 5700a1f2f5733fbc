package com.calravik.retail.android.internal.platform.impl;

import com.calravik.retail.android.internal.service.Marker;

/**
 * A Marker implementation with no members, state or behavior.
 */
public final class NoOpListener implements Marker {
}
