/*
 * Asks the server for the members of one contact group and returns them as a list sorted by
 * Contact's natural order. getBodyContent writes the group's id into an XML request. parseResponse
 * pull-parses the reply and hands each "contact" element to Contact.fillFromXml. If the operation
 * is aborted during or after parsing, null is returned instead of a partial list.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Get the list of contacts in a given group.
 * 
 * 
 */
public class ListContactByGroupOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = -7671342046928019889L;
    /**
     * The group whose getId() goes into the request body; it must be non-null by the time
     * getBodyContent runs.
     */
    private final Contact group;

    public ListContactByGroupOperation(final Contact group) {
        super("/contactgroups/listcontactbycontactgroup");
        this.group = group;
    }

    @Override
    protected String getBodyContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer
                    .attribute("", "xmlns",
                            "http://www.api.rest.jam.ixlalor.com/contactbygroupcontactlistrequest");
            serializer.startTag("", "contactbygroupcontactlistrequest");
            serializer.startTag("", "contactgroup");
            // The prefixed name and the xmlns:ctct attribute are written as literal strings. The
            // output is therefore <ctct:id xmlns:ctct="...">, without relying on the serializer's
            // own prefix handling.
            serializer.startTag("", "ctct:id");
            serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/contactgroup");
            serializer.text(Integer.toString(group.getId()));
            serializer.endTag("", "ctct:id");
            serializer.endTag("", "contactgroup");
            serializer.endTag("", "contactbygroupcontactlistrequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    @Override
    protected Serializable parseResponse(HttpResponse response) throws IOException {
        InputStream content = response.getEntity().getContent();
        XmlPullParser parser = Xml.newPullParser();

        ArrayList<Contact> result = new ArrayList<Contact>();
        try {
            parser.setInput(content, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !isAborted()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("contact".equals(tagName)) {
                        Contact contact = new Contact();
                        // Reading the contact's nested content is delegated, and the outer loop
                        // resumes with next() from wherever fillFromXml left the parser.
                        contact.fillFromXml(parser, false);
                        result.add(contact);
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // The stream is closed on every path, and any error while closing is ignored so it
                // cannot hide the parse result.
                content.close();
            } catch (Exception e) {
            }
        }

        if (isAborted())
            result = null;
        else {
            // Sorting happens only for a complete list, using Contact's compareTo.
            Collections.sort(result);
        }
        return result;
    }

}
