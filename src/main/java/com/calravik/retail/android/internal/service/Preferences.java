/*
 * Declares stored app and device settings: tracking and location-service switches, a cooldown,
 * last sync, location and notification times, an installation id, a public token, and app,
 * platform, hardware and plot version strings. Each value has a setter and a getter returning
 * Option, so readers must handle an absent value. Times travel as long and the cooldown as int,
 * and the three timestamps each have their own clear method besides clearDeviceState.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Option;

public interface Preferences {
    Option<Boolean> getTrackingEnabled();

    void setCooldownPeriod(int seconds);

    void setLastSyncTime(long time);

    void setInstallationId(String installationId);

    void setTrackingEnabled(boolean trackingEnabled);

    Option<String> getInstallationId();

    void setLastLocationTime(long time);

    void setPublicToken(String publicToken);

    void setLocationServicesEnabled(boolean enabled);

    Option<String> getPublicToken();

    void setLastNotificationTime(long time);

    void setAppName(String appName);

    Option<Long> getLastSyncTime();

    void setAppVersion(String appVersion);

    Option<Long> getLastLocationTime();

    void setPlatform(String platform);

    Option<Boolean> getLocationServicesEnabled();

    void setPlatformVersion(String platformVersion);

    Option<String> getAppName();

    void setHardwareManufacturer(String hardwareManufacturer);

    Option<String> getAppVersion();

    void setHardwareModel(String hardwareModel);

    Option<String> getPlatform();

    void setPlotVersion(String plotVersion);

    Option<String> getPlatformVersion();

    Option<String> getHardwareManufacturer();

    Option<String> getHardwareModel();

    Option<String> getPlotVersion();

    Option<Integer> getCooldownPeriod();

    Option<Long> getLastNotificationTime();

    void clearLastSyncTime();

    void clearDeviceState();

    void clearLastLocationTime();

    void clearLastNotificationTime();
}
