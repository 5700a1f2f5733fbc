/*
 * Public front end of the tracking library, kept as one shared instance that is first created with
 * an Android context. Through it the app starts, pauses, resumes and stops tracking, and reads or
 * changes configuration. Nearly every method looks up the controller's shared instance and then
 * reads or writes its Settings fields or its event cache, so that state lives in the controller.
 * This object itself holds only the context, an optional location provider and a list of debug
 * listeners. getSharedInstance(Context) must run before the no-argument form, which otherwise
 * returns null. destroySharedInstance clears both the controller and this instance.
 */
package com.briratra.tracker;

import android.content.Context;
import android.util.Log;

import com.briratra.tracker.enums.DataConnectType;
import com.briratra.tracker.enums.TrackingType;
import com.briratra.tracker.internal.Controller;
import com.briratra.tracker.internal.EventCache;
import com.briratra.tracker.internal.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class BriraTra implements DebugLogListener 
{
	/**
	 * The accuracy levels run from the coarsest at 0 to the finest at 5, each ten times finer than
	 * the one before. setLocationAccuracy stores any int without checking that it is one of these.
	 */
	public static final int  	LOCATION_ACCURACY_100KILOMETERS	= 0;   	// 100KM accuracy
	public static final int  	LOCATION_ACCURACY_10KILOMETERS		= 1;   	// 10KM accuracy
	public static final int  	LOCATION_ACCURACY_1KILOMETER		= 2;    	// 1KM accuracy
	public static final int  	LOCATION_ACCURACY_100METERS			= 3;   	// 100M accuracy
	public static final int  	LOCATION_ACCURACY_10METERS			= 4;    	// 10M accuracy
	public static final int  	LOCATION_ACCURACY_1METER			= 5;    	// 1M accuracy
	private static final String TAG = "BriraTra";
	
	/**
	 * The shared instance is set by getSharedInstance(Context) and reset to null by
	 * destroySharedInstance.
	 */
	static BriraTra					singleton;
	// Location provider
	private LocationProvider 		locationProvider;
	private Context					context;
	
	/**
	 * The list allows duplicates, so a listener added twice receives every forwarded message
	 * twice.
	 */
	private ArrayList<DebugLogListener> debugLogListeners = new ArrayList<DebugLogListener>();
	
	/**
	 * This class should never be instantiated. Use the getSharedInstance(context) 
	 * or getSharedInstance() method
	 */
	private BriraTra()
	{
		// Without a provider, getCurrentLocation returns null until setLocationProvider is called.
		this.locationProvider = null;
	}	
	
	public void addDebugLogListener(DebugLogListener listener)
	{
		debugLogListeners.add(listener);
	}
		
	public void removeAllDebugListeners()
	{
		debugLogListeners.clear();
	}
	
	/**
	 * 	
	 * SetLocationProvider
	 * <p>
	 * Set Location Provider. LocationProvider must be an implementation of LocationProvider
	 * interface. If a location provider is set, this ensures that coordinates will be taken from
	 * LocationProvider.getCurrentLocation(). This includes events and basket items.  	  
	 * <p>		
	 * @param p LocationProvider interface implementation    	
	 */				    	
	public void setLocationProvider(LocationProvider p)
	{
		this.locationProvider = p;
	}
	
	
	/**
	 * 	
	 * getCurrentLocation
	 * <p> 
	 * Will return the set LocationProvider's current location or a null on non-existent
	 * LocationProvider  	  
	 * <p>		
	 * @return Coordinate object
	 */ 	
	public Coordinate getCurrentLocation() 
	{
		// The provider is asked on every call, with nothing cached, and its result is returned
		// unchanged, null included.
		return (locationProvider != null ? locationProvider.getCurrentLocation() : null); 
	}
	
	
	/**
	 * 	
	 * setContext
	 * <p> 
	 * Sets the application context used by the library
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public Context getContext()
	{
		return this.context;
	}
	
	
	public int getUploadPart()
	{
		Controller 	controller	= Controller.getSharedInstance();
		Settings 	settings	= controller.getSettings();
		
		// This reads the field straight from the controller's settings, so the value reflects
		// whatever the controller last stored.
		return settings.uploadPart;
	}
	
	public float getTimeTillNextUpload()
	{
		Controller 	controller	= Controller.getSharedInstance();
		Settings 	settings	= controller.getSettings();
		
		return settings.getTimeTillNextUpload();
	}
	
	
	/**
	 * StartTracking()
	 * <p>
	 * 
	 *<p>
	 * @return Success or failure
	 */
	public boolean startTracking()
	{
		boolean ris = false;
		
		// Tracking begins only if the controller's start() succeeds. Only in that case is a new
		// session considered and the First Run event logged.
		Controller controller = Controller.getSharedInstance();
		
		if (controller.start()) {
			
			// Start a new session automatically when the previous one has ended.
			if (controller.hasSessionEnded())
				controller.startNewSession(new Date().getTime());
			
			if (controller.getSettings().isFirstRun) 
			{
				// The First Run event is logged whenever the settings flag is set at start.
				// Because null params are passed, the event carries an empty parameter map.
				AppEvent firstEventOfSession = new AppEvent("First Run", "System", null);						
				firstEventOfSession.log();
			}
			
			ris = true;
		}
		else 
		{
			// A false result from start() leaves the session untouched, produces only a debug
			// message, and makes the method return false.
			controller.debugLog("Tracking has already been started.");
		}
		
		return ris;
	}
	
	
	/**
	 * unregisterListenersAndPersistMemoryEventsToDisk()
	 * <p>
	 * Saves the in-memory events to disk and stops the controller.
	 */
	public static void unregisterListenersAndPersistMemoryEventsToDisk() {
		//save in-memory AppEvents to disk.
		EventCache eventCache = Controller.getSharedInstance().getEventCache();
		// In-memory events are written to disk first, and the controller is stopped only
		// afterwards.
		eventCache.persistMemoryEventsToDiskForced();
		
		Controller controller = Controller.getSharedInstance();					
		controller.stop();		
	}
	
	/**
	 * PersistMemoryEventsToDiskNow()
	 * <p>
	 * Saves the in-memory events to disk.
	 */
	public static void PersistMemoryEventsToDiskNow() 
	{
		EventCache eventCache = Controller.getSharedInstance().getEventCache();
		// This forces the same disk write as the method above but leaves the controller running.
		eventCache.persistMemoryEventsToDiskForced();
	}
	
	/**
	 * getSharedInstance(Context context)
	 * <p>
	 * 
	 *<p>
	 * @return the shared instance
	 */
	public static BriraTra getSharedInstance(Context context)
	{		
		// The first call creates the instance and registers it once with the controller as a debug
		// listener, so controller messages reach onHandleDebugMessage. Later calls only replace
		// the stored context, so the most recent caller's context is the one kept.
		if(singleton == null){

			Log.i(TAG, "getSharedInstance -> Creating new instance");
			
			singleton = new BriraTra();
			singleton.context = context;
			
			// we add the singleton as a debug listener
			Controller.getSharedInstance().addDebugLogListener(singleton);	                
		}
		else{
			Log.i(TAG, "getSharedInstance -> Retrieving instance");
			
			// update the application context of the app
			singleton.context = context;
			
		}
      
		return(singleton);
	}
	
	/**
	 * getSharedInstance()
	 * <p>
	 * 	
	 *<p>
	 * @return the shared instance, or null if getSharedInstance(Context) was never called
	 */
	public static BriraTra getSharedInstance()
	{		
		if( singleton == null){
			
			Log.i(TAG, "You must call getSharedInstance(Context) first");
			// No instance is created here because no context is available, so callers of this form
			// must check for null.
			return null;
		}
		
		return singleton;
	}
	
	/**
	 * destroySharedInstance()
	 * <p>
	 * 
	 *<p>
	 */
	public static void destroySharedInstance()
	{
		if( singleton != null)
		{			
			BriraTra.getSharedInstance().getPrunedEventCount();
			
			// After this the next getSharedInstance(Context) builds a fresh instance with an empty
			// listener list and no location provider, and registers it with the controller again.
			Controller.destroySharedInstance();
			singleton = null;
			
		}
    
	}		
	
	/**
	 * getLastLoggingMessage()
	 * <p>
	 * 	
	 *<p>
	 * @return the last logging result message
	 */
	public String getLastLoggingMessage() 
	{
		Controller 	controller	= Controller.getSharedInstance();
		Settings 	settings	= controller.getSettings();
		
		return settings.lastLoggingResultMessage;
	}	
	
	
	/**
	 * pauseTracking()
	 * <p>
	 * Pauses tracking until the given date.
	 */
	public void pauseTracking(Date until) {

		Controller controller = Controller.getSharedInstance();	 
		controller.pauseTracking(until);
	}
	
	public void pauseTracking(long milliseconds) {	
		
		// A relative duration becomes an absolute date. With now at 1,000,000 ms, pausing for
		// 60,000 ms pauses until 1,060,000 ms. A negative duration gives a date already in the
		// past.
		Date futureDate = new Date(new Date().getTime() + milliseconds);
		
		// delegate to date method
		Controller controller = Controller.getSharedInstance();
		controller.pauseTracking(futureDate);
	}	
	
	/**
	 * resumeTracking()
	 */
	public void resumeTracking(){

		Controller controller = Controller.getSharedInstance();	
		controller.resumeTracking();
	}	
	
	/**
	 * getDatabaseSize()
	 * <p>
	 * 	
	 *<p>
	 * @return the size of the event database
	 */
	public long getDatabaseSize() {
		
		EventCache eventCache = Controller.getSharedInstance().getEventCache();
		// The size is reported by the event cache, not by settings.
		return eventCache.getDatabaseSize();
	}
	
	/**
	 * isWaitingForSuitableConnection()
	 * <p>
	 * 	
	 *<p>
	 * @return true while waiting for a suitable data connection
	 */
	public boolean isWaitingForSuitableConnection() {
		return Controller.getSharedInstance().isWaitingForSuitableConnection();
	}
	
	/*********************************************************************************************/
	/* GETTER/SETTERS */
	
	public int getAppID() {
		
		// These accessors read and write fields of the controller's settings directly. Only
		// setMaxSize validates its input, so a call such as setLocationAccuracy(9) is stored as
		// given.
		Settings 	settings	= Controller.getSharedInstance().getSettings();
		return settings.appID;
	}
	
	public void setAppID(int appID)
	{
		Settings 	settings	= Controller.getSharedInstance().getSettings();
		settings.appID = appID;
	}
	
	public String getCustomerID() 
	{
		Settings 	settings	= Controller.getSharedInstance().getSettings();	
		return settings.getCustomerID();
	}
	public void setCustomerID(String customerID) 
	{
		Settings 	settings	= Controller.getSharedInstance().getSettings();	
		// Unlike most setters here, the customer ID goes through a settings method rather than a
		// direct field write.
		settings.setCustomerID(customerID);		
	}
	
	public DataConnectType getDataConnectType() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();
		return settings.dataConnectType;
	}
	
	public void setDataConnectType(DataConnectType dataConnectType){		
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();
		settings.dataConnectType = dataConnectType;
	}
		
	public boolean isDebugModeEnabled() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();
		return settings.debugModeEnabled;
	}
	
	public void setDebugModeEnabled(boolean debugModeEnabled) {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();
		settings.debugModeEnabled = debugModeEnabled;
	}
		
	public Date getLastEventTime() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.getLastEventTime();		
	}
	
	public int getLocationAccuracy() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.locationAccuracy;
	}
	
	public void setLocationAccuracy(int locationAccuracy) {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		settings.locationAccuracy = locationAccuracy;
	}
	
	public int getMaxEvents()
	{		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.maxEvents;
	}
	public void setMaxEvents(int maxEvents) 
	{		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		settings.maxEvents = maxEvents;		
	}
	
	
	public int getMaxSize() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.maxSize;
	}
	
	public void setMaxSize(int maxSize)
	{
		// ignore non-positive sizes
		if (maxSize <= 0)
			return;
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		settings.maxSize = maxSize;
		
		// The cache is pruned right after the new limit is stored, rather than waiting for the
		// next logged event.
		Controller.getSharedInstance().getEventCache().prune();
	}
	
	public long getMaxWait() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.maxWait;
	}
	
	public void setMaxWait(long maxWait) {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		settings.maxWait = maxWait;
	}
	
	public Date getPauseTime() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.getPauseTime();
	}
	
	public int getPrunedBasketCount(){
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.getPrunedBasketCount();
	}
	
	public int getPrunedEventCount(){
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.getPrunedEventCount();
	}
	
	public Date getPrunedOldestDate(){
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.getPrunedOldestDate();
	}
	
	public long getReconnectDelay() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.reconnectDelay;
	}
	
	public void setReconnectDelay(long reconnectDelay) {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		settings.reconnectDelay = reconnectDelay;
	}
	
	public Date getResumeDate() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.getResumeDate();
	}
		
	public long getSessionLength() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.sessionLength;
	}
	
	public void setSessionLength(long sessionLength) {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		settings.sessionLength = sessionLength;
	}

	
	public String getSiteID()
	{
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.siteID;
	}
	
	public void setSiteID(String siteID){
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		settings.siteID = siteID;
	}
	
	public String getTrackURL(){
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.trackURL;
	}
	
	public void setTrackURL(String trackURL)
	{
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		settings.trackURL = trackURL;
	}
	
	
	public boolean isTrackingEnabled()
	{		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.isTrackingEnabled();
	}
	
	// sets tracking enabled. 
	public void setTrackingEnabled(boolean trackingEnabled)
	{				
		Controller.getSharedInstance().getSettings();		
		
		// Disabling calls the controller's disableTracking. Enabling uses the same controller call
		// as resumeTracking(), so the two have identical effects.
		if (trackingEnabled == false) {		
			Log.i(TAG, "Tracking being Disabled");
			Controller.getSharedInstance().disableTracking();
		}
		else{			
			Log.i(TAG, "Tracking being Enabled");	
			Controller.getSharedInstance().resumeTracking();	
			
		}		
	}
	
	public boolean isTrackingPausedByServer()
	{
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		
		// This returns the settings flag unchanged.
		if (settings.isTrackingPausedByServer() )	
			return true;
		else
			return false;
	}	
	
	
	public TrackingType getTrackingType(){
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.trackingType;
	}
	
	public void setTrackingType(TrackingType trackingType){
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		settings.trackingType = trackingType;
	}
	
	public Date getUploadDate() {
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.getUploadDate();
	}
	
	public Date getUserDesiredResumeDate(){
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.userDesiredResumeDate;
	}
	
	public String getUserGUID(){
		
		Settings 	settings	= Controller.getSharedInstance().getSettings();		
		return settings.getUserGUID();
	}
	
	public int getCachedBasketCount() {
		
		// Both cached counts come from the event cache, not from settings.
		EventCache eventCache = Controller.getSharedInstance().getEventCache();
		return eventCache.getCachedShoppingBasketCount();
	}
	
	public int getCachedAppEventCount() {
		
		EventCache eventCache = Controller.getSharedInstance().getEventCache();
		return eventCache.getCachedAppEventCount();
	}
	
	public Date getNextSubmissionDate()
	{
		Controller 	controller	= Controller.getSharedInstance();
		Settings 	settings	= controller.getSettings();		
		// This returns the same settings value as getUploadDate().
		return settings.getUploadDate();
	}
			
	
	// This returns a string formatted for output groups the information in a nice way
	public String getSystemVarsAsString()
	{
		Controller 	controller	= Controller.getSharedInstance();
		Settings 	settings	= controller.getSettings();
		// The text is built as one "Label: value" line per setting, for example "TrackingEnabled:
		// YES". PauseTime and UploadDate are added only when they are non-null, and the text ends
		// with a separator block.
		String ris = "";

		// The first line shows the LIB_VER constant declared at the bottom of this class.
		ris += String.format("Library version: %s\n", BriraTra.LIB_VER);				
		ris += String.format("UserGUID: %s\n", settings.getUserGUID());		
		ris += String.format("CustomerID: %s\n",settings.getCustomerID());
		// tracking
		ris += String.format("TrackingEnabled: %s\n", (settings.isTrackingEnabled() ? "YES":"NO"));		

		ris += String.format("Tracking Type: %s\n",settings.trackingType.toString());	    
		ris += String.format("Data connect type: %s\n",settings.dataConnectType.toString());

		ris += String.format("Max Size: %d\n", settings.maxSize);
		ris += String.format("Max Events: %d\n", settings.maxEvents);
		ris += String.format("Max Wait: %d\n", settings.maxWait);

		ris += String.format("Session Length: %d\n", settings.sessionLength);
		ris += String.format("Reconnect Delay: %d\n", settings.reconnectDelay);  	    

		ris += String.format("LastEventTime: %s\n", settings.getLastEventTime().toString());  	    

		if(settings.getPauseTime() != null)
			ris += String.format("PauseTime: %s\n", settings.getPauseTime().toString());
		
		ris += String.format("PrunedEventCount: %d\n", settings.getPrunedEventCount());  	    
		ris += String.format("PrunedBasketCount: %d\n", settings.getPrunedBasketCount());  	    
		
		if(settings.getUploadDate() != null) 	    	
			ris += String.format("UploadDate: %s\n", settings.getUploadDate());  	    

		ris += "\n\n#################\n";
		return ris;
	}

	/* forwards the debug message to all registered listeners */	
	@Override
	public void onHandleDebugMessage(String message) 
	{
		// Listeners are called in the order they were added, and each delivery also writes an info
		// log line. A listener must not add or clear listeners inside its callback, because the
		// ArrayList iterator would then throw ConcurrentModificationException.
		Iterator<DebugLogListener> iterator = this.debugLogListeners.iterator();
		
		while (iterator.hasNext()) {
			DebugLogListener obj = iterator.next();
			Log.i(TAG,"Sending debug log message");
			obj.onHandleDebugMessage(message);
		}
	}

  public static final String LIB_TAG = "BriraTra";
  /**
   * This version string is the one printed by getSystemVarsAsString.
   */
  public static final String LIB_VER = "0.171";
}
