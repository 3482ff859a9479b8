package com.ixlalor.jam.mobile.android.rest.net;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;

/**
 * Callback receiving the lifecycle events of an operation.
 * 
 */
public interface OperationResultListener<T> {

    /**
     * Called when the operation starts.
     * 
     * @param operation
     *            the operation started
     */
    public abstract void operationStart(Operation operation);

    /**
     * Called when the operation finish without error.
     * 
     * @param operation
     *            the operation that has finished
     * @param returnValue
     *            a T object containing the result
     */
    public abstract void operationFinished(Operation operation, T returnValue);

    /**
     * Called when the operation has failed.
     * 
     * @param operation
     *            the operation that has failed
     * @param error
     *            the error
     * @see OperationException
     */
    public abstract void operationFailed(Operation operation, OperationException error);

    /**
     * Called to indicate the progress of an operation.
     * 
     * @param operation
     *            the running operation
     * @param progressLength
     *            the progress value
     */
    public abstract void operationPostProgress(Operation operation, Long progressLength);

    /**
     * Called if the operation has been canceled.
     * 
     */
    public abstract void operationCanceled(Operation operation);
}
