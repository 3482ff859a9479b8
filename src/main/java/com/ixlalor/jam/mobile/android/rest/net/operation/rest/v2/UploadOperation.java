/*
 * Uploads a local file into a remote folder with two POSTs to the same path: first an XML body
 * naming the parent folder id, then a multipart body that streams the file and reports progress.
 * The second response is parsed into an Item, which is inserted into or updated in the item cache;
 * when the folder is synced, the file is also copied to its sync location. abort sets the
 * inherited flag and aborts the counting stream. execute checks that flag between the two
 * requests, and parseResponse checks it before caching. Every normal return of execute, including
 * a canceled one, yields the folder's item id.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.OperationCanceled;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.CountingFileInputStream;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.net.ProgressHandler;
import com.ixlalor.jam.mobile.android.rest.net.operation.FileTransferOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.AbstractRestOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Specific file upload handling.<br>
 * 1/ Before upload a POST is done to /files/uploadfile. It tells the Jam Server to accept an upload of a file into the
 * Jam folder specified by parentId.<br>
 * 2/ POST the file.
 */
public class UploadOperation extends AbstractRestOperation implements FileTransferOperation {

    private static final long serialVersionUID = -7078178275378340902L;
    /**
     * Remote destination folder; its item id is sent as the parent id in step 1 and returned by
     * execute.
     */
    private final Item folder;
    private final File file;
    /**
     * Volatile so that abort, called from another thread, sees the stream that execute assigns. It
     * is null until step 1 finishes, so an earlier abort only sets the flag.
     */
    private transient volatile CountingFileInputStream fileInputStream;

    /**
     * Null after construction until setProgressOperationHandler is called; the progress callback
     * catches and logs the resulting exception, so a missing handler does not stop the upload.
     */
    protected transient ProgressHandler progressOperationHandler;

    /**
     * @param folder
     *            remote parent folder
     * @param file
     *            file to be upload
     */
    public UploadOperation(final Item folder, final File file) {
        this.folder = folder;
        this.file = file;
        this.progressOperationHandler = null;
    }

    @Override
    public void abort() {
        // Aborting the stream as well stops the multipart body mid-read; before step 2 the flag
        // alone stops the upload once step 1 returns.
        super.abort();
        if (fileInputStream != null) {
            fileInputStream.abort();
        }
    }

    @Override
    public void setProgressOperationHandler(final ProgressHandler progressOperationHandler) {
        this.progressOperationHandler = progressOperationHandler;
    }

    @Override
    public boolean useCache() {
        // Uploads are never answered from the cache.
        return false;
    }

    @Override
    public String getFilename() {
        return file.getName();
    }

    @Override
    public File getLocalFilePath() {
        return file;
    }

    @Override
    public long getFilesize() {
        // File.length() returns 0 for a missing file, which also makes toString show 0.
        return file.length();
    }

    @Override
    public Serializable execute() throws UserNotLoggedException, IOException, OperationException {

        final RestProcessor restProcessor = RestProcessor.getInstance();

        // 1/ Send the upload parent id
        final HttpPost uploadParentRequest = new HttpPost();
        {
            // The parent-id XML from serializeParentRequest is sent as UTF-8 text/xml.
            final StringEntity reqEntity = new StringEntity(serializeParentRequest(), "UTF-8");
            reqEntity.setContentEncoding("UTF-8");
            reqEntity.setContentType("text/xml");
            uploadParentRequest.setEntity(reqEntity);
            // The response of this first request is not read.
            restProcessor.executeRestRequest("/files/uploadfile", uploadParentRequest);
        }
        // Releases the first request's connection before the flag check and the second request.
        uploadParentRequest.abort();
        if (isAborted()) {
            JamLogger.i(this, "Upload " + file.getName() + " canceled");
            return folder.getItemId();
        }

        // Created only after step 1, so the counting starts with the file body. Any exception from
        // the progress handler is logged and swallowed.
        fileInputStream = new CountingFileInputStream(file, new CountingFileInputStream.ProgressionListener() {

            @Override
            public void transferred(final long num) {
                try {
                    progressOperationHandler.postProgress(num);
                } catch (final Exception e) {
                    Log.w("RestOperation", e);
                }
            }
        });
        final BufferedInputStream bis = new BufferedInputStream(fileInputStream);
        final HttpPost post = new HttpPost();
        try {

            // 2/ POST THE FILE
            final RestProcessor processor = RestProcessor.getInstance();
            // Browser-compatible mode, with a null boundary and charset so the library supplies
            // its defaults.
            final MultipartEntity multiPart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, null);
            final long length = file.length();
            // InputStreamBody reports an unknown length (-1) by default; overriding it with the
            // size read before streaming lets the multipart entity carry a known length.
            final InputStreamBody fileBody = new InputStreamBody(bis, file.getName()) {
                @Override
                public long getContentLength() {
                    return length;
                }
            };
            // Form field "filename", whose part also carries the local file name.
            multiPart.addPart("filename", fileBody);

            post.setEntity(multiPart);
            final HttpResponse httpResponse = processor.executeRestRequest("/files/uploadfile", post);
            // The returned Item is discarded; what matters is the cache update and sync copy done
            // while parsing.
            parseResponse(httpResponse);
            return folder.getItemId();
        } catch (final HttpResponseException e) {
            final int statusCode = e.getStatusCode();
            // A 414 status is turned into NOT_ENOUGH_SPACE, and every other HTTP error status is
            // rethrown unchanged.
            if (statusCode == HttpStatus.SC_REQUEST_URI_TOO_LONG) {
                throw new OperationException(OperationException.NOT_ENOUGH_SPACE);
            } else {
                throw e;
            }
        } catch (final OperationCanceled e) {
            // Cancellation during step 2 ends like the step 1 abort path: logged, with the folder
            // id returned.
            JamLogger.i(this, "Upload " + file.getName() + " canceled");
            return folder.getItemId();
        } finally {
            // Runs on every path: closing the buffered stream also closes the counting stream, and
            // aborting the post releases its connection.
            bis.close();
            post.abort();
        }

    }

    /**
     * Reads the item the server created, merges it with any cached copy and stores it. It returns
     * null when aborted, and any parse failure is rethrown as IOException.
     */
    private Item parseResponse(final HttpResponse httpResponse) throws IOException {

        final ItemCacheService itemCacheService = ItemCacheService.getInstance();

        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {

            final DocumentBuilder builder = dbf.newDocumentBuilder();
            // Never resolve external entities from the response
            builder.setEntityResolver(new EntityResolver() {

                @Override
                public InputSource resolveEntity(final String publicId, final String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            final Document dom = builder.parse(httpResponse.getEntity().getContent());

            // /oorest
            final Element oorestNode = dom.getDocumentElement();
            // /oorest/item
            final Element itemNode = (Element) oorestNode.getFirstChild();

            // /oorest/item/itm:id
            final NodeList idset = itemNode.getElementsByTagNameNS("*", "id");
            final Node idNode = idset.item(0);
            // A non-numeric id throws NumberFormatException, which is reported as IOException.
            final long id = Long.parseLong(idNode.getTextContent());
            boolean insert = false;
            // The lookup key is built from the new id and the folder's ids. On a miss the same
            // kind of item is created and marked for insert rather than update.
            Item item = ItemCacheService.getInstance().get(new Item(id, folder.getItemId(), folder.getParentId(), folder.getUserId()));
            if (item == null) {
                insert = true;
                item = new Item(id, folder.getItemId(), folder.getParentId(), folder.getUserId());
            }
            RestParsers.parseItem(item, itemNode, false);
            // Overrides whatever parseItem set, so ownership and parent links always come from the
            // destination folder: parent is the folder, grandparent is the folder's parent.
            item.setUserId(folder.getUserId());
            item.setParentId(folder.getItemId());
            item.setParentParentId(folder.getParentId());

            // If aborted, the item is dropped and nothing is cached.
            if (isAborted()) {
                item = null;
            } else if (folder.isSyncEnabled() && folder.getSyncStatus() != Item.SynchronizationStatus.TEMPORARY_DISABLED) {
                JamLogger.v(this, "File uploaded in a synced folder. Copy file un sync dir and mark it synced");
                // File has been uploaded into a synched folder, overwrite
                // the synched version
                final File destFile = JamUtils.getSyncFileForItem(item);
                AndroidUtils.copyFile(file, destFile);
                item.setLastSyncDate(item.getLastModifDate());
                item.setSyncStatus(Item.SynchronizationStatus.SYNCHRONIZED);
            }
            if (item != null) {
                if (insert) {
                    itemCacheService.insert(item);
                } else {
                    itemCacheService.update(item);
                }
            }
            return item;
        } catch (final RuntimeException e) {
            Log.w("RestOperation", e);
            // The IOException(Throwable) constructor exists only from API level 9; older devices
            // keep just the message.
            if (Build.VERSION.SDK_INT >= 9) {
                throw new IOException(e);
            } else {
                throw new IOException(e.getMessage());
            }
        } catch (final Exception e) {
            Log.w("RestOperation", e);
            if (Build.VERSION.SDK_INT >= 9) {
                throw new IOException(e);
            } else {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Serializes the step 1 request, a namespaced document holding the destination folder's item
     * id.
     */
    private String serializeParentRequest() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "oorest");
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/uploadfilerequest");
            serializer.startTag("", "uploadfilerequest");
            serializer.startTag("", "file");

            serializer.startTag("", "itm:parentid ");
            serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
            // The folder's item id is written in decimal.
            serializer.text(Long.toString(folder.getItemId()));
            serializer.endTag("", "itm:parentid ");

            serializer.endTag("", "file");
            serializer.endTag("", "uploadfilerequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();
            return writer.toString();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Size in KiB by integer division, e.g. a 5000-byte file shows as "(4)" since 5000 / 1024
        // = 4.
        return getFilename() + " (" + getFilesize() / 1024 + ")";
    }
}
