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

/**
 * Stores phone_state and location_services_state events when the current device values differ from
 * the stored ones.
 */
public class DeviceStateReporter implements StateReporter {

    private final Preferences settingsDao;
    private final EventStore eventDao;
    private final LocationProvider2 locationDao;
    private final AppInfoProvider stateDao;
    private final TokenProvider deviceInfoDao;
    private final Clock clock;
    private final String plotVersion;
    private Option<String> lastPublicToken;

    public DeviceStateReporter(EventStore eventDao,
                               LocationProvider2 locationDao,
                               AppInfoProvider stateDao,
                               Preferences settingsDao,
                               TokenProvider deviceInfoDao,
                               Clock clock,
                               String plotVersion) {
        this.eventDao = eventDao;
        this.locationDao = locationDao;
        this.stateDao = stateDao;
        this.settingsDao = settingsDao;
        this.deviceInfoDao = deviceInfoDao;
        this.clock = clock;
        this.plotVersion = plotVersion;
        // Seeded with the stored public token, so only a token change made after construction counts
        // as a change.
        lastPublicToken = settingsDao.getPublicToken();
    }

    @Override
    public final void report() {
        Option<String> storedDeviceId = settingsDao.getDeviceId();
        Option<String> storedPushToken = settingsDao.getPushToken();
        Option<String> storedSegment = settingsDao.getSegment();
        Option<String> storedLanguage = settingsDao.getLanguage();
        Option<String> storedCountry = settingsDao.getCountry();
        Option<String> storedTimeZone = settingsDao.getTimeZone();
        Option<String> storedVersion = settingsDao.getVersion();
        Option<String> storedPublicToken = settingsDao.getPublicToken();

        String curAppName = stateDao.getAppName();
        String curAppVersion = stateDao.getAppVersion();
        String curPlatform = stateDao.getPlatformName();
        String curPlatformVersion = stateDao.getOsVersion();
        String curHardwareManufacturer = stateDao.getManufacturer();
        String curHardwareModel = stateDao.getModel();

        // Any missing stored value counts as a change, so the first report with empty settings
        // always stores a phone_state event.
        boolean changed = storedDeviceId.isEmpty() || storedPushToken.isEmpty() || storedSegment.isEmpty() ||
                storedLanguage.isEmpty() || storedCountry.isEmpty() || storedTimeZone.isEmpty() ||
                !storedDeviceId.get().equals(curAppName) || !storedPushToken.get().equals(curAppVersion) || !storedSegment.get().equals(curPlatform) ||
                !storedLanguage.get().equals(curPlatformVersion) || !storedCountry.get().equals(curHardwareManufacturer) ||
                !storedTimeZone.get().equals(curHardwareModel) ||
                storedVersion.isEmpty() || !storedVersion.get().equals(plotVersion) || !lastPublicToken.equals(storedPublicToken);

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

            eventDao.storeEventWithProperties(deviceInfoDao.getToken(), "phone_state", clock.getDate(), properties);

            settingsDao.setDeviceId(curAppName);
            settingsDao.setPushToken(curAppVersion);
            settingsDao.setSegment(curPlatform);
            settingsDao.setLanguage(curPlatformVersion);
            settingsDao.setCountry(curHardwareManufacturer);
            settingsDao.setTimeZone(curHardwareModel);
            settingsDao.setVersion(plotVersion);
        }

        Option<Boolean> storedOptOut = settingsDao.getOptOut();
        boolean optOut = locationDao.isAvailable();

        // Fires when no value is stored yet or when availability has flipped. previous is reported
        // as unknown when nothing was stored.
        if (storedOptOut.isEmpty() || (storedOptOut.get() != optOut)) {
            Map<String, String> properties1 = new HashMap<String, String>(2);
            properties1.put("current", optOut ? "enabled" : "disabled");
            properties1.put("previous", storedOptOut.isEmpty() ? "unknown" : (storedOptOut.get() ? "enabled" : "disabled"));

            eventDao.storeEventWithProperties(deviceInfoDao.getToken(), "location_services_state", clock.getDate(), properties1);
            settingsDao.setOptOut(optOut);
        }
    }
}
