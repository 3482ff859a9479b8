package com.ixlalor.jam.mobile.android.rest.dao;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item.SynchronizationStatus;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;

import java.util.List;

/**
 * {@link JamDAO} for the {@link Item} object.
 * 
 */
public interface ItemDAO extends JamDAO<Item> {

    /**
     * Enabled / disabled the sync for item object.
     * 
     * @param items
     *            the list of item enabled or not
     * @param syncEnabled
     *            true to enabled sync on the folders
     */
    void enabledSyncOnItems(List<Item> items, boolean syncEnabled);

    /**
     * Get the parent of the specified {@link Item}. Multiple {@link Item} can have a common parent.
     * 
     * @param child
     *            the child to search his parent
     * @return the parent item
     */
    abstract Item getParentItem(Item child);

    /**
     * Get all the {@link Item}s associated with the specified parent. Every folder can have multiple {@link Item}s as
     * children.
     * 
     * @param parent
     *            the parent {@link Item}
     * @param withContainers
     *            If <code>true</code>: the result will include folders.
     * @return all the {@link Item}s as children
     */
    abstract List<Item> getItemsWithParent(Item parent, boolean withContainers);

    /**
     * Get all the {@link Item}s associated with the specified parent. Every folder can have multiple {@link Item}s as
     * children.
     * 
     * @param parent
     *            the parent {@link Item}
     * @param contentType
     *            the content type to search.
     * @return all the {@link Item}s as children
     */
    abstract List<Item> getItemsWithParent(Item parent, String contentType);

    /**
     * Get all the {@link Item}s associated with the specified parent. Every folder can have multiple {@link Item}s as
     * children. This method is meant for callers that only alter the sync properties.
     * 
     * @param parent
     *            the parent {@link Item}
     * @param withContainers
     *            If <code>true</code>: the result will include folders.
     * @return all the {@link Item}s as children
     */
    abstract List<Item> getItemsWithParentSyncOptimized(Item parent, boolean withContainers);

    /**
     * Get all the folders {@link Item}s associated with the specified parent. Every folder can have multiple
     * {@link Item}s as children.
     * 
     * @param parent
     *            the parent {@link Item}
     * @return all the folders {@link Item}s as children
     */
    abstract List<Item> getFoldersWithParent(Item parent);

    /**
     * Get all folder with syncEnabled field to true
     * 
     * @return the folders with sync enabled
     */
    abstract List<Item> getFoldersWithSyncEnabled();

    /**
     * Get all folder with the same syncStatus field
     * 
     * @param syncStatus
     * @return the folders having this sync status
     */
    abstract List<Item> getFoldersWithSyncStatus(SynchronizationStatus syncStatus);

    /**
     * Get all the {@link Item}s with specified unique ID
     * 
     * @param uniqueIds
     * @return the list of items corresponding to uniqu id items
     */
    abstract List<Item> getItemsWithUniqueId(List<Long> uniqueIds);

    /**
     * Get the root synced folders of the specified user.
     * 
     * @param user
     *            the user of synced folder
     * @return the root synced folder for a synchronized user
     */
    abstract List<Item> getRootSyncedFolders(User user);

    /**
     * Get all synced folders under a parent folder
     * 
     * @param parent
     * @return the list of synced folders in the parent folder
     */
    abstract List<Item> getSyncedFoldersInWithParent(Item parent);

    /**
     * Delete all the {@link Item}s associated with the specified {@link User}.
     * 
     * @param user
     *            the user who has the {@link Item} to delete
     */
    abstract void deleteItemsFromUser(User user);

    /**
     * Delete all the {@link Item}s in the application.
     */
    void deleteAllItems();

    /**
     * Count the number of folders in a folder
     * 
     * @param folder
     * @return the number of folders contains in a folder
     */
    abstract long numberOfFoldersInFolder(Item folder);

    /**
     * Update all the synchronization informations. this method override the full content. Used by
     * {@link ItemCacheService}
     * 
     * @param item
     */
    public abstract void updateSyncStatusInfos(Item item);

    /**
     * Bulk method for update all the synchronization informations. this method override the full content. Used by
     * {@link ItemCacheService}
     * 
     * @param items
     */
    public abstract void updateSyncStatusInfos(List<Item> items);

    /**
     * Place a temporary disable sync on item. NOT recursive on sub items. Used by {@link ItemCacheService}
     * 
     * @param items
     *            the list of item to update
     * @param tempDisable
     */
    public abstract void tempDisableSyncOnItems(List<Item> items, boolean tempDisable);

    /**
     * Insert multiple items into the database.
     * 
     * @param items
     *            the list of elements to insert in DB
     * @return the inserted items
     */
    public abstract List<Item> insert(List<Item> items);

    /**
     * Multi updates element in DB.
     * 
     * @param items
     */
    public abstract void update(List<Item> items);

    /**
     * Bulk write used by ItemCacheService.insertOrUpdate, which never passes an empty list and
     * sets each item's sync status beforehand. It returns this list in place of its argument, so
     * the returned beans are what callers receive.
     */
    public abstract List<Item> insertOrUpdate(List<Item> list);

    /**
     * Passed straight through by ItemCacheService.refresh; no sync status check or listener
     * notification happens on that path.
     */
    public abstract Item refresh(Item item);

    /**
     * Returns whether at least one row was deleted. ItemCacheService calls it only with a
     * non-empty list, after the items' files are already removed from disk, and notifies the first
     * item's folder only on true.
     */
    public abstract boolean delete(List<Item> item);
}
