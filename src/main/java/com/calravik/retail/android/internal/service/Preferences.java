package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Option;

/**
 * Getters return Option, so callers must handle an absent value rather than rely on a default.
 */
public interface Preferences {
    Option<Boolean> getTrackingEnabled();

    void setMaxRetries(int retries);

    void setLastSyncTime(long time);

    void setAppToken(String token);

    void setTrackingEnabled(boolean trackingEnabled);

    Option<String> getAppId();

    void setExpiryTime(long time);

    void setAppId(String appId);

    void setDebugMode(boolean enabled);

    Option<String> getUserId();

    void setLastLocationTime(long time);

    void setUserId(String userId);

    Option<Long> getLastSyncTime();

    void setServerUrl(String url);

    Option<Long> getInstallTime();

    void setRegion(String region);

    Option<Boolean> getOptOut();

    void setAdvertisingId(String advertisingId);

    Option<String> getDeviceId();

    void setDeviceId(String deviceId);

    Option<String> getPushToken();

    void setPushToken(String pushToken);

    Option<String> getSegment();

    void setSegment(String segmentId);

    Option<String> getLanguage();

    Option<String> getCountry();

    Option<String> getTimeZone();

    Option<String> getVersion();

    Option<Integer> getBatchSize();

    Option<Long> getBootTime();

    void resetState();

    void clearCache();

    void startService();

    void stopService();
}
