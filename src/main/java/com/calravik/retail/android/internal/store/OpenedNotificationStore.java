/*
 * Keeps a SQLite table of ids with the time each was recorded, and reports an id as throttled
 * while its record is newer than ten minutes. The constructor registers the table's migration.
 * Each method opens a database from the provider and closes it in a finally block.
 */
package com.calravik.retail.android.internal.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.service.ThrottleStore;

import java.util.Date;

public final class OpenedNotificationStore implements ThrottleStore {
    private final DatabaseProvider databaseProvider;
    private final long retentionMillis;

    public OpenedNotificationStore(final DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
        // 10 * 60 * 1000 ms = 600000 ms, or ten minutes.
        this.retentionMillis = 10 * 60 * 1000;

        databaseProvider.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS notifications_opened;");
                db.execSQL("CREATE TABLE notifications_opened (id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                // Databases before version 6 lose all rows.
                if (oldVersion < 6) {
                    // Versions before 6 are re-created as the newest version
                    create(db);
                }
            }
        });
    }

    @Override
    public void reset() {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            db.delete("notifications_opened", null, null);
        } finally {
            db.close();
        }
    }

    @Override
    public void recordThrottle(String id, Date now) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("time", now.getTime());
            // id is the primary key, so recording an id that already has a row makes db.insert
            // fail and return -1. The older time is kept until it is purged.
            db.insert("notifications_opened", null, values);
        } finally {
            db.close();
        }
    }

    @Override
    public boolean isThrottled(String id, Date now) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        Cursor cursor = null;
        try {
            // Drop entries older than the retention period
            db.delete("notifications_opened", "time < ?",
                            new String[]{(now.getTime() - retentionMillis) + ""});

            // Old rows are purged before the lookup, so only records with time at or after now
            // minus the retention count. For example, with now at 1000000 ms the cutoff is 400000,
            // and a record at 399999 is deleted.
            cursor = db.query("notifications_opened",
                    new String[]{"id"},
                    "id = ?", new String[]{id}, null, null, null);
            return (cursor != null && cursor.getCount() > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }
}
