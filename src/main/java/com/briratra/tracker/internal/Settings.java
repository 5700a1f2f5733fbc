/*
 * Holds the tracker's configuration and the state it keeps across app runs, stored as a small JSON
 * object in the app's files directory. A new instance takes its defaults from reset(), and
 * loadOrCreateSettings() then overlays whatever the saved file holds, flagging a first run when
 * there is no file. Every setter stores its value and then calls save(), which rewrites the whole
 * file from a fixed set of fields. Dates go to the file as epoch milliseconds, with null stored as
 * 0 and read back as null. Saving and loading both go through filename(), so the shared BriraTra
 * instance must hold a context first.
 */
package com.briratra.tracker.internal;

import android.util.Log;

import com.briratra.tracker.BriraTra;
import com.briratra.tracker.enums.DataConnectType;
import com.briratra.tracker.enums.TrackingType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import org.json.simple.JSONValue;

public class Settings implements Serializable {
    /**
     * Transient fields are skipped by Java serialization, and save() writes none of them, so they
     * come from reset() on each load; the non-transient public fields such as
     * maxEventsPerSubmission and failCount are serialized but are not written to the JSON file
     * either.
     */
    public transient int appID;
    public transient String siteID;
    public transient String trackURL;
    public transient long sessionLength;
    public transient TrackingType trackingType;
    public transient DataConnectType dataConnectType;
    public transient int locationAccuracy;
    public transient int maxSize;
    public transient long  maxWait;
    public transient long reconnectDelay;
    public transient boolean debugModeEnabled;
    public transient Date userDesiredResumeDate;
    public transient boolean isColdStart;
    public transient int maxEvents;
    public int maxEventsPerSubmission;
    public transient boolean isFirstRun;
    public transient String installReferrer;
    public boolean controllerStarted;
    public int uploadPart;
    private String customerID;
    private Date lastEventTime;
    public int failCount;
    public boolean reachedMaxFailCount;
    public boolean waitingForSuitableConnection;
    public boolean waitingToSubmitAfterSuitableConnectionEstablished;
    public String lastLoggingResultMessage;


    /**
     * Apart from uploadDate, these private fields, together with customerID and lastEventTime,
     * make up the state written to the settings file; change them through the setters so that each
     * change is saved.
     */
    private long sessionGUID;
    private boolean trackingEnabled;
    private Date pauseTime;
    private Date resumeDate;
    private Date uploadDate;
    private int prunedEventCount;
    private int prunedBasketCount;
    private boolean trackingPausedByServer;
    private Date prunedOldestDate;
    private String userGUID;

    public long getSessionGUID() {
        return sessionGUID;
    }
    /**
     * Like every setter here, this rewrites the full settings file on each call, so repeated
     * updates each cost a file rewrite.
     */
    public void setSessionGUID(long sessionGUID) {
        this.sessionGUID = sessionGUID;
        save();
    }


    /**
     * JSON keys shared by save() and loadOrCreateSettings(); renaming one strands the value stored
     * under the old key in existing files.
     */
    private static final String SETTING_KEY_PAUSE_TIME = "PAUSE_TIME";
    private static final String SETTING_KEY_RESUME_DATE ="RESUME_DATE";
    private static final String SETTING_KEY_TRACKING_ENABLED="TRACKING_ENABLED";
    private static final String SETTING_KEY_TRACKING_PAUSED_BY_SERVER="PAUSED_BY_SERVER";
    private static final String SETTING_KEY_PRUNED_EVENT_COUNT="PRUNED_EVENTS";
    private static final String SETTING_KEY_PRUNED_BAKSET_COUNT="PRUNED_BASKETS";
    private static final String SETTING_KEY_SESSION_GUID ="SESSION_GUID";
    private static final String SETTING_KEY_PRUNED_OLDEST_DATE="PRUNED_OLDEST";
    private static final String SETTING_KEY_LAST_EVENT_TIME="LAST_EVENT";
    private static final String SETTING_KEY_USER_GUID="USER_GUID";
    private static final String SETTING_KEY_CUSTOMER_ID="CUSTOMER_ID";
    private static final String SETTING_KEY_UPLOAD_DATE = "UPLOAD_DATE";

    public boolean isTrackingPausedByServer() { return trackingPausedByServer; }

    public void setTrackingPausedByServer(boolean trackingPausedByServer) {
        this.trackingPausedByServer = trackingPausedByServer;
        save();
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
        save();
    }

    public Date getLastEventTime() {
        return lastEventTime;
    }

    public void setLastEventTime(Date lastEventTime) {
        this.lastEventTime = lastEventTime;
        save();
    }

    public Date getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(Date pauseTime) {
        this.pauseTime = pauseTime;
        save();
    }

    public int getPrunedBasketCount() {
        return prunedBasketCount;
    }

    public void setPrunedBasketCount(int prunedBasketCount) {
        this.prunedBasketCount = prunedBasketCount;
        save();
    }

    public int getPrunedEventCount() {
        return prunedEventCount;
    }

    public void setPrunedEventCount(int prunedEventCount) {
        this.prunedEventCount = prunedEventCount;
        save();
    }

    public Date getPrunedOldestDate() {
        return prunedOldestDate;
    }

    public void setPrunedOldestDate(Date prunedOldestDate) {
        this.prunedOldestDate = prunedOldestDate;
        save();
    }

    public Date getResumeDate() {
        return resumeDate;
    }

    public void setResumeDate(Date resumeDate) {
        this.resumeDate = resumeDate;
        save();
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
        save();
    }

    /**
     * Returns seconds as a float, clamped at zero, and returns 0 when there is no upload date. For
     * example, an upload date 2500 ms ahead gives 2.5, while one 500 ms in the past gives -0.5,
     * which is clamped to 0.
     */
    public float getTimeTillNextUpload() {
        float timeTillNextUploadInSeconds = 0;
        if (uploadDate != null) {
            Date currentDate = new Date();
            long msTillNextUpload = uploadDate.getTime() - currentDate.getTime();
            // Dividing by 1000f keeps the fraction; integer division would drop it.
            timeTillNextUploadInSeconds = msTillNextUpload / 1000f;
        }
        return Math.max(timeTillNextUploadInSeconds, 0);
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
        save();
    }

    public String getUserGUID() { return userGUID; }

    public void setUserGUID(String userGUID) {
        this.userGUID=userGUID;
        save();
    }

    /**
     * Builds a 40-character identifier by picking each character independently from the 34
     * characters in the string below. reset() calls this, so every new instance starts with a
     * fresh value until a load replaces it.
     */
    private String generateUserGUID() {
        String alphaNumericString  =  "ABCDEFGHIJKLMNOPQRSTUWXYZ"+"123456789";
        int matchStringLength = 40;
        String guid = "";
        Random r = new Random();
        for(int i = 0; i < matchStringLength; i++)
        {
            int randomNumber = r.nextInt(alphaNumericString.length());
            guid += alphaNumericString.charAt(randomNumber);
        }
        return guid;
    }


    /**
     * Restores defaults in memory only and never calls save(), so the file changes only at the
     * next setter or save(). It leaves isFirstRun, the waiting flags and lastLoggingResultMessage
     * untouched.
     */
    public final void reset() {
        isColdStart = true;
        installReferrer="";
        controllerStarted = false;
        uploadPart = 0;
        failCount = 0;
        reachedMaxFailCount = false;
        siteID = "";
        appID = 0;
        trackURL = "http://tracking.dc-storm.com/dcv4/lme.aspx";
        // Evaluates to 1800000.
        sessionLength = 1000 * 30 * 60;
        trackingType = TrackingType.AllEvents;
        debugModeEnabled = false;
        maxSize = 10000;
        maxEvents = 10;
        // Times are in milliseconds: maxWait is 30000 and reconnectDelay is 60000.
        maxWait = 1000 * 30;
        reconnectDelay = 1000 * 60;
        maxEventsPerSubmission = 100;
        dataConnectType = DataConnectType.DataConnectTypeWiFi;
        locationAccuracy = 0;
        trackingEnabled = true;
        pauseTime  = null;
        resumeDate  = null;
        uploadDate = null;
        prunedEventCount  = 0;
        prunedBasketCount = 0;
        trackingPausedByServer = false;
        prunedOldestDate  = null;
        lastEventTime  = null;
        customerID  = "";
        // A new random user GUID replaces any previous one, so calling reset() on a loaded
        // instance changes the stored identity once it is saved.
        userGUID = generateUserGUID();
        sessionGUID = 0;

        userDesiredResumeDate = null;
        trackingPausedByServer = false;
    }

    /**
     * Returns the milliseconds from pauseTime to resumeDate, or 0 if either is null. The result is
     * not clamped, so a resume date earlier than the pause time gives a negative length. For
     * example, a pause at 10000 and a resume at 70000 give 60000.
     */
    public long getPauseLength() {
        long lengthINMS = 0;
        if (pauseTime != null && resumeDate != null) {
            lengthINMS = resumeDate.getTime() - pauseTime.getTime();
        }
        return lengthINMS;
    }

    /**
     * The file sits in the app's private files directory. This needs the BriraTra shared instance
     * to already hold a context.
     */
    public static String filename() {
        return BriraTra.getSharedInstance().getContext().getFilesDir().getAbsolutePath() + "/settings.txt";
    }


    /**
     * Only sets defaults and does not read the file; loadOrCreateSettings() does the reading.
     */
    public Settings() {
        reset();
    }

    /**
     * Stores null as 0 so the JSON always holds a number. longToDate() reverses this, which also
     * means a Date exactly at the epoch comes back as null.
     */
    private static Long dateToLong(Date date) {
        return (date != null) ? new Long(date.getTime()) : new Long(0);
    }

    /**
     * Unboxes its argument, so a null Long throws NullPointerException instead of returning null.
     */
    private static Date longToDate(Long date) {
        return (date == 0) ? null : new Date(date);
    }

    /**
     * Puts the persisted fields into a map, which json-simple writes out as a single JSON object.
     */
    public void save() {
        String filename = Settings.filename();
        HashMap settingsMap = new HashMap();

        settingsMap.put(Settings.SETTING_KEY_TRACKING_PAUSED_BY_SERVER,
                new Boolean(trackingPausedByServer));
        settingsMap.put(Settings.SETTING_KEY_TRACKING_ENABLED,
                new Boolean(trackingEnabled));
        settingsMap.put(Settings.SETTING_KEY_PAUSE_TIME,
                Settings.dateToLong(pauseTime));
        settingsMap.put(Settings.SETTING_KEY_RESUME_DATE,
                Settings.dateToLong(resumeDate));
        // Counts are boxed as Long, which matches how json-simple reads integers back and how
        // loadIntFromSettingsMap() casts them.
        settingsMap.put(Settings.SETTING_KEY_PRUNED_EVENT_COUNT,
                new Long(prunedEventCount));
        settingsMap.put(Settings.SETTING_KEY_PRUNED_BAKSET_COUNT,
                new Long(prunedBasketCount));
        settingsMap.put(Settings.SETTING_KEY_SESSION_GUID,
                new Long(sessionGUID));
        settingsMap.put(Settings.SETTING_KEY_PRUNED_OLDEST_DATE,
                Settings.dateToLong(prunedOldestDate));
        settingsMap.put(Settings.SETTING_KEY_LAST_EVENT_TIME,
                Settings.dateToLong(lastEventTime));
        settingsMap.put(Settings.SETTING_KEY_CUSTOMER_ID,customerID);
        settingsMap.put(Settings.SETTING_KEY_USER_GUID, userGUID);

        File f = new File(filename);
        // The file is deleted and recreated before writing, so the append-mode writer starts on an
        // empty file and the file ends up holding only this object. If an IOException occurs after
        // the delete, it is only logged, and the file may be left missing or empty.
        f.delete();
        try {
            f.createNewFile();
            FileWriter fw = new FileWriter(filename, true);
            JSONValue.writeJSONString(settingsMap, fw);
            fw.close();
        } catch(IOException e) {
            Controller.getSharedInstance().debugLog("Error accessing setting file %s", e.getMessage());
        }
    }

    /**
     * Reads the file as UTF-8 line by line and appends the platform line separator after each
     * line, including the last one.
     */
    private static String readFile(String path) {
        StringBuilder text = new StringBuilder();
        String NL = System.getProperty("line.separator");
        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileInputStream(path), "UTF8");
        } catch(Exception e) {

        }
        try {
            while (scanner.hasNextLine()){
                text.append(scanner.nextLine() + NL);
            }
        }
        finally{
            scanner.close();
        }
        return text.toString();
    }

    /**
     * Returns the stored Boolean. It returns the default when the value is not a Boolean, or when
     * the key is missing, because unboxing the null throws inside the try.
     */
    private static boolean loadBoolFromSettingsMap(Map settingsMap, String key, boolean defaultValue) {
        try {
            defaultValue = (Boolean) settingsMap.get(key);
        } catch(Exception e) {
            Log.e("BriraTra", "Error whilst trying to load setting: " + key);
        }
        return defaultValue;
    }

    /**
     * Returns the stored value cast to String. A missing key yields null rather than the default,
     * because casting null succeeds; only a value of another type falls back to the default.
     */
    private static String loadStringFromSettingsMap(Map settingsMap, String key, String defaultValue) {
        try {
            defaultValue = (String) settingsMap.get(key);
        } catch(Exception e) {
            Log.e("BriraTra", "Error whilst trying to load setting: " + key);
        }
        return defaultValue;
    }

    /**
     * Returns the stored Long. As with strings, a missing key yields null, and only a value of
     * another type returns the default.
     */
    private static Long loadLongFromSettingsMap(Map settingsMap, String key, Long defaultValue) {
        try {
            defaultValue = (Long) settingsMap.get(key);
        } catch(Exception e) {
            Log.e("BriraTra", "Error whilst trying to load setting: " + key);
        }
        return defaultValue;
    }

    /**
     * json-simple parses JSON integers as Long, so the value is cast to Long and narrowed with
     * intValue(), which keeps only the low 32 bits of a larger number. A missing key or a value of
     * another type returns the default.
     */
    private static int loadIntFromSettingsMap(Map settingsMap, String key, int defaultValue) {
        try {
            defaultValue = ((Long)settingsMap.get(key)).intValue();
        } catch(Exception e) {
            Log.e("BriraTra", "Error whilst trying to load setting: " + key);
        }
        return defaultValue;
    }

    /**
     * Starts from a default instance and overlays values from the file when the file exists and
     * parses. If the file exists but reading throws an IOException, the defaults are returned and
     * isFirstRun stays false.
     */
    public static Settings loadOrCreateSettings() {
        String filename = Settings.filename();
        Map settingsMap = null;
        Settings settings = new Settings();
        File f = new File(filename);

        if(f.exists()) {
            try {
                FileReader fileStream = new FileReader(filename);
                settingsMap = ((Map) JSONValue.parse(fileStream));
                fileStream.close();
            } catch(IOException e) { }
        } else {
            settings.isFirstRun = true; // save file doesn't exist, so we do our first app run behaviour
        }

        // Any exception in this block stops the remaining assignments, so fields after the failing
        // one keep their reset() defaults, including the newly generated user GUID, and isFirstRun
        // stays false.
        if (settingsMap != null) {
            try {
                settings.trackingPausedByServer = loadBoolFromSettingsMap(settingsMap, Settings.SETTING_KEY_TRACKING_PAUSED_BY_SERVER, false);
                settings.trackingEnabled = loadBoolFromSettingsMap(settingsMap, Settings.SETTING_KEY_TRACKING_ENABLED, true);

                Long defaultDateLong = new Long(0);
                settings.pauseTime = longToDate(loadLongFromSettingsMap(settingsMap, Settings.SETTING_KEY_PAUSE_TIME, defaultDateLong));
                settings.resumeDate = longToDate(loadLongFromSettingsMap(settingsMap, Settings.SETTING_KEY_RESUME_DATE, defaultDateLong));

                settings.prunedEventCount = loadIntFromSettingsMap(settingsMap, Settings.SETTING_KEY_PRUNED_EVENT_COUNT, 0);
                settings.prunedBasketCount = loadIntFromSettingsMap(settingsMap, Settings.SETTING_KEY_PRUNED_BAKSET_COUNT, 0);
                settings.prunedOldestDate = longToDate(loadLongFromSettingsMap(settingsMap, Settings.SETTING_KEY_PRUNED_OLDEST_DATE, defaultDateLong));
                settings.lastEventTime = longToDate(loadLongFromSettingsMap(settingsMap, Settings.SETTING_KEY_LAST_EVENT_TIME, defaultDateLong));

                // The result is unboxed into the primitive field, so a null result throws, and the
                // catch below handles it.
                settings.sessionGUID = loadLongFromSettingsMap(settingsMap, Settings.SETTING_KEY_SESSION_GUID, (long) 0);

                String defaultCustomerID = "";
                String defaultGUID = "";
                settings.customerID = loadStringFromSettingsMap(settingsMap, Settings.SETTING_KEY_CUSTOMER_ID, defaultCustomerID);
                settings.userGUID = loadStringFromSettingsMap(settingsMap, Settings.SETTING_KEY_USER_GUID, defaultGUID);

                settings.isFirstRun = false; // we successfully loaded the save file data, so don't do the first app run behaviour

                // A resume date already in the past is dropped in memory only, with the server
                // pause it ended. The file keeps the old values until the next save().
                if(settings.resumeDate != null && settings.resumeDate.getTime() < new Date().getTime()){
                    Log.i("BriraTra", "Resume date is in the past, resetting resume date");
                    settings.resumeDate = null;
                    settings.trackingPausedByServer = false;
                }
            } catch(Exception e) {
                Log.e("BriraTra", "Error occured whilst loading settings!");
            }
        }
        return settings;
    }
}
