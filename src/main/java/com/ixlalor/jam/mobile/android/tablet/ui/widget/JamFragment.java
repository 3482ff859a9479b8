package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.ui.JamEventHandler;

import java.lang.ref.WeakReference;

/**
 * Base fragment that tracks at most one running operation and cancels it when its view is
 * destroyed.
 */
public abstract class JamFragment extends SherlockFragment implements JamEventHandler {

    /**
     * Keep a reference to the operation bound to this fragment.<br/>
     * The operation is automatically canceled when the fragment is destroyed and if a new
     * operation is registered.
     */
    private WeakReference<Operation> runningOperation;

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelRunningOperation();
    }

    /**
     * Any previously registered operation is cancelled first, so only the latest one stays bound.
     */
    protected void registerRunningOperation(Operation operation) {
        cancelRunningOperation();
        // The fragment holds the operation weakly, so it does not keep it alive. Once it is
        // collected there is nothing left to cancel.
        runningOperation = new WeakReference<Operation>(operation);
    }

    protected void cancelRunningOperation() {
        // Does nothing if no operation is registered or it was already collected.
        if (runningOperation != null && runningOperation.get() != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation.get());
            runningOperation = null;
        }
    }
}
