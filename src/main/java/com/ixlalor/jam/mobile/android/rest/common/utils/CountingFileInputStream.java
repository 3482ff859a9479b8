/*
 * Reports progress while a file is read: each array read adds its byte count to a running total
 * and passes that total to a listener. Another thread can stop the transfer with abort(), which
 * sets a volatile flag so the next array read throws OperationCanceled before touching the file.
 */
package com.ixlalor.jam.mobile.android.rest.common.utils;

import com.ixlalor.jam.mobile.android.rest.common.OperationCanceled;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CountingFileInputStream extends FileInputStream {

    public interface ProgressionListener {
        void transferred(long transfered);
    }

    private final ProgressionListener listener;

    private long transfered = 0;

    private volatile boolean isAborted;

    public CountingFileInputStream(final File file, final ProgressionListener listener)
            throws FileNotFoundException {
        super(file);
        this.listener = listener;
    }

    public CountingFileInputStream(final FileDescriptor fdObj, final ProgressionListener listener) {
        super(fdObj);
        this.listener = listener;
    }

    public CountingFileInputStream(final String path, final ProgressionListener listener)
            throws FileNotFoundException {
        super(path);
        this.listener = listener;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (isAborted) {
            throw new OperationCanceled();
        }

        // For example, reads of 1024 bytes, then 500, then end of stream report totals of 1024,
        // 1524 and 1524.
        int readed = super.read(buffer, byteOffset, byteCount);
        // End of stream (-1) must not decrease the counter
        if (readed > 0) {
            transfered += readed;
        }
        // The listener is called on every read, including end of stream, and the constructors
        // store it without a check, so it must not be null.
        listener.transferred(transfered);
        return readed;
    }

    public void abort() {
        isAborted = true;
    }

}
