/*
 * Builds one JSON upload payload from device details, settings and cached tracking events, and
 * offers static helpers that turn single app events, sales baskets, items and parameter sets into
 * maps. Construction does all the work at once. It builds a top-level map of system data and IDs,
 * moves the pruned-event figures out of settings, and pulls up to maxEventsPerSubmission cached
 * events. It splits them into app events and baskets and nests their stored JSON as parsed maps.
 * getSubmissionString then serializes that map. The Controller and BriraTra shared instances, with
 * a usable context, must exist before any instance or helper is used.
 */
package com.briratra.tracker.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.briratra.tracker.AppEvent;
import com.briratra.tracker.BasketItem;
import com.briratra.tracker.Coordinate;
import com.briratra.tracker.BriraTra;
import com.briratra.tracker.Params;
import com.briratra.tracker.SalesBasket;
import com.briratra.tracker.enums.EventType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONValue;

/**
 * A snapshot taken at construction; later changes to settings or the event cache are not reflected
 * in an existing instance.
 */
public class Submission
{
	public static final String JSON_TOP_LEVEL_TIME = "time";
	public static final String JSON_TOP_LEVEL_TIME_ZONE = "timeZone";
	public static final String JSON_TOP_LEVEL_SYSDATA = "sysData";
	public static final String JSON_TOP_LEVEL_BASKETS = "salesBaskets";
	public static final String JSON_TOP_LEVEL_APP_EVENTS = "appEvents";
	public static final String JSON_TOP_LEVEL_SITE_ID = "siteId";
	public static final String JSON_TOP_LEVEL_APP_ID = "appID";
	public static final String JSON_TOP_LEVEL_USER_ID  = "userGUID";
	
	public static final String JSON_SYSDATA_DEVICE_NAME = "deviceName";
	public static final String JSON_SYSDATA_PLATFORM_NAME = "platformName";
	public static final String JSON_SYSDATA_PLATFORM_VERSION = "platformVersion";
	public static final String JSON_SYSDATA_RESOLUTION = "resolution";
	public static final String JSON_SYSDATA_INSTALL_REFERRER = "installReferrer";
	public static final String JSON_SYSDATA_CARRIER_NAME = "carrierName";
	public static final String JSON_SYSDATA_CUSTOMER_ID = "customerID";
	public static final String JSON_SYSDATA_LIBRARY_VERSION = "libraryVersion";
	public static final String JSON_SYSDATA_PRUNED_EVENT_COUNT = "prunedEventCount";
	public static final String JSON_SYSDATA_PRUNED_BASKET_COUNT = "prunedBasketCount";
	public static final String JSON_SYSDATA_FIRST_PRUNED_EVENT_DATE = "firstPrunedEventDate";
	public static final String JSON_SYSDATA_APP_VERSION = "appVersion";
	public static final String JSON_SYSDATA_DATA_CONNECTION_TYPE = "dataConnectType";
	public static final String JSON_SYSDATA_SESSION_GUID = "sessionGUID";
	
	public static final String SALES_BASKET_JSON_FIELD_ORDER_ID = "orderId";
	public static final String SALES_BASKET_JSON_FIELD_CONVERTS = "converts";
	public static final String SALES_BASKET_JSON_FIELD_SALE_TYPE = "saleType";
	public static final String SALES_BASKET_JSON_FIELD_TOTAL_VALUE = "totalSaleValue";	
	public static final String SALES_BASKET_JSON_FIELD_ITEMS = "items";
	public static final String SALES_BASKET_JSON_FIELD_METRICS = "headerMetrics";
	
	public static final String BASKET_ITEM_JSON_FIELD_ITEM_COUNT = "itemCount";
	public static final String BASKET_ITEM_JSON_FIELD_ITEM_VALUE = "itemValue";
	public static final String BASKET_ITEM_JSON_FIELD_METRICS = "metrics";

	public static final String APP_EVENT_JSON_FIELD_EVENT_NAME = "eventName";
	public static final String APP_EVENT_JSON_FIELD_EVENT_TYPE = "eventType";
	public static final String APP_EVENT_JSON_FIELD_EVENT_PARAMS = "eventParams";
	
	public static final String JSON_EVENT_COMMON_TIME = "eventTime";
	public static final String JSON_EVENT_COMMON_TIME_ZONE = "timeZone";
	public static final String JSON_EVENT_COMMON_DEBUG_ON = "debugOn";
	public static final String JSON_EVENT_COMMON_LAT = "lat";
	public static final String JSON_EVENT_COMMON_LON = "lon";
	public static final String JSON_EVENT_COMMON_LOCATION_ACCURACY = "locationAccuracy";	
	
	
	/**
	 * Stays null when the site ID or app ID is invalid, which makes getSubmissionString return
	 * null.
	 */
	private HashMap jsonDictionary;
	/**
	 * These three fields keep the pruned figures read from settings, because generateSubmission
	 * clears them in settings right after copying.
	 */
	private int prunedAppEventCount;
	private int prunedBasketCount;
	private Date prunedOldestDate;
	/**
	 * Both lists are created only when the top-level map is valid; otherwise they remain null,
	 * hence the null checks below.
	 */
	private ArrayList<CachedEvent> cachedAppEvents;
	private ArrayList<CachedEvent> cachedBaskets;
	
	/**
	 * Returns a new list with app events first, then baskets, so changing it does not alter either
	 * field.
	 */
	public ArrayList<CachedEvent> getAllCachedEventsCombined()
	{
		ArrayList<CachedEvent> events = new ArrayList<CachedEvent>();
		
		if (cachedAppEvents != null)
			events.addAll(cachedAppEvents);
		
		if (cachedBaskets != null)
			events.addAll(cachedBaskets);
		
		return events;
	}
	
	/**
	 * Building a second instance right after the first finds the pruned counters already reset to
	 * zero and null in settings.
	 */
	public Submission()
	{
		generateSubmission();
	}
	
	public int getPrunedAppEventCount()
	{
		return prunedAppEventCount;
	}
	
	public int getPrunedBasketCount()
	{
		return prunedBasketCount;
	}
	
	public Date getPrunedOldestDate()
	{
		return prunedOldestDate;
	}
	
    public String getDeviceName()
    {
    	// Manufacturer, product and model joined by commas, with no spaces.
    	return Build.MANUFACTURER + "," + Build.PRODUCT + "," + Build.MODEL;
    }
	
    public String getPlatformName()
    {
    	return "Android";
    }
    
    public String getPlatformVersion()
    {
    	//NOTE: Make this more friendly
    	return "" + Build.VERSION.SDK_INT;    	
    }
    
    public String getScreenResolution() 
    {
		Context context = BriraTra.getSharedInstance().getContext();
		
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	// Reports the default display's current pixel size as width x height, such as "1080x2340".
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(displaymetrics);
    	int height = displaymetrics.heightPixels;
    	int width = displaymetrics.widthPixels;

    	return width + "x" + height;  
    }
    
    public String getReferrer()
    {
    	Settings settings = Controller.getSharedInstance().getSettings();
    	// An empty referrer makes getSystemData leave the installReferrer key out.
    	return settings.installReferrer;
    }
    
    public String getCarrierName()
    {    	
    	TelephonyManager manager = (TelephonyManager) BriraTra.getSharedInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    	// Sent as reported, which can be an empty string when no operator is known.
    	return manager.getNetworkOperatorName();
    }
    
    public String getAppVersion()
    {
    	Context context = BriraTra.getSharedInstance().getContext();
    	
    	String appVersion = "";
    	try{
    		// If the package lookup fails, the error is logged and the empty string is returned.
    		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		appVersion = pInfo.versionName;
    	} catch (PackageManager.NameNotFoundException ex) {
    		Logger.getLogger(Submission.class.getName()).log(Level.SEVERE, null, ex);
    	}

    	return appVersion;
    }
        
    public String getLibraryVersion()
    {
    	return BriraTra.LIB_VER;
    }
    
    private HashMap getSystemData()
    {
    	Controller controller = Controller.getSharedInstance();
    	Settings settings = controller.getSettings();
    	
    	HashMap dict = new HashMap();
    	
    	dict.put(JSON_SYSDATA_DEVICE_NAME, getDeviceName());
    	dict.put(JSON_SYSDATA_PLATFORM_NAME, getPlatformName());
    	dict.put(JSON_SYSDATA_PLATFORM_VERSION, getPlatformVersion());
    	dict.put(JSON_SYSDATA_RESOLUTION, getScreenResolution());
    	
    	if (!getReferrer().equals(""))
    		dict.put(JSON_SYSDATA_INSTALL_REFERRER, getReferrer());
    	
    	dict.put(JSON_SYSDATA_CARRIER_NAME, getCarrierName());
    	dict.put(JSON_SYSDATA_CUSTOMER_ID, settings.getCustomerID());
    	dict.put(JSON_SYSDATA_LIBRARY_VERSION, getLibraryVersion());
    	dict.put(JSON_SYSDATA_APP_VERSION, getAppVersion());
    	
    	// The pruned keys appear only when an oldest pruned date exists; that date is sent as
    	// epoch milliseconds.
    	if (settings.getPrunedOldestDate() != null)
    	{
    		dict.put(JSON_SYSDATA_PRUNED_EVENT_COUNT, new Integer(settings.getPrunedEventCount()));
    		dict.put(JSON_SYSDATA_PRUNED_BASKET_COUNT, new Integer(settings.getPrunedBasketCount()));
    		dict.put(JSON_SYSDATA_FIRST_PRUNED_EVENT_DATE, settings.getPrunedOldestDate().getTime());
    	}
    	
    	return dict;
    }
    
	public static int getTimeZoneOffset()
	{
		Calendar cal = Calendar.getInstance();
		// Adds the standard and daylight offsets in milliseconds, then divides to minutes: 3600000
		// + 3600000 gives 120, and -18000000 + 0 gives -300.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		offset /= 60 * 1000;
		return offset;		
	}
    
    private HashMap getSubmissionTopLevel() 
    {   	 
    	Controller controller = Controller.getSharedInstance();
    	Settings settings = controller.getSettings();
    	
    	HashMap dict = new HashMap();
    	
        HashMap systemData = getSystemData();
        
		if (systemData == null)
		{
			dict = null;
		}
		else
		{
			// Checked in order, so only the first failing ID is logged, and either failure
			// discards the whole payload.
			if (settings.siteID == null || settings.siteID.equals(""))
			{
				controller.debugLog("Site ID is not valid for submission", null);
				dict = null;
			}
			else if (settings.appID == 0)
			{
				controller.debugLog("App ID is not valid for submission", null);
				dict = null;
			}
			else
			{
				// The top-level time is when the submission is built, separate from each event's
				// own eventTime.
				dict.put(JSON_TOP_LEVEL_TIME, new Long((new Date()).getTime()));
				dict.put(JSON_TOP_LEVEL_TIME_ZONE, new Integer(getTimeZoneOffset()));			
				dict.put(JSON_TOP_LEVEL_SYSDATA, systemData);
				dict.put(JSON_TOP_LEVEL_SITE_ID, settings.siteID);
				dict.put(JSON_TOP_LEVEL_APP_ID, settings.appID);
				dict.put(JSON_TOP_LEVEL_USER_ID, settings.getUserGUID());
			}
		}
		
		return dict;      
    }
 
    private void generateSubmission() 
    {
    	Controller controller = Controller.getSharedInstance();
    	EventCache eventCache = controller.getEventCache();
    	Settings settings = controller.getSettings();
    	
    	// This must run before the reset below, because getSystemData reads the same pruned
    	// figures from settings to fill sysData.
    	jsonDictionary = getSubmissionTopLevel();
    	
    	// When the top level is null, nothing further happens: the pruned figures stay in settings
    	// and hasContent returns false.
    	if (jsonDictionary != null)
    	{
    		//Copy pruned event count and date values from settings to local variables
    		//and then remove them from the settings.
    		prunedAppEventCount = settings.getPrunedEventCount();
    		prunedBasketCount = settings.getPrunedBasketCount();
    		prunedOldestDate = settings.getPrunedOldestDate();
    		
    		settings.setPrunedBasketCount(0);
    		settings.setPrunedEventCount(0);
    		settings.setPrunedOldestDate(null);
    		
    		
    		cachedBaskets = new ArrayList<CachedEvent>();
    		cachedAppEvents = new ArrayList<CachedEvent>();
    		
    		// Events of any other type are read but go into neither list, so they are absent from
    		// the payload and from getAllCachedEventsCombined.
    		ArrayList<CachedEvent> allEvents = eventCache.getCachedEvents(settings.maxEventsPerSubmission);
    		
    		for (CachedEvent cachedEvent : allEvents)
    		{
    			if (cachedEvent.getEventType() == EventType.AppEvent)
    				cachedAppEvents.add(cachedEvent);
    			else if (cachedEvent.getEventType() == EventType.ShoppingBasket)
    				cachedBaskets.add(cachedEvent);
    		}    			
    		
    		// Each event's stored JSON text is parsed back into a map so it nests as an object
    		// instead of an escaped string.
    		ArrayList<Map> appEventsMap = hashMapArrayFromCachedEventsList(cachedAppEvents);
    		ArrayList<Map> cachedBasketsMap = hashMapArrayFromCachedEventsList(cachedBaskets);
    		
    		jsonDictionary.put(JSON_TOP_LEVEL_APP_EVENTS, appEventsMap);
    		jsonDictionary.put(JSON_TOP_LEVEL_BASKETS, cachedBasketsMap);    			
    	}
    }

    public String getSubmissionString() 
    {
    	return jsonDictionary != null ? JSONValue.toJSONString(jsonDictionary) : null;
    }

    public boolean hasContent()
    {
        // True only when at least one app event or basket was sorted into the lists.
        return getAllCachedEventsCombined().size() > 0;
    }
    
    //Truncates the number to the given count of decimal places
    private static double roundToDP(double number, int places)
    {
    	// Uses floor, so negative values move away from zero: with 2 places, 51.5078 becomes 51.50
    	// and -0.1278 becomes -0.13.
    	return Math.floor(number * Math.pow(10, places)) / Math.pow(10, places); 
    }
    
    @SuppressWarnings("unchecked")
	private static Coordinate getCurrentLocation()
    {
    	Controller controller = Controller.getSharedInstance();
    	Settings settings = controller.getSettings();
    	
    	Coordinate coordinate = null;
		// The locationAccuracy setting serves as the number of decimal places kept.
		int dp = settings.locationAccuracy;
	        
		// A null location yields null, which makes the common parameters omit lat, lon and
		// locationAccuracy.
		Coordinate location = BriraTra.getSharedInstance().getCurrentLocation();
		
		if (location != null)
		{
	    	double lat = roundToDP(location.getLat(), dp);
	    	double lon = roundToDP(location.getLon(), dp);
	    	
	    	coordinate = new Coordinate(lat, lon);
	    }
        
        return coordinate;
    }
        
    @SuppressWarnings("unchecked")
	public static HashMap getCommonEventParametersForEvent()
    {
    	Controller controller = Controller.getSharedInstance();
    	Settings settings = controller.getSettings();
    	
    	HashMap common = new HashMap();
        
        // Time and zone are taken at the moment this is called.
        common.put(JSON_EVENT_COMMON_TIME, new Long((new Date()).getTime()));
        common.put(JSON_EVENT_COMMON_TIME_ZONE, new Integer(getTimeZoneOffset()));
        // The connection type goes out as the enum's integer value.
        common.put(JSON_SYSDATA_DATA_CONNECTION_TYPE, new Integer(settings.dataConnectType.getValue()));
        common.put(JSON_SYSDATA_SESSION_GUID, new Long(settings.getSessionGUID()));
        
        Coordinate location = getCurrentLocation();
        if (location != null)
        {
            common.put(JSON_EVENT_COMMON_LAT, new Double(location.getLat()));
            common.put(JSON_EVENT_COMMON_LON, new Double(location.getLon()));
            common.put(JSON_EVENT_COMMON_LOCATION_ACCURACY, new Integer(settings.locationAccuracy));
        }
        
        // debugOn is set to 1 only in debug mode and is otherwise absent, never 0.
        if (settings.debugModeEnabled)
            common.put(JSON_EVENT_COMMON_DEBUG_ON, new Integer(1));
        
        return common;
    }
 
	@SuppressWarnings("unchecked")
	public static HashMap appEventToHashMap(AppEvent event)
	{
		HashMap dict = new HashMap();
		
		dict.put(APP_EVENT_JSON_FIELD_EVENT_NAME, event.getName());
		dict.put(APP_EVENT_JSON_FIELD_EVENT_TYPE, event.getType());
		// The event's parameters are placed as the event returns them, without going through
		// paramsToHashMap.
		dict.put(APP_EVENT_JSON_FIELD_EVENT_PARAMS, event.getParams());		
		
		return dict;
	}

	@SuppressWarnings("unchecked")
	ArrayList<Map> hashMapArrayFromCachedEventsList(List<CachedEvent> cachedEventsArray)
	{
		ArrayList<Map> output = new ArrayList<Map>();
		
		for (CachedEvent cachedEvent : cachedEventsArray)
		{
			String json = cachedEvent.getEventJSON();
			
			// Each stored string must be a JSON object; a top-level array would fail this cast.
			Map eventJSONDictionary = (Map) JSONValue.parse(json);
			output.add(eventJSONDictionary);
		}		
		
		return output;
	}
	
    @SuppressWarnings("unchecked")
	public static HashMap paramsToHashMap(Params params)
    {
    	HashMap dict = new HashMap();
    	
    	// Slots run from 1 to getMaxParamCount inclusive, and each key is the prefix plus the
    	// index, so with prefix "x" slot 3 becomes "x3".
    	for (int i = 1; i < params.getMaxParamCount() + 1; i++)
    	{
    		String param = params.getParamValue(i);
    		
    		// Null or empty values are skipped, so the map can have gaps in its numbering or be
    		// empty.
    		if (param != null && !param.equals(""))
    		{
    			String key = String.format("%s%d", params.getFieldPrefix(), i);
    			dict.put(key, param);
    		}
    	}    	
    	
    	return dict;
    }

	@SuppressWarnings("unchecked")
	public static HashMap salesBasketToHashMap(SalesBasket basket)
	{
    	HashMap dict = new HashMap();		

    	// The header parameters are sent under headerMetrics, next to the items list.
    	HashMap headerParams = paramsToHashMap(basket.getHeaderParameters());
    	
    	dict.put(SALES_BASKET_JSON_FIELD_ORDER_ID, basket.getOrderID());
    	dict.put(SALES_BASKET_JSON_FIELD_CONVERTS, new Boolean(basket.getConverts()));
    	dict.put(SALES_BASKET_JSON_FIELD_SALE_TYPE, basket.getSaleType());    	
    	// The total comes straight from the basket and is not recomputed from the items kept
    	// below.
    	dict.put(SALES_BASKET_JSON_FIELD_TOTAL_VALUE, new Float(basket.getTotalValue()));

    	
    	ArrayList<HashMap> items = new ArrayList<HashMap>();

    	// Items with a count of zero or less are logged and dropped, so a basket can be sent with
    	// an empty items list.
    	for (BasketItem item : basket.getItems())
    	{
    		//Only include items with a count > 0
    		if (item.getItemCount() > 0)
    		{
    			HashMap itemMap = basketItemToHashMap(item);
    			items.add(itemMap);
    		}
    		else {
    			Controller.getSharedInstance().debugLog("Ignoring item as it has 0 quantity");
    		}
    	}
    	    			    	
    	dict.put(SALES_BASKET_JSON_FIELD_ITEMS, items);
    	dict.put(SALES_BASKET_JSON_FIELD_METRICS, headerParams);

    	return dict;
	}
    
    @SuppressWarnings("unchecked")
	public static HashMap basketItemToHashMap(BasketItem item)
    {
    	HashMap dict = new HashMap();

    	dict.put(BASKET_ITEM_JSON_FIELD_ITEM_COUNT, new Integer(item.getItemCount()));
    	dict.put(BASKET_ITEM_JSON_FIELD_ITEM_VALUE, new Float(item.getItemValue()));

    	// The metrics key is left out when the item has no metrics object, but is an empty map
    	// when all of its values are empty.
    	if (item.getMetrics() != null)
    		dict.put(BASKET_ITEM_JSON_FIELD_METRICS, paramsToHashMap(item.getMetrics()));

    	return dict;
    }
}
