/*
 * Queues two background uploads for mlee, a 2 MiB file first and a small text file second, and
 * expects the large one to fail on the quota while the small one still runs. Success is read from
 * three places: the files in mlee's storage, the finished broadcasts that a receiver collects into
 * uploaded, and the notifications Robolectric records. await pumps the main looper so those
 * broadcasts and notifications are delivered while the transfers run.
 */
package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixlalor.jam.mobile.android.rest.R;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * A failed background transfer of OperationServiceV2, run by the bound BackgroundOperationServicev2
 * on its own threads, against the stand-in server: the screens' tests only finish or cancel them.
 */
public class TransferJobsTest extends StubJobsTest {

    /**
     * Filled on the main looper by the receiver from listenToUploads; an intent without the parent
     * id extra is recorded as -1.
     */
    private final List<Long> uploaded = new ArrayList<Long>();

    /** Waits, running the main looper, until the condition holds. */
    private static void await(BooleanSupplier condition) throws Exception {
        // A 20 second limit, after which the final assertion fails with a message instead of the
        // test hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked again after the loop, because the loop also ends when time runs out.
        assertTrue("transfer did not end", condition.getAsBoolean());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File local(String name, byte[] content) throws Exception {
        // Written under the JUnit temporary folder, which the rule removes after the test.
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Keeps the parent id of each upload the service tells the app is finished. */
    private void listenToUploads() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                uploaded.add(intent.getLongExtra(OperationServiceV2.EXTRA_UPLOAD_PARENT_ITEM, -1));
            }
        }, new IntentFilter(OperationServiceV2.BACKGROUND_UPLOAD_FINISHED_INTENT), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void anUploadOverTheQuotaFailsAndTheNextOneRuns() throws Exception {
        Item myFiles = item(logIn("mlee", "ws2"), "My files");
        listenToUploads();

        // 2 * 1024 * 1024 = 2097152 zero bytes, queued first, so the small upload only lands if
        // the failure lets the queue go on.
        service.uploadFileInBackground(myFiles, local("big.bin", new byte[2 * 1024 * 1024]));
        service.uploadFileInBackground(myFiles, local("small.txt", "small".getBytes(StandardCharsets.UTF_8)));

        await(() -> !uploaded.isEmpty());
        // Exactly one finished broadcast: the failed upload must not report itself finished.
        assertEquals(1, uploaded.size());
        assertEquals("small", read(new File(server.storageRoot("mlee"), "My files/small.txt")));
        assertFalse(new File(server.storageRoot("mlee"), "My files/big.bin").exists());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String failed = context.getString(R.string.UPLOAD_FAILED);
        // The failure is expected only as a notification whose ticker text is the UPLOAD_FAILED
        // string; the shadow lists every notification posted.
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> failed.equals(n.tickerText)));
    }
}
