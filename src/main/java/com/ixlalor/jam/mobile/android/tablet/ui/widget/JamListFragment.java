package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.support.v4.app.ListFragment;

import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.ui.JamEventHandler;

import java.lang.ref.WeakReference;

/**
 * List counterpart of JamFragment. It binds at most one operation, which is cancelled with the
 * view.
 */
public abstract class JamListFragment extends ListFragment implements JamEventHandler {

    /**
     * Keep a reference to the operation bound to this fragment.<br/>
     * The operation is automatically canceled when the fragment is destroyed and if a new
     * operation is registered.
     */
    private WeakReference<Operation> runningOperation;

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.ListFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelRunningOperation();
    }

    protected void registerRunningOperation(Operation operation) {
        // Cancels the previous operation before tracking the new one.
        cancelRunningOperation();
        runningOperation = new WeakReference<Operation>(operation);
    }

    protected void cancelRunningOperation() {
        // Skips when nothing is registered or the weak reference was cleared. The field is reset
        // only after a cancel.
        if (runningOperation != null && runningOperation.get() != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation.get());
            runningOperation = null;
        }
    }
}
