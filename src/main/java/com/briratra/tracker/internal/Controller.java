/*
 * Runs the upload lifecycle for cached tracking events as a lazily created singleton. It
 * classifies network connectivity, decides whether each event may be logged, and drives a state
 * machine over InternalState: upload countdown, uploading, uploaded, failed and paused.
 * Connectivity messages arrive through a Handler and feed connectivityChanged, which either waits
 * for a suitable connection or enters the countdown. Each manageProcess pass dispatches on the
 * current state and then applies any pending user pause, while Handler timers and the upload
 * result methods re-enter it. All persistent flags, dates and counters live in the shared Settings
 * object, which the constructor loads only when BriraTra already has a shared instance with a
 * context.
 */
package com.briratra.tracker.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkConnectivityListener;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briratra.tracker.AppEvent;
import com.briratra.tracker.BriraTra;
import com.briratra.tracker.DebugLogListener;
import com.briratra.tracker.enums.DataConnectType;
import com.briratra.tracker.enums.TrackingType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Controller {
	
	/**
	 * Name and type of the synthetic event that startNewSession logs at the beginning of every
	 * session.
	 */
	public static final String EVENT_NAME_SESSION = "SessionStart";
	public static final String EVENT_TYPE_SYSTEM = "System";
	/**
	 * Retry delay after a failed upload: 2000 ms, which is 2 seconds, used by calcNextUploadDate
	 * while failCount is above zero.
	 */
	private static final long WAIT_TIME_BETWEEN_FAILS = 2000;
	/**
	 * Delay once the failure limit is hit: 3,600,000 ms, which is 3600 seconds or one hour.
	 */
	private static final long WAIT_TIME_AFTER_MAX_FAILS = 3600000;
	/**
	 * On the tenth failure in a row, manageProcess_State_UploadFailed sets reachedMaxFailCount and
	 * resets failCount to 0.
	 */
	private static final int MAX_FAIL_COUNT = 10;
	private static final String TAG = "Controller";
	/**
	 * Created on demand by getSharedInstance and cleared by destroySharedInstance, after which the
	 * next call builds a fresh Controller that reloads settings.
	 */
	private static  Controller sharedInstance = null;
	private EventCache eventCache;
	private Server server;
	private Settings settings;
	/**
	 * Current state of the upload state machine; it stays null until start assigns the first
	 * state.
	 */
	InternalState state;
	/**
	 * Becomes true only after start has made its first state decision; the countdown handler
	 * requires it before uploading immediately because maxEvents was reached.
	 */
	private boolean initialised;
	private ArrayList<DebugLogListener> debugLogListeners = new ArrayList<DebugLogListener>();
	private NetworkConnectivityListener networkConnectivityListener;
	/**
	 * Last classified connection type; connectivityChanged compares against it so that only a real
	 * change triggers action.
	 */
	private DataConnectType currentConnectionType;
	/**
	 * Distinguishes the first cellular connection after start, which uploads on the normal
	 * schedule, from later ones, which use the reconnect delay.
	 */
	private boolean attemptedFirstSubmission = false;
	public Submission lastSubmission;
	/**
	 * Non-null while a countdown is scheduled; the countdown and paused handlers test it to decide
	 * whether a timer is already running.
	 */
	Handler countdownTimer;
	public boolean isWaitingForSuitableConnection()
	{
		return this.settings.waitingForSuitableConnection;
	}
	
	private Controller()
	{
		// Collaborators are built only when BriraTra has a shared instance. Otherwise settings,
		// cache and server stay null.
		BriraTra tracker = BriraTra.getSharedInstance();
		if (tracker != null)
		{
			loadSettings();
			eventCache = new EventCache(tracker.getContext());
			
			server = new Server();
			
			
			tracker.getContext().getFilesDir().getAbsolutePath();
			
			// The timer callback calls manageProcess without a new state, so the current state's
			// handler compares its stored upload or resume date with the clock.
			timerHandler = new Runnable() {
				public void run()
				{
					debugLog("Timer elapsed");
					manageProcess();
				}
			};
			
		}
		else
		{
			Log.e(TAG, "User has not passed application context");
		}
	}
	
	/**
	 * Every message that debugLog emits while debug mode is on goes to each registered listener;
	 * listeners are never removed.
	 */
	public void addDebugLogListener(DebugLogListener listener)
	{
		this.debugLogListeners.add(listener);
	}
	
	private void fireDebugLogListener(String message)
	{
		for(DebugLogListener l : debugLogListeners)
		{
			l.onHandleDebugMessage(message);
		}
	}
	
	
	/**
	 * Returns false when Settings already records the controller as started, but the connectivity
	 * listener is registered again in either case.
	 */
	public boolean start()
	{
		boolean success = true;
		Log.i("BriraTra", "Starting network connectivity listener");
		BriraTra tracker = BriraTra.getSharedInstance();

		// Resetting to unknown makes the first connectivityChanged call see a change, and lets an
		// initial no-connection result end the cold start.
		this.currentConnectionType = DataConnectType.DataConnectTypeUknown;
		if (null == networkConnectivityListener)
			this.networkConnectivityListener = new NetworkConnectivityListener();
		// Connectivity notifications are delivered to networkConnectivityHandler with message code
		// 1.
		this.networkConnectivityListener.registerHandler(networkConnectivityHandler, 1);
		this.networkConnectivityListener.startListening(tracker.getContext());
		if (false == settings.controllerStarted)
		{
			settings.controllerStarted = true;
			Date resumeDate = settings.getResumeDate();
			state = InternalState.UploadCountDown;

			// For example, with a stored resume date of 10:00 and a current time of 9:30, the
			// controller enters Paused and the paused handler schedules a 30-minute timer.
			if (null != resumeDate && resumeDate.getTime() > new Date().getTime())
			{
				//Still paused until the stored resume date
				manageProcess(InternalState.Paused);
				initialised = true;
			}
			else
			{
				// With no pending pause, the current connection decides between entering the
				// countdown and waiting for a suitable connection.
				connectivityChanged();
				initialised = true;
			}
			
			
		}
		else
		{
			success = false;

		}
		return success;
	}
	
	/**
	 * Only connectivity listening stops here; any running timer keeps going, so
	 * destroySharedInstance cancels the timer first.
	 */
	public void stop()
	{
		if ( null != networkConnectivityListener)
		{
			networkConnectivityListener.unregisterHandler(networkConnectivityHandler);
			networkConnectivityListener.stopListening();
		}
	}

	/**
	 * Built during field initialisation with a callback, so it binds to the Looper of the thread
	 * that creates the Controller.
	 */
	private Handler networkConnectivityHandler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) 
		{
			connectivityChanged();
			return true;
		}
	});
	
	/**
	 * While not paused, it classifies the connection, compares it with the previous type and
	 * starts waiting or counting down; while paused, it only reconciles the waiting flag with the
	 * WiFi state.
	 */
	private void connectivityChanged()
	{

		if (state != InternalState.Paused)
		{
			BriraTra tracker = BriraTra.getSharedInstance();
			
			DataConnectType lastConnectionType = currentConnectionType;
			
			String message = "Internet connectivity changed.\n";
			
			//Setup some handler variables
			Boolean allowedToUse3G = (settings.dataConnectType == DataConnectType.DataConnectTypeCellular);
			NetworkInfo info = networkConnectivityListener.getNetworkInfo();
			// Falls back to the system's active network when the listener has not recorded one.
			if (null == info)
			{
				ConnectivityManager connectivityManager = (ConnectivityManager)tracker.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				if (null != info)
				{
					debugLog("Network state: " + info.getState().toString());
				}
			}
			// A network that is unavailable or disconnected is handled the same as having no
			// network at all.
			if (null != info && info.isAvailable() && info.getState() != NetworkInfo.State.DISCONNECTED)
			{
				
				int networkType = info.getType();

				// Setup the user friendly error message
				switch (networkType) 
				{
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
						message += "Connected using WWAN";
						currentConnectionType = DataConnectType.DataConnectTypeCellular;
						break;
					case ConnectivityManager.TYPE_WIFI:
					case ConnectivityManager.TYPE_WIMAX:
						message += "Connected using WiFi";
						currentConnectionType = DataConnectType.DataConnectTypeWiFi;
						break;
					// For these types, mobile is checked before WiFi; if neither is connected or
					// connecting, currentConnectionType keeps its previous value, so no change is
					// detected below.
					case ConnectivityManager.TYPE_MOBILE_SUPL:
					case ConnectivityManager.TYPE_MOBILE_MMS:
						ConnectivityManager conMan = (ConnectivityManager) tracker.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						//Since android doesnt always know exactly what type of connect is being used for certainly types
						// we will ask, to be sure

						NetworkInfo.State mobileState = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
						NetworkInfo.State wifiState = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
						message += "Network state unclear("+networkType+"), running another test to identify network type\n";
						if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING ) 
						{
							message += "Connected using WWAN";
							currentConnectionType = DataConnectType.DataConnectTypeCellular;
						}
						else if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) 
						{
							message += "Connected using WiFi";
							currentConnectionType = DataConnectType.DataConnectTypeWiFi;
						}
						
						break;
					// An unrecognised type leaves currentConnectionType unchanged, so normally no
					// action follows.
					default:
						message += "Unknown network type id: " + networkType;
						break;
				}

			}
			else
			{
				message += "No internet connection";
				// Starting up without an internet connection ends the cold start
				if (lastConnectionType == DataConnectType.DataConnectTypeUknown)
				{
					settings.isColdStart = false;
				}
				currentConnectionType = DataConnectType.DataConnectTypeNone;
				// The waiting flag is set even when the type has not changed, so repeated
				// no-connection reports keep uploads held.
				settings.waitingForSuitableConnection = true;
			}
			
			
			//
			// Only act if the connection type changed
			//
			if (lastConnectionType != currentConnectionType)
			{
			    
				//
				// Wait for a valid connection
				//
				if (currentConnectionType.equals(DataConnectType.DataConnectTypeNone) ) 
				{
					debugLog(message);
					// Cancels the timer and clears the upload date, so nothing fires until a
					// usable connection returns.
					waitForSuitableConnection();
				}
				//
				// Wi-Fi connection
				//
				else if (currentConnectionType.equals(DataConnectType.DataConnectTypeWiFi))
				{
					// Coming back from a wait sets the flag that makes calcNextUploadDate use
					// reconnectDelay instead of maxWait.
					if (settings.waitingForSuitableConnection)
					{
						debugLog(message);
						settings.waitingForSuitableConnection = false;
						settings.waitingToSubmitAfterSuitableConnectionEstablished = true;
						manageProcess(InternalState.UploadCountDown);
					}
					else
					{
						debugLog(message);
						manageProcess(InternalState.UploadCountDown);
					}
				}
				//
				// 3G connection
				//
				else if (currentConnectionType.equals( DataConnectType.DataConnectTypeCellular)) 
				{
					//Are they allowed to submit via 3G
					if (allowedToUse3G)
					{
						//Not waiting and an upload date is already set
						if (!settings.waitingForSuitableConnection && settings.getUploadDate() != null)
						{
							// An existing countdown is kept as it is; nothing is rescheduled when
							// cellular appears while an upload date is already pending.
							debugLog(message);
						}
						else
						{
							debugLog(message);
							settings.waitingForSuitableConnection = false;
							// The first cellular connection since start submits on the normal
							// schedule, and any later one waits for the reconnect delay.
							if (attemptedFirstSubmission)
							{
								settings.waitingToSubmitAfterSuitableConnectionEstablished = true;
							}
							else
							{
								Log.i("BriraTra", "This is the first run");
								attemptedFirstSubmission = true;
							}
							manageProcess(InternalState.UploadCountDown);
						}
					}
					//No 3G not allowed to use cellular.
					else
					{
						// Cellular is not allowed, so this is treated like having no connection
						// until WiFi appears.
						message += "\nDataConnectType setting disallows cache submission via WWAN. Waiting for WiFi connection.";
						debugLog(message);
						waitForSuitableConnection();
					}
				}
			}
			else
			{
				Log.i("BriraTra", "Connection type hasnt changed android just reported that it had");
			}
		}
		//we are paused
		// the one thing to check is if we need to wait for a wifi signal
		// eg: User paused connections, and then turned wifi off
		// and when the user turns wifi on we are then not waiting for it
		else
		{
			BriraTra tracker = BriraTra.getSharedInstance();
			WifiManager mWifiManager  = (WifiManager)tracker.getContext().getSystemService(Context.WIFI_SERVICE);
			// Resetting the type to none means that once the pause ends and connectivity is
			// checked again, a WiFi result counts as a change.
			if (!mWifiManager.isWifiEnabled() && currentConnectionType.equals(DataConnectType.DataConnectTypeWiFi) )
			{
				//We need WiFi and its not enabled, so need to be sure that we are already waiting
				debugLog("Since we need a wifi connection, and we haven't got one, we'll need to wait for a suitable connection");
				settings.waitingForSuitableConnection = true;
				currentConnectionType = DataConnectType.DataConnectTypeNone;
				
			}
			else if (!mWifiManager.isWifiEnabled() && currentConnectionType.equals(DataConnectType.DataConnectTypeNone) )
			{
				//We need WiFi and its not enabled, so need to be sure that we are already waiting
				debugLog("Since we need a wifi connection, and we haven't got one, we'll need to wait for a suitable connection");
				settings.waitingForSuitableConnection = true;	
			}
			else if (mWifiManager.isWifiEnabled())
			{
				//Now we do have a suitable wifi connection, but since the user paused stuff we need to pause first
				settings.waitingForSuitableConnection = false;
				
				// Running the paused handler again either resumes because the resume date has
				// passed or makes sure a timer runs until it.
				if (settings.getResumeDate() != null)
				{
					manageProcess(InternalState.Paused);
				}
				
			}
			
		}
	}

	/**
	 * Cancels the timer, stops connectivity listening and drops the instance, in that order.
	 */
	public static void destroySharedInstance()
	{
		if (null != sharedInstance)
		{
			sharedInstance.startTimer(null);
			sharedInstance.stop();
			sharedInstance = null;
		}
	}
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized Controller getSharedInstance()
	{
		if (null == sharedInstance)
		{
			sharedInstance = new Controller();
		}
		return sharedInstance;
	}
	
	

	


    /**
     * Replaces the current Settings reference with a loaded or newly created one.
     */
    public void loadSettings() 
    {
    	settings = Settings.loadOrCreateSettings();
    }
	
	/**
	 * Acts only during the countdown: it cancels the timer and uploads at once. It returns true
	 * only if an upload started, which requires a non-empty cache; otherwise it re-enters the
	 * countdown, which schedules a new timer.
	 */
	public boolean forceSendNow() {
        boolean result = false;
        
        if (state == InternalState.UploadCountDown) 
        {
            startTimer(null);
            state = InternalState.Uploading;
            if (upload()) 
            {
                result = true;
                
            } else 
            {
                manageProcess(InternalState.UploadCountDown);
            }
        }
        
        return result;
    }

    public EventCache getEventCache()
    {
    	return this.eventCache;
    }
    public Server getServer()
    {
    	return this.server;
    }
    public Settings getSettings()
    {
    	return this.settings;
    }
    /**
     * eventMessage is a String.format pattern even when no arguments are passed, so a literal
     * percent sign must be written as a double percent sign; formatting happens only in debug
     * mode.
     */
    public void debugLog(String eventMessage, Object ...eventData)
    {
    	if (settings.debugModeEnabled)
		{
			String message = String.format( eventMessage, eventData);
			Log.i("BriraTra", message);
			fireDebugLogListener(message);
			
		}
    }
    
    // debugString: This function appends the subTag string to the "BriraTra" log tag to allow for some basic debug logging differentiation
    public void debugLogWithSubTag(String subTag, String eventMessage, Object ...eventData)
    {
    	if (settings.debugModeEnabled)
		{
			String message = String.format( eventMessage, eventData);
			Log.i("BriraTra" + subTag, message);
			fireDebugLogListener(message);
			
		}
    }
    
    
    /**
     * Feeds a finished upload into the state machine; the Uploaded handler resets failure counters
     * and reads the server response.
     */
    public void uploadSucceeded()
    {
    	manageProcess(InternalState.Uploaded);
    }
    public void uploadFailed()
    {
    	manageProcess(InternalState.UploadFailed);
    }
    /**
     * The requested resume date stays pending in userDesiredResumeDate until a manageProcess pass
     * finds the state in Paused or UploadCountDown, where manageProcess_UserPause applies it.
     */
    public void pauseTracking(Date resumeDate)
    {
        settings.setPauseTime(new Date());
        settings.userDesiredResumeDate = resumeDate;
        manageProcess();	
    }
    
    /**
     * Only a user pause is lifted here; a server pause stays until its resume date. Tracking is
     * re-enabled separately if it was disabled.
     */
    public void resumeTracking()
    {

    	Log.i(TAG, "Trying to resume tracking");
		if (this.state == InternalState.Paused)
		{
			Log.i(TAG, "The tracking is paused");
			if (!settings.isTrackingPausedByServer())
			{
				startTimer(null);
				settings.setPauseTime(null);
				settings.setResumeDate(null);
				settings.userDesiredResumeDate = null;
		        manageProcess(InternalState.UploadCountDown);
			}
			else
			{
				this.debugLog("Can't resume logging. Server has paused logging until: %s" ,settings.getResumeDate().toString());

			}
		}
		// Runs whether or not a pause was lifted: a disabled tracker is switched on and the state
		// machine runs again.
		if (!settings.isTrackingEnabled())
		{
			settings.setTrackingEnabled(true);
			manageProcess();
		}
    }
    
    /**
     * Returns whether an event may be logged. When it refuses, it usually stores the reason in
     * lastLoggingResultMessage, which callers can read.
     */
    public boolean shouldLog(boolean isSalesBasket, boolean isSystemEvent)
    {
       boolean shouldLog = false;

       if ( ! settings.controllerStarted)
       {
           this.debugLog("Please ensure the library has been properly configured and startTracking has been called before trying to log events");
       }
       // this is for any events
       else if (settings.userDesiredResumeDate == null && settings.isTrackingEnabled() && state != InternalState.Paused)
       {
           //for all event
           if (settings.trackingType == TrackingType.AllEvents)
           {
               settings.lastLoggingResultMessage = "";
               shouldLog = true;
           }
           //for system events (any type of events)
           else if (isSystemEvent)
           {
               shouldLog = true;
           }
           //Only the first event (AppEvent only first event)
           else if (settings.trackingType == TrackingType.FirstEvent)
           {
               if (isSalesBasket)
               {
                   shouldLog = true;
               }
               //If the last event time is set
               else if (settings.getLastEventTime() != null)
               {
                   if (this.hasSessionEnded())
                   {
                       shouldLog = true;
                   }
                   else
                   {
                       settings.lastLoggingResultMessage = "Not logged as trackingType dictates only to log the first event of the session";
                       this.debugLog(settings.lastLoggingResultMessage);
                   }
               }
               else
               {
                   //Last event time is not set
                   shouldLog = true;
               }
           }
           else
           {
               assert(false);
           }
       }
       else{
    	   if (!settings.isTrackingEnabled())
    	   {
    		   settings.lastLoggingResultMessage = "Tracking disabled";
    	   }
    	   else if (state == InternalState.Paused)
    	   {
    		   settings.lastLoggingResultMessage = "Paused";
    	   }
    	   else 
    	   {
    		   settings.lastLoggingResultMessage = "Not logged for unknown reason";
    	   }
           
       }
       return shouldLog;
    }

    /**
     * The session GUID is derived from the timestamp by Settings, and the SessionStart system
     * event is then written straight to the cache.
     */
    public void startNewSession(long timestamp)
    {
        //set the session guid | ask for SystemEvent log
        settings.setSessionGUID(timestamp);
        // We are logging the session started event here.
        // This forces the event to get logged before any other event
    	
        Log.i("BriraTra", "Starting new session: " + settings.getSessionGUID());
    	
    	 
		boolean logged = false;
		if (Controller.getSharedInstance() != null)
		{
			AppEvent event = new AppEvent(EVENT_NAME_SESSION, EVENT_TYPE_SYSTEM, null);
			logged = eventCache.logAppEvent(event);
		}
		if (!logged)
		{
			Log.i("BriraTra", "Session start event wasnt logged");
		}
    	
    }
    /**
     * Returns true when no last event time is stored, when no session GUID exists, or when
     * sessionLength has passed since the last event. For example, with the last event at 1,000,000
     * ms, a session length of 1,800,000 and now at 3,000,000, expiry is 2,800,000 and
     * timeTillExpiry is -200,000, so the session has ended.
     */
    public boolean hasSessionEnded()
    {
        Date now = new Date();
        long nowTimestamp = now.getTime();
        long lastEventTimestamp = 0;
        Date d = settings.getLastEventTime();
        if (d != null)
        {
            lastEventTimestamp = d.getTime();
        }

        boolean started = false;
        //If we haven't logged any previous events
        //then we must of started a session
        if (lastEventTimestamp <=0 )
        {
            //Last event time not set
            started = true;
        }
        //If there was a previous time set
        else if (settings.getSessionGUID() <= 0 ) 
        {

            //No session existed so we should start one.
            started = true;
        }
        else
        {
            long expiryTime = lastEventTimestamp + settings.sessionLength;
            long timeTillExpiry = (expiryTime)-nowTimestamp;
            if (timeTillExpiry <=0)
            {
                debugLog("Last event time: %d\nStarting new session, old session ended: %d ms ago.",
                        lastEventTimestamp, Math.abs(timeTillExpiry));
                        started = true;
            }
            else
            {
                debugLog("Last event time: %d\nCurrent session: %d\nSession ends in: %d ms",
                        lastEventTimestamp, settings.getSessionGUID(), timeTillExpiry);
                        started = false;
            }
        }
        return started;
    }
    
    /**
     * Once the cache holds at least maxEvents during the countdown, a pass runs so that the
     * countdown handler can upload immediately.
     */
    public void eventLogged()
    {
    	if ( (eventCache.getCachedEventsCount() >= settings.maxEvents) && (InternalState.UploadCountDown == state) )
    	{
    		manageProcess();
    	}
    }
/*------------------------------------------
 * Above control methods
 ------------------------------------------*/
    
 ////////////////////////////////////////////////////////////////////////////
    ///
    /// Helper
    ///
 ////////////////////////////////////////////////////////////////////////////
    
    private boolean upload() 
    {
        boolean result = false;
        if (settings.reachedMaxFailCount)
        {
            settings.reachedMaxFailCount = false; // Set reachedMaxFailCount back to false so that things can continue to work once we get a successful upload
        }
        
        // Only a non-empty cache starts the Server; the result is then reported through
        // uploadSucceeded or uploadFailed, which move the state machine out of Uploading.
        if (eventCache.getCachedEventsCount() > 0) 
        {
            debugLog("Beginning upload");
            server.startSending();
            result = true;
        } else 
        {
            debugLog("Nothing to upload");
        }
        return result;
    }
    
    
    // Timer

    Runnable timerHandler;
    
 // Stops any running timer, then starts it for alarmDate if one is given. A past alarmDate fires at once
    private void startTimer(Date alarmDate)
    {
        // Callbacks are removed from the old Handler before it is dropped, so a replaced timer
        // cannot fire later.
        if (countdownTimer != null)
        {
        	countdownTimer.removeCallbacks(timerHandler);
            
            countdownTimer = null;
        }
        if (alarmDate != null)
        {
            Date currentDate = new Date();
            long currentMS = currentDate.getTime();
            long alarmDateMS = alarmDate.getTime();
            
            long ms = alarmDateMS - currentMS;

            countdownTimer = new Handler();
            if (ms < 0)
            {
            	// This runs on the caller's stack, so manageProcess re-enters while countdownTimer
            	// is already non-null; the countdown handler then takes its date-comparison
            	// branch.
            	timerHandler.run();
            }
            else
            {
            	countdownTimer.postDelayed(timerHandler, ms);
            }
        }
    }
    
    /**
     * For example, dateFromNow(2000) is the current time plus 2 seconds.
     */
    private Date dateFromNow(long ms)
    {
        return new Date(new Date().getTime()+ms);
    }
    /**
     * Because manageProcess does nothing while tracking is disabled, cancelling the timer and
     * clearing the upload date makes re-enabling compute a fresh schedule.
     */
    public  void disableTracking()
    {
    	Log.i("BriraTra", "Controller Disabled tracking");
        settings.setTrackingEnabled(false);
        startTimer(null);
        settings.setUploadDate(null);
    }
    
    /**
     * The checks run in priority order: reconnect delay, then the one-hour wait after the failure
     * limit, then the 2-second retry, then maxWait. For example, failCount 3 without a reconnect
     * gives now plus 2 seconds.
     */
    private Date calcNextUploadDate() 
    {
        Date uploadDate;
        
        if (settings.waitingToSubmitAfterSuitableConnectionEstablished)
        {
            float sec = (settings.reconnectDelay / 1000.0f);
            this.debugLog("Connection re-established. Waiting for reconnectDelay time. Submission will be delayed by %.2f seconds", sec);
            uploadDate = this.dateFromNow(settings.reconnectDelay);
            
        }
        else if(settings.reachedMaxFailCount) 
        {
            float sec = (WAIT_TIME_AFTER_MAX_FAILS / 1000.0f);
            this.debugLog("Failed to upload (%d/%d) times. Submission will be delayed by %.2f seconds", MAX_FAIL_COUNT, MAX_FAIL_COUNT, sec);
            
            uploadDate = dateFromNow(WAIT_TIME_AFTER_MAX_FAILS);
        }
        else if (settings.failCount > 0) 
        {
            uploadDate = dateFromNow(WAIT_TIME_BETWEEN_FAILS);
        }
        else 
        {
            long waitTime = settings.maxWait; //Time between submission. Not the amount of time to store buffer
            uploadDate = dateFromNow(waitTime);
        }
        
        return uploadDate;
    }
    
    /**
     * Marking the first submission as attempted makes a later cellular connection apply the
     * reconnect delay.
     */
    private void waitForSuitableConnection() 
    {
        settings.waitingForSuitableConnection = true;
        startTimer(null);
        settings.setUploadDate(null);
        attemptedFirstSubmission = true;
        this.debugLog("Waiting for suitable connection");
    }
    
    
    /**
     * Sets the new state and runs the state machine.
     */
    
   private void manageProcess(InternalState newState)
   {
       this.state = newState;
       this.debugLog("New state: %s", newState.name());
       
       this.manageProcess();
   }    
   /**
    * Does nothing while tracking is disabled. Handlers may recurse through
    * manageProcess(newState), and the user-pause check runs after each nested pass.
    */
   private void manageProcess()
   {
       if (settings.isTrackingEnabled())
       {
           switch (state) 
           {
               case UploadCountDown:
                   this.debugLog("Upload countdown");
                   this.manageProcess_State_UploadCountDown();
                   break;
               case Paused:
                   this.debugLog("Paused");
                   this.manageProcess_State_Paused();
                   break;
               case Uploading:
                   this.debugLog("Uploading");
                   this.manageProcess_State_Uploading();
                   break;
               case Uploaded:
                   this.debugLog("Uploaded");
                   this.manageProcess_State_Uploaded();
                   break;
               case UploadFailed:
                   this.debugLog("Upload failed");
                   this.manageProcess_State_UploadFailed();
                   break;
               default:
                   break;
           }
           // Runs after every state handler, so a pending user pause takes effect once the state
           // settles in the countdown or paused state.
           this.manageProcess_UserPause();
       }
   }
   
   /**
    * Checks in order whether to hold for a connection, upload at once because maxEvents was
    * reached, start a timer, or act on a running timer's upload date.
    */
   private void manageProcess_State_UploadCountDown()
   {
       int cachedEventsCount = this.eventCache.getCachedEventsCount();
       //If we are waiting for a suitable connection
       //We must NOT upload or do anything else except ensure that we wont try to at unsuitable times
       //we dont care about anything else.
       //
       //
       if (settings.waitingForSuitableConnection)
       {
           this.debugLog("UploadCountDown: Waiting for suitable connection");
       }
       //If we arent waiting to submit after a suitable connection was established
       //And we have no failed submissions 
       //And we have more events than have been set as the upload triggger
       //And the controller has been initialised
       //And we are not over the failed submit limit
       else if ( ! settings.waitingToSubmitAfterSuitableConnectionEstablished && settings.failCount == 0 && (cachedEventsCount >= settings.maxEvents) && initialised && !settings.reachedMaxFailCount) 
       {
           this.debugLog("MaxEvents(%d) exceeded(%d), submitting.", settings.maxEvents, cachedEventsCount);
           // The countdown is cleared before uploading so that no timer fires while the state is
           // Uploading.
           startTimer(null);
           settings.setUploadDate(null);
           state = InternalState.Uploading;
           boolean result = upload();
           assert(result);
       }
       //If the timer isnt running
       //We just want to make sure there is a timer running.
       //The user may or may not set a date
       else if (countdownTimer == null)
       {
           // A stored upload date is reused, so the countdown keeps the same deadline instead of
           // restarting from now.
           if (settings.getUploadDate() != null) 
           {
               this.debugLog("Starting countdown to Upload Date: %s", settings.getUploadDate().toString());
               startTimer(settings.getUploadDate());
           } 
           else
           {
               
               Date nextUploadDate = this.calcNextUploadDate();
               
               settings.setUploadDate(nextUploadDate);
               this.startTimer(nextUploadDate);
               
               this.debugLog("Next upload in %.2fs", settings.getTimeTillNextUpload());
           }
           
       }
       else
       {
           //If we are just counting down
           //so the timer aint null
           //Our options are start a submission
           //manage a pause (that is under manage process) and do nothing
           Date uploadDate = settings.getUploadDate();
           if (uploadDate != null) 
           {
               Date currentDate = new Date();

               //Allow 100 ms of slack before the upload date
               if ((currentDate.getTime()+100) >= uploadDate.getTime()) 
               {
                   settings.waitingToSubmitAfterSuitableConnectionEstablished = false;
                   this.startTimer(null);
                   settings.setUploadDate(null);
                   if (eventCache.getCachedEventsCount() > 0) 
                   {
                       this.debugLog("Uploading");
                       state = InternalState.Uploading;
                       this.upload();
                   }
                   else
                   {
                       this.debugLog("Empty cache, nothing to upload");
                       // With the timer cancelled and the upload date cleared, re-entering the
                       // countdown calculates a new date through calcNextUploadDate.
                       this.manageProcess(InternalState.UploadCountDown);
                   }
               }
               else
               {
                   this.debugLog("Upload date still not reached");
               }
           }
           // Since the timer is running, but an upload date isn't set
           // so maybe we can just ignore
           else if (settings.getResumeDate() == null)
           {
               this.debugLog("No Upload date set yet timer was running. No problem though");
               // Clearing the timer and recursing lands in the branch with no timer, which
               // schedules a fresh upload date.
               this.startTimer(null);
               this.manageProcess_State_UploadCountDown();
           }
           // We must be paused.
           else
           {
               this.debugLog("Tracking is paused.");
           }

       }
   }

   /**
    * Expects a resume date to be set whenever the state is Paused. After that date it clears every
    * pause setting and resumes; before it, it only ensures a timer runs until the date.
    */
   private void manageProcess_State_Paused()
   {
       Date resumeDate = settings.getResumeDate();

           if ( resumeDate.getTime() <= new Date().getTime() )
           {
               this.startTimer(null);
               settings.setResumeDate(null);
               settings.setPauseTime(null);
               settings.setTrackingPausedByServer(false);
               
               BriraTra briraTra = BriraTra.getSharedInstance();
               WifiManager mWifiManager = (WifiManager)briraTra.getContext().getSystemService(Context.WIFI_SERVICE);
               // State is still Paused during the connectivityChanged call, so that method takes
               // its paused branch and only adjusts the waiting flag against WiFi; the countdown
               // starts afterwards.
               if (mWifiManager.isWifiEnabled() || settings.dataConnectType == DataConnectType.DataConnectTypeCellular)
               {
                   settings.waitingForSuitableConnection = false;
                   this.debugLog("The pause timer has finished and the we have a suitable connection, so we are in the correct state to resume");
                   this.connectivityChanged();
               }
               else
               {
                   this.debugLog("WiFi is disabled, so still waiting for a valid connection");
                   settings.waitingForSuitableConnection = true;
               }
           
               this.manageProcess(InternalState.UploadCountDown);
           }
           else if (countdownTimer == null)
           {
               // Make sure a timer runs until the resume date
               this.startTimer(settings.getResumeDate());
           }
       
   }
   
   private void manageProcess_State_Uploading()
   {
       //Nothing to do while the server is sending
   }

   /**
    * Clears failure and first-run state and then reads the server response. The server's "pause"
    * value is in hours: 0.5 becomes 1800 seconds, or 1,800,000 ms, until the resume date.
    */
   private void manageProcess_State_Uploaded()
   {
       settings.failCount = 0;
       settings.setUploadDate(null);
       settings.isColdStart = false;
       settings.isFirstRun = false;
       
       Map lastResponse = this.server.getLastResponse();
       
       if (lastResponse != null)
       {
           settings.installReferrer = "";
           float pauseSeconds = 0;
           //The server sends the pause in hours
           if (lastResponse.containsKey("pause"))
           {
               Number pauseHours = (Number)lastResponse.get("pause");
               pauseSeconds = pauseHours.floatValue() * 3600.0f;
           }
           long pauseMS = (long)(1000.0f * pauseSeconds);
           if ( pauseSeconds > 0 )
           {
               this.debugLog("Tracking has been paused by server. Resuming in: %.2f seconds", pauseSeconds );
               settings.setTrackingPausedByServer(true);
               state = InternalState.Paused;
               settings.setResumeDate(this.dateFromNow(pauseMS));

               this.startTimer(settings.getResumeDate());
           }
           else
           {
               this.debugLog("Server reports success + no pause required.");
               // The cache must exceed maxEvents to upload the next part at once; exactly
               // maxEvents goes through the countdown, whose own check for at least maxEvents may
               // start an upload straight away.
               if (eventCache.getCachedEventsCount() > settings.maxEvents)
               {
                   state = InternalState.Uploading;
                   boolean result = upload();
                   assert(result);
                   settings.uploadPart++;
               }
               else
               {
                   settings.uploadPart = 0;
                   manageProcess(InternalState.UploadCountDown);
               }
           }
       }
       else
       {
           // Without a response map, the next cycle is scheduled as usual.
           manageProcess(InternalState.UploadCountDown);
       }
   }

   /**
    * Failures one to nine retry after 2 seconds; the tenth sets reachedMaxFailCount, resets the
    * count and leads to a one-hour wait. Pruned counts from lastSubmission are added to the totals
    * in settings, so lastSubmission must be set before a failure is reported.
    */
   private void manageProcess_State_UploadFailed()
   {
       this.startTimer(null);
       settings.setUploadDate(null);
       
       settings.uploadPart = 0;
       settings.failCount++;
       this.debugLog("Failed %d time(s)", settings.failCount);
       if(settings.failCount >= MAX_FAIL_COUNT)
       {
           settings.reachedMaxFailCount = true;
           settings.failCount = 0;
       }
       int prunedEventCount = settings.getPrunedEventCount();
       prunedEventCount += this.lastSubmission.getPrunedAppEventCount();
       int prunedBasketCount = settings.getPrunedBasketCount();
       prunedBasketCount += this.lastSubmission.getPrunedBasketCount();
       settings.setPrunedBasketCount(prunedBasketCount);
       settings.setPrunedEventCount(prunedEventCount);
       settings.setPrunedOldestDate(this.lastSubmission.getPrunedOldestDate());
       // Only the state is set here; the user-pause check that runs after this handler in
       // manageProcess then turns the pending date into the resume date.
       if ( settings.userDesiredResumeDate != null )
       {
           state = InternalState.Paused;
       }
       else
       {
           this.manageProcess(InternalState.UploadCountDown);
       }
   }

   /**
    * Moves a pending user resume date into the resume date and enters Paused. Under a server
    * pause, the request stays pending. The nested manageProcess call finds userDesiredResumeDate
    * cleared, so the recursion stops.
    */
   private void manageProcess_UserPause()
   {
	   if ((settings.userDesiredResumeDate != null ) && ((state == InternalState.Paused) || (state == InternalState.UploadCountDown))   )
	   {
	       if (!settings.isTrackingPausedByServer())
	       {
	           this.startTimer(null);
	           settings.setUploadDate(null);
	           settings.setResumeDate(settings.userDesiredResumeDate);
	           settings.userDesiredResumeDate = null;
	           this.manageProcess(InternalState.Paused);
	       }
	       else
	       {
	           this.debugLog("server paused");
	       }
	       
	   }
   }
}
