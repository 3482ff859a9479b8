/*
 * Runs file synchronization in two phases on the IntentService worker thread. A prepare run walks
 * either the given folders or every folder with sync enabled. It collects the files marked to
 * synchronize into a SyncInfos, checks free space, then either posts a ready notification or
 * confirms at once. A start run takes a SyncInfos and downloads each listed file and its
 * thumbnails, updating cache sync statuses and a progress notification. A cancel is handled at
 * once in onStartCommand by setting a volatile flag that the worker's loops check between steps,
 * and every notification shares one id so each state replaces the previous one.
 */
package com.ixlalor.jam.mobile.android.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.widget.RemoteViews;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.Configuration.ThumbnailSize;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item.SynchronizationStatus;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.ProgressHandler;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.rest.net.operation.OperationFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2.RestOperationFactoryV2;
import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationServiceHelper.FolderSyncInfos;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationServiceHelper.SyncInfos;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;

import java.io.File;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SynchronizationIntentService extends IntentService {

    /**
     * These action strings travel in the "command" extra, which is what onStartCommand and
     * onHandleIntent read; PREPARE_SYNC leads to prepareSync and START_SYNC to sync with a
     * SyncInfos under "extra_sync_prepare_infos".
     */
    public static final String INTENT_PREPARE_SYNC = "com.ixlalor.jam.mobile.android.tablet.PREPARE_SYNC";

    public static final String INTENT_START_SYNC = "com.ixlalor.jam.mobile.android.tablet.START_SYNC";

    public static final String INTENT_CANCEL_SYNC = "com.ixlalor.jam.mobile.android.tablet.CANCEL_SYNC";

    /**
     * Every notification posted or cancelled here and in ConfirmSynchroDialog uses this id, so
     * posting a new state replaces the previous one and a single cancel clears whichever is shown.
     */
    public static final int SYNCHRO_NOTIF_ID = 110;

    /**
     * Written on the main thread by requestCancel and by the free-space check, and read on the
     * worker thread; volatile makes the main-thread write visible to the worker's next check. It
     * is cleared only when a prepare or start run begins.
     */
    private volatile boolean isCancelled;

    public SynchronizationIntentService() {
        // The system builds the service through this no-argument constructor; the name is handed
        // to the IntentService superclass.
        super(SynchronizationIntentService.class.getSimpleName());
    }

    public SynchronizationIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        // Runs before the key and storage setup below and before the superclass creates its
        // worker.
        Configuration.checkConfiguration(this);
        // In a process started for the service alone (an auto sync alarm), no activity has set up
        // the user's keys and storage, which the checks and the sync read.
        if (OperationServiceV2.getInstance().isAuthenticatedInApp()) {
            try {
                KeysHolder.getInstance().initForCurrentUser(getApplicationContext());
            } catch (GeneralSecurityException e) {
                JamLogger.w(this, "Error while initialising the Keys Holder", e);
            }
            JamStorageManager.getInstance().init(getApplicationContext());
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The command extra, not the intent action, selects the behaviour; a missing extra yields
        // null, which no branch below matches.
        String action = intent.getStringExtra("command");
        // Cancel is handled here, on the calling thread. IntentService runs queued intents one at
        // a time on its worker thread, so a queued cancel would only run after the sync it is
        // meant to stop. Setting the flag here lets the running loops see it at their next check.
        if (INTENT_CANCEL_SYNC.equals(action)) {
            requestCancel();
        } else if (SynchronizationServiceHelper.isSyncRunning(this)) {
            JamLogger.i(this, "Sync already running. Ignore sync intent " + intent);
            // With the command extra gone, onHandleIntent sees a null command and does nothing for
            // this intent, so a second prepare or start never overlaps the running one.
            intent.removeExtra("command");
        }
        // Cancels and ignored intents are queued too, as no-ops, so that the worker stops the
        // service once the last intent is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Checks run in order: a real command, network, in-app login, server session. Each failure
        // posts an error notification and tells the helper the sync was cancelled.
        String action = intent.getStringExtra("command");
        if (!INTENT_START_SYNC.equals(action) && !INTENT_PREPARE_SYNC.equals(action)) {
            // A cancel, already handled by onStartCommand, or an ignored intent.
        } else if (!AndroidUtils.isOnline(this)) {
            JamLogger.i(this, "No internet connection. Can't start sync");
            notifySyncError(getString(R.string.NO_INTERNET_ACCESS));
        } else if (!OperationServiceV2.getInstance().isAuthenticatedInApp()) {
            JamLogger.w(this, "Illegal state : auto-sync on but user not authent");
            notifySyncError(getString(R.string.CANT_AUTHENTIFY));
        } else if (!OperationServiceV2.getInstance().isAuthenticatedWithServer()) {
            // Connect to the server, then hand the intent to this service again. The listener
            // runs on the main thread, where the sync must not run.
            OperationServiceV2.getInstance().connectWithServer(new BaseOperationResultListener<User>(this) {
                @Override
                public void operationFinished(Operation operation, User result) {
                    super.operationFinished(operation, result);
                    // The same intent, command extra included, goes back through onStartCommand
                    // and is queued again, this time with the server session in place.
                    startService(intent);
                }

                @Override
                public void operationFailed(Operation operation, OperationException operationException) {
                    super.operationFailed(operation, operationException);
                    notifySyncError(getString(R.string.CANT_AUTHENTIFY));
                }
            });
        } else {
            if (INTENT_START_SYNC.equals(action)) {
                SynchronizationServiceHelper.SyncInfos syncInfos = (SyncInfos) intent
                        .getSerializableExtra("extra_sync_prepare_infos");
                // Clearing the flag here means a cancel left from an earlier run, or from a failed
                // space check, does not stop this one.
                isCancelled = false;
                sync(syncInfos);
            } else if (INTENT_PREPARE_SYNC.equals(action)) {
                boolean isAutoSync = intent.getBooleanExtra("auto_sync", false);
                // The Wi-Fi-only setting is applied to auto syncs only; a prepare started by the
                // user runs on a mobile connection too.
                if (isAutoSync && SynchronizationServiceHelper.isWifiOnlyEnabled(this)
                        && AndroidUtils.isConnectedViaMobileNetwork(this)) {
                    notifySyncError(getString(R.string.NOT_CONNECTED_VIA_WIFI));
                    JamLogger.i(this, "Can't start auto sync because connection type is Wifi");
                } else {
                    isCancelled = false;
                    // The array comes back typed as Parcelable[], so it cannot be cast to Item[]
                    // in one step; each element is cast and copied instead.
                    Parcelable[] parcelables = intent.getParcelableArrayExtra("items");
                    if (parcelables != null) {
                        Item[] items = new Item[parcelables.length];
                        for (int i = 0; i < parcelables.length; i++) {
                            items[i] = (Item) parcelables[i];
                        }
                        prepareSync(items, isAutoSync);
                    } else {
                        // A null selection makes prepareSync scan every folder with sync enabled
                        // and, recursively, their sync-enabled subfolders.
                        prepareSync(null, isAutoSync);
                    }
                }
            }
        }
    }

    private void requestCancel() {
        // The flag is set before the notification is removed and the helper told. The worker then
        // returns at its next check without posting anything further.
        isCancelled = true;
        abortSync();
    }

    private boolean isCancelRequested() {
        return isCancelled;
    }

    /**
     * Tells the helper the sync is cancelled, then posts an auto-cancelling error notification
     * that opens GlobalActivity on the syncs tab; FLAG_ACTIVITY_SINGLE_TOP reuses that activity if
     * it is already on top.
     */
    private void notifySyncError(String msg) {
        SynchronizationServiceHelper.onSyncCancelled(this);
        Builder builder = new NotificationCompat.Builder(getBaseContext());
        builder.setContentTitle(getString(R.string.SYNCHRO_IMPOSSIBLE));
        builder.setTicker(getString(R.string.SYNCHRO_IMPOSSIBLE));
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.icon_notif_sync_error);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        Intent intent = new Intent(this, GlobalActivity.class);
        intent.putExtra("SELECTED_TAB", "syncs");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(SYNCHRO_NOTIF_ID, builder.getNotification());
    }

    /**
     * Runs on the main thread through requestCancel while the worker may still be running; the
     * worker's own checks keep it from posting a new notification afterwards.
     */
    private void abortSync() {
        JamLogger.d(this, "Sync aborted");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SYNCHRO_NOTIF_ID);
        SynchronizationServiceHelper.onSyncCancelled(this);
    }

    /**
     * Scans folders from the server and fills a SyncInfos with, per folder, the ids and total size
     * of files in TO_SYNCHRONIZE state, plus overall counts. Each scanned folder's cache status is
     * set to TO_SYNCHRONIZE or SYNCHRONIZED, and the result goes to notifySyncPreparationFinished.
     */
    private void prepareSync(final Item[] itemsToScan, boolean isAutoSync) {
        // Schedule next auto sync
        if (SynchronizationServiceHelper.isAutoSyncEnabled(this)) {
            // The next auto sync is scheduled before any scanning, so it is set even if this run
            // is cancelled or throws.
            SynchronizationServiceHelper.scheduleNextAutoSync(this);
        }
        SynchronizationServiceHelper.onSyncStarted(this);
        notifySyncPreparationStarted();
        SynchronizationServiceHelper.SyncInfos syncInfos = new SyncInfos();
        // True when the caller passed a selection: then only those folders' direct files are
        // counted and subfolders are never added.
        boolean onlyScanSelection = true;
        try {
            syncInfos.isAutoSync = isAutoSync;
            List<Item> foldersToScan;
            if (itemsToScan != null) {
                foldersToScan = new ArrayList<Item>(itemsToScan.length);
                Collections.addAll(foldersToScan, itemsToScan);
            } else {
                foldersToScan = ItemCacheService.getInstance().listFoldersWithSyncEnabled();
                onlyScanSelection = false;
            }
            OperationFactory operationFactory = new RestOperationFactoryV2();
            syncInfos.totalSizeToSync = 0;
            syncInfos.nbFilesToSync = 0;
            // The size is re-read on each pass, so subfolders appended during the full scan are
            // also visited, in breadth-first order after the folders already listed.
            for (int folderIndex = 0; folderIndex < foldersToScan.size(); folderIndex++) {
                Item curFolder = foldersToScan.get(folderIndex);
                if (isCancelRequested()) {
                    // Returning here skips notifySyncPreparationFinished; requestCancel has
                    // already removed the notification and told the helper.
                    return;
                }
                JamLogger.v(this, "Start analyzing folder " + curFolder);

                // A TEMPORARY_DISABLED folder is neither fetched nor re-marked, and it adds
                // nothing to the totals.
                if (curFolder.getSyncStatus() != SynchronizationStatus.TEMPORARY_DISABLED) {
                    ArrayList<Long> itemsToSync = new ArrayList<Long>();
                    boolean containsItemToSync = false;
                    long folderSize = 0;
                    Operation op = operationFactory.createGetFolderContentOperation(curFolder);
                    try {
                        // Fetches the folder's content from the server, blocking this worker
                        // thread until it arrives.
                        List<Item> folderContent = (List<Item>) OperationServiceV2.getInstance()
                                .executeOperationSynchronous(op);
                        for (Item item : folderContent) {
                            if (isCancelRequested()) {
                                return;
                            }
                            if (item.getSyncStatus() != SynchronizationStatus.TEMPORARY_DISABLED) {
                                if (item.isFolder()) {
                                    // Eventually add sub-folders to scan
                                    if (!onlyScanSelection && item.isSyncEnabled() && !foldersToScan.contains(item)) {
                                        foldersToScan.add(item);
                                        containsItemToSync = true;
                                    }
                                } else {
                                    // Only files in TO_SYNCHRONIZE count. Example: a folder
                                    // holding a 3 MB file to synchronize and a 1 MB file already
                                    // synchronized adds one file and 3 MB to both the totals and
                                    // folderSize.
                                    if (item.getSyncStatus() == SynchronizationStatus.TO_SYNCHRONIZE) {
                                        itemsToSync.add(item.getUniqueId());
                                        syncInfos.nbFilesToSync++;
                                        syncInfos.totalSizeToSync += item.getSize();
                                        folderSize += item.getSize();
                                        containsItemToSync = true;
                                    }
                                }
                            }
                        }
                        if (containsItemToSync) {
                            // Mark folder to sync if needed
                            if (curFolder.getSyncStatus() != SynchronizationStatus.TO_SYNCHRONIZE) {
                                ItemCacheService.getInstance().markItemWithSyncStatus(curFolder,
                                        SynchronizationStatus.TO_SYNCHRONIZE);
                            }
                            // One FolderSyncInfos per folder with something to sync; sync later
                            // downloads folders in this list's order.
                            SynchronizationServiceHelper.FolderSyncInfos folderSyncInfos = new SynchronizationServiceHelper.FolderSyncInfos(
                                    curFolder.getUniqueId(), itemsToSync, folderSize);
                            syncInfos.foldersToSync.add(folderSyncInfos);
                            JamLogger.v(this, "Folder added to sync : " + curFolder);
                        } else {
                            // No item to synchronize, set synchrnonized
                            ItemCacheService.getInstance().markItemWithSyncStatus(curFolder,
                                    SynchronizationStatus.SYNCHRONIZED);
                        }
                    } catch (Exception e1) {
                        // A failed fetch only skips this folder: its status is left as it was, it
                        // gets no entry, and the scan goes on with the next folder.
                        JamLogger.w(this, "Error while refreshing folder " + curFolder.getName()
                                + " content for analyze", e1);
                    }
                }
            }
            JamLogger.v(this, "Sync preparatin finished : " + syncInfos);
            notifySyncPreparationFinished(syncInfos);
        } catch (RuntimeException e) {
            // On an unexpected runtime error the helper is told the sync failed and an error
            // notification replaces the preparing one before the exception propagates out of
            // onHandleIntent.
            SynchronizationServiceHelper.onSyncFinished(false, this);
            notifySyncError(getString(R.string.ERROR));
            throw e;
        }
    }

    /**
     * Posts an ongoing notification, which the user cannot swipe away, for the whole scan; it is
     * later replaced under the same id.
     */
    private void notifySyncPreparationStarted() {
        // Skip notification once cancel was requested
        if (!isCancelRequested()) {
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(SYNCHRO_NOTIF_ID);

            Builder builder = new NotificationCompat.Builder(this);

            builder.setContentTitle(getString(R.string.PREPARING_SYNCHRO));
            builder.setTicker(getString(R.string.PREPARING_SYNCHRO));
            builder.setContentText(getString(R.string.ANALAZING_FILES_FOR_SYNCHRO));
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.icon_notif_syncing);
            builder.setWhen(System.currentTimeMillis());

            Intent intent = new Intent(this, GlobalActivity.class);
            intent.putExtra("SELECTED_TAB", "syncs");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            final Notification notification = builder.getNotification();
            mNM.notify(SYNCHRO_NOTIF_ID, notification);
        }
    }

    private void notifySyncPreparationFinished(SynchronizationServiceHelper.SyncInfos syncInfos) {
        // Skip notification once cancel was requested
        if (!isCancelRequested() && OperationServiceV2.getInstance().isAuthenticatedInApp()) {
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(SYNCHRO_NOTIF_ID);
            Builder builder;
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Keep 2 MB free.
            long availableSize = (availableBlocks * blockSize) - (2 * 1024 * 1024);
            // The planned size gets a 5% margin, so 1,000,000 bytes become 1,050,000 and would
            // still fit in the example above. The size comes from getTotalSyncSize, which walks
            // the cached folder tree rather than reading totalSizeToSync.
            long totalSyncSize = (long) (getTotalSyncSize(syncInfos) * 1.05);
            if (totalSyncSize > availableSize) {
                // Not enought space
                builder = new NotificationCompat.Builder(getBaseContext());
                builder.setContentTitle(getString(R.string.SYNCHRO_CANCELED));
                builder.setTicker(getString(R.string.SYNCHRO_CANCELED));
                builder.setContentText(getString(R.string.NOT_ENOUGHT_SPACE_ON_PHONE));
                builder.setSmallIcon(R.drawable.icon_notif_sync_error);
                builder.setAutoCancel(true);
                builder.setWhen(System.currentTimeMillis());
                Intent intent = new Intent(this, GlobalActivity.class);
                intent.putExtra("SELECTED_TAB", "syncs");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
                mNM.notify(SYNCHRO_NOTIF_ID, builder.getNotification());
                // Setting the flag makes any later check in this run, and notifySyncFinished, stay
                // silent until the next run clears it.
                isCancelled = true;
                // reset sync preparation infos because they are not usefull anymore.
                syncInfos = new SyncInfos();
                syncInfos.nbFilesToSync = 0;
                syncInfos.totalSizeToSync = 0;
                SynchronizationServiceHelper.onSyncPreparationCanceled(this);
            } else {
                // The helper receives the results before any of the three outcomes below is
                // chosen.
                SynchronizationServiceHelper.onSyncPreparationFinished(syncInfos, this);
                if (syncInfos.nbFilesToSync == 0) {
                    // Nothing to sync
                    builder = new NotificationCompat.Builder(getBaseContext());
                    builder.setContentTitle(getString(R.string.SYNCHO_FINISHED));
                    builder.setTicker(getString(R.string.SYNCHO_FINISHED));
                    builder.setContentText(getString(R.string.NOTHONG_TO_SYNC));
                    builder.setSmallIcon(R.drawable.icon_notif_ok);
                    builder.setAutoCancel(true);
                    builder.setWhen(System.currentTimeMillis());
                    Intent intent = new Intent(this, GlobalActivity.class);
                    intent.putExtra("SELECTED_TAB", "syncs");
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
                    mNM.notify(SYNCHRO_NOTIF_ID, builder.getNotification());
                } else if (syncInfos.isAutoSync && !SynchronizationServiceHelper.isManualSelectionEnabled(this)) {
                    JamLogger.v(this, "Auto sync & no manual selection. Start sync now");
                    SynchronizationServiceHelper.confirmSync(this, syncInfos);
                } else {
                    builder = new NotificationCompat.Builder(this);
                    builder.setContentTitle(getString(R.string.SYNCHRO_READY));
                    builder.setTicker(getString(R.string.SYNCHRO_READY));
                    builder.setContentText(getString(R.string.CLICK_TO_CONFIRM_SYNCHRO));
                    builder.setSmallIcon(R.drawable.icon_notif_syncing_2);
                    builder.setAutoCancel(true);
                    builder.setWhen(System.currentTimeMillis());

                    // Tapping the ready notification follows a pending intent built by the helper
                    // from these SyncInfos, which leads to confirmation and then to a START_SYNC
                    // run.
                    PendingIntent pi = SynchronizationServiceHelper.getConfirmSyncPendingIntent(this, syncInfos);
                    builder.setContentIntent(pi);

                    final Notification notification = builder.getNotification();
                    mNM.notify(SYNCHRO_NOTIF_ID, notification);
                }
            }
        }
    }

    /**
     * Adds up getSyncSize for each root synced folder of the current user. Only folders reachable
     * from those roots through synced subfolders contribute to the total.
     */
    private long getTotalSyncSize(SyncInfos syncInfos) {
        List<Item> rootFolders = ItemCacheService.getInstance().listRootSyncedFolders(
                OperationServiceV2.getInstance().getActualUser());
        long size = 0;
        for (Item folder : rootFolders) {
            size += getSyncSize(folder, syncInfos);
        }
        return size;
    }

    /**
     * Returns this folder's planned size plus that of all its synced subfolders, recursing once
     * per nesting level. Example: folder A planned at 2 MB with a child B at 3 MB and a grandchild
     * C with no entry gives 5 MB.
     */
    private long getSyncSize(Item folder, SyncInfos syncInfos) {
        long size = 0;
        for (FolderSyncInfos currFolderInfos : syncInfos.foldersToSync) {
            if (currFolderInfos.folderUniqueId == folder.getUniqueId()) {
                size += currFolderInfos.sizeToSync;
                // The first matching entry is taken, so a folder's size is counted at most once
                // per visit.
                break;
            }
        }
        List<Item> subFolders = ItemCacheService.getInstance().listSyncedFoldersInWithParent(folder);
        for (Item subFolder : subFolders) {
            long subFolderSize = getSyncSize(subFolder, syncInfos);
            size += subFolderSize;
        }
        return size;
    }

    /**
     * Downloads every file still in TO_SYNCHRONIZE for each folder in syncInfos, marking the
     * folder and each file SYNCHRONIZING, then SYNCHRONIZED or back to TO_SYNCHRONIZE. Per-file
     * progress is shown in the custom notification, and nbItemSynced counts only files that fully
     * succeeded.
     */
    private void sync(SyncInfos syncInfos) {
        final NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification syncingNotif;
        int nbItemSynced = 0;
        SynchronizationServiceHelper.onSyncStarted(this);
        // notifySyncStarted returns null only when a cancel is already requested; since the flag
        // cannot be cleared during the run, the first check in the loop or in notifySyncFinished
        // returns before that null is used.
        syncingNotif = notifySyncStarted(syncInfos);

        // Do the synchronizaton
        try {
            // A final reference is needed so the anonymous ProgressHandler below can update the
            // same notification.
            final Notification notification = syncingNotif;
            OperationFactory factory = new RestOperationFactoryV2();
            for (FolderSyncInfos currFolderSyncInfos : syncInfos.foldersToSync) {
                if (isCancelRequested()) {
                    return;
                }
                // The folder is read again from the cache because it may have been deleted or had
                // sync turned off since preparation.
                Item currFolder = ItemCacheService.getInstance().get(new Item(currFolderSyncInfos.folderUniqueId));
                if (currFolder == null) {
                    JamLogger.i(this, "Folder " + currFolderSyncInfos.folderUniqueId + " doesn't exist anymore. " +
                            "Sync impossible");
                } else if (!currFolder.isSyncEnabled()
                        || currFolder.getSyncStatus() == SynchronizationStatus.TEMPORARY_DISABLED) {
                    JamLogger.i(this, "Folder " + currFolder.getName() + " no more eligible for sync");
                } else {
                    JamLogger.v(this, "Syncing folder " + currFolder);

                    // Mark folder synchronizing
                    ItemCacheService.getInstance().markItemWithSyncStatus(currFolder,
                            SynchronizationStatus.SYNCHRONIZING);

                    boolean syncError = false;

                    // Files are also re-read from the cache; only those still in TO_SYNCHRONIZE
                    // are downloaded, and the others are passed over without counting.
                    List<Item> itemsToSync = ItemCacheService.getInstance().listItemsWithUniqueId(
                            currFolderSyncInfos.itemsToSync);
                    for (Item item : itemsToSync) {
                        // Cancel requested
                        if (isCancelRequested()) {
                            // No item is in progress at this point, so only the folder is reset to
                            // TO_SYNCHRONIZE.
                            onSyncCancelled(currFolder, null, null);
                            return;
                        }
                        if (item.getSyncStatus() == SynchronizationStatus.TO_SYNCHRONIZE) {
                            JamLogger.v(this, "Syncing item " + item);
                            Operation operation;
                            Item currItem = item;
                            notification.contentView.setTextViewText(R.id.txtViewCurrent, item.getName());
                            // The bar's maximum is the file size in KB, so a 3,145,728-byte file
                            // gives 3072. The same Notification and its RemoteViews are changed in
                            // place and posted again under the shared id.
                            notification.contentView.setProgressBar(R.id.progressTransfert, (int) (item.getSize() / 1024), 0, false);
                            notification.contentView.setTextViewText(R.id.txtViewSize, nbItemSynced + " / "
                                    + syncInfos.nbFilesToSync);
                            mNM.notify(SYNCHRO_NOTIF_ID, notification);
                            try {
                                ItemCacheService.getInstance().markItemWithSyncStatus(item,
                                        SynchronizationStatus.SYNCHRONIZING);
                                // Download item itself
                                final int fileSize = (int) (item.getSize() / 1024);
                                File syncFile = JamStorageManager.getInstance().getSyncFileForItem(item);
                                operation = factory.createDownloadOperation(item, syncFile, 0);
                                operation.setProgressOperationHandler(new ProgressHandler() {
                                    // One instance per download, so the 750 ms throttle restarts
                                    // for each file.
                                    private long lastTimeNotif = 0;

                                    @Override
                                    public void postProgress(Serializable progress) throws CanceledException {
                                        // Cancel requested -> do not notify
                                        if (!isCancelRequested()) {
                                            long curTime = System.currentTimeMillis();
                                            // At most one progress update every 750 ms. Progress
                                            // is taken as a byte count in a Long, so 1,572,864
                                            // bytes show as 1536 of 3072 KB; any other type shows
                                            // 0.
                                            if (curTime - lastTimeNotif >= 750) {
                                                lastTimeNotif = curTime;

                                                int fileProgress = 0;
                                                if (progress instanceof Long) {
                                                    long progressLong = ((Long) progress).longValue();
                                                    fileProgress = (int) (progressLong / 1024);
                                                }
                                                notification.contentView.setProgressBar(R.id.progressTransfert,
                                                        fileSize, fileProgress, false);
                                                mNM.notify(SYNCHRO_NOTIF_ID, notification);
                                            }
                                        }
                                    };
                                });
                                // Blocks this worker thread until the download finishes, which is
                                // why a cancel is only seen after it returns.
                                OperationServiceV2.getInstance().executeOperationSynchronous(operation);
                                JamLogger.d(this, "Item downloaded to " + syncFile);
                                if (isCancelRequested()) {
                                    // Even though the file is already on disk, the item and folder
                                    // go back to TO_SYNCHRONIZE, so a later run downloads the item
                                    // again.
                                    onSyncCancelled(currFolder, currItem, operation);
                                    return;
                                }
                                // Download item thumbnail
                                if (JamUtils.hasThumbnail(item)) {
                                    // The small and medium thumbnails are fetched in turn, each
                                    // followed by a cancel check.
                                    operation = factory.createDownloadThumbnailOperation(item, ThumbnailSize.SMALL);
                                    OperationServiceV2.getInstance().executeOperationSynchronous(operation);
                                    if (isCancelRequested()) {
                                        onSyncCancelled(currFolder, currItem, operation);
                                        return;
                                    }
                                    operation = factory.createDownloadThumbnailOperation(item, ThumbnailSize.MEDIUM);
                                    OperationServiceV2.getInstance().executeOperationSynchronous(operation);
                                    if (isCancelRequested()) {
                                        onSyncCancelled(currFolder, currItem, operation);
                                        return;
                                    }
                                    JamLogger.d(this, "Item's thumbnail downloaded");
                                }
                                // An item reaches SYNCHRONIZED only after its file and any
                                // thumbnails are all downloaded.
                                ItemCacheService.getInstance().markItemWithSyncStatus(item,
                                        SynchronizationStatus.SYNCHRONIZED);
                                nbItemSynced++;
                            } catch (Exception e) {
                                // A failure affects only this item: it returns to TO_SYNCHRONIZE,
                                // is not counted, and marks the folder as failed while the loop
                                // goes on.
                                JamLogger.w(this, "Error while downloading item " + item.getName() + "/"
                                        + item.getItemId() + " for syncing", e);
                                try {
                                    ItemCacheService.getInstance().markItemWithSyncStatus(item,
                                            SynchronizationStatus.TO_SYNCHRONIZE);
                                } catch (Exception e2) {
                                }
                                syncError = true;
                            }

                        }
                    }

                    // Remark folder to synchronize if error
                    if (syncError) {
                        // With any failed item the folder returns to TO_SYNCHRONIZE, so the next
                        // preparation scans it again.
                        try {
                            ItemCacheService.getInstance().markItemWithSyncStatus(currFolder,
                                    SynchronizationStatus.TO_SYNCHRONIZE);
                        } catch (Exception e) {
                        }
                    } else {
                        // Mark folder synchronized
                        ItemCacheService.getInstance().markItemWithSyncStatus(currFolder,
                                SynchronizationStatus.SYNCHRONIZED);
                    }
                }
            }
            JamLogger.v(this, "Sync finished. " + nbItemSynced + " items synced");
            // Full success means every planned file was synced. Example: 10 planned and 8 synced
            // shows the "not all files synced" text.
            notifySyncFinished(nbItemSynced >= syncInfos.nbFilesToSync);
        } catch (SQLiteDiskIOException e) {
            // Both handlers report a failed sync to the helper and post the error notification;
            // unlike prepareSync, the exception is not rethrown.
            SynchronizationServiceHelper.onSyncFinished(false, this);
            notifySyncError(getString(R.string.ERROR));
        } catch (RuntimeException e) {
            SynchronizationServiceHelper.onSyncFinished(false, this);
            notifySyncError(getString(R.string.ERROR));
        }
    }

    /**
     * Builds the progress notification from a custom layout holding a file name, a count, a
     * progress bar and a cancel button, posts it, and returns it so sync can update it. It returns
     * null when a cancel is already requested.
     */
    private Notification notifySyncStarted(SyncInfos syncInfos) {
        Notification syncingNotif;
        if (isCancelRequested()) {
            syncingNotif = null;
        } else {
            final NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(SYNCHRO_NOTIF_ID);

            RemoteViews transferView = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.notification_transfert_progress_v2);
            transferView.setImageViewResource(R.id.imgIcon, R.drawable.icon_notif_syncing);
            transferView.setTextViewText(R.id.txtViewSize, "0 / " + syncInfos.nbFilesToSync);

            // Use Notification directly before HONEYCOMB and NotificationCompat otherwise
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                syncingNotif = new Notification(R.drawable.icon_notif_syncing, getString(R.string.SYNCHRONIZING),
                        System.currentTimeMillis());
                syncingNotif.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                syncingNotif.contentView = transferView;
            } else {
                Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setOngoing(true);
                builder.setOnlyAlertOnce(true);
                builder.setSmallIcon(R.drawable.icon_notif_syncing);
                builder.setTicker(getString(R.string.SYNCHRONIZING));
                builder.setWhen(System.currentTimeMillis());
                builder.setContent(transferView);
                syncingNotif = builder.getNotification();
            }

            Intent intent = new Intent(this, GlobalActivity.class);
            intent.putExtra("SELECTED_TAB", "syncs");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            syncingNotif.contentIntent = contentIntent;

            // The cancel button starts this service with the cancel command, which onStartCommand
            // handles on the main thread while the worker is busy with the sync.
            Intent cancelIntent = new Intent(this, getClass());
            cancelIntent.setAction(INTENT_CANCEL_SYNC);
            cancelIntent.putExtra("command", INTENT_CANCEL_SYNC);
            // FLAG_CANCEL_CURRENT drops any existing matching pending intent and creates a new
            // one.
            PendingIntent cancelPending = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            syncingNotif.contentView.setOnClickPendingIntent(R.id.btnCancel, cancelPending);

            mNM.notify(SYNCHRO_NOTIF_ID, syncingNotif);
        }
        return syncingNotif;
    }

    /**
     * Posts the final notification only when the run was not cancelled. The helper is told the
     * sync finished successfully even when some files failed; in that case only the text changes.
     */
    private void notifySyncFinished(boolean syncSuccessfull) {
        if (!isCancelRequested()) {
            SynchronizationServiceHelper.onSyncFinished(true, this);
            final NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(SYNCHRO_NOTIF_ID);
            Builder builder = new NotificationCompat.Builder(getBaseContext());
            builder.setContentTitle(getString(R.string.SYNCHO_FINISHED));
            builder.setTicker(getString(R.string.SYNCHO_FINISHED));
            if (!syncSuccessfull) {
                builder.setContentText(getString(R.string.ALL_FILES_NOT_SYNCED));
            } else {
                builder.setContentText(getString(R.string.SYNCHRO_FINISHED_DETAILS));
            }
            builder.setSmallIcon(R.drawable.icon_notif_ok);
            builder.setWhen(System.currentTimeMillis());
            Intent intent = new Intent(this, GlobalActivity.class);
            intent.putExtra("SELECTED_TAB", "syncs");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            builder.setAutoCancel(true);
            mNM.notify(SYNCHRO_NOTIF_ID, builder.getNotification());
        }
    }

    /**
     * Reset the state of the current folder and item after a cancellation of a synchro in progress.
     **/
    private void onSyncCancelled(Item currFolder, Item currItem, Operation currOperation) {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears the progress notification, which otherwise would stay ongoing after the worker
        // returns.
        mNM.cancel(SYNCHRO_NOTIF_ID);
        // Cancel current operation
        if (currOperation != null) {
            // The operation has already returned when this runs, since all operations here are
            // synchronous.
            OperationServiceV2.getInstance().cancelOperation(currOperation);
        }
        // Reset Folder sync state
        if (currFolder != null) {
            ItemCacheService.getInstance().markItemWithSyncStatus(currFolder, SynchronizationStatus.TO_SYNCHRONIZE);
        }
        // Reset Item sync state
        if (currItem != null) {
            ItemCacheService.getInstance().markItemWithSyncStatus(currItem, SynchronizationStatus.TO_SYNCHRONIZE);
        }
    }

    /**
     * An Activity that only hosts the confirmation dialog for a prepared sync, reading the
     * SyncInfos under the same extra key that START_SYNC uses. Confirming hands those infos to the
     * helper; dismissing the dialog finishes the activity.
     */
    public static class ConfirmSynchroDialog extends Activity {
        /**
         * Non-null while this activity owns a dialog that is showing; the dismiss listener nulls
         * it before finishing.
         */
        AlertDialog dialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Close sync ready notification
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SYNCHRO_NOTIF_ID);

            final SyncInfos syncInfos = (SyncInfos) getIntent().getSerializableExtra(
                    "extra_sync_prepare_infos");
            // Ask confirmation by dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmSynchroDialog.this);
            builder.setTitle(R.string.CONFIRM_SYNCHO);
            // The message is filled with the number of files, the number of folders and the total
            // size as a readable string.
            builder.setMessage(getString(R.string.CONFIRM_SYNC_DETAILS, syncInfos.nbFilesToSync,
                    syncInfos.foldersToSync.size(), JamUtils.sizeToString(syncInfos.totalSizeToSync, this)));
            builder.setPositiveButton(getString(R.string.SYNCHRONIZE), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Start syncing
                    SynchronizationServiceHelper.confirmSync(ConfirmSynchroDialog.this, syncInfos);
                }
            });
            // The negative button only dismisses the dialog, and dismissing finishes the activity.
            builder.setNegativeButton(getString(android.R.string.cancel), null);
            // Android calls this on back or on a touch outside the dialog, not on the negative
            // button, so only those ways of leaving reschedule the auto sync.
            builder.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Schedule next verif for auto-sync
                    if (SynchronizationServiceHelper.isAutoSyncEnabled(ConfirmSynchroDialog.this)) {
                        SynchronizationServiceHelper.scheduleNextAutoSync(ConfirmSynchroDialog.this);
                    }
                };
            });
            dialog = builder.show();
            // The dismiss listener is attached to the dialog returned by show; the null check lets
            // the activity finish only while the field still refers to a dialog.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (ConfirmSynchroDialog.this.dialog != null) {
                        ConfirmSynchroDialog.this.dialog = null;
                        finish();
                    }
                }
            });
        }

        @Override
        protected void onDestroy() {
            // Dismisses a dialog still showing when the activity is destroyed, so its window does
            // not outlive the activity.
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onDestroy();
        }
    }

}
