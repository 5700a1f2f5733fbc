/*
 * Opens a lookbook page through PageHelper and checks its image pager and the shop-it button that
 * turns a page's tagged products into a product list. It also checks how the screen copes with a
 * second instance, an early back press and failed loads. Each lookbook starts from the intent
 * PageHelper records for a page of type lookbook with parameter "1", and pages() waits for the
 * pager adapter before any page is touched. Two tests point the api.endpoint system property at
 * another path under the server's endpoint and restore it in finally.
 */
package com.obvador.app.platform.view.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.FilteredResult;
import com.obvador.app.platform.model.LookbookImage;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.util.PageHelper;
import com.obvador.app.platform.view.product.ProductListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class LookbookTest extends ScreenTestBase {

    @Test
    public void lookbookPagesShopItOpensTheTaggedProducts() throws Exception {
        LookbookActivity lookbook = start(LookbookActivity.class, opened());
        ViewPager pager = pages(lookbook);
        // Page 2 has its shop-it button gone, while the tests below use the buttons of pages 0 and
        // 1.
        assertEquals(View.GONE, shopIt(pager, 2).getVisibility());

        shopIt(pager, 0).performClick();
        Intent products = nextStarted(lookbook);
        // Type 3 and the page title go to the product list, and the latest dialog must no longer
        // be showing once the intent is out.
        assertEquals(3, products.getIntExtra("productListType", 0));
        assertEquals("Summer lookbook", products.getStringExtra("title"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        List<Product> tagged = ((FilteredResult) products.getSerializableExtra("productsInLookbookImages")).products;
        assertEquals("Linen wrap dress Striped tee", tagged.get(0).title + " " + tagged.get(1).title);
        // Starting the product list with that intent must fill its list view.
        ListView shown = (ListView) start(ProductListActivity.class, products).findViewById(R.id.product_activity_list_view);
        await(() -> shown.getAdapter() != null && shown.getAdapter().getCount() > 0);
    }

    @Test
    public void aSecondLookbookShowsOnlyItsOwnPages() throws Exception {
        ViewPager first = pages(start(LookbookActivity.class, opened()));
        // Left without back (e.g. home from the shop-it list), then opened again.
        LookbookActivity second = start(LookbookActivity.class, opened());
        assertEquals(3, pages(second).getAdapter().getCount());
        // Back from the second leaves the first its own pages.
        second.onBackPressed();
        // Backing out of the second must leave the first pager's page count unchanged.
        assertEquals(3, first.getAdapter().getCount());
    }

    @Test
    public void backBeforeTheImagesArriveClosesTheLookbook() throws Exception {
        // Driven only through create and start, so back is pressed before the activity resumes.
        ActivityController<LookbookActivity> lookbook = Robolectric.buildActivity(LookbookActivity.class, opened()).create().start();
        lookbook.get().onBackPressed();
        assertTrue(lookbook.get().isFinishing());
        // Stopping and destroying run the rest of the lifecycle with the screen already finishing.
        lookbook.stop().destroy();
    }

    @Test
    public void anImageThatFailsToLoadIsShownWithoutItsSpinner() throws Exception {
        LookbookImage missing = new LookbookImage();
        missing.url = sServer.getEndpoint().replace("/api", "/missing.png");
        LookbookImageFragment image = LookbookImageFragment.newInstance(missing);
        FragmentManager fragments = start(LookbookActivity.class, opened()).getSupportFragmentManager();
        // The fragment is added without a container and the transaction run at once, so its view
        // exists before the wait. The check then needs only the failed load and the image view
        // shown.
        fragments.beginTransaction().add(image, null).commit();
        fragments.executePendingTransactions();
        View view = image.getView().findViewById(R.id.fragment_lookbook_image_view);
        await(() -> view.getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedShopItTakesTheProgressDialogDown() throws Exception {
        LookbookActivity lookbook = start(LookbookActivity.class, opened());
        ViewPager pager = pages(lookbook);
        System.setProperty("api.endpoint", sServer.getEndpoint() + "/missing");
        try {
            shopIt(pager, 1).performClick();
            // Shop-it on page 1 with the endpoint redirected must end with the dialog down and no
            // screen started.
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("api.endpoint", sServer.getEndpoint());
        }
        assertEquals(null, shadowOf(lookbook).getNextStartedActivity());
    }

    private static Intent opened() {
        Page page = new Page();
        page.pageType = "lookbook";
        page.title = "Summer lookbook";
        page.pageParameter = "1";
        new PageHelper(RuntimeEnvironment.getApplication(), page).openPage();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The pager once the lookbook's images are in. */
    private static ViewPager pages(LookbookActivity lookbook) throws InterruptedException {
        ViewPager pager = (ViewPager) lookbook.findViewById(R.id.activity_lookbook_viewpager);
        // The lambda yields null until the adapter is set and the pager after that, and that
        // result is what pages returns.
        return await(() -> pager.getAdapter() != null ? pager : null);
    }

    private static View shopIt(ViewPager pager, int page) {
        // instantiateItem hands back the fragment for that page, whose view holds the shop-it
        // button.
        LookbookImageFragment image = (LookbookImageFragment) pager.getAdapter().instantiateItem(pager, page);
        return image.getView().findViewById(R.id.fragment_lookbook_shopit_button);
    }
}
