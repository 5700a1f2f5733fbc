/*
 * Reads a stored ProductSize from one SharedPreferences file and keeps a banner-hidden flag in
 * another. getSize parses the stored JSON on every call and swallows any failure into null, so
 * callers treat unreadable and missing the same way. The banner flag only moves from false to
 * true.
 */
package com.obvador.app.platform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvador.app.platform.model.ProductSize;

/**
 * Helper Class for locally reading 'My Size' settings, laid out like MyStoreHelper.
 */
public class MySizeHelper {
    /**
     * The size and the banner flag live in separate preference files, each under its own key.
     */
    public static String PREFERENCE_MY_SIZE = "MySize";
    public static String KEY_MY_SIZE = "size";
    public static String PREFERENCE_MY_SIZE_BANNER = "MySizeBanner";
    public static String KEY_MY_SIZE_BANNER = "mysizebanner";
    private Context context;

    public MySizeHelper(Context pContextArg) {
        context = pContextArg;
    }

    /**
     * Returns null when no size is stored or it cannot be read.
     */
    public ProductSize getSize() {
        ProductSize vSize = null;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_MY_SIZE, Context.MODE_PRIVATE);
            String vSizeStr = settings.getString(KEY_MY_SIZE, null);
            // An empty string counts as no stored size, just like a missing key.
            if (vSizeStr != null && !vSizeStr.isEmpty()) {
                ObjectMapper mySizeMapper = new ObjectMapper();
                // Ignoring unknown properties lets JSON with extra fields still load as a
                // ProductSize.
                mySizeMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                vSize = mySizeMapper.readValue(vSizeStr, ProductSize.class);
            }
        } catch (Exception e) {
            Log.e("MySizeHelper", "SharedPreferences error read: " + e.getMessage());
        }
        return vSize;
    }

    public void hideBanner() {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_MY_SIZE_BANNER, Context.MODE_PRIVATE);
        // commit writes synchronously; its boolean result is not checked.
        settings.edit().putBoolean(KEY_MY_SIZE_BANNER, true).commit();
    }

    /**
     * Stays false until hideBanner() has run at least once.
     */
    public boolean isBannerHidden() {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_MY_SIZE_BANNER, Context.MODE_PRIVATE);
        return settings.getBoolean(KEY_MY_SIZE_BANNER, false);
    }
}
