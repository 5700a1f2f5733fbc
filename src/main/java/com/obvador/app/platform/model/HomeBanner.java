/*
 * Describes one home banner through plain public fields: its text, link, size, order, first-launch
 * and featured flags, and the action it triggers.
 */
package com.obvador.app.platform.model;

public class HomeBanner {

	/**
	 * The string values don't always match the constant names: ACTION_TYPE_RECENT_PRODUCTS holds
	 * "recentlyviewed", ACTION_TYPE_SUBCATEGORY holds "subcategories" and ACTION_TYPE_SEPERATOR
	 * holds "separator", so compare by value.
	 */
	public static final String ACTION_TYPE_MYSIZES = "mysizes";
	public static final String ACTION_TYPE_MY_STORE = "mystore";
	public static final String ACTION_TYPE_SCAN = "scan";
	public static final String ACTION_TYPE_MY_PROFILE = "myprofile";
	public static final String ACTION_TYPE_WISHLIST =  "wishlist";
	public static final String ACTION_TYPE_STORE_FINDER = "storefinder";
	public static final String ACTION_TYPE_RECENT_PRODUCTS = "recentlyviewed";
	public static final String ACTION_TYPE_CATEGORY = "category";
	public static final String ACTION_TYPE_CATEGORY_HUB = "categoryhub";
	public static final String ACTION_TYPE_SUBCATEGORY = "subcategories";
	public static final String ACTION_TYPE_SUBPAGES = "subpages";
	public static final String ACTION_TYPE_PAGE = "page";
	public static final String ACTION_TYPE_LINK = "link";
	public static final String ACTION_TYPE_LOOKBOOK = "lookbook";
	public static final String ACTION_TYPE_BRANDS = "brands";
	public static final String ACTION_TYPE_SELECT_MYSIZES = "selectmysizes";
	public static final String ACTION_TYPE_SELECT_MYSTORE = "selectmystore";
	public static final String ACTION_TYPE_SEPERATOR = "separator";
	public static final String ACTION_TYPE_HEADER = "header";
	public static final String ACTION_TYPE_SHOP = "shop";
			
	public int id;
	public String title;
	public String body;
	public String url;
	public String publishedDate;
	public String categoryType;
	/**
	 * Two fields differ only in case: ActionType has the ActionType type and actionType is a plain
	 * string, and neither is filled from the other here.
	 */
	public ActionType ActionType;
	public String actionType;
	public boolean showOnFirstLaunchOnly;
	public boolean isFeatured;
	public String actionParameter;
	public int sortIndex;
	public int width;
	public int height;
}
