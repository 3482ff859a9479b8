/*
 * Builds and sends the XML POST request that renames one file or folder on the server, and maps
 * its outcome for the caller. The constructor picks the endpoint from whether the item is a
 * folder, and getBodyContent builds a matching body holding the item id and the new name.
 * parseResponse does not read the reply body; it returns a value built from the local item and the
 * new name. A 413 status is reported as a name clash, and any other failure goes to the superclass
 * handling.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An operation to rename a file or a folder.
 */
public class RenameItemOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = -2946899374353045008L;
    /**
     * Sent unchanged as the text of the itm:name element; the code applies no check for empty or
     * null names.
     */
    private final String newName;
    private final Item item;

    /**
     * Creates a new instance of this operation.
     * 
     * @param item
     *            The item to rename.
     * @param newName
     *            The item new name.
     */
    public RenameItemOperation(final Item item, final String newName) {
        // The superclass gets no URL here because the endpoint depends on the item type, which is
        // known only after this call: folders go to /folders/renamefolder and all other items to
        // /files/renamefile.
        super(null);
        if (item.isFolder()) {
            setResourceUrl("/folders/renamefolder");
        } else {
            setResourceUrl("/files/renamefile");
        }
        this.newName = newName;
        this.item = item;
    }

    @Override
    protected String getBodyContent() {
        // Creates XML body content
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            // The body is oorest > renamefolderrequest > folder for folders, or oorest >
            // renamefilerequest > file for files, and the default namespace on oorest is chosen to
            // match.
            serializer.startTag("", "oorest");
            if (item.isFolder()) {
                serializer.attribute("", "xmlns",
                        "http://www.api.rest.jam.ixlalor.com/renamefolderrequest");
                serializer.startTag("", "renamefolderrequest");
                serializer.startTag("", "folder");
            } else {
                serializer.attribute("", "xmlns",
                        "http://www.api.rest.jam.ixlalor.com/renamefilerequest");
                serializer.startTag("", "renamefilerequest");
                serializer.startTag("", "file");
            }

            serializer.startTag("", "itm:id");
            // The itm prefix is declared again on each element that uses it, so each id and name
            // element carries its own namespace declaration.
            serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
            // For example, an item id of 42 is written as the text 42.
            serializer.text(Long.toString(item.getItemId()));
            serializer.endTag("", "itm:id");

            serializer.startTag("", "itm:name");
            serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
            serializer.text(newName);
            serializer.endTag("", "itm:name");

            // Closing tags must follow the same branch as the opening ones; otherwise the
            // serializer would see mismatched end tags.
            if (item.isFolder()) {
                serializer.endTag("", "folder");
                serializer.endTag("", "renamefolderrequest");
            } else {
                serializer.endTag("", "file");
                serializer.endTag("", "renamefilerequest");
            }

            serializer.endTag("", "oorest");
            serializer.endDocument();

            return writer.toString();

        } catch (final Exception e) {
            // Serializer failures are rethrown unchecked, because this overridden method declares
            // no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Serializable parseResponse(final HttpResponse answer) throws IOException {
        // The result comes from the item and the new name kept by this operation, so the reply
        // content has no effect on it.
        return JamUtils.renameItem(item, newName);
    }

    @Override
    public OperationException handleRequestFailed(final HttpResponseException responseException) {
        // 413: request entity too large
        if (responseException.getStatusCode() == 413) {
            return new OperationException(OperationException.ITEM_FILE_NAME_ALREADY_EXIST_REASON);
        }
        return super.handleRequestFailed(responseException);
    }
}
