package com.ixlalor.jam.mobile.android.rest.net.operation.rest;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.net.ProgressHandler;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.HttpResponseException;

/**
 * Abstract Operation: call a REST url and parse the results.
 */
public abstract class AbstractRestOperation implements Operation {

    // Log
    protected static final String TAG = "RestOperation";

    /**
     * Keep this value unchanged across releases so that serialized operations still load.
     */
    private static final long serialVersionUID = 8801149280756531062L;

    /**
     * Abort is cooperative. abort() only sets this flag, and execute() implementations must poll
     * isAborted(). A request already in flight is not interrupted.
     */
    private final AtomicBoolean aborted = new AtomicBoolean();

    /**
     * Volatile so that an id or refresh flag set on one thread is seen by the thread that runs the
     * operation.
     */
    private volatile int id;

    private volatile boolean forceRefresh;

    /*
     * (non-Javadoc)
     * @see com.ixlalor.jam.mobile.android.rest.net.operation.Operation#abort()
     */
    @Override
    public void abort() {
        this.aborted.set(true);
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.jam.mobile.android.rest.net.operation.Operation#getOperationId()
     */
    @Override
    public int getOperationId() {
        return id;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.jam.mobile.android.rest.net.operation.Operation#isAborted()
     */
    @Override
    public boolean isAborted() {
        return this.aborted.get();
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.jam.mobile.android.rest.net.operation.Operation#setForceRefresh(boolean)
     */
    @Override
    public void setForceRefresh(final boolean force) {
        this.forceRefresh = force;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.jam.mobile.android.rest.net.operation.Operation#forceRefresh()
     */
    @Override
    public boolean forceRefresh() {
        return forceRefresh;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixlalor.jam.mobile.android.rest.net.operation.Operation#setOperationId(int)
     */
    @Override
    public void setOperationId(final int id) {
        this.id = id;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixlalor.jam.mobile.android.rest.net.operation.Operation#setProgressOperationHandler(com.ixlalor
     * .jam.mobile.android.rest.net.ProgressHandler)
     */
    @Override
    public void setProgressOperationHandler(ProgressHandler progressOperationHandler) {
        // Nothing by default
    }

    /**
     * Public accessor for clients using the object This method is not protected
     */
    @Override
    public Serializable start() throws UserNotLoggedException, IOException, OperationException {
        // Entry point for clients. Server error responses are translated into OperationException,
        // while UserNotLoggedException and other IOExceptions pass through unchanged.
        try {
            return execute();
        } catch (JamHttpResponseException e) {
            OperationException eToThrow = handleRequestFailed(e);
            // A null from handleRequestFailed keeps the original HTTP exception. The base mapping
            // never returns null, so only an override can reach this branch.
            if (eToThrow == null) {
                throw e;
            }
            // The server's error code is copied onto the replacement so callers can still read it.
            eToThrow.setJamCode(e.getJamCode());
            throw eToThrow;
        }
    }

    /**
     * Call the REST web service and return the result as a Java object
     * 
     * @return result object
     * @throws IOException
     * @throws UserNotLoggedException
     */
    public abstract Serializable execute() throws UserNotLoggedException, IOException, OperationException;

    /**
     * On error, deduce the exception
     * 
     * @param e
     *            the original HTTP exception
     * @return the Jam operation exception replacing the original exception
     */
    public OperationException handleRequestFailed(HttpResponseException e) {
        // Any status not matched here still yields an exception. The result is therefore never
        // null.
        if (e.getStatusCode() == 403) {
            // 403 - HTTP_FORBIDDEN
            return new OperationException(OperationException.PERMISSION_DENIED);
        } else if (e.getStatusCode() == 420) {
            return new OperationException(OperationException.ITEM_FILE_DOESNT_EXIST);
        } else {
            return new OperationException(OperationException.GENERIC_ERROR);
        }
    }

    @Override
    public String toString() {
        // Example: an instance of FooOperation with id 7 prints as "FooOperation/7".
        return getClass().getSimpleName() + "/" + id;
    }
}
