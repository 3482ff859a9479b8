/*
 * Exercises background downloads and uploads, started both from the app's UI and directly through
 * OperationServiceV2, and waits on the notifications they post. setUp starts a StubServer on fresh
 * storage and sets a Wi-Fi network through SyncJobsTest's helper. It also seeds jdoe's storage
 * with notes.txt holding "some notes", and registers block counts for the external storage
 * directory with ShadowStatFs. Tests find a transfer by the ticker text of the notifications held
 * by Robolectric's shadow NotificationManager. notification returns the first match, ongoing keeps
 * a match only when it has a custom content view, and awaitNotification polls until a match
 * appears.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.ixlalor.jam.mobile.android.tablet.SyncJobsTest.field;
import static com.ixlalor.jam.mobile.android.tablet.SyncJobsTest.network;
import static com.ixlalor.jam.mobile.android.tablet.SyncJobsTest.rowIndex;
import static com.ixlalor.jam.mobile.android.tablet.SyncJobsTest.write;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.ui.SendOnlineActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Background transfers (BackgroundOperationServicev2, bound as Android does): downloads from the
 * files tab and uploads shared from another app, their notifications and cancel buttons; and
 * the crash handler that stops them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTransfersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, on a new storage folder, keeps files from earlier tests out of
        // jdoe's root.
        app = new AppDriver(StubServer.start(0, 0, folder.newFolder("storage"), new File("stubs/server/data")));
        context = RuntimeEnvironment.getApplication();
        // Sets the network type before any test launches the app.
        network(ConnectivityManager.TYPE_WIFI);
        write(new File(app.server.storageRoot("jdoe"), "notes.txt"), "some notes");
        // Gives the external storage directory 100000 blocks in total, with 50000 free and 50000
        // available, so StatFs queries on it return these numbers.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void downloadsAndSharedUploadsRunInTheBackground() throws Exception {
        FragmentActivity activity = app.launch();
        app.logIn("jdoe", "secret", "ws1");
        ListView files = filesList();
        // Builds the row view for notes.txt from the adapter and clicks its checkbox; the next
        // line relies on this click having started an action mode.
        files.getAdapter().getView(rowIndex(files, "notes.txt"), null, files).findViewById(R.id.cbxItem).performClick();
        // The test has no other handle on the action mode, so it reads the decor view's private
        // mPrimaryActionMode field by reflection.
        ActionMode mode = (ActionMode) field(activity.getWindow().getDecorView(), "mPrimaryActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_download_on_disk, 0);
        // The toast appears as soon as the download is requested, before the download finishes.
        assertEquals(context.getString(R.string.FILES_WILL_DOWNLOAD_IN_FOLDER), ShadowToast.getTextOfLatestToast());
        awaitNotification(R.string.DOWNLOAD_FINISHED);
        // The download lands in the public Downloads directory under the item's own name.
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "notes.txt");
        assertEquals("some notes", new String(Files.readAllBytes(downloaded.toPath()), "UTF-8"));

        // A file shared from another app goes to the folder shown.
        File report = folder.newFile("report.txt");
        write(report, "report");
        // The share arrives as an ACTION_SEND intent whose EXTRA_STREAM is a file Uri to the
        // temporary file.
        SendOnlineActivity send = Robolectric.buildActivity(SendOnlineActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(report))).setup().get();
        final ListView folders = (ListView) send.findViewById(android.R.id.list);
        // The folder list loads asynchronously, so the test waits until "My files" is in it before
        // reading its position.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowIndex(folders, "My files") >= 0;
            }
        });
        int myFiles = rowIndex(folders, "My files");
        // The row's index is passed as both the position and the id of the click.
        folders.performItemClick(folders.getAdapter().getView(myFiles, null, folders), myFiles, myFiles);
        send.findViewById(R.id.btnUpload).performClick();
        // The activity finishes as soon as the upload has been handed off; the upload's completion
        // is only seen later, through its notification.
        assertTrue(send.isFinishing());
        awaitNotification(R.string.UPLOAD_FINISHED);
        // Choosing "My files" puts the upload in that subdirectory of jdoe's storage on the
        // server.
        assertEquals("report", new String(Files.readAllBytes(new File(app.server.storageRoot("jdoe"),
                "My files/report.txt").toPath()), "UTF-8"));
    }

    /**
     * Both transfers wait for the server, the upload at its first step; the upload's Cancel button
     * cancels it there, and the file never reaches the server.
     */
    @Test
    public void eachTransferNotificationCancelsItsOwnTransfer() throws Exception {
        app.launch();
        app.logIn("jdoe", "secret", "ws1");
        Item notes = (Item) filesList().getItemAtPosition(rowIndex(filesList(), "notes.txt"));
        File report = folder.newFile("report.txt");
        write(report, "report");
        // The test holds the monitor of the server's private lock field, read by reflection, for
        // this whole block, and releases it only after the cancel has been sent.
        synchronized (field(app.server, "lock")) {
            OperationServiceV2.getInstance().downloadItemInBackground(notes, folder.newFile("notes.txt"));
            OperationServiceV2.getInstance().uploadFileInBackground(
                    OperationServiceV2.getInstance().getActualUser().getRootItem(), report);
            // The non-short-circuit | evaluates both lookups on every round. The loop sleeps while
            // either ongoing notification is missing, for at most 500 rounds of 20 ms (about 10
            // seconds), and then the block proceeds regardless.
            for (int i = 0; i < 500 && ongoing(R.string.UPLOADING) == null | ongoing(R.string.DOWNLOADING) == null; i++) {
                Thread.sleep(20);
            }
            // Only the upload's notification is passed to AppTestSupport.cancelTransfer; the
            // download is left to finish.
            AppTestSupport.cancelTransfer(ongoing(R.string.UPLOADING));
        }
        // Both outcomes are awaited only after the lock has been released.
        awaitNotification(R.string.UPLOAD_CANCELED);
        awaitNotification(R.string.DOWNLOAD_FINISHED);
        // The upload targeted the user's root item, so the check looks directly in jdoe's storage
        // root.
        assertFalse(new File(app.server.storageRoot("jdoe"), "report.txt").exists());
    }

    @Test
    public void aTransferAskedBeforeTheServiceIsBoundRunsOnceBound() throws Exception {
        app.launch();
        app.logIn("jdoe", "secret", "ws1");
        Item notes = (Item) filesList().getItemAtPosition(rowIndex(filesList(), "notes.txt"));
        // Clears OperationServiceV2's static instance field by reflection, so that init builds a
        // new instance and the download below is asked of that fresh instance.
        Field instance = OperationServiceV2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        OperationServiceV2.init(context);

        File destination = folder.newFile("notes.txt");
        // The call must return true even on the fresh instance; its completion is then seen only
        // through the finished notification.
        assertTrue(OperationServiceV2.getInstance().downloadItemInBackground(notes, destination));
        awaitNotification(R.string.DOWNLOAD_FINISHED);
        // newFile created the destination empty, so matching the server's content shows that the
        // download wrote into it.
        assertEquals("some notes", new String(Files.readAllBytes(destination.toPath()), "UTF-8"));
    }

    @Test
    public void theCrashHandlerReachesThePreviousOneBeforeTheServiceIsBound() throws Exception {
        AppTestSupport.startConfiguration();
        // The current default handler is saved and restored in finally, so the recording handler
        // does not leak into later tests run in the same JVM.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] reached = new Throwable[1];
        try {
            // The recording handler is installed before onCreate runs, so whatever default handler
            // onCreate leaves in place must pass the crash down to it.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    reached[0] = ex;
                }
            });
            // Calls onCreate again on the application Robolectric has already created, this time
            // after the handler has been swapped.
            RuntimeEnvironment.getApplication().onCreate();
            RuntimeException crash = new RuntimeException("crash");
            // Invokes the current default handler directly on the test thread instead of throwing,
            // so no thread actually dies.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // assertSame requires the very same Throwable object to arrive, not a wrapper around
            // it.
            assertSame(crash, reached[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    // ------------------------------------------------------------------------------------------

    private ListView filesList() {
        // The fragment tagged "files:right" holds the files list; the wait for the notes.txt row
        // lets callers index that row at once.
        final ListView list = (ListView) app.activity().getSupportFragmentManager().findFragmentByTag("files:right")
                .getView().findViewById(R.id.itemList);
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowIndex(list, "notes.txt") >= 0;
            }
        });
        return list;
    }

    /** The transfer notification now shown with this ticker, if any. */
    private Notification notification(int ticker) {
        // Compares each notification's ticker with the string resource. String.valueOf turns a
        // null ticker into "null", so a notification without a ticker does not throw here.
        for (Notification notification : shadowOf(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (context.getString(ticker).equals(String.valueOf(notification.tickerText))) {
                return notification;
            }
        }
        return null;
    }

    /**
     * A ticker match counts as ongoing only when it has a custom contentView; a match without one
     * gives null.
     */
    private Notification ongoing(int ticker) {
        Notification notification = notification(ticker);
        return notification != null && notification.contentView != null ? notification : null;
    }

    private void awaitNotification(final int ticker) {
        // Polls through AppDriver.waitFor until any notification with this ticker exists, ongoing
        // or not.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification(ticker) != null;
            }
        });
    }
}
