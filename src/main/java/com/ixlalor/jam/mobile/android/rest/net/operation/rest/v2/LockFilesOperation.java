/*
 * Asks the server to lock a list of files identified by their item ids. serializeRequestBody
 * writes the XML request: an empty "tocken" element, a "refresh" flag of false, and one "file"
 * element per item carrying its id under the "itm" prefix. getBodyContent simply returns that
 * string. The reply body is read fully and discarded, so a successful operation returns null.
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

public class LockFilesOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = 6233933828553590315L;
    /**
     * Items are written in list order. An empty list produces a request with no file elements, and
     * a null list fails during serialization with a wrapped RuntimeException.
     */
    private final List<Item> itemsToLock;

    LockFilesOperation(final List<Item> itemsToLock) {
        super("/files/lockfile");
        this.itemsToLock = itemsToLock;
    }

    @Override
    protected String getBodyContent() {
        return serializeRequestBody();
    }

    @Override
    protected Serializable parseResponse(HttpResponse response) throws IOException {
        // Reads the whole response entity to the end; the resulting text is not used.
        EntityUtils.toString(response.getEntity());
        return null;
    }

    private String serializeRequestBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/lockfilerequest");
            serializer.startTag("", "lockfilerequest");
            serializer.startTag("", "tocken");
            serializer.endTag("", "tocken");
            serializer.startTag("", "refresh");
            serializer.text("false");
            serializer.endTag("", "refresh");
            for (Item item : itemsToLock) {
                serializer.startTag("", "file");
                serializer.startTag("", "itm:id");
                serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
                // The long item id is written in decimal form; for example, id 42 becomes "42".
                serializer.text(Long.valueOf(item.getItemId()).toString());
                serializer.endTag("", "itm:id");
                serializer.endTag("", "file");
            }
            serializer.endTag("", "lockfilerequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

}
