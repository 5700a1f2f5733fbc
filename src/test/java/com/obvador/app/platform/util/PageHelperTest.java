/*
 * Drives PageHelper.openPage over a table of page types and checks which activity it starts and
 * with which key extra, reading the shadow application's queue of started activities. Each row
 * builds a page with id 7 and title T, so an extra equal to 7 or T shows which page field the
 * screen is given. Rows ending in "-" expect nothing to start. The scan type is checked on its
 * own, since it starts for a result and only from an activity.
 */
package com.obvador.app.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.view.scan.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageHelperTest {

    /** pageType, pageParameter, actionParameter, then the screen and the extra it is given ("-" when nothing opens). */
    private static final String[][] ROUTES = {
            {"storefinder", null, null, "StoreListActivity storeListType=1"},
            {"mystore", null, null, "MyStoreActivity title=T"},
            {"link", "http://shop/help", null, "PageWebViewActivity webViewLink=http://shop/help"},
            {"myprofile", null, null, "PageListActivity parentPageId=7"},
            {"subpages", null, null, "PageListActivity parentPageId=7"},
            {"wishlist", null, null, "WishListActivity title=T"},
            {"mysizes", null, null, "MySizesActivity title=T"},
            {"category", "11", null, "ProductListActivity productsInCategory=11"},
            {"category", "11", "12", "ProductListActivity productsInCategory=12"},
            {"subcategories", "2", null, "CategoryListActivity parentCategoryId=2"},
            {"shop", "2", "3", "CategoryListActivity parentCategoryId=0"},
            {"categoryhub", null, null, "PageHubActivity SelectedPageId=7"},
            {"categoryhub", null, "4", "PageHubActivity SelectedPageId=4"},
            {"lookbook", "1", null, "LookbookActivity lookbookId=1"},
            {"recentlyviewed", null, null, "ProductListActivity productListType=4"},
            {"brands", null, null, "BrandActivity title=T"},
            {"page", null, null, "PageDetailActivity pageDetailData=7"},
            {"category", "eleven", null, "-"},
            {"header", null, null, "-"},
            {"separator", null, null, "-"},
            {"selectmysizes", null, null, "-"},
            {"selectmystore", null, null, "-"},
    };

    @Test
    public void eachPageTypeOpensItsScreenAndLeavesThePageAsItWas() {
        Application app = RuntimeEnvironment.getApplication();
        for (String[] route : ROUTES) {
            // A fresh page for each row, so a row never sees what an earlier one did to its page.
            Page page = page(route[0], route[1], route[2]);
            new PageHelper(app, page).openPage();
            // The failure message names the page type so a failing row is easy to spot; describe
            // reads the extra that the expected text names.
            assertEquals(route[0], route[3], describe(shadowOf(app).getNextStartedActivity(), route[3]));
            // The page is the drawer's own node in AppConfig.Pages: opening it must not change it.
            assertEquals(route[0], 7, page.id);
        }
    }

    @Test
    public void scanStartsForAResultFromAnActivityOnly() {
        Application app = RuntimeEnvironment.getApplication();
        new PageHelper(app, page("scan", null, null)).openPage();
        // With the application as context, no scan screen is started at all.
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PageHelper(activity, page("scan", null, null)).openPage();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static Page page(String type, String pageParameter, String actionParameter) {
        Page page = new Page();
        page.id = 7;
        page.title = "T";
        page.pageType = type;
        page.pageParameter = pageParameter;
        page.actionParameter = actionParameter;
        return page;
    }

    private static String describe(Intent intent, String expected) {
        if (intent == null) {
            return "-";
        }
        // Keeps the word before "=" that follows a space: "ProductListActivity
        // productsInCategory=11" gives productsInCategory. The key comes from the expected text,
        // so a wrong screen still gives a comparable string.
        String key = expected.replaceAll(".* (\\w+)=.*", "$1");
        Object value = intent.getExtras().get(key);
        // Categories and pages are reduced to their ids, so "productsInCategory=12" compares the
        // Category's categoryId and "pageDetailData=7" the Page's id; other extras print as they
        // are.
        value = value instanceof Category ? ((Category) value).categoryId : value instanceof Page ? ((Page) value).id : value;
        // The class name loses its package, keeping only what follows the last dot.
        return intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + key + "=" + value;
    }
}
