package com.calravik.retail.android.internal.util;

import android.content.Context;

public final class PackageNames {
    private PackageNames() {
    }

    /**
     * Prefixes a name with the app's package, so actions of different apps never collide.
     */
    public static String qualify(Context context, String name) {
        return context.getPackageName() + "." + name;
    }
}
