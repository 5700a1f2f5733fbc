/*
 * Shows the reviews for one product. onCreate reads the product id from the launching intent and
 * shows a progress bar with the list hidden. When onNetworkServiceConnected runs, it requests that
 * product's reviews. The answer comes back through onNetworkEvent, which stores the list and hands
 * it to displayReviews to fill the ListView through a ReviewListAdapter.
 */
package com.obvador.app.platform.view.review;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.ProductReview;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ReviewActivity extends BaseActivity {

    private ListView            mReviewList;
    private ProgressBar         mProgressBar;

    /**
     * Set only from a GET_REVIEWS result. It is null until then, and also when that result was
     * null.
     */
    private List<ProductReview>     mProductReviews;
    private int                     mProductId;

    public static final String      PRODUCT_ID         = "review.product.id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        setContentView(R.layout.activity_review_list);

        // Set product ID passed in extras.
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is absent, so a launch without the extra requests reviews
        // for product id 0.
        mProductId = extras.getInt(PRODUCT_ID);

        // Setup action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            new ActionBarHelper().setHomeButton(actionBar, getString(R.string.title_activity_navigation_review));
        }

        // View callbacks and setup.
        mReviewList = (ListView) findViewById(R.id.activity_review_listView);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_review_list_progress);
        // The list stays hidden behind the progress bar until displayReviews swaps them.
        mProgressBar.setVisibility(View.VISIBLE);
        mReviewList.setVisibility(View.GONE);

        PoqTracker.getProvider().logAnalyticsEvent("Reviews Load", "ProductID", Integer.toString(mProductId));

    }

    private void displayReviews() {

        // The progress bar goes in every case. A null result shows the load-error message; an
        // empty one shows the empty list.
        mProgressBar.setVisibility(View.GONE);
        if (mProductReviews != null) {
            mReviewList.setVisibility(View.VISIBLE);

            // A fresh adapter is built on each call, wrapping the stored list directly.
            mReviewList.setAdapter(new ReviewListAdapter(getBaseContext(), mProductReviews));
        } else {
            showNoConnectionMessage();
        }
    }

    @Override
    protected void onNetworkServiceConnected() {

        // Get reviews for the product.
        getService().getProductReviews(mProductId).execute();
    }

    @Override
    protected void onNetworkEvent(NetworkEvent

            event, Object result) {

        Log.i("ReviewActivity", "NetworkEvent " + event);
        if (event == NetworkEvent.GET_REVIEWS) {


            // The result is cast to ArrayList, so a GET_REVIEWS result must be an ArrayList of
            // ProductReview or null. Any other type throws here.
            mProductReviews = (ArrayList<ProductReview>) result;

            displayReviews();
        } else {
            // For any event other than GET_REVIEWS, the progress bar stays visible and only the
            // error toast appears.
            showNoConnectionMessage();
        }
    }

    private void showNoConnectionMessage()
    {
        Toast.makeText(this, R.string.app_api_load_error, Toast.LENGTH_LONG).show();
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
    public void onBackPressed(){
        super.onBackPressed();
    }
}
