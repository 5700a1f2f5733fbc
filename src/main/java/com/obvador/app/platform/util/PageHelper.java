/*
 * Turns one Page into a navigation action by branching on its pageType string and filling an
 * Intent with the target activity and its extras. Every Intent built here carries the page title
 * and FLAG_ACTIVITY_NEW_TASK, and it is started through the stored Context at the end of openPage.
 * Layout-only types and the scan type leave the Intent null, so nothing is started at the end;
 * scan launches its own activity for a result instead. Any exception is caught and logged, and no
 * screen opens. Examples are an unparsable numeric parameter, a null pageType, or a non-Activity
 * context for scan.
 */
package com.obvador.app.platform.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvador.app.platform.model.Category;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.view.category.CategoryListActivity;
import com.obvador.app.platform.view.lookbook.LookbookActivity;
import com.obvador.app.platform.view.main.MainActivity;
import com.obvador.app.platform.view.page.BrandActivity;
import com.obvador.app.platform.view.page.PageDetailActivity;
import com.obvador.app.platform.view.page.PageHubActivity;
import com.obvador.app.platform.view.page.PageListActivity;
import com.obvador.app.platform.view.page.PageWebViewActivity;
import com.obvador.app.platform.view.product.ProductListActivity;
import com.obvador.app.platform.view.product.ProductListType;
import com.obvador.app.platform.view.scan.ScanActivity;
import com.obvador.app.platform.view.size.MySizesActivity;
import com.obvador.app.platform.view.store.MyStoreActivity;
import com.obvador.app.platform.view.store.StoreListActivity;
import com.obvador.app.platform.view.store.StoreListType;
import com.obvador.app.platform.view.wishlist.WishListActivity;

/**
 * Helper class to navigate to the right activity given a page type (category etc)
 */
public class PageHelper {

    /**
     * Its pageType, title, id and parameters drive openPage; the page and its pageType must be
     * non-null or openPage only logs an error.
     */
    private Page selectedPage;
    private Context context;

    public PageHelper(Context pContextArg, Page pSelectedPage){
        context = pContextArg;
        selectedPage = pSelectedPage;
    }

    public void openPage(){
        try {
            Intent nextScreen = new Intent();
            // NEW_TASK lets startActivity succeed when context is not an Activity, such as an
            // application context.
            nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // This is put before the branching so that every target receives the title, including
            // the detail fallback.
            nextScreen.putExtra("title", selectedPage.title);

            if(selectedPage.pageType.equals("storefinder"))
            {
                Log.i("PageHelper","Open store finder");
                nextScreen.setClass(context, StoreListActivity.class);
                nextScreen.putExtra("storeListType",StoreListType.STORE_FINDER);
            }
            else if(selectedPage.pageType.equals("separator") || selectedPage.pageType.equals("header") || selectedPage.pageType.equals("selectmysizes") || selectedPage.pageType.equals("selectmystore"))
            {
                Log.i("PageHelper","Skip openning");
                // These types have no screen of their own; null makes the startActivity check
                // below skip them.
                nextScreen = null;
            }
            else if(selectedPage.pageType.equals("mystore"))
            {
                Log.i("PageHelper", "Open preferred store");
                nextScreen.setClass(context, MyStoreActivity.class);
            }
            else if(selectedPage.pageType.equals("link"))
            {
                Log.i("PageHelper", "Open link in web view");
                nextScreen.setClass(context, PageWebViewActivity.class);
                nextScreen.putExtra("webViewLink",selectedPage.pageParameter);
            }
            else if(selectedPage.pageType.equals("myprofile"))
            {
                Log.i("PageHelper","Open my profile as sub pages");
                nextScreen.setClass(context, PageListActivity.class);
                // Same target and extra as subpages: the page's own id becomes the parent whose
                // child pages are listed.
                nextScreen.putExtra("parentPageId",selectedPage.id);
            }
            else if(selectedPage.pageType.equals("subpages"))
            {
                Log.i("PageHelper","Open list of sub pages");
                nextScreen.setClass(context, PageListActivity.class);
                nextScreen.putExtra("parentPageId",selectedPage.id);
            }
            else if(selectedPage.pageType.equals("wishlist"))
            {
                Log.i("PageHelper","Open whishlist");
                nextScreen.setClass(context, WishListActivity.class);
            }
            else if(selectedPage.pageType.equals("mysizes"))
            {
                Log.i("PageHelper","Open my sizes");
                nextScreen.setClass(context, MySizesActivity.class);
            }
            else if(selectedPage.pageType.equals("category"))
            {
                Category selectedCategory = new Category();
                // A non-null actionParameter wins: actionParameter "12" with pageParameter "5"
                // gives 12, and a null actionParameter with "5" gives 5. A non-numeric value
                // throws NumberFormatException, and the outer catch stops navigation.
                int categoryId = selectedPage.actionParameter == null ? Integer.valueOf(selectedPage.pageParameter) :  Integer.valueOf(selectedPage.actionParameter);
                // The number goes into categoryId and the whole Category is passed as an extra.
                // The subcategories branch differs: it sets id and passes only that id and the
                // title.
                selectedCategory.categoryId = categoryId;
                selectedCategory.title = selectedPage.title;

                Log.i("PageHelper", "Open list of products " + categoryId);
                nextScreen.setClass(context, ProductListActivity.class);
                nextScreen.putExtra("productListType",ProductListType.PRODUCTS_IN_CATEGORY);//from Category
                nextScreen.putExtra("productsInCategory",selectedCategory);
            }
            else if(selectedPage.pageType.equals("subcategories"))
            {
                Category selectedCategory = new Category();
                int categoryId = selectedPage.actionParameter == null ? Integer.valueOf(selectedPage.pageParameter) : Integer.valueOf(selectedPage.actionParameter);
                Log.i("PageHelper","Open list of category " + categoryId);
                selectedCategory.id = categoryId;
                selectedCategory.title = selectedPage.title;
                nextScreen.setClass(context, CategoryListActivity.class);
                nextScreen.putExtra("parentCategoryId",selectedCategory.id);
                nextScreen.putExtra("parentCategoryTitle",selectedCategory.title);
            }
            else if(selectedPage.pageType.equals("shop"))
            {
                Category selectedCategory = new Category();
                // The parent id is fixed at 0, so this type ignores both page parameters.
                int categoryId = 0;
                Log.i("PageHelper","Open list of category " + categoryId);
                selectedCategory.id = categoryId;
                selectedCategory.title = selectedPage.title;
                nextScreen.setClass(context, CategoryListActivity.class);
                nextScreen.putExtra("parentCategoryId",selectedCategory.id);
                nextScreen.putExtra("parentCategoryTitle",selectedCategory.title);
            }
            else if(selectedPage.pageType.equals("categoryhub"))
            {
                int selectedPageId = selectedPage.id;
                // This defaults to the page's own id; a non-null actionParameter overrides it, so
                // actionParameter "7" opens hub 7.
                if(selectedPage.actionParameter != null)
                    selectedPageId = Integer.valueOf(selectedPage.actionParameter);

                Log.i("PageHelper", "Open page hub " + selectedPageId);
                nextScreen.putExtra("SelectedPageId", selectedPageId);
                nextScreen.setClass(context,PageHubActivity.class);
            }
            else if(selectedPage.pageType.equals("lookbook")){
                Log.i("BannersFragment", "Opening loookbook " + selectedPage.actionParameter);
                int lookbookId = selectedPage.actionParameter == null ? Integer.valueOf(selectedPage.pageParameter) : Integer.valueOf(selectedPage.actionParameter);

                nextScreen.putExtra("lookbookId", lookbookId);
                nextScreen.putExtra("lookbookTitle", selectedPage.title);
                nextScreen.setClass(context, LookbookActivity.class);
            }
            else if(selectedPage.pageType.equals("recentlyviewed"))
            {
                nextScreen.setClass(context, ProductListActivity.class);
                nextScreen.putExtra("productListType",ProductListType.PRODUCTS_IN_RECENT_LIST);//from Recently viewed
            }
            else if(selectedPage.pageType.equals("scan"))
            {
                // Null skips the generic startActivity, because scan is started for a result so
                // that its answer returns to the calling activity under
                // MainActivity.SCAN_REQUEST_CODE.
                nextScreen = null;
                // The cast that follows requires context to be an Activity; otherwise a
                // ClassCastException is caught and logged, and no scan screen opens.
                Intent scanIntent = new Intent(context, ScanActivity.class);
                ((Activity)context).startActivityForResult(scanIntent, MainActivity.SCAN_REQUEST_CODE);
            }
            else if(selectedPage.pageType.equals("brands"))
            {
                nextScreen.setClass(context, BrandActivity.class);
                // Overwrites the title extra with the same value already put above the branching.
                nextScreen.putExtra("title",selectedPage.title);
            }
            else {
                Log.i("PageHelper","Open page detail: "+selectedPage.id);
                // Any type not matched above falls through to here, and the whole Page is passed
                // as an extra, so Page must be Serializable or Parcelable for putExtra to accept
                // it.
                nextScreen.setClass(context, PageDetailActivity.class);
                nextScreen.putExtra("pageDetailData",selectedPage);
            }

            // Null means the branch either skipped navigation or started its own activity.
            if(nextScreen!=null)
                context.startActivity(nextScreen);

        } catch (Exception ex){
            // Every failure is swallowed here, so callers cannot tell whether a screen opened.
            Log.e("PageHelper","" + ex.getMessage());
        }
    }
}
