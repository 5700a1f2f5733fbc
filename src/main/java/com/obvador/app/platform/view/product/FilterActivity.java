/*
 * Lets the user narrow a product result by colour, size, category, brand, style and price by
 * editing the Filter inside a FilteredResult, then returns that result. onCreate reads the result
 * from the launching intent and drops blank entries. It then hides tabs whose lists are empty,
 * sets up the price range bar and opens the first non-empty tab. One FilterListAdapter serves
 * every tab: it reads mListMode on each call, so selectTab only changes the mode and refreshes the
 * list. Checkbox clicks and range bar moves write straight into the shared Filter, and the See
 * Results button returns mResult with RESULT_OK.
 */
package com.obvador.app.platform.view.product;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.Filter;
import com.obvador.app.platform.model.FilterCategory;
import com.obvador.app.platform.model.FilteredResult;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.StringHelper;
import com.obvador.app.platform.view.base.BaseActivity;

/**
 * Also receives the callbacks of ClearFiltersDialogFragment. That dialog is shown from the clear
 * menu item and calls back into onClearCurrentClick or onClearAllClick.
 */
public class FilterActivity extends BaseActivity implements ClearFiltersDialogFragment.ClearFiltersDialogListener {

    /**
     * Extra key used both for the FilteredResult this screen receives and for the one it returns.
     */
    public static final String FILTER_RESULT_KEY = "FilterResultKey";

    private View mPriceContainer;
    private TextView mMinPrice;
    private TextView mMaxPrice;
    private RangeBar mRangeBar;
    private Button mSeeResults;

    /**
     * Tab whose list is shown. It stays null until selectTab first runs, which happens only when
     * at least one list has entries.
     */
    private ListMode mListMode;

    private View mSelectColor;
    private View mSelectSize;
    private View mSelectSale;
    private View mSelectBrand;
    private View mSelectStyle;

    private View mSelectColorIndicator;
    private View mSelectSizeIndicator;
    private View mSelectSaleIndicator;
    private View mSelectBrandIndicator;
    private View mSelectStyleIndicator;

    private View mSelectColorSeperator;
    private View mSelectSizeSeperator;
    private View mSelectSaleSeperator;
    private View mSelectBrandSeperator;

    private ListView mListView;

    /**
     * Refers to mResult.filters itself, so every edit made through it is carried by mResult when
     * that is returned.
     */
    private Filter mFilters;
    private FilteredResult mResult;
    /**
     * Which list the adapter shows; CATEGORY is the list opened by the sale tab.
     */
    private enum ListMode {
        COLOR,
        SIZE,
        CATEGORY,
        BRAND,
        STYLE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        // Any exception during setup, such as a missing extra, is only logged. The screen then
        // keeps whatever parts were set up before the failure.
        try {
            // The extra must hold a FilteredResult with filters set; otherwise the cast or the
            // field read throws and control drops to the outer catch.
            mResult = (FilteredResult) getIntent().getSerializableExtra(FILTER_RESULT_KEY);

            mFilters = mResult.filters;

            // Runs before the size checks below, so a list holding only blank entries counts as
            // empty and its tab is hidden.
            removeEmptyValuesFromFilter();
            setContentView(R.layout.activity_filter);

            // The home button is set up only when the window has an action bar.
            ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {
                new ActionBarHelper().setHomeButton(actionBar, this.getString(R.string.title_activity_filter));
            }

            mPriceContainer = findViewById(R.id.activity_filter_price);
            mMinPrice = (TextView) findViewById(R.id.activity_filter_price_min);
            mMaxPrice = (TextView) findViewById(R.id.activity_filter_price_max);
            mRangeBar = (RangeBar) findViewById(R.id.activity_filter_price_range_bar);
            mSeeResults = (Button) findViewById(R.id.activity_filter_set);

            mSelectColor = findViewById(R.id.activity_filter_color);
            mSelectColorIndicator = findViewById(R.id.activity_filter_color_selector);
            mSelectColorSeperator = findViewById(R.id.activity_filter_color_seperator);

            // Each tab and its separator are hidden when its list has no entries; the hidden views
            // still exist and still get click listeners below.
            if (mFilters.colours.size() == 0) {
                mSelectColor.setVisibility(View.GONE);
                mSelectColorSeperator.setVisibility(View.GONE);
            }

            mSelectSize = findViewById(R.id.activity_filter_size);
            mSelectSizeIndicator = findViewById(R.id.activity_filter_size_selector);
            mSelectSizeSeperator = findViewById(R.id.activity_filter_size_seperator);

            if (mFilters.sizes.size() == 0) {
                mSelectSize.setVisibility(View.GONE);
                mSelectSizeSeperator.setVisibility(View.GONE);
            }

            mSelectSale = findViewById(R.id.activity_filter_sale);
            mSelectSaleIndicator = findViewById(R.id.activity_filter_sale_selector);
            mSelectSaleSeperator = findViewById(R.id.activity_filter_sale_seperator);

            // The sale tab is driven by the categories list and maps to ListMode.CATEGORY.
            if (mFilters.categories.size() == 0) {
                mSelectSale.setVisibility(View.GONE);
                mSelectSaleSeperator.setVisibility(View.GONE);
            }

            mSelectBrand = findViewById(R.id.activity_filter_brand);
            mSelectBrandIndicator = findViewById(R.id.activity_filter_brand_selector);
            mSelectBrandSeperator = findViewById(R.id.activity_filter_brand_seperator);

            if (mFilters.brands.size() == 0) {
                mSelectBrand.setVisibility(View.GONE);
                mSelectBrandSeperator.setVisibility(View.GONE);
            }

            mSelectStyle = findViewById(R.id.activity_filter_style);
            mSelectStyleIndicator = findViewById(R.id.activity_filter_style_selector);

            // The style tab has no separator, so only the tab itself is hidden.
            if(mFilters.styles.size()==0) {
                mSelectStyle.setVisibility(View.GONE);
            }

            mListView = (ListView) findViewById(R.id.activity_filter_list_view);

            // Any failure reading prices, such as a list with fewer than two values, hides the
            // whole price section instead of ending setup.
            try {
                // One tick per whole currency unit from the lowest to the highest price. For
                // example, prices 10.0 and 49.4 give 41 ticks, so the thumb indices run from 0 to
                // 40 and the top one reaches the highest price.
                int ticks = (int) Math.ceil(mFilters.prices.get(1).doubleValue() - mFilters.prices.get(0).doubleValue()) + 1;

                // A range bar needs at least two ticks. When the lowest and highest price are
                // equal the count comes out as 1, so it is raised to 2.
                if (ticks < 2)
                    ticks = 2;

                mRangeBar.setTickCount(ticks);

                // A positive stored maximum means a price range was already chosen, so the thumbs
                // are moved to it. Otherwise the thumbs are not moved and the labels show the full
                // range.
                if (mResult.filters.selectedMaxPrice > 0) {
                    // Converts a stored price to a thumb index by taking its offset from the
                    // lowest price rounded as it was stored. For example, with a lowest price of
                    // 10.4 and a selected max of 45, the index is 45 - 11 = 34. It is capped at
                    // the last tick.
                    int selectedMax = mFilters.selectedMaxPrice - (int) Math.ceil(mFilters.prices.get(0).doubleValue());
                    if (selectedMax > ticks - 1)
                        selectedMax = ticks - 1;

                    // The minimum uses the floor of the lowest price, matching how the listener
                    // stores it. With a lowest price of 10.4 and a selected min of 13, the index
                    // is 13 - 10 = 3; negative results are raised to 0.
                    int selectedMin = mFilters.selectedMinPrice - (int) Math.floor(mFilters.prices.get(0).doubleValue());
                    if (selectedMin < 0)
                        selectedMin = 0;

                    mRangeBar.setThumbIndices(selectedMin, selectedMax);

                    // These labels show the stored whole-number prices, not the fractional sums
                    // the listener shows.
                    mMinPrice.setText(String.format(getString(R.string.rangebar_filter_price), Float.valueOf(mFilters.selectedMinPrice)));
                    mMaxPrice.setText(String.format(getString(R.string.rangebar_filter_price), Float.valueOf(mFilters.selectedMaxPrice)));
                } else {
                    // No range chosen yet, so the labels show the lowest and highest price as
                    // given.
                    mMinPrice.setText(String.format(getString(R.string.rangebar_filter_price), mFilters.prices.get(0)));
                    mMaxPrice.setText(String.format(getString(R.string.rangebar_filter_price), mFilters.prices.get(1)));
                }
            } catch (Exception e) {
                mPriceContainer.setVisibility(View.GONE);
                Log.e("FiltersActivity", "" + e.getMessage());
            }

            // Moving either thumb rewrites both bounds in the shared Filter, so they go back with
            // the result even if only one thumb changed.
            mRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
                    // A negative left index is raised to 0 so the minimum never drops below the
                    // lowest price.
                    if (leftThumbIndex < 0) {
                        leftThumbIndex = 0;
                    }

                    // Converts thumb indices back to prices by adding them to the lowest price.
                    // For example, with a lowest price of 10.4, index 3 is shown as 13.4 and
                    // stored as 13 as a minimum (floor) or 14 as a maximum (ceiling).
                    mFilters.selectedMinPrice = (int) Math.floor(mFilters.prices.get(0).doubleValue() + leftThumbIndex);
                    mFilters.selectedMaxPrice = (int) Math.ceil(mFilters.prices.get(0).doubleValue() + rightThumbIndex);

                    // The labels show the exact sums, which can differ from the rounded values
                    // stored just above.
                    mMinPrice.setText(String.format(getString(R.string.rangebar_filter_price), Double.valueOf(mFilters.prices.get(0).doubleValue() + leftThumbIndex)));
                    mMaxPrice.setText(String.format(getString(R.string.rangebar_filter_price), Double.valueOf(mFilters.prices.get(0).doubleValue() + rightThumbIndex)));
                }
            });

            // Opens the first non-empty list in the order colour, size, category, brand, style. If
            // all are empty, no tab is selected and the list view gets no adapter.
            if (mFilters.colours.size() > 0) {
                selectTab(ListMode.COLOR);
            } else if (mFilters.sizes.size() > 0) {
                selectTab(ListMode.SIZE);
            } else if (mFilters.categories.size() > 0) {
                selectTab(ListMode.CATEGORY);
            } else if (mFilters.brands.size() > 0) {
                selectTab(ListMode.BRAND);
            } else if(mFilters.styles.size()>0) {
                selectTab(ListMode.STYLE);
            }

            mSelectColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(ListMode.COLOR);
                }
            });

            mSelectSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(ListMode.SIZE);
                }
            });

            mSelectSale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(ListMode.CATEGORY);
                }
            });

            mSelectBrand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(ListMode.BRAND);
                }
            });

            mSelectStyle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(ListMode.STYLE);
                }
            });

            // Logs the chosen filters, hands mResult back under FILTER_RESULT_KEY with RESULT_OK
            // and closes the screen through onBackPressed. Leaving any other way sets no result
            // here.
            mSeeResults.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackFilters(mResult.filters);

                    Intent result = new Intent();
                    result.putExtra(FILTER_RESULT_KEY, mResult);
                    setResult(RESULT_OK, result);

                    FilterActivity.this.onBackPressed();
                }
            });
        } catch (Exception e) {
            Log.e("FiltersActivity", "" + e.getMessage());
        }
    }

    /**
     * Sends one analytics event in which each selection list is joined by StringHelper and the
     * price bounds are sent as text. The arguments after the event name alternate between a key
     * and its value. Prices are sent as stored even when no range was chosen.
     */
    private void TrackFilters(Filter filter) {
        String colors = StringHelper.ConvertListToString(filter.selectedColors);
        String categories = StringHelper.ConvertListToString(filter.selectedCategories);
        String sizes = StringHelper.ConvertListToString(filter.selectedSizes);
        String brands = StringHelper.ConvertListToString(filter.selectedBrands);
        String styles = StringHelper.ConvertListToString(filter.selectedStyles);
        String minPrice = Integer.toString(filter.selectedMinPrice);
        String maxPrice = Integer.toString(filter.selectedMaxPrice);
        PoqTracker.getProvider().logAnalyticsEvent("Apply Filters", "Colours", colors, "Categories", categories, "Sizes", sizes, "Brands", brands, "Styles", styles, "Min Price", minPrice, "Max Price", maxPrice);
    }

    @Override
    public void onClearCurrentClick() {
        // With every list empty no tab was opened, so there is nothing to clear.
        if (mListMode == null) {
            return;
        }
        // Clears only the selection list of the open tab and keeps the price bounds and the other
        // lists. The adapter refresh then redraws the visible rows unchecked.
        switch (mListMode) {
            case COLOR:
                mFilters.selectedColors.clear();
                break;
            case SIZE:
                mFilters.selectedSizes.clear();
                break;
            case CATEGORY:
                mFilters.selectedCategories.clear();
                break;
            case BRAND:
                mFilters.selectedBrands.clear();
                break;
            case STYLE:
                mFilters.selectedStyles.clear();
                break;
            default:
                break;
        }
        ((FilterListAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onClearAllClick() {
        // Empties every selection list; selectedMinPrice and selectedMaxPrice are left as they
        // are.
        mFilters.selectedColors.clear();
        mFilters.selectedSizes.clear();
        mFilters.selectedCategories.clear();
        mFilters.selectedBrands.clear();
        mFilters.selectedStyles.clear();
        // With every list empty no tab was opened, and the list has no adapter to refresh.
        if (mListView.getAdapter() != null) {
            ((FilterListAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Single adapter for all tabs: every method switches on mListMode, which must be set before
     * the list asks for data. selectTab sets the mode before attaching or refreshing this adapter.
     */
    private class FilterListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;
            // mListMode must not be null here, because a switch on a null enum throws
            // NullPointerException.
            switch (mListMode) {
                case COLOR:
                    count = mFilters.colours.size();
                    break;
                case SIZE:
                    count = mFilters.sizes.size();
                    break;
                case CATEGORY:
                    count = mFilters.categories.size();
                    break;
                case BRAND:
                    count = mFilters.brands.size();
                    break;
                case STYLE:
                    count = mFilters.styles.size();
                    break;
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            Object item = null;
            // Returns the raw entry: a String for every tab except categories, which return a
            // FilterCategory.
            switch (mListMode) {
                case COLOR:
                    item = mFilters.colours.get(i);
                    break;
                case SIZE:
                    item = mFilters.sizes.get(i);
                    break;
                case CATEGORY:
                    item = mFilters.categories.get(i);
                    break;
                case BRAND:
                    item = mFilters.brands.get(i);
                    break;
                case STYLE:
                    item = mFilters.styles.get(i);
                    break;
            }
            return item;
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so the same ids recur on every tab.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is; its text, check state, text colour and background
            // are all set again below.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.adapter_filter_list_item, null);
            }

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_filter_item_checkbox);
            // Drops the previous row's click listener before binding. setChecked inside the
            // setValues methods does not fire click listeners, so rebinding never changes the
            // selection lists.
            checkBox.setOnClickListener(null);

            switch (mListMode) {
                case COLOR:
                    setValuesForColor(i, checkBox);
                    break;
                case SIZE:
                    setValuesForSize(i, checkBox);
                    break;
                case CATEGORY:
                    setValuesForCategory(i, checkBox);
                    break;
                case BRAND:
                    setValuesForBrand(i, checkBox);
                    break;
                case STYLE:
                    setValuesForStyle(i, checkBox);
                    break;
                default:
                    break;
            }

            // A click has already toggled the box when onClick runs, so isChecked gives the new
            // state. That state sets the text colour and decides whether the entry is added or
            // removed.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.setTextColor(getResources().getColor(checkBox.isChecked() ? R.color.apptheme_color : R.color.black));

                    switch (mListMode) {
                        case COLOR:
                            selectColor(checkBox);
                            break;
                        case SIZE:
                            selectSize(checkBox);
                            break;
                        case CATEGORY:
                            selectCategory(checkBox);
                            break;
                        case BRAND:
                            selectBrand(checkBox);
                            break;
                        case STYLE:
                            selectStyle(checkBox);
                            break;
                        default:
                            break;
                    }
                }
            });

            // Runs on every check change, including those made by setChecked while binding, so the
            // row background stays in step.
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    setListViewCellBackgroundColor(((CheckBox) compoundButton), b);
                }
            });

            return view;
        }

        /**
         * Applies the checked state, text colour and row background together. Checked rows use the
         * theme colour on white; unchecked rows use black on light grey.
         */
        private void setCheckboxStatus(CheckBox checkBox, boolean value) {
            checkBox.setChecked(value);
            checkBox.setTextColor(getResources().getColor(value ? R.color.apptheme_color : R.color.black));
            setListViewCellBackgroundColor(checkBox, value);
        }

        private void setListViewCellBackgroundColor(CheckBox checkBox, boolean hasChecked) {
            // Expects the checkbox to sit directly inside the row view, whose background is the
            // one changed.
            View row = (View) checkBox.getParent();
            row.setBackgroundResource(hasChecked ? R.color.white : R.color.light_grey);
        }

        /**
         * Marks the box checked when the colour appears in selectedColors, using string equality.
         * The size, brand and style methods work the same way on their own lists.
         */
        private void setValuesForColor(int i, CheckBox checkBox) {
            String color = mFilters.colours.get(i);

            checkBox.setText(color);

            for (String selectedColor : mFilters.selectedColors) {
                if (selectedColor.equals(color)) {
                    setCheckboxStatus(checkBox, true);
                    return;
                }
            }

            setCheckboxStatus(checkBox, false);
        }

        private void setValuesForSize(int i, CheckBox checkBox) {
            String size = mFilters.sizes.get(i);

            checkBox.setText(size);

            for (String selectedSize : mFilters.selectedSizes) {
                if (selectedSize.equals(size)) {
                    setCheckboxStatus(checkBox, true);
                    return;
                }
            }

            setCheckboxStatus(checkBox, false);
        }

        /**
         * Categories show their title but are matched and stored by id, which is kept in the
         * checkbox tag for selectCategory to read.
         */
        private void setValuesForCategory(int i, CheckBox checkBox) {
            FilterCategory category = mFilters.categories.get(i);

            checkBox.setText(category.title);
            checkBox.setTag(category.id);

            for (String selectedCategory : mFilters.selectedCategories) {
                if (selectedCategory.equals(category.id)) {
                    setCheckboxStatus(checkBox, true);
                    return;
                }
            }

            setCheckboxStatus(checkBox, false);
        }

        private void setValuesForBrand(int i, CheckBox checkBox) {
            String brand = mFilters.brands.get(i);

            checkBox.setText(brand);

            for (String selectedBrand : mFilters.selectedBrands) {
                if (selectedBrand.equals(brand)) {
                    setCheckboxStatus(checkBox, true);
                    return;
                }
            }

            setCheckboxStatus(checkBox, false);
        }

        private void setValuesForStyle(int i, CheckBox checkBox) {
            String style = mFilters.styles.get(i);

            checkBox.setText(style);

            for (String selectedstyle : mFilters.selectedStyles) {
                if (selectedstyle.equals(style)) {
                    setCheckboxStatus(checkBox, true);
                    return;
                }
            }

            setCheckboxStatus(checkBox, false);
        }

        /**
         * When checked, adds the box text unless it is already in selectedColors, so the list
         * holds no duplicates. When unchecked, removes the first equal entry.
         */
        private void selectColor(CheckBox checkBox) {
            if (checkBox.isChecked()) {
                for (String color : mFilters.selectedColors) {
                    if (color.equals(checkBox.getText())) {
                        return;
                    }
                }
                mFilters.selectedColors.add(checkBox.getText().toString());
            } else {
                for (String color : mFilters.selectedColors) {
                    if (color.equals(checkBox.getText())) {
                        // The break right after remove is needed, because continuing the for-each
                        // loop after changing the list risks a ConcurrentModificationException.
                        mFilters.selectedColors.remove(color);
                        break;
                    }
                }
            }
        }

        private void selectSize(CheckBox checkBox) {
            if (checkBox.isChecked()) {
                for (String size : mFilters.selectedSizes) {
                    if (size.equals(checkBox.getText())) {
                        return;
                    }
                }
                mFilters.selectedSizes.add(checkBox.getText().toString());
            } else {
                for (String size : mFilters.selectedSizes) {
                    if (size.equals(checkBox.getText())) {
                        mFilters.selectedSizes.remove(size);
                        break;
                    }
                }
            }
        }

        /**
         * Same add-or-remove steps as selectColor, but it compares and stores the id kept in the
         * tag rather than the shown title.
         */
        private void selectCategory(CheckBox checkBox) {
            if (checkBox.isChecked()) {
                for (String category : mFilters.selectedCategories) {
                    if (category.equals(checkBox.getTag())) {
                        return;
                    }
                }
                mFilters.selectedCategories.add((String) checkBox.getTag());
            } else {
                for (String category : mFilters.selectedCategories) {
                    if (category.equals(checkBox.getTag())) {
                        mFilters.selectedCategories.remove(category);
                        break;
                    }
                }
            }
        }

        /**
         * Same add-or-remove steps as selectColor, applied to selectedBrands.
         */
        private void selectBrand(CheckBox checkBox) {
            if (checkBox.isChecked()) {
                for (String brand : mFilters.selectedBrands) {
                    if (brand.equals(checkBox.getText())) {
                        return;
                    }
                }
                mFilters.selectedBrands.add((String) checkBox.getText());
            } else {
                for (String brand : mFilters.selectedBrands) {
                    if (brand.equals(checkBox.getText())) {
                        mFilters.selectedBrands.remove(brand);
                        break;
                    }
                }
            }
        }

        /**
         * Same add-or-remove steps as selectColor, applied to selectedStyles.
         */
        private void selectStyle(CheckBox checkBox) {
            if (checkBox.isChecked()) {
                for (String style : mFilters.selectedStyles) {
                    if (style.equals(checkBox.getText())) {
                        return;
                    }
                }
                mFilters.selectedStyles.add((String) checkBox.getText());
            } else {
                for (String style : mFilters.selectedStyles) {
                    if (style.equals(checkBox.getText())) {
                        mFilters.selectedStyles.remove(style);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filters, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.i("FilterActivity", item.toString());
        // Only the clear item shows the confirm dialog, and its choices come back through
        // onClearCurrentClick and onClearAllClick. Every item, including this one, is also passed
        // on to super.
        if (item.getItemId() == R.id.action_clear_filter) {

            Log.i("FilterActivity", "Clear filters");
            DialogFragment newFragment = new ClearFiltersDialogFragment();
            newFragment.show(getFragmentManager(), "ClearFiltersDialog");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Closing here returns whatever result was set, which is none unless See Results was
        // pressed.
        super.onBackPressed();
    }

    /**
     * Walks each list from the end so removing an index does not shift entries not yet checked.
     * Colours and sizes drop null and empty strings, categories drop only null entries, and brands
     * and styles are left as they are.
     */
    private void removeEmptyValuesFromFilter() {
        for (int i = mFilters.colours.size() - 1; i >= 0; i--) {
            if (mFilters.colours.get(i) == null || mFilters.colours.get(i).isEmpty()) {
                mFilters.colours.remove(i);
            }
        }

        for (int i = mFilters.sizes.size() - 1; i >= 0; i--) {
            if (mFilters.sizes.get(i) == null || mFilters.sizes.get(i).isEmpty()) {
                mFilters.sizes.remove(i);
            }
        }

        for (int i = mFilters.categories.size() - 1; i >= 0; i--) {
            if (mFilters.categories.get(i) == null) {
                mFilters.categories.remove(i);
            }
        }
    }

    /**
     * Records the mode first so the adapter reads the new list, and shows only that tab's
     * indicator. It then attaches the adapter on first use or refreshes the existing one.
     */
    private void selectTab(ListMode mode) {

        mListMode = mode;

        switch (mListMode) {
            case COLOR:
                hideAllTabIndicators();
                mSelectColorIndicator.setVisibility(View.VISIBLE);
                break;
            case SIZE:
                hideAllTabIndicators();
                mSelectSizeIndicator.setVisibility(View.VISIBLE);
                break;
            case CATEGORY:
                hideAllTabIndicators();
                mSelectSaleIndicator.setVisibility(View.VISIBLE);
                break;
            case BRAND:
                hideAllTabIndicators();
                mSelectBrandIndicator.setVisibility(View.VISIBLE);
                break;
            case STYLE:
                hideAllTabIndicators();
                mSelectStyleIndicator.setVisibility(View.VISIBLE);
                break;
        }

        if (mListView.getAdapter() == null) {
            mListView.setAdapter(new FilterListAdapter());
        } else {
            ((FilterListAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each indicator's space, so the tab layout does not shift
     * when the selection moves.
     */
    private void hideAllTabIndicators() {
        mSelectColorIndicator.setVisibility(View.INVISIBLE);
        mSelectSizeIndicator.setVisibility(View.INVISIBLE);
        mSelectSaleIndicator.setVisibility(View.INVISIBLE);
        mSelectBrandIndicator.setVisibility(View.INVISIBLE);
        mSelectStyleIndicator.setVisibility(View.INVISIBLE);
    }
}
