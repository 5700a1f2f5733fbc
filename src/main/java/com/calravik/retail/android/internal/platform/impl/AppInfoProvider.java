/*
 * Answers questions about the host app and device from PackageManager lookups and Build fields,
 * and returns placeholder strings such as "unknown" when a value is missing or a lookup throws.
 * Service discovery reads every service declared in the manifest and loads each class by name. It
 * keeps the classes assignable to the requested type and returns a class only when exactly one
 * matches.
 */
package com.calravik.retail.android.internal.platform.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.PlotLogger;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.ArrayList;
import java.util.List;

public class AppInfoProvider implements com.calravik.retail.android.internal.service.AppInfoProvider {

    private final Context context;

    public AppInfoProvider(Context context) {
        this.context = context;
    }

    // Loads the classes of all services declared in the manifest.
    private List<Class<?>> getServiceClasses() {
        ArrayList arrayList = new ArrayList();
        try {
            // GET_SERVICES is needed so that packageInfo.services is filled in. Any failure here,
            // including a null services array, lands in the outer catch, which yields an empty
            // list.
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SERVICES);
            ServiceInfo[] serviceInfoArr = packageInfo.services;
            int length = serviceInfoArr.length;
            for (int i = 0; i < length; i++) {
                try {
                    String name = serviceInfoArr[i].name;
                    String className = name;
                    // Manifest names may be relative: ".SyncService" declared in package "a.b"
                    // becomes "a.b.SyncService". Fully qualified names are used as they are.
                    if (name.startsWith(".")) {
                        className = serviceInfoArr[i].packageName + name;
                    }
                    arrayList.add(Class.forName(className));
                } catch (Exception e) {
                    PlotLogger.error(this.context, "Failed to create class", e);
                }
            }
        } catch (Exception e2) {
        }
        return arrayList;
    }

    @Override
    public final Option<Class<?>> findRegisteredServices(Class<?> type) {
        // Matches include the type itself and any subclass or implementation of it, because
        // isAssignableFrom is checked from the requested type.
        ArrayList arrayList = new ArrayList();
        for (Class<?> serviceClass : getServiceClasses()) {
            if (type.isAssignableFrom(serviceClass)) {
                arrayList.add(serviceClass);
            }
        }
        Option<Class<?>> result = NoneOption.getInstance();
        // Two or more matches are treated like none: a warning is logged and the empty option is
        // returned, so callers get a class only when the choice is unambiguous.
        if (arrayList.size() > 1) {
            PlotLogger.debug(this.context, "Warning: Multiple " + type.getSimpleName() + " registered.");
        } else if (arrayList.size() == 1) {
            result = new SomeOption(arrayList.get(0));
        }
        return result;
    }

    @Override
    public final String getAppName() {
        String packageName = this.context.getPackageName();
        try {
            ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence applicationLabel = this.context.getPackageManager().getApplicationLabel(applicationInfo);
            if (applicationLabel != null) {
                return applicationLabel.toString();
            }
        } catch (Exception ignored) {
        }
        // This is reached when the label lookup throws or the label is null, and it keeps the
        // package name so the app can still be identified.
        return "unknown: " + packageName;
    }

    @Override
    public final String getAppVersion() {
        try {
            String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
            if (versionName != null) {
                return versionName;
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    @Override
    public final String getPlatformName() {
        return "Android";
    }

    @Override
    public final String getOsVersion() {
        String str = Build.VERSION.RELEASE;
        return str == null ? "unknown" : str;
    }

    @Override
    public final String getManufacturer() {
        String str = Build.MANUFACTURER;
        return str == null ? "unknown" : str;
    }

    @Override
    public final String getModel() {
        String str = Build.MODEL;
        if (str == null) {
            str = "unknown";
        } else {
            // strip a leading manufacturer name from the model
            String manufacturer = getManufacturer();
            String model = str;
            // The prefix check is case-sensitive. A manufacturer of "Maker" and a model of "Maker
            // X1" give "X1", while "maker X1" stays unchanged. When Build.MANUFACTURER is null,
            // the comparison is against "unknown".
            if (str.startsWith(manufacturer)) {
                model = str.substring(manufacturer.length()).trim();
            }
            str = model;
        }
        return str;
    }
}
