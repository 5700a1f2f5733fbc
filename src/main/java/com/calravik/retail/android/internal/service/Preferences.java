package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Option;

/**
 * Getters return Option, so callers must handle an absent value rather than rely on a default.
 */
public interface Preferences {
    Option<Boolean> getTrackingEnabled();

    void setCooldownPeriod(int seconds);

    void setLastSyncTime(long time);

    void setInstallationId(String installationId);

    void setTrackingEnabled(boolean trackingEnabled);

    Option<String> getInstallationId();

    void setLastLocationTime(long time);

    void setPublicToken(String publicToken);

    void setOptOut(boolean optOut);

    Option<String> getPublicToken();

    void setLastNotificationTime(long time);

    void setDeviceId(String deviceId);

    Option<Long> getLastSyncTime();

    void setPushToken(String pushToken);

    Option<Long> getLastLocationTime();

    void setSegment(String segment);

    Option<Boolean> getOptOut();

    void setLanguage(String language);

    Option<String> getDeviceId();

    void setCountry(String country);

    Option<String> getPushToken();

    void setTimeZone(String timeZone);

    Option<String> getSegment();

    void setVersion(String version);

    Option<String> getLanguage();

    Option<String> getCountry();

    Option<String> getTimeZone();

    Option<String> getVersion();

    Option<Integer> getCooldownPeriod();

    Option<Long> getLastNotificationTime();

    void resetState();

    void clearCache();

    void startService();

    void stopService();
}
