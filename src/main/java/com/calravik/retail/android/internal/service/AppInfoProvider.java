package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Option;

/**
 * Details of the app and the device, and the app's services of a given type.
 */
public interface AppInfoProvider {
    /**
     * The one service declared in the manifest that is assignable to the type, if exactly one is.
     */
    Option<Class<?>> findRegisteredServices(Class<?> type);

    String getAppName();

    String getAppVersion();

    String getPlatformName();

    String getOsVersion();

    String getManufacturer();

    String getModel();
}
