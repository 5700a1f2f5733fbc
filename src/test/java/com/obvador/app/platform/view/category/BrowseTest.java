/*
 * Opens the category list, the brand list and the search screen as a user would, and follows each
 * one to the intent for a product list. Category and brand screens are started from the intent
 * PageHelper records for a page of the given type. List contents are read by building each adapter
 * row and taking its first text. Each list is awaited until its adapter is set before it is read.
 */
package com.obvador.app.platform.view.category;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.model.FilteredResult;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.util.PageHelper;
import com.obvador.app.platform.view.page.BrandActivity;
import com.obvador.app.platform.view.product.ProductListActivity;
import com.obvador.app.platform.view.search.SearchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Finding products: the category tree, the brands A to Z and a keyword search, each ending in a product list.
 */
public class BrowseTest extends ScreenTestBase {

    @Test
    public void categoryListOpensSubcategoriesThenTheirProductList() throws Exception {
        CategoryListActivity shop = start(CategoryListActivity.class, opened("shop"));
        ListView top = (ListView) shop.findViewById(R.id.activity_category_listView);
        await(() -> top.getAdapter() != null);
        assertEquals("Women Men Accessories", titles(top));
        // A row's spinner goes once its own thumbnail has loaded, though a later row was bound since.
        View first = top.getAdapter().getView(0, null, top);
        top.getAdapter().getView(1, null, top);
        await(() -> first.findViewById(R.id.list_category_item_progress).getVisibility() == View.GONE);

        // Position 0 is Women, whose subcategories open in another category screen.
        top.performItemClick(null, 0, 0);
        CategoryListActivity women = start(CategoryListActivity.class, nextStarted(shop));
        ListView list = (ListView) women.findViewById(R.id.activity_category_listView);
        await(() -> list.getAdapter() != null);
        assertEquals("Dresses Tops", titles(list));

        // Position 1 is Tops. Unlike Women, it leads to a product list, for category 12.
        list.performItemClick(null, 1, 1);
        Intent tops = nextStarted(women);
        assertEquals(ProductListActivity.class.getName(), tops.getComponent().getClassName());
        assertEquals(12, ((Category) tops.getSerializableExtra("productsInCategory")).categoryId);
    }

    @Test
    public void brandsListAToZWithHeadersAndOpenABrandsProducts() throws Exception {
        BrandActivity brands = start(BrandActivity.class, opened("brands"));
        ListView list = (ListView) brands.findViewById(R.id.activity_brand_list);
        await(() -> list.getAdapter() != null);
        // Letter headers are rows too: A at 0, Alba 1, C 2, Corvo 3, L 4, Lume 5.
        assertEquals("A Alba C Corvo L Lume", titles(list));

        list.performItemClick(null, 0, 0);
        // The header at 0 is clicked first. Once Lume's intent is taken, the queue is empty, which
        // shows the header click started no screen.
        list.performItemClick(null, 5, 5);
        Intent lume = nextStarted(brands);
        assertEquals(901, ((Category) lume.getSerializableExtra("productsInCategory")).categoryId);
        assertEquals(null, Shadows.shadowOf(brands).getNextStartedActivity());
    }

    @Test
    public void searchKeywordOpensTheResultList() throws Exception {
        SearchActivity search = start(SearchActivity.class, new Intent());
        EditText keyword = (EditText) search.findViewById(R.id.activity_search_keyword);
        keyword.setText("shirt");
        // The editor action with IME_ACTION_SEARCH stands in for the keyboard's search key.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = nextStarted(search);
        FilteredResult found = (FilteredResult) results.getSerializableExtra("productsInSearchResults");
        StringBuilder titles = new StringBuilder();
        for (Product product : found.products) {
            titles.append(product.title).append(' ');
        }
        // Titles are compared in list order, each followed by a space, and the result's filters
        // must carry the keyword back.
        assertEquals("Cotton shirt dress Oxford shirt Flannel shirt ", titles.toString());
        assertEquals("shirt", found.filters.keyword);
    }

    /**
     * Builds a page with only its type and title set and lets PageHelper open it from the
     * application context. Returns the intent recorded there, which the caller then starts as the
     * real screen.
     */
    private static Intent opened(String pageType) throws InterruptedException {
        Page page = new Page();
        page.pageType = pageType;
        page.title = pageType;
        new PageHelper(RuntimeEnvironment.getApplication(), page).openPage();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The text each row of the list shows. */
    private static String titles(ListView list) {
        // Rows are joined with single spaces, with none before the first.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(i == 0 ? "" : " ").append(text(list.getAdapter().getView(i, null, list)));
        }
        return titles.toString();
    }

    /**
     * Searches depth-first. A TextView gives its text, a group is searched child by child and the
     * first non-null text wins, and anything else gives null. A row's title must therefore be its
     * first text view.
     */
    private static CharSequence text(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText();
        }
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            CharSequence text = text(((ViewGroup) row).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
