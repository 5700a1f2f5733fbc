/*
 * Answers whether the device is currently charging.
 */
package com.calravik.retail.android.internal.service;

public interface BatteryStatusSource {
    boolean isCharging();
}
