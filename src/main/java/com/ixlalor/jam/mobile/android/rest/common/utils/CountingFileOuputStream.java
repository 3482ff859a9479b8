/*
 * FileOutputStream that keeps a running total of the bytes written and passes the new total to a
 * ProgressionListener after each write. Every write path goes through one of the two overrides
 * that update the count, so the listener sees a value that only grows.
 */
package com.ixlalor.jam.mobile.android.rest.common.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File stream that reports the cumulative byte count on each write, the mirror of
 * CountingFileInputStream. The listener must not be null.
 */
public class CountingFileOuputStream extends FileOutputStream {

    private final CountingFileInputStream.ProgressionListener listener;

    /**
     * Cumulative total since construction; the listener receives this total, not the size of the
     * last write.
     */
    private long transfered = 0;

    public CountingFileOuputStream(final File file, final CountingFileInputStream.ProgressionListener listener)
            throws FileNotFoundException {
        super(file);
        this.listener = listener;
    }

    @Override
    public void write(int oneByte) throws IOException {
        super.write(oneByte);
        transfered++;
        listener.transferred(transfered);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Routed through the three-argument overload so that whole-array writes are counted and
        // reported as well.
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        super.write(buffer, byteOffset, byteCount);
        // Added only after super.write returns, so a write that throws is not counted; writing
        // 4096 bytes after 8192 reports 12288.
        transfered += byteCount;
        listener.transferred(transfered);
    }
}
