/*
 * Default callback for asynchronous operations: it closes an optional progress dialog when an
 * operation ends and turns failure codes into toast messages. The dialog, if given, is dismissed
 * on finish or failure and cancelled on cancel. Start and progress events do nothing. The context
 * passed in is used only to show toasts and read message strings.
 */
package com.ixlalor.jam.mobile.android.tablet.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.net.OperationResultListener;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;

public class BaseOperationResultListener<T> implements OperationResultListener<T> {

    private static final String TAG = "BaseOperationResultListener";

    private final Context context;
    private final ProgressDialog progressDialog;

    /**
     * Without a dialog, only failures give visible feedback. The null dialog is checked before
     * each dismiss or cancel, so this constructor is safe to use.
     */
    public BaseOperationResultListener(Context context) {
        this(context, null);
    }

    public BaseOperationResultListener(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    public void operationStart(Operation operation) {

    }

    @Override
    public void operationFailed(Operation operation, OperationException operationException) {
        Log.i(TAG, "Operation " + operation + " failed with error code " + operationException.getCode());
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The dialog is dismissed first, so the error toast never appears over a progress dialog
        // that is still showing.
        handleErrorCode(operationException);
    }

    @Override
    public void operationFinished(Operation operation, T result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void operationPostProgress(Operation operation, Long totalBytes) {
        // Nothing to do
    }
    
    /**
     * This method is public so callers can reuse the same mapping. Each known code shows its own
     * message, NO_INTERNET_ACCESS shows nothing, and any other code falls back to a generic error.
     */
    public void handleErrorCode(OperationException operationException) {
        switch (operationException.getCode()) {
        case OperationException.TIME_OUT:
            Toast.makeText(context, R.string.NETWORK_ISSUE, Toast.LENGTH_LONG).show();
            break;

        case OperationException.NO_INTERNET_ACCESS:
            break;

        case OperationException.NOT_ENOUGH_SPACE:
            Toast.makeText(context, R.string.NOT_ENOUGH_SPACE, Toast.LENGTH_LONG).show();
            break;
                    
        case OperationException.ITEM_FILE_NAME_ALREADY_EXIST_REASON:
            Toast.makeText(context, R.string.ITEM_NAME_ALREADY_EXISTS, Toast.LENGTH_LONG).show();
            break;
                    
        case OperationException.USER_NOT_LOGGED:
            Toast.makeText(context, R.string.SESSION_EXPIRED, Toast.LENGTH_LONG).show();
            break;

        case OperationException.PERMISSION_DENIED:
            Toast.makeText(context, R.string.PERMISSION_DENIED, Toast.LENGTH_LONG).show();
            break;

        case OperationException.ITEM_THUMBNAIL_DOESNT_EXIST:
            Toast.makeText(context, R.string.THUMBNAIL_UNAVAILABLE, Toast.LENGTH_LONG).show();
            break;
            
        default:
            String msg = context.getString(R.string.ERROR);
            // Example: a Jam code of 42 gives the ERROR text followed by " (", the CODE text and
            // ":42)". Without a Jam code, only the ERROR text is shown.
            if(operationException.getJamCode() != null) {
                msg = msg+" ("+context.getString(R.string.CODE)+":"+operationException.getJamCode()+")";
            }
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            break;
         }
    }
    
    @Override
    public void operationCanceled(Operation operation) {
        // Uses cancel() rather than dismiss(), so any cancel listener set on the dialog also runs
        // before it closes.
        if (progressDialog != null) {
            progressDialog.cancel();
        }       
    }

}
