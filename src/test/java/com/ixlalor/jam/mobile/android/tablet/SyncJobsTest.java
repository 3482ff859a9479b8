/*
 * Runs synchronization end to end under Robolectric against a StubServer whose "My files" holds
 * a.txt and b.txt, with Wi-Fi and free device space set in setUp. Tests log in and mark "My
 * files", then hand each intent the app starts to the sync service by hand. run() builds the
 * service once, calls startCommand with a rising startId, waits until the service's stopSelf id
 * matches and then idles the main looper. nextSyncIntent drains the application's queue of started
 * services, so intents are read in the order the app issued them, each only once. Results are read
 * from the sync notification, toasts, dialogs, the item cache and the scheduled alarms.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item.SynchronizationStatus;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.iveco.IvecoSynchronizationIntentService;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.SyncFullConfirmActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.SyncedFolderListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Synchronization jobs, from the app's start against the stand-in: the synced folders tab, sync
 * all and its confirmation, cancel, auto sync at its alarm, and the alarm re-armed at boot and at
 * start. The sync service is started by the app and run here as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * A fresh directory for each test, holding the server's storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;
    private Context context;
    /**
     * Built on the first intent handed to the service and kept for the rest of the test.
     */
    private ServiceController<IvecoSynchronizationIntentService> service;
    /**
     * Rises by one for each startCommand, so awaitWorker can tell when the service has stopped
     * itself for the latest intent.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The server starts here, but only tests that log in launch the app.
        app = new AppDriver(StubServer.start(0, 0, folder.newFolder("storage"), new File("stubs/server/data")));
        context = RuntimeEnvironment.getApplication();
        // Wi-Fi is the default network, so sync runs without the mobile-network question.
        network(ConnectivityManager.TYPE_WIFI);
        // 200 MB free on the device.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // mkdirs makes "My files" and any missing parent.
        File myFiles = new File(app.server.storageRoot("jdoe"), "My files");
        myFiles.mkdirs();
        // 5 bytes here and 6 below: two files and 11 bytes in all, the numbers the sync
        // confirmation shows.
        write(new File(myFiles, "a.txt"), "hello");
        write(new File(myFiles, "b.txt"), "world!");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void theSyncedFoldersTabShowsPreviewsAndChangesTheMarkedFolders() throws Exception {
        FragmentActivity activity = logInAndMarkMyFiles();
        selectTab("syncs");
        ListView tree = syncedFolders();
        // Only "My files" is marked, so the tree has one row.
        assertEquals(1, tree.getCount());
        View row = tree.getAdapter().getView(0, null, tree);
        assertEquals("My files", text(row, R.id.txtViewName));
        // A folder never synced shows this text in place of a size.
        assertEquals(context.getString(R.string.NEVER_SYNCED), text(row, R.id.txtViewSize));
        // The icon is checked by the drawable resource it was made from.
        assertStatusIcon(row, R.drawable.icon_sync_to_sync);

        // "Go to" opens the folder in the files tab.
        row.findViewById(R.id.btnGoTo).performClick();
        app.idle();
        // "Go to" switches to the files tab.
        assertEquals("files", ((GlobalActivity) activity).getSupportActionBar().getSelectedTab().getTag());
        // The folder's files are listed there.
        waitForRow("a.txt");

        // A tap shows the folder's content.
        selectTab("syncs");
        // The list is looked up again after the tab change.
        tree = syncedFolders();
        // An item click with a fresh row view.
        tree.performItemClick(tree.getAdapter().getView(0, null, tree), 0, tree.getAdapter().getItemId(0));
        app.idle();
        // The preview is a dialog fragment tagged "preview".
        DialogFragment preview = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("preview");
        ListView content = (ListView) preview.getView().findViewById(android.R.id.list);
        // Both files of the folder.
        assertEquals(2, content.getCount());
        preview.dismiss();

        // Pausing the sync twice puts it back.
        tick(syncedFolders(), 0);
        // Ticking row 0 starts the action mode, and disable sync flips the folder between paused
        // and to-sync.
        actionModeItem(R.id.menu_disable_sync);
        // syncedRow builds a fresh row view, so the icon reflects the new status.
        assertStatusIcon(syncedRow(), R.drawable.icon_sync_disabled);
        tick(syncedFolders(), 0);
        actionModeItem(R.id.menu_disable_sync);
        assertStatusIcon(syncedRow(), R.drawable.icon_sync_to_sync);

        tick(syncedFolders(), 0);
        // Unsync drops the folder from the tree.
        actionModeItem(R.id.menu_unsync);
        assertEquals(0, syncedFolders().getCount());
    }

    @Test
    public void syncAllDownloadsWhatTheConfirmationShows() throws Exception {
        FragmentActivity activity = logInAndMarkMyFiles();
        // prepareAndConfirm runs the preparation and returns the start intent the confirmation
        // issued.
        Intent start = prepareAndConfirm(activity);

        // The download runs on the service's worker; run returns once the service stops itself.
        run(start);
        Item myFiles = cachedRoot("My files");
        // Every cached child of "My files" has a non-empty local copy and is SYNCHRONIZED.
        for (Item file : ItemCacheService.getInstance().listItemsWithParent(myFiles, false)) {
            File synced = JamStorageManager.getInstance().getSyncFileForItem(file);
            assertTrue(file.getName(), synced.length() > 0);
            assertEquals(SynchronizationStatus.SYNCHRONIZED, file.getSyncStatus());
        }
        // cachedRoot is read again, so the folder's status comes fresh from the cache.
        assertEquals(SynchronizationStatus.SYNCHRONIZED, cachedRoot("My files").getSyncStatus());
        assertEquals(context.getString(R.string.SYNCHO_FINISHED), ShadowToast.getTextOfLatestToast());
        Notification done = syncNotification();
        assertEquals(context.getString(R.string.SYNCHRO_FINISHED_DETAILS), done.extras.getString(Notification.EXTRA_TEXT));

        // Its tap brings the synced folders back.
        selectTab("files");
        // The notification's content intent reaches the running activity as a new intent; pausing
        // and then resuming lets resume-time code act on it.
        app.controller.newIntent(shadowOf(done.contentIntent).getSavedIntent());
        app.controller.pause().resume();
        app.idle();
        // It lands on the synced folders tab.
        assertEquals("syncs", ((GlobalActivity) activity).getSupportActionBar().getSelectedTab().getTag());
    }

    @Test
    public void onAMobileNetworkTheSyncAsksFirst() throws Exception {
        logInAndMarkMyFiles();
        selectTab("syncs");
        // The mobile network is set after marking, so only the sync-all step sees it.
        network(ConnectivityManager.TYPE_MOBILE);
        shadowOf(app.activity()).clickMenuItem(R.id.menu_sync_all);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.CONFIRM_SYNC_ON_MOBILE_CONNECTION), shadowOf(ask).getMessage());
        // Nothing is started before the answer.
        assertNull(nextSyncIntent());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming starts the preparation.
        assertEquals(SynchronizationIntentService.INTENT_PREPARE_SYNC, nextSyncIntent().getStringExtra("command"));
    }

    /**
     * Cancel from the progress notification while a file is coming: the sync stops after it, the
     * rest stays to be synchronized, and the service stops once the cancel is handled. An auto
     * sync asked meanwhile is ignored.
     */
    @Test
    public void theNotificationCancelStopsTheSync() throws Exception {
        FragmentActivity activity = logInAndMarkMyFiles();
        Intent start = prepareAndConfirm(activity);
        // Reflection reads the server's private lock object.
        Object server = field(app.server, "lock");
        // Holding its monitor keeps any server code that synchronizes on it waiting, so the sync
        // stays in progress through the steps below.
        synchronized (server) {
            service.withIntent(start).startCommand(0, ++startId);
            // The main looper is not idled while waiting, so only the worker moves on; the wait
            // ends once a notification with a progress view is up.
            waitWithoutIdle(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return syncNotification() != null && syncNotification().contentView != null;
                }
            });
            // The auto sync arrives while the sync is running.
            service.withIntent(autoSyncIntent()).startCommand(0, ++startId);
            // The notification's RemoteViews are inflated so that its Cancel button can be
            // clicked.
            View progress = syncNotification().contentView.apply(context, new FrameLayout(context));
            // Cancel starts the service with a new intent, taken on the next line.
            progress.findViewById(R.id.btnCancel).performClick();
            // Handed over while the lock is still held, so the cancel lands during the download.
            service.withIntent(nextSyncIntent()).startCommand(0, ++startId);
        }
        // With the lock released, waits until the service stops itself for the last id.
        awaitWorker();
        app.idle();

        // The notification is removed on cancel.
        assertNull(syncNotification());
        assertEquals(context.getString(R.string.SYNCHRO_CANCELED), ShadowToast.getTextOfLatestToast());
        assertFalse(SynchronizationServiceHelper.isSyncRunning(context));
        // The folder stays TO_SYNCHRONIZE.
        assertEquals(SynchronizationStatus.TO_SYNCHRONIZE, cachedRoot("My files").getSyncStatus());
        int synced = 0;
        for (Item file : ItemCacheService.getInstance().listItemsWithParent(cachedRoot("My files"), false)) {
            synced += file.getSyncStatus() == SynchronizationStatus.SYNCHRONIZED ? 1 : 0;
        }
        assertEquals(0, synced);
        // The stopSelf id is the cancel's, the last startId given.
        assertEquals(startId, shadowOf(service.get()).getStopSelfId());
    }

    /**
     * Auto sync set in the profile: its alarm starts the preparation in a new process, which logs
     * in to the server first, then syncs without asking.
     */
    @Test
    public void theAutoSyncAlarmSyncsInANewProcess() throws Exception {
        logInAndMarkMyFiles();
        selectTab("profile");
        ListView categories = (ListView) find("profile:left").getView().findViewById(android.R.id.list);
        // Auto sync is the last category of the profile list.
        int autoSync = categories.getCount() - 1;
        categories.performItemClick(categories.getAdapter().getView(autoSync, null, categories), autoSync, autoSync);
        app.idle();
        // Ticking the box arms the alarm.
        find("profile:right").getView().findViewById(R.id.cbxEnableAutoSync).performClick();
        app.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 1440 minutes times 60000 ms is 86,400,000 ms, so the alarm lies one day ahead, within a
        // minute.
        assertEquals(System.currentTimeMillis() + 1440 * 60000L, alarm.triggerAtTime, 60000);

        // Destroying the activity, resetting the singletons and running the application's onCreate
        // again model a new process.
        app.controller.pause().stop().destroy();
        AppTestSupport.resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        // The alarm's pending intent is handed to the service.
        run(shadowOf(alarm.operation).getSavedIntent());
        // Logged in again, the preparation is handed back to the service.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the login step to start a service.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
            }
        });
        // The handed-back preparation runs without asking; a start intent follows and nothing
        // more.
        run(nextSyncIntent("PREPARE_SYNC"));
        Intent start = nextSyncIntent("START_SYNC");
        assertNull(nextSyncIntent());
        run(start);
        assertEquals(SynchronizationStatus.SYNCHRONIZED, cachedRoot("My files").getSyncStatus());
        // The notification's title reports the sync finished.
        assertEquals(context.getString(R.string.SYNCHO_FINISHED), syncNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootAndTheAppStartArmTheAutoSyncAgain() throws Exception {
        // One hour ahead.
        long next = System.currentTimeMillis() + 3600000L;
        // Frequency "60", in minutes going by the later check of now plus 3,600,000 ms.
        context.getSharedPreferences("IXLALOR_JAM_PREF", 0).edit().putBoolean("PREF_AUTO_SYNC_ENABLED", true)
                .putString("PREF_AUTO_SYNC_FREQ", "60").putLong("PREF_AUTO_SYNC_NEXT_SYNC_DATE", next).commit();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Boot re-arms the alarm at the kept date.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(next, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // The application's onCreate arms it again at the same date, with the prepare command.
        RuntimeEnvironment.getApplication().onCreate();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(next, alarm.triggerAtTime);
        assertEquals(SynchronizationIntentService.INTENT_PREPARE_SYNC,
                shadowOf(alarm.operation).getSavedIntent().getStringExtra("command"));

        // With no date kept, boot counts the frequency from now.
        context.getSharedPreferences("IXLALOR_JAM_PREF", 0).edit().remove("PREF_AUTO_SYNC_NEXT_SYNC_DATE").commit();
        // Boot again, now with no date kept.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // 3,600,000 ms is 60 minutes from now, within a minute.
        assertEquals(System.currentTimeMillis() + 3600000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime,
                60000);
    }

    /**
     * With no user logged in, an alarm left armed ends at the login check: an error, no
     * preparation, no sync left running.
     */
    @Test
    public void withNoUserTheSyncStopsAtTheLoginCheck() throws Exception {
        // The configuration starts with no user logged in.
        AppTestSupport.startConfiguration();
        // Built straight with the auto sync intent, since run() is not used here.
        service = Robolectric.buildService(IvecoSynchronizationIntentService.class, autoSyncIntent()).create();
        service.startCommand(0, ++startId);
        awaitWorker();

        Notification error = syncNotification();
        // The error names the failed authentication.
        assertEquals(context.getString(R.string.CANT_AUTHENTIFY), error.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(SynchronizationServiceHelper.isSyncRunning(context));
    }

    @Test
    public void autoSyncRulesWifiOnlyAndManualSelection() throws Exception {
        logInAndMarkMyFiles();
        // Wi-Fi only and manual selection are both on.
        context.getSharedPreferences("IXLALOR_JAM_PREF", 0).edit().putBoolean("PREF_AUTO_SYNC_ONLY_WIFI", true)
                .putBoolean("PREF_AUTO_SYNC_MANUAL", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network, auto sync stops and says so in the notification.
        run(autoSyncIntent());
        assertEquals(context.getString(R.string.NOT_CONNECTED_VIA_WIFI),
                syncNotification().extras.getString(Notification.EXTRA_TEXT));

        // On Wi-Fi, with manual selection, the notification opens the confirmation.
        network(ConnectivityManager.TYPE_WIFI);
        run(autoSyncIntent());
        // With manual selection, nothing starts by itself.
        assertNull(nextSyncIntent());
        // The notification's intent opens the confirmation screen instead.
        Intent confirm = shadowOf(syncNotification().contentIntent).getSavedIntent();
        assertEquals(SyncFullConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        SyncFullConfirmActivity screen = Robolectric.buildActivity(SyncFullConfirmActivity.class, confirm).setup().get();
        // The arguments 2, 1 and "11 bytes" match the two files, the one marked folder and 5 + 6
        // bytes.
        assertEquals(context.getString(R.string.CONFIRM_SYNC_DETAILS, 2, 1, "11 bytes"), text(screen
                .getWindow().getDecorView(), R.id.txtViewSyncInfos));
    }

    @Test
    public void aFullDeviceOrNothingNewEndsThePreparation() throws Exception {
        FragmentActivity activity = logInAndMarkMyFiles();
        // Zero free blocks, so the preparation ends for lack of space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 0, 0);
        run(autoSyncIntent());
        assertEquals(context.getString(R.string.NOT_ENOUGHT_SPACE_ON_PHONE),
                syncNotification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(SynchronizationServiceHelper.isSyncRunning(context));

        // Space is restored.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // A full sync first, so that a second one finds nothing new.
        run(prepareAndConfirm(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_sync_all);
        // The second preparation finds nothing and shows an alert.
        run(nextSyncIntent());
        assertEquals(context.getString(R.string.NOTHONG_TO_SYNC),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No confirmation screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ------------------------------------------------------------------------------------------

    private FragmentActivity logInAndMarkMyFiles() throws Exception {
        FragmentActivity activity = app.launch();
        app.logIn("jdoe", "secret", "ws1");
        waitForRow("My files");
        // The folder tree and the content both load the root: a load still running would write
        // the folder back as it read it.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ((java.util.Map<?, ?>) field(OperationServiceV2.getInstance(), "runnableMap")).isEmpty();
            }
        });
        // Ticking the row starts the action mode, and marking for sync follows.
        tick(filesList(), rowIndex(filesList(), "My files"));
        actionModeItem(R.id.menu_mark_sync);
        // A toast marks the end of marking.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return activity;
    }

    /** Sync all from the synced folders tab, then OK on the confirmation: the sync intent. */
    private Intent prepareAndConfirm(FragmentActivity activity) throws Exception {
        selectTab("syncs");
        shadowOf(activity).clickMenuItem(R.id.menu_sync_all);
        // A dialog is up while the preparation is asked for.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // run handles the preparation on the service.
        run(nextSyncIntent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.SYNCHRO_READY), syncNotification().extras.getString(Notification.EXTRA_TITLE));
        // The preparation starts the confirmation screen through the activity.
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        SyncFullConfirmActivity screen = Robolectric.buildActivity(SyncFullConfirmActivity.class, confirm).setup().get();
        assertEquals(context.getString(R.string.CONFIRM_SYNC_DETAILS, 2, 1, "11 bytes"), text(screen
                .getWindow().getDecorView(), R.id.txtViewSyncInfos));
        // OK finishes the screen and starts the sync service.
        screen.findViewById(R.id.btnOk).performClick();
        assertTrue(screen.isFinishing());
        // The start intent.
        return nextSyncIntent();
    }

    private Intent autoSyncIntent() {
        // The same prepare command, with the auto_sync flag set.
        return new Intent(context, IvecoSynchronizationIntentService.class).putExtra("command",
                SynchronizationIntentService.INTENT_PREPARE_SYNC).putExtra("auto_sync", true);
    }

    /** Hands an intent to the sync service, as Android does, and waits until it is handled. */
    private void run(Intent intent) throws Exception {
        // create() runs only once, with the first intent, as for a service that stays running.
        if (service == null) {
            service = Robolectric.buildService(IvecoSynchronizationIntentService.class, intent).create();
        }
        // Each intent gets the next startId.
        service.withIntent(intent).startCommand(0, ++startId);
        awaitWorker();
        // Runs the main-thread work the service posted, such as toasts and dialogs.
        app.idle();
    }

    private void awaitWorker() throws Exception {
        waitWithoutIdle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the service's last stopSelf id equals the latest startId.
                return shadowOf(service.get()).getStopSelfId() == startId;
            }
        });
    }

    private static void waitWithoutIdle(Callable<Boolean> condition) throws Exception {
        // Up to 1000 checks 20 ms apart, about 20 seconds, leaving the main looper alone; the
        // final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The next sync service intent the app started, if any (other services are skipped). */
    private Intent nextSyncIntent() {
        Intent intent;
        do {
            // Each call removes one intent from the queue of started services, so skipped and
            // returned intents are gone for later calls.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !IvecoSynchronizationIntentService.class.getName().equals(
                intent.getComponent().getClassName()));
        return intent;
    }

    private Intent nextSyncIntent(String command) {
        Intent intent = nextSyncIntent();
        // Allows null; otherwise the command must end with the given name.
        assertTrue(intent == null || intent.getStringExtra("command").endsWith(command));
        return intent;
    }

    private Notification syncNotification() {
        // Null when no notification with the sync id is posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(
                SynchronizationIntentService.SYNCHRO_NOTIF_ID);
    }

    private Item cachedRoot(String name) throws Exception {
        // The children of the user's root, read from the cache.
        for (Item item : ItemCacheService.getInstance().listItemsWithParent(
                OperationServiceV2.getInstance().getActualUser().getRootItem(),
                true)) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        // Fails the test, naming the folder not found.
        throw new AssertionError(name);
    }

    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // An active, connected network of the given type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private void selectTab(String tag) {
        ActionBar bar = ((GlobalActivity) app.activity()).getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Selects every tab whose tag matches; idling then runs the change.
            if (tag.equals(bar.getTabAt(i).getTag())) {
                bar.getTabAt(i).select();
            }
        }
        app.idle();
    }

    private Fragment find(String tag) {
        return app.activity().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ListView filesList() {
        return (ListView) find("files:right").getView().findViewById(R.id.itemList);
    }

    private ListView syncedFolders() {
        return ((SyncedFolderListFragment) find("syncs:right")).getListView();
    }

    private View syncedRow() {
        ListView tree = syncedFolders();
        // A fresh view, so it shows the current status.
        return tree.getAdapter().getView(0, null, tree);
    }

    private void waitForRow(final String name) {
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowIndex(filesList(), name) >= 0;
            }
        });
    }

    static int rowIndex(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Every row is cast to Item.
            if (name.equals(((Item) list.getItemAtPosition(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    private static void tick(ListView list, int row) {
        // No idling here; actionModeItem idles after the action.
        list.getAdapter().getView(row, null, list).findViewById(R.id.cbxItem).performClick();
    }

    /** Picks an item of the selection's contextual action bar, then waits for its work. */
    private void actionModeItem(int id) throws Exception {
        // The decor view's private mPrimaryActionMode field holds the selection's mode and is read
        // by reflection.
        ActionMode mode = (ActionMode) field(app.activity().getWindow().getDecorView(), "mPrimaryActionMode");
        mode.getMenu().performIdentifierAction(id, 0);
        app.idle();
        // Waits until no dialog is left showing, that is, until the action's work ends.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object dialog = ShadowDialog.getLatestDialog();
                return dialog == null || !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    private static void assertStatusIcon(View row, int drawable) {
        ImageView icon = (ImageView) row.findViewById(R.id.imgSyncStatus);
        // Compares by the resource id the drawable was created from.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones, and throws NoSuchFieldException otherwise.
        Field field = owner.getClass().getDeclaredField(name);
        // setAccessible lets private fields be read.
        field.setAccessible(true);
        return field.get(owner);
    }

    static void write(File file, String content) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // UTF-8, so "hello" is 5 bytes and "world!" is 6.
        out.write(content.getBytes("UTF-8"));
        out.close();
    }
}
