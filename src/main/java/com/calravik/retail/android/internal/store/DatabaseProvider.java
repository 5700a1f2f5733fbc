package com.calravik.retail.android.internal.store;

import android.database.sqlite.SQLiteDatabase;

/**
 * Hands out the SDK's database. Stores register their schema with addMigration before the first
 * getDatabase, and close the database after each use.
 */
public interface DatabaseProvider {
    void addMigration(DatabaseMigration migration);

    SQLiteDatabase getDatabase();
}
