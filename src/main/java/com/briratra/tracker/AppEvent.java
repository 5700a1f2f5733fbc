package com.briratra.tracker;

import com.briratra.tracker.internal.Controller;

import java.util.HashMap;

/**
 * The class for tracking every non-sales or "special event". This could include 
 * 
 * 		1. app version upgrade 
 * 
 *      2. Debug or log messages.
 * 		
 * 		3. App opened by link, deep linking, etc
 * 		
 * 		4. Special advertising campaign opt-in
 * 		
 * 		5. Displaying an ad (impression or expando)
 * 		
 * 		6. Clicking on a link or ad that opens a browser window
 * 		
 * 		7. Moving to another app.
 */
public class AppEvent 
{
	String 					name;
	String 					type;
	HashMap<String, String> params;
	
	public AppEvent(String name, String type, HashMap<String, String> params)
	{
		this.name 	= name;
		this.type 	= type;
		// The caller's map is copied, so later changes to it do not alter this event. A null map
		// leaves the event with an empty map.
		this.params = new HashMap<String,String>();
		
		if(params != null)
			this.params.putAll(params);
	}
	
	/**
	 * Hands this event to the shared controller's event cache and returns whatever logAppEvent
	 * reports.
	 */
	public boolean log()
	{
		Controller controller = Controller.getSharedInstance();
		return controller.getEventCache().logAppEvent(this);
	}
	
	/**
	 * Set parameter value for a key. Parameters are represented as a key-value dictionary 
	 * in java. No validation performed against a giving key on value at this time.
	 */
	public void setParamValue(String key, String value)
	{		
		this.params.put(key, value);
	}
	
	/**
	 * Static method for logging events. It automatically creates the appropriate event type
	 * and logs it to the event cache.
	 * 
	 * @param name name of the event
	 * @param type type of the event
	 * @param params key-value parameter set of the event, copied into the new event
	 * @return YES on success
	 */
	public static boolean log(String name, String type, HashMap<String,String> params)
	{
		Controller 	controller		= Controller.getSharedInstance();
		AppEvent 	newEvent		= new AppEvent(name, type, params); 
		
		return controller.getEventCache().logAppEvent(newEvent);
	}
	
	// PROPERTIES
	// ---------------------------------------------------------------
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the live map, so any change made through it changes this event.
	 */
	public HashMap<String,String> getParams() {
		return params;
	}

}
