/*
 * Drives ProductActivity and the screens it opens under Robolectric, against the server sServer
 * set up by ScreenTestBase. Each test opens a screen with a hand-built intent and waits with await
 * until asynchronous loading shows in a view. It then clicks views and checks what follows: the
 * intents started, toasts, dialogs and stored data. Dialog fragments are found through
 * ProductListActivityTest.dialog, which idles the main looper before the lookup. Most tests go
 * through openLinenDress, so they start from a product whose details have already arrived.
 */
package com.obvador.app.platform.view.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obvador.app.platform.view.product.ProductListActivityTest.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.util.BagHelper;
import com.obvador.app.platform.util.images.TouchImageView;
import com.obvador.app.platform.view.review.ReviewActivity;
import com.obvador.app.platform.view.store.StoreActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The product screen opened with the product its callers send, against the shop stand-in.
 */
public class ProductActivityTest extends ScreenTestBase {

    /** Opens the blue linen dress (two pictures, three sizes, a red twin) and waits for its details. */
    private static ProductActivity openLinenDress() throws InterruptedException {
        // Only the id, external id, title and brand are set here; pictures, colours, sizes and
        // prices come from the server's answer for id 101, and the tests' assertions read those.
        Product product = new Product();
        product.id = 101;
        product.externalID = "AL-101";
        product.title = "Linen wrap dress";
        product.brand = "Alba";
        ProductActivity activity = start(ProductActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("product", product));
        // Every caller goes on to read or click views filled by the details answer, so returning
        // before the buy button is visible would race that load.
        await(() -> activity.findViewById(R.id.activity_product_buy).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * The cast is unchecked, so the id must name a TextView; the text is read at each call, which
     * lets await lambdas poll it.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void carouselImageOpensTheZoomableFullScreenPictures() throws Exception {
        ProductActivity activity = openLinenDress();
        ViewPager carousel = (ViewPager) activity.findViewById(R.id.product_activty_image_viewpager);
        // One carousel page per picture of product 101.
        assertEquals(2, carousel.getAdapter().getCount());
        carousel.setCurrentItem(1);
        // Idling lets the pager settle on page 1 and attach its fragment before the adapter is
        // asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = (Fragment) carousel.getAdapter().instantiateItem(carousel, 1);
        // The click goes to the second page's image view, so the full-screen intent should carry
        // index 1.
        page.getView().findViewById(R.id.fragment_product_view_image).performClick();

        // The click starts another activity rather than zooming in place; the started intent is
        // checked here and then used to start the full-screen screen by hand.
        Intent fullScreen = nextStarted(activity);
        // Default 0 differs from the expected 1, so a missing extra fails the check.
        assertEquals(1, fullScreen.getIntExtra(ProductImageFullScreenActivity.CURRENT_INDEX, 0));
        List<String> urls = fullScreen.getStringArrayListExtra(ProductImageFullScreenActivity.PRODUCT_IMAGES);
        // Picture addresses come from the endpoint with "/api" swapped for the image path, e.g.
        // ".../api" becomes ".../img/p101-1.png", listed in carousel order.
        assertEquals(Arrays.asList(sServer.getEndpoint().replace("/api", "/img/p101-1.png"),
                sServer.getEndpoint().replace("/api", "/img/p101-2.png")), urls);

        ProductImageFullScreenActivity pictures = start(ProductImageFullScreenActivity.class, fullScreen);
        ViewPager pager = (ViewPager) pictures.findViewById(R.id.activity_product_image_full_screen_view_pager);
        // The full-screen pager opens on the index it was sent, not on the first picture.
        assertEquals(1, pager.getCurrentItem());
        TouchImageView picture = (TouchImageView) pager.getChildAt(0).findViewById(R.id.fragment_product_view_image_fullscreen_view);
        // Both conditions are needed: zooming works on a loaded drawable, not just on a visible
        // view.
        await(() -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null);
        // A double tap zooms to the screen's maximum.
        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each a down followed 10 ms later by an up at the same point (10,
        // 10), form the double tap.
        for (long down : new long[] {now, now + 100}) {
            picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            picture.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // A zero tolerance demands exactly 4.
        assertEquals(4f, picture.getScaleX(), 0f);
        pictures.findViewById(R.id.activity_product_image_full_screen_button).performClick();
        // The close button finishes the full-screen activity rather than starting another.
        assertTrue(pictures.isFinishing());
    }

    @Test
    public void pictureThatFailsToLoadTakesTheSpinnerDown() throws Exception {
        // The picture's address answers 404.
        ProductImageFullScreenActivity pictures = start(ProductImageFullScreenActivity.class, new Intent()
                .putStringArrayListExtra(ProductImageFullScreenActivity.PRODUCT_IMAGES,
                        new ArrayList<>(Arrays.asList(sServer.getEndpoint().replace("/api", "/missing.png")))));
        // The first child must exist straight after start; a null here fails the test before any
        // waiting.
        View page = ((ViewPager) pictures.findViewById(R.id.activity_product_image_full_screen_view_pager)).getChildAt(0);
        // The image view turning visible after a 404 shows that the failed load still ended the
        // loading state; a screen stuck loading would time out in await.
        await(() -> page.findViewById(R.id.fragment_product_view_image_fullscreen_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void colourSwatchLoadsTheOtherColour() throws Exception {
        ProductActivity activity = openLinenDress();
        // Blue and £39.00 belong to the colour the product opens with.
        assertEquals("Blue", text(activity, R.id.activity_product_color_name));
        assertEquals("£39.00", text(activity, R.id.activity_product_now_price));
        LinearLayout swatches = (LinearLayout) activity.findViewById(R.id.activity_product_color_options);
        // One swatch per colour, so two for this product.
        assertEquals(2, swatches.getChildCount());
        // The second swatch asks for the red variant, and a dialog shows while it loads.
        swatches.getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The name changes only once the red product has arrived; by then the dialog is dismissed
        // and the price is the red one's.
        await(() -> text(activity, R.id.activity_product_color_name).equals("Red"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("£49.00", text(activity, R.id.activity_product_now_price));
    }

    @Test
    public void sizeChosenInThePickerGoesIntoTheBagAndItsBadge() throws Exception {
        ProductActivity activity = openLinenDress();
        activity.findViewById(R.id.activity_product_buy).performClick();
        // Looked up by the tag "AddToBag" after the click has shown the dialog.
        DialogFragment picker = dialog(activity, "AddToBag");
        NumberPicker sizes = (NumberPicker) picker.getDialog().findViewById(R.id.fragment_add_to_back_numberpicker_size);
        // Sizes appear in the product's order; setValue(1) picks the second, "10".
        assertEquals(Arrays.asList("8", "10", "12"), Arrays.asList(sizes.getDisplayedValues()));
        sizes.setValue(1);
        picker.getDialog().findViewById(R.id.fragment_add_to_bag_add).performClick();
        // Idling runs the add's follow-up work (toast, menu refresh) before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Added to your bag", ShadowToast.getTextOfLatestToast());
        BagItem line = new BagHelper(activity).getBagItems().get(0);
        // The SKU joins the external id and the chosen size: "AL-101" + "-" + "10".
        assertEquals("AL-101-10", line.sku);
        // The bag count sits in the action view of the bag menu item; one add gives "1".
        Menu menu = shadowOf(activity).getOptionsMenu();
        TextView badge = (TextView) menu.findItem(R.id.action_bag).getActionView().findViewById(R.id.actionbar_bag_count_text);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void bagThatCannotBeWrittenReportsOnlyTheFailure() throws Exception {
        ProductActivity activity = openLinenDress();
        // Storage fails: the preferences folder is a plain file.
        File preferences = new File(activity.getDataDir(), "shared_prefs");
        // listFiles is not null-checked, so the folder must already exist once the product has
        // opened.
        for (File file : preferences.listFiles()) {
            file.delete();
        }
        // An empty file with the folder's name replaces the folder, so later preference writes
        // fail; the assert confirms both the delete and the create succeeded.
        assertTrue(preferences.delete() && preferences.createNewFile());

        activity.findViewById(R.id.activity_product_buy).performClick();
        dialog(activity, "AddToBag").getDialog().findViewById(R.id.fragment_add_to_bag_add).performClick();
        // The failure shows the generic load-error text, and a toast count of one shows that no
        // success toast came as well.
        assertEquals(activity.getString(R.string.app_api_load_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void wishListAndShare() throws Exception {
        ProductActivity activity = openLinenDress();
        activity.findViewById(R.id.activity_product_like).performClick();
        // The wish-list dialog has its own tag and size picker; setValue(2) picks the third size.
        DialogFragment picker = dialog(activity, "AddToWishList");
        ((NumberPicker) picker.getDialog().findViewById(R.id.fragment_add_to_wish_list_numberpicker_size)).setValue(2);
        picker.getDialog().findViewById(R.id.fragment_add_to_wish_list_ok_button).performClick();
        // The wish-list add completes later, so the test waits for its toast instead of asserting
        // at once.
        await(() -> "Added to your wish list".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.activity_product_share).performClick();
        // Share starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is a fixed phrase, then the product title, then an address ending in the
        // product id 101.
        assertEquals("Have a look at Linen wrap dress https://shop.storefront.example/product/101",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeStockChoiceOfSizeAndStoreLeadsToTheStore() throws Exception {
        // The splash screen is loaded before the product opens; the store dialog is later expected
        // to offer exactly AppConfig.Stores.size() choices.
        loadSplash(new Intent());
        ProductActivity activity = openLinenDress();
        activity.findViewById(R.id.activity_product_change_size).performClick();
        DialogFragment sizes = dialog(activity, "Select Size");
        RadioGroup sizeChoices = (RadioGroup) sizes.getDialog().findViewById(R.id.fragment_select_size_radio_grup);
        // One radio button per size, three for this product.
        assertEquals(3, sizeChoices.getChildCount());
        // RadioGroup.check takes a view id, not a position, so this checks the button whose id is
        // 2.
        sizeChoices.check(2);
        sizes.getDialog().findViewById(R.id.fragment_select_size_continue).performClick();

        activity.findViewById(R.id.activity_product_change_store).performClick();
        DialogFragment stores = dialog(activity, "Select Store");
        // The store dialog reuses the size dialog's radio group id.
        RadioGroup storeChoices = (RadioGroup) stores.getDialog().findViewById(R.id.fragment_select_size_radio_grup);
        assertEquals(AppConfig.Stores.size(), storeChoices.getChildCount());
        storeChoices.check(1);
        // The label of child 1 is kept so it can be compared with the store passed on.
        String chosen = ((TextView) storeChoices.getChildAt(1)).getText().toString();
        stores.getDialog().findViewById(R.id.fragment_select_size_continue).performClick();

        activity.findViewById(R.id.activity_product_select_store).performClick();
        Intent store = nextStarted(activity);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        // The store travels as a Serializable extra; its name must match the chosen label.
        assertEquals(chosen, ((Store) store.getSerializableExtra("store")).name);
    }

    @Test
    public void reviewsListShowsTheProductsReviews() throws Exception {
        // Reviews are asked for by product id under the extra "review.product.id".
        ReviewActivity reviews = start(ReviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class).putExtra("review.product.id", 101));
        ListView list = (ListView) reviews.findViewById(R.id.activity_review_listView);
        await(() -> list.getVisibility() == View.VISIBLE);
        // Product 101 has two reviews, and rows keep the server's order.
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row for position 0.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Lovely fit", ((TextView) first.findViewById(R.id.adapter_review_list_item_title)).getText().toString());
        assertEquals("Ann", ((TextView) first.findViewById(R.id.adapter_review_list_item_username)).getText().toString());

        // A product with no reviews shows the empty list.
        ReviewActivity none = start(ReviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class).putExtra("review.product.id", 103));
        // With no reviews there is no row to wait for, so the test waits until the progress view
        // is gone, then checks that the empty list is still shown rather than hidden.
        await(() -> none.findViewById(R.id.activity_review_list_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, none.findViewById(R.id.activity_review_listView).getVisibility());
    }
}
