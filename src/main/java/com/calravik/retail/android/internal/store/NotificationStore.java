/*
 * Stores geofence regions in SQLite, together with their optional time windows, the ids of regions
 * the device has entered, and dwelling timers. The constructor registers a migration with the
 * DatabaseProvider that builds four tables. Each public method opens a database from the provider,
 * works on it and closes it in a finally block. The private static helpers take an already open
 * database and leave closing to their caller. Reads pass regions through isActiveNow, so the set
 * returned depends on the Clock's current time. Dates are written with toGMTString and read back
 * with the Date(String) constructor.
 */
package com.calravik.retail.android.internal.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.GeofenceStore;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.TimeSpan;
import com.calravik.retail.android.internal.util.GeoMath;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.SomeOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NotificationStore implements GeofenceStore {
    private final Clock clock;
    private final DatabaseProvider databaseProvider;

    public NotificationStore(final Clock clock, final DatabaseProvider databaseProvider) {
        this.clock = clock;
        this.databaseProvider = databaseProvider;

        // create drops each table before creating it, so it also serves to rebuild an old schema,
        // and any stored rows are lost.
        databaseProvider.addMigration(new DatabaseMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                for (String tableName : new String[]{
                        "notifications",
                        "notifications_timespans"
                }) {
                    db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
                }

                db.execSQL("DROP TABLE IF EXISTS notification_entered;");
                db.execSQL("DROP TABLE IF EXISTS notification_dwelling;");

                // offered holds 0 or 1 and is written by saveNotification and setOffered.
                // match_range is compared against distances from GeoMath.distanceMeters, and
                // trigger_on_exit holds 1 for true.
                db.execSQL("CREATE TABLE notifications ( id INTEGER PRIMARY KEY AUTOINCREMENT,  remote_id TEXT, latitude REAL, longitude REAL, message TEXT, shown INTEGER, data TEXT, match_range INTEGER, trigger_on_exit INTEGER, dwelling_minutes INTEGER, offered INTEGER);");
                // notification_id holds the notification's remote_id, not the integer id column.
                // start and end are GMT strings, and NULL marks an open bound.
                db.execSQL("CREATE TABLE notifications_timespans ( id INTEGER PRIMARY KEY AUTOINCREMENT,  notification_id TEXT NOT NULL,  start TEXT,  end TEXT);");

                db.execSQL("CREATE TABLE notification_entered ( notification_id TEXT PRIMARY KEY NOT NULL);");
                // expires is the GMT string of the time when the dwelling timer runs out.
                db.execSQL("CREATE TABLE notification_dwelling ( notification_id TEXT PRIMARY KEY NOT NULL, expires TEXT);");

                // Unique index on the remote id
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS notifications_remote_id_idx ON notifications(remote_id)");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion) {
                // Databases at version 7 or later are left as they are; older ones lose every row
                // in these tables.
                if (oldVersion < 7) {
                    // Versions before 7 are re-created as the newest version
                    create(db);
                }
            }
        });
    }

    /**
     * Loads every window stored for one remote id, in no set order, because the query has no ORDER
     * BY. A region with no rows yields an empty list, which isActiveNow treats as always active.
     */
    private static List<TimeSpan> queryTimespans(final SQLiteDatabase db, final String notificationId) {
        // Get timespans pertaining to this notification
        final Cursor cs =
                db.query("notifications_timespans",
                        new String[]{"start", "end"}, "notification_id = ?", new String[]{notificationId}, null, null,
                        null);

        try {
            // For every timespan in the result, create an object
            final List<TimeSpan> timespans = new ArrayList<>();
            if (cs.moveToFirst()) {
                while (!cs.isAfterLast()) {
                    // A NULL column becomes NoneOption, meaning the window has no bound on that
                    // side.
                    final Option<Date> start = cs.isNull(0) ? NoneOption
                            .<Date>getInstance() : new SomeOption<>(new Date(cs.getString(0)));
                    final Option<Date> end = cs.isNull(1) ? NoneOption.<Date>getInstance() : new SomeOption<>(new Date(cs.getString(1)));
                    timespans.add(new TimeSpan(start, end));
                    cs.moveToNext();
                }
            }

            return timespans;
        } finally {
            cs.close();
        }
    }

    /**
     * Returns a mutable HashSet, which is empty when no region is marked as entered.
     */
    private static Set<String> queryEnteredIds(SQLiteDatabase db) {
        Cursor cursor = db.query("notification_entered", new String[]{"notification_id"},
                null, null, null, null, null);
        try {
            Set<String> ids = new HashSet<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ids.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }

            return ids;
        } finally {
            cursor.close();
        }
    }

    /**
     * With readyBefore null every dwelling id is returned. Otherwise only ids whose expiry is
     * strictly earlier are returned; for example, an expiry of 12:05 is taken when readyBefore is
     * 12:10, but not when it is exactly 12:05. The result cannot be modified.
     */
    private static Set<String> queryDwellingIds(SQLiteDatabase db, Date readyBefore) {
        Cursor cursor = db.query("notification_dwelling", new String[]{"notification_id", "expires"},
                null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                Set<String> ids = new HashSet<>();

                while (!cursor.isAfterLast()) {
                    if (readyBefore == null || new Date(cursor.getString(1)).before(readyBefore)) {
                        ids.add(cursor.getString(0));
                    }

                    cursor.moveToNext();
                }

                return Collections.unmodifiableSet(ids);
            } else {
                return Collections.emptySet();

            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Return the notifications in storage that are active now, leaving out offered ones unless
     * queryOffered is set.
     *
     * @return A Set of notifications w/ active timespan info.
     */
    private Set<RegionNotification> queryNotifications(boolean queryOffered, final SQLiteDatabase db) {
        // Get notifications from storage, only those not yet offered unless all are asked for
        final Cursor c =
                db.query("notifications",
                        new String[]{"remote_id", "latitude", "longitude", "message", "data", "match_range",
                                "trigger_on_exit", "dwelling_minutes"},
                        queryOffered ? null : "offered = 0",
                        null,
                        null, null, null);

        // The caller owns db and closes it. Only the cursor is closed here.
        try {
            // Return here if we don't have any notification yet, no need to continue
            if (!c.moveToFirst()) {
                return Collections.emptySet();
            }

            // For every notification in the result, create an object
            final Set<RegionNotification> notifications = new HashSet<>();
            while (!c.isAfterLast()) {
                // A second query runs for each row while cursor c is still open on the same
                // database.
                final List<TimeSpan> timespans = queryTimespans(db, c.getString(0));

                // Only add if active now
                if (isActiveNow(timespans)) {
                    // The column order follows the projection: 0 remote_id, 1 latitude, 2
                    // longitude, 3 message, 4 data, 5 match_range, 6 trigger_on_exit, 7
                    // dwelling_minutes. Only the value 1 in trigger_on_exit maps to true.
                    final RegionNotification notification =
                            new RegionNotification(c.getString(0), new GeoPoint(c.getDouble(1), c
                                    .getDouble(2)), c.getString(3), timespans, c.getString(4),
                                    c.getInt(5), c.getInt(6) == 1, c.getInt(7));
                    notifications.add(notification);
                }
                c.moveToNext();
            }

            return notifications;
        } finally {
            c.close();
        }
    }

    /**
     * An empty start or end Option is written as NULL, which queryTimespans reads back as
     * NoneOption.
     */
    private static void insertTimespan(final SQLiteDatabase db, final String remoteId,
                                       final TimeSpan timespan) {
        final ContentValues values = new ContentValues();

        if (timespan.getStart().isEmpty()) {
            values.putNull("start");
        } else {
            values.put("start", timespan.getStart()
                    .get().toGMTString());
        }

        if (timespan.getEnd().isEmpty()) {
            values.putNull("end");
        } else {
            values.put("end", timespan.getEnd()
                    .get().toGMTString());
        }

        values.put("notification_id", remoteId);

        db.insert("notifications_timespans", null, values);
    }

    /**
     * Inserts or updates the notification in storage (using its remote ID)
     *
     * @param notification Notification to be inserted or updated
     */
    private static void saveNotification(RegionNotification notification,
                                         SQLiteDatabase db) {

        // Update/insert the notification info
        final ContentValues values = new ContentValues();
        // The same ContentValues serve first the update and then, if needed, the insert.
        values.put("latitude", notification.getCenter()
                .getLatitude());
        values.put("longitude", notification.getCenter()
                .getLongitude());
        values.put("message", notification.getMessage());
        values.put("data", notification.getData());
        values.put("match_range",
                notification.getMatchRange());
        // Every save resets offered to 0, so a re-saved region becomes eligible for getNearestEdgeDistance
        // again.
        values.put("offered", 0);
        values.put("trigger_on_exit",
                notification.isTriggerOnExit() ? 1 : 0);
        values.put("dwelling_minutes",
                notification.getDwellingMinutes());

        // Check if its an update
        final int rowsUpdated =
                db.update("notifications", values,
                        "remote_id = ?",
                        new String[]{notification.getId()});
        // Or an insert
        if (rowsUpdated != 1) {
            // remote_id is added only on the insert path, because the update already selects the
            // row by it. The unique index on remote_id allows at most one row per id.
            values.put("remote_id", notification.getId());
            db.insert("notifications", null, values);
        }

        // Delete all existing/old timespans belonging to this notification, if any
        db.delete("notifications_timespans",
                "notification_id = ?",
                new String[]{notification.getId()});

        // Add the new timespan(s)
        for (final TimeSpan timespan : notification.getTimespans()) {
            // Old windows for this id were deleted just before, so saving the same region again
            // replaces its windows instead of adding to them.
            insertTimespan(db, notification.getId(), timespan);
        }
    }

    /**
     * Returns whether the notification is to be shown now based on its timespan(s)
     *
     * @param timespans A list of Timespan objects
     * @return True, when one of the timespans passes for the current time
     */
    private boolean isActiveNow(final List<TimeSpan> timespans) {
        // If no timespans are defined, its always active
        if (timespans.isEmpty()) {
            return true;
        }

        // Both bounds are inclusive. For a window from 10:00 to 12:00, a time of exactly 12:00
        // compares equal to the end, is not greater, and counts as active.
        final Date now = clock.getDate();
        for (final TimeSpan timespan : timespans) {
            // Start and end are stored as GMT strings, so we can make a straight
            // comparison against Now
            if (!timespan.getStart().isEmpty() && (now.compareTo(timespan.getStart().get()) < 0)) {
                continue;
            }
            if (!timespan.getEnd().isEmpty() && (now.compareTo(timespan.getEnd().get()) > 0)) {
                continue;
            }

            // The first matching timespan is enough
            return true;
        }
        // Reached only when at least one window exists and none of them contains the current time.
        return false;
    }

    @Override
    public Option<Double> getNearestEdgeDistance(final Location location) {
        // minimumDistance tracks the smallest value found so far, and minimumRadius holds that
        // same value as an Option.
        double minimumDistance = Double.MAX_VALUE;
        Option<Double> minimumRadius = NoneOption.getInstance();

        // The database is closed before the loop, which works only on the sets already loaded into
        // memory.
        SQLiteDatabase db = databaseProvider.getDatabase();

        Set<RegionNotification> notifications;
        Set<String> enteredIds;

        try {
            // false leaves out regions marked as offered, so they are ignored until setOffered
            // clears the flag or the region is saved again.
            notifications = queryNotifications(false, db);
            enteredIds = queryEnteredIds(db);
        } finally {
            db.close();
        }

        for (RegionNotification region : notifications) {
            final double distance =
                    GeoMath.distanceMeters(region.getCenter().getLatitude(),
                            region.getCenter().getLongitude(), location.getLatitude(),
                            location.getLongitude());

            double radius;

            // Inside a watched exit region, the value is the distance to the edge from within. For
            // example, a match range of 100 at distance 30 gives 70. Outside, a distance of 250
            // gives 150. Being inside a region that is not watched for exit gives 0 through the
            // clamp.
            if (region.isTriggerOnExit() && enteredIds.contains(region.getId())) {
                // If we are interested in an exit, set the radius to the match range minus the
                // distance
                radius = Math.max(0, region.getMatchRange() - distance);
            } else {
                // Otherwise, set the radius to the distance minus the match range
                radius = Math.max(0, distance - region.getMatchRange());
            }

            // The first region always sets the value, because minimumRadius is still empty. With
            // no region stored, NoneOption is returned.
            if (minimumRadius.isEmpty() || radius < minimumDistance) {
                minimumRadius = new SomeOption<>(radius);
                minimumDistance = radius;
            }
        }

        return minimumRadius;
    }

    @Override
    public Set<RegionNotification> getGeofences() {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            // Unlike getNearestEdgeDistance, this includes regions already offered.
            return queryNotifications(true, db);
        } finally {
            db.close();
        }
    }

    @Override
    public void setOffered(String id, boolean offered) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("offered", offered ? 1 : 0);
            // If no row has this remote id, the update changes nothing.
            db.update("notifications", values, "remote_id = ?", new String[]{id});
        } finally {
            db.close();
        }
    }

    @Override
    public void saveGeofences(List<RegionNotification> regions) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            for (RegionNotification region : regions) {
                // Regions missing from the list stay stored; this method only inserts or updates.
                saveNotification(region, db);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void saveEnteredIds(Set<String> ids) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            // The whole entered set is replaced, so passing an empty set clears it.
            db.delete("notification_entered", null, null);

            for (String id : ids) {
                ContentValues values = new ContentValues();
                values.put("notification_id", id);
                db.insert("notification_entered", null, values);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void clearGeofences(boolean clearRegionState) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            // Regions and timespans are always cleared. Entered and dwelling state is only cleared
            // when clearRegionState is set.
            db.delete("notifications", null, null);
            db.delete("notifications_timespans", null, null);

            if (clearRegionState) {
                db.delete("notification_entered", null, null);
                db.delete("notification_dwelling", null, null);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public boolean hasRegion(String id) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("notifications", new String[]{"remote_id"}, "remote_id = ?", new String[]{id},
                    null, null, null);
            // moveToFirst is true only when at least one row matches.
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    @Override
    public Set<String> getEnteredIds() {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            return queryEnteredIds(db);
        } finally {
            db.close();
        }
    }

    @Override
    public void removeRegion(String id) {
        final SQLiteDatabase db = databaseProvider.getDatabase();
        try {
            // Only the notifications row is deleted. Rows for this id in the timespan, entered and
            // dwelling tables stay.
            db.delete("notifications", "remote_id = ?", new String[]{id});
        } finally {
            db.close();
        }
    }

    @Override
    public void updateDwellingRegions(Set<RegionNotification> regions) {
        final SQLiteDatabase db = databaseProvider.getDatabase();

        try {
            Set<String> dwellingIds = queryDwellingIds(db, null);
            // Begins with every stored id. Each id seen in regions is removed below, and whatever
            // remains is deleted at the end.
            Set<String> expiredIds = new HashSet<>(dwellingIds);

            for (RegionNotification region : regions) {
                // An existing timer keeps its first expiry, so being reported again does not
                // restart it.
                if (dwellingIds.contains(region.getId())) {
                    expiredIds.remove(region.getId());

                } else {
                    ContentValues values = new ContentValues();
                    values.put("notification_id", region.getId());

                    // The expiry is the current time plus the region's dwelling minutes. For
                    // example, 12:00 with 15 minutes gives 12:15, and 0 minutes gives the current
                    // time.
                    Calendar c = clock.getCalendar();
                    c.add(Calendar.MINUTE, region.getDwellingMinutes());
                    values.put("expires", c.getTime().toGMTString());

                    db.insert("notification_dwelling", null, values);
                }
            }

            // Regions that are no longer in the set lose their timer without it being reported.
            for (String id : expiredIds) {
                db.delete("notification_dwelling", "notification_id = ?", new String[]{id});
            }
        } finally {
            db.close();
        }
    }

    @Override
    public Set<String> takeExpiredDwellingIds() {
        final SQLiteDatabase db = databaseProvider.getDatabase();

        try {
            // Each expired id is deleted right after being read, so later calls do not return it
            // again.
            Set<String> dwellingIds = queryDwellingIds(db, clock.getDate());
            for (String id : dwellingIds) {
                db.delete("notification_dwelling", "notification_id = ?", new String[]{id});
            }

            return dwellingIds;
        } finally {
            db.close();
        }
    }
}
