package com.obvador.app.platform.model;

/**
 * Fields redeclared here hide, not override, those in BaseConfig. The value read depends on the
 * class named at the access site. For example, AppConfig.API_TIMEOUT_DURATION is 60,
 * BaseConfig.API_TIMEOUT_DURATION stays 10, and code inside BaseConfig using the simple name
 * always sees 10.
 */
public class AppConfig extends BaseConfig {

	// *******************************************************************************
	// Basic App Settings
	// *******************************************************************************

	public static final int APP_ID = 100;
	public static final String API_ENDPOINT = "https://api.poq.io/api"; 
	public static final int API_TIMEOUT_DURATION = 60;

	// *******************************************************************************
	// Additional Features
	// *******************************************************************************
	
	// Enable if you have a checkout solution that uses a URL
	public static final Boolean isCheckoutUrlBased = false;

	// Enable if you have a Cordova checkout solution
	public static boolean isMobileCheckoutCssEnabled = false;
	
	// *******************************************************************************
	// PUSH NOTIFICATIONS
	// *******************************************************************************

	public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID"; 						// Gcm Sender Id
	public static final String PLOT_PUBLIC_TOKEN = ""; 				// Plot Pulic Token for Mobile push notifications
	
	public static final String UAIRSHIP_DEV_APP_KEY = "";
	public static final String  UAIRSHIP_DEV_APP_SECRET = "";
	public static final String  UAIRSHIP_PROD_APP_KEY = "YOUR_UAIRSHIP_PROD_APP_KEY";
	public static final String  UAIRSHIP_PROD_APP_SECRET = "YOUR_UAIRSHIP_PROD_APP_SECRET";
	/**
	 * True here while BaseConfig keeps false, so only reads through AppConfig see true.
	 */
	public static final boolean UAIRSHIP_ISPRODUCTION = true;
	
	// *******************************************************************************
	// TRACKING
	// *******************************************************************************
	
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

}
