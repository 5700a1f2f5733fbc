/*
 * Keeps one Store as a JSON string in a private SharedPreferences file, and a banner flag in a
 * second preferences file. getStore parses the stored JSON again on every call, so it returns the
 * last committed setStore. setStore serializes with Jackson and commits synchronously. Read or
 * parse failures are logged and yield null rather than an exception.
 */
package com.obvador.app.platform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvador.app.platform.model.Store;

/**
 * Helper Class for locally storing & reading 'My Store' settings
 */
public class MyStoreHelper {
    public static String PREFERENCE_MY_STORE = "MyStore";
    public static String KEY_MY_STORE = "store";
    public static String PREFERENCE_MY_STORE_BANNER = "MyStoreBanner";
    public static String KEY_MY_STORE_BANNER = "mystorebanner";
    private Context context;
    /**
     * Each read and write overwrites this with the JSON text it handled, so it carries no state
     * that later calls depend on.
     */
    private String mStoreStr;

    public MyStoreHelper(Context pContextArg) {
        context = pContextArg;
        mStoreStr = "";
        // The parsed Store is discarded here; this call only fills mStoreStr and logs the stored
        // value.
        readFromLocalStorage();
    }

    /**
     * Returns null when nothing is stored, when the stored string is empty, or when parsing fails.
     */
    public Store getStore(){
        return readFromLocalStorage();
    }

    /**
     * Returns the commit result; also returns false when serialization throws.
     */
    public boolean setStore(Store pStoreArg){
        return writeToLocalStorage(pStoreArg);
    }

    private Store readFromLocalStorage() {
        Store vStore = null;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_MY_STORE, Context.MODE_PRIVATE);
            mStoreStr = settings.getString(KEY_MY_STORE, null);
            Log.i("MyStoreHelper", "My Store Data: " + mStoreStr);

            if (mStoreStr != null && !mStoreStr.isEmpty()) {
                ObjectMapper myStoreMapper = new ObjectMapper();
                // Stored JSON with fields that Store does not declare still parses, and those
                // extra fields are dropped.
                myStoreMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                vStore = myStoreMapper.readValue(mStoreStr, Store.class);
                Log.i("MyStoreHelper","My Store:"+vStore.name);
            }

        } catch (Exception e) {
            Log.e("MyStoreHelper", "SharedPreferences error read: " + e.getMessage());
        }
        return vStore;
    }

    private boolean writeToLocalStorage(Store pStoreArg) {
        boolean result = false;
        try {
            ObjectMapper myStoreMapper = new ObjectMapper();
            myStoreMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            mStoreStr = myStoreMapper.writeValueAsString(pStoreArg);
            Log.i("MyStoreHelper", "Data to be written: " + mStoreStr);

            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_MY_STORE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(KEY_MY_STORE, mStoreStr);
            // commit writes synchronously and reports success, so the return value tells the
            // caller whether the store was saved.
            result = editor.commit();
        } catch (Exception e) {
            Log.e("MyStoreHelper", "SharedPreferences error write: " + e.getMessage());
        }
        return result;
    }

    public void hideBanner(){
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_MY_STORE_BANNER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only true is ever written here, and the flag lives in its own preferences file apart
        // from the store JSON.
        editor.putBoolean(KEY_MY_STORE_BANNER, true);
        editor.commit();
    }

    public boolean isBannerHidden(){
        boolean isMyStoreBannerHidden = false;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_MY_STORE_BANNER, Context.MODE_PRIVATE);
        // The default is false, so the banner counts as shown until hideBanner has committed.
        isMyStoreBannerHidden = settings.getBoolean(KEY_MY_STORE_BANNER, isMyStoreBannerHidden);
        return isMyStoreBannerHidden;
    }
}
