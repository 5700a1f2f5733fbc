/*
 * Adapts a list of ProductReview to a ListView. It builds one ReviewItemView per requested
 * position and uses the position itself as the item id.
 */
package com.obvador.app.platform.view.review;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvador.app.platform.model.ProductReview;

import java.util.List;

public class ReviewListAdapter extends BaseAdapter {

    private Context             mContext;
    private List<ProductReview> mProductReviews;

    /**
     * Replaces the backing list and notifies the list view, so it asks again for count and rows.
     */
    public void setItems(List<ProductReview> items) {

        mProductReviews = items;
        notifyDataSetChanged();
    }

    public ReviewListAdapter(Context context, List<ProductReview> productReviews) {

        mContext = context;
        mProductReviews = productReviews;

    }

    @Override
    public int getCount() {

        // Requires a non-null list. ReviewActivity only builds this adapter when its list is
        // non-null.
        return mProductReviews.size();
    }

    @Override
    public Object getItem(int position) {

        return mProductReviews.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductReview productReview = mProductReviews.get(position);
        // convertView is not reused, so every call inflates a new row.
        ReviewItemView itemView = new ReviewItemView(mContext);
        itemView.init(productReview);
        return itemView;
    }
}
