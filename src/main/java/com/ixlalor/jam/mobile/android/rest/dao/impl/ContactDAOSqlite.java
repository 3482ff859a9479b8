/*
 * Stores Contact objects in a SQLite table named contact, where each row is identified by the pair
 * of contact id and owning account id. Writes take a writable database from the shared DbHelper
 * and run inside a transaction. Reads build Contact objects back from cursor rows.
 * contactToContentValues and cursorToContact are the two sides of the row mapping and must cover
 * the same columns. The CRUD methods are synchronized, so calls on one instance run one at a time;
 * the static createTable and dropTable take the database directly when the schema is built or
 * rebuilt.
 */
package com.ixlalor.jam.mobile.android.rest.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.ContactDAO;
import com.ixlalor.jam.mobile.android.rest.dao.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact DAO implementation with Sqlite.
 */
public class ContactDAOSqlite implements ContactDAO {

    /**
     * Supplies both writable and readable database handles; it is set once in the constructor and
     * used by every CRUD method.
     */
    private final DbHelper dbHelper;

    //============== CONTACT TABLE ================

    private static final String CONTACT_TABLE_NAME = "contact";

    // columns

    private static final String CONTACT_ID = "_id";
    /**
     * Holds the contact's account id, written from getAccountId and matched together with _id in
     * every single-contact lookup.
     */
    private static final String CONTACT_USER_ID = "userId";
    /**
     * Holds the AddressbookEntryType as text; it is written with toString and read back with
     * valueOf, so the stored text must equal a constant name.
     */
    private static final String CONTACT_ENTRY_TYPE = "entryType";
    private static final String CONTACT_FIRSTNAME = "firstname";
    private static final String CONTACT_LASTNAME = "lastname";
    private static final String CONTACT_EMAIL = "email";
    private static final String CONTACT_PHONE = "phone";
    private static final String CONTACT_COMPANY = "company";
    private static final String CONTACT_DEPARTMENT = "department";
    private static final String CONTACT_ROLE = "role";
    private static final String CONTACT_ADDRESS = "address";
    private static final String CONTACT_CITY = "city";
    private static final String CONTACT_ZIPCODE = "zipcode";
    private static final String CONTACT_COUNTRY = "country";
    private static final String CONTACT_LOGIN = "login";
    private static final String CONTACT_PASSWORD = "password";
    private static final String CONTACT_STATUS = "status";
    private static final String CONTACT_TYPE = "type";
    /**
     * The five permission columns hold booleans as 1 or 0; on read, only the value 1 counts as
     * granted.
     */
    private static final String CONTACT_PERM_READ = "permRead";
    private static final String CONTACT_PERM_WRITE = "permWrite";
    private static final String CONTACT_PERM_MODIFY = "permModify";
    private static final String CONTACT_PERM_DELETE = "permDelete";
    private static final String CONTACT_PERM_SHARE = "permShare";

    /**
     * Column order here does not matter to the mapping code, which looks every column up by name;
     * a new column must be added here, in contactToContentValues and in cursorToContact.
     */
    public static final String CONTACT_TABLE_CREATE = "CREATE TABLE " + CONTACT_TABLE_NAME + " (" +
        CONTACT_ID + " INTEGER PRIMARY KEY, " +
        CONTACT_USER_ID + " INTEGER, " +
        CONTACT_ENTRY_TYPE + " TEXT, " +
        CONTACT_FIRSTNAME + " TEXT, " +
        CONTACT_LASTNAME + " TEXT, " +
        CONTACT_EMAIL + " TEXT, " +
        CONTACT_PHONE + " TEXT, " +
        CONTACT_COMPANY + " TEXT, " +
        CONTACT_DEPARTMENT + " TEXT, " +
        CONTACT_ROLE + " TEXT, " +
        CONTACT_ADDRESS + " TEXT, " +
        CONTACT_CITY + " TEXT, " +
        CONTACT_ZIPCODE + " TEXT, " +
        CONTACT_COUNTRY + " TEXT, " +
        CONTACT_LOGIN + " TEXT," +
        CONTACT_PASSWORD + " TEXT, " +
        CONTACT_STATUS + " INTEGER, " +
        CONTACT_TYPE + " TEXT, " +
        CONTACT_PERM_READ + " NUMERIC, " +
        CONTACT_PERM_WRITE + " NUMERIC, " +
        CONTACT_PERM_MODIFY + " NUMERIC, " +
        CONTACT_PERM_DELETE + " NUMERIC, " +
        CONTACT_PERM_SHARE + " NUMERIC, " +
        "UNIQUE (" + CONTACT_ID + "," + CONTACT_USER_ID + ")" +
        ") ";

    /**
     * Used by dropTable; IF EXISTS lets it run on a database where the table was never created.
     */
    public static final String DROP_CONTACT_TABLE = " DROP TABLE IF EXISTS " + CONTACT_TABLE_NAME;


    //================================================

    public ContactDAOSqlite(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }


    /**
     * Wraps the contact in a one-element list and delegates to insertAll, so it shares that
     * method's transaction and error handling; the same object passed in is returned, with no id
     * read back from the database.
     */
    @Override
    public synchronized Contact insert(Contact object) {
        List<Contact> contactToBeAdded = new ArrayList<Contact>(1);
        contactToBeAdded.add(object);

        contactToBeAdded = insertAll(contactToBeAdded);

        return contactToBeAdded.get(0);
    }

    @Override
    public synchronized List<Contact> insertAll(List<Contact> object) {
        SQLiteDatabase db;

        // get db
        db = dbHelper.getWritableDatabase();
        // A disk write failure is caught here and swallowed, so the caller gets back the list as
        // if it had been stored; other SQLite exceptions still propagate.
        try {

            // begin transaction
            db.beginTransaction();
            // The inner finally ends the transaction even when an insert throws; if
            // setTransactionSuccessful was not reached, endTransaction rolls back every insert of
            // the batch.
            try {

                for (Contact contact : object) {
                    // Each contact supplies its own _id, so the stored key is the one already on
                    // the object.
                    db.insert(CONTACT_TABLE_NAME, null, contactToContentValues(contact));
                }

                // commit transaction
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // Error writing to disk
        }

        return object;
    }


    /**
     * Removes the row matching both contact id and account id; returns false when no row matched,
     * for example a contact with the right id but another account id, or when a disk write error
     * is caught.
     */
    @Override
    public synchronized boolean delete(Contact object) {
        boolean result = true;
        SQLiteDatabase db;
        int nbDeleted;

        // get db
        db = dbHelper.getWritableDatabase();
        try {

            String whereClause = SELECT_CONTACT_CLAUSE;
            // Argument order must follow SELECT_CONTACT_CLAUSE: the _id value first, then the
            // userId value.
            String[] whereArgs = new String[] {Integer.toString(object.getId()), Integer.toString(object.getAccountId())};

            // begin transaction
            db.beginTransaction();
            try {

                nbDeleted = db.delete(CONTACT_TABLE_NAME, whereClause, whereArgs);

                // commit transaction
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // nbDeleted is assigned only inside the inner try; if delete throws, control leaves
            // before this check, so the value is always set here.
            if (!(nbDeleted > 0)) {
                result = false;
            }
        } catch (SQLiteDiskIOException e) {
            // Error writing to disk
            result = false;
        }

        return result;
    }

    /**
     * Overwrites every column of the row matching contact id and account id with the object's
     * current values; the object is returned unchanged whether zero or one row was updated, and a
     * disk write error is ignored.
     */
    @Override
    public synchronized Contact update(Contact object) {
        SQLiteDatabase db;

        // get db
        db = dbHelper.getWritableDatabase();
        try {

            String whereClause = SELECT_CONTACT_CLAUSE;
            String[] whereArgs = new String[] {Integer.toString(object.getId()), Integer.toString(object.getAccountId())};

            // begin transaction
            db.beginTransaction();
            try {

                db.update(CONTACT_TABLE_NAME, contactToContentValues(object), whereClause, whereArgs);

                // commit transaction
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // Error writing to disk
        }

        return object;
    }

    /**
     * Uses the argument only as a key, by its id and account id; returns a new Contact built from
     * the first matching row, or null when none matches.
     */
    @Override
    public synchronized Contact get(Contact object) {

        Contact contact = null;
        Cursor cursor = null;
        SQLiteDatabase db;

        // get db
        try {
            // Unlike the write methods, this catches no SQLiteDiskIOException; the finally block
            // only closes the cursor.
            db = dbHelper.getReadableDatabase();

            final String whereClause = SELECT_CONTACT_CLAUSE;
            final String[] whereArgs = new String[] {Integer.toString(object.getId()), Integer.toString(object.getAccountId())};

            cursor = db.query(CONTACT_TABLE_NAME, null, whereClause, whereArgs, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                contact = cursorToContact(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contact;
    }

    /**
     * Returns every contact of the user with the given entry type, sorted by first name then last
     * name ignoring case, so "alice" comes before "Bob"; with no match the list is empty, not
     * null.
     */
    @Override
    public synchronized List<Contact> getContactsForUser(User user, Configuration.AddressbookEntryType addressbookEntryType) {
        Cursor cursor = null;
        List<Contact> contacts;
        SQLiteDatabase db;

        // get db
        try {
            db = dbHelper.getReadableDatabase();

            final String whereClause = SELECT_USER_CONTACTS_CLAUSE;
            // The user's getUserId is matched against the userId column, which insert fills from
            // each contact's getAccountId.
            final String[] whereArgs = new String[] {Integer.toString(user.getUserId()), addressbookEntryType.toString()};

            cursor = db.query(CONTACT_TABLE_NAME, null, whereClause, whereArgs, null, null, SELECT_CONTACT_ORDER_BY);

            contacts = new ArrayList<Contact>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    contacts.add(cursorToContact(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contacts;
    }

    /**
     * Deletes all of the user's contacts of one entry type in one transaction; false is returned
     * when nothing was deleted, which also happens when the user had no such contacts, not only on
     * a disk error.
     */
    @Override
    public synchronized boolean deleteContactsForUser(User user, Configuration.AddressbookEntryType addressbookEntryType) {
        SQLiteDatabase db;
        int nbDeleted;
        boolean result = true;

        // get db
        db = dbHelper.getWritableDatabase();
        try {

            final String whereClause = SELECT_USER_CONTACTS_CLAUSE;
            final String[] whereArgs = new String[] {Integer.toString(user.getUserId()), addressbookEntryType.toString()};

            // begin transaction
            db.beginTransaction();
            try {

                nbDeleted = db.delete(CONTACT_TABLE_NAME, whereClause, whereArgs);

                // commit transaction
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            if (!(nbDeleted > 0)) {
                result = false;
            }
        } catch (SQLiteDiskIOException e) {
            // Error writing to disk
            result = false;
        }

        return result;
    }

    /**
     * Prints every row to standard output under the given tag; it reads the database passed in
     * rather than one from dbHelper, and it is not synchronized.
     */
    public void dump(SQLiteDatabase db, String tag) {
        System.out.println("DUMP CONTACT TABLE - " + tag);

        final Cursor cursor = db.query(CONTACT_TABLE_NAME, null, null, null, null, null, null);
        try {

            // An empty table returns here; the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return;
            }

            do {
                System.out.println(cursorToContact(cursor));
            } while (cursor.moveToNext());

        } finally {
            cursor.close();
        }

    }

    /**
     * Builds the column values for insert and update; it includes _id, so an update also writes
     * the id column, with the same value the row was matched by.
     */
    private ContentValues contactToContentValues(Contact contact) {
        ContentValues contactValue;
        contactValue = new ContentValues(22);

        contactValue.put(CONTACT_ID, contact.getId());
        contactValue.put(CONTACT_USER_ID, contact.getAccountId());
        // getAddressbookEntryType must not be null here, because toString is called on it.
        contactValue.put(CONTACT_ENTRY_TYPE, contact.getAddressbookEntryType().toString());
        contactValue.put(CONTACT_FIRSTNAME, contact.getFirstname());
        contactValue.put(CONTACT_LASTNAME, contact.getLastname());
        contactValue.put(CONTACT_EMAIL, contact.getEmail());
        contactValue.put(CONTACT_PHONE, contact.getPhoneNumber());
        contactValue.put(CONTACT_COMPANY, contact.getCompagny());
        contactValue.put(CONTACT_DEPARTMENT, contact.getDepartment());
        contactValue.put(CONTACT_ROLE, contact.getRole());
        contactValue.put(CONTACT_ADDRESS, contact.getAddress());
        contactValue.put(CONTACT_CITY, contact.getCity());
        contactValue.put(CONTACT_COUNTRY, contact.getCountry());
        contactValue.put(CONTACT_ZIPCODE, contact.getZipcode());
        contactValue.put(CONTACT_LOGIN, contact.getLogin());
        contactValue.put(CONTACT_PASSWORD, contact.getPassword());
        contactValue.put(CONTACT_STATUS, contact.getStatus());
        contactValue.put(CONTACT_TYPE, contact.getType());
        // Permission booleans go into NUMERIC columns, where true is kept as 1 and false as 0, the
        // values cursorToContact tests for.
        contactValue.put(CONTACT_PERM_READ, contact.hasReadPermission());
        contactValue.put(CONTACT_PERM_WRITE, contact.hasWritePermission());
        contactValue.put(CONTACT_PERM_MODIFY, contact.hasModifyPermission());
        contactValue.put(CONTACT_PERM_DELETE, contact.hasDeletePermission());
        contactValue.put(CONTACT_PERM_SHARE, contact.hasSharePermission());

        return contactValue;
    }

    /**
     * Reads the row at the cursor's current position by column name, so it works for any query
     * that selects all columns, whatever their order.
     */
    private Contact cursorToContact(Cursor cursor) {
        Contact contact = new Contact();

        contact.setId(cursor.getInt(cursor.getColumnIndex(CONTACT_ID)));
        contact.setAccountId(cursor.getInt(cursor.getColumnIndex(CONTACT_USER_ID)));
        // valueOf throws IllegalArgumentException if the stored text is not an exact constant
        // name.
        contact.setAddressbookEntryType(Configuration.AddressbookEntryType.valueOf(cursor.getString(cursor.getColumnIndex(CONTACT_ENTRY_TYPE))));
        contact.setFirstname(cursor.getString(cursor.getColumnIndex(CONTACT_FIRSTNAME)));
        contact.setLastname(cursor.getString(cursor.getColumnIndex(CONTACT_LASTNAME)));
        contact.setEmail(cursor.getString(cursor.getColumnIndex(CONTACT_EMAIL)));
        contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex(CONTACT_PHONE)));
        contact.setCompany(cursor.getString(cursor.getColumnIndex(CONTACT_COMPANY)));
        contact.setDepartment(cursor.getString(cursor.getColumnIndex(CONTACT_DEPARTMENT)));
        contact.setRole(cursor.getString(cursor.getColumnIndex(CONTACT_ROLE)));
        contact.setAddress(cursor.getString(cursor.getColumnIndex(CONTACT_ADDRESS)));
        contact.setCity(cursor.getString(cursor.getColumnIndex(CONTACT_CITY)));
        contact.setCountry(cursor.getString(cursor.getColumnIndex(CONTACT_COUNTRY)));
        contact.setZipcode(cursor.getString(cursor.getColumnIndex(CONTACT_ZIPCODE)));
        contact.setLogin(cursor.getString(cursor.getColumnIndex(CONTACT_LOGIN)));
        contact.setPassword(cursor.getString(cursor.getColumnIndex(CONTACT_PASSWORD)));
        contact.setStatus(cursor.getInt(cursor.getColumnIndex(CONTACT_STATUS)));
        contact.setType(cursor.getString(cursor.getColumnIndex(CONTACT_TYPE)));
        // A stored 1 gives true; any other number gives false.
        contact.setReadPermission((cursor.getInt(cursor.getColumnIndex(CONTACT_PERM_READ)) == 1));
        contact.setWritePermission((cursor.getInt(cursor.getColumnIndex(CONTACT_PERM_WRITE)) == 1));
        contact.setModifyPermission((cursor.getInt(cursor.getColumnIndex(CONTACT_PERM_MODIFY)) == 1));
        contact.setDeletePermission((cursor.getInt(cursor.getColumnIndex(CONTACT_PERM_DELETE)) == 1));
        contact.setSharePermission((cursor.getInt(cursor.getColumnIndex(CONTACT_PERM_SHARE)) == 1));

        return contact;
    }

    /** CLAUSE */

    private static final String SELECT_CONTACT_CLAUSE = CONTACT_ID + "=? AND " + CONTACT_USER_ID + "=?";
    /**
     * Selects all of a user's contacts of one entry type; both clauses bind their values as ?
     * arguments, so the values are passed as data and not placed into the SQL text.
     */
    private static final String SELECT_USER_CONTACTS_CLAUSE = CONTACT_USER_ID + "=? AND " + CONTACT_ENTRY_TYPE + "=?";
    /**
     * NOCASE folds only ASCII letters, so accented letters still compare by their raw codes.
     */
    private static final String SELECT_CONTACT_ORDER_BY = CONTACT_FIRSTNAME + " COLLATE NOCASE, " + CONTACT_LASTNAME + " COLLATE NOCASE";

    /**
     * Expects a database without a contact table; CREATE TABLE without IF NOT EXISTS throws if the
     * table already exists.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CONTACT_TABLE_CREATE);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL(DROP_CONTACT_TABLE);
    }

}
