/*
 * Shows a two-column product list in one of five modes chosen by the int extra under
 * PRODUCT_LIST_TYPE, and handles sort, filter, pull-to-refresh, endless paging and clearing the
 * recently viewed list. Category and grouped-product lists are fetched once the network service
 * connects, while search, lookbook and recent lists arrive through the intent or local storage and
 * are shown in onCreate. Every response lands in onNetworkEvent, which either replaces the list
 * through displayProducts or appends a page to mResult.products and hands it to the existing
 * ProductListAdapter. mResult holds the current paging, filters and products and is shared by all
 * these paths, and mMoreDataInProgress marks a pending next-page request started by loadMoreData.
 */
package com.obvador.app.platform.view.product;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.model.Filter;
import com.obvador.app.platform.model.FilterSortField;
import com.obvador.app.platform.model.FilterSortType;
import com.obvador.app.platform.model.FilteredResult;
import com.obvador.app.platform.model.Paging;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.model.RecentListItem;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.network.Request;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.RecentListHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.common.MessageDialogFragment;
import com.obvador.app.platform.view.main.MainActivity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Product list activity that can list products in multiple cases:
 * <p/>
 * 1. If 'productListType' is set to PRODUCTS_IN_CATEGORY: Value in 'productsInCategory' shows what category product should be fetched from
 * 2. If 'productListType' is set to PRODUCTS_IN_SEARCH results: value in 'productsInSearchResults' will be shown on this list
 * 3. If 'productListType' is set to PRODUCTS_IN_LOOKBOOK_IMAGE: Value in 'productsInLookbookImages' shows a list of product related
 * to LookbookImage
 * 4. If 'productListType' is set to PRODUCTS_IN_RECENT_LIST: Recently viewed products
 * 5. If 'productListType' is set to PRODUCTS_IN_GROUPED_PRODUCTS: Value in 'productGrouped' is the master product whose
 * related products are listed
 */
public class ProductListActivity extends BaseActivity implements
        ProductThumbnailView.ProductThumbnailViewClickListener,
        SortDialogFragment.SortDialogListener,
        ProductListAdapter.ProductListDataLoader,
        SwipeRefreshLayout.OnRefreshListener,
        MessageDialogFragment.MessageDialogListener {

    /**
     * Extra keys: the category key carries the Category whose products are requested, while the
     * search and lookbook keys each carry a ready FilteredResult.
     */
    public static final String PRODUCTS_IN_CATEGORY = "productsInCategory";
    public static final String PRODUCTS_IN_SEARCH_RESULT = "productsInSearchResults";
    public static final String PRODUCTS_IN_LOOKBOOK_IMAGES = "productsInLookbookImages";
    /**
     * Key of the int extra holding one of the ProductListType constants; Bundle.getInt reads a
     * missing extra as 0, which matches no mode.
     */
    public static final String PRODUCT_LIST_TYPE = "productListType";
    public static final String PRODUCT_LIST_GROUPED_PRODUCTS = "productGrouped";
    /**
     * Pairs the FilterActivity launch with the check in onActivityResult.
     */
    public static final int FILTER_REQUEST_CODE = 1002;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True between loadMoreData and the response or error for that page; it tells onNetworkEvent
     * to append rather than replace.
     */
    private boolean mMoreDataInProgress;
    private ProgressBar mProgress;
    private ListView mListView;
    private LinearLayout mClearRecentListBar;
    private View mClearRecentList;
    private RelativeLayout mEmptyRecentlyView;
    private Button mShopNow;
    private Category mParentCategory;
    private SmoothProgressBar mMoreDataLoadinProgressbar;
    /**
     * One of the ProductListType constants, read once in onCreate and used to pick every
     * mode-specific branch.
     */
    private int mProductListType;
    private LinearLayout mMasterProductDetailsArea;
    private TextView mMasterProductTitle;
    private TextView mMasterProductPrice;
    private TextView mMasterProductSKU;
    private RatingBar mMasterProductRating;
    private TextView mMasterProductReviews;
    /**
     * Set only in grouped-products mode; its related IDs drive the request and its fields fill the
     * header area.
     */
    private Product mMasterProduct;
    //filter and sort
    private View mFilterButton;
    private View mSortButton;
    private LinearLayout mSortFilterBar;
    /**
     * Current sort choice; it is passed to the sort dialog as ordinals and added to every category
     * and search request.
     */
    private FilterSortField mSortField = FilterSortField.SORT_INDEX;
    private FilterSortType mSortType = FilterSortType.SORTINDEX;
    /**
     * Current list state: paging, selected filters, search keyword and products. It stays null in
     * category and grouped modes until the first response, which addFilterAndSortParams and
     * onNetworkEvent both test for.
     */
    private FilteredResult mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        setContentView(R.layout.activity_product_list);


        ActionBar bar = getActionBar();

        // Setup errors inside this block are logged and swallowed, so the button listeners below
        // are still attached.
        try {
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            // Configure the refreshing
            mSwipeRefreshLayout.setColorSchemeResources(R.color.apptheme_swipe_refresh_color_1,
                    R.color.apptheme_swipe_refresh_color_2,
                    R.color.apptheme_swipe_refresh_color_3,
                    R.color.apptheme_swipe_refresh_color_4);

            mProgress = (ProgressBar) findViewById(R.id.product_activity_list_progress);
            mListView = (ListView) findViewById(R.id.product_activity_list_view);
            mSortFilterBar = (LinearLayout) findViewById(R.id.product_activity_list_sort_filter_bar);
            mSortButton = findViewById(R.id.product_activity_list_sort);
            mFilterButton = findViewById(R.id.product_activity_list_filter);
            mClearRecentListBar = (LinearLayout) findViewById(R.id.product_activity_list_clear_recent_bar);
            mClearRecentList = findViewById(R.id.product_activity_list_clear_recent);
            mEmptyRecentlyView = (RelativeLayout) findViewById(R.id.activity_product_list_empty_history);
            mShopNow = (Button) findViewById(R.id.activity_product_list_shop_now);

            mMasterProductDetailsArea = (LinearLayout) findViewById(R.id.product_activity_master_product_details);
            mMasterProductTitle = (TextView) findViewById(R.id.product_activity_master_product_title);
            mMasterProductPrice = (TextView) findViewById(R.id.product_activity_master_product_price_range);
            mMasterProductSKU = (TextView) findViewById(R.id.product_activity_master_product_sku);
            mMasterProductRating = (RatingBar) findViewById(R.id.product_activity_master_product_rating);
            mMasterProductReviews = (TextView) findViewById(R.id.product_activity_master_product_reviews);
            // The master product header stays hidden until displayProducts runs in grouped mode.
            mMasterProductDetailsArea.setVisibility(View.GONE);


            mMoreDataLoadinProgressbar = (SmoothProgressBar) findViewById(R.id.product_activity_list_more_data_progress);
            mMoreDataLoadinProgressbar.setSmoothProgressDrawableColors(getResources().getIntArray(R.array.smooth_progressbar_colors));

            mEmptyRecentlyView.setVisibility(View.GONE);
            mMoreDataLoadinProgressbar.setVisibility(View.GONE);

            Bundle extras = getIntent().getExtras();
            mProductListType = extras.getInt(PRODUCT_LIST_TYPE);


            // Pull-to-refresh only reloads category lists, so every other mode disables the
            // gesture.
            if (mProductListType != ProductListType.PRODUCTS_IN_CATEGORY) {
                mSwipeRefreshLayout.setEnabled(false);
            }

            Log.i("ProductListActivity", String.valueOf(mProductListType));

            boolean hideProductList = false;
            // Category mode shows the full-screen progress now; its products are requested later
            // from onNetworkServiceConnected.
            if (mProductListType == ProductListType.PRODUCTS_IN_CATEGORY) {
                displayProgress();
                mParentCategory = (Category) extras.getSerializable(PRODUCTS_IN_CATEGORY);

                if (bar != null) {

                    new ActionBarHelper().setHomeButton(bar, mParentCategory.title);
                }
            } else {
                if (bar != null) {

                    // Other modes take their title from the "title" extra; grouped mode replaces
                    // it below with the master product's title.
                    new ActionBarHelper().setHomeButton(bar, extras.getString("title"));
                }

                //search result
                if (mProductListType == ProductListType.PRODUCTS_IN_SEARCH_RESULT) {
                    mResult = (FilteredResult) extras.getSerializable(PRODUCTS_IN_SEARCH_RESULT);

                    //lookbook images
                } else if (mProductListType == ProductListType.PRODUCTS_IN_LOOKBOOK_IMAGE) {
                    mResult = (FilteredResult) extras.getSerializable(PRODUCTS_IN_LOOKBOOK_IMAGES);
                    // Lookbook lists have no sort or filter bar.
                    hideFilterBar();

                    //recent list
                } else if (mProductListType == ProductListType.PRODUCTS_IN_RECENT_LIST) {


                    // The recent list is built locally as a single page, so hasMore works out
                    // false (1 < 1) and no further page is requested.
                    mResult = new FilteredResult();
                    mResult.paging = new Paging();
                    mResult.paging.currentPage = 1;
                    mResult.paging.totalPages = 1;
                    mResult.products = new ArrayList<>();

                    List<RecentListItem> items = new RecentListHelper(this).getRecentListItems();
                    for (RecentListItem rli : items) {
                        mResult.products.add(rli.product);
                    }

                    // With no history, the empty view with its Shop now button takes the list's
                    // place, and hideProductList skips displayProducts.
                    if (mResult.products.size() == 0) {
                        mClearRecentListBar.setVisibility(View.GONE);
                        hideFilterBar();
                        mProgress.setVisibility(View.GONE);
                        mEmptyRecentlyView.setVisibility(View.VISIBLE);
                        hideProductList = true;
                    }
                } else if (mProductListType == ProductListType.PRODUCTS_IN_GROUPED_PRODUCTS) {
                    // Grouped mode gets the master product here; mResult stays null until the
                    // related-products response arrives.
                    mMasterProduct = (Product) extras.getSerializable(PRODUCT_LIST_GROUPED_PRODUCTS);
                    Log.i("ProductListActivity", "Grouped products for " + mMasterProduct.title);
                    if (bar != null) {

                        new ActionBarHelper().setHomeButton(bar, mMasterProduct.title);
                    }

                }

                if (!hideProductList) {
                    //fill list with the products passed in
                    boolean hasMore = mResult.paging.currentPage < Math.round(mResult.paging.totalPages);
                    displayProducts(mResult.products, hasMore);
                }
            }
        } catch (Exception e) {
            Log.e("ProductListActivity", e.getMessage() + "");
        }


        //setup filter button
        try {

            // Hands the current result, including its selected filters, to FilterActivity; the
            // edited result comes back under the same key in onActivityResult.
            mFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent filterIntent = new Intent(ProductListActivity.this, FilterActivity.class);

                    filterIntent.putExtra("FilterResultKey", mResult);

                    startActivityForResult(filterIntent, FILTER_REQUEST_CODE);
                }
            });
        } catch (Exception e) {
            Log.e("ProductFilter", "" + e.getMessage());
        }

        //setup sort button
        try {
            // The dialog's choice comes back through the four-argument onDialogPositiveClick.
            mSortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment sortFragment = new SortDialogFragment();
                    Bundle bundle = new Bundle();
                    // The current choice travels as enum ordinals, which depend on the order the
                    // enum constants are declared in.
                    bundle.putInt("SortField", mSortField.ordinal());
                    bundle.putInt("SortType", mSortType.ordinal());
                    sortFragment.setArguments(bundle);
                    sortFragment.show(getFragmentManager(), "ShowSort");
                }
            });
        } catch (Exception e) {
            Log.e("ProductSort", "" + e.getMessage());
        }

        //setup clear recent list view
        mClearRecentList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation; YES arrives in the one-argument onDialogPositiveClick and
                // NO in onDialogNegativeClick.
                DialogFragment messageFragment = MessageDialogFragment.newInstance(getString(R.string.message_product_list_clear_title),
                        getString(R.string.message_product_list_clear_text),
                        getString(R.string.action_yes),
                        getString(R.string.action_no));
                messageFragment.show(getFragmentManager(), "ClearMessageDialog");
            }
        });

        //setup shop now button
        mShopNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK together with CLEAR_TASK finishes this and every other activity in the
                // task, so back from the main screen does not return here.
                Intent intent =
                        new Intent(ProductListActivity.this, MainActivity.class);
                // Clear back stack
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = false;
        // The recent list skips the base class's menu setup, so none of its items are added;
        // returning true still lets the menu be shown.
        if (mProductListType == ProductListType.PRODUCTS_IN_RECENT_LIST) {
            created = true;
        } else {
            created = super.onCreateOptionsMenu(menu);
        }
        return created;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only category and grouped lists need a network fetch, since the other modes already have
     * their data; requests go through getService(), so the first load waits for this callback.
     */
    @Override
    protected void onNetworkServiceConnected() {


        //products in category
        if (mProductListType == ProductListType.PRODUCTS_IN_CATEGORY
                || mProductListType == ProductListType.PRODUCTS_IN_GROUPED_PRODUCTS) {

            // false means no page number and the full-screen progress, as for any fresh load.
            getFilteredProducts(false);

        }

    }

    /**
     * Handles every response: an error undoes a pending next page, while category, grouped and
     * search results each choose by mMoreDataInProgress between appending to mResult.products in
     * the existing adapter and replacing mResult with a new adapter through displayProducts.
     */
    @Override
    protected void onNetworkEvent(NetworkEvent event, Object result) {

        // Turn off the refreshing.
        mSwipeRefreshLayout.setRefreshing(false);

        if (event == NetworkEvent.ERROR) {
            Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_SHORT).show();
            // A failed next page takes its page number back and ends the scroll, so the next
            // answer replaces the list as its request meant.
            if (mMoreDataInProgress) {
                mMoreDataInProgress = false;
                mResult.paging.currentPage--;
                mMoreDataLoadinProgressbar.setVisibility(View.GONE);
                ((ProductListAdapter) mListView.getAdapter()).setItems(mResult.products, false);
            }
        } else if (event == NetworkEvent.GET_PRODUCTS_IN_CATEGORY
                || event == NetworkEvent.GET_GROUPED_PRODUCTS) {
            if (result != null) {

                FilteredResult res = (FilteredResult) result;
                // The full-screen progress is hidden for any non-null result, appended pages
                // included.
                hideProgressAndDisplayList();

                boolean hasMore = false;
                boolean isFirstTime = false;
                // mResult is null only before the first category or grouped response, so that
                // response is adopted whole.
                if (mResult == null) {
                    isFirstTime = true;
                } else {
                    isFirstTime = false;
                }
                if (isFirstTime) {
                    Log.i("ProductListActivity", "First time loading");
                    mResult = res;
                }


                // The response's own paging: an append asked for the page loadMoreData raised, and
                // a refresh, sort or filter starts again from the first page.
                hasMore = res.paging.currentPage < Math.round(res.paging.totalPages);


                if (mMoreDataInProgress) {
                    mMoreDataInProgress = false;

                    //do not add products to list in case of first time,
                    //because those items are already added to mResult
                    if (!isFirstTime) {
                        mResult.products.addAll(res.products);
                    }
                    final boolean hasMore2 = hasMore;
                    // runOnUiThread runs the update at once when already on the main thread and
                    // posts it otherwise, since the adapter and ListView must only be touched
                    // there.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProductListAdapter adapter = (ProductListAdapter) mListView.getAdapter();
                            adapter.setItems(mResult.products, hasMore2);
                        }
                    });
                } else {

                    // A first load, refresh, sort or filter replaces the whole result, paging and
                    // filters included.
                    mResult = res;
                    Log.i("ProductsInCategoryFiltered", mResult.products.size() + "");

                    displayProducts(mResult.products, hasMore);

                }
            } else {
                Log.i("ProductsInCategoryFiltered", "no results");
            }
        } else if (event == NetworkEvent.GET_FILTERED_PRODUCTS) {
            FilteredResult res = (FilteredResult) result;
            hideProgressAndDisplayList();


            // As in the branch above, this is computed from the response's own paging.
            boolean hasMore = res.paging.currentPage < Math.round(res.paging.totalPages);


            // An empty next page goes through the append too, so it ends the scroll.
            if (res.products.size() > 0 || mMoreDataInProgress) {

                if (mMoreDataInProgress) {
                    //when additional data is loaded
                    mMoreDataInProgress = false;

                    mResult.products.addAll(res.products);


                    final boolean hasMore2 = hasMore;

                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProductListAdapter adapter = (ProductListAdapter) mListView.getAdapter();
                            adapter.setItems(mResult.products, hasMore2);
                        }
                    });
                } else {
                    //when new filter is applied
                    mResult = res;
                    displayProducts(mResult.products, hasMore);
                }
            } else {
                //when a new search returns no products
                mResult.paging = res.paging;
                // Paging and products come from the response while mResult keeps its own filters,
                // so the keyword and selections survive for the next filter or sort request.
                mResult.products = res.products;
                displayProducts(mResult.products, hasMore);
            }
        }

    }

    /**
     * FilterActivity returns the edited FilteredResult, which replaces mResult so
     * addFilterAndSortParams sends its selections, and the list reloads without a page number; a
     * cancelled filter screen changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == FILTER_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {

                mResult = (FilteredResult) data.getSerializableExtra("FilterResultKey");
                getFilteredProducts(false);
            }
        }
    }

    /**
     * Full-screen loading state: hides the list, header and bars until hideProgressAndDisplayList
     * or displayProducts shows the list again.
     */
    private void displayProgress() {
        mMasterProductDetailsArea.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        hideFilterBar();
        mClearRecentListBar.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the screen for a replaced result: bars for the mode, the grouped-products header
     * and a new ProductListAdapter over result. mResult must already be set, since the filter
     * label and header read it.
     */
    private void displayProducts(List<Product> result, boolean hasMore) {
        hideProgressAndDisplayList();

        if (mProductListType == ProductListType.PRODUCTS_IN_CATEGORY
                || mProductListType == ProductListType.PRODUCTS_IN_SEARCH_RESULT) {
            showFilterBar();
            TextView filterTextView = (TextView) mFilterButton;
            // %d needs an integral value, so totalResults is cast to long, dropping any fraction.
            String filterTitle = String.format(getString(R.string.action_product_list_filter), String.format("%d", (long) mResult.paging.totalResults));
            filterTextView.setText(filterTitle);
        } else {
            hideFilterBar();
        }

        if (mProductListType == ProductListType.PRODUCTS_IN_GROUPED_PRODUCTS) {
            // A missing field in the header is logged and leaves the header as filled so far; the
            // list below is still shown.
            try {
                mMasterProductDetailsArea.setVisibility(View.VISIBLE);
                mMasterProductTitle.setText(mMasterProduct.title);

                String priceText;
                // Two price entries are shown as a range from the first to the second; otherwise
                // only the master product's own price is shown as the lower bound.
                if (mResult.filters.prices != null && mResult.filters.prices.size() == 2) {
                    priceText = "From " + String.format(getString(R.string.product_thumbnail_price), mResult.filters.prices.get(0)) +
                            " to " + String.format(getString(R.string.product_thumbnail_price), mResult.filters.prices.get(1));

                    mMasterProductPrice.setText(priceText);
                } else {
                    priceText = "From " + String.format(getString(R.string.product_thumbnail_price), mMasterProduct.price);

                    mMasterProductPrice.setText(priceText);
                }

                // The code shown is the SKU of the first size.
                mMasterProductSKU.setText("Code: " + mMasterProduct.productSizes.get(0).sku);

                mMasterProductRating.setRating(mResult.averageRating);
                mMasterProductReviews.setText(String.format("(%d)", mResult.numberOfReviews));
            } catch (Exception e) {
                Log.e("ProductListActivity", "" + e.getMessage());
                e.printStackTrace();
            }
        }

        if (mProductListType == ProductListType.PRODUCTS_IN_RECENT_LIST) {
            mClearRecentListBar.setVisibility(View.VISIBLE);
        } else {
            mClearRecentListBar.setVisibility(View.GONE);
        }


        if (result != null) {
            // Each replaced result gets a new adapter; appended pages update the existing one
            // through setItems instead.
            ListAdapter adapter = new ProductListAdapter(this, result, hasMore);
            mListView.setAdapter(adapter);

            // Only an empty list with no further page counts as no products; an empty page with
            // more to come still shows the loading row.
            if (result.size() == 0 && !hasMore) {
                ActionBar bar = getActionBar();
                if (bar != null) {
                    new ActionBarHelper().setHomeButton(bar, getString(R.string.action_back));
                }

                Toast.makeText(getBaseContext(), R.string.message_product_list_no_products, Toast.LENGTH_SHORT).show();
            }
        } else {
            // A null list leaves the current adapter in place and shows an error message.
            ActionBar bar = getActionBar();
            if (bar != null) {

                new ActionBarHelper().setHomeButton(bar, getString(R.string.action_back));
            }
            Toast.makeText(this, R.string.message_product_list_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A product with more than one related ID is treated as a group and opens another instance of
     * this activity in grouped mode, with the product as master; any other product opens
     * ProductActivity.
     */
    @Override
    public void onProductClicked(Product product) {
        if (product.relatedProductIDs != null && product.relatedProductIDs.size() > 1) {
            Log.i("ProductListActivity", "Open product group list: " + product.title);
            //master product selected, open listview
            Intent intentProduct = new Intent(ProductListActivity.this, ProductListActivity.class);
            intentProduct.putExtra(PRODUCT_LIST_TYPE, ProductListType.PRODUCTS_IN_GROUPED_PRODUCTS);
            intentProduct.putExtra(PRODUCT_LIST_GROUPED_PRODUCTS, product);
            startActivity(intentProduct);
        } else {
            Log.i("ProductListActivity", "Product selected " + product.title);
            //remove old pictures
            product.productPictures = new ArrayList<>();

            //open product activity directly
            Intent intentProduct = new Intent(ProductListActivity.this, ProductActivity.class);
            intentProduct.putExtra("product", product);
            startActivity(intentProduct);
        }
    }

    /**
     * Sort dialog result: stores the choice, logs it to analytics, reloads with the current
     * filters and shows the chosen label on the sort button.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, FilterSortField sortField, FilterSortType sortType, String selectionText) {

        mSortField = sortField;
        mSortType = sortType;

        PoqTracker.getProvider().logAnalyticsEvent("Apply Sort", "Sort by", selectionText, "Order by", mSortType.getParamValue());

        // Passing false shows the full-screen progress and sends no page number, so the answer
        // replaces the list.
        getFilteredProducts(false);
        TextView sortTextView = (TextView) mSortButton;
        sortTextView.setText(selectionText);
    }

    /**
     * Confirmation from the clear-recent-list dialog: empties the stored history and the shown
     * list, then switches to the empty view.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        //YES pressed: make recent list empty

        new RecentListHelper(this).clearProducts();
        // The adapter was built with this same list instance, so clearing it also empties the
        // adapter's data; setItems counts its rows again and tells the list.
        mResult.products.clear();
        ((ProductListAdapter) mListView.getAdapter()).setItems(mResult.products, false);
        mEmptyRecentlyView.setVisibility(View.VISIBLE);

        mClearRecentListBar.setVisibility(View.GONE);
        hideFilterBar();
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        //NO pressed: do nothing
    }

    /**
     * Adds the current sort and, once a result exists, its selected price range, colors, sizes,
     * brands, categories and styles. The page number is added only for next-page loads, and
     * reloads leave it out. The request is changed in place, and the callers ignore the returned
     * value.
     */
    private Request addFilterAndSortParams(Request request, boolean withPaging) {
        request.addSortField(mSortField).addSortType(mSortType);

        if (mResult != null) {


            Filter filters = mResult.filters;
            request.addFilterMinPrice(filters.selectedMinPrice)
                    .addFilterMaxPrice(filters.selectedMaxPrice)
                    .addFilterColors(filters.selectedColors)
                    .addFilterSizes(filters.selectedSizes)
                    .addFilterBrands(filters.selectedBrands)
                    .addFilterCategories(filters.selectedCategories)
                    .addFilterStyles(filters.selectedStyles);

            if (withPaging) {
                // loadMoreData has already raised currentPage, e.g. from 2 to 3, so page 3 is
                // asked for.
                request.addPage(mResult.paging.currentPage);
            }
        }
        return request;
    }


    /**
     * Requests products depending on the product list type (products in category, related products
     * or search results)
     *
     * @param paging whether the current page is added to the request
     */
    private void getFilteredProducts(boolean paging) {
        if (!paging) //display progress bar only at first load, not in case of infinite scroll
        {
            displayProgress();
        }


        Request request = null;

        // Only category, grouped and search modes build a request; lookbook and recent lists send
        // nothing. Category requests use mParentCategory, read in onCreate.
        if (mProductListType == ProductListType.PRODUCTS_IN_CATEGORY) {

            request = getService().getProductsInCategory(mParentCategory.categoryId);

            //add paging to request
            addFilterAndSortParams(request, paging);

            request.execute();

        } else if (mProductListType == ProductListType.PRODUCTS_IN_GROUPED_PRODUCTS) {

            // Grouped requests send only the master's related IDs, with no sort, filter or page.
            request = getService().getRelatedProducts();
            request.addFilterGroupProductIds(mMasterProduct.relatedProductIDs);
            request.execute();
        } else if (mProductListType == ProductListType.PRODUCTS_IN_SEARCH_RESULT) {

            // Search requests read the keyword from mResult, which came with the intent or from
            // the last response.
            request = getService().getFilteredProducts(mResult.filters.keyword);
            //add paging to request
            addFilterAndSortParams(request, paging);
            request.execute();
        }


    }


    /**
     * Shows the list and hides both the full-screen and the bottom loading indicators.
     */
    private void hideProgressAndDisplayList() {
        mProgress.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        //infinite scroll
        mMoreDataLoadinProgressbar.setVisibility(View.GONE);

    }

    /**
     * Called by the adapter when its loading row is drawn. The flag and page number are set before
     * the request is built, so the raised page is sent and its answer appended; an error lowers
     * the page again.
     */
    @Override
    public void loadMoreData() {
        mMoreDataInProgress = true;
        mResult.paging.currentPage++;
        getFilteredProducts(true);

        // The slim bottom bar, not the full-screen progress, shows while the next page loads.
        mMoreDataLoadinProgressbar.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads only category lists, keeping sort and filters but sending no page number; the answer
     * reaches onNetworkEvent, which also stops the refresh spinner.
     */
    @Override
    public void onRefresh() {
        //when swipe to refresh is used
        if (mProductListType == ProductListType.PRODUCTS_IN_CATEGORY) {

            Request request = getService().getProductsInCategory(mParentCategory.categoryId);
            //add paging to request
            addFilterAndSortParams(request, false);

            request.execute();
        }
    }

    /**
     * The sort and filter bar appears only when the app configuration enables it.
     */
    private void showFilterBar() {
        if (AppConfig.ShowSortAndFilter) {
            mSortFilterBar.setVisibility(View.VISIBLE);
        } else {
            mSortFilterBar.setVisibility(View.GONE);
        }
    }

    private void hideFilterBar() {
        mSortFilterBar.setVisibility(View.GONE);
    }
}
