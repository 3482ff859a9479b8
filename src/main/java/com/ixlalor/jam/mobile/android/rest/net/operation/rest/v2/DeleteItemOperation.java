/*
 * Deletes a mixed list of items on the server and then locally. The list is split into files and
 * folders because each kind has its own endpoint and XML body. execute sends the file request
 * before the folder request. Each helper builds a POST and, unless the operation is aborted, sends
 * it through the shared RestProcessor and then removes the items locally: files one at a time with
 * JamUtils, folders in a single DAO call. If the file request throws, execute ends before folders
 * are tried.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.ProgressHandler;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.AbstractRestOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

public class DeleteItemOperation extends AbstractRestOperation {

    private static final long serialVersionUID = 2049491088625915772L;

    /**
     * Holds the caller's items; it is read in execute and never modified.
     */
    private final List<Item> itemsToDelete;

    DeleteItemOperation(List<Item> itemsToDelete) {
        this.itemsToDelete = itemsToDelete;
    }

    @Override
    public Serializable execute() throws UserNotLoggedException, IOException, OperationException {
        // For example, [fileA, folderB, fileC] splits into files [A, C], sent in one request, and
        // folders [B], sent in a second.
        final List<Item> folders = new ArrayList<Item>();
        final List<Item> files = new ArrayList<Item>();

        // Separate files and folders
        for (final Item item : this.itemsToDelete) {
            if (item.isFolder()) {
                folders.add(item);
            } else {
                files.add(item);
            }
        }

        // Delete the files
        if (files.size() > 0) {
            // An empty half skips its request entirely, so a list holding only files sends just
            // one request.
            deleteFiles(files);
        }

        // Delete the folders
        if (folders.size() > 0) {
            deleteFolders(folders);
        }

        // Returns a new list holding every requested item, including those left undeleted because
        // the operation was aborted. The copy is separate from the field.
        return new ArrayList<Item>(this.itemsToDelete);
    }

    @Override
    public boolean useCache() {
        return false;
    }

    // Private methods

    /**
     * Deletes a list of files.
     * 
     * @param files the list of files to delete.
     */
    private void deleteFiles(List<Item> files) throws IOException, OperationException, UserNotLoggedException
    {
        // The HttpPost has no URI; the endpoint path is passed to the processor separately.
        @SuppressWarnings("deprecation")
        final HttpPost post = new HttpPost();

        final String str = serializeDeleteFilesRequest(files);
        if (str != null) {
            // The body is sent as UTF-8 text/xml.
            StringEntity entity = new StringEntity(str, "UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("text/xml");
            post.setEntity(entity);
        }

        final RestProcessor processor = RestProcessor.getInstance();
        try {
            // The abort flag is checked once, before sending. Local deletion follows only if
            // executeRestRequest returns without throwing.
            if (!isAborted()) {
                processor.executeRestRequest("/files/deletefile", post);
                for (Item item : files) {
                    if (!item.isFolder()) {
                        // Files are removed locally one at a time, and only after the server
                        // request has completed.
                        JamUtils.deleteItem(item);
                    }
                }
            }
        } finally {
            // abort runs in finally, so the request is released on every path, including when it
            // was never sent.
            post.abort();
        }
    }

    /**
     * Serializes our request to delete files.
     * 
     * @param files the list of files to delete.
     * @return the XML request.
     */
    private String serializeDeleteFilesRequest(List<Item> files) {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "oorest");
            {
                serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/deletefilerequest");

                serializer.startTag("", "deletefilerequest");
                // Each file becomes file/itm:id holding its numeric id, with the itm prefix
                // declared on every id element.
                for (Item file : files) {
                    serializer.startTag("", "file");
                    {
                        serializer.startTag("", "itm:id");
                        serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
                        serializer.text(Long.toString(file.getItemId()));
                        serializer.endTag("", "itm:id");
                    }
                    serializer.endTag("", "file");
                }
                serializer.endTag("", "deletefilerequest");

            }
            // end <oorest>
            serializer.endTag("", "oorest");

            serializer.endDocument();
            return writer.toString();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes a list of folders.
     * 
     * @param folders the list of folders to delete.
     */
    private void deleteFolders(List<Item> folders) throws IOException, OperationException, UserNotLoggedException
    {
        // This mirrors deleteFiles but targets the folder endpoint and uses the folder request
        // body.
        @SuppressWarnings("deprecation")
        final HttpPost post = new HttpPost();

        final String str = serializeDeleteFoldersRequest(folders);
        if (str != null) {
            StringEntity entity = new StringEntity(str, "UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("text/xml");
            post.setEntity(entity);
        }

        final RestProcessor processor = RestProcessor.getInstance();
        try {
            if (!isAborted()) {
                processor.executeRestRequest("/folders/deletefolder", post);

                // After the request succeeds, all folders are removed locally in one DAO call,
                // rather than one call per item as with files.
                DAOFactory.getItemDAO().delete(folders);
            }
        } finally {
            post.abort();
        }
    }

    /**
     * Serializes our request to delete folders.
     * 
     * @param folders the list of folders to delete.
     * @return the XML request.
     */
    private String serializeDeleteFoldersRequest(List<Item> folders) {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "oorest");
            {
                serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/deletefolderrequest");

                serializer.startTag("", "deletefolderrequest");
                // Each folder becomes folder/itm:id, the same id shape that is used for files.
                for (Item item : folders) {
                    serializer.startTag("", "folder");
                    {
                        serializer.startTag("", "itm:id");
                        serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
                        serializer.text(Long.toString(item.getItemId()));
                        serializer.endTag("", "itm:id");
                    }
                    serializer.endTag("", "folder");
                }
                serializer.endTag("", "deletefolderrequest");

            }
            // end <oorest>
            serializer.endTag("", "oorest");

            serializer.endDocument();
            return writer.toString();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setProgressOperationHandler(ProgressHandler progressOperationHandler) {
    }

}
