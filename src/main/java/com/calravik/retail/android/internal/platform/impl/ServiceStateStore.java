/*
 * Stores one service-enabled flag in named SharedPreferences and reads a debug switch from the
 * background service's manifest meta-data. To callers the flag has three states: an empty option
 * means it was never written, and otherwise the stored boolean is returned.
 */
package com.calravik.retail.android.internal.platform.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.service.FlagStore;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

public final class ServiceStateStore implements FlagStore {

    private final Context context;

    private final String preferencesName;

    public ServiceStateStore(Context context, String preferencesName) {
        this.context = context;
        this.preferencesName = preferencesName;
    }

    private Option<Boolean> readFlag(String key) {
        SharedPreferences preferences = getPreferences();
        // The contains check comes first so that an unset key is reported as empty rather than as
        // the default false passed to getBoolean.
        if (!preferences.contains(key)) {
            return NoneOption.getInstance();
        }
        return new SomeOption<>(Boolean.valueOf(preferences.getBoolean(key, false)));
    }

    private void writeFlag(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        // commit writes to disk before returning, unlike apply, so the flag is persisted by the
        // time setFlag returns.
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        // MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed
        // it, so the service process and the app process can see each other's writes.
        return this.context.getSharedPreferences(this.preferencesName, Context.MODE_MULTI_PROCESS);
    }

    @Override
    public final Option<Boolean> getFlag() {
        return readFlag("PLOT_SERVICE_ENABLED");
    }

    @Override
    public final void setFlag(boolean flag) {
        writeFlag("PLOT_SERVICE_ENABLED", flag);
    }

    // Reads the "debug" meta-data entry of PlotBackgroundService from the manifest.
    @Override
    public final boolean isDebugEnabled() {
        boolean debug = false;
        PackageManager packageManager = this.context.getPackageManager();
        try {
            // An undeclared service or absent meta-data ends
            // in the catch, which returns false.
            ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(this.context, PlotBackgroundService.class), PackageManager.GET_META_DATA);
            // Debug is enabled only when the key exists and holds true. Bundle.getBoolean returns
            // false for a value of another type, so a string "true" leaves debug off.
            if (serviceInfo.metaData.containsKey("debug") && serviceInfo.metaData.getBoolean("debug")) {
                debug = true;
            }
        } catch (Exception ignored) {
        }
        return debug;
    }
}
