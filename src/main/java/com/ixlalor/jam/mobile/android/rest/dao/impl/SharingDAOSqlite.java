/*
 * Stores sharings in SQLite across three tables: one row per sharing, plus contact rows and item
 * rows that point back to it through a sharingId column. The list insert writes a batch of
 * sharings with their contacts and items inside one transaction, and the single insert goes
 * through it. Reads page through sharings newest id first and fill in only the sharing row's own
 * columns. A caller then runs fillContactsInSharing and fillItemsInSharing to load the child rows
 * into that same object. Each sharing's per-contact download counts go through its
 * downloads-by-contact map, which is written to and rebuilt from the nbDL column.
 */
package com.ixlalor.jam.mobile.android.rest.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.dao.DbHelper;
import com.ixlalor.jam.mobile.android.rest.dao.SharingDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SharingDAOSqlite implements SharingDAO {

    public static final String SHARING_TABLE_NAME = "sharing";

    public static final String SHARING_ID = "sharingId";

    public static final String SHARING_NAME = "name";

    public static final String SHARING_ENABLED = "enabled";

    public static final String SHARING_CREATION_DATE = "creationDate";

    public static final String SHARING_START_DATE = "startDate";

    public static final String SHARING_END_DATE = "endDate";

    public static final String SHARING_TYPE = "type";

    /**
     * sharingId is an INTEGER PRIMARY KEY, so the id the caller sets on the Sharing is stored as
     * the row key. The creation date is kept as a number (epoch milliseconds), while the start and
     * end dates are kept as text.
     */
    public static final String SHARING_TABLE_CREATE = "CREATE TABLE " + SHARING_TABLE_NAME + " (" + SHARING_ID
            + " INTEGER PRIMARY KEY, " + SHARING_NAME + " TEXT, " + SHARING_ENABLED + " NUMERIC, "
            + SHARING_CREATION_DATE + " NUMERIC, " + SHARING_START_DATE + " TEXT, " + SHARING_END_DATE + " TEXT, "
            + SHARING_TYPE + " TEXT " + "" + ");";

    public static final String DROP_SHARING_TABLE = " DROP TABLE IF EXISTS " + SHARING_TABLE_NAME;

    public static final String SHARINGS_ORDER_BY = SHARING_ID + " DESC";

    /**
     * LIMIT binds first and OFFSET second, so getSharing passes size before offset. For example,
     * offset 20 and size 10 returns the 21st to 30th sharings counted from the highest id.
     */
    public static final String GET_SHARINGS = "SELECT * FROM " + SHARING_TABLE_NAME + " ORDER BY " + SHARINGS_ORDER_BY
            + " LIMIT ? OFFSET ? ";

    public static final String ITEM_SHARED_TABLE_NAME = "item_shared";

    public static final String ITEM_UNIQUE_ID = "_id";

    public static final String ITEM_SHARING_ID = "sharingId";

    public static final String ITEM_NAME = "name";

    public static final String ITEM_IS_FOLDER = "isFolder";

    public static final String ITEM_CONTENT_TYPE = "contentType";

    /**
     * Child rows get their own autoincrement _id, and sharingId links them to the parent by value
     * only, with no foreign key. Clearing sharings therefore needs explicit deletes on the child
     * tables, as deleteAll does.
     */
    public static final String ITEM_SHARED_TABLE_CREATE = "CREATE TABLE " + ITEM_SHARED_TABLE_NAME + " ("
            + ITEM_UNIQUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ITEM_SHARING_ID + " NUMERIC, " + ITEM_NAME
            + " TEXT, " + ITEM_IS_FOLDER + " NUMERIC, " + ITEM_CONTENT_TYPE + " TEXT " + "" + ");";

    public static final String DROP_ITEM_SHARED_TABLE = " DROP TABLE IF EXISTS " + ITEM_SHARED_TABLE_NAME;

    public static final String GET_ITEMS_FOR_SHARING = ITEM_SHARING_ID + "=?";

    public static final String CONTACT_SHARED_TABLE_NAME = "sharing_contact";

    public static final String CONTACT_SHARED_UNIQUE_ID = "_id";

    public static final String CONTACT_SHARED_SHARING_ID = "sharingId";

    public static final String CONTACT_SHARED_CONTACT_ID = "contactId";

    public static final String CONTACT_SHARED_FIRSTNAME = "firstname";

    public static final String CONTACT_SHARED_LASTNAME = "lastname";

    public static final String CONTACT_SHARED_EMAIL = "email";

    public static final String CONTACT_SHARED_NB_DL = "nbDL";

    /**
     * nbDL holds one contact's download count for this sharing, taken from and restored to the
     * sharing's downloads-by-contact map.
     */
    public static final String SHARING_CONTACT_TABLE_CREATE = "CREATE TABLE " + CONTACT_SHARED_TABLE_NAME + " ("
            + CONTACT_SHARED_UNIQUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CONTACT_SHARED_SHARING_ID
            + " NUMERIC, " + CONTACT_SHARED_CONTACT_ID + " NUMERIC, " + CONTACT_SHARED_FIRSTNAME + " TEXT, "
            + CONTACT_SHARED_LASTNAME + " TEXT, " + CONTACT_SHARED_EMAIL + " TEXT, " + CONTACT_SHARED_NB_DL
            + " NUMERIC " + "" + ");";

    public static final String DROP_SHARING_CONTACT_TABLE = " DROP TABLE IF EXISTS " + CONTACT_SHARED_TABLE_NAME;

    public static final String GET_CONTACTS_FOR_SHARING = CONTACT_SHARED_SHARING_ID + "=?";

    private final DbHelper dbHelper;

    public SharingDAOSqlite(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public synchronized Sharing insert(Sharing object) {
        // Goes through the list insert, so the sharing and its contact and item rows share one
        // transaction, rolled back and reported the same way.
        insert(Collections.singletonList(object));
        return object;
    }

    @Override
    public synchronized List<Sharing> insert(List<Sharing> objects) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (Sharing object : objects) {
                // insertOrThrow throws on a duplicate sharingId, and that exception, like a disk
                // I/O error, rolls back the batch and reaches the caller.
                database.insertOrThrow(SHARING_TABLE_NAME, null, sharingToContentValues(object));
                for (final Contact contact : object.getContacts()) {
                    // Unlike the sharing row, contact and item rows use insert, which reports
                    // failure by returning -1 rather than throwing. A failed child row therefore
                    // does not roll back the batch.
                    database.insert(CONTACT_SHARED_TABLE_NAME, null, contactToContentValues(contact, object));
                }
                for (final Item item : object.getItems()) {
                    database.insert(ITEM_SHARED_TABLE_NAME, null, itemSharedToContentValues(item, object));
                }
            }
            // Nothing is committed unless every sharing in the list got this far; otherwise
            // endTransaction rolls the whole batch back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Returns the same list it was given; no generated keys are copied back, since the sharing
        // ids come from the objects themselves.
        return objects;
    }

    @Override
    public synchronized boolean delete(Sharing object) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public synchronized boolean deleteAll() {

        // Empties all three tables together. False is returned when a disk I/O error rolled the
        // deletes back.
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            try {
                // All three deletes run in one transaction, so a failure part way leaves every
                // table as it was.
                database.delete(CONTACT_SHARED_TABLE_NAME, null, null);
                database.delete(ITEM_SHARED_TABLE_NAME, null, null);
                database.delete(SHARING_TABLE_NAME, null, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (final SQLiteDiskIOException e) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized Sharing update(Sharing object) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public synchronized Sharing get(Sharing object) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public synchronized List<Sharing> getSharing(int offset, int size) {
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The paging values are passed as string bind arguments, and SQLite compares them as
        // numbers in LIMIT and OFFSET.
        final Cursor c = database.rawQuery(GET_SHARINGS,
                new String[] { Integer.toString(size), Integer.toString(offset) });
        final List<Sharing> result = new ArrayList<Sharing>(c.getCount());
        try {
            if (c.moveToFirst()) {
                do {
                    result.add(cursorToSharing(c));
                } while (c.moveToNext());

            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public synchronized void fillContactsInSharing(Sharing sharing) {
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor c = database.query(CONTACT_SHARED_TABLE_NAME, null, GET_CONTACTS_FOR_SHARING,
                new String[] { Integer.toString(sharing.getId()) }, null, null, null);
        final List<Contact> result = new ArrayList<Contact>(c.getCount());
        // The map is replaced with an empty one before reading, because cursorToContact writes
        // each row's count into it. Counts from an earlier fill are dropped, not merged.
        sharing.setDownloadsByContactMap(new HashMap<Integer, Integer>());
        try {
            if (c.moveToFirst()) {
                do {
                    result.add(cursorToContact(c, sharing));
                } while (c.moveToNext());

            }
        } finally {
            c.close();
        }
        // Replaces any contacts already on the sharing; if no rows match, the sharing ends up with
        // an empty list, not null.
        sharing.setContacts(result);
    }

    @Override
    public synchronized void fillItemsInSharing(Sharing sharing) {
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor c = database.query(ITEM_SHARED_TABLE_NAME, null, GET_ITEMS_FOR_SHARING,
                new String[] { Integer.toString(sharing.getId()) }, null, null, null);
        final List<Item> result = new ArrayList<Item>(c.getCount());
        try {
            if (c.moveToFirst()) {
                do {
                    result.add(cursorToItem(c));
                } while (c.moveToNext());

            }
        } finally {
            c.close();
        }
        // Same replace-not-merge rule as for contacts: zero matching rows leaves an empty item
        // list.
        sharing.setItems(result);
    }

    public static void createTable(SQLiteDatabase db) {
        // Plain CREATE TABLE statements fail if a table already exists, so this is meant for a
        // fresh database or after dropTable.
        db.execSQL(SharingDAOSqlite.SHARING_TABLE_CREATE);
        db.execSQL(SharingDAOSqlite.ITEM_SHARED_TABLE_CREATE);
        db.execSQL(SharingDAOSqlite.SHARING_CONTACT_TABLE_CREATE);
    }

    public static void dropTable(SQLiteDatabase db) {
        // Drops the child tables before the parent. IF EXISTS means a missing table raises no
        // error.
        db.execSQL(SharingDAOSqlite.DROP_SHARING_CONTACT_TABLE);
        db.execSQL(SharingDAOSqlite.DROP_ITEM_SHARED_TABLE);
        db.execSQL(SharingDAOSqlite.DROP_SHARING_TABLE);
    }

    private ContentValues sharingToContentValues(Sharing sharing) {
        final ContentValues result = new ContentValues(7);
        result.put(SHARING_ID, sharing.getId());
        // The boolean is bound as 1 or 0, which is what cursorToSharing checks with == 1.
        result.put(SHARING_ENABLED, sharing.isEnabled());
        result.put(SHARING_NAME, sharing.getName());
        // The type is stored by its toString text and read back with valueOf, so the two must
        // agree. Type and creation date must be non-null here or this throws.
        result.put(SHARING_TYPE, sharing.getType().toString());
        result.put(SHARING_CREATION_DATE, sharing.getCreationDate().getTime());
        // Start and end dates are written in their string form and read back through the String
        // setters.
        result.put(SHARING_START_DATE, sharing.getStartDateStr());
        result.put(SHARING_END_DATE, sharing.getEndDateStr());
        return result;
    }

    private ContentValues itemSharedToContentValues(Item item, Sharing sharing) {
        final ContentValues result = new ContentValues(4);
        // Only the sharing id, name, folder flag and content type of an item are kept.
        result.put(ITEM_SHARING_ID, sharing.getId());
        result.put(ITEM_NAME, item.getName());
        result.put(ITEM_IS_FOLDER, item.isFolder());
        result.put(ITEM_CONTENT_TYPE, item.getContentType());
        return result;
    }

    private ContentValues contactToContentValues(Contact contact, Sharing sharing) {
        final ContentValues result = new ContentValues(6);
        result.put(CONTACT_SHARED_SHARING_ID, sharing.getId());
        result.put(CONTACT_SHARED_CONTACT_ID, contact.getId());
        result.put(CONTACT_SHARED_FIRSTNAME, contact.getFirstname());
        result.put(CONTACT_SHARED_LASTNAME, contact.getLastname());
        result.put(CONTACT_SHARED_EMAIL, contact.getEmail());
        // The count comes from the sharing's map under this contact's id, so that map must be set
        // before insert. A contact with no entry gets NULL in nbDL.
        result.put(CONTACT_SHARED_NB_DL, sharing.getDownloadsByContactMap().get(contact.getId()));
        return result;
    }

    private Sharing cursorToSharing(Cursor c) {
        final Sharing result = new LazySharingImpl();
        // Columns are looked up by name, so the order of columns in SHARING_TABLE_CREATE does not
        // matter here.
        result.setId(c.getInt(c.getColumnIndex(SHARING_ID)));
        result.setName(c.getString(c.getColumnIndex(SHARING_NAME)));
        result.setEnabled(c.getInt(c.getColumnIndex(SHARING_ENABLED)) == 1);
        result.setCreationDate(new Date(c.getLong(c.getColumnIndex(SHARING_CREATION_DATE))));
        result.setStartDate(c.getString(c.getColumnIndex(SHARING_START_DATE)));
        result.setEndDate(c.getString(c.getColumnIndex(SHARING_END_DATE)));
        // An unrecognised type string makes valueOf throw IllegalArgumentException, which ends the
        // getSharing loop.
        result.setType(Sharing.SharingType.valueOf(c.getString(c.getColumnIndex(SHARING_TYPE))));
        return result;
    }

    private Contact cursorToContact(Cursor c, Sharing sharing) {
        final Contact result = new Contact();
        result.setId(c.getInt(c.getColumnIndex(CONTACT_SHARED_CONTACT_ID)));
        result.setFirstname(c.getString(c.getColumnIndex(CONTACT_SHARED_FIRSTNAME)));
        result.setLastname(c.getString(c.getColumnIndex(CONTACT_SHARED_LASTNAME)));
        result.setEmail(c.getString(c.getColumnIndex(CONTACT_SHARED_EMAIL)));
        // The count lands in the map under the contact id. If the same contact appears twice for
        // one sharing, the later row's count wins.
        sharing.getDownloadsByContactMap().put(result.getId(), c.getInt(c.getColumnIndex(CONTACT_SHARED_NB_DL)));
        return result;
    }

    private Item cursorToItem(Cursor c) {
        final Item result = new Item();
        result.setName(c.getString(c.getColumnIndex(ITEM_NAME)));
        result.setFolder(c.getInt(c.getColumnIndex(ITEM_IS_FOLDER)) == 1);
        result.setContentType(c.getString(c.getColumnIndex(ITEM_CONTENT_TYPE)));
        return result;
    }


}
