/*
 * Runs a web checkout in a WebView and watches its pages to detect a finished order. It clears
 * cookies, then loads the intent's URL with a Referer header. The WebViewClient hides add-products
 * pages and reloads the replacement URL, can inject a mobile stylesheet, and closes the activity
 * on the continue-shopping URL. After each page finishes, completion is checked by URL or title as
 * AppConfig.isCheckoutUrlBased selects; failing that, the page HTML goes back through the
 * PoqHtmlViewer JavaScript interface, which looks for an order marker and reads the order number.
 * Either path tracks mOrder and empties the bag.
 */
package com.obvador.app.platform.view.checkout;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Order;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.AnimationHelper;
import com.obvador.app.platform.util.BagHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class CheckoutActivity extends Activity {

    public static final String URL_KEY = "UrlKey";
    public static final String ORDER_KEY = "OrderKey";
    private LinearLayout mPrgressArea;
    private WebView mWebView;
    private Order mOrder;
    private String mSuccessUrl;
    private String mSuccessTitle;
    private String mAddProductsMatch;
    private String mAddProductsReplace;
    private String mContinueShoppingMatch;
    /**
     * Reset to false on every onPageFinished; it decides whether the HTML fallback runs and
     * whether the order is recorded.
     */
    private boolean mIsCheckoutCompleted;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Change animation
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        setContentView(R.layout.activity_checkout);

        // get URL
        final Bundle bundle = getIntent().getExtras();
        // A missing URL extra becomes an empty string rather than null.
        final String url = bundle.getString(URL_KEY, "");

        // configure action bar
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            new ActionBarHelper().setHomeButton(actionBar, getString(R.string.action_checkout));
        }
        mOrder = (Order) bundle.getSerializable(ORDER_KEY);
        mSuccessUrl = getString(R.string.checkout_success_url);
        mSuccessTitle = getString(R.string.checkout_success_title);
        mAddProductsMatch = getString(R.string.checkout_add_products_match);
        mAddProductsReplace = getString(R.string.checkout_add_products_replace);
        mContinueShoppingMatch = getString(R.string.checkout_continue_shopping_match);
        mWebView = (WebView) findViewById(R.id.checkout_web_view);
        mPrgressArea = (LinearLayout) findViewById(R.id.checkout_progress);

        final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        // Cookies are removed for all WebViews before loading, so the checkout starts without a
        // session from an earlier visit; sync writes the removal to storage.
        CookieManager.getInstance().removeAllCookie();
        cookieSyncManager.sync();

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes the interface under the name the injected script calls as window.PoqHtmlViewer,
        // which needs the JavaScript setting enabled on the line above.
        mWebView.addJavascriptInterface(new PoqJavaScriptInterface(), "PoqHtmlViewer");
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
                Log.d("Secure Checkout Console", message + " -- From line "
                        + lineNumber + " of "
                        + sourceID);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mPrgressArea.setVisibility(View.VISIBLE);

                // is this on the add products page?
                if (url.contains(mAddProductsMatch)) {
                    view.setVisibility(View.INVISIBLE);
                }

                // show loading when we're on the page we want
                if (url.contains(mAddProductsReplace)) {
                    new AnimationHelper().crossfade(view, mPrgressArea, 3500);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                mPrgressArea.setVisibility(View.GONE);

                if (url.contains(mAddProductsMatch)) {
                    // load the page we want on the domain we want
                    view.stopLoading();
                    view.loadUrl(mAddProductsReplace);
                }

                Log.i("Secure Checkout URL", url);

                // track where we're going
                PoqTracker
                        .getProvider()
                        .logAnalyticsEvent("Checkout URL Change",
                                "URL", url,
                                "Title", view.getTitle());

                // if successful
                mIsCheckoutCompleted = false;
                // Both tests are substring checks: any URL containing mSuccessUrl counts, or else
                // the page title must contain mSuccessTitle.
                if (AppConfig.isCheckoutUrlBased) {
                    mIsCheckoutCompleted = url.contains(mSuccessUrl);
                } else {
                    try {
                        // A null title throws here; the exception is printed and the flag stays
                        // false, so the HTML fallback runs.
                        mIsCheckoutCompleted = view.getTitle().contains(mSuccessTitle);
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Check html for tags
                if (!mIsCheckoutCompleted) {
                    // Sends the page's inner HTML, wrapped in a head tag, to
                    // PoqJavaScriptInterface.getHTML for its own completion check.
                    view.loadUrl("javascript:window.PoqHtmlViewer.getHTML('<head>'+" +
                            "document.getElementsByTagName('html')[0].innerHTML+" +
                            "'</head>');");
                }

                // Builds a script that appends a stylesheet link to the head, which the media
                // query limits to screens up to 767 pixels wide.
                if (AppConfig.isMobileCheckoutCssEnabled) {
                    // try to optimise for mobile shop
                    String mobileCheckoutCss = "var cssTag = document.createElement('link');";
                    mobileCheckoutCss += "cssTag.id ='poqmobilecss';";
                    mobileCheckoutCss += "cssTag.name = 'poqmobilecss';";
                    mobileCheckoutCss += "cssTag.rel = 'stylesheet';";
                    mobileCheckoutCss += "cssTag.type = 'text/css';";
                    mobileCheckoutCss += "cssTag.media = 'screen and (max-width: 767px)';";
                    mobileCheckoutCss += "cssTag.href = 'https://shop.storefront.example/css/mobile.css';";
                    mobileCheckoutCss += "document.getElementsByTagName('head')[0].appendChild(cssTag);";
                    view.loadUrl("javascript:" + mobileCheckoutCss);
                }

                // if order is complete then clear out the bag
                if (mIsCheckoutCompleted) {

                    PoqTracker
                            .getProvider()
                            .trackCompleteOrder(mOrder);

                    // clear out bag contents
                    new BagHelper(CheckoutActivity.this).clearProducts();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                boolean override;

                // Only an exact match is caught: returning true stops the WebView from loading it
                // and finish() closes the checkout, while other URLs get the default handling.
                if (url.equals(mContinueShoppingMatch)) {
                    // they're continuing to shop so destroy this webview and go back to shop
                    finish();
                    override = true;
                } else {
                    override = super.shouldOverrideUrlLoading(view, url);
                }

                return override;
            }
        });

        // Add the referer
        final Map<String, String> extraHeaders = new HashMap<>();
        // These headers go only with this first load; the later loadUrl calls in the client send
        // none.
        extraHeaders.put("Referer", "https://shop.storefront.example");

        mWebView.loadUrl(url, extraHeaders);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stays false if handling throws, so the item counts as unhandled.
        boolean handled = false;

        try {
            switch (item.getItemId()) {

                case android.R.id.home:
                    // go back
                    goBackToPreviousActivity();

                    handled = true;
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        } catch (Exception e) {
            Log.e("Checkout Menu Items", "" + e.getMessage());
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        goBackToPreviousActivity();
    }

    /**
     * Runs the default back behaviour, then uses the reverse transition animations so leaving
     * mirrors the entry set in onCreate.
     */
    public void goBackToPreviousActivity() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_out_in, R.anim.anim_in_out);
    }

    // Inner class to implement the javascript interface
    public class PoqJavaScriptInterface {

        @JavascriptInterface
        public void getHTML(final String html) {

            // Check for completed
            CheckOrderCompleteByHtml(html);
        }

        private void CheckOrderCompleteByHtml(final String html) {

            // Only HTML containing this exact comment marker counts as a completed order.
            if (html.contains("<!-- cmCreateOrderTag( -->")) {
                Log.i("Completed by tag", "cmCreateOrderTag");

                try {
                    final org.jsoup.nodes.Document doc = Jsoup.parse(html);
                    // Selects paragraphs directly under a div whose class attribute equals row
                    // add-bottom; only the first is used.
                    final List<org.jsoup.nodes.Element> node = doc.select("div[class=row add-bottom] > p");

                    final Element result = node.isEmpty() ? null : node.get(0);

                    Log.i("result", result.outerHtml());

                    // Takes the first run of digits in that paragraph's HTML, so a paragraph
                    // reading Order 48213 placed gives 48213.
                    final Pattern pattern = Pattern.compile("\\d+");
                    final Matcher matcher = pattern.matcher(result.outerHtml());
                    matcher.find();

                    mOrder.orderKey = matcher.group().toString();
                    Log.i("Order Number", mOrder.orderKey);
                }
                catch (Exception ex) {

                    // Reached when no paragraph or no digits were found: the error goes to
                    // analytics and mOrder keeps its previous orderKey, but the order is still
                    // tracked and the bag cleared below.
                    PoqTracker
                            .getProvider()
                            .logAnalyticsEvent("Checkout",
                                    "Error", ex.getMessage());

                    ex.printStackTrace();
                }

                PoqTracker
                        .getProvider()
                        .trackCompleteOrder(mOrder);

                // clear out bag contents
                new BagHelper(CheckoutActivity.this).clearProducts();
            }
        }
    }
}
