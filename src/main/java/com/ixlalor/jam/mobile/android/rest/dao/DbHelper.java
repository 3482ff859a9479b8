/*
 * Manages the SQLite database named jamAndroidDB at schema version 13, creating the tables through
 * each SQLite DAO's static createTable. On any version change it drops all four tables and
 * recreates them, so locally stored rows are discarded on upgrade. Every time the database opens,
 * foreign key enforcement is switched on for Froyo and later platforms. The compat getters wrap
 * the opened database in CompatSQLiteDatabase.
 */
package com.ixlalor.jam.mobile.android.rest.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.ixlalor.jam.mobile.android.rest.dao.impl.CompatSQLiteDatabase;
import com.ixlalor.jam.mobile.android.rest.dao.impl.ContactDAOSqlite;
import com.ixlalor.jam.mobile.android.rest.dao.impl.ItemDAOSqlite;
import com.ixlalor.jam.mobile.android.rest.dao.impl.SharingDAOSqlite;
import com.ixlalor.jam.mobile.android.rest.dao.impl.UserDAOSqlite;

public class DbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "jamAndroidDB";

    /**
     * Changing this value makes the next open run onUpgrade, which drops and recreates every
     * table.
     */
    private static final int DATABASE_VERSION = 13;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * @return true is the version is compatible with foreign key transaction constraints.
     */
    public static boolean isForeignKeyAvailable() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (isForeignKeyAvailable()) {
            // Force foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created in the order users, items, contacts, sharing, and onUpgrade drops
        // them roughly in reverse. A new table must be added to both methods.
        UserDAOSqlite.createTable(db);
        ItemDAOSqlite.createTable(db);
        ContactDAOSqlite.createTable(db);
        SharingDAOSqlite.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop all the tables and recreate them
        SharingDAOSqlite.dropTable(db);
        ItemDAOSqlite.dropTable(db);
        ContactDAOSqlite.dropTable(db);
        UserDAOSqlite.dropTable(db);

        onCreate(db);
    }

    /**
     * Each call returns a new wrapper around the database that the helper opens or reuses.
     */
    public synchronized CompatSQLiteDatabase getCompatReadableDatabase() {
        return new CompatSQLiteDatabase(getReadableDatabase());
    }

    public synchronized CompatSQLiteDatabase getCompatWritableDatabase() {
        return new CompatSQLiteDatabase(getWritableDatabase());
    }
}
