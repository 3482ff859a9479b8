/*
 * Downloads either the private contacts or the contact groups of one user, replaces that user's
 * stored entries of the same type in the contact DAO, and returns the new list sorted. The
 * constructor picks the resource path from the entry type. parseResponse deletes the stored
 * entries, DOM-parses the reply, finds the response list element for that type, and turns each of
 * its children into a Contact tagged with the user's account id and the type. On abort the result
 * is null and nothing is inserted. Parse and insert failures surface as IOException.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.common.Configuration.AddressbookEntryType;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListContactOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = 2466487985216300149L;
    // type : private or group
    private final AddressbookEntryType type;
    /**
     * The user whose entries are deleted and replaced, and whose getUserId() is written into every
     * parsed contact.
     */
    private final User user;

    /**
     * List the addressbook entries of the given type for the user.
     * 
     * @param type
     *            the filter to apply on addressbook entry type
     * @param user
     *            the user to use as filter
     */
    ListContactOperation(final AddressbookEntryType type, final User user) {
        // The superclass receives null, and resourceUrl is then assigned here from the type; for
        // any type other than PRIVATE_CONTACT or GROUP it is not assigned by this constructor.
        super(null);
        if (type == AddressbookEntryType.PRIVATE_CONTACT) {
            resourceUrl = "/contacts/listprivatecontact";
        } else if (type == AddressbookEntryType.GROUP) {
            resourceUrl = "/contactgroups/liscontactgroup";
        }
        this.type = type;
        this.user = user;
    }

    @Override
    protected String getBodyContent() {
        return "";
    }

    @Override
    public boolean useCache() {
        // Always reports true, unlike the form-based operations that return false.
        return true;
    }

    @Override
    protected Serializable parseResponse(HttpResponse response) throws IllegalStateException, IOException {
        // delete existing contacts for the given user before adding new ones
        DAOFactory.getContactDAO().deleteContactsForUser(user, type);

        ArrayList<Contact> result;

        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        try {
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document doc = builder.parse(response.getEntity().getContent());
            Element firstElement = doc.getDocumentElement();
            Node resultListNode;
            if (type == AddressbookEntryType.GROUP) {
                // The wildcard "*" matches the element in any namespace, and item(0) takes the
                // first match. If there is no match, item(0) gives null and the next line throws
                // NullPointerException, which is reported as IOException.
                resultListNode = firstElement.getElementsByTagNameNS("*", "contactgrouplistresponse").item(0);
            } else {
                resultListNode = firstElement.getElementsByTagNameNS("*", "privatecontactlistresponse").item(0);
            }
            NodeList contactNodeList = resultListNode.getChildNodes();
            // fill the result while we need to browse the list anyway
            result = new ArrayList<Contact>(contactNodeList.getLength());

            for (int i = 0; i < contactNodeList.getLength() && !isAborted(); i++) {
                // Each child of the list element is cast to Element, so the reply must contain
                // only element children here; any other child node type would throw
                // ClassCastException and be reported as IOException.
                Element contactNode = (Element) contactNodeList.item(i);
                Contact contact = new Contact();
                RestParsers.parseContact(contact, contactNode, false);
                contact.setAccountId(user.getUserId());
                // Tagging every contact with the user's account id and the requested type ties the
                // inserted rows to the same user and type that were deleted above.
                contact.setAddressbookEntryType(type);
                result.add(contact);
            }

        } catch (RuntimeException e) {
            Log.w("RestOperation", e);
            throw new IOException();
        } catch (Exception e) {
            Log.w("RestOperation", e);
            throw new IOException();
        }
        if (isAborted())
            result = null;
        else {
            //sort the list
            Collections.sort(result);
            // insert it in database
            try {
                // The insert runs only after a complete, non-aborted parse. A failure here is
                // logged and reported as IOException.
                DAOFactory.getContactDAO().insertAll(result);
            } catch (Exception e) {
                Log.w("RestOperation", e);
                throw new IOException();
            }
        }

        return result;
    }

}
