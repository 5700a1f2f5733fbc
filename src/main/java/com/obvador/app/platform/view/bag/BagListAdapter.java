package com.obvador.app.platform.view.bag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvador.app.platform.model.BagItem;

import java.util.List;

/**
 * Adapter over the bag's items. Each row is a BagItemView on the bag screen's context, which the
 * row casts to its listener.
 */
public class BagListAdapter extends BaseAdapter {

    private Context       mContext;
    private List<BagItem> mItems;

    public BagListAdapter(Context context, List<BagItem> items) {
        mContext = context;
        mItems = items;
    }

    public void setItems(List<BagItem> items) {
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
        BagItemView itemView = new BagItemView(mContext);
        itemView.init(mItems.get(position));
        return itemView;
    }
}
