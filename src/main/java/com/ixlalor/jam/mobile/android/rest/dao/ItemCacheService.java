package com.ixlalor.jam.mobile.android.rest.dao;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.ixlalor.jam.mobile.android.rest.common.Configuration.ThumbnailSize;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item.SynchronizationStatus;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Service that wrap the call to {@link ItemDAO} methods, fire ui notification
 * 
 */
public class ItemCacheService {

    /**
     * Callbacks run on the thread whose Looper the handler was bound to at construction, after the
     * DAO write that triggered them has returned.
     */
    public interface ItemCacheListener {

        void onItemsHasChanged(Item... item);

        void onFolderContentHasChanged(long parentId);
    }

    /**
     * Singleton instance of #{@link ItemCacheService}
     */
    private static ItemCacheService instance;

    /**
     * List of listeners of any changes in item cache
     */
    protected final List<ItemCacheListener> listenersList = new LinkedList<ItemCacheListener>();

    /**
     * Fetched once at construction, so DAOFactory.init must already have run.
     */
    private final ItemDAO itemDAO = DAOFactory.getItemDAO();

    /**
     * Handler use to post intent to the main thread loop.
     */
    private final Handler handler = new Handler();

    private ItemCacheService(Context context) {
    }

    /**
     * Init the singleton instance's
     * 
     * @param context
     */
    public static void init(Context context) {
        // Call on a thread with a Looper, because the Handler field binds to the calling thread's
        // Looper and its constructor throws without one. Calling again replaces the instance and
        // drops registered listeners.
        instance = new ItemCacheService(context);
    }

    /**
     * Return
     * 
     * @return the singleton instance
     */
    public static ItemCacheService getInstance() {
        // Null until init has run.
        return instance;
    }

    public void registerItemCacheListener(ItemCacheListener listener) {
        listenersList.add(listener);
    }

    public void unregisterItemCacheListener(ItemCacheListener listener) {
        listenersList.remove(listener);
    }

    private void notifyFolderContentHasChanged(final long folderId) {

        handler.post(new Runnable() {

            public void run() {

                // Listeners must not register or unregister from inside a callback, or the
                // LinkedList iterator throws ConcurrentModificationException.
                for (ItemCacheListener listener : listenersList) {
                    listener.onFolderContentHasChanged(folderId);
                }
            }
        });
    }

    private void notifyItemsHasChanged(final Item... items) {

        handler.post(new Runnable() {

            public void run() {

                for (ItemCacheListener listener : listenersList) {
                    listener.onItemsHasChanged(items);
                }
            }
        });
    }

    /**
     * Set the sync enabled status of the folder. Set sync temporary disable status to all his content if enabled is
     * true otherwise the sync status of the item is set to null and all the sub items inherits this status.
     * 
     * @param folder
     * @param syncEnabled
     * @throws ItemInSyncTemporaryDisabledException
     *             if one of this parent have the sync disable status.
     */
    public void enabledSync(Item folder, boolean syncEnabled) throws ItemInSyncTemporaryDisabledException {

        // Test parameters
        if (!folder.isFolder()) {
            throw new IllegalStateException("Non folder item have syn enabled. Only folder");
        }

        // Already done
        if (folder.isSyncEnabled() != syncEnabled) {
            // No-op, with no DB write or notification, when the flag already has the requested
            // value.
            if (syncEnabled) {
                // Test if one of this parent item is in TEMPORARY_DISABLED sync status
                if (hasParentWithSyncTempDisabled(folder)) {
                    throw new ItemInSyncTemporaryDisabledException();
                }
                if (!folder.isSyncEnabled()) {
                    folder.setSyncStatus(Item.SynchronizationStatus.TO_SYNCHRONIZE);
                }
            } else {
                // Disabling clears both status and last sync date; enabling leaves the last sync
                // date untouched.
                folder.setSyncStatus(null);
                folder.setLastSyncDate(null);
            }
            folder.setSyncEnabled(syncEnabled);
            // Children are written, and on disable their synced content is scheduled for deletion,
            // before the folder row itself is updated.
            enableSyncOnChildren(folder, syncEnabled);
            // Update in the DB
            itemDAO.updateSyncStatusInfos(folder);
            // Notify the change
            notifyItemsHasChanged(folder);
        }
    }

    /**
     * Enabled or disabled the temporary status of the folder and all folder or his parent. <br>
     * Do nothing if the sync feature is not enable.
     * 
     * @param folder
     *            the folder to
     * @param temporaryDisable
     *            true to set the temporary sync status, false otherwise.
     * @return true if the status has been updated
     * @throws ItemInSyncTemporaryDisabledException
     *             If enabling is not possible due to parent folder status
     */
    public boolean temporaryDisableSync(Item folder, boolean temporaryDisable) throws ItemInSyncTemporaryDisabledException {
        // Test parameters
        if (!folder.isFolder()) {
            throw new IllegalStateException("Non folder item have syn enabled. Only folder");
        }
        // Only re-enabling checks ancestors; disabling is always allowed. Re-enabling sets
        // TO_SYNCHRONIZE, not the status held before the disable.
        if (!temporaryDisable) {
            // Test if one of this parent item is in TEMPORARY_DISABLED sync status
            if (hasParentWithSyncTempDisabled(folder)) {
                throw new ItemInSyncTemporaryDisabledException();
            }
        }
        // Set the status
        folder.setSyncStatus(temporaryDisable ? Item.SynchronizationStatus.TEMPORARY_DISABLED : Item.SynchronizationStatus.TO_SYNCHRONIZE);
        // Update the children status
        tempDisableSyncOnChildren(folder, temporaryDisable);
        // Update in the DB
        itemDAO.updateSyncStatusInfos(folder);
        // Notify the change
        notifyItemsHasChanged(folder);
        // Always true; failure is reported only by the exception.
        return true;
    }

    /**
     * Walks up with one DAO lookup per level and stops at the first ancestor that is not a synced
     * item. The folder's own status is not checked.
     */
    private boolean hasParentWithSyncTempDisabled(Item folder) {
        Item parent = itemDAO.getParentItem(folder);
        // False if there is no parent or the parent is not a synced item
        if (parent == null || !parent.isSyncedItem()) {
            return false;
        }

        // If the parent is TEMPORARY_DISABLED
        if (parent.getSyncStatus() == Item.SynchronizationStatus.TEMPORARY_DISABLED) {
            return true;
        }

        // Recursive call to top of the folder hierarchy
        return hasParentWithSyncTempDisabled(parent);
    }

    /**
     * Set the sync status of the item and update its parents accordingly.
     * 
     * @param item
     * @param status
     */
    public void markItemWithSyncStatus(Item item, SynchronizationStatus status) {

        // TO_SYNCHRONIZE also marks every sync-enabled ancestor. SYNCHRONIZED on a folder may
        // promote its parent. Any other status, null included, is stored on the item alone.
        if (status == Item.SynchronizationStatus.TO_SYNCHRONIZE) {
            markItemToSynchronized(item);
        } else if (status == Item.SynchronizationStatus.SYNCHRONIZED) {
            // For folder have to check all the elements sub marked as sync
            if (item.isFolder()) {
                markFolderSynchronized(item);
            } else {
                markItemSynchronized(item);
            }
        } else {
            item.setSyncStatus(status);
            itemDAO.updateSyncStatusInfos(item);
            notifyItemsHasChanged(item);
        }
    }

    /**
     * Set the sync status of the item in {@link Item.SynchronizationStatus#SYNCHRONIZED} and set the last sync date
     * with the current last modification date
     * 
     * @param item
     */
    private void markItemSynchronized(Item item) {
        item.setSyncStatus(Item.SynchronizationStatus.SYNCHRONIZED);
        // The sync checks read equal last sync and modification dates as synchronized. For
        // example, both dates at T1 means synchronized, and a later modification at T2 makes them
        // differ.
        item.setLastSyncDate(item.getLastModifDate());

        itemDAO.updateSyncStatusInfos(item);
        notifyItemsHasChanged(item);
    }

    /**
     * Set the sync status of the item in {@link Item.SynchronizationStatus#SYNCHRONIZED} and set the last sync date
     * with the current date to the folder. Check if one parent folder can also be marks. Process is only done with
     * folder synced.
     * 
     * @param folder
     */
    private void markFolderSynchronized(Item folder) {
        folder.setSyncStatus(Item.SynchronizationStatus.SYNCHRONIZED);
        // A folder takes the current time, not its modification date.
        folder.setLastSyncDate(Calendar.getInstance().getTime());
        // Written before the sibling query below, so the folder, which is one of those siblings,
        // is read back as SYNCHRONIZED.
        itemDAO.updateSyncStatusInfos(folder);

        // Check if one item parent can also be marks
        Item parent = itemDAO.getParentItem(folder);
        // Process only with folder synced items
        if (parent != null && parent.isSyncEnabled()) {
            // Check if all the sibling are marked as synchronized
            List<Item> children = itemDAO.getItemsWithParent(parent, true);
            boolean allSync = true;
            for (Item child : children) {
                if (child.getSyncStatus() != Item.SynchronizationStatus.SYNCHRONIZED) {
                    allSync = false;
                    break;
                }
            }
            // If all the sibling are marked as synchronized make the parent
            // marked to
            if (allSync) {
                // Only the direct parent is promoted. markItemSynchronized does not look further
                // up, so the grandparent is not checked here.
                markItemSynchronized(parent);
            }
        }
        notifyItemsHasChanged(folder);
    }

    /**
     * Mark the current item {@link Item.SynchronizationStatus#TO_SYNCHRONIZE} and mark all the parent
     * 
     * @param item
     */
    private void markItemToSynchronized(Item item) {
        item.setSyncStatus(Item.SynchronizationStatus.TO_SYNCHRONIZE);
        itemDAO.updateSyncStatusInfos(item);
        markParentsWithSyncStatus(item, Item.SynchronizationStatus.TO_SYNCHRONIZE);
        notifyItemsHasChanged(item);
    }

    public Item insert(Item item) {
        // Items without a positive parent id skip sync inheritance. The status is set on the bean
        // before the DAO call so the same insert stores it.
        if (item.getParentId() > 0) {
            checkNewItemSyncStatus(item);
        }

        Item it = itemDAO.insert(item);
        notifyFolderContentHasChanged(item.getParentId());
        return it;
    }

    public List<Item> insert(List<Item> list) {
        if (!list.isEmpty()) {
            for (Item item : list) {
                if (item.getParentId() > 0) {
                    checkNewItemSyncStatus(item);
                }
            }
            List<Item> it = itemDAO.insert(list);
            // Only the first item's folder is notified, so the list is expected to share one
            // parent.
            notifyFolderContentHasChanged(list.get(0).getParentId());
            // The DAO's list replaces the argument; an empty list is returned unchanged without a
            // DAO call.
            list = it;
        }
        return list;
    }

    public List<Item> insertOrUpdate(List<Item> list) {
        if (!list.isEmpty()) {
            for (Item item : list) {
                if (item.getParentId() > 0) {
                    checkNewItemSyncStatus(item);
                }
            }
            List<Item> it = itemDAO.insertOrUpdate(list);
            notifyFolderContentHasChanged(list.get(0).getParentId());
            list = it;
        }
        return list;
    }

    public Item update(Item item) {
        if (item.getParentId() > 0) {
            // Runs before the write because it compares the incoming item with the stored copy.
            checkUpdatedItemSyncStatus(item);
        }

        Item it = itemDAO.update(item);
        notifyItemsHasChanged(item);
        return it;
    }

    public void update(List<Item> list) {
        if (!list.isEmpty()) {

            for (Item item : list) {
                if (item.getParentId() > 0) {
                    checkUpdatedItemSyncStatus(item);
                }
            }
            itemDAO.update(list);
            notifyItemsHasChanged(list.toArray(new Item[list.size()]));
        }
    }

    public Item renameItem(Item item, String newName) {
        if (!item.isFolder()) {
            // Only files are touched on disk; renameItemOnDisk also sets the new name on the bean.
            renameItemOnDisk(item, newName);
        } else {
            item.setName(newName);
        }
        // Saved items are notified without a DB write; others are updated and the DAO's result is
        // notified. The input item is returned either way.
        notifyItemsHasChanged(item.isSavedItem() ? item : itemDAO.update(item));
        return item;
    }

    public boolean delete(Item item) {
        // Disk files go first and stay deleted even if the DAO reports nothing deleted.
        deleteItemFromDisk(item);
        boolean res = itemDAO.delete(item);
        if (res) {
            notifyFolderContentHasChanged(item.getParentId());
        }
        return res;
    }

    public boolean delete(List<Item> items) {
        boolean res = false;
        if (items.isEmpty()) {
            return false;
        }

        for (Item item : items) {
            deleteItemFromDisk(item);
        }
        res = itemDAO.delete(items);

        if (res) {
            // Only the first item's folder is notified.
            notifyFolderContentHasChanged(items.get(0).getParentId());
        }
        return res;
    }

    public Item get(Item example) {
        return itemDAO.get(example);
    }

    public Item getParentItem(Item item) {
        return itemDAO.getParentItem(item);
    }

    public long numberOfFoldersInFolder(Item folder) {
        return itemDAO.numberOfFoldersInFolder(folder);
    }

    public void deleteItemsFromUser(User user) {
        itemDAO.deleteItemsFromUser(user);
    }

    public void deleteAllItems() {
        itemDAO.deleteAllItems();
    }

    public List<Item> listItemsWithParent(Item parent, boolean includeFolders) {
        return itemDAO.getItemsWithParent(parent, includeFolders);
    }

    public List<Item> listItemsWithParent(Item parent, String contentType) {
        return itemDAO.getItemsWithParent(parent, contentType);
    }

    public List<Item> listFoldersWithParent(Item parent) {
        return itemDAO.getFoldersWithParent(parent);
    }

    public List<Item> listFoldersWithSyncEnabled() {
        return itemDAO.getFoldersWithSyncEnabled();
    }

    public List<Item> listFoldersWithSyncStatus(SynchronizationStatus syncStatus) {
        return itemDAO.getFoldersWithSyncStatus(syncStatus);
    }

    public List<Item> listItemsWithUniqueId(List<Long> uniqueIds) {
        // An empty id list returns without querying the DAO.
        return uniqueIds.isEmpty() ? Collections.<Item> emptyList() : itemDAO.getItemsWithUniqueId(uniqueIds);
    }

    public List<Item> listRootSyncedFolders(User user) {
        return itemDAO.getRootSyncedFolders(user);
    }

    public List<Item> listSyncedFoldersInWithParent(Item parentFolder) {
        return itemDAO.getSyncedFoldersInWithParent(parentFolder);
    }

    public Item refresh(Item item) {
        return itemDAO.refresh(item);
    }

    /**
     * Applies only under a sync-enabled parent. Folders inherit sync enabled and a
     * TEMPORARY_DISABLED parent status is copied. Equal last sync and modification dates mean
     * SYNCHRONIZED; anything else gives TO_SYNCHRONIZE and marks the ancestors, which are written
     * before the item itself is inserted.
     */
    private void checkNewItemSyncStatus(Item item) {
        Item parentItem = itemDAO.getParentItem(item);
        // Set as TEMPORARY_DISABLED if the parent item have this status
        if (parentItem != null && parentItem.isSyncEnabled()) {
            if (item.isFolder()) {
                item.setSyncEnabled(true);
            }
            if (parentItem.getSyncStatus() == Item.SynchronizationStatus.TEMPORARY_DISABLED) {
                item.setSyncStatus(Item.SynchronizationStatus.TEMPORARY_DISABLED);
            } else if (item.getLastSyncDate() != null && item.getLastSyncDate().equals(item.getLastModifDate())) {
                // The item is already synchronized
                item.setSyncStatus(Item.SynchronizationStatus.SYNCHRONIZED);
            } else {
                item.setSyncStatus(Item.SynchronizationStatus.TO_SYNCHRONIZE);
                markParentsWithSyncStatus(item, Item.SynchronizationStatus.TO_SYNCHRONIZE);
            }
        }

    }

    /**
     * Check the sync status of this item when an update is made. If the state of the item is not consistent the item is
     * set to TO_SYNCHRONIZE and its parents are marked as well
     * 
     * @param item
     *            The item to update
     */
    private void checkUpdatedItemSyncStatus(Item item) {
        // do nothing for non sync item
        if (!item.isSyncedItem() || item.getSyncStatus() == SynchronizationStatus.TEMPORARY_DISABLED
                || item.isFolder()) {
            // Folders, non-synced items and TEMPORARY_DISABLED items keep the status they carry.
            return;
        }

        // Retrieve the current item version in the database
        Item actualVersion = itemDAO.get(item);

        // Example: a stored last sync date of T1 with a new modification date of T1 keeps or
        // promotes to SYNCHRONIZED. A new date of T2, or a null incoming last sync date, gives
        // TO_SYNCHRONIZE. A null stored date leaves the incoming status unchanged.
        if (item.getLastSyncDate() != null
                && (actualVersion.getLastSyncDate() == null || actualVersion.getLastSyncDate().equals(item.getLastModifDate()))) {
            if (item.getSyncStatus() != SynchronizationStatus.SYNCHRONIZED && item.getLastSyncDate() != null && actualVersion.getLastSyncDate() != null
                    && actualVersion.getLastSyncDate().equals(item.getLastModifDate())) {
                // If the item is not id sync
                item.setSyncStatus(SynchronizationStatus.SYNCHRONIZED);
            }
        } else {
            // The stored last sync date no longer matches the last modification: set the item to TO_SYNCHRONIZE
            item.setSyncStatus(SynchronizationStatus.TO_SYNCHRONIZE);
            markParentsWithSyncStatus(item, Item.SynchronizationStatus.TO_SYNCHRONIZE);
        }

    }

    /**
     * We should enabled sync for sub items (ex : sync enabled for parent, we have to enabled for son)
     * 
     * @param folder
     *            The folder having the status to change
     * @param syncEnabled
     *            enable / disable the sync
     */
    private void enableSyncOnChildren(Item folder, boolean syncEnabled) {
        // Depth first: each subfolder's children are written before the subfolder itself is added
        // to its parent's batch.
        List<Item> children = itemDAO.getItemsWithParentSyncOptimized(folder, true);
        // The list of item to save in db
        ArrayList<Item> toUpdate = new ArrayList<Item>(children.size());
        // For item parent
        for (Item item : children) {
            if (item.isFolder()) {
                // we have to enabled / disabled sync for child:only add modified
                enableSyncOnChildren(item, syncEnabled);
            }
            // Add only item where the status is modify
            if (!syncEnabled || !item.isSyncedItem()) {
                // Enabling writes only children not yet synced; disabling writes all of them.
                toUpdate.add(item);
            }
        }
        // Delete item after going through the content (to not delete sub folder)
        if (!syncEnabled) {
            // Scheduled after the recursion, so every subfolder has queued its own deletion first.
            // Deletion runs asynchronously and may finish after the DB write below.
            deleteSyncFolderFromDisk(folder);
        }
        itemDAO.enabledSyncOnItems(toUpdate, syncEnabled);
    }

    /**
     * We should enabled / disabled sync for sub items (ex : sync enabled for parent, we have to enabled for son)
     * 
     * @param folder
     * @param tempDisable
     */
    private void tempDisableSyncOnChildren(Item folder, boolean tempDisable) {
        // A subfolder that is not a synced item is skipped along with its whole subtree; files are
        // always included.
        List<Item> children = itemDAO.getItemsWithParentSyncOptimized(folder, true);
        // The list of item to save in db
        ArrayList<Item> toUpdates = new ArrayList<Item>(children.size());
        // For item parent
        for (Item item : children) {
            if (item.isFolder()) {
                // we have to enabled / disabled sync for child:only add modified
                if (!item.isSyncedItem()) {
                    continue;
                }
                tempDisableSyncOnChildren(item, tempDisable);
            }

            toUpdates.add(item);
        }
        itemDAO.tempDisableSyncOnItems(toUpdates, tempDisable);
    }

    private void markParentsWithSyncStatus(Item item, Item.SynchronizationStatus status) {
        ArrayList<Item> itemsToUpdate = new ArrayList<Item>();

        Item parentItem = itemDAO.getParentItem(item);
        // Stops at the root (null parent) or at the first ancestor without sync enabled. Ancestors
        // are set to TO_SYNCHRONIZE in one bulk write and are not notified.
        while (parentItem != null && parentItem.isSyncEnabled()) {
            parentItem.setSyncStatus(Item.SynchronizationStatus.TO_SYNCHRONIZE);
            itemsToUpdate.add(parentItem);
            parentItem = itemDAO.getParentItem(parentItem);
        }
        itemDAO.updateSyncStatusInfos(itemsToUpdate);
    }

    /**
     * Delete the file on disk (Asynchronously)
     * 
     * @param folder
     */
    private void deleteSyncFolderFromDisk(Item folder) {
        final File file = JamUtils.getLocalFileForSyncedFolder(folder);
        // Existence is checked now, but removal happens on an AsyncTask, so this returns before
        // the directory is gone.
        if (file.exists()) {
            // Delete asynchronously
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    AndroidUtils.deleteDir(file);
                    return null;
                }
            }.execute();
        }
    }

    private void deleteItemFromDisk(Item item) {
        // Delete the thumb on disk
        if (JamUtils.hasThumbnail(item)) {
            File file = JamUtils.getThumbnailFileForItem(item, ThumbnailSize.SMALL);
            if (file.exists()) {
                file.delete();
            }
            file = JamUtils.getThumbnailFileForItem(item, ThumbnailSize.MEDIUM);
            if (file.exists()) {
                file.delete();
            }
        }

        // Unlike deleteSyncFolderFromDisk, a synced folder's content is removed synchronously
        // here.
        if (item.isFolder()) {
            if (item.isSyncedItem()) {
                // Delete the synced content on disk
                File file = JamUtils.getLocalFileForSyncedFolder(item);
                AndroidUtils.deleteDir(file);
            }
        } else {
            // Delete the file on disk
            File file = JamUtils.getLocalFileForItem(item);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void renameItemOnDisk(Item item, String newName) {
        // Rename the item on disk before saving new name
        File oldSmallThumb = null;
        File oldMediumThumb = null;
        if (JamUtils.hasThumbnail(item)) {
            oldSmallThumb = JamUtils.getThumbnailFileForItem(item, ThumbnailSize.SMALL);
            oldMediumThumb = JamUtils.getThumbnailFileForItem(item, ThumbnailSize.MEDIUM);
        }

        File oldFile = item.isSavedItem() ? JamUtils.getSavedFileForItem(item) : JamUtils.getLocalFileForItem(item);
        // Every old path must be resolved before this line, because the thumbnail and file paths
        // are derived from the item name.
        item.setName(newName);

        File newPath = null;
        if (oldSmallThumb != null) {
            newPath = JamUtils.getThumbnailFileForItem(item, ThumbnailSize.SMALL);
            oldSmallThumb.renameTo(newPath);
        }
        if (oldMediumThumb != null) {
            newPath = JamUtils.getThumbnailFileForItem(item, ThumbnailSize.MEDIUM);
            oldMediumThumb.renameTo(newPath);
        }
        newPath = item.isSavedItem() ? JamUtils.getSavedFileForItem(item) : JamUtils.getLocalFileForItem(item);
        oldFile.renameTo(newPath);

    }

    public static class ItemInSyncTemporaryDisabledException extends Exception {

        private static final long serialVersionUID = 6372133176564467615L;

    }

}
