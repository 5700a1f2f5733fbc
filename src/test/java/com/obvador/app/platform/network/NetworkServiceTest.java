package com.obvador.app.platform.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.obvador.app.platform.PoqApplication;
import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.model.FilterSortField;
import com.obvador.app.platform.model.FilterSortType;
import com.obvador.app.platform.model.FilteredResult;
import com.obvador.app.platform.model.MySize;
import com.obvador.app.platform.model.MySizeCategory;
import com.obvador.app.platform.model.Order;
import com.obvador.app.platform.model.OrderItem;
import com.obvador.app.platform.model.OrderResponse;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.model.Size;
import com.obvador.app.platform.model.SplashScreen;
import com.obvador.app.platform.ScreenTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job goes through NetworkService to the shop API stand-in and comes back as the broadcast
 * the activities receive.
 */
public class NetworkServiceTest extends ScreenTestBase {

    private NetworkService mService;
    /**
     * Filled on the main looper by the receiver; call() clears it before each request so that only
     * that request's broadcast is counted.
     */
    private final List<Intent> mReceived = new ArrayList<>();

    @Before
    public void bindService() {
        // Robolectric runs only onCreate here; the service is neither started nor bound, and the
        // tests build and execute its requests directly.
        mService = Robolectric.buildService(NetworkService.class).create().get();
        // One filter holds every NetworkEvent name, so an ERROR is caught as well as the expected
        // answer, and call() can tell which one arrived.
        IntentFilter filter = new IntentFilter();
        for (NetworkEvent event : NetworkEvent.values()) {
            filter.addAction(event.toString());
        }
        // getInstance hands out one manager per application, so this receiver hears what is
        // broadcast through it from any context of the app.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReceived.add(intent);
            }
        }, filter);
    }

    /**
     * Runs the request, waits for its one broadcast and returns the result it carries.
     */
    @SuppressWarnings("unchecked")
    private <T extends Serializable> T call(Request request, NetworkEvent expected) throws InterruptedException {
        mReceived.clear();
        request.execute();
        // await idles the main looper, where LocalBroadcastManager delivers, between short sleeps,
        // and fails after ten seconds if nothing has arrived.
        await(() -> !mReceived.isEmpty());
        // Exactly one broadcast: a request that broadcasts twice before this check fails here.
        assertEquals(1, mReceived.size());
        assertEquals(expected.toString(), mReceived.get(0).getAction());
        // T is taken from the caller's variable, so a wrong type fails as a ClassCastException at
        // the assignment; an ERROR broadcast without this extra yields null.
        return (T) mReceived.get(0).getSerializableExtra(BaseNetworkService.NETWORK_RESULT_KEY);
    }

    @Test
    public void splashBringsBannersPagesStoresAndSizes() throws Exception {
        SplashScreen splash = call(mService.getSplash(PoqApplication.getGuid()), NetworkEvent.GET_SPLASH_SCREEN);
        assertEquals(4, splash.banners.size());
        assertTrue(splash.banners.get(0).isFeatured);
        assertEquals("header", splash.pages.get(0).pageType);
        assertEquals(3, splash.stores.size());
        assertEquals("53.7997", splash.stores.get(0).latitude);
        assertEquals(2, splash.mySizes.size());
    }

    @Test
    public void pagesAndOneNestedPage() throws Exception {
        // pages.get(2) is the third top-level page; checking its first sub page shows that nesting
        // survives the round trip.
        ArrayList<Page> pages = call(mService.pages().addRefresh(), NetworkEvent.GET_PAGES);
        assertEquals("categoryhub", pages.get(2).pageType);
        assertEquals("Dresses", pages.get(2).subPages.get(0).title);

        // Even a single page by id comes back as a list.
        ArrayList<Page> page = call(mService.getPage(161).addRefresh(), NetworkEvent.GET_PAGE);
        assertEquals("Delivery", page.get(0).title);
    }

    @Test
    public void categoriesUnderAParent() throws Exception {
        // Parent id 0 yields Women, Men and Accessories in that order, and hasSubCategory tells
        // one with children from a leaf.
        ArrayList<Category> categories = call(mService.categories(0), NetworkEvent.GET_CATEGORIES);
        assertEquals(Arrays.asList("Women", "Men", "Accessories"), titles(categories));
        assertTrue(categories.get(0).hasSubCategory);
        assertFalse(categories.get(2).hasSubCategory);
    }

    @Test
    public void productsInCategorySortedFilteredAndPaged() throws Exception {
        // A min and max price of 0 and an empty colour list leave those filters open, as the seven
        // results across a 15 to 89 range show; only the category and size 12 narrow the set.
        FilteredResult result = call(mService.getProductsInCategory(1)
                .addSortField(FilterSortField.PRICE).addSortType(FilterSortType.ASC)
                .addFilterMinPrice(0).addFilterMaxPrice(0)
                .addFilterSizes(Arrays.asList("12")).addFilterColors(new ArrayList<String>())
                .addPage(2), NetworkEvent.GET_PRODUCTS_IN_CATEGORY);

        // Women's products in size 12 by effective price: 15 29 39 45 | 49 55 89.
        List<Integer> ids = new ArrayList<>();
        for (Product product : result.products) {
            ids.add(product.id);
        }
        // At four per page the seven sorted results split 4 | 3, so page 2 holds the three
        // dearest, 49, 55 and 89, in ascending order.
        assertEquals(Arrays.asList(102, 105, 103), ids);
        assertEquals(2, result.paging.currentPage);
        assertEquals(2, Math.round(result.paging.totalPages));
        assertEquals(7, (long) result.paging.totalResults);
        // The answer also echoes the chosen size and lists facets: two price bands, and
        // sub-categories whose ids come back as strings.
        assertEquals(Arrays.asList("12"), result.filters.selectedSizes);
        assertEquals(2, result.filters.prices.size());
        assertEquals("11", result.filters.categories.get(0).id);
    }

    @Test
    public void productDetail() throws Exception {
        Product product = call(mService.getProductDetails(101, "AL-101"), NetworkEvent.GET_PRODUCT_DETAILS);
        assertEquals("Linen wrap dress", product.title);
        // A delta of 0 demands an exact float match, which holds for a whole price such as 39.
        assertEquals(39, product.specialPrice, 0);
        assertEquals(3, product.productSizes.size());
        assertEquals(2, product.productColors.size());
        assertEquals(2, product.productPictures.size());
        assertEquals(2, product.numberOfReviews);
    }

    @Test
    public void scanFindsTheProductOfAnEan() throws Exception {
        ArrayList<Product> products = call(mService.getProductScan("5012340010125"), NetworkEvent.GET_PRODUCT_SCAN);
        assertEquals(1, products.size());
        assertEquals(101, products.get(0).id);
    }

    @Test
    public void wishListAddListAndDelete() throws Exception {
        // 1012 is a size id, not a product id: the later GET reports product 101 with that size
        // selected, by id and name.
        call(mService.postWishList(1012), NetworkEvent.POST_WISH_LIST);

        ArrayList<Product> wishList = call(mService.getWishList(2), NetworkEvent.GET_WISH_LIST);
        assertEquals(1, wishList.size());
        assertEquals(101, wishList.get(0).id);
        assertEquals(1012, wishList.get(0).selectedSizeID);
        assertEquals("10", wishList.get(0).selectedSizeName);
        assertTrue(wishList.get(0).isAvailableInStore);

        // Deleting by the same size id empties the list again, so later tests in the class see no
        // leftover entry.
        call(mService.deleteWishList(1012), NetworkEvent.DELETE_WISH_LIST);
        assertTrue(((ArrayList<?>) call(mService.getWishList(), NetworkEvent.GET_WISH_LIST)).isEmpty());
    }

    @Test
    public void mySizesPostThenGet() throws Exception {
        String guid = PoqApplication.getGuid();
        // Sizes go as comma-separated ids with a trailing comma.
        call(mService.postMySizes(guid, "2,7,"), NetworkEvent.POST_MY_SIZES);
        // A later pick replaces the earlier one of the same category only.
        call(mService.postMySizes(guid, "3,"), NetworkEvent.POST_MY_SIZES);

        ArrayList<MySize> mySizes = call(mService.getMySizes(guid), NetworkEvent.GET_MY_SIZES);
        List<Integer> selected = new ArrayList<>();
        // Selected flags are gathered across every group and category in server order; after both
        // posts, 3 has replaced 2 in its category while 7 stays, giving [3, 7].
        for (MySize mySize : mySizes) {
            for (MySizeCategory category : mySize.mySizesCategories) {
                for (Size size : category.mySizes) {
                    if (size.isSelected) {
                        selected.add(size.id);
                    }
                }
            }
        }
        assertEquals(Arrays.asList(3, 7), selected);
    }

    @Test
    public void orderIsAnsweredWithACheckoutUrl() throws Exception {
        // One line of two at 39 each; totalPrice 78 is set by hand to match 2 × 39.
        OrderItem item = new OrderItem();
        item.productID = 101;
        item.productSizeID = 1011;
        item.quantity = 2;
        item.price = 39;
        Order order = new Order();
        order.platform = "Android";
        order.orderItems = new ArrayList<>(Arrays.asList(item));
        order.totalPrice = 78;

        OrderResponse response = call(mService.postOrder(order), NetworkEvent.POST_ORDER);
        assertTrue(response.message, response.message.startsWith(sServer.getEndpoint().replace("/api", "/checkout/")));
        assertEquals(response.message.substring(response.message.lastIndexOf('/') + 1), response.key);
    }

    @Test
    public void unknownIdGivesError() throws Exception {
        assertNull(call(mService.getProductDetails(999, null), NetworkEvent.ERROR));
    }

    private static List<String> titles(List<Category> categories) {
        List<String> titles = new ArrayList<>();
        for (Category category : categories) {
            titles.add(category.title);
        }
        return titles;
    }
}
