/*
 * Shows each page of type "categoryhub" in AppConfig.Pages as a tab of a ViewPager, each backed by
 * a PagesFragment for that page's id. It opens on the tab matching the SELECTED_PAGE_ID extra.
 * setupViews rebuilds mCategoryTabs, which the pager adapter and page-change listener read, and
 * mPageId follows the selected tab. A refresh requested by a fragment refetches all pages; the
 * GET_PAGES result replaces AppConfig.Pages and setupViews runs again.
 */
package com.obvador.app.platform.view.page;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.astuetz.PagerSlidingTabStrip;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.compound.PagesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows the category hub pages as tabs.
 */
public class PageHubActivity extends BaseActivity implements PagesFragment.OnFragmentInteractionListener {

    /**
     * Extra key for the page id of the tab to open; a missing key reads as 0.
     */
    public static final String SELECTED_PAGE_ID = "SelectedPageId";
    private PagerSlidingTabStrip mTabStrip;
    private ViewPager mPager;

    private List<Page> mCategoryTabs;
    /**
     * Starts as the extra's value and is then updated to the id of each tab the user selects.
     */
    private int mPageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_hub);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            new ActionBarHelper().setHomeButton(actionBar, getString(R.string.title_categories));
        }

        mPageId = getIntent().getExtras().getInt(SELECTED_PAGE_ID);
        mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.activity_page_hub_tabs);
        mPager = (ViewPager) findViewById(R.id.activity_page_hub_pager);
        setupViews();
    }

    private void setupViews() {

        mCategoryTabs = new ArrayList<>();
        for (Page page : AppConfig.Pages) {
            // Each page must have a non-null pageType, or equals throws.
            if (page.pageType.equals("categoryhub")) {
                Log.i("PageHub", "Tab page id "+ page.id);
                mCategoryTabs.add(page);
            }
        }

        Log.i("PageHub", "Selected page id "+ mPageId);
        // If no tab matches mPageId, the first tab opens. On refresh, mPageId holds the last
        // selected tab, so that tab is reselected.
        int selectedIndex = 0;
        for (int index = 0; index < mCategoryTabs.size(); index++) {
            if (mCategoryTabs.get(index).id == mPageId) {
                selectedIndex = index;
                Log.i("PageHub", "Selected tab: " + selectedIndex);
                break;
            }
        }

        // A fresh adapter is created on each setupViews call.
        mPager.setAdapter(new HubPagerAdapter(getSupportFragmentManager()));
        mPager.setCurrentItem(selectedIndex);

        // If there are only a few tabs expand them to fill the width.
        if (mCategoryTabs.size() <= 3) {
            mTabStrip.setShouldExpand(true);
        }

        mTabStrip.setTabPaddingLeftRight(5);

        // Style the tabs.
        mTabStrip.setBackgroundColor(getResources().getColor(R.color.apptheme_sliding_pager_color));
        mTabStrip.setIndicatorColor(getResources().getColor(R.color.apptheme_sliding_pager_indicator_color));

        // The pager already has its adapter, whose getPageTitle supplies the tab labels.
        mTabStrip.setViewPager(mPager);

        mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Records the selected tab's id so a later setupViews reselects it.
                mPageId = mCategoryTabs.get(position).id;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object result) {

        // The base class handles the event first.
        super.onNetworkEvent(event, result);

        if (event == NetworkEvent.GET_PAGES) {
            // Replaces the shared global page list (unchecked cast) before the tabs are rebuilt
            // from it.
            AppConfig.Pages = (ArrayList<Page>)result;
            setupViews();
        }
    }

    @Override
    public void startRefresh(int pageId) {
        // The pageId argument is not used; the whole page list is requested.
        getService().pages().addRefresh().execute();
    }

    private class HubPagerAdapter extends FragmentStatePagerAdapter {

        public HubPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mCategoryTabs.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every fragment when the data set changes, so
            // no stale tab content is kept.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mCategoryTabs.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            Page currentCategory = mCategoryTabs.get(position);
            // Each tab's fragment lists the content of that hub page's id.
            return PagesFragment.newInstance(currentCategory.id);
        }
    }
}
