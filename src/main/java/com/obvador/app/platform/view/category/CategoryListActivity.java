/*
 * Shows one level of a category tree. It reads a parent category id and title from the launching
 * intent, shows a progress bar, and asks the network service for that parent's subcategories. The
 * result arrives in onNetworkEvent, which stores it and calls displayCategories. That method
 * either fills the list or, when nothing came back, shows an error toast. Tapping a row either
 * opens another instance of this activity one level deeper or opens the product list, so the back
 * stack mirrors the path taken through the tree.
 */
package com.obvador.app.platform.view.category;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.AnimationHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.product.ProductListActivity;
import com.obvador.app.platform.view.product.ProductListType;

import java.util.ArrayList;
import java.util.List;

public class CategoryListActivity extends BaseActivity {
    public static final String PARENT_CATEGORY_ID = "parentCategoryId";
    public static final String PARENT_CATEGORY_TITLE = "parentCategoryTitle";
    private ListView mListView;
    private int mParentCategoryId;
    private String mParentCategoryTitle;
    /**
     * Starts empty and is replaced by the network result; the click listener reads rows from it by
     * position, so it must stay the same list the adapter was built from.
     */
    private List<Category> mSubcategories = new ArrayList<Category>();
    private ProgressBar mProgressBar;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Change animation
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        setContentView(R.layout.activity_category_list);

        // get parent category from intent
        final Bundle bundleFrom = getIntent().getExtras();
        // getExtras() is dereferenced directly, so this activity must be started with extras; a
        // missing id reads as 0 and a missing title as null.
        mParentCategoryId = bundleFrom.getInt(PARENT_CATEGORY_ID);
        mParentCategoryTitle = bundleFrom.getString(PARENT_CATEGORY_TITLE);

        // configure action bar
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            new ActionBarHelper().setHomeButton(actionBar, mParentCategoryTitle);
        }

        // configure progress bar and display it
        mProgressBar = (ProgressBar) findViewById(R.id.activity_category_list_progress);
        // Main view
        mListView = (ListView) findViewById(R.id.activity_category_listView);

        // The spinner stays up and the list hidden until displayCategories crossfades between
        // them.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        PoqTracker
                .getProvider()
                .logAnalyticsEvent("Products List Load",
                        "Title", mParentCategoryTitle);

    }


    /**
     * Builds the adapter from an array copy of mSubcategories and wires row clicks; an empty list
     * instead hides the spinner, retitles the action bar and shows the load-error toast. Any
     * exception is only logged, leaving the views as they were.
     */
    private void displayCategories() {
        try {
            if (mSubcategories.size() > 0) {
                final CategoryListAdapter adapter = new CategoryListAdapter(
                        getBaseContext(),
                        mSubcategories.toArray(new Category[mSubcategories.size()]));
                mListView.setAdapter(adapter);
                new AnimationHelper().crossfade(mListView, mProgressBar, 200);

                // {{ click item listener
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // Indexing mSubcategories by position matches the adapter because both
                        // come from the same list in the same order.
                        final Category selectedCategory = mSubcategories.get(position);
                        if (selectedCategory.hasSubCategory) {
                            Log.i("Main Category", String.format("open sub category of %d",
                                    selectedCategory.categoryId, selectedCategory.subCategories));

                            // Passes the child's id and title as the new parent, so each level of
                            // drilling down is its own activity on the back stack.
                            final Intent intent = new Intent(CategoryListActivity.this, CategoryListActivity.class);
                            intent.putExtra(PARENT_CATEGORY_ID, selectedCategory.id);
                            intent.putExtra(PARENT_CATEGORY_TITLE, selectedCategory.title);
                            CategoryListActivity.this.startActivity(intent);
                        }
                        else {
                            // A category with no subcategories goes to the product list; the
                            // Category object itself travels in the intent, so putExtra needs it
                            // to be Serializable or Parcelable.
                            final Intent intent = new Intent(CategoryListActivity.this, ProductListActivity.class);
                            intent.putExtra("productListType", ProductListType.PRODUCTS_IN_CATEGORY);
                            intent.putExtra("productsInCategory", selectedCategory);
                            CategoryListActivity.this.startActivity(intent);
                        }
                    }
                });
                // }} click item listener

            } else {
                // should show message
                mProgressBar.setVisibility(View.GONE);
                // With nothing to show, the title falls back to the generic back label.
                final ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    new ActionBarHelper().setHomeButton(actionBar, getString(R.string.action_back));
                }
                showNoConnectionMessage();
            }

        } catch (final Exception e) {
            Log.e("HomeShopFragment", "" + e.getMessage());
        }
    }

    @Override
    protected void onNetworkServiceConnected() {
        Log.i("CategoryListActivity", "Loading subcategories of " + mParentCategoryId);

        // The reply is handled as a GET_CATEGORIES event in onNetworkEvent.
        getService().categories(mParentCategoryId).execute();
    }

    @Override
    protected void onNetworkEvent(final NetworkEvent event, final Object result) {
        Log.i("CategoryListActivity", "NetworkEvent " + event);

        // Every other event counts as a failure: it only shows the error toast and leaves the
        // spinner visible.
        if (event == NetworkEvent.GET_CATEGORIES) {
            mSubcategories = (ArrayList<Category>) result;
            displayCategories();
        }
        else {
            showNoConnectionMessage();
        }
    }

    private void showNoConnectionMessage() {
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
    public void onBackPressed() {
        super.onBackPressed();
    }
}
