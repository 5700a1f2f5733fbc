/*
 * Reads a keyword from the search field, starts a filtered-products request for it and, when the
 * reply arrives, opens ProductListActivity with the result. The reply comes later through the base
 * activity's onNetworkEvent callback, so the keyword is kept in mKeyword between the two steps.
 * The progress bar is visible while the request runs.
 */
package com.obvador.app.platform.view.search;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.FilteredResult;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.product.ProductListActivity;
import com.obvador.app.platform.view.product.ProductListType;

/**
 * Takes a keyword and opens the products that match it as a search result list.
 */
public class SearchActivity extends BaseActivity {

    private EditText    mKeywordText;
    private ProgressBar mProgressBar;
    /**
     * Last keyword sent; the reply handler copies it into the result's filters and uses it as the
     * list's title.
     */
    private String      mKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Change animation
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        setContentView(R.layout.activity_search);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            new ActionBarHelper().setHomeButton(actionBar, getString(R.string.title_search));
        }

        mProgressBar = (ProgressBar) findViewById(R.id.activity_search_progress);
        mKeywordText = (EditText) findViewById(R.id.activity_search_keyword);
        // Only the keyboard's Search action starts a search; returning false for any other action
        // leaves it to the default handling.
        mKeywordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    private void search(String keyword) {
        // An empty keyword asks for nothing.
        if (keyword.isEmpty()) {
            return;
        }
        // Stored before the request starts so the reply handler can read it.
        mKeyword = keyword;
        PoqTracker.getProvider().logAnalyticsEvent("Search", "Keyword", keyword);
        mProgressBar.setVisibility(View.VISIBLE);
        // Runs asynchronously; its outcome arrives in onNetworkEvent.
        getService().getFilteredProducts(keyword).execute();
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object result) {
        // Hidden for every event, success or failure, so a failed request never leaves the spinner
        // running.
        mProgressBar.setVisibility(View.GONE);

        if (event == NetworkEvent.GET_FILTERED_PRODUCTS) {
            FilteredResult searchResult = (FilteredResult) result;
            // The list asks for its next pages with the keyword kept in the result's filters.
            searchResult.filters.keyword = mKeyword;

            Intent intent = new Intent(this, ProductListActivity.class);
            intent.putExtra(ProductListActivity.PRODUCT_LIST_TYPE, ProductListType.PRODUCTS_IN_SEARCH_RESULT);
            intent.putExtra(ProductListActivity.PRODUCTS_IN_SEARCH_RESULT, searchResult);
            // The keyword also becomes the title of the list screen.
            intent.putExtra("title", mKeyword);
            startActivity(intent);
        } else {
            // Any event other than the filtered-products reply is reported as a load error.
            Toast.makeText(this, R.string.app_api_load_error, Toast.LENGTH_LONG).show();
        }
    }
}
