/*
 * Feeds a pinned-section list of stores, optionally inserting a letter header before each run of
 * stores that share a first letter. The constructor builds the flattened row list once and marks
 * each header as a Store whose id is Integer.MIN_VALUE. getItemViewType, getView and
 * isItemViewTypePinned all key off that sentinel, so headers inflate their own layout and stay
 * pinned. The same pass fills mSections and mSectionStartingIndices, which back the SectionIndexer
 * methods for fast scrolling. Without headers the caller's list is used as is and every row is a
 * store.
 */
package com.obvador.app.platform.view.store;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Store;

import java.util.ArrayList;
import java.util.List;

public class StoreListAdapter extends BaseAdapter
        implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {

    protected static final int ITEM_VIEW_TYPE = 1;
    protected static final int HEADER_VIEW_TYPE = 0;
    private final Context mContext;
    /**
     * Rows in display order. With headers this is a new list mixing header sentinels and stores;
     * without them it is the list passed in.
     */
    private List<Store> mItems;
    private boolean mWithHeaders;
    private List<String> mSections;
    /**
     * For each section, the row position just after its header, that is the first store of that
     * letter; parallel to mSections by index.
     */
    private List<Integer> mSectionStartingIndices;

    public StoreListAdapter(Context context, List<Store> items, boolean withHeaders) {
        mContext = context;
        mWithHeaders = withHeaders;
        mSections = new ArrayList<>();
        mSectionStartingIndices = new ArrayList<>();
        if (withHeaders) {
            mItems = new ArrayList<>();
            int itemsCount = 0;
            String lastIndex = "";
            // Grouping only compares against the previous store's letter, case-insensitively, so
            // the input must already be sorted by first letter or one letter gets several headers.
            // A store with an empty name makes substring throw. Example: Apple, avon, Bath gives
            // rows [A, Apple, avon, B, Bath], sections [A, B] and starting indices [1, 4].
            for (Store store : items) {
                String currentIndex = store.name.substring(0, 1);
                if (currentIndex.equalsIgnoreCase(lastIndex)) {
                    mItems.add(store);
                    itemsCount++;
                } else {
                    lastIndex = currentIndex;
                    Store storeSeparator = new Store();
                    storeSeparator.name = currentIndex.toUpperCase();
                    // Sentinel id that marks this row as a header everywhere else in the adapter;
                    // a real store with this id would be drawn as a header.
                    storeSeparator.id = Integer.MIN_VALUE;
                    mItems.add(storeSeparator);
                    itemsCount++;
                    // itemsCount already includes the header at this point, so the recorded index
                    // is the position of the store added next, not of the header.
                    mSectionStartingIndices.add(itemsCount);
                    mSections.add(currentIndex.toUpperCase());
                    mItems.add(store);
                    itemsCount++;
                }
            }
        } else {
            mItems = items;
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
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
    public Store getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not store ids, so they change whenever rows shift.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        if (mWithHeaders) {
            Store itemForPosition = mItems.get(position);
            if (itemForPosition.id == Integer.MIN_VALUE) {
                return HEADER_VIEW_TYPE;
            } else {
                return ITEM_VIEW_TYPE;
            }
        } else
            return ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Headers and stores use different layouts. The view type count of 2 keeps the list from
        // passing a header view as convertView for a store row, or the other way round.
        Store adapterItem = mItems.get(position);
        TextView titleText;
        View view = convertView;
        if (adapterItem.id == Integer.MIN_VALUE) {
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.pinned_list_header_item, parent, false);
            }
            titleText = (TextView) view.findViewById(R.id.list_view_header_label);
        } else {
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.adapter_store_list_item, parent, false);
            }
            titleText = (TextView) view.findViewById(R.id.adapter_store_list_item_name);
        }

        if( view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_store_list_item, parent, false);
        }

        // Any failure while binding, such as a view id missing from the layout, is logged and the
        // row is returned partly filled.
        try {
            titleText.setText(adapterItem.name);
            if (adapterItem.id != Integer.MIN_VALUE) {
                TextView addressTitle = (TextView) view.findViewById(R.id.adapter_store_list_item_address);
                String store_address = "";
                // Address and city are joined with a comma only when city is present. For example,
                // 12 High St and Leeds give "12 High St, Leeds", while an empty address with city
                // Leeds gives ", Leeds".
                store_address +=  (adapterItem.address != null && !adapterItem.address.isEmpty())
                        ? adapterItem.address : "";
                store_address +=  (adapterItem.city != null && !adapterItem.city.isEmpty())
                        ? ", "+adapterItem.city : "";
                addressTitle.setText(store_address);

                //If location services is not available, hide distance area.
                LinearLayout distanceArea = (LinearLayout) view.findViewById(R.id.adapter_store_list_item_distance_area);
                if(!AppConfig.isLocationServicesEnabled){
                    distanceArea.setVisibility(View.GONE);
                }
                else{
                    TextView distanceTitle = (TextView) view.findViewById(R.id.adapter_store_list_item_distance);
                    // Distance is shown with two decimals in the default locale, so 3.456 becomes
                    // 3.46.
                    distanceTitle.setText(String.format("%.2f", adapterItem.distance));
                }

            }
        } catch (Exception e) {
            Log.e("StoreListAdapter", "" + e.getMessage());
        }

        return view;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == HEADER_VIEW_TYPE;
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the first store of the section, not its header row.
        return mWithHeaders ? mSectionStartingIndices.get(sectionIndex) : 0;
    }



    @Override
    public int getSectionForPosition(int position) {
        // Finds the first section starting after the position and returns the one before it. With
        // starts [1, 4], position 0 gives 0, position 2 gives 0, and position 4 finds no larger
        // start and gives 1.
        if (mWithHeaders) {
            for (int i = 0; i < mSectionStartingIndices.size(); i++) {
                if (mSectionStartingIndices.get(i) > position) {
                    return (i == 0) ? i : i - 1;
                }
            }
            // At or after the last section's start.
            return Math.max(0, mSectionStartingIndices.size() - 1);
        }
        return 0;
    }
}
