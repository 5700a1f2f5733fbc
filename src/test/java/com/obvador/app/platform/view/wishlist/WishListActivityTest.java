/*
 * Checks the wish list screen against entries put there over HTTP. wish posts size ids for the
 * install's guid. openWishList starts the screen and waits for its adapter. text reads a view
 * through the list's root, and remove presses a row's remove button and confirms. The first test
 * covers totals, add to bag, opening a product and removing every item down to the empty state.
 * The second saves a store and checks each item's in-store flag.
 */
package com.obvador.app.platform.view.wishlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.app.platform.PoqApplication;
import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.util.BagHelper;
import com.obvador.app.platform.util.MyStoreHelper;
import com.obvador.app.platform.view.main.MainActivity;
import com.obvador.app.platform.view.product.ProductActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * The wish list of this install's user, which the shop stand-in keeps.
 */
public class WishListActivityTest extends ScreenTestBase {

    /** Puts product sizes on the user's wish list, as the product screen does. */
    private static void wish(int... sizeIds) throws Exception {
        // The path ends in the install's guid, so the entries go to this user's list. The body is
        // Arrays.toString of the ids, such as [1012, 1041, 1131].
        HttpURLConnection post = (HttpURLConnection) new URL(sServer.getEndpoint() + "/shoppinglistitem/100/"
                + PoqApplication.getGuid()).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(Arrays.toString(sizeIds).getBytes());
        // getResponseCode sends the request, and the assertion fails the test on any status but
        // 200.
        assertEquals(200, post.getResponseCode());
    }

    private static ListView openWishList() throws InterruptedException {
        WishListActivity activity = start(WishListActivity.class, new Intent(RuntimeEnvironment.getApplication(), WishListActivity.class));
        ListView list = (ListView) activity.findViewById(R.id.activity_wish_list_item_list);
        // The test waits until the screen has set an adapter before it reads any rows.
        await(() -> list.getAdapter() != null);
        return list;
    }

    private static String text(ListView list, int id) {
        // The totals sit outside the ListView, so they are found from the list's root view.
        return ((TextView) ((View) list.getParent()).getRootView().findViewById(id)).getText().toString();
    }

    private static void remove(ListView list, int row) {
        // The row is built fresh with getView and its remove button is clicked; the removal
        // happens only once the confirming dialog's positive button is pressed.
        list.getAdapter().getView(row, null, list).findViewById(R.id.fragment_whishlist_item_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the removal posts, so the counts and totals below are read after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wishListTotalsItsItemsMovesOneToTheBagAndRemovesThem() throws Exception {
        wish(1012, 1041, 1131);
        ListView list = openWishList();
        WishListActivity activity = (WishListActivity) list.getContext();
        assertEquals(3, list.getAdapter().getCount());
        // Sale prices 39 and 29 count, with the belt at 25.
        assertEquals("£93.00", text(list, R.id.activity_wish_list_total));
        assertEquals("In your wish list: 3", text(list, R.id.activity_wish_list_total_items));
        assertEquals("ITEMS", text(list, R.id.activity_wish_list_total_items_label));

        list.getAdapter().getView(0, null, list).findViewById(R.id.fragment_wish_list_item_add_to_bag).performClick();
        assertEquals("Added to your bag", ShadowToast.getTextOfLatestToast());
        // Adding to the bag writes a line that is read back through BagHelper: AL-101 in size 10
        // gives the SKU AL-101-10.
        BagItem line = new BagHelper(activity).getBagItems().get(0);
        assertEquals("AL-101-10", line.sku);
        assertEquals("10", line.size);

        // Tapping row 1's thumbnail opens that product, passed whole as the product extra.
        list.getAdapter().getView(1, null, list).findViewById(R.id.fragment_wish_list_item_thumbnail_image).performClick();
        Intent product = nextStarted(activity);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("Jersey midi dress", ((Product) product.getSerializableExtra("product")).title);

        remove(list, 2);
        assertEquals(2, list.getAdapter().getCount());
        // Removing row 2, the belt at 25, leaves 39 + 29 = 68.
        assertEquals("£68.00", text(list, R.id.activity_wish_list_total));
        assertEquals("In your wish list: 2", text(list, R.id.activity_wish_list_total_items));
        // A fresh screen loads the list again, so the removal must have been saved, not only
        // dropped from the adapter.
        assertEquals(2, openWishList().getAdapter().getCount());
        remove(list, 1);
        // Removing the last two rows brings up the empty panel.
        remove(list, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_wish_list_empty).getVisibility());
        assertEquals(0, openWishList().getAdapter().getCount());
        // Shop now is expected to lead to the main screen.
        activity.findViewById(R.id.activity_wish_list_shop_now).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void savedStoreTellsWhichItemsItStocks() throws Exception {
        Store market = new Store();
        market.id = 2;
        market.name = "Market Square";
        // The store is saved before the list loads, so each item's isAvailableInStore comes back
        // set for store id 2.
        new MyStoreHelper(RuntimeEnvironment.getApplication()).setStore(market);
        wish(1012, 1111);
        ListView list = openWishList();
        assertEquals(2, list.getAdapter().getCount());
        // The first item, size 1012, is expected in stock at Market Square, and the second, size
        // 1111, is not.
        assertEquals(true, ((Product) list.getAdapter().getItem(0)).isAvailableInStore);
        assertEquals(false, ((Product) list.getAdapter().getItem(1)).isAvailableInStore);
        assertEquals("In your wish list: 2", text(list, R.id.activity_wish_list_total_items));
    }
}
