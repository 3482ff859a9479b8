/*
 * Downloads an item's preview image into the storage location that JamStorageManager assigns to
 * that item and size. The constructor picks the server resource from the size. getBodyContent
 * sends the item id in the same XML request shape used for file downloads, and parseResponse
 * streams the body to the local file. A 420 status is reported as ITEM_FILE_DOESNT_EXIST; other
 * failures keep the inherited handling. The result is the item itself on success and null after an
 * abort.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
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
import org.apache.http.client.HttpResponseException;
import org.xmlpull.v1.XmlSerializer;

public class DownloadThumbnailOperation extends SimplePostRestOperation
{
    private static final long serialVersionUID = 6162011333388315163L;

    /**
     * Supplies the id for the request and, together with size, selects the local file.
     */
    private final Item item;

    /**
     * Selects both the server resource and the local destination.
     */
    private final Configuration.ThumbnailSize size;

    /**
     * Read chunk size only; the BufferedOutputStream below is created with its own default buffer
     * size.
     */
    static final private int DEFAULT_BUFFER_SIZE = 8192;

    public DownloadThumbnailOperation(final Item item, final Configuration.ThumbnailSize size)
    {
        super("/image/downloadthumbnailoutputstream");
        // For MEDIUM, this overwrites the inherited resourceUrl after the superclass constructor
        // has set the thumbnail resource, so the request goes to the slideshow resource. Every
        // other size keeps the thumbnail resource.
        if (size == Configuration.ThumbnailSize.MEDIUM)
        {
            this.resourceUrl = "/image/downloadslideshowoutputstream";
        }
        this.item = item;
        this.size = size;
    }

    @Override
    public OperationException handleRequestFailed(final HttpResponseException e)
    {
        // Only this status is mapped to a specific error; any other goes to the inherited
        // handling.
        if (e.getStatusCode() == 420)
        {
            return new OperationException(OperationException.ITEM_FILE_DOESNT_EXIST);
        }
        return super.handleRequestFailed(e);
    }

    @Override
    protected String getBodyContent()
    {
        // Any serializer failure is rethrown unchecked, so a partial body is never sent.
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try
        {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.example/downloadfilerequest");
            serializer.startTag("", "downloadfilerequest");
            serializer.startTag("", "file");
            serializer.startTag("", "itm:id ");
            serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.example/item");
            // The item id is written as decimal text, e.g. id 42 gives the text "42".
            serializer.text(Long.toString(item.getItemId()));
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
    protected Serializable parseResponse(final HttpResponse response) throws IOException
    {
        final File destLocalFile = JamStorageManager.getInstance().getThumbnailFileForItem(item, size);
        final InputStream in = response.getEntity().getContent();

        OutputStream out = null;
        try
        {
            // getFileOutputStream can throw GeneralSecurityException, which the catch below wraps
            // in IOException.
            out = JamStorageManager.getInstance().getFileOutputStream(destLocalFile);
            out = new BufferedOutputStream(out);
            int length;
            final byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
            // Copying ends at end of stream, on a zero-length read, or as soon as isAborted turns
            // true.
            while ((length = in.read(bytes)) > 0 && !isAborted())
            {
                out.write(bytes, 0, length);
            }
            // Returning null signals an abort; the finally block then deletes the partial file.
            if (isAborted())
            {
                return null;
            }
            // The stream is not closed here. The finally block closes it, which flushes the
            // remaining buffered bytes after the return value has been chosen, and an IOException
            // from that close is ignored.
            return item;
        }
        catch (final IOException e)
        {
            // A write failure deletes the partial thumbnail before the exception is rethrown.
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
            throw new IOException(e);
        }
        finally
        {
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

            // Checked again after the close, so an abort on any path leaves no partial thumbnail
            // and is logged.
            if (isAborted())
            {
                final File file = new File(destLocalFile.getAbsolutePath());
                if (file.exists())
                {
                    // Remove file
                    file.delete();
                }
                JamLogger.i(this, "Download of " + file.getName() + " aborted");
            }
        }
    }
}
