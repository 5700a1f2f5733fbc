/*
 * Reports whether the device is charging, using the current battery status broadcast. Both the
 * charging and full states count as charging. Any other status, or no status extra (read as -1),
 * counts as not charging.
 */
package com.calravik.retail.android.internal.platform.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.calravik.retail.android.internal.service.BatteryStatusSource;

public final class BatteryChargingChecker implements BatteryStatusSource {

    private final Context context;

    public BatteryChargingChecker(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isCharging() {
        boolean charging = false;
        // Registering a null receiver subscribes to nothing. It only returns the last sticky
        // BATTERY_CHANGED intent, or null when there is none.
        Intent batteryStatus = this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra("status", -1);
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }
        return charging;
    }
}
