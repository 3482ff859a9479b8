/*
 * Asks the server to delete one contact by its id. In parseResponse it removes the same contact
 * from local storage through the contact DAO and returns it. The request body holds only the id
 * under deletecontactrequest; the response body is never read.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class DeleteContactOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = 2298845968947443307L;

    /**
     * This contact supplies the id for the request and is the object deleted locally, so it must
     * be non-null.
     */
    private final Contact contact;

    DeleteContactOperation(Contact contact) {
        super("/contacts/deletecontact");
        this.contact = contact;
    }

    @Override
    protected String getBodyContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "oorest");
            {
                serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/deletecontactrequest");

                serializer.startTag("", "deletecontactrequest");
                serializer.startTag("", "contact");
                {
                    serializer.startTag("", "ctct:id");
                    serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/contact");
                    // The int id is written as a decimal string.
                    serializer.text(Integer.toString(this.contact.getId()));
                    serializer.endTag("", "ctct:id");
                }
                serializer.endTag("", "contact");
                serializer.endTag("", "deletecontactrequest");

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
    protected Serializable parseResponse(HttpResponse httpResponse) throws IOException {
        // Local deletion happens here rather than while building the body. That ties it to a
        // response reaching this method, not to the request being prepared.
        DAOFactory.getContactDAO().delete(this.contact);
        return this.contact;
    }
}
