package com.obvador.app.platform;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.briratra.tracker.BriraTra;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obvador.app.platform.model.AppConfig;

import java.util.UUID;

/**
 * Holds the app context and this install's user id, and starts the image loader and, when it is
 * on, the BriraTra tracker.
 */
public class PoqApplication extends Application {

    private static final String PREFERENCE_GUID = "Guid";
    private static final String KEY_GUID = "guid";

    private static Context sContext;
    private static String sGuid;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        // Made once per install and kept, so the server knows the user across runs.
        SharedPreferences settings = getSharedPreferences(PREFERENCE_GUID, MODE_PRIVATE);
        sGuid = settings.getString(KEY_GUID, null);
        if (sGuid == null) {
            sGuid = UUID.randomUUID().toString();
            settings.edit().putString(KEY_GUID, sGuid).commit();
        }

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        if (AppConfig.useBriraTraTracking) {
            BriraTra tracker = BriraTra.getSharedInstance(this);
            tracker.setSiteID(AppConfig.DC_STORM_SITE_ID);
            tracker.setAppID(AppConfig.DC_STORM_APP_ID);
            tracker.startTracking();
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * This install's user id, sent with every API request.
     */
    public static String getGuid() {
        return sGuid;
    }
}
