package com.obvador.app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obvador.app.platform.stub.ShopServer;
import com.obvador.app.platform.view.main.MainActivity;
import com.obvador.app.platform.view.main.SplashActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Screen tests run the app's own activities against the shop stand-in, which each test class
 * starts on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    protected static ShopServer sServer;

    @BeforeClass
    public static void startShop() throws IOException {
        sServer = ShopServer.start(0);
        System.setProperty("api.endpoint", sServer.getEndpoint());
    }

    @AfterClass
    public static void stopShop() {
        sServer.stop();
        System.clearProperty("api.endpoint");
    }

    /** Runs the main looper, and lets real time pass for the network, until value is non-null and not false. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        T result;
        while ((result = value.get()) == null || Boolean.FALSE.equals(result)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    private static final List<ActivityController<?>> sStarted = new ArrayList<>();

    /** Starts an activity as the system would, through its whole start-up. */
    public static <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        sStarted.add(controller);
        return controller.get();
    }

    /** Closes what a test started: the network receivers of its screens outlive the test otherwise. */
    @After
    public void closeStarted() {
        for (ActivityController<?> controller : sStarted) {
            controller.pause().stop().destroy();
        }
        sStarted.clear();
    }

    /** The intent an activity started next, once it has started one. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the splash screen, which loads the app's data into AppConfig, and returns the intent it opens MainActivity with. */
    public static Intent loadSplash(Intent intent) throws InterruptedException {
        Intent main = nextStarted(start(SplashActivity.class, intent));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }
}
