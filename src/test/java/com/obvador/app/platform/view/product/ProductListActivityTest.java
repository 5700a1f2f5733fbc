/*
 * Drives ProductListActivity and FilterActivity under Robolectric against the server sServer, and
 * holds package-visible helpers that ProductActivityTest also uses. Each adapter row holds up to
 * two ProductThumbnailView children; thumbnails builds every row through getView and flattens the
 * visible ones in order. Because building rows also drives paging, titles placed inside an await
 * lambda both reads the list and moves it on to later pages. Filters go out through a
 * start-for-result round trip: the test starts FilterActivity from the captured intent, clicks
 * set, and passes its result intent back to the list with receiveResult.
 */
package com.obvador.app.platform.view.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.util.RecentListHelper;
import com.obvador.app.platform.view.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The product list as the app opens it, against the shop stand-in (dresses: six products, four to a page).
 */
public class ProductListActivityTest extends ScreenTestBase {

    /**
     * Ascending price across both pages of dresses; "Linen wrap dress" appears twice because two
     * products share that title.
     */
    private static final List<String> DRESSES_BY_PRICE = Arrays.asList("Jersey midi dress", "Linen wrap dress",
            "Linen wrap dress", "Cotton shirt dress", "Silk slip dress", "Pleated maxi dress");

    private static ProductListActivity openDresses() throws InterruptedException {
        // Category 11 holds the six dresses.
        return openCategory(11, "Dresses");
    }

    /**
     * Only the id and title are set on the category; the type extra 1 together with the category
     * extra opens the category list.
     */
    private static ProductListActivity openCategory(int categoryId, String title) throws InterruptedException {
        Category category = new Category();
        category.categoryId = categoryId;
        category.title = title;
        ProductListActivity list = start(ProductListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProductListActivity.class).putExtra("productListType", 1).putExtra("productsInCategory", category));
        // Waits only for an adapter, not for products; tests that need rows then await on titles.
        await(() -> list(list).getAdapter() != null);
        return list;
    }

    private static ListView list(Activity activity) {
        // Both the category list and the grouped and recent lists use this same list id.
        return (ListView) activity.findViewById(R.id.product_activity_list_view);
    }

    /** The thumbnails the list shows, row by row, none before the first answer; rendering the last row asks for the next page. */
    static List<ProductThumbnailView> thumbnails(Activity activity) {
        // Reads the list once; the adapter and its count are read again on each pass of the loop.
        ListView list = list(activity);
        List<ProductThumbnailView> thumbnails = new ArrayList<>();
        // Checking the adapter in the loop condition turns "no answer yet" into an empty result
        // instead of a null dereference.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing no recycled view builds each row fresh from the current data.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Hidden slots are skipped; e.g. a filter leaving one product gives one row whose
                // second slot is hidden, so the result has one thumbnail.
                if (row.getChildAt(j) instanceof ProductThumbnailView && row.getChildAt(j).getVisibility() == View.VISIBLE) {
                    thumbnails.add((ProductThumbnailView) row.getChildAt(j));
                }
            }
        }
        return thumbnails;
    }

    /**
     * Titles come out in row order, left slot before right.
     */
    static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (ProductThumbnailView thumbnail : thumbnails(activity)) {
            titles.add(((TextView) thumbnail.findViewById(R.id.fragment_product_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Idling first runs the pending fragment transaction from the click that showed the dialog;
     * without it findFragmentByTag would return null. Only the framework FragmentManager is
     * searched, so the dialog must be an android.app.DialogFragment.
     */
    static DialogFragment dialog(Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Lays the list out as a tall screen would, every row in view. */
    private static void layOut(ListView list) {
        // Exact specs of 480 by 4000 px give a list tall enough that every row gets a child view,
        // so the child count equals the row count.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // Layout must follow measure for the list to create its child views.
        list.layout(0, 0, 480, 4000);
    }

    @Test
    public void categoryListLoadsTheNextPageAtItsEndAndOpensAProduct() throws Exception {
        ProductListActivity list = openDresses();
        // The loading row at the end of the first page asks for the second, and stays while it loads.
        layOut(list(list));
        // A new layout pass after the first makes the list lay out again; with two products to a
        // row, the four products fill two rows and the loading row is the third child.
        list(list).requestLayout();
        layOut(list(list));
        assertEquals(3, list(list).getChildCount());
        // The last page adds none.
        await(() -> titles(list).size() == 6);
        // Six products at two to a row make three rows, so no loading row remains after the last
        // page.
        assertEquals(3, list(list).getAdapter().getCount());
        // The filter label counts every product loaded, here 6.
        assertEquals("Filter (6)", ((TextView) list.findViewById(R.id.product_activity_list_filter)).getText().toString());

        // Thumbnail 2 is the left slot of the second row.
        thumbnails(list).get(2).performClick();
        Intent detail = nextStarted(list);
        assertEquals(ProductActivity.class.getName(), detail.getComponent().getClassName());
        // The product is passed as a serialized extra.
        assertEquals("Silk slip dress", ((Product) detail.getSerializableExtra("product")).title);
    }

    @Test
    public void failedNextPageLetsARefreshReplaceTheList() throws Exception {
        ProductListActivity list = openDresses();
        // Pointing the endpoint property at a failing path makes the next page request fail; the
        // finally block restores it even if the wait times out, so the refresh and later tests
        // reach the real server.
        System.setProperty("api.endpoint", sServer.getEndpoint() + "/missing");
        try {
            // The loading row asks for the second page, which fails.
            titles(list);
            // The more-data spinner going away marks the end of the failed request.
            await(() -> list.findViewById(R.id.product_activity_list_more_data_progress).getVisibility() == View.GONE);
        } finally {
            System.setProperty("api.endpoint", sServer.getEndpoint());
        }
        // Pulled down: the first page replaces the four shown, and the second follows.
        list.onRefresh();
        // Six titles after the refresh show that paging works again once the failure has passed.
        await(() -> titles(list).size() == 6);
    }

    @Test
    public void sortReloadsFromTheFirstPageAndKeepsScrolling() throws Exception {
        ProductListActivity list = openDresses();
        // Both pages are loaded before sorting, so the sorted list is a full reload and not an
        // append.
        await(() -> titles(list).size() == 6);

        list.findViewById(R.id.product_activity_list_sort).performClick();
        DialogFragment sort = dialog(list, "ShowSort");
        RadioGroup choices = (RadioGroup) sort.getDialog().findViewById(R.id.fragment_sort_radio_group);
        // Featured is the sort checked by default.
        assertEquals(R.id.action_sort_featured, choices.getCheckedRadioButtonId());
        choices.check(R.id.action_sort_price_asc);
        sort.getDialog().findViewById(R.id.fragment_sort_dialog_ok_button).performClick();

        // The sorted first page is one of two, so the list goes on to the second page.
        await(() -> titles(list).equals(DRESSES_BY_PRICE));
        // The sort button takes the chosen sort's label.
        assertEquals("Price: low to high", ((TextView) list.findViewById(R.id.product_activity_list_sort)).getText().toString());

        // The dialog opens on the sort in force; name descending reverses the titles.
        list.findViewById(R.id.product_activity_list_sort).performClick();
        sort = dialog(list, "ShowSort");
        choices = (RadioGroup) sort.getDialog().findViewById(R.id.fragment_sort_radio_group);
        // Reopening the dialog shows the sort now in force, not the default.
        assertEquals(R.id.action_sort_price_asc, choices.getCheckedRadioButtonId());
        choices.check(R.id.action_sort_name_desc);
        sort.getDialog().findViewById(R.id.fragment_sort_dialog_ok_button).performClick();
        await(() -> titles(list).equals(Arrays.asList("Silk slip dress", "Pleated maxi dress", "Linen wrap dress",
                "Linen wrap dress", "Jersey midi dress", "Cotton shirt dress")));
    }

    @Test
    public void filtersChosenOnTheFilterScreenNarrowTheList() throws Exception {
        ProductListActivity list = openDresses();
        await(() -> titles(list).size() == 6);

        list.findViewById(R.id.product_activity_list_filter).performClick();
        // The filter screen is opened for a result, under FILTER_REQUEST_CODE.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ProductListActivity.FILTER_REQUEST_CODE, request.requestCode);
        // FilterActivity starts from the captured intent, so it sees whatever the list sent.
        FilterActivity filter = start(FilterActivity.class, request.intent);
        ListView values = (ListView) filter.findViewById(R.id.activity_filter_list_view);
        // The colour tab opens first; tick Blue, then Corvo among the brands.
        tick(values, "Blue");
        filter.findViewById(R.id.activity_filter_brand).performClick();
        tick(values, "Corvo");
        // Prices run from 29 to 95; raise the lower bound by one, leaving the upper one at the top.
        RangeBar prices = (RangeBar) filter.findViewById(R.id.activity_filter_price_range_bar);
        // Moving the left thumb one step up leaves the right index at the top, so the maximum
        // label stays £95.00.
        prices.setThumbIndices(1, prices.getRightIndex());
        assertEquals("£95.00", ((TextView) filter.findViewById(R.id.activity_filter_price_max)).getText().toString());
        filter.findViewById(R.id.activity_filter_set).performClick();
        assertTrue(filter.isFinishing());

        // receiveResult hands back the filter's result intent as if the filter screen had returned
        // RESULT_OK.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // Blue, Corvo and a price above the lowest leave one product, and the filter label then
        // counts 1.
        await(() -> titles(list).equals(Arrays.asList("Pleated maxi dress")));
        assertEquals("Filter (1)", ((TextView) list.findViewById(R.id.product_activity_list_filter)).getText().toString());
    }

    @Test
    public void filterSelectionsComeBackTickedAndClearByTabOrAll() throws Exception {
        ProductListActivity list = openDresses();
        await(() -> titles(list).size() == 6);
        FilterActivity filter = openFilter(list);
        ListView values = (ListView) filter.findViewById(R.id.activity_filter_list_view);
        // Blue ticked and unticked again, then white, size 8, the dresses category and work style.
        tick(values, "Blue");
        // A second click unticks Blue, so it is not sent with the filters.
        tick(values, "Blue");
        tick(values, "White");
        filter.findViewById(R.id.activity_filter_size).performClick();
        tick(values, "8");
        filter.findViewById(R.id.activity_filter_sale).performClick();
        tick(values, "Dresses");
        filter.findViewById(R.id.activity_filter_style).performClick();
        tick(values, "Work");
        // Applies White, size 8, Dresses and Work; only the cotton shirt dress matches all of
        // them.
        apply(list, filter);
        await(() -> titles(list).equals(Arrays.asList("Cotton shirt dress")));

        // The list sends back what the stand-in echoed: each tab shows its choice ticked.
        filter = openFilter(list);
        values = (ListView) filter.findViewById(R.id.activity_filter_list_view);
        assertEquals(Arrays.asList("White"), ticked(values));
        filter.findViewById(R.id.activity_filter_sale).performClick();
        assertEquals(Arrays.asList("Dresses"), ticked(values));
        filter.findViewById(R.id.activity_filter_style).performClick();
        assertEquals(Arrays.asList("Work"), ticked(values));

        // The neutral button clears only the tab in view (style); the size tab keeps 8.
        clearFilters(filter, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(), ticked(values));
        filter.findViewById(R.id.activity_filter_size).performClick();
        assertEquals(Arrays.asList("8"), ticked(values));
        // The positive button clears every tab, as the empty colour tab shows afterwards.
        clearFilters(filter, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(), ticked(values));
        filter.findViewById(R.id.activity_filter_color).performClick();
        assertEquals(Arrays.asList(), ticked(values));
        apply(list, filter);
        // With nothing selected, the list returns to all six dresses.
        await(() -> titles(list).size() == 6);
    }

    @Test
    public void priceRangeAtItsEndsKeepsTheCheapestAndDearestProducts() throws Exception {
        // Trousers cost 49.99 and 75.40: each thumb at its end keeps its product, a step in drops it.
        ProductListActivity list = openCategory(22, "Trousers");
        await(() -> titles(list).size() == 2);
        FilterActivity filter = openFilter(list);
        RangeBar prices = (RangeBar) filter.findViewById(R.id.activity_filter_price_range_bar);
        // The top index is kept so the reopened filter can be checked against it.
        int top = prices.getRightIndex();
        // One step down from the top drops the dearer trousers.
        prices.setThumbIndices(0, top - 1);
        apply(list, filter);
        await(() -> titles(list).equals(Arrays.asList("Chino trousers")));
        filter = openFilter(list);
        prices = (RangeBar) filter.findViewById(R.id.activity_filter_price_range_bar);
        // The reopened filter keeps the right thumb where it was left, so the chosen range
        // survives the round trip.
        assertEquals(top - 1, prices.getRightIndex());
        // The left thumb one step up, with the right back at the top, drops the cheaper trousers
        // instead.
        prices.setThumbIndices(1, top);
        apply(list, filter);
        await(() -> titles(list).equals(Arrays.asList("Wool trousers")));

        // Shirts cost 30.30 and 40.20: the right end, at 40.30, keeps the dearest.
        ProductListActivity shirts = openCategory(21, "Shirts");
        await(() -> titles(shirts).size() == 2);
        filter = openFilter(shirts);
        prices = (RangeBar) filter.findViewById(R.id.activity_filter_price_range_bar);
        // One step up from the lowest price drops the cheaper shirt, and the right end still keeps
        // the dearer one.
        prices.setThumbIndices(1, prices.getRightIndex());
        apply(shirts, filter);
        await(() -> titles(shirts).equals(Arrays.asList("Oxford shirt")));
    }

    @Test
    public void filtersOfAnEmptyCategoryClearWithNothingToClear() throws Exception {
        // No product is in category 4, so every filter list is empty and no tab opens.
        ProductListActivity list = openCategory(4, "New in");
        FilterActivity filter = openFilter(list);
        // Both clear choices must complete on an empty category without failing.
        clearFilters(filter, AlertDialog.BUTTON_NEUTRAL);
        clearFilters(filter, AlertDialog.BUTTON_POSITIVE);
        // No tab opened, so the value list never got an adapter.
        assertEquals(null, ((ListView) filter.findViewById(R.id.activity_filter_list_view)).getAdapter());
    }

    private static void clearFilters(FilterActivity filter, int button) {
        // The clear action sits in the activity's options menu and shows a confirmation dialog.
        shadowOf(filter).clickMenuItem(R.id.action_clear_filter);
        ((AlertDialog) dialog(filter, "ClearFiltersDialog").getDialog()).getButton(button).performClick();
        // Idling runs the clearing before callers read the ticks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FilterActivity openFilter(ProductListActivity list) {
        list.findViewById(R.id.product_activity_list_filter).performClick();
        // Starts the filter screen from the intent the list last started for a result.
        return start(FilterActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
    }

    private static void apply(ProductListActivity list, FilterActivity filter) {
        filter.findViewById(R.id.activity_filter_set).performClick();
        // The filter's own intent serves as the request intent, since the list started the filter
        // with it.
        shadowOf(list).receiveResult(filter.getIntent(), Activity.RESULT_OK, shadowOf(filter).getResultIntent());
    }

    /**
     * Builds each row fresh and collects the labels whose box is checked, in list order.
     */
    private static List<String> ticked(ListView values) {
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < values.getAdapter().getCount(); i++) {
            CheckBox box = (CheckBox) values.getAdapter().getView(i, null, values).findViewById(R.id.list_filter_item_checkbox);
            if (box.isChecked()) {
                ticked.add(box.getText().toString());
            }
        }
        return ticked;
    }

    /**
     * Clicks only the first matching label; a click toggles the box, so ticking the same label
     * twice unticks it.
     */
    static void tick(ListView values, String label) {
        for (int i = 0; i < values.getAdapter().getCount(); i++) {
            CheckBox box = (CheckBox) values.getAdapter().getView(i, null, values).findViewById(R.id.list_filter_item_checkbox);
            if (box.getText().toString().equals(label)) {
                box.performClick();
                return;
            }
        }
        // Failing with the label named shows which value the current tab lacks.
        throw new AssertionError(label + " not offered");
    }

    @Test
    public void groupedProductOpensTheListOfItsGroup() throws Exception {
        ProductListActivity list = openDresses();
        await(() -> titles(list).size() == 6);
        // The first thumbnail is a grouped product, so the click starts a list and not a product
        // screen.
        thumbnails(list).get(0).performClick();
        Intent group = nextStarted(list);
        // The grouped list is opened with list type 5.
        assertEquals(5, group.getIntExtra("productListType", 0));

        ProductListActivity grouped = start(ProductListActivity.class, group);
        // The group holds three members, one of them the jersey dress.
        await(() -> titles(grouped).equals(Arrays.asList("Linen wrap dress", "Linen wrap dress", "Jersey midi dress")));
        assertEquals(View.VISIBLE, grouped.findViewById(R.id.product_activity_master_product_details).getVisibility());
        // The range runs from the cheapest member to the dearest.
        assertEquals("From £29.00 to £49.00", ((TextView) grouped.findViewById(R.id.product_activity_master_product_price_range)).getText().toString());
        assertEquals("Code: AL-101-8", ((TextView) grouped.findViewById(R.id.product_activity_master_product_sku)).getText().toString());
        // Sorting and filtering are hidden for a group.
        assertEquals(View.GONE, grouped.findViewById(R.id.product_activity_list_sort_filter_bar).getVisibility());
    }

    @Test
    public void recentlyViewedListsViewedProductsUntilCleared() throws Exception {
        ProductListActivity list = openDresses();
        await(() -> titles(list).size() == 6);
        thumbnails(list).get(3).performClick();
        // Opening the product screen is what records it as recently viewed.
        start(ProductActivity.class, nextStarted(list));

        // List type 4 opens the recently viewed list without waiting, so it is filled by the time
        // start returns.
        ProductListActivity recent = start(ProductListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProductListActivity.class).putExtra("productListType", 4));
        // Only the product just opened is listed.
        assertEquals(Arrays.asList("Jersey midi dress"), titles(recent));
        recent.findViewById(R.id.product_activity_list_clear_recent).performClick();
        // The clear takes effect only after the dialog's OK.
        dialog(recent, "ClearMessageDialog").getDialog().findViewById(R.id.fragment_message_dialog_ok_button).performClick();

        assertEquals(View.VISIBLE, recent.findViewById(R.id.activity_product_list_empty_history).getVisibility());
        // The list behind it lays out no row.
        layOut(list(recent));
        // No row is laid out after clearing, so the list holds nothing behind the empty view.
        assertEquals(0, list(recent).getChildCount());
        // The stored recent list is emptied too, not just the screen.
        assertTrue(new RecentListHelper(recent).getRecentListItems().isEmpty());
        recent.findViewById(R.id.activity_product_list_shop_now).performClick();
        Intent home = nextStarted(recent);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Equality means exactly these two flags and no others, so home replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void reusedRowShowsTheColourHintOfItsNewProducts() throws Exception {
        ProductListActivity list = openDresses();
        await(() -> titles(list).size() == 6);
        ListView view = list(list);
        // Row 1 holds single-colour dresses; row 0 the blue and red linen dress, which has two colours.
        View reused = view.getAdapter().getView(1, null, view);
        assertEquals(View.GONE, reused.findViewById(R.id.fragment_product_color_area).getVisibility());
        // Passing row 1's view as the convertView for row 0 means the adapter must reset the
        // colour area on reuse, or it would stay gone.
        view.getAdapter().getView(0, reused, view);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.fragment_product_color_area).getVisibility());
    }
}
