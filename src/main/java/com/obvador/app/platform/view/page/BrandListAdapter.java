/*
 * Flattens a list of categories into one list, inserting a synthetic header Category (id
 * Integer.MIN_VALUE) whenever the first letter changes. That id flag drives the view type, the row
 * layout and which rows pin. During construction, the adapter also fills two parallel lists,
 * section letters and section start positions, which back the SectionIndexer methods. Letters are
 * compared only with the previous title, so the input must already be grouped by first letter to
 * get one header per letter.
 */
package com.obvador.app.platform.view.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Category;

import java.util.ArrayList;
import java.util.List;

public class BrandListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {

    private Context mContext;
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;
    private List<Category> mCategories;
    private List<String> mSections;
    /**
     * Holds one entry per section: the position of the section's first real item, one past its
     * header.
     */
    private List<Integer> mSectionStartingIndices;

    /**
     * Worked example: "Adidas", "apple", "Bose" yields header A at 0, Adidas 1, apple 2, header B
     * at 3, Bose 4, with sections [A, B] and starting indices [1, 4]. An empty input gives an
     * empty adapter.
     */
    public BrandListAdapter(Context context, List<Category> categories) {

        mContext = context;
        mCategories = new ArrayList<Category>();
        mSections = new ArrayList<String>();
        mSectionStartingIndices = new ArrayList<Integer>();

        // Insert a header item (id Integer.MIN_VALUE) before each new first letter.
        String lastIndex = "";
        // Tracks mCategories.size() after each add.
        int startingIndex = 0;
        for (Category cat : categories) {
            // Each title must be non-null and non-empty, or substring throws.
            String index = cat.title.substring(0,1);
            // The comparison ignores case, so "apple" after "Adidas" stays in section A.
            if (index.equalsIgnoreCase(lastIndex)) {
                mCategories.add(cat);
                startingIndex++;
            } else {
                lastIndex = index;
                Category headerCat = new Category();
                headerCat.title = index.toUpperCase();
                headerCat.id = Integer.MIN_VALUE;
                mCategories.add(headerCat);
                startingIndex++;
                // At this point startingIndex is the header position plus one, i.e. where the next
                // real item goes.
                mSectionStartingIndices.add(startingIndex);
                mSections.add(index.toUpperCase());
                mCategories.add(cat);
                startingIndex++;
            }
        }
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public Object getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, header and item, let the ListView recycle each layout separately.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        Category cat = mCategories.get(position);
        if (cat.id == Integer.MIN_VALUE) {
            return HEADER_VIEW_TYPE;
        }

        return ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        Category category = mCategories.get(position);
        TextView titleText;

        // Because getItemViewType separates headers from items, a recycled row always has the
        // label id looked up below.
        if (category.id == Integer.MIN_VALUE) {

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                row = inflater.inflate(R.layout.pinned_list_header_item, parent, false);
            }

            titleText = (TextView)row.findViewById(R.id.list_view_header_label);

        } else {

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                row = inflater.inflate(R.layout.list_row_item, parent, false);
            }

            titleText = (TextView)row.findViewById(R.id.list_view_item_label);
        }

        titleText.setText(category.title);
        return row;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only header rows are pinned to the top while scrolling.
        if (viewType == HEADER_VIEW_TYPE)
            return true;

        return false;
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // There is no bounds check, so section must be below the number of sections.
        return mSectionStartingIndices.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {

        // Returns the last section whose start is at or before position. With starts [1, 4],
        // position 3 (header B) gives 0, position 4 gives 1, and position 0 gives 0.
        int sectionNumber = 0;
        for (int i = 0; i < mSectionStartingIndices.size(); i++) {
            if (mSectionStartingIndices.get(i) > position)
                break;

            sectionNumber = i;
        }

        return sectionNumber;
    }
}
