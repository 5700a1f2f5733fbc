package com.obvador.app.platform.view.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Order;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.util.BagHelper;
import com.obvador.app.platform.view.checkout.CheckoutActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bag as the menu opens it, and its checkout against the shop stand-in.
 */
public class BagTest extends ScreenTestBase {

    @Test
    public void bagListsItsItemsChangesAQuantityRemovesAndClears() throws Exception {
        // The bag is stored before the activity starts, since the screen shows what BagHelper
        // holds when it opens.
        fill();
        BagActivity bag = start(BagActivity.class, new Intent());
        ListView list = (ListView) bag.findViewById(R.id.activity_bag_item_list);
        assertEquals(2, list.getAdapter().getCount());
        // Dress at its special 39 plus two tees at 15 gives 39 + 30 = 69 over 1 + 2 = 3 items.
        assertEquals("£69.00 In your bag: 3 ITEMS", totals(bag));
        View dress = list.getChildAt(0);
        // The row shows the special price 39 as the now price and the list price 49 as the was
        // price.
        assertEquals("Linen wrap dress £39.00 £49.00", ((TextView) dress.findViewById(R.id.fragment_bag_item_title)).getText() + " "
                + ((TextView) dress.findViewById(R.id.fragment_bag_item_product_now_price)).getText() + " "
                + ((TextView) dress.findViewById(R.id.fragment_bag_item_product_was_price)).getText());

        // The user picks 3 (Robolectric's setSelection would report the choice twice).
        Spinner quantity = (Spinner) list.getChildAt(0).findViewById(R.id.fragment_bag_item_quantity);
        // Position 2 of the quantity list stands for 3, so the dress becomes 3 × 39 = 117; with
        // the tees' 30 that gives 147 over 5 items, and the new count is stored at once.
        quantity.getOnItemSelectedListener().onItemSelected(quantity, null, 2, 2);
        assertEquals("£147.00 In your bag: 5 ITEMS", totals(bag));
        assertEquals(3, new BagHelper(bag).getBagItems().get(0).count);

        list.getChildAt(0).findViewById(R.id.fragment_bag_item_remove).performClick();
        // Removing asks for confirmation; the positive button drops the dress, leaving the tees at
        // 2 × 15 = 30.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("£30.00 In your bag: 2 ITEMS", totals(bag));
        assertEquals("Striped tee", ((BagItemView) list.getChildAt(0)).getItem().product.title);

        bag.findViewById(R.id.activity_bag_clear_items).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("£0.00 In your bag: 0 ITEMS", totals(bag));
        // Once the bag is cleared the empty view is shown.
        assertEquals(View.VISIBLE, bag.findViewById(R.id.activity_bag_empty).getVisibility());
        assertTrue(new BagHelper(bag).getBagItems().isEmpty());
    }

    @Test
    public void openingTheBagKeepsACountBeyondTheQuantityList() throws Exception {
        // The same size added twice: 12 is not in the quantity list, so the row's spinner shows 2.
        BagHelper helper = new BagHelper(RuntimeEnvironment.getApplication());
        // Two adds of the same product and size merge into one line of 6 + 6 = 12.
        helper.addProduct(new BagItem(product(107, "Striped tee", 15, 0), "M", 1072, 6, "ST-M", null));
        helper.addProduct(new BagItem(product(107, "Striped tee", 15, 0), "M", 1072, 6, "ST-M", null));
        BagActivity bag = start(BagActivity.class, new Intent());
        // Idling runs any selection the spinner reports once laid out; the total 12 × 15 = 180 and
        // the stored 12 show that report does not overwrite the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("£180.00 In your bag: 12 ITEMS", totals(bag));
        assertEquals(12, helper.getBagItems().get(0).count);
    }

    @Test
    public void checkoutPostsTheOrderAndItsSuccessPageClearsTheBag() throws Exception {
        fill();
        BagActivity bag = start(BagActivity.class, new Intent());
        bag.findViewById(R.id.activity_bag_checkout).performClick();
        // Checkout passes the order under OrderKey and the checkout URL under UrlKey; the order's
        // total matches the bag's 69.
        Intent checkoutIntent = nextStarted(bag);
        Order order = (Order) checkoutIntent.getSerializableExtra("OrderKey");
        assertEquals(69f, order.totalPrice, 0.001);

        CheckoutActivity checkout = start(CheckoutActivity.class, checkoutIntent);
        WebView web = (WebView) checkout.findViewById(R.id.checkout_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(checkoutIntent.getStringExtra("UrlKey"), url);
        assertEquals("https://shop.storefront.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // The storefront's add-products page gives way to its basket page on that same domain.
        List<String> loaded = new ArrayList<>();
        shadowOf(web).getWebViewClient().onPageFinished(new WebView(checkout) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        }, "https://shop.storefront.example/checkout/add");
        assertEquals("https://shop.storefront.example/checkout/basket", loaded.get(0));

        // The user pays on the checkout page, which leads to the stand-in's order complete page.
        String payUrl = new URL(new URL(url), find(fetch(url), "href=\"(.*?)\"")).toString();
        finishLoading(checkout, payUrl, find(fetch(payUrl), "<title>(.*?)</title>"));
        assertTrue(new BagHelper(checkout).getBagItems().isEmpty());
        // Completion is also logged under the PoqTracker tag with the order key and the total as
        // 69.0.
        assertTrue(ShadowLog.getLogsForTag("PoqTracker").stream().anyMatch(log -> log.msg.equals("Order " + order.orderKey + ": 69.0")));
    }

    @Test
    public void checkoutCompletesOnTheSuccessTitleOrTheOrderTagOnly() throws Exception {
        fill();
        Order order = new Order();
        order.orderKey = "1";
        // The intent is built by hand, so no order is posted to the server.
        CheckoutActivity checkout = start(CheckoutActivity.class, new Intent().putExtra("UrlKey", "https://shop.test/checkout/1")
                .putExtra("OrderKey", order));
        WebView web = (WebView) checkout.findViewById(R.id.checkout_web_view);
        // Completion goes by the title, not the URL; otherwise the page's HTML is asked for.
        WebView page = finishLoading(checkout, "https://shop.test/checkout/success", "Checkout");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.PoqHtmlViewer.getHTML("));
        // The interface the activity registered is called directly with HTML, as the page's script
        // would call it.
        CheckoutActivity.PoqJavaScriptInterface html = (CheckoutActivity.PoqJavaScriptInterface) shadowOf(web).getJavascriptInterface("PoqHtmlViewer");
        // Without the cmCreateOrderTag marker the bag is left alone, even though an order number
        // is present.
        html.getHTML("<head><div class=\"row add-bottom\"><p>Order 123</p></div></head>");
        assertEquals(2, new BagHelper(checkout).getBagItems().size());

        // With the marker, the number in "Your order number is 4567." becomes the order's key and
        // the bag is cleared.
        html.getHTML("<head><!-- cmCreateOrderTag( --><div class=\"row add-bottom\"><p>Your order number is 4567.</p></div></head>");
        assertEquals("4567", order.orderKey);
        assertTrue(new BagHelper(checkout).getBagItems().isEmpty());

        // A link back to the storefront's root finishes the checkout screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.storefront.example/");
        assertTrue(checkout.isFinishing());
    }

    /** A blue dress on special price, and two tees. */
    private static void fill() {
        BagHelper bag = new BagHelper(RuntimeEnvironment.getApplication());
        bag.addProduct(new BagItem(product(101, "Linen wrap dress", 49, 39), "S", 1011, 1, "LWD-B-S", null));
        bag.addProduct(new BagItem(product(107, "Striped tee", 15, 0), "M", 1072, 2, "ST-M", null));
    }

    /**
     * A specialPrice of 0 means no special price, as the tees' total of 2 × 15 shows.
     */
    private static Product product(int id, String title, float price, float specialPrice) {
        Product product = new Product();
        product.id = id;
        product.title = title;
        product.price = price;
        product.specialPrice = specialPrice;
        return product;
    }

    private static String totals(BagActivity bag) {
        return text(bag, R.id.activity_bag_total) + " " + text(bag, R.id.activity_bag_total_items) + " " + text(bag, R.id.activity_bag_total_items_label);
    }

    private static String text(BagActivity bag, int id) {
        return ((TextView) bag.findViewById(id)).getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the button click posts to the main looper before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reports a page as loaded, as the checkout's web view would; returns the web view it then acts on. */
    private static WebView finishLoading(CheckoutActivity checkout, String url, String title) {
        WebView web = (WebView) checkout.findViewById(R.id.checkout_web_view);
        WebView loaded = new WebView(checkout) {
            @Override
            public String getTitle() {
                return title;
            }
        };
        shadowOf(web).getWebViewClient().onPageFinished(loaded, url);
        return loaded;
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String find(String html, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(html);
        // Fails with the pattern as its message if the page lacks it; group 1 is the capture of
        // the first match.
        assertTrue(regex, matcher.find());
        return matcher.group(1);
    }
}
