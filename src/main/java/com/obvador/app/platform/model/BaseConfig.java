/*
 * Holds app-wide settings and shared runtime state as static fields: the API base and path
 * patterns, tracking and push keys, feature switches, data lists filled in while the app runs, and
 * location and selection flags. chekMySizeAndMyStore derives the two selection flags from the
 * saved store, the MySizes list and the banner helpers. Because it reads MySizes, sizes chosen
 * there only count once that list has been assigned.
 */
package com.obvador.app.platform.model;

import android.util.Log;

import com.obvador.app.platform.PoqApplication;
import com.obvador.app.platform.util.MySizeHelper;
import com.obvador.app.platform.util.MyStoreHelper;

import java.util.List;

public class BaseConfig {
	
	/**
	 * AppConfig declares static fields with the same names, which hide these: reading
	 * API_TIMEOUT_DURATION through BaseConfig gives 10, and through AppConfig gives 60.
	 */
	public static final int API_TIMEOUT_DURATION = 10;
	public static final String API_ENDPOINT = "https://api.poq.io/api";
	
	public static final String LOG_INFO = "Poq.App.Info";
	public static final String LOG_ERROR = "Poq.App.Error";

	/**
	 * Path patterns for String.format, where each %d takes an int and each %s takes a string;
	 * formatting API_GET_PRODUCT_SCAN with 100 and "abc" gives "/products/scan/100/abc".
	 */
	public static final String API_GET_PAGES = "/pages/%d";
	public static final String API_GET_PAGE = "/pages/%d/%d";
	public static final String API_GET_CATEGORIES = "/categories/%d/%d";
	public static final String API_GET_BRANDS = "/categories/%d/brands";
	/**
	 * This pattern and API_GET_FILTERED_PRODUCTS hold the same text, so either name builds the
	 * same path.
	 */
	public static final String API_GET_PRODUCTS_IN_CATEGORY = "/products/filter/%d";
	public static final String API_GET_FILTERED_PRODUCTS = "/products/filter/%d";
	public static final String API_GET_PRODUCT_DETAILS = "/products/detail/%d/%d";
	public static final String API_GET_PRODUCT_SCAN = "/products/scan/%d/%s";
	public static final String API_POST_ORDER = "/order/%d";
	public static final String API_GET_LOOKBOOK_IMAGES = "/lookbooks/%d/%d";
	public static final String API_GET_LOOKBOOK_IMAGE_PRODUCTS = "/products/lookbook/%d/%d";
	public static final String API_GET_REVIEWS = "/productreviews/%d/%d";
	public static final String API_GET_HOME_BANNERS = "/banners/%d";
	public static final String API_GET_STORES = "/stores/%d";
	public static final String API_GET_STORE_CLOSEST = "/stores/closest/%d";
	public static final String API_GET_STORE_STOCK = "/stores/stock/%d";
	public static final String API_GET_SPLASHSCREEN = "/splash/%d";
	public static final String API_GET_MYSIZES = "/mysizes/%d";
	public static final String API_POST_MYSIZES = "/mysizes/%d/%s/setMySizes";
	public static final String API_GET_WISH_LIST = "/shoppinglistitem/%d/%s";
	public static final String API_POST_WISH_LIST = "/shoppinglistitem/%d/%s";
	public static final String API_DELETE_WISH_LIST = "/shoppinglistitem/%d/%s/%d";


	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN"; 

	public static final boolean UAIRSHIP_ISPRODUCTION = false;
	public static final String  UAIRSHIP_DEV_APP_KEY = "YOUR_UAIRSHIP_DEV_APP_KEY"; 					//Please change with app specific keys
	public static final String  UAIRSHIP_DEV_APP_SECRET = "YOUR_UAIRSHIP_DEV_APP_SECRET"; 				//Please change with app specific keys
	public static final String  UAIRSHIP_PROD_APP_KEY = "";
	public static final String  UAIRSHIP_PROD_APP_SECRET = "";

	public static final String DC_STORM_SITE_ID = "4288";
	public static final int DC_STORM_APP_ID = 4;

	public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID"; 						// Gcm Sender Id

	/**
	 * The shared lists have no initial value and stay null until something assigns them, so
	 * readers must check for null first.
	 */
	public static List<HomeBanner> HomeBanners;
	
	public static List<Page> Pages;
	
	// Array with information on stores
	public static List<Store> Stores;
	
	public static List<MySize> MySizes;
	
	/**
	 * Stays null until a nearest store is assigned.
	 */
	public static Store nearestStore = null;

	
	public static final boolean useGoogleTracking = true; 
	public static final boolean useMixPanelTracking = true;
	public static final boolean useBriraTraTracking = false;

	public static final double storeModeRadius = 0.1;
	
	// Enable if you want to use the mobile design for categories
	public static final Boolean ShowCategoryImages = true;
	
	// Enable if you want to use the mobile design for drawer
	public static final Boolean ShowDrawerImages = false;
	
	// Enable if you want to show the sort and filter buttons
	// and also enable the filter based flow for category product listing.
	public static final Boolean ShowSortAndFilter = true;
	
	// Enable if you want to show a store stock view for all products in the drawer list wish list.
	public static final Boolean ShowStoreStockInWishList = false;
	
	// Enable if needed
	public static final Boolean ShowDeliveryInProductDetails = false;
	public static final Boolean ShowReturnsInProductDetails = false;
	public static final Boolean ShowSizeGuideInProductDetails = false;
	public static final Boolean ShowReviewsInProductDetails = false;
	public static final Boolean ShowColorSwatchesInProductDetails = true;
	public static final Boolean ShowStoreStockInProductDetails = false;
	
	public static final Boolean ShowHtmlSupportPageDetail = false;
	
	public static final Boolean isCheckoutUrlBased = true;
	
	public static final Boolean isStoreModeEnabled = false;
	
	/**
	 * These start false and are rewritten by chekMySizeAndMyStore.
	 */
	public static boolean isMySizesSelected = false;
	public static boolean isMyStoreSelected = false;
	
	public static boolean isMobileCheckoutCssEnabled = true;
	
	public static boolean isLocationServicesEnabled = true;
	public static boolean skipLocationServiceDialog = false;	
 	public static boolean isMockDataEnabled = false;

	public static boolean isShowingProductTitleAboveDescription = true;

	/**
	 * Both coordinates start at 0 until they are set.
	 */
	public static double longitude = 0, latitude = 0;
	public static boolean isStoreMode = false;
	
	/**
	 * A saved store makes isMyStoreSelected true. Any selected size anywhere in MySizes makes
	 * isMySizesSelected true and hides the sizes banner. A flag that is still false then takes the
	 * matching banner-hidden state, so a dismissed banner counts as selected. Nothing here sets
	 * isMySizesSelected back to false, so once it is true it stays true for the life of the
	 * process.
	 */
	public static void chekMySizeAndMyStore(){
		
		try{
			isMyStoreSelected = new MyStoreHelper(PoqApplication.getContext()).getStore() == null?false: true;
			
			if(MySizes!=null && MySizes.size() > 0)
			{
				for (MySize ms : MySizes) {
					for (MySizeCategory msc : ms.mySizesCategories) {
						for (Size size : msc.mySizes) {
							if(size.isSelected){
								isMySizesSelected = true;
								new MySizeHelper(PoqApplication.getContext()).hideBanner();
								// break leaves only the innermost loop, so the scan carries on
								// through later categories, and hideBanner can run once for each
								// category that holds a selected size.
								break;
							}
						}
					}
				}
			}
			// Fall back to whether the user dismissed the banners
			if(!isMySizesSelected)
			{
				isMySizesSelected = new MySizeHelper(PoqApplication.getContext()).isBannerHidden();
			}
			if(!isMyStoreSelected)
			{
				isMyStoreSelected = new MyStoreHelper(PoqApplication.getContext()).isBannerHidden();
			}
		}catch(Exception e){
			// Any exception, such as one from a null nested list, ends up here and leaves the
			// flags as they were set up to that point; the "" + prefix turns a null message into
			// the text "null".
			Log.e("BaseConfig", "" + e.getMessage());
			e.printStackTrace();
		}
	}
}
