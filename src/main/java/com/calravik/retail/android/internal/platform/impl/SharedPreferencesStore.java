/*
 * Implements the SDK's Preferences by keeping each setting under a fixed key of one
 * SharedPreferences file, opened again on every call in multi-process mode. Getters read the whole
 * map and turn a missing key into an empty Option. Setters write one key and commit at once, and
 * the clear methods remove groups of keys in one commit. The tracking-enabled flag is not stored
 * under these keys but passed through to the FlagStore.
 */
package com.calravik.retail.android.internal.platform.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.service.FlagStore;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

/**
 * Keeps each value under one key of the SDK's preferences file. Tracking-enabled is the
 * FlagStore's flag, so the service controller reads it after a restart.
 */
public final class SharedPreferencesStore implements Preferences {
    /**
     * Each constant's string, not its name, is the key stored in the file; changing a string
     * strands any values already saved under the old key.
     */
    private static final String COOLDOWN_PERIOD = "BATCH_SIZE";
    private static final String LAST_SYNC_TIME = "LAST_SYNC_TIME";
    private static final String INSTALLATION_ID = "APP_ID";
    private static final String PUBLIC_TOKEN = "USER_ID";
    private static final String LAST_LOCATION_TIME = "INSTALL_TIME";
    private static final String LAST_NOTIFICATION_TIME = "BOOT_TIME";
    private static final String LOCATION_SERVICES_ENABLED = "OPT_OUT";
    private static final String APP_NAME = "DEVICE_ID";
    private static final String APP_VERSION = "PUSH_TOKEN";
    private static final String PLATFORM = "SEGMENT";
    private static final String PLATFORM_VERSION = "LANGUAGE";
    private static final String HARDWARE_MANUFACTURER = "COUNTRY";
    private static final String HARDWARE_MODEL = "TIME_ZONE";
    private static final String PLOT_VERSION = "VERSION";

    /**
     * Kept so that preferences() can open the file afresh on each call.
     */
    private final Context context;
    private final String preferencesName;
    /**
     * Owns the tracking-enabled flag; this class only passes calls on to it.
     */
    private final FlagStore flagStore;

    public SharedPreferencesStore(Context context, String preferencesName, FlagStore flagStore) {
        this.context = context;
        this.preferencesName = preferencesName;
        this.flagStore = flagStore;
    }

    private SharedPreferences preferences() {
        // Multi-process, as ServiceStateStore opens the same file
        return context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);
    }

    @SuppressWarnings("unchecked")
    private <T> Option<T> get(String key) {
        // The cast is unchecked and erased, so a value stored with another type than the caller
        // expects fails with ClassCastException only where the caller uses it.
        T value = (T) preferences().getAll().get(key);
        // A missing key gives the shared empty Option, for example from getLastSyncTime before the
        // first sync.
        return value == null ? NoneOption.<T>getInstance() : new SomeOption<T>(value);
    }

    private void remove(String... keys) {
        // All keys go into one editor, so a single commit removes them together.
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // commit writes synchronously, so a read right after it sees the change.
        editor.commit();
    }

    @Override
    public Option<Boolean> getTrackingEnabled() {
        // No key of this file is read here; the value comes straight from the FlagStore.
        return flagStore.getFlag();
    }

    @Override
    public void setTrackingEnabled(boolean trackingEnabled) {
        flagStore.setFlag(trackingEnabled);
    }

    @Override
    public Option<Integer> getCooldownPeriod() {
        return get(COOLDOWN_PERIOD);
    }

    @Override
    public void setCooldownPeriod(int seconds) {
        // Stored as an int, to match the Integer that the getter returns.
        preferences().edit().putInt(COOLDOWN_PERIOD, seconds).commit();
    }

    @Override
    public Option<Long> getLastSyncTime() {
        return get(LAST_SYNC_TIME);
    }

    @Override
    public void setLastSyncTime(long time) {
        // Stored as a long, to match the Long that the getter returns.
        preferences().edit().putLong(LAST_SYNC_TIME, time).commit();
    }

    @Override
    public Option<Long> getLastLocationTime() {
        return get(LAST_LOCATION_TIME);
    }

    @Override
    public void setLastLocationTime(long time) {
        preferences().edit().putLong(LAST_LOCATION_TIME, time).commit();
    }

    @Override
    public Option<Long> getLastNotificationTime() {
        return get(LAST_NOTIFICATION_TIME);
    }

    @Override
    public void setLastNotificationTime(long time) {
        preferences().edit().putLong(LAST_NOTIFICATION_TIME, time).commit();
    }

    @Override
    public Option<Boolean> getLocationServicesEnabled() {
        return get(LOCATION_SERVICES_ENABLED);
    }

    @Override
    public void setLocationServicesEnabled(boolean enabled) {
        // Stored as a boolean; the value stays empty until first set, so callers can tell
        // never-reported from false.
        preferences().edit().putBoolean(LOCATION_SERVICES_ENABLED, enabled).commit();
    }

    private void putString(String key, String value) {
        // Under the SharedPreferences contract, a null value removes the key, so the matching
        // getter then returns an empty Option.
        preferences().edit().putString(key, value).commit();
    }

    @Override
    public Option<String> getInstallationId() {
        return get(INSTALLATION_ID);
    }

    @Override
    public void setInstallationId(String installationId) {
        putString(INSTALLATION_ID, installationId);
    }

    @Override
    public Option<String> getPublicToken() {
        return get(PUBLIC_TOKEN);
    }

    @Override
    public void setPublicToken(String publicToken) {
        putString(PUBLIC_TOKEN, publicToken);
    }

    @Override
    public Option<String> getAppName() {
        return get(APP_NAME);
    }

    @Override
    public void setAppName(String appName) {
        putString(APP_NAME, appName);
    }

    @Override
    public Option<String> getAppVersion() {
        return get(APP_VERSION);
    }

    @Override
    public void setAppVersion(String appVersion) {
        putString(APP_VERSION, appVersion);
    }

    @Override
    public Option<String> getPlatform() {
        return get(PLATFORM);
    }

    @Override
    public void setPlatform(String platform) {
        putString(PLATFORM, platform);
    }

    @Override
    public Option<String> getPlatformVersion() {
        return get(PLATFORM_VERSION);
    }

    @Override
    public void setPlatformVersion(String platformVersion) {
        putString(PLATFORM_VERSION, platformVersion);
    }

    @Override
    public Option<String> getHardwareManufacturer() {
        return get(HARDWARE_MANUFACTURER);
    }

    @Override
    public void setHardwareManufacturer(String hardwareManufacturer) {
        putString(HARDWARE_MANUFACTURER, hardwareManufacturer);
    }

    @Override
    public Option<String> getHardwareModel() {
        return get(HARDWARE_MODEL);
    }

    @Override
    public void setHardwareModel(String hardwareModel) {
        putString(HARDWARE_MODEL, hardwareModel);
    }

    @Override
    public Option<String> getPlotVersion() {
        return get(PLOT_VERSION);
    }

    @Override
    public void setPlotVersion(String plotVersion) {
        putString(PLOT_VERSION, plotVersion);
    }

    /**
     * Forgets the last sync, so the next location syncs at once.
     */
    @Override
    public void clearLastSyncTime() {
        remove(LAST_SYNC_TIME);
    }

    /**
     * Forgets the stored device and location-services state, so the next report sends it again.
     */
    @Override
    public void clearDeviceState() {
        // Removes eight keys in one commit: the seven app, platform, hardware and SDK version
        // values, plus the location-services flag.
        remove(APP_NAME, APP_VERSION, PLATFORM, PLATFORM_VERSION, HARDWARE_MANUFACTURER, HARDWARE_MODEL, PLOT_VERSION, LOCATION_SERVICES_ENABLED);
    }

    /**
     * Forgets the last location time, so the watchdog's next check restarts location updates.
     */
    @Override
    public void clearLastLocationTime() {
        remove(LAST_LOCATION_TIME);
    }

    /**
     * Forgets the last notification time, which ends the app's cooldown.
     */
    @Override
    public void clearLastNotificationTime() {
        remove(LAST_NOTIFICATION_TIME);
    }
}
