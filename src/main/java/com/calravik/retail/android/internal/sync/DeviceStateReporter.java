/*
 * Turns changes in device and app descriptors into events. report compares the values Preferences
 * saved at the last change with the current ones from AppInfoProvider and the plot version given
 * at construction. When any value is missing or differs, it stores one phone_state event with the
 * current values and then saves them. A public token change seen since the last such event also
 * produces a phone_state event. Separately, it compares the stored location services state with
 * LocationProvider2 availability and stores a location_services_state event when that state
 * changes.
 */
package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.service.AppInfoProvider;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.LocationProvider2;
import com.calravik.retail.android.internal.service.Preferences;
import com.calravik.retail.android.internal.service.TokenProvider;
import com.calravik.retail.android.internal.util.Option;

import java.util.HashMap;
import java.util.Map;

public class DeviceStateReporter implements StateReporter {

    private final Preferences settingsDao;
    private final EventStore eventDao;
    private final LocationProvider2 locationProvider;
    private final AppInfoProvider appInfo;
    private final TokenProvider tokenProvider;
    private final Clock clock;
    private final String plotVersion;
    /**
     * Held only in memory; each report compares it, using equals, with the token currently in
     * Preferences.
     */
    private Option<String> lastPublicToken;

    public DeviceStateReporter(EventStore eventDao,
                               LocationProvider2 locationProvider,
                               AppInfoProvider appInfo,
                               Preferences settingsDao,
                               TokenProvider tokenProvider,
                               Clock clock,
                               String plotVersion) {
        this.eventDao = eventDao;
        this.locationProvider = locationProvider;
        this.appInfo = appInfo;
        this.settingsDao = settingsDao;
        this.tokenProvider = tokenProvider;
        this.clock = clock;
        this.plotVersion = plotVersion;
        // Seeded with the stored public token, so only a token change made after construction counts
        // as a change.
        lastPublicToken = settingsDao.getPublicToken();
    }

    @Override
    public final void report() {
        Option<String> storedAppName = settingsDao.getAppName();
        Option<String> storedAppVersion = settingsDao.getAppVersion();
        Option<String> storedPlatform = settingsDao.getPlatform();
        Option<String> storedPlatformVersion = settingsDao.getPlatformVersion();
        Option<String> storedHardwareManufacturer = settingsDao.getHardwareManufacturer();
        Option<String> storedHardwareModel = settingsDao.getHardwareModel();
        Option<String> storedPlotVersion = settingsDao.getPlotVersion();
        Option<String> storedPublicToken = settingsDao.getPublicToken();

        String curAppName = appInfo.getAppName();
        String curAppVersion = appInfo.getAppVersion();
        String curPlatform = appInfo.getPlatformName();
        String curPlatformVersion = appInfo.getOsVersion();
        String curHardwareManufacturer = appInfo.getManufacturer();
        String curHardwareModel = appInfo.getModel();

        // Each isEmpty test comes before the get of the same value, so short-circuit evaluation
        // never calls get on an empty stored value, and a missing value alone counts as a change.
        // The token is compared with the last seen copy, not with any value this method writes.
        boolean changed = storedAppName.isEmpty() || storedAppVersion.isEmpty() || storedPlatform.isEmpty() ||
                storedPlatformVersion.isEmpty() || storedHardwareManufacturer.isEmpty() || storedHardwareModel.isEmpty() ||
                !storedAppName.get().equals(curAppName) || !storedAppVersion.get().equals(curAppVersion) || !storedPlatform.get().equals(curPlatform) ||
                !storedPlatformVersion.get().equals(curPlatformVersion) || !storedHardwareManufacturer.get().equals(curHardwareManufacturer) ||
                !storedHardwareModel.get().equals(curHardwareModel) ||
                storedPlotVersion.isEmpty() || !storedPlotVersion.get().equals(plotVersion) || !lastPublicToken.equals(storedPublicToken);

        if (changed) {
            // Remembered so the same public token does not trigger another phone_state event.
            lastPublicToken = storedPublicToken;
            Map<String, String> properties = new HashMap<String, String>(6);
            properties.put("app_name", curAppName);
            properties.put("app_version", curAppVersion);
            properties.put("platform", curPlatform);
            properties.put("platform_version", curPlatformVersion);
            properties.put("plot_version", plotVersion);
            properties.put("hardware_manufacturer", curHardwareManufacturer);
            properties.put("hardware_model", curHardwareModel);

            // The event is stored before the new values are saved, so if storing throws, the old
            // values remain and the next report detects the change again.
            eventDao.storeEventWithProperties(tokenProvider.getToken(), "phone_state", clock.getDate(), properties);

            // Saving the current values keeps a later report on the same device from storing
            // another event; the public token is not saved here.
            settingsDao.setAppName(curAppName);
            settingsDao.setAppVersion(curAppVersion);
            settingsDao.setPlatform(curPlatform);
            settingsDao.setPlatformVersion(curPlatformVersion);
            settingsDao.setHardwareManufacturer(curHardwareManufacturer);
            settingsDao.setHardwareModel(curHardwareModel);
            settingsDao.setPlotVersion(plotVersion);
        }

        Option<Boolean> storedLocationServicesEnabled = settingsDao.getLocationServicesEnabled();
        // This check runs on every report, whether or not a phone_state event was stored.
        boolean locationServicesEnabled = locationProvider.isAvailable();

        // A missing stored value counts as a change. Example: stored true with the provider now
        // unavailable gives current disabled and previous enabled, and then false is stored; with
        // nothing stored, previous is unknown.
        if (storedLocationServicesEnabled.isEmpty() || (storedLocationServicesEnabled.get() != locationServicesEnabled)) {
            Map<String, String> properties1 = new HashMap<String, String>(2);
            properties1.put("current", locationServicesEnabled ? "enabled" : "disabled");
            properties1.put("previous", storedLocationServicesEnabled.isEmpty() ? "unknown" : (storedLocationServicesEnabled.get() ? "enabled" : "disabled"));

            eventDao.storeEventWithProperties(tokenProvider.getToken(), "location_services_state", clock.getDate(), properties1);
            settingsDao.setLocationServicesEnabled(locationServicesEnabled);
        }
    }
}
