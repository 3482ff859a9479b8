/*
 * Builds an XML account-update request body from a User and, once a response arrives, stores that
 * same User through the user DAO and returns it. The body is a namespaced document listing the
 * user's id, contact fields and company. The response content itself is never read. The
 * constructor is package-private, so only classes in this package can create the operation.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class UpdateProfileOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = 7588726414465777451L;
    /**
     * User whose fields are serialized; parseResponse persists and returns this instance, not data
     * from the server.
     */
    private final User user;

    UpdateProfileOperation(final User user) {
        super("/account/updatemyaccountinformation");
        this.user = user;
    }

    @Override
    protected String getBodyContent() {

        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // The standalone flag set to true makes the declaration carry standalone="yes" along
            // with the UTF-8 encoding.
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "myac:oorest");
            // The prefix is declared by writing a literal xmlns:myac attribute with an empty
            // namespace argument, so the serializer emits the prefixed tag names exactly as given.
            serializer.attribute("", "xmlns:myac", "http://www.api.rest.jam.ixlalor.com/myaccountinformation");
            serializer.startTag("", "myac:myaccountinformation");

            serializer.startTag("", "myac:id");
            // The int id is written in decimal, e.g. 42 becomes "42".
            serializer.text(Integer.toString(user.getUserId()));
            serializer.endTag("", "myac:id");

            serializer.startTag("", "myac:mail");
            // Unlike the fields from phone onward, mail, name and first name are passed as-is,
            // without the null-to-empty guard.
            serializer.text(user.getEmail());
            serializer.endTag("", "myac:mail");

            serializer.startTag("", "myac:name");
            serializer.text(user.getLastname());
            serializer.endTag("", "myac:name");

            serializer.startTag("", "myac:firstname");
            serializer.text(user.getFirstname());
            serializer.endTag("", "myac:firstname");

            serializer.startTag("", "myac:tel");
            // A null optional value is written as an empty element rather than left out.
            serializer.text(emptyIfNull(user.getPhone()));
            serializer.endTag("", "myac:tel");

            serializer.startTag("", "myac:address");
            serializer.text(emptyIfNull(user.getAddress()));
            serializer.endTag("", "myac:address");

            serializer.startTag("", "myac:city");
            serializer.text(emptyIfNull(user.getCity()));
            serializer.endTag("", "myac:city");

            serializer.startTag("", "myac:zipcode");
            serializer.text(emptyIfNull(user.getZipcode()));
            serializer.endTag("", "myac:zipcode");

            serializer.startTag("", "myac:country");
            serializer.text(emptyIfNull(user.getCountry()));
            serializer.endTag("", "myac:country");

            serializer.startTag("", "myac:society");
            // The user's company goes into the element named society.
            serializer.text(emptyIfNull(user.getCompany()));
            serializer.endTag("", "myac:society");

            serializer.endTag("", "myac:myaccountinformation");

            serializer.endTag("", "myac:oorest");
            serializer.endDocument();
            return writer.toString();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns "" for null and the argument itself otherwise.
     */
    private String emptyIfNull(final String toString) {
        return toString == null ? "" : toString;
    }

    @Override
    protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {
        // The response entity is ignored, and the local user record is updated with exactly the
        // values that were sent.
        DAOFactory.getUserDAO().update(user);
        return user;
    }

}
