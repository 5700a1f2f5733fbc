/*
 * Shows brands in an alphabetized list with pinned letter headers. onCreate binds the list, its
 * progress bar and a click handler. When the network service connects, the activity requests the
 * brands, and the GET_BRANDS result is wrapped in a BrandListAdapter. Tapping a real brand row,
 * not a header, opens ProductListActivity with that Category as the products-in-category extra.
 */
package com.obvador.app.platform.view.page;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.hb.views.PinnedSectionListView;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.product.ProductListActivity;
import com.obvador.app.platform.view.product.ProductListType;

import java.util.List;

public class BrandActivity extends BaseActivity {

    private PinnedSectionListView mListView;
    private ProgressBar mProgressBar;

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		setContentView(R.layout.activity_brand);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {

            // getExtras() is dereferenced directly, so the launching intent must carry extras; the
            // "title" string is only read when an action bar exists.
            pageTitle = getIntent().getExtras().getString("title");
            new ActionBarHelper().setHomeButton(actionBar, pageTitle);
		}

        mProgressBar = (ProgressBar) this.findViewById(R.id.activity_brand_progress);
        mListView = (PinnedSectionListView) this.findViewById(R.id.activity_brand_list);
        mListView.setShadowVisible(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The adapter's list includes its generated header entries, so the position
                // indexes headers and brands alike.
                Category cat = (Category) mListView.getAdapter().getItem(position);

                // Section headers are not clickable.
                if (cat.id != Integer.MIN_VALUE) {
                    Intent intent = new Intent(BrandActivity.this, ProductListActivity.class);
                    intent.putExtra("productListType", ProductListType.PRODUCTS_IN_CATEGORY);
                    intent.putExtra("productsInCategory", cat);
                    startActivity(intent);
                }
            }
        });
	}

    @Override
    protected void onNetworkServiceConnected() {
        // The response comes back asynchronously through onNetworkEvent as
        // NetworkEvent.GET_BRANDS.
        getService().getBrands().execute();
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object result) {

        // The spinner is hidden and the list shown for every event, before its type is checked.
        mProgressBar.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        if (event == NetworkEvent.GET_BRANDS) {
            // The result is cast unchecked to a list of Category; the adapter groups brands in the
            // order given.
            BrandListAdapter adapter = new BrandListAdapter(BrandActivity.this, (List<Category>)result);
            mListView.setAdapter(adapter);
        }
    }
}
