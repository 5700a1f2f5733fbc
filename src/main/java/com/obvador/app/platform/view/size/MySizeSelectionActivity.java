/*
 * Lets the user pick sizes for one size group, with one tab and one MySizeSelectionFragment per
 * category, and save them to the server. Each pick arrives in onMySizeSelected, which updates
 * mSelectedSizes and rebuilds the comma-separated id string mSelectedIds. Done posts those ids
 * with the app guid. onNetworkEvent then chains the replies: POST_MY_SIZES starts a reload, and
 * GET_MY_SIZES stores the returned list in AppConfig.MySizes and finishes the activity. A progress
 * dialog covers the whole wait and is also dismissed on error or timeout.
 */
package com.obvador.app.platform.view.size;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.obvador.app.platform.PoqApplication;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.MySize;
import com.obvador.app.platform.model.MySizeCategory;
import com.obvador.app.platform.model.Size;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.StringHelper;
import com.obvador.app.platform.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MySizeSelectionActivity extends BaseActivity
        implements MySizeSelectionFragment.OnMySizeCategoryItemSelectListener {

    private ProgressDialog mProgressDialog;
    public static final String MY_SIZE = "mysize";
    private PagerSlidingTabStrip mTabStrip;
    private ViewPager mPager;
    private Button mDone;
    private MySize mMySize;
    private String mSelectedIds;
    /**
     * Seeded in onCreate with the sizes already marked selected, so a new pick in a category
     * replaces the earlier one instead of adding to it.
     */
    private List<Size> mSelectedSizes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        setContentView(R.layout.activity_my_size_selection);

        // The group extra is required, because title and categories are read below without null
        // checks.
        mMySize = (MySize) getIntent().getExtras().getSerializable(MY_SIZE);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            new ActionBarHelper()
                    .setHomeButton(actionBar, mMySize.title);
        }

        mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.activity_my_size_selection_tabs);
        mPager = (ViewPager) findViewById(R.id.activity_my_size_selection_pager);
        mDone = (Button) findViewById(R.id.activity_my_size_done);
        mPager.setAdapter(new SizePagerAdapter(getSupportFragmentManager()));

        // With three or fewer categories the tabs are stretched to share the strip width. With
        // more, each tab keeps its own width.
        if (mMySize.mySizesCategories.size() <= 3) {
            mTabStrip.setShouldExpand(true);
        }

        mTabStrip.setTabPaddingLeftRight(5);

        mTabStrip.setBackgroundColor(getResources().getColor(R.color.apptheme_sliding_pager_color));
        mTabStrip.setIndicatorColor(getResources().getColor(R.color.apptheme_sliding_pager_indicator_color));
        mTabStrip.setViewPager(mPager);
        mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // These labels only feed the analytics event sent when Done is pressed.
        final List<String> mySelectedSizes = new ArrayList<>();

        for (MySizeCategory myCategory : mMySize.mySizesCategories) {
            for (Size size : myCategory.mySizes) {
                if (size.isSelected) {
                    mSelectedSizes.add(size);
                    mySelectedSizes.add(size.size);
                }
            }
        }

        try {
            mDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mSelectedIds stays null until the first onMySizeSelected call, so Done does
                    // nothing unless a size has been picked on this screen, even when sizes were
                    // already selected.
                    if (mSelectedIds != null && !mSelectedIds.isEmpty()) {

                        Log.i("MySizeSelectionActivity", mSelectedIds);

                        mProgressDialog = ProgressDialog.show(MySizeSelectionActivity.this, null, getString(R.string.action_loading));

                        // The reply comes back later as POST_MY_SIZES in onNetworkEvent. The
                        // dialog stays up until GET_MY_SIZES, an error or a timeout.
                        getService().postMySizes(PoqApplication.getGuid(), mSelectedIds).execute();


                        PoqTracker.getProvider().logAnalyticsEvent("My Sizes", mMySize.title, StringHelper.ConvertListToString(mySelectedSizes));
                    }
                }
            });
        } catch (Exception exc) {

            Log.i("MySizeSelectionActivity", "" + exc.getMessage());
            exc.printStackTrace();
        }
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object data) {

        if (event == NetworkEvent.ERROR) {
            Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_SHORT).show();
        }

        // A failed post or reload ends the wait too, so the user can try again.
        if ((event == NetworkEvent.ERROR || event == NetworkEvent.TIMEOUT) && mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // Reloading after the post makes the stored list reflect what the server now holds, rather
        // than local state.
        if (event == NetworkEvent.POST_MY_SIZES) {
            getService().getMySizes(PoqApplication.getGuid()).execute();
        }

        if (event == NetworkEvent.GET_MY_SIZES) {

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            // The cast assumes GET_MY_SIZES data is an ArrayList of MySize. MySizesActivity
            // rebuilds its cards from this list in onResume once this activity finishes.
            AppConfig.MySizes = (ArrayList<MySize>) data;
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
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
    public void onMySizeSelected(Size selectedSize) {

        // Trace: stored [A in category 1, B in category 2]. Picking C in category 2 finds a match,
        // removes B and appends C, giving [A, C]. Picking D in category 3 finds none and appends
        // it, giving [A, C, D].
        if (mSelectedSizes.size() < 1) {

            mSelectedSizes.add(selectedSize);
        } else {

            boolean isFound = false;
            // The loop stops at the first match, so isFound ends true exactly when some stored
            // size has the same category id. The later reset to false only matters before a match.
            for (Size size : mSelectedSizes) {
                if (size.mySizesCategoryId == selectedSize.mySizesCategoryId) {
                    isFound = true;
                } else {
                    isFound = false;
                }

                if (isFound) {
                    break;
                }
            }

            if (isFound) {

                Size sizeToRemove = null;
                for (Size size : mSelectedSizes) {
                    if (size.mySizesCategoryId == selectedSize.mySizesCategoryId) {
                        sizeToRemove = size;
                        break;
                    }
                }

                // Only the first same-category entry is removed before the new size is appended,
                // so the new pick moves to the end of the list.
                mSelectedSizes.remove(sizeToRemove);
                mSelectedSizes.add(selectedSize);
            } else {
                mSelectedSizes.add(selectedSize);
            }
        }


        mSelectedIds = "";

        for (Size size : mSelectedSizes) {

            mSelectedIds += size.id + ",";
        }

        // Ids 12 and 7 give "12,7," and then "12,7". The list is never empty here, so a trailing
        // comma always exists to cut at.
        mSelectedIds = mSelectedIds.substring(0, mSelectedIds.lastIndexOf(','));

        Log.i("MySizeSelectionActivity", mSelectedIds);
    }

    private class SizePagerAdapter extends FragmentStatePagerAdapter {

        public SizePagerAdapter(FragmentManager fragmentManager) {

            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return mMySize.mySizesCategories.size();
        }

        /**
         * POSITION_NONE makes the pager drop and re-create every page when the data set changes,
         * instead of keeping existing fragments.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mMySize.mySizesCategories.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            // Count, titles and pages all index the same category list, so tab i always shows
            // category i.
            return MySizeSelectionFragment.newInstance(mMySize.mySizesCategories.get(position));
        }
    }
}
