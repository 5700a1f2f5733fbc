/*
 * Sends the geofence SDK's open-notification broadcast to the app and idles the main looper so the
 * receiver runs. It then checks that a notification carrying data starts SplashActivity with the
 * notification's message as PLOT_PUSH_MESSAGE, and that one whose data is null starts nothing.
 */
package com.obvador.app.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.util.PackageNames;
import com.obvador.app.platform.view.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlotNotificationOpenReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The broadcast the geofence SDK sends when its notification is opened. */
    private void open(FilterableNotification notification) {
        // PackageNames.qualify prefixes the SDK's action with the app's package, and setPackage
        // limits delivery to this app.
        Intent intent = new Intent(PackageNames.qualify(app, "plot.OpenNotification"));
        intent.setPackage(app.getPackageName());
        intent.putExtra("notification", notification);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openedNotificationStartsTheSplashWithItsMessage() {
        open(new FilterableNotification("shop", "Hello shop", "data shop"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Hello shop", started.getStringExtra(SplashActivity.PLOT_PUSH_MESSAGE));

        // A notification without data opens nothing.
        open(new FilterableNotification("other", "No data", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
