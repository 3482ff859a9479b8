/*
 * Runs file downloads and uploads in the background as a bound and started service, with one
 * worker thread per direction that drains its own blocking queue one operation at a time. Callers
 * bind through the local binder and hand operations to addDownload or addUpload. Each worker takes
 * the next operation, shows or refreshes a persistent progress notification, runs the operation
 * while a throttled progress callback redraws it, then posts a finished, canceled or failed
 * notification. The Cancel button in the progress notification sends an intent back to
 * onStartCommand, which aborts the matching thread's current operation. Both threads share the
 * notification manager and a synchronized id counter, and both stop when interrupted from
 * onDestroy or stopBackgroundThread.
 */
package com.ixlalor.jam.mobile.android.rest.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.ixlalor.jam.mobile.android.rest.R;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.operation.FileTransferOperation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;

public class BackgroundOperationServicev2 extends Service {

    /**
     * Worker that owns one queue and one transfer direction. The running operation and the
     * notification are volatile because other threads read them through addTransfertToQueue,
     * cancelTransfert and interrupt.
     */
    private class TransferThread extends Thread {
        /**
         * Id of the progress notification, set once when the notification is first built and then
         * reused for every later operation of this thread.
         */
        protected int currentNotifId;

        protected volatile Notification onGoingNotification;

        /**
         * Operation currently executing, or null while the thread waits on the queue; cancel
         * requests read it from other threads.
         */
        private volatile FileTransferOperation runningOperation;
        private final LinkedBlockingQueue<FileTransferOperation> transfersQueue;

        private final TransfertType transfertType;

        public TransferThread(LinkedBlockingQueue<FileTransferOperation> transfertQueue, TransfertType transfertType) {
            transfersQueue = transfertQueue;
            this.transfertType = transfertType;
        }

        public void addTransfertToQueue(FileTransferOperation operation) {
            // Refreshes the on-screen queue counter only when operations were already waiting;
            // adding to an empty queue leaves the counter to be set when the worker next starts an
            // operation.
            if (transfersQueue.size() == 0) {
                transfersQueue.add(operation);
            } else {
                transfersQueue.add(operation);
                updateQueueInfos();
            }
        }

        public FileTransferOperation getCurrentTransfert() {
            return runningOperation;
        }

        /**
         * Writes the position text for the running operation, counting it as the first item: with
         * two operations waiting the text is 1/3, and with none it is blank. Does nothing until
         * the progress notification exists.
         */
        private void updateQueueInfos() {
            if (onGoingNotification != null) {
                String txt = "";
                if (transfersQueue.size() > 0) {
                    txt = "1/" + (transfersQueue.size() + 1);
                }
                onGoingNotification.contentView.setTextViewText(R.id.txtViewQueueSize, txt);
                notificationManager.notify(currentNotifId, onGoingNotification);
            }
        }

        /**
         * Builds the single progress notification this thread reuses, with an icon for its
         * direction and the custom progress layout; it takes a fresh id from the service-wide
         * counter so it does not replace a result notification.
         */
        private void createNotification() {
            currentNotifId = nextNotificationId();
            Intent notificationIntent = new Intent();

            int iconRess = 0;

            if (TransfertType.DOWNLOAD == transfertType) {
                onGoingNotification = new Notification(R.drawable.ic_stat_download,
                        getString(R.string.DOWNLOADING), System.currentTimeMillis());
                iconRess = R.drawable.ic_stat_download;
            } else {
                onGoingNotification = new Notification(R.drawable.ic_stat_upload, getString(R.string.UPLOADING),
                        System.currentTimeMillis());
                iconRess = R.drawable.ic_stat_upload;
            }

            // The content intent wraps an intent with no action or component.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

            // Ongoing keeps the notification from being dismissed while transfers run;
            // only-alert-once stops each progress update from alerting again.
            onGoingNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
            onGoingNotification.contentIntent = contentIntent;
            onGoingNotification.contentView = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.notification_transfert_progress_v2);
            onGoingNotification.contentView.setImageViewResource(R.id.imgIcon, iconRess);
        }

        /**
         * Loops forever, taking operations in arrival order. Checked failures of one operation are
         * reported and the loop continues with the next; an InterruptedException escaping the loop
         * body ends the thread and removes the progress notification.
         */
        @Override
        public void run() {
            JamLogger.v(this, "Transfer thread starting");

            final long timeBetweenUpdates = 1000L; // minimum delay between 2 updates

            try {
                while (true) {
                    try {
                        // get next file
                        runningOperation = transfersQueue.take();

                        // Size and its formatted text are captured once and reused by every
                        // progress update for this operation.
                        final long fileSize = runningOperation.getFilesize();
                        final String totalSizeStr = JamUtils.sizeToString(fileSize, BackgroundOperationServicev2.this);

                        // The notification is built lazily on the first operation and then kept,
                        // so later operations repost under the same id.
                        if (onGoingNotification == null) {
                            createNotification();
                        }

                        // Cancel button intent, delivered back to onStartCommand. It aborts this
                        // thread's current operation of the same type. The intents of the two
                        // threads differ only by their extras, so each thread has its own request
                        // code: otherwise both buttons would get the first PendingIntent made.
                        Intent cancelIntent = new Intent(BackgroundOperationServicev2.this,
                                BackgroundOperationServicev2.class);
                        cancelIntent.setAction(ACTION_CANCEL);
                        cancelIntent.putExtra(EXTRA_TRANSFERT_OPERATION_ID, runningOperation.getOperationId());
                        cancelIntent.putExtra(EXTRA_TRANSFERT_TYPE, transfertType);

                        final PendingIntent pendingIntent = PendingIntent.getService(BackgroundOperationServicev2.this,
                                transfertType.ordinal(), cancelIntent, 0);

                        if (TransfertType.DOWNLOAD == transfertType) {
                            // set notification's title
                            onGoingNotification.contentView.setTextViewText(R.id.txtViewCurrent,
                                    getString(R.string.DOWNLOADING) + " : " + runningOperation.getFilename());
                        } else {
                            onGoingNotification.contentView.setTextViewText(R.id.txtViewCurrent,
                                    getString(R.string.UPLOADING) + " : " + runningOperation.getFilename());
                        }

                        // init progress
                        onGoingNotification.contentView.setProgressBar(R.id.progressTransfert, (int) (fileSize / 1024),
                                0, false);
                        // The progress bar set just above works in KiB so its max fits an int: a 5
                        // MiB file of 5242880 bytes gives a max of 5120.
                        onGoingNotification.contentView.setTextViewText(R.id.txtViewSize, "0 / " + totalSizeStr);

                        // set queue size
                        String txt = "";
                        // Same counter text as updateQueueInfos, set here because the notification
                        // may not have existed when that ran.
                        if (transfersQueue.size() > 0) {
                            txt = "1/" + (transfersQueue.size() + 1);
                        }
                        onGoingNotification.contentView.setTextViewText(R.id.txtViewQueueSize, txt);

                        onGoingNotification.when = System.currentTimeMillis();
                        // The cancel intent is rebound for each operation so the button carries
                        // the current operation's id.
                        onGoingNotification.contentView.setOnClickPendingIntent(R.id.btnCancel, pendingIntent);
                        notificationManager.notify(currentNotifId, onGoingNotification);

                        // Progress callback invoked by the operation; it reads the shared
                        // notification and the captured file size.
                        runningOperation.setProgressOperationHandler(new ProgressHandler() {
                            // Starts at creation time, so the first redraw comes no sooner than
                            // one second after the transfer begins.
                            long lastTimeNotif = System.currentTimeMillis();

                            @Override
                            public void postProgress(Serializable progress) throws PendingIntent.CanceledException {
                                // Update the notification, at most once per interval
                                long currentTime = System.currentTimeMillis();
                                // Drops updates that arrive within a second of the last redraw,
                                // and any progress value that is not a Long byte count. For
                                // example, updates at 0.4 s and 0.9 s are skipped, while one at
                                // 1.2 s redraws and restarts the window.
                                if (currentTime - lastTimeNotif >= timeBetweenUpdates
                                        && progress instanceof Long) {
                                    lastTimeNotif = currentTime;

                                    // Bytes converted to KiB to match the bar's max; 3145728 bytes
                                    // gives 3072 of 5120.
                                    int progInt = (int) ((Long) progress / 1024L);
                                    onGoingNotification.contentView.setProgressBar(R.id.progressTransfert,
                                            (int) (fileSize / 1024), progInt, false);
                                    onGoingNotification.contentView.setTextViewText(R.id.txtViewSize,
                                            JamUtils.sizeToString((Long) progress, BackgroundOperationServicev2.this)
                                                    + " / " + totalSizeStr);

                                    notificationManager.notify(currentNotifId, onGoingNotification);
                                }
                            }
                        });

                        // perform operation
                        JamLogger.v(this, "Start transfer : " + runningOperation.getFilename());

                        // Blocks this thread until the operation completes or is aborted; the
                        // return value is used only for the upload broadcast.
                        Serializable returnValue = runningOperation.start();
                        // With nothing waiting, the progress notification is removed; otherwise it
                        // stays and its counter is refreshed for the next operation.
                        if (transfersQueue.size() == 0) {
                            notificationManager.cancel(currentNotifId);
                        } else {
                            updateQueueInfos();
                        }

                        // When start returns normally, the abort flag decides between the finished
                        // and canceled notifications.
                        if (!runningOperation.isAborted()) {
                            // SHOW FINISHED NOTIFICATION
                            showTransferFinishedNotification(runningOperation, transfertType);

                            // send broadcast intent
                            if (transfertType == TransfertType.UPLOAD) {

                                // Upload completions are broadcast with the operation's return
                                // value; setPackage limits delivery to this application's
                                // receivers.
                                Intent resultIntent = new Intent("com.ixlalor.jam.BACKGROUND_UPLOAD_FINISHED_INTENT");
                                resultIntent.setPackage(getPackageName());
                                resultIntent.putExtra("EXTRA_UPLOAD_PARENT_ITEM", returnValue);
                                sendBroadcast(resultIntent);
                            }
                        } else {
                            // SHOW CANCELED NOTIFICATION
                            showTransferCanceledNotification(runningOperation, transfertType);
                        }

                        JamLogger.v(this, "Transfer ended : " + runningOperation.getFilename());
                    } catch (IOException e) {
                        // Each failure branch removes the progress notification before posting a
                        // failed one; a following operation reposts the view on the same id.
                        JamLogger.w(
                                this,
                                "Error while executing file transfert operation "
                                        + runningOperation.getClass(), e);
                        notificationManager.cancel(currentNotifId);
                        showTransferFailedNotification(runningOperation, transfertType);
                    } catch (UserNotLoggedException e) {
                        // A not-logged failure gets the same failed notification but writes no log
                        // entry.
                        notificationManager.cancel(currentNotifId);
                        showTransferFailedNotification(runningOperation, transfertType);
                    } catch (OperationException e) {
                        JamLogger.w(
                                this,
                                "Error while executing file transfert operation "
                                        + runningOperation.getClass(), e);
                        notificationManager.cancel(currentNotifId);
                        showTransferFailedNotification(runningOperation, transfertType);
                    } finally {
                        // Runs after success, cancel and failure alike. It deletes the file named
                        // after the operation from the app cache directory, then clears
                        // runningOperation so cancel requests no longer reach it.
                        if (runningOperation != null) {
                            final File cachedFile = new File(getCacheDir(), runningOperation.getFilename());
                            if (cachedFile != null) {
                                cachedFile.delete();
                            }
                        }

                        runningOperation = null;
                    }
                }
            } catch (InterruptedException e) {
                JamLogger.i(this, "Thread interrupted. All transfers aborted.");
                notificationManager.cancel(currentNotifId);
            }

            JamLogger.i(this, "Thread stopped");
        }

        /**
         * Besides waking a thread blocked in take, also aborts the running transfer through its
         * own abort call. The field is copied to a local because the worker can null it in its
         * finally block at any moment.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            final FileTransferOperation operation = runningOperation;
            if (operation != null) {
                operation.abort();
                notificationManager.cancel(currentNotifId);
            }
        }
    }

    /**
     * Direction of a worker. It is passed as a serializable extra in cancel intents, and its
     * ordinal serves as the PendingIntent request code.
     */
    private enum TransfertType {
        DOWNLOAD, UPLOAD
    };

    /**
     * Returned from onBind so in-process clients can call addDownload and addUpload directly on
     * the service instance.
     */
    public class LocalBinder extends Binder {
        public BackgroundOperationServicev2 getService() {
            return BackgroundOperationServicev2.this;
        }
    }

    private static final String TAG = "BackgroundOperationServicev2";
    
    private static final String EXTRA_TRANSFERT_TYPE = "TRANSFERT_TYPE";
    private static final String EXTRA_TRANSFERT_OPERATION_ID = "TRANSFERT_OPERATION_ID";

    /**
     * Action of the intents sent by notification Cancel buttons back to this service.
     */
    private static final String ACTION_CANCEL = "com.ixlalor.jam.mobile.android.CANCEL_TRANSFERT";

    private final IBinder mBinder = new LocalBinder();

    /**
     * Download queue
     */
    private LinkedBlockingQueue<FileTransferOperation> downloadsQueue;

    /**
     * Upload queue
     */
    private LinkedBlockingQueue<FileTransferOperation> uploadsQueue;

    private TransferThread downloadThread;
    private TransferThread uploadThread;

    protected NotificationManager notificationManager;

    protected int notificationNumber = 0;

    /**
     * Synchronized because both workers draw ids from it concurrently. Each call returns a
     * distinct id, so result notifications stack instead of replacing each other.
     */
    private synchronized int nextNotificationId() {
        return notificationNumber++;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Only cancel intents carry work here; transfers arrive through the binder.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY lets the system restart the service with a null intent, hence the null
        // check.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            int operationId = intent.getIntExtra(EXTRA_TRANSFERT_OPERATION_ID, 0);
            TransfertType type = (TransfertType) intent.getSerializableExtra(EXTRA_TRANSFERT_TYPE);
            cancelTransfert(operationId, type);
        }

        return START_STICKY;
    }

    /**
     * Creates both queues and starts both workers at once; each blocks on take until work arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        downloadsQueue = new LinkedBlockingQueue<FileTransferOperation>();
        uploadsQueue = new LinkedBlockingQueue<FileTransferOperation>();

        downloadThread = new TransferThread(downloadsQueue, TransfertType.DOWNLOAD);
        uploadThread = new TransferThread(uploadsQueue, TransfertType.UPLOAD);

        downloadThread.start();
        uploadThread.start();
    }

    /**
     * Interrupting each worker wakes it from take or aborts its running transfer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop download and upload Threads
        downloadThread.interrupt();
        uploadThread.interrupt();

    }

    /**
     * Same shutdown as onDestroy, callable through the binder; the null checks cover calls made
     * before onCreate has run.
     */
    public void stopBackgroundThread() {
        if (downloadThread != null)
            downloadThread.interrupt();
        if (uploadThread != null)
            uploadThread.interrupt();
    }

    /**
     * Add a download operation to the download queue
     * 
     */
    public void addDownload(FileTransferOperation operation) {

        // Delegates to the download worker, which exists only after onCreate has run.
        downloadThread.addTransfertToQueue(operation);
    }

    /**
     * Add an upload operation to the upload queue
     * 
     */
    public void addUpload(FileTransferOperation operation) {
        uploadThread.addTransfertToQueue(operation);
    }

    /**
     * Aborts whatever operation the worker of the given type is running at this moment; the
     * worker's own post-run handling then reports it. A null type matches neither branch, and
     * nothing happens.
     */
    private void cancelTransfert(int operationId, TransfertType transfertType) {
        FileTransferOperation operationToCancel = null;
        if (transfertType == TransfertType.DOWNLOAD) {
            operationToCancel = downloadThread.getCurrentTransfert();
        } else if (transfertType == TransfertType.UPLOAD) {
            operationToCancel = uploadThread.getCurrentTransfert();
        }
        if (operationToCancel != null) {
            operationToCancel.abort();
        }

    }

    /**
     * Display a finished notification for the current transfert
     */
    private void showTransferFinishedNotification(FileTransferOperation op, TransfertType type) {
        // Each result notification uses a fresh id and a content intent with no target,
        // independent of the progress notification.
        final Intent newIntent = new Intent();

        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newIntent, 0);

        Notification notification;
        if (type == TransfertType.DOWNLOAD) {
            notification = new Notification(R.drawable.ic_stat_download, getString(R.string.DOWNLOAD_FINISHED),
                    System.currentTimeMillis());
            notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name),
                    getString(R.string.DOWNLOADED) + " : " + op.getFilename(), contentIntent);
        } else {
            notification = new Notification(R.drawable.ic_stat_upload, getString(R.string.UPLOAD_FINISHED),
                    System.currentTimeMillis());
            notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name),
                    getString(R.string.UPLOADED) + " : " + op.getFilename(), contentIntent);
        }
        notificationManager.notify(nextNotificationId(), notification);
    }

    private void showTransferFailedNotification(FileTransferOperation op, TransfertType type) {
        final Intent newIntent = new Intent();

        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newIntent, 0);

        Notification notification;
        if (type == TransfertType.DOWNLOAD) {
            notification = new Notification(R.drawable.ic_stat_download, getString(R.string.app_name),
                    System.currentTimeMillis());
            // The download failure text appends the failure string directly to the file name.
            notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), op.getFilename()
                    + getString(R.string.DOWNLOAD_FAILURE), contentIntent);
        } else {
            notification = new Notification(R.drawable.ic_stat_upload, getString(R.string.UPLOAD_FAILED),
                    System.currentTimeMillis());
            notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), op.getFilename()
                    + getString(R.string.UPLOAD_FAILURE), contentIntent);
        }
        notificationManager.notify(nextNotificationId(), notification);
    }

    private void showTransferCanceledNotification(FileTransferOperation op, TransfertType type) {
        final Intent newIntent = new Intent();

        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newIntent, 0);

        Notification notification;
        if (type == TransfertType.DOWNLOAD) {
            notification = new Notification(R.drawable.ic_stat_download, getString(R.string.DOWNLOAD_CANCELED),
                    System.currentTimeMillis());
            notification.setLatestEventInfo(getApplicationContext(), getString(R.string.DOWNLOAD_CANCELED),
                    getString(R.string.DOWNLOAD_OF) + " " + op.getFilename() + " "
                            + getString(R.string.HAS_BEEN_CANCELED), contentIntent);
        } else {
            notification = new Notification(R.drawable.ic_stat_upload, getString(R.string.UPLOAD_CANCELED),
                    System.currentTimeMillis());
            notification.setLatestEventInfo(getApplicationContext(), getString(R.string.UPLOAD_CANCELED),
                    getString(R.string.UPLOAD_OF) + " " + op.getFilename() + " "
                            + getString(R.string.HAS_BEEN_CANCELED), contentIntent);
        }
        notificationManager.notify(nextNotificationId(), notification);
    }
}
