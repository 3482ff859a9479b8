/*
 * Persists users in one SQLite table keyed by userId, with a small in-memory map of users by id in
 * front of it. insert and update write the row and then put the caller's object in the map. get
 * checks the map first and queries the database only on a miss, and does not add what it reads to
 * the map. delete removes both the map entry and the row. All instance methods are synchronized on
 * the DAO, which also guards the shared map.
 */
package com.ixlalor.jam.mobile.android.rest.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DbHelper;
import com.ixlalor.jam.mobile.android.rest.dao.UserDAO;

import java.util.HashMap;
import java.util.Map;

public class UserDAOSqlite implements UserDAO {

    public static final String USER_TABLE_NAME = "user";

    public static final String USER_ID = "userId";

    public static final String USER_ACCOUNT_TYPE = "accountType";

    public static final String USER_ROOT_ID = "rootId";

    public static final String USER_EMAIL = "email";

    public static final String USER_LOGIN = "login";

    public static final String USER_PASSWORD = "password";

    public static final String USER_WORKSPACE = "workspace";

    public static final String USER_FIRSTNAME = "firstname";

    public static final String USER_LASTNAME = "lastname";

    public static final String USER_COMPANY = "company";

    public static final String USER_ADDRESS = "address";

    public static final String USER_CITY = "city";

    public static final String USER_ZIPCODE = "zipcode";

    public static final String USER_COUNTRY = "country";

    public static final String USER_PHONE = "phone";

    /**
     * userId is an INTEGER PRIMARY KEY, so the id on the User object becomes the row key, and a
     * second insert with the same id does not add a row.
     */
    public static final String USER_TABLE_CREATE = "CREATE TABLE " + USER_TABLE_NAME + " (" + USER_ID
            + " INTEGER PRIMARY KEY, " + USER_ACCOUNT_TYPE + " TEXT, " + USER_ROOT_ID + " INTEGER, " + USER_EMAIL
            + " TEXT, " + USER_LOGIN + " TEXT, " + USER_PASSWORD + " TEXT, " + USER_WORKSPACE + " TEXT, "
            + USER_FIRSTNAME + " TEXT, " + USER_LASTNAME + " TEXT, " + USER_COMPANY + " TEXT, " + USER_ADDRESS
            + " TEXT, " + USER_CITY + " TEXT, " + USER_ZIPCODE + " TEXT, " + USER_COUNTRY + " TEXT, " + USER_PHONE
            + " TEXT" + ") ";

    public static final String DROP_USER_TABLE = " DROP TABLE IF EXISTS " + USER_TABLE_NAME;

    private final DbHelper dbHelper;

    /**
     * Holds the very objects passed to insert and update. Later changes to those objects show up
     * through get without touching the database.
     */
    private Map<Integer, User> cache;

    private static final String USER_SELECTION_BY_ID = USER_ID + "=?";

    public UserDAOSqlite(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.cache = new HashMap<Integer, User>(2);
    }

    @Override
    public synchronized boolean delete(User object) {
        // The cache entry is removed even when no row matches. The method returns true only if at
        // least one row was deleted.
        cache.remove(object.getUserId());
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        return database.delete(USER_TABLE_NAME, USER_SELECTION_BY_ID,
                new String[] { Long.toString(object.getUserId()) }) > 0;
    }

    @Override
    public synchronized User get(User object) {
        // A cache hit is returned as is, without reading the row, so the database is consulted
        // only for ids not inserted or updated through this instance.
        User result = cache.get(object.getUserId());
        if (result == null) {
            final SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor c = null;
            try {
                c = database.query(USER_TABLE_NAME, null, USER_SELECTION_BY_ID,
                        new String[] { Long.toString(object.getUserId()) }, null, null, null);
                // No matching row gives null. The result of a database read is not put into the
                // cache.
                if (c != null && c.moveToFirst()) {
                    result = cursorToUser(c);
                } else {
                    result = null;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    @Override
    public synchronized User insert(User object) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The insert's return value is not checked, so the object is cached whether or not the row
        // was written, for example on a duplicate id.
        database.insert(UserDAOSqlite.USER_TABLE_NAME, null, userToContentValues(object));
        cache.put(object.getUserId(), object);
        return object;
    }

    @Override
    public synchronized User update(User object) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        // If no row has this id, nothing changes in the table, but the object is still cached and
        // get will return it.
        database.update(UserDAOSqlite.USER_TABLE_NAME, userToContentValues(object), USER_SELECTION_BY_ID,
                new String[] { Long.toString(object.getUserId()) });
        cache.put(object.getUserId(), object);
        return object;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(UserDAOSqlite.USER_TABLE_CREATE);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL(UserDAOSqlite.DROP_USER_TABLE);
    }

    private ContentValues userToContentValues(User user) {
        ContentValues result = new ContentValues(14);
        result.put(USER_ID, user.getUserId());
        // Stored by toString text and read back with AccountType.valueOf in cursorToUser, so the
        // two must agree; an unknown stored value makes get throw.
        result.put(USER_ACCOUNT_TYPE, user.getAccounType().toString());
        result.put(USER_ROOT_ID, user.getRootItemId());
        result.put(USER_EMAIL, user.getEmail());
        result.put(USER_LOGIN, user.getLogin());
        // The password column is always written empty. A user read back from the database
        // therefore has an empty password, while a cached object keeps whatever password it held.
        result.put(USER_PASSWORD, "");
        result.put(USER_WORKSPACE, user.getWorkspace());
        result.put(USER_FIRSTNAME, user.getFirstname());
        result.put(USER_LASTNAME, user.getLastname());
        result.put(USER_COMPANY, user.getCompany());
        result.put(USER_ADDRESS, user.getAddress());
        result.put(USER_CITY, user.getCity());
        result.put(USER_ZIPCODE, user.getZipcode());
        result.put(USER_COUNTRY, user.getCountry());
        result.put(USER_PHONE, user.getPhone());
        return result;
    }

    private User cursorToUser(Cursor c) {
        User result = new User();
        // Columns are read by name, so this mapping does not depend on the column order in
        // USER_TABLE_CREATE.
        result.setUserId(c.getInt(c.getColumnIndex(USER_ID)));
        result.setAccounType(User.AccountType.valueOf(c.getString(c.getColumnIndex(USER_ACCOUNT_TYPE))));
        result.setRootItemId(c.getLong(c.getColumnIndex(USER_ROOT_ID)));
        result.setEmail(c.getString(c.getColumnIndex(USER_EMAIL)));
        result.setLogin(c.getString(c.getColumnIndex(USER_LOGIN)));
        result.setPassword(c.getString(c.getColumnIndex(USER_PASSWORD)));
        result.setWorkspace(c.getString(c.getColumnIndex(USER_WORKSPACE)));
        result.setFirstname(c.getString(c.getColumnIndex(USER_FIRSTNAME)));
        result.setLastname(c.getString(c.getColumnIndex(USER_LASTNAME)));
        result.setCompany(c.getString(c.getColumnIndex(USER_COMPANY)));
        result.setAddress(c.getString(c.getColumnIndex(USER_ADDRESS)));
        result.setCity(c.getString(c.getColumnIndex(USER_CITY)));
        result.setZipcode(c.getString(c.getColumnIndex(USER_ZIPCODE)));
        result.setCountry(c.getString(c.getColumnIndex(USER_COUNTRY)));
        result.setPhone(c.getString(c.getColumnIndex(USER_PHONE)));
        return result;
    }

}
