/*
 * Drives the shared options menu through Robolectric: which items a screen shows, where each item
 * leads, what the up arrow does, and how the bag badge follows the bag. Screens start from
 * intents. Each click's result is read as the next intent the shadow activity recorded, so clicks
 * and reads of that queue are paired.
 */
package com.obvador.app.platform.view.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.util.BagHelper;
import com.obvador.app.platform.view.bag.BagActivity;
import com.obvador.app.platform.view.main.MainActivity;
import com.obvador.app.platform.view.page.BrandActivity;

import org.junit.Test;

/**
 * The action-bar menu every screen shares, and its bag badge.
 */
public class MenuTest extends ScreenTestBase {

    @Test
    public void menuItemsOpenTheirScreensAndUpGoesBack() throws Exception {
        Intent home = loadSplash(new Intent());
        // The main screen is the one case checked here with home hidden; the brand screen below
        // shows it.
        assertFalse(menu(start(MainActivity.class, home)).findItem(R.id.action_home).isVisible());

        BrandActivity brands = start(BrandActivity.class, new Intent().putExtra("title", "Brands"));
        assertTrue(menu(brands).findItem(R.id.action_home).isVisible());
        int[] items = {R.id.action_search, R.id.action_bag, R.id.action_mystore, R.id.action_wishlist,
                R.id.action_myprofile, R.id.action_store_finder, R.id.action_scan, R.id.action_home};
        StringBuilder opened = new StringBuilder();
        for (int item : items) {
            shadowOf(brands).clickMenuItem(item);
            Intent next = shadowOf(brands).getNextStartedActivity();
            // The regex drops everything up to the last dot, leaving the simple class name. A
            // non-null extras bundle is appended in its toString form, so
            // "PageListActivityBundle[...]" forms one token.
            opened.append(next.getComponent().getClassName().replaceAll(".*\\.", "")).append(next.getExtras() == null ? "" : next.getExtras()).append(' ');
        }
        assertEquals("SearchActivity BagActivity MyStoreActivity WishListActivity PageListActivityBundle[{title=My profile, parentPageId=15}] "
                + "StoreListActivityBundle[{storeListType=1}] ScanActivity MainActivity ", opened.toString());
        // Home is clicked again because the loop already took its intent from the queue. Going
        // home must start a fresh task and clear the old one.
        shadowOf(brands).clickMenuItem(R.id.action_home);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, shadowOf(brands).getNextStartedActivity().getFlags());

        // The up arrow finishes the current screen.
        shadowOf(brands).clickMenuItem(android.R.id.home);
        assertTrue(brands.isFinishing());
    }

    @Test
    public void badgeSumsTheCountsUpTo99AndOpensTheBag() throws Exception {
        BrandActivity brands = start(BrandActivity.class, new Intent().putExtra("title", "Brands"));
        View badge = menu(brands).findItem(R.id.action_bag).getActionView();
        // With an empty bag the count text is made invisible, not gone.
        assertEquals(View.INVISIBLE, badge.findViewById(R.id.actionbar_bag_count_text).getVisibility());

        // Eleven lines of ten. The special price counts only below the price: 10 x 20 + 100 x 5.
        BagHelper bag = new BagHelper(brands);
        for (int size = 0; size < 11; size++) {
            bag.addProduct(new BagItem(size == 0 ? product(20, 25) : product(10, 5), "S", size, 10, "SKU" + size, null));
        }
        // The menu is invalidated and the main looper drained, so the rebuilt menu is in place
        // before the badge view is looked up again.
        brands.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        badge = menu(brands).findItem(R.id.action_bag).getActionView();
        TextView count = (TextView) badge.findViewById(R.id.actionbar_bag_count_text);
        // Eleven lines of quantity 10 sum to 110, above the limit, so the badge reads 99.
        assertEquals("99 " + View.VISIBLE, count.getText() + " " + count.getVisibility());

        badge.performClick();
        BagActivity bagScreen = start(BagActivity.class, nextStarted(brands));
        assertEquals("£700.00", ((TextView) bagScreen.findViewById(R.id.activity_bag_total)).getText().toString());
    }

    private static Menu menu(BaseActivity activity) {
        return shadowOf(activity).getOptionsMenu();
    }

    /**
     * The title is "P" plus the float price, e.g. "P10.0". Only the two prices matter to the badge
     * and total checks.
     */
    private static Product product(float price, float specialPrice) {
        Product product = new Product();
        product.title = "P" + price;
        product.price = price;
        product.specialPrice = specialPrice;
        return product;
    }
}
