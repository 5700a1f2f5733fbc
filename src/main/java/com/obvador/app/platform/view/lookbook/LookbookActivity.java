/*
 * Shows a lookbook's images as swipeable pages and opens a product list for an image's shop-it
 * action. onCreate reads the lookbook id and title from the intent extras and sets up page-change
 * analytics; once the network service connects, the images are requested and the spinner stands in
 * for the pager. Network events drive the rest: the image response rebuilds the page list and a
 * fresh adapter over it, the products response starts ProductListActivity, and errors hide
 * progress and show a toast. Pages call back through onShopItClicked, which shows a loading dialog
 * and requests that image's products.
 */
package com.obvador.app.platform.view.lookbook;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.FilteredResult;
import com.obvador.app.platform.model.LookbookImage;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.SmartFragmentStatePagerAdapter;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.product.ProductListActivity;
import com.obvador.app.platform.view.product.ProductListType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookbook viewer for images
 *
 */
public class LookbookActivity extends BaseActivity
        implements LookbookImageFragment.LookbookImageClickListener {


    /**
     * This activity's pages, read by its LookbookPagerAdapter. Each GET_LOOKBOOK_IMAGES response refills
     * it, and ResetImageCarousel replaces it.
     */
    private List<LookbookImageFragment> images = new ArrayList<LookbookImageFragment>();
    /**
     * Intent extra keys; the starting intent must carry extras, since onCreate reads both keys
     * from getExtras without a null check.
     */
    public static final String LOOKBOOK_ID = "lookbookId";
    public static final String LOOKBOOK_TITLE = "lookbookTitle";


    private int mLookbookId;
    private String mLookbookTitle;

    private ViewPager mViewPager;
    private ProgressBar mProgress;
    private ProgressDialog mProgressDialog;
    /**
     * Null until the first image response; ResetImageCarousel checks for that.
     */
    private SmartFragmentStatePagerAdapter adapterViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the entry animation pair to this activity's opening transition.
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        setContentView(R.layout.activity_lookbook);

        ActionBar actionBar = getActionBar();
        if (actionBar != null){
            actionBar.hide();
        }

        Bundle bundle = getIntent().getExtras();
        mLookbookId = bundle.getInt(LOOKBOOK_ID);
        mLookbookTitle = bundle.getString(LOOKBOOK_TITLE);

        /* BEGIN - Initialize UI */
        mProgress = (ProgressBar) findViewById(R.id.activity_lookbook_progress);
        mViewPager = (ViewPager) findViewById(R.id.activity_lookbook_viewpager);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page selection logs the zero-based index and that page's image URL;
                // position indexes images directly, so the list must match what the adapter shows.
                PoqTracker.getProvider().logAnalyticsEvent("Lookbook Open", "Page", String
                        .format("Current page: %d", position));
                PoqTracker.getProvider().logAnalyticsEvent("Lookbook Open", "Image URL",
                        images.get(position).getLookbookImage().url);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        /* END - Initialize UI */

        // Log
        PoqTracker.getProvider().logAnalyticsEvent("Lookbook Open", "Title", mLookbookTitle);


    }




    @Override
    protected void onNetworkServiceConnected() {
        // The spinner shows and the pager stays hidden until the image response arrives.
        mProgress.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.GONE);

        // Get the lookbook pictures
        getService().getLookbookImages(mLookbookId).execute();
    }

    @Override
    protected void onNetworkEvent(final NetworkEvent event, final Object result) {
        // Error and timeout hide both the spinner and the shop-it dialog; the events are checked
        // by separate ifs, so each branch stands on its own.
        if (event == NetworkEvent.ERROR || event == NetworkEvent.TIMEOUT) {
            mProgress.setVisibility(View.GONE);
            if (mProgressDialog != null) mProgressDialog.dismiss();
            Toast.makeText(this, getString(R.string.app_api_load_error),
                    Toast.LENGTH_SHORT).show();
        }

        if (event == NetworkEvent.GET_LOOKBOOK_IMAGES) {

            ArrayList<LookbookImage> lookbookImages = new ArrayList<>();
            // The result is cast to a list of LookbookImage and copied into a new list before use.
            lookbookImages.addAll((ArrayList<LookbookImage>) result);

            Log.i("LookbookActivity", "Received lookbook images: " + String.valueOf(lookbookImages.size()));

                // The page list is cleared and refilled with one fragment per image, in response
                // order.
                images.clear();
                for (LookbookImage image : lookbookImages) {
                    images.add(LookbookImageFragment.newInstance(image));
                }

                // Keeps up to three pages on each side of the current one alive.
                mViewPager.setOffscreenPageLimit(3);
                // A new adapter is built for every image response and reads the refilled list.
                adapterViewPager = new LookbookPagerAdapter(getSupportFragmentManager());
                mViewPager.setAdapter(adapterViewPager);

                mProgress.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);

            }

            if (event == NetworkEvent.GET_LOOKBOOK_IMAGE_PRODUCTS) {
                mProgressDialog.dismiss();

                // The products are wrapped in a FilteredResult and passed with the list type and
                // lookbook title as extras for the product list screen.
                FilteredResult filteredResult = new FilteredResult();
                filteredResult.products.addAll((ArrayList) result);

                Log.i("LookbookActivity", "Received lookbook image products: " + String.valueOf(filteredResult.products.size()));

                Intent productListIntent = new Intent(this, ProductListActivity.class);
                productListIntent.putExtra("productsInLookbookImages", filteredResult);
                productListIntent.putExtra("productListType", ProductListType.PRODUCTS_IN_LOOKBOOK_IMAGE);
                productListIntent.putExtra("title", mLookbookTitle);
                startActivity(productListIntent);

            }
        }


    /**
     * Inner, so it reads the images list of the activity that made it.
     */
    public class LookbookPagerAdapter extends SmartFragmentStatePagerAdapter {

        /**
         * Being inner, the adapter reads the activity's current images field, so a replaced list
         * is seen on the next notifyDataSetChanged.
         */
        public LookbookPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Fragment getItem(int position) {
            return images.get(position);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return "Page " + position;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so notifyDataSetChanged makes the pager
            // drop and re-create its pages; this is what lets ResetImageCarousel empty the pager.
            return POSITION_NONE;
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
        // The pages are released before super.onBackPressed finishes the activity.
        ResetImageCarousel();

        super.onBackPressed(); // To close the activity
    }


    private void ResetImageCarousel() {
        // Assigns a new empty list so the pager lets go of these pages. Before the images arrive
        // the pager has no adapter yet.
        images = new ArrayList<LookbookImageFragment>();
        if (adapterViewPager != null) adapterViewPager.notifyDataSetChanged();

    }


    @Override
    public void onShopItClicked(int lookbookPictureId) {

        PoqTracker.getProvider().logAnalyticsEvent("Lookbook ShopIt", "Shop it button clicked page:",
                String.valueOf(mViewPager.getCurrentItem()), "Title", mLookbookTitle);

        Log.i("LookbookActivity", "Open lookbook products for " + String.valueOf(lookbookPictureId));

        // The dialog is created once and reused; ProgressDialog.show already displays it, and
        // later taps show it again.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.action_loading));
        }

        mProgressDialog.show();
        // The products come back as GET_LOOKBOOK_IMAGE_PRODUCTS through onNetworkEvent.
        getService().getLookbookImageProduct(lookbookPictureId).execute();

    }
}
