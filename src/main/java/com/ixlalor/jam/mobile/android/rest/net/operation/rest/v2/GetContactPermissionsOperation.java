/*
 * Requests permission data for one contact and returns that same Contact object. getBodyContent
 * sends the contact id as XML. parseResponse parses the reply into a DOM and finds the first
 * rightlist element two levels below the document element. It passes that element and the contact
 * to RestParsers.parseContactPermissions, then persists the contact through the contact DAO when
 * it has an address-book entry type. Every parse or persistence error is logged and surfaced as an
 * IOException.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class GetContactPermissionsOperation extends SimplePostRestOperation
{
    private static final long serialVersionUID = -4754843496424495923L;

    /**
     * Used for the request id, handed to the parser and the DAO, and returned as the result; the
     * same instance goes through every step.
     */
    private final Contact contact;

    /**
     * Protected, so only this package or subclasses can create the operation.
     */
    protected GetContactPermissionsOperation(final Contact contact)
    {
        super("/contacts/getcontactinformation");
        this.contact = contact;
    }

    @Override
    protected String getBodyContent()
    {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try
        {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.example/contactinformationrequest");
            serializer.startTag("", "contactinformationrequest");

            serializer.startTag("", "contact");
            serializer.startTag("", "ctct:id");
            serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.example/contact");
            // The contact id is sent as decimal text, e.g. 7 becomes "7"; serializer failures are
            // rethrown unchecked.
            serializer.text(Integer.toString(contact.getId()));
            serializer.endTag("", "ctct:id");
            serializer.endTag("", "contact");

            serializer.endTag("", "contactinformationrequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();

            return writer.toString();
        }
        catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Serializable parseResponse(final HttpResponse response) throws IOException
    {
        // Get Document Builder
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because the loop below matches on getLocalName, which is
        // null for nodes parsed without it.
        factory.setNamespaceAware(true);
        try
        {
            // Refuse DTDs so no external entities get resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (final ParserConfigurationException e)
        {
            // Feature not supported by this parser
        }
        try
        {
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse document
            final Document dom = builder.parse(response.getEntity().getContent());
            final Element root = dom.getDocumentElement();
            // Walks fixed positions: the document element's first child, then that node's first
            // child, whose children are scanned. A missing node on this path throws a
            // NullPointerException, which ends up as an IOException.
            final Node oorest = root.getFirstChild();
            final Node contactinformationreponse = oorest.getFirstChild();
            final NodeList cuserchildren = contactinformationreponse.getChildNodes();
            for (int i = 0; i < cuserchildren.getLength(); i++)
            {
                // An abort only stops the scan; the DAO update and the return below still run.
                if (isAborted())
                {
                    break;
                }

                // Each child is cast to Element, so a text or other non-element child throws
                // ClassCastException, which the RuntimeException catch handles.
                final Element item = (Element) cuserchildren.item(i);
                if (item.getLocalName().equals("rightlist"))
                {
                    RestParsers.parseContactPermissions(contact, item);
                    // Only the first rightlist is parsed and later ones are ignored. When none is
                    // found, the parser is never called.
                    break;
                }
            }
        }
        catch (final RuntimeException e)
        {
            Log.w("RestOperation", e);
            // The cause is logged but not attached, so callers receive only a bare IOException.
            throw new IOException();
        }
        catch (final Exception e)
        {
            Log.w("RestOperation", e);
            throw new IOException();
        }

        // Only contacts with an address-book entry type are written back through the DAO; others
        // are returned without being stored.
        if (contact.getAddressbookEntryType() != null)
        {
            try
            {
                DAOFactory.getContactDAO().update(contact);
            }
            catch (final Exception e)
            {
                Log.w("RestOperation", e);
                // A storage failure is likewise logged and reported as an IOException.
                throw new IOException();
            }
        }

        return contact;
    }

}
