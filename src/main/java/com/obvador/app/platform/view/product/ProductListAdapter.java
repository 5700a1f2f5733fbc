/*
 * Lays out products two per list row and adds one trailing loading row while more pages exist.
 * Drawing that row calls loadMoreData on the hosting activity once; the activity then passes the
 * grown list back through setItems, which recounts rows and refreshes the ListView.
 */
package com.obvador.app.platform.view.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Product;

import java.util.List;

/**
 * Adapter class which populates the top level list items on the Product List
 * Each TOP level list item contains two {@link ProductThumbnailView}.
 */
public class ProductListAdapter extends BaseAdapter {

    /**
     * Implemented by the context; called when the loading row is first drawn.
     */
    public interface ProductListDataLoader {
        void loadMoreData();
    }

    private final Context mContext;
    private final ProductListDataLoader mLoader;
    private int mCount;
    private List<Product> mItems;
    private boolean mHasMore;

    /**
     * Replaces the data and recounts rows. The list is held rather than copied, so changes the
     * caller makes to it show after the next recount.
     */
    public void setItems(List<Product> items, boolean hasMore) {
        mItems = items;
        mHasMore = hasMore;
        updateItemCount();
        notifyDataSetChanged();
    }

    /**
     * The context must also implement ProductListDataLoader, or construction throws
     * ClassCastException after the items are set.
     */
    public ProductListAdapter(Context context, List<Product> items, boolean hasMore) {
        mContext = context;
        setItems(items, hasMore);
        if (context instanceof ProductListDataLoader) {
            mLoader = (ProductListDataLoader) context;
        } else {
            throw new ClassCastException("Context needs to implement ProductListDataLoader interface!");
        }
    }

    /**
     * Example: 5 products give 2 full rows plus 1 half row, 3 in all; with hasMore the loading row
     * makes 4.
     */
    private void updateItemCount() {
        mCount = mItems.size() / 2;
        if (mItems.size() % 2 > 0)
            mCount++;
        // One extra trailing row shows the loading wheel while more pages exist. It is counted
        // here, so it stays while the next page loads.
        if (mHasMore)
            mCount++;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row position, not a product.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewToReturn;
        // Rows at or past the end of the products form the loading row: with 5 products, row 3
        // starts at index 6. The first draw requests the next page and clears mHasMore so later
        // redraws do not request again; the count is not recomputed, so the wheel stays until
        // setItems.
        if (position * 2 >= mItems.size()) {
            if (mHasMore) {
                mLoader.loadMoreData();
            }
            mHasMore = false;
            viewToReturn = LayoutInflater.from(mContext).inflate(R.layout.adapter_infinite_scroll_wheel, parent, false);
        } else {
            final Product product1 = mItems.get(position * 2);
            Product product2 = null;
            try {
                product2 = mItems.get(position * 2 + 1);
            } catch (IndexOutOfBoundsException ex) {
                // odd number of products: the last row has only one product
            }
            ViewGroup rowView = (ViewGroup) convertView;
            // A recycled view can be the loading row, recognised by its id, which has no
            // thumbnails, so a product row is inflated in its place.
            if (rowView == null || rowView.getId() == R.id.adapter_infinite_scroll) {
                rowView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.adapter_product_list_item, parent, false);
                ProductThumbnailView firstThumbnail = (ProductThumbnailView) rowView.getChildAt(0);
                ProductThumbnailView secondThumbnail = (ProductThumbnailView) rowView.getChildAt(1);
                firstThumbnail.initView();
                secondThumbnail.initView();
            }
            viewToReturn = rowView;

            ProductThumbnailView firstThumbnail = (ProductThumbnailView) rowView.getChildAt(0);
            ProductThumbnailView secondThumbnail = (ProductThumbnailView) rowView.getChildAt(1);

            firstThumbnail.setProduct(product1);
            firstThumbnail.setViewValues();

            // On a half row the second slot is hidden.
            if (product2 != null) {
                secondThumbnail.setVisibility(View.VISIBLE);
                secondThumbnail.setProduct(product2);
                secondThumbnail.setViewValues();
            } else {
                secondThumbnail.setVisibility(View.GONE);
            }
        }

        return viewToReturn;
    }
}
