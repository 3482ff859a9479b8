/*
 * Executes REST operations sent as serializable intent extras and reports their outcome as
 * broadcasts limited to this application's package. The IntentService handles intents one at a
 * time, but each operation runs on its own thread so that a later intent can cancel it. A static
 * field records the single operation in flight, and starting a new one first aborts and joins the
 * previous one. An intent without an operation is a cancel request by id. Receivers learn success
 * through a boolean result-code extra and, on failure, an optional integer error code.
 */
package com.ixlalor.jam.mobile.android.rest.net;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.common.OperationCanceled;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;

import org.apache.http.conn.ConnectTimeoutException;

public class OperationService extends IntentService {
    private static final String TAG = "OperationService";
    /**
     * Only one operation is tracked at a time. It is set on the IntentService thread and cleared
     * there on cancel, or by the operation thread when that operation succeeds.
     */
    private static RunningOperation runningOperation;

    private static class RunningOperation {
        private final Operation operation;
        private final Thread thread;

        public RunningOperation(Operation operation, Thread thread) {
            super();
            this.operation = operation;
            this.thread = thread;
        }

    }

    /**
     * Rebroadcasts every progress value, unthrottled, to the caller's progress action with the
     * result code set to true.
     */
    public static class ProgressOperationHandler implements ProgressHandler {
        private final String progressIntentAction;
        private final Context context;

        public ProgressOperationHandler(String progressIntentAction, Context context) {
            super();
            this.progressIntentAction = progressIntentAction;
            this.context = context;
        }

        @Override
        public void postProgress(Serializable progress) throws PendingIntent.CanceledException {
            final Intent progressResultIntent = new Intent(progressIntentAction);
            progressResultIntent.setPackage(context.getPackageName());
            progressResultIntent.putExtra(OperationHelper.EXTRA_OPERATION_RESULT_CODE, true);
            progressResultIntent.putExtra(OperationHelper.EXTRA_PROGRESS_RESULT, progress);
            context.sendBroadcast(progressResultIntent);
        }
    }

    public OperationService() {
        super("OperationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        final Operation operation = (Operation) intent.getSerializableExtra(OperationHelper.EXTRA_REST_OPERATION);
        // Start or stop the operation
        if (operation == null) {
            // Stop the running operation
            final int operationId = intent.getIntExtra(OperationHelper.EXTRA_OPERATION_ID_TO_CANCEL, -1);
            // Without an operation extra the intent is a cancel request; a missing id reads as -1
            // and matches only an operation whose id is -1.
            cancelSpecificOperation(operationId);
        } else {
            Log.d("OperationService", "Start operation " + operation.getOperationId() + " ("
                    + operation.getClass().getCanonicalName() + ")");
            handleOperation(operation, intent);
        }
    }

    /**
     * Order matters: the previous operation is aborted and joined before the new one is recorded
     * and started. The started broadcast is sent only after the thread is launched.
     */
    private void handleOperation(final Operation operation, final Intent operationIntent) {
        final String resultAction = operationIntent.getStringExtra(OperationHelper.EXTRA_RESULT_ACTION);
        final String progressIntentAction = operationIntent.getStringExtra(OperationHelper.EXTRA_PROGRESS_PENDING_INTENT);
        if (progressIntentAction != null) {
            operation.setProgressOperationHandler(new ProgressOperationHandler(progressIntentAction, this));
        }
        // Running on a separate thread lets onHandleIntent return, so the next intent, possibly a
        // cancel, is processed while this operation still runs.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    executeOperation(operation, resultAction);
                } catch (OperationCanceled e) {
                    // Ignore
                    Log.i(TAG, "Operation cancelled", e);
                }
            }
        };
        // Cancel the current running operation
        cancelRunningOperation();
        // Run the operation
        runningOperation = new RunningOperation(operation, thread);
        thread.start();

        // Intent to inform that the operation is started
        final String operationStartedAction = operationIntent.getStringExtra(OperationHelper.EXTRA_OPERATION_STARTED_ACTION);
        if (operationStartedAction != null) {
            sendOperationStartedResult(operation.getOperationId(), operationStartedAction);
        }
    }

    /**
     * Maps failures to error codes: 3 when the user is not logged in, 2 for socket errors and
     * connect timeouts, the exception's own code for OperationException, and -1 for other
     * IOExceptions. Once the operation has been aborted, no result or error is broadcast.
     */
    private void executeOperation(final Operation operation, final String resultAction) {
        try {
            final Serializable result = operation.start();
            if (operation.isAborted()) {
                Log.i(TAG, "Operation " + operation.getOperationId() + " have been canceled. Result not sent");
            } else {
                // Remove the operation from running operation
                runningOperation = null;
                // Send the result
                sendResult(operation, result, resultAction, false);
                Log.d(TAG, "REQUEST " + resultAction + " OK !");
            }
        } catch (UserNotLoggedException ute) {
            // User is not logged
            Log.w(TAG, "Session expired");
            if (!operation.isAborted()) {
                sendError(resultAction, 3);
            }
        } catch (OperationException cliEx) {
            Log.e(TAG, "Error while executing operation " + operation.getClass(), cliEx);
            if (!operation.isAborted()) {
                sendError(resultAction, cliEx.getCode());
            }
        } catch (SocketException e) {
            // SocketException and ConnectTimeoutException are both IOExceptions, so they must be
            // caught before the generic IOException branch to keep code 2.
            Log.e(TAG, "Error while executing operation " + operation.getClass(), e);
            if (!operation.isAborted()) {
                sendError(resultAction, 2);
            }
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Error while executing operation " + operation.getClass(), e);
            if (!operation.isAborted()) {
                sendError(resultAction, 2);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while executing operation " + operation.getClass(), e);
            if (!operation.isAborted()) {
                // -1 makes sendError omit the error-code extra, leaving only the false result
                // code.
                sendError(resultAction, -1);
            }
        }

    }

    /**
     * Aborts without joining the thread, and ignores ids that do not match the one running
     * operation.
     */
    private void cancelSpecificOperation(int operationId) {
        if (runningOperation != null && runningOperation.operation.getOperationId() == operationId) {
            runningOperation.operation.abort();
            runningOperation = null;
        }
    }

    /** Cancel the current operation */
    private void cancelRunningOperation() {
        // Waits up to one second for the aborted thread, interrupts it if it is still alive and
        // waits up to one more second, so this can hold the IntentService thread for about two
        // seconds. The record is cleared whether or not the thread ended.
        if (runningOperation != null) {
            runningOperation.operation.abort();
            Log.d(TAG, "Operation " + runningOperation.operation.getOperationId() + "aborted");
            try {
                runningOperation.thread.join(1000);
                if (runningOperation.thread.isAlive()) {
                    runningOperation.thread.interrupt();
                    runningOperation.thread.join(1000);
                }
            } catch (InterruptedException e) {
                Log.w(TAG, e);
            }
            runningOperation = null;
        }
    }

    private void sendError(String resultAction, int operationErrorCode) {
        final Intent errorResult = new Intent(resultAction);
        errorResult.setPackage(getPackageName());
        errorResult.putExtra(OperationHelper.EXTRA_OPERATION_RESULT_CODE, false);
        // Negative codes send no error-code extra: 2 is attached, -1 is not.
        if (operationErrorCode >= 0) {
            // Error
            errorResult.putExtra(OperationHelper.EXTRA_OPERATION_ERROR_CODE, operationErrorCode);
        }
        sendBroadcast(errorResult);

    }

    /**
     * Broadcasts nothing when no result action was given. The result extra is added only when
     * non-null, and the from-cache extra only when true.
     */
    protected void sendResult(Operation operation, final Serializable result, final String resultAction,
            boolean fromCache) {
        if (resultAction != null) {
            final Intent intent = new Intent(resultAction);
            intent.setPackage(getPackageName());
            intent.putExtra(OperationHelper.EXTRA_OPERATION_RESULT_CODE, true);
            if (result != null) {
                intent.putExtra(OperationHelper.EXTRA_OPERATION_RESULT, result);
            }
            if (fromCache) {
                intent.putExtra(OperationHelper.EXTRA_FLAG_FROM_CACHE, true);
            }
            sendBroadcast(intent);
        }
    }

    private void sendOperationStartedResult(int operationId, final String operationStartedAction) {
        final Intent operationStartedIntent = new Intent(operationStartedAction);
        operationStartedIntent.setPackage(getPackageName());
        operationStartedIntent.putExtra(OperationHelper.EXTRA_OPERATION_RESULT_CODE, true);
        operationStartedIntent.putExtra(OperationHelper.EXTRA_STARTED_OPERATION_ID, operationId);
        sendBroadcast(operationStartedIntent);
    }
}
