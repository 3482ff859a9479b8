/*
 * POST to /files/unlockfile that lists the ids of the items to unlock in one XML request.
 * getBodyContent writes one file element per item, each holding its id in the item namespace.
 * parseResponse only reads the reply body and returns null.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * Unlocks the given items on the server; the call produces no result value.
 */
public class UnlockFilesOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = -2516630318893262141L;
    private final List<Item> itemsToUnlock;

    UnlockFilesOperation(final List<Item> itemsToUnlock) {
        super("/files/unlockfile");
        this.itemsToUnlock = itemsToUnlock;
    }

    @Override
    protected String getBodyContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/unlockfilerequest");
            serializer.startTag("", "unlockfilerequest");
            // An empty list gives an unlockfilerequest with no file elements; a null list throws
            // here and comes out wrapped in a RuntimeException.
            for (Item item : itemsToUnlock) {
                serializer.startTag("", "file");
                serializer.startTag("", "itm:id");
                serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
                // The id as decimal text; item 42 becomes <itm:id>42</itm:id>.
                serializer.text(Long.valueOf(item.getItemId()).toString());
                serializer.endTag("", "itm:id");
                serializer.endTag("", "file");
            }
            serializer.endTag("", "unlockfilerequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    @Override
    protected Serializable parseResponse(HttpResponse response) throws IOException {
        // The whole body is read, which releases the pooled connection; its content is not
        // checked.
        EntityUtils.toString(response.getEntity());
        return null;
    }
}
