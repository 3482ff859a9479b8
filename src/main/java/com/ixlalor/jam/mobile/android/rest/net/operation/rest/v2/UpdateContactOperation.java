/*
 * POST that creates or updates a private contact, with the create flag choosing both the endpoint
 * and the request element name. getBodyContent writes every contact field through addField, each
 * in the contact namespace, followed by a rightlist of five permission booleans. Once the server
 * answers, parseResponse stores the contact through the contact DAO: on create it first reads the
 * new id from the reply and inserts, and on update it updates. Any failure in that step becomes an
 * IOException. The result is the same Contact object, with the new id set on create.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Creates a private contact on the server, or updates an existing one, then saves the local copy.
 * A created contact gets the id the server answers.
 */
public class UpdateContactOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = -6012449839371720530L;

    private static final String CONTACT_NS = "http://www.api.rest.jam.ixlalor.com/contact";

    private final Contact contact;
    private final boolean create;

    UpdateContactOperation(final Contact contact, final boolean create) {
        // create is fixed at construction, so one operation always targets one endpoint and
        // expects one reply format.
        super(create ? "/contacts/createcontact" : "/contacts/updatecontact");
        this.contact = contact;
        this.create = create;
    }

    @Override
    protected String getBodyContent() {
        final String request = create ? "createcontactrequest" : "updatecontactrequest";
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/" + request);
            serializer.startTag("", request);
            serializer.startTag("", "contact");
            // Only updates send the id; a new contact has none until the server gives one in its
            // reply.
            if (!create) {
                addField(serializer, "id", Integer.toString(contact.getId()));
            }
            addField(serializer, "name", contact.getLastname());
            addField(serializer, "firstname", contact.getFirstname());
            addField(serializer, "mail", contact.getEmail());
            addField(serializer, "tel", contact.getPhoneNumber());
            addField(serializer, "society", contact.getCompagny());
            addField(serializer, "department", contact.getDepartment());
            addField(serializer, "functions", contact.getRole());
            addField(serializer, "address", contact.getAddress());
            addField(serializer, "city", contact.getCity());
            addField(serializer, "zipcode", contact.getZipcode());
            addField(serializer, "country", contact.getCountry());
            addField(serializer, "type", contact.getType());
            // The status goes as its decimal text, so 1 becomes "1"; the permissions below go as
            // true or false.
            addField(serializer, "status", Integer.toString(contact.getStatus()));
            serializer.startTag("", "ctct:rightlist");
            // The prefix is declared on each element that uses it, as addField also does, so every
            // element carries its own xmlns:ctct.
            serializer.attribute("", "xmlns:ctct", CONTACT_NS);
            addField(serializer, "read", Boolean.toString(contact.hasReadPermission()));
            addField(serializer, "write", Boolean.toString(contact.hasWritePermission()));
            addField(serializer, "update", Boolean.toString(contact.hasModifyPermission()));
            addField(serializer, "delete", Boolean.toString(contact.hasDeletePermission()));
            addField(serializer, "share", Boolean.toString(contact.hasSharePermission()));
            serializer.endTag("", "ctct:rightlist");
            serializer.endTag("", "contact");
            serializer.endTag("", request);
            serializer.endTag("", "oorest");
            serializer.endDocument();
            return writer.toString();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void addField(final XmlSerializer serializer, final String name, final String value)
            throws IOException {
        serializer.startTag("", "ctct:" + name);
        serializer.attribute("", "xmlns:ctct", CONTACT_NS);
        // A null field becomes an empty element instead of being left out, so the server always
        // gets the full set of fields.
        serializer.text(value == null ? "" : value);
        serializer.endTag("", "ctct:" + name);
    }

    @Override
    protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {
        try {
            if (create) {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                final Document dom = factory.newDocumentBuilder().parse(httpResponse.getEntity().getContent());
                // Matches elements named id in any namespace; the first one found is read as the
                // new contact's id.
                final NodeList ids = dom.getElementsByTagNameNS("*", "id");
                // A reply with no id element makes item(0) null and throws; text such as " 57 " is
                // trimmed and parsed to 57.
                contact.setId(Integer.parseInt(ids.item(0).getTextContent().trim()));
                // The insert comes after setId, so the local row uses the id the server gave.
                DAOFactory.getContactDAO().insert(contact);
            } else {
                DAOFactory.getContactDAO().update(contact);
            }
        } catch (final Exception e) {
            Log.w("RestOperation", e);
            // The cause only reaches the log; the IOException thrown carries neither a message nor
            // the cause.
            throw new IOException();
        }
        // Returns the instance that was passed in, which now holds the server's id on create.
        return contact;
    }
}
