// Stand-in for the Fabric kit loader (a crash-reporting service that cannot be had here): starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
