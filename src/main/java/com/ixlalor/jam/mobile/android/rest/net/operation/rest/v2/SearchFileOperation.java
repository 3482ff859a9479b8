/*
 * POST to /files/searchfile whose body is an XML search request carrying the name pattern; the
 * response is parsed into a list of Items. getBodyContent builds the request with the platform
 * XmlSerializer. parseResponse pulls through the reply and turns each folder, file or mediatheque
 * element into an Item through fillFromXml. Parsing stops early when the operation is aborted, and
 * the result is then null rather than a partial list.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Operation that returns the items whose name matches a pattern
 */
public class SearchFileOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = 4870316474180365127L;

    private final String pattern;

    SearchFileOperation(final String pattern) {
        super("/files/searchfile");
        this.pattern = pattern;
    }

    @Override
    protected String getBodyContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/searchfilerequest");
            serializer.startTag("", "searchfilerequest");
            serializer.startTag("", "file");
            serializer.startTag("", "itm:name");
            serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
            // The serializer escapes the pattern as element text, so characters such as < or &
            // reach the server as entities.
            serializer.text(pattern);
            serializer.endTag("", "itm:name");
            serializer.endTag("", "file");
            serializer.endTag("", "searchfilerequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {
        final InputStream is = httpResponse.getEntity().getContent();
        final XmlPullParser parser = Xml.newPullParser();
        List<Item> result = new ArrayList<Item>();
        try {
            // A null encoding lets the parser take it from the XML declaration or the stream
            // itself.
            parser.setInput(is, null);
            int eventType = parser.getEventType();
            // The abort flag is checked once per parser event, so an abort stops the loop at the
            // next event.
            while (eventType != XmlPullParser.END_DOCUMENT && !isAborted()) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String eltName = parser.getName();
                    // The names are compared without case, so FILE or Folder also match; every
                    // other element, wrappers included, is skipped.
                    if ("folder".equalsIgnoreCase(eltName) || "file".equalsIgnoreCase(eltName)
                            || "mediatheque".equalsIgnoreCase(eltName)) {
                        final Item child = new Item();
                        child.fillFromXml(parser, false);
                        result.add(child);
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            // I/O errors keep their type for the caller; parser errors and any other exception
            // become a RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Closing is best effort: a failure here hides neither the result nor the exception
            // already thrown.
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        // Checked again after the loop: a list cut short by an abort is dropped rather than
        // returned as if complete.
        if (isAborted()) {
            result = null;
        }
        // ArrayList is Serializable, so the cast holds; a search with no match returns an empty
        // list, not null.
        return (Serializable) result;
    }
}
