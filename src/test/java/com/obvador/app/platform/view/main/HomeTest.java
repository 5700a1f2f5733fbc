/*
 * Starts the home screen from the intent the splash data load yields and exercises its banner
 * grid, drawer, store mode, scan lookup and pushed-message dialog. AppConfig holds static state
 * the tests share. Tests that set isStoreMode reset it in finally, and the one that points
 * api.endpoint at another path restores it in finally. Clicks are checked through the intent the
 * shadow activity recorded next, and targets are told apart by the extras they carry.
 */
package com.obvador.app.platform.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.util.MyStoreHelper;
import com.obvador.app.platform.view.common.CustomImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The home screen as the splash opens it: its banners, its drawer and a pushed message.
 */
public class HomeTest extends ScreenTestBase {

    @Test
    public void bannersShowRefreshAndOpenTheirTargets() throws Exception {
        MainActivity home = start(MainActivity.class, loadSplash(new Intent()));
        GridLayout grid = (GridLayout) home.findViewById(R.id.fragment_home_banners_grid);
        // The splash load yields four tiles, the count both the refresh and the dismiss checks
        // start from.
        assertEquals(4, grid.getChildCount());

        // Pull to refresh reloads banners, then pages, then rebuilds the grid and the drawer.
        View before = grid.getChildAt(0);
        // Both lists are emptied so the wait below can tell when the refresh has filled the pages
        // again.
        AppConfig.HomeBanners = new ArrayList<>();
        AppConfig.Pages = new ArrayList<>();
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        await(() -> !AppConfig.Pages.isEmpty());
        assertEquals(4, grid.getChildCount());
        // There are still four tiles but a new first view, which shows the grid was rebuilt rather
        // than kept.
        assertNotSame(before, grid.getChildAt(0));
        // Outside store mode the drawer has 14 rows, while the store-mode tests below expect 16.
        assertEquals(14, ((ListView) home.findViewById(R.id.left_drawer)).getAdapter().getCount());

        grid.getChildAt(0).performClick();
        Intent sale = shadowOf(home).getNextStartedActivity();
        // Tile 0 targets category 11 and tile 1 the page with id 161, each passed in its own
        // extra.
        assertEquals(11, ((Category) sale.getSerializableExtra("productsInCategory")).categoryId);
        grid.getChildAt(1).performClick();
        Intent delivery = shadowOf(home).getNextStartedActivity();
        assertEquals(161, ((Page) delivery.getSerializableExtra("pageDetailData")).id);
    }

    @Test
    public void selectBannersOpenTheirChoiceOrAreDismissed() throws Exception {
        MainActivity home = start(MainActivity.class, loadSplash(new Intent()));
        GridLayout grid = (GridLayout) home.findViewById(R.id.fragment_home_banners_grid);
        CustomImageView sizes = (CustomImageView) grid.getChildAt(2);
        CustomImageView store = (CustomImageView) grid.getChildAt(3);
        // Tile 2 asks for sizes and tile 3 for a store, and each has its own action button.
        assertEquals("Get your sizes first", ((TextView) sizes.findViewById(R.id.custom_image_view_text)).getText().toString());

        sizes.findViewById(R.id.custom_image_view_action_size).performClick();
        assertEquals(".view.size.MySizesActivity", shadowOf(home).getNextStartedActivity().getComponent().getShortClassName());
        // Acting on the sizes banner opens its screen and hides that banner at once.
        assertEquals(View.GONE, sizes.getVisibility());
        store.findViewById(R.id.custom_image_view_action_store).performClick();
        assertEquals(".view.store.MyStoreActivity", shadowOf(home).getNextStartedActivity().getComponent().getShortClassName());

        // A dismissed banner is remembered: the next home screen leaves it out.
        store.findViewById(R.id.custom_image_view_dismiss).performClick();
        // A fresh MyStoreHelper sees the dismissal, so a home screen started afterwards with a
        // plain intent can read it.
        assertTrue(new MyStoreHelper(home).isBannerHidden());
        GridLayout next = (GridLayout) start(MainActivity.class, new Intent()).findViewById(R.id.fragment_home_banners_grid);
        // Three tiles instead of four, with the store banner left out.
        assertEquals(3, next.getChildCount());
        assertEquals("Choose your sizes", ((CustomImageView) next.getChildAt(2)).mHomeBanner.title);
    }

    @Test
    public void drawerListsThePagesAndOpensEachThroughPageHelper() throws Exception {
        // Store mode is a static flag, set before the home screen starts and cleared in finally
        // for later tests.
        AppConfig.isStoreMode = true;
        try {
            MainActivity home = start(MainActivity.class, loadSplash(new Intent()));
            ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
            StringBuilder opened = new StringBuilder();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                // Each row is clicked in turn. A row that starts nothing is recorded as "-".
                drawer.performItemClick(null, i, i);
                Intent next = shadowOf(home).getNextStartedActivity();
                opened.append(home.drawerListItems.get(i).label).append(':')
                        .append(next == null ? "-" : next.getComponent().getClassName().replaceAll(".*\\.", "")).append(' ');
            }
            // The section rows Shop and You and the unlabelled row open nothing, and several page
            // rows share PageHubActivity or PageListActivity.
            assertEquals("Shop:- Shop all:CategoryListActivity Women:PageHubActivity Men:PageHubActivity Brands:BrandActivity "
                    + "Summer lookbook:LookbookActivity :- You:- Wish list:WishListActivity Recently viewed:ProductListActivity "
                    + "My sizes:MySizesActivity My store:MyStoreActivity Scan:ScanActivity Stores:StoreListActivity "
                    + "My profile:PageListActivity Help:PageListActivity ", opened.toString());
        } finally {
            AppConfig.isStoreMode = false;
        }
    }

    @Test
    public void launchedAtAStoreTheDrawerListsTheStorePages() throws Exception {
        Intent main = loadSplash(new Intent());
        // Standing at Market Square, York: the nearest store is within 100 m.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.9590);
        fix.setLongitude(-1.0815);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        try {
            MainActivity home = start(MainActivity.class, main);
            assertTrue(AppConfig.isStoreMode);
            assertEquals(16, ((ListView) home.findViewById(R.id.left_drawer)).getAdapter().getCount());
        } finally {
            AppConfig.isStoreMode = false;
        }
    }

    @Test
    public void failedScanLookupTakesTheLoadingDialogDown() throws Exception {
        MainActivity home = start(MainActivity.class, loadSplash(new Intent()));
        System.setProperty("api.endpoint", sServer.getEndpoint() + "/missing");
        try {
            // Called directly with the scan request code and a barcode, as if the scanner screen
            // had returned OK.
            home.onActivityResult(MainActivity.SCAN_REQUEST_CODE, Activity.RESULT_OK,
                    new Intent().putExtra("scan_result", "5012340010125"));
            // With the endpoint redirected, the lookup must still end with the progress dialog
            // down.
            await(() -> !home.mProgressDialog.isShowing());
        } finally {
            System.setProperty("api.endpoint", sServer.getEndpoint());
        }
    }

    @Test
    public void pushedMessageReachesTheHomeScreenDialog() throws Exception {
        // The push text rides the launch intent through the splash load into the home screen.
        Intent push = new Intent().putExtra(SplashActivity.PLOT_PUSH_MESSAGE, "Sale ends tonight");
        MainActivity home = start(MainActivity.class, loadSplash(push));
        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("PushMessageDialog");
        // The dialog's content view is used only to reach its root, from which the buttons and
        // separators are looked up.
        View view = dialog.getDialog().findViewById(R.id.fragment_message_dialog_content).getRootView();
        assertEquals("Sale ends tonight", ((TextView) view.findViewById(R.id.fragment_message_dialog_content)).getText().toString());
        // With one button the dialog shows neither separator.
        assertEquals(View.GONE, view.findViewById(R.id.fragment_message_dialog_verticalsparator).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.fragment_message_dialog_horizontalsparator).getVisibility());
        view.findViewById(R.id.fragment_message_dialog_ok_button).performClick();
        assertFalse(dialog.getDialog().isShowing());
    }
}
