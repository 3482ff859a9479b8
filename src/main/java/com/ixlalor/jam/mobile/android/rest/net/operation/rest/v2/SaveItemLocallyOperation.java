/*
 * Downloads a file item to its local saved-file location and, when the item has thumbnails, also
 * fetches the medium and small previews beside it. execute calls the file download first, because
 * the thumbnail target paths are derived from the downloaded file. Every request reuses one cached
 * XML body naming the item id. The shared saveFile copies the response stream to disk, reports
 * progress only for the main file, and deletes partial output when the copy fails or the operation
 * is aborted. Each HTTP request is aborted in a finally block so its connection is released.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.CountingFileInputStream;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.ProgressHandler;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.AbstractRestOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.GeneralSecurityException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlSerializer;

public class SaveItemLocallyOperation extends AbstractRestOperation {
    private static final long serialVersionUID = -551447880123901930L;

    /**
     * Read size per loop turn, so each write moves at most 8192 bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private final Item item;
    /**
     * Built lazily by downloadRequestBody and reused for the file request and both thumbnail
     * requests, since all three name the same item.
     */
    private String body;

    /**
     * Transient, so it is not serialized and is null after deserialization until
     * setProgressOperationHandler is called again; with no handler, no progress is posted.
     */
    protected transient ProgressHandler progressHandler;

    /**
     * Creates a new instance for downloading a file
     * 
     * @param item
     *            The item to download.
     */
    public SaveItemLocallyOperation(final Item item) {
        super();
        this.item = item;
        this.progressHandler = null;
    }

    @Override
    public boolean useCache() {
        // Each call must fetch fresh bytes to disk, so cached results are never used.
        return false;
    }

    @Override
    public void setProgressOperationHandler(final ProgressHandler handler) {
        this.progressHandler = handler;
    }

    @Override
    public Serializable execute() throws UserNotLoggedException, IOException, OperationException {
        // Download the file
        final File localFile = downloadFile();

        // Download thumbnails if the item has some
        if (JamUtils.hasThumbnail(item)) {
            // The medium size is served by the slideshow endpoint and the small size by the
            // thumbnail endpoint; see downloadThumbnail.
            downloadThumbnail(localFile, Configuration.ThumbnailSize.MEDIUM);
            downloadThumbnail(localFile, Configuration.ThumbnailSize.SMALL);
        }

        return item;
    }

    private File downloadFile() throws IOException, UserNotLoggedException {
        final RestProcessor restProcessor = RestProcessor.getInstance();
        File destLocalFile = JamStorageManager.getInstance().getSavedFileForItem(item);

        // The saved-file path for the item is passed through ensureNameAvailability before any
        // bytes are written, and the result is the file actually written.
        destLocalFile = JamUtils.ensureNameAvailability(destLocalFile);

        final HttpPost httpPost = new HttpPost();
        final StringEntity stringEntity = new StringEntity(downloadRequestBody(), HTTP.UTF_8);
        stringEntity.setContentEncoding(HTTP.UTF_8);
        stringEntity.setContentType("text/xml");
        httpPost.setEntity(stringEntity);

        try {
            final HttpResponse answer = restProcessor.executeRestRequest("/files/downloadfile", httpPost);
            System.currentTimeMillis();
            // The true flag makes only the main file report progress; thumbnails pass false.
            saveFile(answer, destLocalFile, true);

            return new File(destLocalFile.getAbsolutePath());
        } finally {
            // Aborting after the response is used releases the connection whether the save
            // succeeded or threw.
            if (!httpPost.isAborted()) {
                // Release the connection
                httpPost.abort();
            }
        }
    }

    private void downloadThumbnail(final File localFile, final Configuration.ThumbnailSize size) throws IOException,
            UserNotLoggedException {
        final HttpPost httpPost = new HttpPost();
        final StringEntity stringEntity = new StringEntity(downloadRequestBody(), HTTP.UTF_8);
        stringEntity.setContentEncoding(HTTP.UTF_8);
        stringEntity.setContentType("text/xml");
        httpPost.setEntity(stringEntity);

        String url;
        // Any size other than MEDIUM, including SMALL, goes to the thumbnail endpoint.
        if (Configuration.ThumbnailSize.MEDIUM == size) {
            url = "/image/downloadslideshowoutputstream";
        } else {
            url = "/image/downloadthumbnailoutputstream";
        }

        final RestProcessor restProcessor = RestProcessor.getInstance();
        try {
            final HttpResponse answer = restProcessor.executeRestRequest(url, httpPost);
            // If the operation was aborted while the request was running, the response is dropped
            // and no thumbnail file is created.
            if (!isAborted()) {
                saveFile(answer, JamUtils.getThumbnailFileForSavedItem(localFile, size), false);
            }
        } finally {
            if (!httpPost.isAborted()) {
                httpPost.abort();
            }
        }
    }

    protected Serializable saveFile(final HttpResponse httpResponse, File destLocalFile, final boolean publishProgress)
            throws IOException {
        final InputStream inputStream = httpResponse.getEntity().getContent();

        // Create local file
        OutputStream outStream;
        BufferedOutputStream bufferedOutputStream = null;
        boolean aborted = false;
        try {
            // Progress goes through a counting stream only when both conditions hold; otherwise a
            // plain file stream is used.
            if (publishProgress && (progressHandler != null)) {
                final CountingFileInputStream.ProgressionListener progressionListener = new CountingFileInputStream.ProgressionListener() {

                    @Override
                    public void transferred(final long num) {
                        try {
                            // A failing progress handler is logged and ignored, so it cannot stop
                            // the transfer.
                            progressHandler.postProgress(num);
                        } catch (final Exception e) {
                            Log.w("RestOperation", e);
                        }

                    }
                };
                outStream = JamStorageManager.getInstance().getCountingFileOutputStream(destLocalFile,
                        progressionListener);
            } else {
                outStream = JamStorageManager.getInstance().getFileOutputStream(destLocalFile);
            }
            // bufferize data for better performance
            bufferedOutputStream = new BufferedOutputStream(outStream);
            int bytesRead;
            final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

            // The loop ends at end of stream, when read returns -1, or as soon as an abort is
            // seen, leaving a partial file that the finally block removes.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                if (isAborted()) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, bytesRead);
            }
            // Closing here flushes the buffer; setting the field to null tells the finally block
            // the stream is already closed.
            bufferedOutputStream.close();
            bufferedOutputStream = null;
            // The abort state is captured after a full copy so a late abort still leads to a null
            // return.
            aborted = isAborted();
        } catch (final IOException ex) {
            // Catch any IO or security exceptions
            File fileToMaybeDelete = new File(destLocalFile.getAbsolutePath());
            if (fileToMaybeDelete.exists()) {
                fileToMaybeDelete.delete();
            }
            throw ex;
        } catch (final GeneralSecurityException e) {
            // Catch any IO or security exceptions
            File fileToMaybeDelete = new File(destLocalFile.getAbsolutePath());
            if (fileToMaybeDelete.exists()) {
                fileToMaybeDelete.delete();
            }
            // Security failures from opening the local stream are deleted-and-rethrown as
            // IOException to fit this method's throws clause.
            throw new IOException(e);
        } finally {
            // Make sure we never leak a resource
            if (bufferedOutputStream != null) {
                try {
                    // Reached only when the copy did not finish. A failure here is ignored.
                    bufferedOutputStream.close();
                } catch (final IOException e2) {
                    // We tried
                }
            }

            // Runs on every exit path, so an abort removes the partial file even after an
            // exception.
            if (isAborted()) {
                File fileToMaybeDelete = new File(destLocalFile.getAbsolutePath());
                if (fileToMaybeDelete.exists()) {
                    fileToMaybeDelete.delete();
                }
                Log.d(SaveItemLocallyOperation.class.getSimpleName(), "Download of " + fileToMaybeDelete.getName()
                        + " aborted");
            }
        }

        if (aborted) {
            // Callers get null instead of a path when the download was aborted.
            destLocalFile = null;
        }

        return destLocalFile;

    }

    /**
     * @return The body of the HTTP message to file download.
     */
    private String downloadRequestBody() {
        // Returns the cached body after the first call; the item is final, so the cached text
        // stays valid.
        if (body != null) {
            return body;
        }
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer.attribute("", "xmlns",
                    "http://www.api.rest.jam.ixlalor.com/downloadfilerequest");
            serializer.startTag("", "downloadfilerequest");
            serializer.startTag("", "file");
            serializer.startTag("", "itm:id ");
            serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
            serializer.text(Long.toString(item.getItemId()));
            serializer.endTag("", "itm:id ");
            serializer.endTag("", "file");
            serializer.endTag("", "downloadfilerequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();
            // Stored before returning so later thumbnail requests skip serialization.
            body = writer.toString();
            return body;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

}
