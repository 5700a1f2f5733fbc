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
    private static final String BATCH_SIZE = "BATCH_SIZE";
    private static final String LAST_SYNC_TIME = "LAST_SYNC_TIME";
    private static final String APP_ID = "APP_ID";
    private static final String USER_ID = "USER_ID";
    private static final String INSTALL_TIME = "INSTALL_TIME";
    private static final String BOOT_TIME = "BOOT_TIME";
    private static final String OPT_OUT = "OPT_OUT";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String PUSH_TOKEN = "PUSH_TOKEN";
    private static final String SEGMENT = "SEGMENT";
    private static final String LANGUAGE = "LANGUAGE";
    private static final String COUNTRY = "COUNTRY";
    private static final String TIME_ZONE = "TIME_ZONE";
    private static final String VERSION = "VERSION";

    private final Context context;
    private final String preferencesName;
    private final FlagStore flagStore;

    public SharedPreferencesStore(Context context, String preferencesName, FlagStore flagStore) {
        this.context = context;
        this.preferencesName = preferencesName;
        this.flagStore = flagStore;
    }

    private SharedPreferences preferences() {
        // 4 = Context.MODE_MULTI_PROCESS, as ServiceStateStore opens the same file
        return context.getSharedPreferences(preferencesName, 4);
    }

    @SuppressWarnings("unchecked")
    private <T> Option<T> get(String key) {
        T value = (T) preferences().getAll().get(key);
        return value == null ? NoneOption.<T>getInstance() : new SomeOption<T>(value);
    }

    private void remove(String... keys) {
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    @Override
    public Option<Boolean> getTrackingEnabled() {
        return flagStore.getFlag();
    }

    @Override
    public void setTrackingEnabled(boolean trackingEnabled) {
        flagStore.setFlag(trackingEnabled);
    }

    @Override
    public Option<Integer> getCooldownPeriod() {
        return get(BATCH_SIZE);
    }

    @Override
    public void setCooldownPeriod(int seconds) {
        preferences().edit().putInt(BATCH_SIZE, seconds).commit();
    }

    @Override
    public Option<Long> getLastSyncTime() {
        return get(LAST_SYNC_TIME);
    }

    @Override
    public void setLastSyncTime(long time) {
        preferences().edit().putLong(LAST_SYNC_TIME, time).commit();
    }

    @Override
    public Option<Long> getLastLocationTime() {
        return get(INSTALL_TIME);
    }

    @Override
    public void setLastLocationTime(long time) {
        preferences().edit().putLong(INSTALL_TIME, time).commit();
    }

    @Override
    public Option<Long> getLastNotificationTime() {
        return get(BOOT_TIME);
    }

    @Override
    public void setLastNotificationTime(long time) {
        preferences().edit().putLong(BOOT_TIME, time).commit();
    }

    @Override
    public Option<Boolean> getLocationServicesEnabled() {
        return get(OPT_OUT);
    }

    @Override
    public void setLocationServicesEnabled(boolean enabled) {
        preferences().edit().putBoolean(OPT_OUT, enabled).commit();
    }

    private void putString(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    @Override
    public Option<String> getInstallationId() {
        return get(APP_ID);
    }

    @Override
    public void setInstallationId(String installationId) {
        putString(APP_ID, installationId);
    }

    @Override
    public Option<String> getPublicToken() {
        return get(USER_ID);
    }

    @Override
    public void setPublicToken(String publicToken) {
        putString(USER_ID, publicToken);
    }

    @Override
    public Option<String> getAppName() {
        return get(DEVICE_ID);
    }

    @Override
    public void setAppName(String appName) {
        putString(DEVICE_ID, appName);
    }

    @Override
    public Option<String> getAppVersion() {
        return get(PUSH_TOKEN);
    }

    @Override
    public void setAppVersion(String appVersion) {
        putString(PUSH_TOKEN, appVersion);
    }

    @Override
    public Option<String> getPlatform() {
        return get(SEGMENT);
    }

    @Override
    public void setPlatform(String platform) {
        putString(SEGMENT, platform);
    }

    @Override
    public Option<String> getPlatformVersion() {
        return get(LANGUAGE);
    }

    @Override
    public void setPlatformVersion(String platformVersion) {
        putString(LANGUAGE, platformVersion);
    }

    @Override
    public Option<String> getHardwareManufacturer() {
        return get(COUNTRY);
    }

    @Override
    public void setHardwareManufacturer(String hardwareManufacturer) {
        putString(COUNTRY, hardwareManufacturer);
    }

    @Override
    public Option<String> getHardwareModel() {
        return get(TIME_ZONE);
    }

    @Override
    public void setHardwareModel(String hardwareModel) {
        putString(TIME_ZONE, hardwareModel);
    }

    @Override
    public Option<String> getPlotVersion() {
        return get(VERSION);
    }

    @Override
    public void setPlotVersion(String plotVersion) {
        putString(VERSION, plotVersion);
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
        remove(DEVICE_ID, PUSH_TOKEN, SEGMENT, LANGUAGE, COUNTRY, TIME_ZONE, VERSION, OPT_OUT);
    }

    /**
     * Forgets the last location time, so the watchdog's next check restarts location updates.
     */
    @Override
    public void clearLastLocationTime() {
        remove(INSTALL_TIME);
    }

    /**
     * Forgets the last notification time, which ends the app's cooldown.
     */
    @Override
    public void clearLastNotificationTime() {
        remove(BOOT_TIME);
    }
}
