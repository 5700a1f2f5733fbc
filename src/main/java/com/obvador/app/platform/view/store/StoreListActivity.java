/*
 * Shows the configured stores in three swipeable tabs, a map, a nearby list and an alphabetical
 * list, and acts on the store the user picks. onCreate hides the pager behind a progress bar and
 * calls showViews, which builds the three fragments from AppConfig.Stores before displayStoreList
 * reveals the tabs. A GET_STORES_CLOSEST network event rebuilds the fragments from the delivered
 * list and shows them again. Picking a store on the map or a list either opens StoreActivity or
 * returns the store as this activity's result, depending on the list type given in the launching
 * intent.
 */
package com.obvador.app.platform.view.store;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.model.StoreList;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.compound.StoresListFragment;
import com.obvador.app.platform.view.compound.StoresMapFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Presents the list of stores in map and list fragment views.
 */
public class StoreListActivity extends BaseActivity implements StoresListFragment.StoreListItemClickListener, StoresMapFragment.StoreMapItemClickListener {

    // Request code for location services resolution
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Intent keys: STORE_LIST_TYPE is read in onCreate, and SELECTED_STORE carries the chosen
     * store back to the caller.
     */
    public static final String STORE_LIST_TYPE = "storeListType";
    public static final String SELECTED_STORE = "selectedStore";

    private ProgressBar mProgress;
    /**
     * Read by setSelectionAction to decide whether a pick opens the details or returns the store.
     */
    private int mStoreListType;
    private ViewPager mPager;
    private PagerSlidingTabStrip mTabStrip;
    private StoresListFragment mAllStoresFragment;
    private StoresListFragment mLocalStoresFragment;
    private StoresMapFragment mMapStoresFragment;
    /**
     * mStores keeps the source order for the nearby tab and the map; mStoresAll is a separate copy
     * sorted by name for the all-stores tab.
     */
    private List<Store> mStores;
    private List<Store> mStoresAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        setContentView(R.layout.activity_store_list);

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the extra is absent, which is the case mapped on the next line.
        mStoreListType = extras.getInt(STORE_LIST_TYPE);
        // Default to the detail type (1) when no type is provided
        mStoreListType = (mStoreListType == 0) ? StoreListType.STORE_FINDER : mStoreListType;
        Log.i("StoreList", "Store list type: " + mStoreListType);

        // Actionbar setup
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // An optional "title" extra overrides the default title; null and empty both fall back
            // to the string resource.
            String title = extras.getString("title");
            if (title == null || title.isEmpty())
                title = getString(R.string.title_activity_store_list);

            new ActionBarHelper().setHomeButton(actionBar, title);
        }

        // Show progress and hide the tabs and pager
        mProgress = (ProgressBar) findViewById(R.id.activity_store_list_progress);
        mPager = (ViewPager) findViewById(R.id.activity_store_list_pager);
        mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.activity_store_list_tabs);

        mProgress.setVisibility(View.VISIBLE);
        mPager.setVisibility(View.GONE);
        mTabStrip.setVisibility(View.GONE);

        // A limit of 3 keeps every page of the three-page adapter alive, so the map fragment is
        // not torn down when the user swipes to the last tab.
        mPager.setOffscreenPageLimit(3);

        // May reveal the pager at once from the cached AppConfig.Stores, before any network event
        // arrives.
        showViews();
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object obj) {
        // The error and stores checks are separate ifs, but only one of them can match a given
        // event.
        if (event == NetworkEvent.ERROR) {
            // General load error
            Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_SHORT).show();
        }
        if (event == NetworkEvent.GET_STORES_CLOSEST) {
            mProgress.setVisibility(View.GONE);

            // The payload is cast to a Store list; the unsorted list feeds the nearby tab and the
            // map, and a copy is sorted for the all-stores tab.
            mStores = (ArrayList<Store>) obj;
            mStoresAll = new ArrayList<Store>();

            for (Store store : mStores) {
                mStoresAll.add(store);
            }

            Collections.sort(mStoresAll, new StoreNameComparator());
            mAllStoresFragment = StoresListFragment.newInstance(new StoreList(mStoresAll), true);
            mLocalStoresFragment = StoresListFragment.newInstance(new StoreList(mStores), false);
            // The map here centres on AppConfig's latitude and longitude, without the first-store
            // fallback that showViews uses.
            mMapStoresFragment = StoresMapFragment.newInstance(new StoreList(mStores), AppConfig.latitude, AppConfig.longitude);

            // displayStoreList still decides visibility from AppConfig.Stores, not from the list
            // just received.
            displayStoreList();

            PoqTracker.getProvider().logAnalyticsEvent("Store List", "Count", String.valueOf(mStores.size()));
        }
    }

    private void displayStoreList() {
        try {
            // A null or empty list shows the no-stores message.
            if (AppConfig.Stores != null && AppConfig.Stores.size() > 0) {
                if (AppConfig.Stores.size() > 0) {
                    mProgress.setVisibility(View.GONE);
                    mPager.setVisibility(View.VISIBLE);
                    mTabStrip.setVisibility(View.VISIBLE);

                    // The adapter hands out the fragments already built, so this runs only after
                    // they are created, as both callers do.
                    mPager.setAdapter(new StoreListAdapter(getSupportFragmentManager()));

                    mTabStrip.setShouldExpand(true); // Use all available width for the widget
                    mTabStrip.setTabPaddingLeftRight(10);
                    mTabStrip.setIndicatorColor(getResources().getColor(R.color.apptheme_sliding_pager_indicator_color));

                    // Binding the strip after the adapter is set lets it read the three page
                    // titles.
                    mTabStrip.setViewPager(mPager);
                }
            } else {
                // No stores
                mProgress.setVisibility(View.GONE);
                ActionBar actionBar = getActionBar();
                if (actionBar != null)
                    new ActionBarHelper().setHomeButton(actionBar, "Back");

                Toast.makeText(this, getString(R.string.message_no_stores), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("StoreListActivity", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onStoreClickedOnList(Store store) {
        setSelectionAction(store);
    }

    @Override
    public void onStoreClickedOnMap(Store store) {
        setSelectionAction(store);
    }

    // Type 1 opens the store detail, type 2 returns the selected store
    private void setSelectionAction(Store store) {
        // Any other type value does nothing on selection.
        if (mStoreListType == StoreListType.STORE_FINDER) {
            openStoreDetail(store);
        } else if (mStoreListType == StoreListType.SET_MY_STORE) {
            returnSelectedStore(store);
        }
    }

    private void returnSelectedStore(Store store) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(SELECTED_STORE, store);
        // The caller receives the store under SELECTED_STORE with RESULT_OK, and finish() then
        // closes the list.
        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }

    private void openStoreDetail(Store store) {
        Log.i("StoreList", store.name + " is selected");

        Intent intent = new Intent(this, StoreActivity.class);
        // Pass the store object on to the full detail view
        intent.putExtra(StoreActivity.STORE_KEY, store);
        // AppConfig's coordinates become the start point of StoreActivity's directions link.
        intent.putExtra(StoreActivity.MY_CURRENT_LAT_KEY, AppConfig.latitude);
        intent.putExtra(StoreActivity.MY_CURRENT_LNG_KEY, AppConfig.longitude);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only the resolution request code has a case; the log line after the switch runs for
        // every code, including that one.
        switch (requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST :
                switch (resultCode) {
                    case Activity.RESULT_OK :
                        Log.d("StoreListActivity", "Connected to location services");
                        break;

                    default:
                        Log.d("StoreListActivity", "Location service error: ");
                }
        }
        Log.d("StoreListActivity", "Undefined request code:" + String.valueOf(requestCode));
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

    private void showViews()
    {
        // With no cached stores no fragments are built, and displayStoreList takes its no-stores
        // branch.
        if (AppConfig.Stores == null || AppConfig.Stores.isEmpty()) {
            displayStoreList();
            return;
        }

        // mStores is the same list object as AppConfig.Stores, so the names are sorted in a copy
        // to leave the shared order untouched.
        mStores = AppConfig.Stores;
        mStoresAll = new ArrayList<Store>();

        for(Store store : AppConfig.Stores) {
            mStoresAll.add(store);
        }

        Collections.sort(mStoresAll, new StoreNameComparator());

        mAllStoresFragment = StoresListFragment.newInstance(new StoreList(mStoresAll), true);
        mLocalStoresFragment = StoresListFragment.newInstance(new StoreList(mStores), false);

        // Without location services the map centres on the first store, which the check above
        // ensures.
        if(!AppConfig.isLocationServicesEnabled)
        {
            Store firstStore = AppConfig.Stores.get(0);
            mMapStoresFragment = StoresMapFragment.newInstance(new StoreList(mStores), firstStore.lat, firstStore.lng);
        }
        else
        {
            mMapStoresFragment = StoresMapFragment.newInstance(new StoreList(mStores), AppConfig.latitude, AppConfig.longitude);
        }
        displayStoreList();
    }

    /**
     * Orders stores alphabetically by name for the all-stores tab.
     */
    public class StoreNameComparator implements Comparator<Store>
    {
        @Override
        public int compare(Store lhs, Store rhs) {
            // The comparison ignores case, as the letter sections do, so "alpha" sorts before
            // "Zeta". A store with a null name throws.
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    }

    private class StoreListAdapter extends FragmentPagerAdapter {

        public StoreListAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Three fixed pages whose positions must match getPageTitle and getItem: 0 map, 1
            // local stores, 2 all stores.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";

            switch(position) {
                case 0:
                    title = getResources().getString(R.string.title_map);
                    break;
                case 1:
                    title = getResources().getString(R.string.title_local_stores);
                    break;
                case 2:
                    title = getResources().getString(R.string.title_all_stores);
                    break;
            }

            return title;
        }

        @Override
        public Fragment getItem(int position) {

            // Returns the fragment fields as they are at call time; a position outside 0 to 2
            // would give null, which getCount rules out.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = mMapStoresFragment;
                    break;
                case 1:
                    fragment = mLocalStoresFragment;
                    break;
                case 2:
                    fragment = mAllStoresFragment;
                    break;
            }

            return fragment;
        }
    }
}
