/*
 * Keeps one SQLite database file shared by every store. Each store adds its DatabaseMigration
 * before the first getDatabase. On creation or upgrade each migration runs in the order it was
 * registered and handles its own tables.
 */
package com.calravik.retail.android.internal.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQLite file for all stores. Creating or upgrading it runs every registered migration.
 */
public final class SqliteDatabaseProvider extends SQLiteOpenHelper implements DatabaseProvider {
    public static final String DATABASE_NAME = "plot.db";
    // NotificationStore keeps its tables from version 7 on, OpenedNotificationStore from 6.
    private static final int VERSION = 7;

    /**
     * Must be complete before the first getDatabase, because that call is when onCreate or
     * onUpgrade runs.
     */
    private final List<DatabaseMigration> migrations = new ArrayList<DatabaseMigration>();

    public SqliteDatabaseProvider(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void addMigration(DatabaseMigration migration) {
        migrations.add(migration);
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // The first call creates or upgrades the file through onCreate or onUpgrade.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseMigration migration : migrations) {
            migration.create(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each migration gets only the old version and decides for itself what to rebuild;
        // newVersion is not passed on.
        for (DatabaseMigration migration : migrations) {
            migration.upgrade(db, oldVersion);
        }
    }
}
