/*
 * Hosts a PagesFragment listing the subpages of the page given by the PARENT_PAGE_ID extra, with
 * the "title" extra as the action bar title. The fragment asks for refreshes through startRefresh.
 * The activity then fetches that page, passes it with AppConfig.Pages to HierarchyHelper, and
 * tells the fragment to redraw for mParentPageId. The menu hides the my-profile item when the
 * listed parent is the first myprofile page.
 */
package com.obvador.app.platform.view.page;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.HierarchyHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.compound.PagesFragment;

import java.util.ArrayList;

/**
 * Activity that lists pages.
 */
public class PageListActivity extends BaseActivity implements PagesFragment.OnFragmentInteractionListener {

    public static final String PARENT_PAGE_ID = "parentPageId";

    private PagesFragment mPagesFragment;
    /**
     * Overwritten by startRefresh, so later refreshes, redraws and menu checks use the fragment's
     * id.
     */
    private int mParentPageId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        setContentView(R.layout.activity_page_list);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; a missing parent id reads as 0.
        pageTitle = extras.getString("title");
        mParentPageId = extras.getInt(PARENT_PAGE_ID);

        Log.i("PageListActivity", "Listing subpages of " + String.valueOf(mParentPageId));

        mPagesFragment = PagesFragment.newInstance(mParentPageId);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace swaps any fragment already in the frame; commit is applied asynchronously.
        fragmentManager.beginTransaction()
                .replace(R.id.activity_page_list_frame, mPagesFragment)
                .commit();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            new ActionBarHelper().setHomeButton(actionBar, pageTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            super.onCreateOptionsMenu(menu);

            // Hide the my profile button if we're on the first my profile page.
            for (Page page : AppConfig.Pages) {
                if (page.pageType.equals("myprofile")) {
                    if (page.id == mParentPageId) {
                        Log.i("ProductListActivity", "Hide my profile");
                        menu.findItem(R.id.action_myprofile).setVisible(false);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void startRefresh(int pageId) {
        mParentPageId = pageId;
        // The response arrives in onNetworkEvent as GET_PAGE.
        getService().getPage(mParentPageId).addRefresh().execute();
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object result) {

        // The refresh indicator stops for every event type.
        mPagesFragment.stopRefreshIndicator();
        if (event == NetworkEvent.GET_PAGE) {
            ArrayList<Page> pages = (ArrayList<Page>) result;

            // Only the first page of the result is passed to replacePage.
            new HierarchyHelper().replacePage(pages.get(0), AppConfig.Pages);

            // Redraws using the id last set by startRefresh.
            mPagesFragment.refreshListView(mParentPageId);
        }
    }
}
