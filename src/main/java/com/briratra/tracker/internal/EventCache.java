/*
 * Buffers tracked app events and sales baskets in a memory list and writes them to an SQLite table
 * whose rows hold a type code, a millisecond date and a JSON string, then hands them back oldest
 * first for upload. logAppEvent and logSalesBasket pass each item through the shared Controller's
 * session and logging checks, append it to the list, then may flush it to disk and prune. Running
 * counts of app events and baskets cover both memory and table, are guarded by this object's
 * monitor, are rebuilt by loadEventCountsFromDB and are lowered by deleteCachedEvents.
 * getCachedEvents and the background flushes take the busy flag before moving the list into the
 * table. Pruning removes the oldest rows once the counts reach the configured maximum and adds
 * what it removed to totals kept in the settings.
 */
package com.briratra.tracker.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.briratra.tracker.AppEvent;
import com.briratra.tracker.SalesBasket;
import com.briratra.tracker.enums.EventType;
import com.briratra.tracker.enums.TrackingType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventCache extends SQLiteOpenHelper {

    /**
     * When true, every item added to the memory list is also written to the controller's debug log
     * under the sub tag below.
     */
    private static final boolean ADD_EVENTS_TO_DEBUG_LOG = true;
    private static final String BRIRATRA_EVENT_SUB_TAG = "Event";

    //The database schema version
    private static final int dbSchemaVersion = 1;
    /**
     * Once the memory list holds this many items, logging another one starts a background flush to
     * the table.
     */
    private static final int maxInMemoryEvents = 100;
    private static final String TAG = "Event Cache";
    private static final String SQL_INSERT_EVENT_INTO_TABLE = "INSERT INTO `events` (eventType,date,json) VALUES (%d,%d,'%s')";
    /**
     * Type code 0 is an app event and 1 a basket; getAllCachedEventsOfTypeFromDB maps the same
     * codes back.
     */
    private static final String SQL_COUNT_APP_EVENTS = "SELECT count(*) FROM `events` WHERE `eventType` = 0";
    private static final String SQL_COUNT_BASKETS = "SELECT count(*) FROM `events` WHERE `eventType` = 1";
    /**
     * The %d takes the caller's limit; ascending date order means uploads and pruning both take
     * the earliest rows.
     */
    private static final String SQL_SELECT_ALL_EVENTS = "SELECT `eventID`, `date`, `json`, `eventType` FROM `events` ORDER BY `date` ASC  LIMIT %d";
    private static final String SQL_SELECT_ALL_BASKETS = "SELECT `eventID`, `date`, `json`, `eventType` FROM `events` WHERE `eventType` = 1 ORDER BY `date` ASC LIMIT %d";
    private static final String SQL_SELECT_ALL_APP_EVENTS = "SELECT `eventID`, `date`, `json`, `eventType` FROM `events` WHERE `eventType` = 0 ORDER BY `date` ASC  LIMIT %d";
    /**
     * The %s receives the comma separated row IDs built in deleteCachedEvents, for example
     * "4,7,9".
     */
    private static final String SQL_DELETE_EVENT = "DELETE FROM `events` where `eventID` IN (%s)";
    private static final String SQL_DELETE_ALL_EVENTS = "DELETE FROM `events`";
    private static final String SQL_SELECT_OLDEST_EVENTS = "SELECT `eventID`, `date`, `json`, `eventType` from `events` ORDER BY `date` ASC LIMIT %d";
    /**
     * Items logged but not yet written to the table; every access locks on this list itself.
     */
    private final ArrayList<CachedEvent> cachedEvents = new ArrayList<CachedEvent>();
    Context context;
    /**
     * eventID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; items still in memory
     * carry row ID -1.
     */
    private static final String SQL_CREATE_TABLE_EVENTS = "CREATE  TABLE `events` (`eventID` INTEGER PRIMARY KEY  NOT NULL , `eventType` INTEGER NOT NULL , `date` INTEGER NOT NULL, `json` VARCHAR NOT NULL )";
    //Track number of cached events
    private int cachedAppEventCount;
    /**
     * These counts are adjusted on log, delete and clear instead of being queried each time.
     */
    private int cachedBasketCount;
    private float databaseSize;
    /**
     * Held while getCachedEvents or a background flush moves the list into the table; other takers
     * spin on compareAndSet until it is released.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Headroom added to every prune: with maxSize 500 and 503 counted items, 10 + 3 = 13 oldest
     * rows are selected.
     */
    private static final int PRUNE_COUNT = 10;
    /**
     * Runs after the superclass constructor but before the constructor body, so the table exists,
     * via onCreate on first use, before the counts are loaded.
     */
    private SQLiteDatabase db = getWritableDatabase();

    public EventCache(Context context) {
        super(context, "BriraTra", null, dbSchemaVersion);
        this.context = context;
        // The memory list is still empty here, so the counts equal the table's row counts.
        loadEventCountsFromDB();
    }

    public synchronized void close() {
        super.close();
    }

    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Keeps db pointing at the database the helper currently has open.
        this.db = db;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    //Creates the events table when the database is first created
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            //create our events table
            db.execSQL(SQL_CREATE_TABLE_EVENTS);
        } catch (Exception e) {
            // A failure is only printed, so later queries would run without the events table.
            System.out.println(e.toString());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Size in bytes of the database file itself, independent of the tracked counts; File.length
     * gives 0 if the file is absent.
     */
    public long getDatabaseSize() {

        File f = context.getDatabasePath("BriraTra");
        return f.length();
    }

    /**
     * Returns true only when the event was appended to the memory list; a refused or held-back
     * event still moves the last event time to now.
     */
    public boolean logAppEvent(AppEvent event) {
        // Check if logging is enabled and restart session if needed
        boolean appEventLogged = false;

        Controller controller = Controller.getSharedInstance();
        Settings settings = controller.getSettings();

        boolean isSystemEvent = event.getType().equals("System");
        // Only a system event named SessionStart skips the shouldLog check below.
        boolean isSessionStartEvent = event.getName().equals("SessionStart") && isSystemEvent;

        Date now = new Date();
        long nowTimestamp = now.getTime();

        if (!(isSessionStartEvent || controller.shouldLog(false, isSystemEvent))) {
            settings.setLastEventTime(now);
        } else {
            // An ended session is restarted at the current timestamp and shouldLog is asked again,
            // because the new session can change the answer.
            if (!isSessionStartEvent && controller.hasSessionEnded()) {
                settings.setLastEventTime(now);
                controller.startNewSession(nowTimestamp);
                if (!controller.shouldLog(false, isSystemEvent)) {
                    return false;
                }
            }

            settings.setLastEventTime(now);

            // log: all events, custom events when not waiting for the first event log and sessionStartEvents
            if (!isSystemEvent && settings.trackingType == TrackingType.FirstEvent) {
                // A non-system event under FirstEvent tracking is not cached; only the last event
                // time is updated.
                settings.setLastEventTime(now);
            } else {
                synchronized (this) {
                    // The count is raised under the monitor before the item reaches the list, so
                    // getCachedEventsCount already includes it when prune runs below.
                    cachedAppEventCount++;
                }

                // Add constant params to every event
                HashMap commonParams = Submission.getCommonEventParametersForEvent();
                HashMap eventDict = (Submission.appEventToHashMap(event));
                // HashMap.putAll overwrites, so a key present in both maps ends up with the common
                // parameter's value.
                eventDict.putAll(commonParams);


                // Row ID -1 marks an item with no table row yet; the date is taken afresh rather
                // than reusing now.
                CachedEvent newEvent = new CachedEvent(-1, EventType.AppEvent, new Date(), eventDict);


                if (ADD_EVENTS_TO_DEBUG_LOG) {
                    controller.debugLogWithSubTag(BRIRATRA_EVENT_SUB_TAG, "Adding event to cache:\n%s", newEvent.toString());
                }

                synchronized (cachedEvents) {
                    cachedEvents.add(newEvent);
                }

                controller.eventLogged();
                appEventLogged = true;
                // The flush only starts at 100 waiting items and is skipped while busy is held;
                // prune may still flush synchronously when the cache is full.
                persistMemoryEventsToDiskIfNeeded();
                prune();
                settings.setLastEventTime(now);
            }
        }

        return appEventLogged;
    }


    /**
     * Baskets are gated by shouldLog(true, false); unlike app events they are not re-checked after
     * a new session starts and are not held back by FirstEvent tracking.
     */
    public boolean logSalesBasket(SalesBasket basket) {
        boolean basketLogged = false;
        Controller controller = Controller.getSharedInstance();
        Settings settings = controller.getSettings();

        Date now = new Date();
        long nowTimestamp = now.getTime();

        if (controller.shouldLog(true, false)) {
            if (controller.hasSessionEnded()) {
                settings.setLastEventTime(now);
                controller.startNewSession(nowTimestamp);
            } else {
                settings.setLastEventTime(now);
            }

            synchronized (this) {
                cachedBasketCount++;
            }

            // Add constant params to every event
            HashMap commonParams = Submission.getCommonEventParametersForEvent();
            HashMap eventDict = (Submission.salesBasketToHashMap(basket));
            eventDict.putAll(commonParams);

            CachedEvent newEvent = new CachedEvent(-1, EventType.ShoppingBasket, new Date(), eventDict);

            if (ADD_EVENTS_TO_DEBUG_LOG) {
                controller.debugLogWithSubTag(BRIRATRA_EVENT_SUB_TAG, "Adding event to cache:\n%s", newEvent.toString());
            }

            synchronized (cachedEvents) {
                cachedEvents.add(newEvent);
            }

            controller.eventLogged();
            basketLogged = true;
            persistMemoryEventsToDiskIfNeeded();
            prune();
        } else {
            settings.setLastEventTime(now);
        }

        return basketLogged;
    }

    public int getCachedShoppingBasketCount() {
        synchronized (this) {
            return cachedBasketCount;
        }
    }

    public int getCachedAppEventCount() {
        synchronized (this) {
            return cachedAppEventCount;
        }
    }

    /**
     * Adds items still in memory to the table counts, so a rebuild after an upload keeps unflushed
     * items counted; asserts on any other type only when assertions are enabled.
     */
    public void loadEventCountsFromDB() {
        int basketsInMemory = 0, appEventsInMemory = 0;

        synchronized (cachedEvents) {
            for (CachedEvent cachedEvent : cachedEvents) {
                if (cachedEvent.getEventType() == EventType.AppEvent) {
                    appEventsInMemory++;
                } else if (cachedEvent.getEventType() == EventType.ShoppingBasket) {
                    basketsInMemory++;
                } else {
                    assert (false);
                }
            }
        }

        synchronized (this) {
            cachedAppEventCount = execScalar(SQL_COUNT_APP_EVENTS) + appEventsInMemory;
            cachedBasketCount = execScalar(SQL_COUNT_BASKETS) + basketsInMemory;
        }

    }

    /**
     * Spins until it owns busy, flushes memory synchronously so the read sees every logged item,
     * then returns up to maxEvents rows of both kinds oldest first; rows stay in the table until
     * the caller passes them to deleteCachedEvents.
     */
    public ArrayList<CachedEvent> getCachedEvents(int maxEvents) {
        ArrayList<CachedEvent> events;

        //Wait for this to finish in threads
        while (!busy.compareAndSet(false, true)) ;

        //persist memory events to disk before returning
        persistMemoryEventsToDisk();
        events = getAllCachedEventsOfTypeFromDB(EventType.AllEvents, maxEvents);
        busy.set(false);


        return events;
    }

    //Loads the cached events in the background and hands them to the listener
    public void getCachedEvents(int maxEvents, final CachedEventRetrievedListener eventsRetrievedListener) {
        // The listener and the limit travel as args[0] and args[1]; doInBackground returns both in
        // an array so onPostExecute, on the main thread, can hand the list to the listener.
        AsyncTask t = new AsyncTask() {
            @Override
            protected void onPostExecute(Object result) {

                Object[] params = (Object[]) result;
                CachedEventRetrievedListener listener = (CachedEventRetrievedListener) params[0];
                ArrayList<CachedEvent> events = (ArrayList<CachedEvent>) params[1];
                listener.cachedEventsRetrieved(events);
                super.onPostExecute(result);
            }

            @Override
            protected Object doInBackground(Object... args) {
                Integer maxEvents = (Integer) args[1];
                ArrayList<CachedEvent> events = getCachedEvents(maxEvents);
                Object[] params = new Object[2];
                params[0] = args[0];
                params[1] = events;

                return params;
            }
        };

        t.execute(eventsRetrievedListener, new Integer(maxEvents));
    }

    private void persistMemoryEventsToDiskIfNeeded() {
        persistMemoryEventsToDiskIfNeeded(false);
    }

    public void persistMemoryEventsToDiskForced() {
        persistMemoryEventsToDiskIfNeeded(true);
    }

    /**
     * Without force the call does nothing while busy is held and only flushes at maxInMemoryEvents
     * waiting items; force starts a flush whatever the list size, and an empty list simply inserts
     * nothing.
     */
    private void persistMemoryEventsToDiskIfNeeded(boolean force) {
        if (busy.get() && !force) {
            return;
        }

        int cachedEventCount = 0;
        synchronized (cachedEvents) {
            cachedEventCount = cachedEvents.size();
        }

        if (cachedEventCount >= maxInMemoryEvents || force) {
            // The task waits for busy itself, so a forced flush that finds busy taken runs once
            // the holder releases it.
            AsyncTask t = new AsyncTask() {
                @Override
                protected Object doInBackground(Object... args) {
                    //Wait for this to finish in threads
                    while (!busy.compareAndSet(false, true)) ;
                    persistMemoryEventsToDisk();
                    busy.set(false);
                    return null;
                }
            };

            t.execute();
        }
    }

    /**
     * Callers are expected to hold busy or to be pruning; the list is swapped out under its lock
     * and rows are inserted outside it, so items logged meanwhile land in the emptied list for a
     * later flush.
     */
    private void persistMemoryEventsToDisk() {
        ArrayList<CachedEvent> cachedEvents = this.cachedEvents;
        ArrayList<CachedEvent> cachedEventsTemp;

        // Copy the data and clear the original array
        synchronized (cachedEvents) {
            // The local variable refers to the same list as the field, so the lock above guards
            // this copy and clear.
            cachedEventsTemp = new ArrayList<CachedEvent>(this.cachedEvents);
            this.cachedEvents.clear();
        }

        // Write the events to disk
        for (CachedEvent cachedEvent : cachedEventsTemp) {
            // Items logged in this class hold only a map, so their JSON string is built here
            // before the insert.
            cachedEvent.createJSONFromEventDictIfNeeded();
            if (cachedEvent.getEventType() == EventType.AppEvent) {
                insertRow(EventType.AppEvent, cachedEvent.getDate(), cachedEvent.getEventJSON());
            } else if (cachedEvent.getEventType() == EventType.ShoppingBasket) {
                insertRow(EventType.ShoppingBasket, cachedEvent.getDate(), cachedEvent.getEventJSON());
            } else {
                assert (false);
            }
        }
    }

    /**
     * AllEvents keeps the unfiltered query; any type code other than 0 or 1 is read back as an app
     * event when assertions are off, and no rows give an empty list.
     */
    private ArrayList<CachedEvent> getAllCachedEventsOfTypeFromDB(EventType eventType, int maxCount) {
        String sql = SQL_SELECT_ALL_EVENTS;

        if (eventType == EventType.ShoppingBasket) {
            sql = SQL_SELECT_ALL_BASKETS;
        } else if (eventType == EventType.AppEvent) {
            sql = SQL_SELECT_ALL_APP_EVENTS;
        }

        // For example maxCount 50 yields "... ORDER BY `date` ASC LIMIT 50".
        sql = String.format(sql, maxCount);

        ArrayList<CachedEvent> events = new ArrayList<CachedEvent>();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int rowID = cursor.getInt(0);
                long date = cursor.getLong(1);
                String strJSON = cursor.getString(2);
                int rowEventType = cursor.getInt(3);
                EventType readEventType = EventType.AppEvent;
                if (rowEventType == 0) {
                    readEventType = EventType.AppEvent;
                } else if (rowEventType == 1) {
                    readEventType = EventType.ShoppingBasket;
                } else {
                    assert (false);
                }

                CachedEvent cachedEvent = new CachedEvent(rowID, readEventType, new Date(date), strJSON);
                events.add(cachedEvent);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return events;
    }

    public int getCachedEventsCount() {
        int appEvents = getCachedAppEventCount();
        int salesBaskets = getCachedShoppingBasketCount();
        return appEvents + salesBaskets;
    }

    /**
     * Returns an empty list while the tracked count is below settings.maxSize; at or above it,
     * memory is flushed first so the oldest-row query also sees just-logged items, then the oldest
     * rows are read with any code but 1 treated as an app event.
     */
    private ArrayList<CachedEvent> getEventsToPrune() {
        Controller controller = Controller.getSharedInstance();
        Settings settings = controller.getSettings();

        int eventCount = getCachedEventsCount();
        ArrayList<CachedEvent> eventsToPrune = new ArrayList<CachedEvent>();
        int freeCacheSpace = settings.maxSize - eventCount;
        if (freeCacheSpace <= 0) {
            persistMemoryEventsToDisk();
            // For example maxSize 1000 with 1000 counted items gives free space 0 and selects
            // PRUNE_COUNT, 10, rows.
            int pruneCount = PRUNE_COUNT + Math.abs(freeCacheSpace);
            controller.debugLog("Pruning up to %d events", pruneCount);
            String sql = SQL_SELECT_OLDEST_EVENTS;
            sql = String.format(sql, pruneCount);
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    int rowID = cursor.getInt(0);
                    long date = cursor.getLong(1);
                    String strJSON = cursor.getString(2);

                    EventType eventType = EventType.AppEvent;
                    int eventTypeInt = cursor.getInt(3);
                    if (eventTypeInt == 1) {
                        eventType = EventType.ShoppingBasket;
                    }
                    CachedEvent cachedEvent = new CachedEvent(rowID, eventType, new Date(date), strJSON);
                    eventsToPrune.add(cachedEvent);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        if (eventsToPrune.size() > 0) {
            controller.debugLog("Events to prune count = %d", eventsToPrune.size());
        }

        return eventsToPrune;
    }

    /**
     * Lowers each count by the matching kinds in the list, then removes all the rows in one
     * statement; returns true for any non-empty list and false for null or empty.
     */
    public boolean deleteCachedEvents(ArrayList<CachedEvent> cachedEvents) {
        boolean eventsDeleted = false;
        if (cachedEvents != null && cachedEvents.size() > 0) {
            String sqlString = SQL_DELETE_EVENT;
            String rowNumbers = "";
            int removedAppEvents = 0, removedBaskets = 0;
            for (CachedEvent cachedEvent : cachedEvents) {
                rowNumbers += cachedEvent.getRowID() + ",";
                if (cachedEvent.getEventType() == EventType.AppEvent) {
                    removedAppEvents++;
                } else if (cachedEvent.getEventType() == EventType.ShoppingBasket) {
                    removedBaskets++;
                }
            }

            synchronized (this) {
                cachedAppEventCount -= removedAppEvents;
                cachedBasketCount -= removedBaskets;
            }

            if (rowNumbers.length() > 0) {
                // Drops the trailing comma: "4,7,9," becomes "4,7,9" inside IN (...).
                rowNumbers = rowNumbers.substring(0, rowNumbers.length() - 1);
                sqlString = String.format(sqlString, rowNumbers);
                db.execSQL(sqlString);
            }
            eventsDeleted = true;
        }

        return eventsDeleted;
    }

    /**
     * Empties both the table and the memory list and zeroes the counts; returns true whenever
     * execSQL does not throw.
     */
    public boolean clearCache() {
        boolean clearedSuccess = false;
        db.execSQL(SQL_DELETE_ALL_EVENTS);
        synchronized (cachedEvents) {
            cachedEvents.clear();
        }

        synchronized (this) {
            cachedAppEventCount = 0;
            cachedBasketCount = 0;
        }

        clearedSuccess = true;
        return clearedSuccess;
    }

    /**
     * Needs a non-empty list, which prune guarantees; the first item is the oldest because the
     * prune query sorts by date ascending.
     */
    private void recordPrunedEvents(ArrayList<CachedEvent> prunedEvents) {
        Controller controller = Controller.getSharedInstance();
        Settings settings = controller.getSettings();

        CachedEvent oldestEvent = prunedEvents.get(0);
        recordOldestPrunedEventDate(oldestEvent.getDate());
        int prunedEventCount = 0, prunedBasketCount = 0;
        for (CachedEvent event : prunedEvents) {
            if (event.getEventType() == EventType.AppEvent) {
                prunedEventCount++;
            } else if (event.getEventType() == EventType.ShoppingBasket) {
                prunedBasketCount++;
            } else {
                assert (false);
            }
        }

        // Adds this prune's per-kind numbers to the totals already held in the settings.
        settings.setPrunedBasketCount(settings.getPrunedBasketCount() + prunedBasketCount);
        settings.setPrunedEventCount(settings.getPrunedEventCount() + prunedEventCount);
    }

    /**
     * The stored date is replaced only when none exists or the new one is earlier; a null date
     * clears it.
     */
    private void recordOldestPrunedEventDate(Date date) {
        Controller controller = Controller.getSharedInstance();
        Settings settings = controller.getSettings();

        if (date != null) {
            long dateAsInterval = date.getTime();
            long oldestSoFar = -1;

            Date oldestDate = settings.getPrunedOldestDate();
            if (oldestDate != null) {
                oldestSoFar = settings.getPrunedOldestDate().getTime();
            }

            if (dateAsInterval < oldestSoFar || settings.getPrunedOldestDate() == null) {
                settings.setPrunedOldestDate(new Date(dateAsInterval));
            }

        } else {
            settings.setPrunedOldestDate(null);
        }

    }

    /**
     * Returns how many rows were removed, 0 when the cache is below its limit.
     */
    public int prune() {
        int prunedCount = 0;
        ArrayList<CachedEvent> eventsToPrune = getEventsToPrune();
        Controller controller = Controller.getSharedInstance();

        if (eventsToPrune.size() > 0) {
            if (deleteCachedEvents(eventsToPrune)) {
                recordPrunedEvents(eventsToPrune);
                controller.debugLog("Pruned %d event(s)", eventsToPrune.size());
                prunedCount = eventsToPrune.size();

            }


        }

        return prunedCount;
    }

    /**
     * The type is stored as its numeric value and the date as milliseconds; exceptions from the
     * insert are caught and logged, so a flush loop continues with the remaining items.
     */
    public boolean insertRow(EventType type, Date date, String json) {
        boolean insertedSucceded = true;

        ContentValues values = new ContentValues();
        values.put("eventType", type.getValue());
        values.put("date", date.getTime());
        values.put("json", json);
        long result = 0;
        try {
            db.insert("events", null, values);
        } catch (Exception e) {
            System.out.println(e.toString());
            Log.e(TAG, "Exception trying to submit to event to database");
        }

        if (result == -1)
            insertedSucceded = false;

        return insertedSucceded;
    }

    /**
     * Returns the first column of the first row as an int, or 0 when the query yields no rows.
     */
    private int execScalar(String sql) {
        int count = 0;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }
}
