/*
 * Downloads one item's file by posting an XML request that carries the item id, then streams the
 * response body into a local file. getBodyContent supplies the request through serializeRequest.
 * parseResponse, called from the inherited execute flow, hands the response stream to saveFile.
 * saveFile reports byte counts to the inherited progressOperationHandler while writing, and
 * deletes the partial file when writing fails or the operation is aborted. The file accessors and
 * toString expose the destination and the expected size to callers that track transfers.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.utils.CountingFileInputStream;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.net.operation.FileTransferOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.GeneralSecurityException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class DownloadOperation extends SimplePostRestOperation implements FileTransferOperation
{

    private static final long serialVersionUID = -5994091688086783711L;

    /**
     * Id sent in the request body; set once by the constructor.
     */
    private final long itemId;

    /**
     * Size passed in by the caller, not read from the response; it is only returned by getFilesize
     * and used in toString.
     */
    private final long fileSize;

    /**
     * Not final because parseResponse replaces it with a File built from its absolute path once
     * the download is written.
     */
    private File destLocalFile;

    public DownloadOperation(final long itemId, final File destLocalFile, final long filesize)
    {
        // Fixes the server resource for this operation; the request body comes later from
        // getBodyContent.
        super("/files/downloadfile");
        this.itemId = itemId;
        this.fileSize = filesize;
        this.destLocalFile = destLocalFile;
    }

    @Override
    public String getFilename()
    {
        return destLocalFile.getName();
    }

    @Override
    public File getLocalFilePath()
    {
        return destLocalFile;
    }

    @Override
    public long getFilesize()
    {
        return fileSize;
    }

    @Override
    public Serializable execute() throws UserNotLoggedException, IOException, OperationException
    {
        return super.execute();
    }

    @Override
    protected Serializable parseResponse(final HttpResponse response) throws IOException
    {
        // saveFile consumes the whole entity stream before the destination is returned; if it
        // throws, no result is produced.
        saveFile(destLocalFile, response.getEntity().getContent());
        // Rebuilding from the absolute path gives callers an absolute File even when the
        // constructor received a relative one. After an abort saveFile has already deleted the
        // file, yet its path is still returned.
        destLocalFile = new File(destLocalFile.getAbsolutePath());
        return destLocalFile;
    }

    @Override
    protected String getBodyContent()
    {
        return serializeRequest(itemId);
    }

    private void saveFile(final File destLocalFile, final InputStream in) throws IOException
    {
        OutputStream out = null;
        try
        {
            // createNewFile makes sure the file exists before the counting stream opens it; an
            // existing file is left in place here.
            if (!destLocalFile.exists())
            {
                destLocalFile.createNewFile();
            }

            final CountingFileInputStream.ProgressionListener listener = new CountingFileInputStream.ProgressionListener()
            {
                @Override
                public void transferred(final long num)
                {
                    try
                    {
                        // Exceptions from progress reporting are logged and dropped, so a listener
                        // failure does not interrupt the download.
                        progressOperationHandler.postProgress(num);
                    }
                    catch (final Exception e)
                    {
                        Log.w("RestOperation", e);
                    }

                }
            };
            // The counting stream sits below the buffer, so it sees bytes only when the buffer
            // flushes. This call can throw GeneralSecurityException, which is why the second catch
            // below exists.
            out = JamStorageManager.getInstance().getCountingFileOutputStream(destLocalFile, listener);
            // 8 * 8 * 1024 is a 65,536-byte buffer. Each 8,192-byte chunk fits in it, so the
            // counting stream receives 65,536-byte writes. For example, a 200 KiB file reaches it
            // as three full buffers plus a final 8 KiB flush on close.
            out = new BufferedOutputStream(out, 8 * 8 * 1024);
            int length;
            final byte[] bytes = new byte[8192];
            // Copying stops at end of stream or on a zero-length read. Abort is checked before
            // each write, so an abort drops the rest of the body.
            while ((length = in.read(bytes)) > 0 && !isAborted())
            {
                out.write(bytes, 0, length);
            }
            // Closing here flushes the buffered tail; out is then nulled so the finally block does
            // not close it a second time.
            out.close();
            out = null;
        }
        catch (final IOException e)
        {
            // On a write failure the partly written file is deleted before the exception is
            // rethrown, so no truncated file is left behind.
            final File file = new File(destLocalFile.getAbsolutePath());
            if (file.exists())
            {
                // Remove file
                file.delete();
            }
            throw e;
        }
        catch (final GeneralSecurityException e)
        {
            final File file = new File(destLocalFile.getAbsolutePath());
            if (file.exists())
            {
                // Remove file
                file.delete();
            }
            // Wrapped so that callers of saveFile only have to handle IOException.
            throw new IOException(e);
        }
        finally
        {
            // Closes the stream only if the try block did not reach its own close. A failure
            // here is swallowed.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (final IOException e)
                {
                    // Ignored
                }
            }

            // Runs on every exit path, so an aborted download is removed even when the loop exited
            // normally.
            if (isAborted())
            {
                final File file = new File(destLocalFile.getAbsolutePath());
                if (file.exists())
                {
                    // Remove file
                    file.delete();
                }
                JamLogger.v(this, "Download of " + file.getName() + " aborted");
            }
        }
    }

    private String serializeRequest(final long itemsId)
    {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try
        {
            // Builds one request document whose only data is the item id as decimal text, e.g. 42
            // becomes "42". Any serializer exception is rethrown unchecked, so getBodyContent
            // never returns a partial body.
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.example/downloadfilerequest");

            serializer.startTag("", "downloadfilerequest");

            serializer.startTag("", "file");
            serializer.startTag("", "itm:id ");
            serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.example/item");
            serializer.text(Long.toString(itemsId));
            serializer.endTag("", "itm:id ");
            serializer.endTag("", "file");

            serializer.endTag("", "downloadfilerequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();
            return writer.toString();
        }
        catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString()
    {
        // Size shown in whole KiB by integer division, e.g. a fileSize of 5000 gives "name (4)".
        return getFilename() + " (" + (getFilesize() / 1024) + ")";
    }
}
