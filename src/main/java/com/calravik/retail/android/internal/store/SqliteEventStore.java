/*
 * Stores analytics events in an "events" table until they are uploaded. The constructor registers
 * the table's migration with the DatabaseProvider, so it must run before the provider first opens
 * the database. Each method opens the database, does its work and closes it in a finally block.
 * Properties are stored as one JSON object in a TEXT column and read back as a string map.
 */
package com.calravik.retail.android.internal.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.service.EventStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps events until they are uploaded, with their properties as a JSON object.
 */
public final class SqliteEventStore implements EventStore {
    private final DatabaseProvider databaseProvider;

    public SqliteEventStore(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;

        // Registered once for each store instance.
        databaseProvider.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                // The drop is needed because upgrade also calls create: an upgrade from below
                // version 7 rebuilds the table and discards any events stored before.
                db.execSQL("DROP TABLE IF EXISTS events;");
                // The AUTOINCREMENT id is what removeEvents later deletes by.
                db.execSQL("CREATE TABLE events ( id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, type TEXT, date INTEGER, properties TEXT);");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                if (oldVersion < 7) {
                    create(db);
                }
            }
        });
    }

    /**
     * The set is the caller's own and may be changed.
     */
    @Override
    public Set<Event> getEvents() {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        Cursor c = null;
        try {
            // The column order here fixes the indexes 0 to 4 that the loop reads.
            c = db.query("events", new String[]{"id", "tag", "type", "date", "properties"}, null, null, null, null, null);
            // A HashSet, so the events come back in no particular order.
            Set<Event> events = new HashSet<Event>();
            while (c.moveToNext()) {
                Map<String, String> properties = new HashMap<String, String>();
                JSONObject json = new JSONObject(c.getString(4));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString returns every value as text, so a stored number comes back as a
                    // string.
                    properties.put(key, json.getString(key));
                }
                events.add(new Event(c.getLong(0), c.getString(1), c.getString(2), new Date(c.getLong(3)), properties));
            }
            return events;
        } catch (JSONException e) {
            // A row whose properties column does not parse aborts the whole read; the cursor and
            // the database are still closed in finally.
            throw new IllegalStateException("Stored event properties are not JSON", e);
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }

    @Override
    public void storeEvent(String tag, String eventType, Date date) {
        // With no properties the column holds "{}".
        storeEventWithProperties(tag, eventType, date, Collections.<String, String>emptyMap());
    }

    @Override
    public void storeEventWithProperties(String tag, String eventType, Date date, Map<String, String> properties) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("tag", tag);
            values.put("type", eventType);
            // Stored as milliseconds since the epoch, and rebuilt into a Date by getEvents.
            values.put("date", date.getTime());
            values.put("properties", new JSONObject(properties).toString());
            db.insert("events", null, values);
        } finally {
            db.close();
        }
    }

    @Override
    public void removeEvents(Collection<Event> events) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            for (Event event : events) {
                // One delete per event, matched on the id set by getEvents. An id that is already
                // gone deletes nothing.
                db.delete("events", "id = ?", new String[]{Long.toString(event.getId())});
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void clearEvents() {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            // Without a where clause every row is deleted.
            db.delete("events", null, null);
        } finally {
            db.close();
        }
    }
}
