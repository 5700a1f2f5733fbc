package com.calravik.retail.android.internal.store;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema hooks a store registers with DatabaseProvider for its own tables.
 */
public interface DatabaseMigration {
    /**
     * Creates the schema of this store's tables.
     */
    void create(SQLiteDatabase db);

    /**
     * Migrates this store's tables from the given old database version.
     */
    void upgrade(SQLiteDatabase db, int oldVersion);
}
