/*
 * Opens page screens from the page tree the splash load puts in AppConfig.Pages. Every test
 * therefore loads the splash first, then finds a page by id with HierarchyHelper and lets
 * PageHelper open it. The tests cover a page list leading to a detail page and a web page, mail
 * links inside that web page, and a category hub shown as tabs. They also check that each screen's
 * onRefresh reloads content from the API after the test has altered the page data.
 */
package com.obvador.app.platform.view.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.util.HierarchyHelper;
import com.obvador.app.platform.util.PageHelper;
import com.obvador.app.platform.view.compound.PagesFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The page screens PageHelper opens: page list, page detail with its action, web view page, category hub.
 */
public class PageScreensTest extends ScreenTestBase {

    @Test
    public void pageListOpensADetailPageWithItsActionAndALinkInTheWebView() throws Exception {
        loadSplash(new Intent());
        PageListActivity help = start(PageListActivity.class, opened(16));
        ListView list = (ListView) help.findViewById(R.id.fragment_pages_list_view);
        // Page 16 holds three sub-pages, one row each.
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        PageDetailActivity delivery = start(PageDetailActivity.class, shadowOf(help).getNextStartedActivity());
        // Item 0 opens a detail page, whose text is compared trimmed.
        assertEquals("Standard delivery takes three working days.", text(delivery, R.id.activity_page_detail_text));
        Button action = (Button) delivery.findViewById(R.id.activity_page_detail_action_button);
        assertEquals("Shop dresses", action.getText().toString());
        action.performClick();
        // The detail page's action opens the product list for category 11.
        assertEquals(11, ((Category) nextStarted(delivery).getSerializableExtra("productsInCategory")).categoryId);

        list.performItemClick(null, 1, 1);
        // Item 1 opens the web view screen rather than a detail page.
        Intent link = shadowOf(help).getNextStartedActivity();
        PageWebViewActivity returns = start(PageWebViewActivity.class, link);
        WebView web = (WebView) returns.findViewById(R.id.activity_page_web_view_component);
        // The web view loads the endpoint with "/api" swapped for "/html/163".
        assertEquals(sServer.getEndpoint().replace("/api", "/html/163"), shadowOf(web).getLastLoadedUrl());

        // Mail links go to a mail app, to their address, with whatever subject and body they carry.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@shop.test");
        assertEquals("help@shop.test", nextStarted(returns).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Query parameters are percent-decoded into their own extras. Here body comes before
        // subject, yet "Order%2042" still ends up as "Order 42" in EXTRA_TEXT and "Returns" in
        // EXTRA_SUBJECT, beside the address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@shop.test?body=Order%2042&subject=Returns");
        Intent mail = nextStarted(returns);
        assertEquals("help@shop.test Returns Order 42", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " "
                + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void categoryHubShowsEachHubPageAsATabFromTheChosenOne() throws Exception {
        loadSplash(new Intent());
        PageHubActivity hub = start(PageHubActivity.class, opened(4));
        ViewPager pager = (ViewPager) hub.findViewById(R.id.activity_page_hub_pager);
        // Page 4's hub has two tabs, and the pager opens on the tab titled Men.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Men", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        ListView men = tabList(pager, 1);
        assertEquals(2, men.getAdapter().getCount());
        // Row 1 of tab 1's list opens category 22.
        men.performItemClick(null, 1, 1);
        assertEquals(22, ((Category) shadowOf(hub).getNextStartedActivity().getSerializableExtra("productsInCategory")).categoryId);
    }

    @Test
    public void pageScreensRefreshFromTheApi() throws Exception {
        loadSplash(new Intent());
        Intent returnsIntent = opened(163);
        ((Page) returnsIntent.getSerializableExtra("pageDetailData")).body = "Old text";
        // A picture that fails to load is shown without its spinner.
        ((Page) returnsIntent.getSerializableExtra("pageDetailData")).thumbnailUrl = sServer.getEndpoint().replace("/api", "/missing.png");
        PageDetailActivity returns = start(PageDetailActivity.class, returnsIntent);
        assertEquals("Old text", text(returns, R.id.activity_page_detail_text));
        await(() -> returns.findViewById(R.id.activity_page_detail_thumbnail_image).getVisibility() == View.VISIBLE);
        // onRefresh fetches the page again, and the body must change from the altered text to the
        // API's.
        returns.onRefresh();
        await(() -> text(returns, R.id.activity_page_detail_text).equals("Return any item within 28 days."));

        // Removing the first sub-page of page 16 in AppConfig.Pages leaves the list two rows, and
        // the refresh must bring back the API's three.
        new HierarchyHelper().findPage(16, AppConfig.Pages).subPages.remove(0);
        PageListActivity help = start(PageListActivity.class, opened(16));
        ListView list = (ListView) help.findViewById(R.id.fragment_pages_list_view);
        assertEquals(2, list.getAdapter().getCount());
        ((PagesFragment) help.getSupportFragmentManager().findFragmentById(R.id.activity_page_list_frame)).onRefresh();
        await(() -> list.getAdapter().getCount() == 3);

        // Page 4 is taken out of the top level, so the hub opened from page 3 has one tab until
        // its fragment refreshes and the second returns.
        AppConfig.Pages.remove(new HierarchyHelper().findPage(4, AppConfig.Pages));
        PageHubActivity hub = start(PageHubActivity.class, opened(3));
        ViewPager pager = (ViewPager) hub.findViewById(R.id.activity_page_hub_pager);
        assertEquals(1, pager.getAdapter().getCount());
        ((PagesFragment) pager.getAdapter().instantiateItem(pager, 0)).onRefresh();
        await(() -> pager.getAdapter().getCount() == 2);
    }

    /** The intent PageHelper opens the page with that id with, as the drawer and page lists do. */
    private static Intent opened(int pageId) {
        // Needs AppConfig.Pages loaded, hence loadSplash at the start of each test. The returned
        // intent is the one recorded on the application.
        new PageHelper(RuntimeEnvironment.getApplication(), new HierarchyHelper().findPage(pageId, AppConfig.Pages)).openPage();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ListView tabList(ViewPager pager, int tab) {
        // instantiateItem returns the tab's PagesFragment, whose view holds its list.
        View page = ((PagesFragment) pager.getAdapter().instantiateItem(pager, tab)).getView();
        return (ListView) page.findViewById(R.id.fragment_pages_list_view);
    }

    private static String text(Activity activity, int id) {
        // The text is trimmed, so whitespace around the shown text does not affect the
        // comparisons.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }
}
