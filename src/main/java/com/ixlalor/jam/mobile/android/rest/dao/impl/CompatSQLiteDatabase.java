package com.ixlalor.jam.mobile.android.rest.dao.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ixlalor.jam.mobile.android.rest.dao.DbHelper;

/**
 * Wraps a SQLiteDatabase to give the conflict-aware insert on every version: before FROYO, where
 * insertWithOnConflict does not exist, a REPLACE is done with replace().
 */
public class CompatSQLiteDatabase {

    private final SQLiteDatabase db;

    public CompatSQLiteDatabase(final SQLiteDatabase db) {
        this.db = db;
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    /**
     * @return the row id of the inserted row, or -1 on failure
     */
    public long insertWithOnConflict(final String table, final String nullColumnHack, final ContentValues values,
            final int conflictAlgorithm) {
        if (DbHelper.isForeignKeyAvailable()) {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        }
        return db.replace(table, nullColumnHack, values);
    }
}
