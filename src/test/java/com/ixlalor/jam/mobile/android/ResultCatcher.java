/*
 * Keeps what an operation reports through its listener callbacks and lets a test block until the
 * operation ends. A finish, a failure or a cancel each set done; a finish keeps the returned value
 * and a failure the exception. await polls done by running the main looper, then throws on a
 * failure or returns the result, which a cancel alone leaves null.
 */
package com.ixlalor.jam.mobile.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.net.OperationResultListener;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;

/**
 * Test helper: a listener that keeps what an operation reports, and waits for it by running the
 * main looper, where OperationServiceV2 delivers its callbacks.
 */
public class ResultCatcher<T> implements OperationResultListener<T> {

    public boolean done;
    public T result;
    public OperationException error;

    @Override
    public void operationStart(Operation operation) {
    }

    @Override
    public void operationFinished(Operation operation, T returnValue) {
        result = returnValue;
        done = true;
    }

    @Override
    public void operationFailed(Operation operation, OperationException exception) {
        error = exception;
        done = true;
    }

    @Override
    public void operationPostProgress(Operation operation, Long progressLength) {
    }

    @Override
    public void operationCanceled(Operation operation) {
        done = true;
    }

    /**
     * @return the result, failing the test on an error or after 20 seconds
     */
    public T await() {
        awaitDone();
        if (error != null) {
            // The error code goes into the message and the exception is kept as the cause, so the
            // test report shows both.
            throw new AssertionError("operation failed with code " + error.getCode(), error);
        }
        return result;
    }

    private void awaitDone() {
        long end = System.currentTimeMillis() + 20000;
        // Each pass runs the tasks queued on the main looper, where done gets set, then sleeps 10
        // ms so work on other threads can post more; the deadline is 20 s from the call.
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A loop that ran out of time leaves done false, and the test fails here instead of going
        // on with a null result.
        if (!done) {
            fail("operation did not finish");
        }
    }
}
