package com.ixlalor.jam.mobile.android.tablet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixlalor.jam.mobile.android.rest.common.LocalBroadcastManager;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.tablet.ui.SyncFullConfirmActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Static helpers for synchronization. All state lives in the "IXLALOR_JAM_PREF" preferences.
 * Commands go to the service class given by JamApplication.getSynchronizationService(), with the
 * action in EXTRA_COMMAND: PREPARE_SYNC, START_SYNC or CANCEL_SYNC.
 */
public class SynchronizationServiceHelper {

    public final static String INTENT_SYNC_STARTED = "com.odrive.jam.SYNC_STARTED";
    public final static String INTENT_SYNC_FINISHED = "com.odrive.jam.SYNC_FINISHED";
    public final static String INTENT_SYNC_PREPARATION_FINISHED = "com.odrive.jam.SYNC_PREPARATION_FINISHED";

    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_SYNC_PREPARE_INFOS = "extra_sync_prepare_infos";
    public static final String EXTRA_AUTO_SYNC = "auto_sync";

    /**
     * Check whether a synchronization is running.
     * 
     * @param context
     * @return
     */
    public static boolean isSyncRunning(Context context) {
        final SharedPreferences pref = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        // Set by onSyncStarted. Cleared by onSyncFinished, onSyncPreparationFinished,
        // onSyncPreparationCanceled and clearSyncParemeters.
        return pref.getBoolean("PREF_SYNC_RUNNING", false);
    }

    /**
     * Run the sync confirmation dialog
     * 
     * @param context
     * @param syncInfos
     */
    public static void showConfirmSynchroDialog(final Context context, SyncInfos syncInfos) {
        // launch allow sync dialog
        final Intent intentSyncConfirmation = new Intent(context, SyncFullConfirmActivity.class);
        intentSyncConfirmation.putExtra(EXTRA_SYNC_PREPARE_INFOS, syncInfos);
        context.startActivity(intentSyncConfirmation);
    }

    /**
     * Start synchronization preparation step with all cloud content.
     * 
     * @param context
     */
    public static void startSyncPreparation(final Context context) {
        final JamApplication application = getApplication(context);
        final Intent prepareRequestService;

        if (context != null) {
            prepareRequestService = new Intent(context, application.getSynchronizationService()).putExtra(
                    EXTRA_COMMAND, "com.ixlalor.jam.mobile.android.tablet.PREPARE_SYNC");
            context.startService(prepareRequestService);
        }
    }

    /**
     * Start synchronization preparation step.
     * 
     * @param context
     * @param listItems
     */
    public static void startSyncPreparation(final Context context, final Item[] listItems) {
        final JamApplication application = getApplication(context);
        final Intent prepareRequestService;

        if (context != null) {
            // Intent extras take a Parcelable[], so the items are copied into one. Each element
            // must be Parcelable, or arraycopy throws ArrayStoreException.
            final Parcelable[] parcelableItems = new Parcelable[listItems.length];
            System.arraycopy(listItems, 0, parcelableItems, 0, listItems.length);

            prepareRequestService = new Intent(context, application.getSynchronizationService()).putExtra(
                    EXTRA_COMMAND, "com.ixlalor.jam.mobile.android.tablet.PREPARE_SYNC")
                    .putExtra("items", parcelableItems);
            context.startService(prepareRequestService);
        }
    }

    /**
     * Launch synchronization after confirmation.
     * 
     * @param context
     * @param syncInfos
     */
    public static void confirmSync(final Context context, final SyncInfos syncInfos) {
        final JamApplication application = getApplication(context);
        final Intent confirmSyncService;

        if (context != null) {
            confirmSyncService = new Intent(context, application.getSynchronizationService()).putExtra(EXTRA_COMMAND,
                    "com.ixlalor.jam.mobile.android.tablet.START_SYNC").putExtra(EXTRA_SYNC_PREPARE_INFOS, syncInfos);
            context.startService(confirmSyncService);
        }
    }

    /**
     * Cancel the running synchronization.
     * 
     * @param context
     */
    public static void cancelSync(final Context context) {
        final JamApplication application = getApplication(context);
        final Intent cancelSyncService;

        if (context != null) {
            cancelSyncService = new Intent(context, application.getSynchronizationService()).putExtra(EXTRA_COMMAND,
                    "com.ixlalor.jam.mobile.android.tablet.CANCEL_SYNC");
            context.startService(cancelSyncService);
        }
    }

    /**
     * Setup next automatic synchronization in the number of minutes stored in the auto sync frequency preference.
     */
    public static void scheduleNextAutoSync(final Context context) {
        // Throws IllegalStateException when auto sync is off, so callers check isAutoSyncEnabled
        // first.
        if (isAutoSyncEnabled(context)) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("IXLALOR_JAM_PREF",
                    Context.MODE_PRIVATE);
            final String freqValue = sharedPreferences.getString("PREF_AUTO_SYNC_FREQ", null);
            if (TextUtils.isEmpty(freqValue)) {
                throw new IllegalArgumentException("Auto sync frequency is null");
            }
            // The frequency is stored as a string of minutes. A non-numeric value throws
            // NumberFormatException. Example: "30" read at 10:00 schedules the next sync for
            // 10:30.
            int freqMin = Integer.parseInt(freqValue);

            // get date to next sync
            final Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, freqMin);
            final Date nextSync = c.getTime();

            scheduleAutoSyncToDate(nextSync, context);
        } else {
            throw new IllegalStateException("Auto sync not enabled. Canno't schedule next auto sync");
        }
    }

    /**
     * Schedule next auto sync to a given date.
     * 
     * @param d
     * @param context
     */
    public static void scheduleAutoSyncToDate(final Date d, final Context context) {
        // The pending intent is rebuilt with FLAG_CANCEL_CURRENT, so an alarm set earlier through
        // the old one can no longer fire. Only one auto sync alarm is ever live.
        final PendingIntent autoSyncPengingIntent = getAutoSyncPendingIntent(context);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Changing the device clock moves
        // when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, d.getTime(), autoSyncPengingIntent);

        final SharedPreferences sharedPreferences = context.getSharedPreferences("IXLALOR_JAM_PREF",
                Context.MODE_PRIVATE);
        final Editor editor = sharedPreferences.edit();
        // Persisted so JamApplication.onCreate can re-arm the alarm. 0 is read back as "none
        // scheduled".
        editor.putLong("PREF_AUTO_SYNC_NEXT_SYNC_DATE", d.getTime());
        editor.commit();
    }

    /**
     * Cancel next schedule auto sync.
     * 
     * @param context
     */
    public static void cancelNextAutoSync(final Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel matches by intent filter, not extras. The freshly built intent
        // therefore matches the alarm set by scheduleAutoSyncToDate.
        alarmManager.cancel(getAutoSyncPendingIntent(context));

        final SharedPreferences sharedPreferences = context.getSharedPreferences("IXLALOR_JAM_PREF",
                Context.MODE_PRIVATE);
        final Editor editor = sharedPreferences.edit();
        editor.remove("PREF_AUTO_SYNC_NEXT_SYNC_DATE");
        editor.commit();
    }

    /**
     * Call when start synchronization.
     * 
     * @param context
     */
    public static void onSyncStarted(final Context context) {
        // sync start : set in prefs.
        final SharedPreferences pref = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        final Editor editor = pref.edit();
        editor.putBoolean("PREF_SYNC_RUNNING", true);
        editor.commit();

        // send sync start intent
        final Intent startIntent = new Intent(INTENT_SYNC_STARTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(startIntent);
    }

    /**
     * Call when synchronization is finished (succesfull or not). Reinschedule next auto sync.
     * 
     * @param successful
     * @param context
     */
    public static void onSyncFinished(final boolean successful, final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        final Editor editor = pref.edit();
        editor.putBoolean("PREF_SYNC_RUNNING", false);
        // The last sync date moves only on success, while rescheduling below also runs after a
        // failure or cancel.
        if (successful) {
            // sync finished, notify LAST_SYNC_DATE
            editor.putLong("PREF_LAST_SYNC_DATE", Calendar.getInstance().getTimeInMillis());
        }
        editor.commit();

        if (isAutoSyncEnabled(context)) {
            // schedule next sync
            scheduleNextAutoSync(context);
        }
        // send sync finished intent
        final Intent finishIntent = new Intent(INTENT_SYNC_FINISHED);
        // Receivers must read the extra under this exact key, "succesfull".
        finishIntent.putExtra("succesfull", successful);
        LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
    }

    /**
     * Call when synchronization preparation step is finished.
     * 
     * @param syncInfos
     * @param context
     */
    public static void onSyncPreparationFinished(SyncInfos syncInfos, final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        final Editor editor = pref.edit();
        editor.putBoolean("PREF_SYNC_RUNNING", false);
        // if no files to sync, notify sync is done
        if (syncInfos.nbFilesToSync == 0) {
            // notify last sync date
            editor.putLong("PREF_LAST_SYNC_DATE", Calendar.getInstance().getTimeInMillis());
            if (isAutoSyncEnabled(context)) {
                // schedule next sync
                scheduleNextAutoSync(context);
            }
        }
        // scheduleNextAutoSync commits the next-sync date through its own editor before this
        // commit runs.
        editor.commit();

        // send sync preparation finished intent
        final Intent finishIntent = new Intent(INTENT_SYNC_PREPARATION_FINISHED);
        finishIntent.putExtra(EXTRA_SYNC_PREPARE_INFOS, syncInfos);
        LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
    }

    /**
     * Called when canceling sync preparation step. Inform user sync is cancelled thanks to intent broadcast and
     * reschedule next automatic synchronization.
     * 
     * @param context
     */
    public static void onSyncPreparationCanceled(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        final Editor editor = pref.edit();
        editor.putBoolean("PREF_SYNC_RUNNING", false);
        if (isAutoSyncEnabled(context)) {
            // schedule next sync
            scheduleNextAutoSync(context);
        }
        editor.commit();

        // send sync preparation finished intent
        final Intent finishIntent = new Intent(INTENT_SYNC_PREPARATION_FINISHED);
        // Unlike onSyncPreparationFinished, this broadcast carries no EXTRA_SYNC_PREPARE_INFOS.
        LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
    }

    /**
     * Call when canceling total sync step.
     * 
     * @param context
     */
    public static void onSyncCancelled(final Context context) {
        // send sync finished intent with result non succesfull
        onSyncFinished(false, context);
    }

    /**
     * Return next auto sync date. (null if no scheduled sync)
     * 
     * @param context
     * @return
     */
    public static Date getNextAutoSyncDate(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("IXLALOR_JAM_PREF",
                Context.MODE_PRIVATE);
        // 0 stands for "not set", so a date at the epoch cannot be told apart from no date.
        final long dateVal = sharedPreferences.getLong("PREF_AUTO_SYNC_NEXT_SYNC_DATE", 0);
        return dateVal == 0 ? null : new Date(dateVal);
    }

    /**
     * Return last synchronization date. (null if not already synchronized)
     * 
     * @param context
     * @return
     */
    public static Date getLastSyncDate(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        final long dateVal = pref.getLong("PREF_LAST_SYNC_DATE", 0);
        return dateVal == 0 ? null : new Date(dateVal);
    }

    /**
     * Check if auto synchronization is enabled
     * 
     * @param context
     */
    public static boolean isAutoSyncEnabled(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("IXLALOR_JAM_PREF",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("PREF_AUTO_SYNC_ENABLED", false);
    }

    /**
     * Check if manual selection is enabled
     * 
     * @param context
     */
    public static boolean isManualSelectionEnabled(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("IXLALOR_JAM_PREF",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("PREF_AUTO_SYNC_MANUAL", false);
    }

    /**
     * Check if wifi only is enabled
     * 
     * @param context
     */
    public static boolean isWifiOnlyEnabled(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("IXLALOR_JAM_PREF",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("PREF_AUTO_SYNC_ONLY_WIFI", false);
    }

    /**
     * Create pending intent for displaying confirmation synchro dialog.
     * 
     * @param context
     * @param result
     */
    public static PendingIntent getConfirmSyncPendingIntent(final Context context, SyncInfos result) {
        Intent intent = new Intent();
        intent.putExtra(SynchronizationServiceHelper.EXTRA_SYNC_PREPARE_INFOS, result);

        // Auto sync results need confirmation only when manual selection is on. Otherwise this
        // throws, and callers must not ask for it. Non-auto results go to ConfirmSynchroDialog.
        if (result.isAutoSync) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("IXLALOR_JAM_PREF",
                    Context.MODE_PRIVATE);
            if (!sharedPreferences.getBoolean("PREF_AUTO_SYNC_MANUAL", false)) {
                throw new IllegalStateException(
                        "Auto sync && manual selection disabled, no need for confirmation");
            }
            intent.setClass(context, SyncFullConfirmActivity.class);
        } else {
            intent.setClass(context, SynchronizationIntentService.ConfirmSynchroDialog.class);
        }
        // create pendind intent
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 111, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Request code 111 with FLAG_CANCEL_CURRENT: each call invalidates the previous
        // confirmation intent, so only the latest SyncInfos is delivered.
        return pendingIntent;
    }

    private static PendingIntent getAutoSyncPendingIntent(final Context context) {
        final JamApplication application = getApplication(context);
        final Intent prepareRequestService;

        if (context == null) {
            return null;
        } else {
            // EXTRA_AUTO_SYNC marks an alarm-triggered preparation, unlike the ones started by
            // startSyncPreparation.
            prepareRequestService = new Intent(context, application.getSynchronizationService()).putExtra(
                    EXTRA_COMMAND, "com.ixlalor.jam.mobile.android.tablet.PREPARE_SYNC").putExtra(EXTRA_AUTO_SYNC,
                    true);

            // get the pending intent
            final PendingIntent pendingIntent = PendingIntent.getService(context, 10, prepareRequestService,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            return pendingIntent;
        }
    }

    /**
     * Class represents synchronization information.
     */
    public static class SyncInfos implements Serializable {

        private static final long serialVersionUID = 4593721424647705339L;

        /**
         * Travels as a Serializable intent extra, so every member, including each folder's
         * itemsToSync list, must be serializable.
         */
        public List<FolderSyncInfos> foldersToSync = new ArrayList<FolderSyncInfos>();

        public boolean isAutoSync;

        // Total size of all the files to be synced in bytes
        public long totalSizeToSync;

        // number of files to be synced
        public int nbFilesToSync;

        @Override
        public String toString() {
            // The folder list is left out of this text.
            return "SyncInfos [totalSizeToSync=" + totalSizeToSync + ", nbFilesToSync=" + nbFilesToSync + "]";
        }
    }

    public static class FolderSyncInfos implements Serializable {

        private static final long serialVersionUID = -3786221681356170628L;

        // id of the folder
        public long folderUniqueId;

        // id of all the items to sync in this folder
        public List<Long> itemsToSync;

        // size of all the items to sync in this folder
        public long sizeToSync;

        public FolderSyncInfos(long folderId, List<Long> itemsId, long size) {
            folderUniqueId = folderId;
            // The list is stored by reference, not copied.
            itemsToSync = itemsId;
            sizeToSync = size;
        }
    }

    /**
     * The running flag and the enabled flag are read before the preferences are wiped. After
     * removal they read as false, and the running sync and pending alarm would no longer be
     * cancelled.
     */
    public static void clearSyncParemeters(final Context context) {
        if (isSyncRunning(context)) {
            cancelSync(context);
        }
        if (isAutoSyncEnabled(context)) {
            // cancel the scheduled auto sync
            SynchronizationServiceHelper.cancelNextAutoSync(context);
        }

        // clear the preferences
        final SharedPreferences sharedPreferences = context.getSharedPreferences("IXLALOR_JAM_PREF",
                Context.MODE_PRIVATE);
        final Editor editor = sharedPreferences.edit();
        editor.remove("PREF_SYNC_RUNNING");
        editor.remove("PREF_LAST_SYNC_DATE");
        editor.remove("PREF_AUTO_SYNC_ENABLED");
        editor.remove("PREF_AUTO_SYNC_FREQ");
        editor.remove("PREF_AUTO_SYNC_MANUAL");
        editor.remove("PREF_AUTO_SYNC_ONLY_WIFI");
        editor.remove("PREF_AUTO_SYNC_NEXT_SYNC_DATE");

        editor.commit();
    }

    /**
     * Returns null when the application context is not a JamApplication. The context itself must
     * be non-null.
     */
    protected static JamApplication getApplication(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (JamApplication.class.isAssignableFrom(applicationContext.getClass())) {
            return (JamApplication) applicationContext;
        }
        return null;
    }
}
