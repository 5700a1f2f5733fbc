package com.obvador.app.platform.view.wishlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvador.app.platform.model.Product;

import java.util.List;

/**
 * Adapter over the wish list's products. Each row is a WishListItemView on the wish-list screen's
 * context, which the row casts to its listener.
 */
public class WishListAdapter extends BaseAdapter {

    private Context       mContext;
    private List<Product> mItems;

    public WishListAdapter(Context context, List<Product> items) {
        mContext = context;
        mItems = items;
    }

    public void setItems(List<Product> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored: each position gets a new row.
        WishListItemView itemView = new WishListItemView(mContext);
        itemView.init(mItems.get(position));
        return itemView;
    }
}
