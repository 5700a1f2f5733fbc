/*
 * Launches the app from the manifest's launcher intent, follows the splash screen to the home
 * screen, reads the drawer labels and banner titles, and waits until every banner tile has hidden
 * its spinner. It then prints the title, labels and titles to standard output and draws the whole
 * window into a PNG under target. Native graphics mode is set so that drawing produces real
 * pixels.
 */
package com.obvador.app.platform.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.view.common.CustomImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a device would, against the shop stand-in: the launcher activity loads the
 * splash data and opens the home screen. Also the README's start command: it prints what the home
 * screen shows and saves a screenshot of it as target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends ScreenTestBase {

    @Test
    public void launcherLoadsTheSplashDataAndOpensTheHomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is resolved from the intent rather than named, so the test follows
        // whatever activity the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = start(launcher, launch);

        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash must start the home screen and finish itself.
        assertTrue(splash.isFinishing());
        MainActivity home = start(MainActivity.class, next);
        // Queued main-thread work runs before the drawer and grid are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        List<String> drawerEntries = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            drawerEntries.add(((TextView) row.findViewById(R.id.list_view_item_label)).getText().toString());
        }
        GridLayout grid = (GridLayout) home.findViewById(R.id.fragment_home_banners_grid);
        List<String> bannerTitles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each tile is a CustomImageView carrying the banner it shows.
            bannerTitles.add(((CustomImageView) grid.getChildAt(i)).mHomeBanner.title);
        }
        // The banner images load from the stand-in; each tile's spinner goes once its image is in.
        await(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i).findViewById(R.id.custom_image_view_status).getVisibility() != View.GONE) {
                    return false;
                }
            }
            return true;
        });
        assertFalse(drawerEntries.isEmpty());
        // There must be one tile per banner held in AppConfig.HomeBanners.
        assertEquals(AppConfig.HomeBanners.size(), bannerTitles.size());

        System.out.println("Home screen: " + home.getTitle());
        System.out.println("Drawer: " + drawerEntries);
        System.out.println("Banners: " + bannerTitles);

        View screen = home.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, in ARGB_8888 for full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so the file lands under the working directory. FileOutputStream
        // throws if target does not exist.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect. compress returns false if it
            // could not write.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
