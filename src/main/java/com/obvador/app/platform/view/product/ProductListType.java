/*
 * Int codes for the list modes; the chosen one travels in the productListType extra to
 * ProductListActivity.
 */
package com.obvador.app.platform.view.product;

public class ProductListType {
    public static final int PRODUCTS_IN_CATEGORY = 1;
    public static final int PRODUCTS_IN_SEARCH_RESULT = 2;
    public static final int PRODUCTS_IN_LOOKBOOK_IMAGE = 3;
    public static final int PRODUCTS_IN_RECENT_LIST = 4;
    public static final int PRODUCTS_IN_GROUPED_PRODUCTS = 5;

}
