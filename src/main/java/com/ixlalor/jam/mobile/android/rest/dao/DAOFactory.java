/*
 * Builds each DAO lazily and keeps one instance per type in static fields. The four SQLite-backed
 * DAOs share the single DbHelper, and the storage-information DAO uses the stored Context instead.
 * init must be called before any getter, because each getter passes whatever helper or context is
 * current at its first call into the constructor and caches the result. All getters synchronize on
 * one lock, so concurrent first calls for the same DAO receive the same instance.
 */
package com.ixlalor.jam.mobile.android.rest.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlalor.jam.mobile.android.rest.dao.impl.ContactDAOSqlite;
import com.ixlalor.jam.mobile.android.rest.dao.impl.ItemDAOSqlite;
import com.ixlalor.jam.mobile.android.rest.dao.impl.SharingDAOSqlite;
import com.ixlalor.jam.mobile.android.rest.dao.impl.StorageInformationDAOPreferences;
import com.ixlalor.jam.mobile.android.rest.dao.impl.UserDAOSqlite;

/**
 * Factory of the Jam DAO.
 * 
 */
public class DAOFactory {

    /**
     * One monitor is shared by all five getters, so creating one DAO also blocks first-time
     * creation of the others.
     */
    private static Object lock = new Object();

    private static DbHelper dbHelper;

    private static Context context;

    private static ItemDAO itemDAO;

    private static UserDAO userDAO;

    private static SharingDAO sharingDAO;

    private static ContactDAO contactDAO;

    private static StorageInformationDAO storageInformationDAO;

    /**
     * Initialize the DAO factory.
     * 
     * @param aContext
     *            the current application context.
     */
    public static void init(Context aContext) {
        dbHelper = new DbHelper(aContext);
        context = aContext;

        // Force to initialize the database
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Opening the writable database here makes DbHelper run onCreate or onUpgrade now. The
        // handle is needed only for that side effect, so it is closed at once.
        database.close();
    }

    public static ItemDAO getItemDAO() {
        synchronized (lock) {
            if (itemDAO == null) {
                itemDAO = new ItemDAOSqlite(dbHelper);
            }
            return itemDAO;
        }
    }

    public static UserDAO getUserDAO() {
        synchronized (lock) {
            if (userDAO == null) {
                userDAO = new UserDAOSqlite(dbHelper);
            }
            return userDAO;
        }
    }

    public static SharingDAO getSharingDAO() {
        synchronized (lock) {
            if (sharingDAO == null) {
                sharingDAO = new SharingDAOSqlite(dbHelper);
            }
            return sharingDAO;
        }
    }

    public static ContactDAO getContactDAO() {
        synchronized (lock) {
            if (contactDAO == null) {
                contactDAO = new ContactDAOSqlite(dbHelper);
            }
            return contactDAO;
        }
    }

    public static StorageInformationDAO getStorageInformationDAO() {
        synchronized (lock) {
            if (storageInformationDAO == null) {
                // This DAO is built from the Context rather than from dbHelper, so it does not
                // touch the SQLite schema.
                storageInformationDAO = new StorageInformationDAOPreferences(context);
            }
            return storageInformationDAO;
        }
    }

}
