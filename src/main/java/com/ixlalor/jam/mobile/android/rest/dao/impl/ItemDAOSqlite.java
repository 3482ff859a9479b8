/*
 * Stores and queries a tree of file and folder items in one local SQLite table, mapping each Item
 * bean to a row and back. Rows are keyed by an autoincrement unique id and point to their folder
 * through the parent id and grandparent id columns, so a folder's children are the rows whose
 * parent and grandparent ids equal the folder's own item and parent ids, for the same user. Every
 * read goes through one positional mapper and every full write through one ContentValues builder.
 * Multi-row writes run inside a transaction that a disk I/O error rolls back. The data methods
 * synchronize on the DAO instance, so calls from several threads are serialised.
 */
package com.ixlalor.jam.mobile.android.rest.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DbHelper;
import com.ixlalor.jam.mobile.android.rest.dao.ItemDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements ItemDAO over the databases handed out by DbHelper; it keeps no cached rows, so every
 * call reads or writes the table directly.
 */
public class ItemDAOSqlite implements ItemDAO {
    public static final String ITEM_TABLE_NAME = "item";

    /**
     * Autoincrement primary key, carried by Item as its unique id; single-row updates, deletes and
     * refresh all match on it.
     */
    public static final String ITEM_UNIQUE_ID = "_id";

    /**
     * The item's own id, which is not unique by itself: the table's unique key combines it with
     * parent id, grandparent id and user id.
     */
    public static final String ITEM_ID = "itemId";

    /**
     * Holds the item id of the folder that contains this row.
     */
    public static final String ITEM_PARENT_ID = "parentId";

    /**
     * Holds the containing folder's own parent id; together with the parent id it picks out
     * exactly one folder's children.
     */
    public static final String ITEM_PARENT_PARENT_ID = "parentParentId";

    public static final String ITEM_USER_ID = "userId";

    public static final String ITEM_NAME = "name";

    public static final String ITEM_IS_FOLDER = "isFolder";

    public static final String ITEM_SIZE = "size";

    public static final String ITEM_CHILDS_COUNT = "childsCount";

    public static final String ITEM_PATH = "path";

    public static final String ITEM_CREATION_DATE = "creationDate";

    public static final String ITEM_LAST_MODIFICATIN_DATE = "lastModifDate";

    public static final String ITEM_CONTENT_TYPE = "contentType";

    public static final String ITEM_CAN_DELETE = "canDelete";

    public static final String ITEM_IS_LOCKED = "isLocked";

    public static final String ITEM_SYNC_ENABLED = "syncEnabled";

    /**
     * Written from the status's toString and read back with valueOf; an empty string stands for no
     * status.
     */
    public static final String ITEM_SYNC_STATUS = "syncStatus";

    /**
     * Epoch milliseconds, with -1 written when there is no sync date; only positive values are
     * read back as a date.
     */
    public static final String ITEM_LAST_SYNC_DATE = "lastSyncDate";

    public static final String ITEM_LAST_TIME_LOADED = "lastTimeLoaded";

    public static final String ITEM_INDEX_IN_FOLDER = "indexInFolder";

    public static final String ITEM_PERM_READ = "permRead";

    public static final String ITEM_PERM_WRITE = "permWrite";

    public static final String ITEM_PERM_MODIFY = "permModify";

    public static final String ITEM_PERM_DELETE = "permDelete";

    public static final String ITEM_PERM_SHARE = "permShare";

    /**
     * Column list shared by both CREATE statements. Its order is the order cursorToitem reads by
     * index for SELECT * queries, so a column added or moved here must be matched there. The
     * UNIQUE clause on item id, parent id, grandparent id and user id is the key that
     * insertOrUpdate's REPLACE conflict mode resolves against.
     */
    public static final String ITEM_TABLE_CREATE_COLUMMS = ITEM_UNIQUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ITEM_ID + " INTEGER, " + ITEM_PARENT_ID + " INTEGER, " + ITEM_PARENT_PARENT_ID + " INTEGER, "
            + ITEM_USER_ID + " INTEGER, " + ITEM_NAME + " TEXT," + ITEM_IS_FOLDER + " NUMERIC, " + ITEM_SIZE
            + " BIGINT, " + ITEM_CHILDS_COUNT + " INTEGER, " + ITEM_PATH + " TEXT, " + ITEM_CREATION_DATE
            + " NUMERIC, " + ITEM_LAST_MODIFICATIN_DATE + " NUMERIC, " + ITEM_CONTENT_TYPE + " TEXT,"
            + ITEM_CAN_DELETE + " NUMERIC, " + ITEM_SYNC_ENABLED + " NUMERIC, " + ITEM_SYNC_STATUS + " TEXT, "
            + ITEM_LAST_SYNC_DATE + " NUMERIC, " + ITEM_LAST_TIME_LOADED + " NUMERIC, " + ITEM_INDEX_IN_FOLDER
            + " INTEGER, " + ITEM_IS_LOCKED + " NUMERIC, " + ITEM_PERM_READ + " NUMERIC," + ITEM_PERM_WRITE
            + " NUMERIC," + ITEM_PERM_MODIFY + " NUMERIC," + ITEM_PERM_DELETE + " NUMERIC," + ITEM_PERM_SHARE
            + " NUMERIC," + "UNIQUE (" + ITEM_ID + "," + ITEM_PARENT_ID + "," + ITEM_PARENT_PARENT_ID + ","
            + ITEM_USER_ID + ") ";

    /**
     * Plain table definition, the one createTable runs.
     */
    public static final String ITEM_TABLE_CREATE = "CREATE TABLE " + ITEM_TABLE_NAME + " (" + ITEM_TABLE_CREATE_COLUMMS
            + ")";

    /**
     * Variant that also ties each row's parent id and user id to the item id and user id of
     * another row, with cascading deletes when SQLite foreign keys are enabled.
     */
    public static final String ITEM_TABLE_CREATE_WITH_FOREIGN_KEY = "CREATE TABLE " + ITEM_TABLE_NAME + " ("
            + ITEM_TABLE_CREATE_COLUMMS + ", FOREIGN KEY(" + ITEM_PARENT_ID + ", " + ITEM_USER_ID + ") REFERENCES "
            + ITEM_TABLE_NAME + '(' + ITEM_ID + ',' + ITEM_USER_ID + ") ON DELETE CASCADE)";

    public static final String DROP_ITEM_TABLE = " DROP TABLE IF EXISTS " + ITEM_TABLE_NAME;

    /**
     * Listing order: folders (isFolder 1) before files (0), then by name ignoring case.
     */
    private static final String ITEMS_ORDER_BY = ITEM_IS_FOLDER + " DESC, " + ITEM_NAME + " COLLATE NOCASE";

    /**
     * Selects a folder's children; the three bound values are the folder's item id, its parent id
     * and the user id, in that order.
     */
    private static final String ITEMS_WITH_PARENT_SELECTION = ITEM_PARENT_ID + "=? AND " + ITEM_PARENT_PARENT_ID
            + "=? AND " + ITEM_USER_ID + "=?";

     /**
      * Counts a folder's child folders, bound the same way as ITEMS_WITH_PARENT_SELECTION;
      * numberOfFoldersInFolder reads the single result through DatabaseUtils.longForQuery.
      */
     private static final String COUNT_FOLDER_CHILDREN = " SELECT count(*) FROM " + ITEM_TABLE_NAME + " WHERE " + ITEM_PARENT_ID
            + "=? AND " + ITEM_PARENT_PARENT_ID
            + "=? AND " + ITEM_USER_ID + "=? AND " + ITEM_IS_FOLDER + "=1";

    private static final String ITEMS_WITH_PARENT_SELECTION_EXCLUDE_FOLDERS = ITEMS_WITH_PARENT_SELECTION + " AND "
            + ITEM_IS_FOLDER + "=0";

    /**
     * Adds a LIKE on content type as a fourth bound value.
     */
    private static final String ITEMS_WITH_PARENT_CONTENT_TYPE_SELECTION = ITEMS_WITH_PARENT_SELECTION + " AND "
            + ITEM_CONTENT_TYPE + " LIKE ?";

    private static final String FOLDERS_WITH_PARENT_SELECTION = ITEMS_WITH_PARENT_SELECTION + " AND " + ITEM_IS_FOLDER
            + "=1";

    /**
     * Child folders that have sync enabled.
     */
    private static final String SYNCED_FOLDER_WITH_PARENT = FOLDERS_WITH_PARENT_SELECTION + " AND "
            + ITEM_SYNC_ENABLED + "=1";

    /**
     * Every sync-enabled folder, with no user filter.
     */
    private static final String FOLDERS_WITH_SYNC_ENABLED_SELECTION = ITEM_SYNC_ENABLED + "=1 AND " + ITEM_IS_FOLDER
            + "=1";

    /**
     * Folders of any user whose stored status text equals the bound value.
     */
    private static final String FOLDERS_WITH_SYNC_STATUS = ITEM_SYNC_STATUS + "=? AND " + ITEM_IS_FOLDER + "=1";

    /**
     * Matches by item id, parent id and user id but not grandparent id, so more than one row can
     * match; get keeps only the first.
     */
    private static final String GET_ITEM_SELECTION = ITEM_ID + "=? AND " + ITEM_PARENT_ID + "=? AND " + ITEM_USER_ID
            + "=?";

    private static final String DELETE_ITEMS_FROM_USER = ITEM_USER_ID + "=?";

    /**
     * Source of readable and writable handles; each method asks for one per call and closes only
     * its cursors.
     */
    private final DbHelper dbHelper;

    public ItemDAOSqlite(final DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // ----- Read methods ----

    @Override
    public synchronized List<Item> getItemsWithParent(final Item parent, final boolean includeFolders) {
        // Lists the children of parent, folders first and then by name; with includeFolders false
        // only files are returned. Example: for a folder with item id 7 and parent id 3, the rows
        // with parent id 7, grandparent id 3 and the same user come back.
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        final String selection;
        if (includeFolders) {
            selection = ITEMS_WITH_PARENT_SELECTION;
        } else {
            selection = ITEMS_WITH_PARENT_SELECTION_EXCLUDE_FOLDERS;
        }
        Cursor c = null;
        try {
            c = db.query(ITEM_TABLE_NAME, null, selection, new String[] { Long.toString(parent.getItemId()),
                    Long.toString(parent.getParentId()), Integer.toString(parent.getUserId()) }, null, null,
                    ITEMS_ORDER_BY);
            // getCount runs the query; an empty result returns this empty list rather than null.
            final List<Item> items = new ArrayList<Item>(c.getCount());
            if (!c.moveToFirst()) {
                return items;
            }
            do {
                items.add(cursorToitem(c));
            } while (c.moveToNext());
            return items;
        } finally {
            // Closes the cursor on every path, including the early return.
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Lighter variant of getItemsWithParent that loads only the ids, the folder flag and the sync
     * fields; every other Item field keeps whatever a new Item holds.
     */
    @Override
    public synchronized List<Item> getItemsWithParentSyncOptimized(final Item parent, final boolean includeFolders) {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        final String selection;
        if (includeFolders) {
            selection = ITEMS_WITH_PARENT_SELECTION;
        } else {
            selection = ITEMS_WITH_PARENT_SELECTION_EXCLUDE_FOLDERS;
        }
        Cursor c = null;
        try {
        	// This projection's order differs from the table order, so the values below are
        	// fetched by column name rather than by position as cursorToitem does.
        	final String[] columms = new String[]{ITEM_UNIQUE_ID,ITEM_IS_FOLDER,ITEM_SYNC_ENABLED, ITEM_SYNC_STATUS, ITEM_LAST_SYNC_DATE,ITEM_ID,ITEM_PARENT_ID,ITEM_USER_ID};
            c = db.query(ITEM_TABLE_NAME, columms, selection, new String[] { Long.toString(parent.getItemId()),
                    Long.toString(parent.getParentId()), Integer.toString(parent.getUserId()) }, null, null,
                    ITEMS_ORDER_BY);
            final List<Item> items = new ArrayList<Item>(c.getCount());
            if (!c.moveToFirst()) {
                return items;
            }
            do {
            	Item item = new Item();
            	item.setItemId(c.getLong(c.getColumnIndex(ITEM_ID)));
            	item.setParentId(c.getLong(c.getColumnIndex(ITEM_PARENT_ID)));
            	item.setUserId(c.getInt(c.getColumnIndex(ITEM_USER_ID)));
            	item.setUniqueId(c.getLong(c.getColumnIndex(ITEM_UNIQUE_ID)));              
            	item.setFolder(c.getShort(c.getColumnIndex(ITEM_IS_FOLDER)) == 1);            	
            	item.setSyncEnabled(c.getShort(c.getColumnIndex(ITEM_SYNC_ENABLED)) == 1);
                
                // A stored -1 or 0 means no sync yet; the date is then left unset rather than
                // cleared.
                long lastSyncDate = c.getLong(c.getColumnIndex(ITEM_LAST_SYNC_DATE));
                if (lastSyncDate > 0){
                    item.setLastSyncDate(new Date(lastSyncDate));
                }                
                String syncStatusValue = c.getString(c.getColumnIndex(ITEM_SYNC_STATUS));
                if (!TextUtils.isEmpty(syncStatusValue)) {
                    // valueOf throws IllegalArgumentException for text that names no constant, so
                    // the column must only hold values written by this class.
                    item.setSyncStatus(Item.SynchronizationStatus.valueOf(syncStatusValue));
                } else {
                    item.setSyncStatus(null);
                }
                
                items.add(item);
            } while (c.moveToNext());
            return items;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Loads the rows whose primary keys are in itemsUniqueIds, in no set order because no ORDER BY
     * is given. The ids are written straight into the SQL as numbers, so [3, 8] becomes _id IN
     * (3,8).
     */
    @Override
    public synchronized List<Item> getItemsWithUniqueId(final List<Long> itemsUniqueIds) {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        final StringBuilder selectionBuilder = new StringBuilder(ITEM_UNIQUE_ID);
        selectionBuilder.append(" IN (");
        for (final Long uniqueId : itemsUniqueIds) {
            selectionBuilder.append(uniqueId).append(',');
        }
        // Removes the trailing comma left by the loop.
        selectionBuilder.setLength(selectionBuilder.length() - 1);
        selectionBuilder.append(')');
        Cursor c = null;
        try {
            c = db.query(ITEM_TABLE_NAME, null, selectionBuilder.toString(), null, null, null, null);
            final List<Item> items = new ArrayList<Item>(c.getCount());
            if (!c.moveToFirst()) {
                return items;
            }
            do {
                items.add(cursorToitem(c));
            } while (c.moveToNext());
            return items;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Example: a contentType of "image/" is bound as "image/%". SQLite's LIKE ignores case for
     * ASCII letters by default, and a % or _ inside contentType also acts as a wildcard.
     */
    @Override
    public synchronized List<Item> getItemsWithParent(final Item parent, final String contentType) {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // Content type is matched as a prefix
        final Cursor c = db.query(ITEM_TABLE_NAME, null, ITEMS_WITH_PARENT_CONTENT_TYPE_SELECTION,
                new String[] { Long.toString(parent.getItemId()), Long.toString(parent.getParentId()),
                        Integer.toString(parent.getUserId()), contentType + "%" }, null, null,
                ITEMS_ORDER_BY);
        final List<Item> items = new ArrayList<Item>(c.getCount());
        try {
            if (!c.moveToFirst()) {
                return items;
            }
            do {
                items.add(cursorToitem(c));
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Finds the user's sync-enabled items whose parent folder has sync disabled, that is, the
     * topmost synced entries of the tree.
     */
    @Override
    public synchronized List<Item> getRootSyncedFolders(final User user) {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        
        
        // The inner query picks parents (it1) with sync off that have at least one sync-enabled
        // child (it2); the outer query then returns the sync-enabled children (it3) of those
        // parents. Rows are joined on item id to parent id only, and the WHERE tests on the joined
        // tables make both LEFT JOINs act as inner joins. DISTINCT collapses the repeats that
        // appear when a parent has several enabled children.
        String syncedRoots = "SELECT DISTINCT it3.* "
        		+ "FROM ("
        		+ "SELECT it1.itemId FROM "+ ItemDAOSqlite.ITEM_TABLE_NAME +" as it1 "
        		+ "LEFT JOIN "+ ItemDAOSqlite.ITEM_TABLE_NAME +" as it2 "
        		+ "on it1.itemId=it2.parentId "
        		+ "WHERE it1."+ ITEM_SYNC_ENABLED +"=0 AND it2."+ ITEM_SYNC_ENABLED +"=1 "
        		+ "AND it2."+ ITEM_USER_ID +"=? AND it1."+ ITEM_USER_ID +"=? "
        		+ ") as it1 "
        		+ "LEFT JOIN "+ ItemDAOSqlite.ITEM_TABLE_NAME +" as it3 "
        		+ "on it3.parentId=it1.itemId "
        		+ "WHERE it3.syncEnabled=1 AND it3."+ ITEM_USER_ID +"=?;";
        
        
        
        // All three placeholders take the same user id, for it2, it1 and it3 in that order.
        String idStr = Long.toString(user.getUserId());
        final Cursor c = db.rawQuery(syncedRoots, new String[] { idStr , idStr, idStr});
        final List<Item> items = new ArrayList<Item>(c.getCount());
        try {
            if (!c.moveToFirst()) {
                return items;
            }
            do {
                // it3.* yields the table's columns in their declared order, so cursorToitem's
                // positional mapping still applies.
                items.add(cursorToitem(c));
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Child folders of parent that have sync enabled, in listing order.
     */
    @Override
    public synchronized List<Item> getSyncedFoldersInWithParent(final Item parent) {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(ITEM_TABLE_NAME, null, SYNCED_FOLDER_WITH_PARENT, new String[] {
                    Long.toString(parent.getItemId()), Long.toString(parent.getParentId()),
                    Integer.toString(parent.getUserId()) }, null, null, ITEMS_ORDER_BY);
            final List<Item> items = new ArrayList<Item>(c.getCount());
            if (!c.moveToFirst()) {
                return items;
            }
            do {
                items.add(cursorToitem(c));
            } while (c.moveToNext());
            return items;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Child folders of parent whatever their sync state, in listing order.
     */
    @Override
    public synchronized List<Item> getFoldersWithParent(final Item parent) {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        final Cursor c = db.query(ITEM_TABLE_NAME, null, FOLDERS_WITH_PARENT_SELECTION, new String[] {
                Long.toString(parent.getItemId()), Long.toString(parent.getParentId()),
                Integer.toString(parent.getUserId()) }, null, null, ITEMS_ORDER_BY);
        final List<Item> items = new ArrayList<Item>(c.getCount());
        try {
            if (!c.moveToFirst()) {
                return items;
            }
            do {
                items.add(cursorToitem(c));
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Every sync-enabled folder in the table, for all users, sorted by name.
     */
    @Override
    public synchronized List<Item> getFoldersWithSyncEnabled() {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        final Cursor c = db.query(ITEM_TABLE_NAME, null, FOLDERS_WITH_SYNC_ENABLED_SELECTION, null, null, null,
                ITEMS_ORDER_BY);
        final List<Item> items = new ArrayList<Item>(c.getCount());
        try {
            if (!c.moveToFirst()) {
                return items;
            }
            do {
                items.add(cursorToitem(c));
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Folders whose stored status text equals status.toString(), for any user.
     */
    @Override
    public synchronized List<Item> getFoldersWithSyncStatus(final Item.SynchronizationStatus status) {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        final Cursor c = db.query(ITEM_TABLE_NAME, null, FOLDERS_WITH_SYNC_STATUS,
                new String[] { status.toString() }, null, null, ITEMS_ORDER_BY);
        final List<Item> items = new ArrayList<Item>(c.getCount());
        try {
            if (!c.moveToFirst()) {
                return items;
            }
            do {
                items.add(cursorToitem(c));
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return items;
    }

    // ---Delete methods---

    @Override
    public synchronized boolean delete(final Item item) {
        // Removes the item and, through deleteChildren, its whole subtree in one transaction, so a
        // failure part way leaves the table unchanged. deleteChildren runs whatever the item's
        // folder flag.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        boolean result = false;
        try {
            db.beginTransaction();
            try {
                deleteChildren(item, db);
                // The item's own row is matched by unique id; the result is true only when that
                // row existed.
                result = db.delete(ITEM_TABLE_NAME, ITEM_UNIQUE_ID + "=" + item.getUniqueId(), null) > 0;
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // A disk I/O error rolls the transaction back and the method reports false.
            result = false;
        }
        return result;
    }

    @Override
    public synchronized boolean delete(final List<Item> items) {
        // Removes each listed item, and the subtree of each folder, in a single transaction. The
        // result is true once the transaction has ended without a disk I/O error, even when some
        // unique ids matched no row.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        boolean result = false;
        try {

            db.beginTransaction();
            try {
                for (final Item item : items) {
                    if (item.isFolder()) {
                        deleteChildren(item, db);
                    }
                    db.delete(ITEM_TABLE_NAME, ITEM_UNIQUE_ID + "=" + item.getUniqueId(), null);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            result = true;
        } catch (SQLiteDiskIOException e) {
            // disk errors leave the result at false
        }
        return result;
    }

    /**
     * Recursively deletes every descendant of item but not item itself. It first walks the child
     * folders, reading only their item id, parent id and user id, empties each of them, then
     * deletes item's direct children. Example: for folder 7 inside folder 3, child folder 12 is
     * emptied by removing rows with parent id 12 and grandparent id 7, then rows with parent id 7
     * and grandparent id 3 are removed. It runs inside the caller's transaction.
     */
    private synchronized void deleteChildren(final Item item, final SQLiteDatabase db) {
        final Cursor c = db.query(ITEM_TABLE_NAME, new String[] { ITEM_ID, ITEM_PARENT_ID, ITEM_USER_ID },
                FOLDERS_WITH_PARENT_SELECTION, new String[] { Long.toString(item.getItemId()),
                        Long.toString(item.getParentId()), Integer.toString(item.getUserId()) }, null, null, null);
        try {
            if (c.moveToFirst()) {
                do {
                    final Item childFolder = new Item();
                    // Positions follow the projection above: 0 is item id, 1 parent id, 2 user id.
                    childFolder.setItemId(c.getLong(0));
                    childFolder.setParentId(c.getLong(1));
                    childFolder.setUserId(c.getInt(2));
                    deleteChildren(childFolder, db);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        // Subfolders are emptied, now remove the direct children
        db.delete(ITEM_TABLE_NAME, ITEMS_WITH_PARENT_SELECTION, new String[] { Long.toString(item.getItemId()),
                Long.toString(item.getParentId()), Integer.toString(item.getUserId()) });
    }

    // ---Get, insert and update methods---

    @Override
    public synchronized Item get(final Item example) {
        // Looks up one row: by primary key when example has a positive unique id, otherwise by
        // item id, parent id and user id. Returns the first matching row, or null when none
        // matches.
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor c = null;
        if (example.getUniqueId() > 0) {
            c = db.query(ITEM_TABLE_NAME, null, ITEM_UNIQUE_ID + "=" + example.getUniqueId(), null, null, null, null);
        } else {
            c = db.query(ITEM_TABLE_NAME, null, GET_ITEM_SELECTION, new String[] {
                    Long.toString(example.getItemId()), Long.toString(example.getParentId()),
                    Integer.toString(example.getUserId()) }, null, null, null);
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return cursorToitem(c);
        } finally {
            c.close();
        }
    }

    @Override
    public synchronized Item getParentItem(final Item fromItem) {
        // Builds an example from fromItem's parent id, grandparent id and user id and resolves it
        // through get, so a missing parent row yields null.
        return get(new Item(fromItem.getParentId(), fromItem.getParentParentId(), 0, fromItem.getUserId()));
    }

    @Override
    public synchronized Item insert(final Item item) {
        // Delegates to the list insert, so the same transaction and error handling apply; the
        // returned object is the argument itself with its unique id set.
        final List<Item> item4Inserting = new ArrayList<Item>();
        item4Inserting.add(item);
        return insert(item4Inserting).get(0);
    }

    @Override
    public synchronized List<Item> insert(final List<Item> items) {
        // Inserts every item in one transaction and writes the new row id back into each item.
        // SQLiteDatabase.insert returns -1 when a row cannot be inserted, for example when it
        // breaks the unique key, and that -1 becomes the item's unique id.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            try {
                for (final Item item : items) {
                    long newItemId = db.insert(ITEM_TABLE_NAME, null, itemToContentValues(item));
                    item.setUniqueId(newItemId);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // disk errors are ignored; the transaction was rolled back, so no item has a stored row
            for (final Item item : items) {
                item.setUniqueId(-1);
            }
        }
        return items;
    }

    @Override
    public synchronized List<Item> insertOrUpdate(final List<Item> items) {
        // Inserts each item, or replaces the row that clashes with it on item id, parent id,
        // grandparent id and user id, in one transaction. Under SQLite's REPLACE conflict mode the
        // clashing row is deleted and a new one inserted, so the item receives a new unique id
        // rather than the old one.
        final CompatSQLiteDatabase db = this.dbHelper.getCompatWritableDatabase();

        try {
            db.beginTransaction();
            try {
                for (final Item item : items) {
                    final long uniqueId = db.insertWithOnConflict(ITEM_TABLE_NAME, null, itemToContentValues(item),
                            SQLiteDatabase.CONFLICT_REPLACE);
                    System.out.println("inserted " + uniqueId);
                    item.setUniqueId(uniqueId);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // disk errors are ignored
        }
        return items;
    }

    @Override
    public synchronized Item update(final Item item) {
        // Overwrites the row whose primary key is item's unique id with every mapped field,
        // outside any transaction; nothing changes when no row has that id. The return value is
        // always null. Columns that itemToContentValues leaves out for null values, such as
        // creation date or path, keep their stored values.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.update(ITEM_TABLE_NAME, itemToContentValues(item), ITEM_UNIQUE_ID + "=" + item.getUniqueId(), null);
        return null;
    }
    
    @Override
    public synchronized void update(List<Item> itemsUpdateToSave) {
    	// Applies the same per-item overwrite as update(Item) to all items in one transaction,
    	// which a disk I/O error rolls back.
    	final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    	
    	try {
    		db.beginTransaction();
            try {            
            	for(Item item : itemsUpdateToSave){
            		db.update(ITEM_TABLE_NAME, itemToContentValues(item), ITEM_UNIQUE_ID + "=" + item.getUniqueId(), null);
            	}     
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            
        } catch (SQLiteDiskIOException e) {
            // disk errors are ignored
        }
    }
    
    @Override
    public synchronized void updateSyncStatusInfos(final Item item) {
        // Writes only the sync flag, last sync date and status of item's row, with the same
        // encodings as itemToContentValues: -1 for no date and an empty string for no status.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            try {
                final ContentValues values = new ContentValues(3);
                values.put(ITEM_SYNC_ENABLED, item.isSyncEnabled());
                if (item.getLastSyncDate() != null) {
                    values.put(ITEM_LAST_SYNC_DATE, item.getLastSyncDate().getTime());
                } else {
                    values.put(ITEM_LAST_SYNC_DATE, -1);
                }
                if (item.getSyncStatus() != null) {
                    values.put(ITEM_SYNC_STATUS, item.getSyncStatus().toString());
                } else {
                    values.put(ITEM_SYNC_STATUS, "");
                }
                db.update(ITEM_TABLE_NAME, values, ITEM_UNIQUE_ID + "=" + item.getUniqueId(), null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // disk errors are ignored
        }
    }

    @Override
    public synchronized void updateSyncStatusInfos(final List<Item> items) {
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {

            db.beginTransaction();
            try {
                // One ContentValues is reused for every item; each pass overwrites all three keys,
                // so no value carries over from the previous item.
                final ContentValues values = new ContentValues(3);
                for (final Item item : items) {
                    values.put(ITEM_SYNC_ENABLED, item.isSyncEnabled());
                    if (item.getLastSyncDate() != null) {
                        values.put(ITEM_LAST_SYNC_DATE, item.getLastSyncDate().getTime());
                    } else {
                        values.put(ITEM_LAST_SYNC_DATE, -1);
                    }
                    if (item.getSyncStatus() != null) {
                        values.put(ITEM_SYNC_STATUS, item.getSyncStatus().toString());
                    } else {
                        values.put(ITEM_SYNC_STATUS, "");
                    }
                    db.update(ITEM_TABLE_NAME, values, ITEM_UNIQUE_ID + "=" + item.getUniqueId(), null);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // disk errors are ignored
        }
    }

    /**
     * Turns sync on or off for a batch. Every listed row gets its last sync date reset to -1 and
     * its status set to TO_SYNCHRONIZE, or emptied when disabling. Folders also get their sync
     * flag set to enableSync, while files keep theirs.
     */
    @Override
    public synchronized void enabledSyncOnItems(final List<Item> items, final boolean enableSync) {
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            try {
                final ContentValues values = new ContentValues(3);
                values.put(ITEM_LAST_SYNC_DATE, -1);
                values.put(ITEM_SYNC_STATUS, enableSync ? Item.SynchronizationStatus.TO_SYNCHRONIZE.toString() : "");

                // Two IN lists split by the folder flag; for example, folder 4 and file 9 end as
                // "_id IN ( 4)" and "_id IN ( 9)".
                final StringBuilder inSelectBuilderFolders
                = new StringBuilder(ITEM_UNIQUE_ID);
                final StringBuilder inSelectBuilderFiles
                = new StringBuilder(ITEM_UNIQUE_ID);
                inSelectBuilderFiles.append(" IN ( ");
                inSelectBuilderFolders.append(" IN ( ");
                for (final Item item : items) {
                	if(item.isFolder()){
                		inSelectBuilderFolders.append(item.getUniqueId()).append(',');
                	} else {
                		inSelectBuilderFiles.append(item.getUniqueId()).append(',');
                	}
                }
                // Trimming drops the trailing comma. When a list got no ids, it drops the space
                // after the bracket instead, leaving "_id IN ()", which SQLite accepts and which
                // matches no row.
                inSelectBuilderFiles.setLength(inSelectBuilderFiles.length() - 1);
                inSelectBuilderFiles.append(')');
                inSelectBuilderFolders.setLength(inSelectBuilderFolders.length() - 1);
                inSelectBuilderFolders.append(')');
                // update the files
                db.update(ITEM_TABLE_NAME, values, inSelectBuilderFiles.toString(), null);
                // update the folders
                values.put(ITEM_SYNC_ENABLED, enableSync);
                // The sync flag was added only after the file update ran, so this update is the
                // only one that writes it.
                db.update(ITEM_TABLE_NAME, values, inSelectBuilderFolders.toString(), null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // disk errors are ignored
        }
    }

    /**
     * Sets every listed item, files and folders alike, to TEMPORARY_DISABLED, or back to
     * TO_SYNCHRONIZE when temDisable is false; sync flags and dates stay untouched.
     */
    @Override
    public synchronized void tempDisableSyncOnItems(final List<Item> items, final boolean temDisable) {
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            try {
                final ContentValues values = new ContentValues(3);
                values.put(ITEM_SYNC_STATUS, temDisable ? Item.SynchronizationStatus.TEMPORARY_DISABLED.toString()
                        : Item.SynchronizationStatus.TO_SYNCHRONIZE.toString());
                
                final StringBuilder inSelectBuilderFiles = new StringBuilder(ITEM_UNIQUE_ID);                
                inSelectBuilderFiles.append(" IN ( ");
                for (final Item item : items) {              	
                	inSelectBuilderFiles.append(item.getUniqueId()).append(',');
                }
                
                // Drops the trailing comma; for example, ids 4 and 9 give "_id IN ( 4,9)".
                inSelectBuilderFiles.setLength(inSelectBuilderFiles.length() - 1);
                inSelectBuilderFiles.append(')');
                
                db.update(ITEM_TABLE_NAME, values, inSelectBuilderFiles.toString(), null);     
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // disk errors are ignored
        }
    }

    /**
     * Counts the direct child folders of folder for its user; longForQuery returns the first
     * column of the first result row.
     */
    @Override
    public synchronized long numberOfFoldersInFolder(Item folder) {
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        long counter = DatabaseUtils.longForQuery(db, COUNT_FOLDER_CHILDREN, new String [] {Long.toString(folder.getItemId()), Long.toString(folder.getParentId()), Integer.toString(folder.getUserId())});
        return counter;
    }

    /**
     * Delete all items of a specified user.
     */
    @Override
    public synchronized void deleteItemsFromUser(final User user) {
        // Removes every row carrying the user's id, wherever it sits in the tree, in one
        // transaction.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            try {
                db.delete(ITEM_TABLE_NAME, DELETE_ITEMS_FROM_USER, new String[] { Integer.toString(user.getUserId()) });
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // disk errors are ignored
        }
    }

    @Override
    public synchronized void deleteAllItems() {
        // Empties the whole table for all users in one transaction; a disk I/O error leaves the
        // table as it was.
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            try {
                db.delete(ITEM_TABLE_NAME, null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDiskIOException e) {
            // disk errors are ignored
        }
    }

    @Override
    public synchronized Item refresh(final Item item) {
        // Reloads item from its row by unique id, filling the same instance in place. It returns
        // that instance, or null when the row is gone, in which case item is left unchanged.
        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor c = null;
        c = db.query(ITEM_TABLE_NAME, null, ITEM_UNIQUE_ID + "=" + item.getUniqueId(), null, null, null, null);

        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return cursorToitem(c, item);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // -----Utilities----

    public static void createTable(final SQLiteDatabase db) {
        // Creates the table without the foreign key clause.
        db.execSQL(ITEM_TABLE_CREATE);
    }

    public static void dropTable(final SQLiteDatabase db) {
        db.execSQL(DROP_ITEM_TABLE);
    }

    /**
     * Builds the column values for insert and update from every Item field except the unique id,
     * so the primary key is either assigned by SQLite or supplied by the WHERE clause. Booleans go
     * in through ContentValues and are stored as 1 or 0, which matches the == 1 tests in
     * cursorToitem.
     */
    private ContentValues itemToContentValues(final Item item) {
        final ContentValues values = new ContentValues(23);
        values.put(ITEM_ID, item.getItemId());
        values.put(ITEM_PARENT_ID, item.getParentId());
        values.put(ITEM_PARENT_PARENT_ID, item.getParentParentId());
        values.put(ITEM_USER_ID, item.getUserId());
        values.put(ITEM_NAME, item.getName());
        values.put(ITEM_SIZE, item.getSize());
        values.put(ITEM_CHILDS_COUNT, item.getChildrendCount());
        values.put(ITEM_CONTENT_TYPE, item.getContentType());
        values.put(ITEM_IS_FOLDER, item.isFolder());
        values.put(ITEM_INDEX_IN_FOLDER, item.getIndexInFolder());

        // Null creation, modification and load dates and a null path are left out, so an insert
        // stores NULL and an update keeps the existing value.
        if (item.getCreationDate() != null) {
            values.put(ITEM_CREATION_DATE, item.getCreationDate().getTime());
        }
        // Allow null value
        if (item.getLastModifDate() != null) {
            values.put(ITEM_LAST_MODIFICATIN_DATE, item.getLastModifDate().getTime());
        }
        // A missing sync date is stored as -1 rather than NULL; cursorToitem turns any value not
        // above zero back into null.
        if (item.getLastSyncDate() != null) {
            values.put(ITEM_LAST_SYNC_DATE, item.getLastSyncDate().getTime());
        } else {
            values.put(ITEM_LAST_SYNC_DATE, -1);
        }
        if (item.getLastTimeLoaded() != null) {
            values.put(ITEM_LAST_TIME_LOADED, item.getLastTimeLoaded().getTime());
        }
        values.put(ITEM_CAN_DELETE, item.canDelete());
        values.put(ITEM_SYNC_ENABLED, item.isSyncEnabled());
        if (item.getSyncStatus() != null) {
            values.put(ITEM_SYNC_STATUS, item.getSyncStatus().toString());
        } else {
            values.put(ITEM_SYNC_STATUS, "");
        }
        values.put(ITEM_IS_LOCKED, item.isLocked());
        values.put(ITEM_PERM_DELETE, item.hasDeletePermission());
        values.put(ITEM_PERM_MODIFY, item.hasModifyPermission());
        values.put(ITEM_PERM_READ, item.hasReadPermission());
        values.put(ITEM_PERM_WRITE, item.hasWritePermission());
        values.put(ITEM_PERM_SHARE, item.hasSharePermission());

        if (item.getPath() != null) {
            values.put(ITEM_PATH, item.getPath());
        }
        return values;
    }



    /**
     * Maps the cursor's current row into a fresh Item.
     */
    private Item cursorToitem(final Cursor c) {
        return cursorToitem(c, new Item());
    }

    /**
     * Keeps SQL NULL apart from a timestamp: NULL becomes null, and any number becomes a Date.
     */
    private static Date getDate(final Cursor c, final int index) {
        return c.isNull(index) ? null : new Date(c.getLong(index));
    }

    /**
     * Reads columns by position, so the cursor must return all table columns in the order of
     * ITEM_TABLE_CREATE_COLUMMS, as SELECT * and it3.* do; a narrower projection would misread
     * fields. Creation and modification dates are always wrapped in a Date, while the load date
     * keeps NULL as null through getDate.
     */
    private Item cursorToitem(final Cursor c, final Item item) {
        int i = 0;
        item.setUniqueId(c.getLong(i++));
        item.setItemId(c.getLong(i++));
        item.setParentId(c.getLong(i++));
        item.setParentParentId(c.getLong(i++));
        item.setUserId(c.getInt(i++));
        item.setName(c.getString(i++));
        item.setFolder(c.getInt(i++) == 1);
        item.setSize(c.getLong(i++));
        item.setChildrendCount(c.getInt(i++));
        item.setPath(c.getString(i++));
        item.setCreationDate(new Date(c.getLong(i++)));
        item.setLastModifDate(new Date(c.getLong(i++)));
        item.setContentType(c.getString(i++));
        item.setCanDelete(c.getShort(i++) == 1);
        item.setSyncEnabled(c.getShort(i++) == 1);

        // Empty status text, as written for a null status, maps back to null; any other text must
        // name a constant, or valueOf throws.
        final String syncStatusValue = c.getString(i++);
        if (!TextUtils.isEmpty(syncStatusValue)) {
            item.setSyncStatus(Item.SynchronizationStatus.valueOf(syncStatusValue));
        } else {
            item.setSyncStatus(null);
        }

        final long lastSyncTime = c.getLong(i++);
        if (lastSyncTime > 0) {
            item.setLastSyncDate(new Date(lastSyncTime));
        } else {
            item.setLastSyncDate(null);
        }
        item.setLastTimeLoaded(getDate(c, i++));
        item.setIndexInFolder(c.getInt(i++));
        item.setLocked(c.getInt(i++) == 1);
        item.setReadPermission(c.getShort(i++) == 1);
        item.setWritePermission(c.getShort(i++) == 1);
        item.setModifyPermission(c.getShort(i++) == 1);
        item.setDeletePermission(c.getShort(i++) == 1);
        item.setSharePermission(c.getShort(i++) == 1);

        return item;
    }

    /**
     * Prints every row to standard output through Item's toString. It reads from the given
     * database rather than the helper and takes no lock.
     */
    public void dump(final SQLiteDatabase db) {
        System.out.println("DUMP ITEMS TABLE");
        final Cursor c = db.query(ItemDAOSqlite.ITEM_TABLE_NAME, null, null, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return;
            }
            do {
                System.out.println(cursorToitem(c));
            } while (c.moveToNext());
        } finally {
            c.close();
        }
    }
}
