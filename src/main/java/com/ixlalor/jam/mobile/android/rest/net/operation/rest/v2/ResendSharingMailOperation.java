/*
 * Asks the server to send again the notification mail for one sharing, either to all its
 * recipients or not, depending on a flag. The body is built as XML under a fixed endpoint and
 * holds the sharing id and the flag as text. The reply body is ignored, and the same Sharing
 * object given to the constructor is returned.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class ResendSharingMailOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = -1399736753064855639L;
    private final Sharing sharing;
    private final boolean resendToAll;

    public ResendSharingMailOperation(final Sharing sharing, final boolean resendToAll) {
        // The endpoint is fixed, so it is passed straight to the superclass, unlike operations
        // that choose their URL per item type.
        super("/shares/resendmailshare");
        this.sharing = sharing;
        this.resendToAll = resendToAll;
    }

    @Override
    protected String getBodyContent() {
        // Creates XML body content
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "oorest");
            // Nesting is oorest > resendmailsharerequest > share, and each child element
            // redeclares the shr prefix itself.
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/resendmailsharerequest");
            serializer.startTag("", "resendmailsharerequest");
            serializer.startTag("", "share");

            serializer.startTag("", "shr:id");
            serializer.attribute("", "xmlns:shr", "http://www.api.rest.jam.ixlalor.com/share");
            serializer.text(Integer.toString(sharing.getId()));
            serializer.endTag("", "shr:id");
            
            serializer.startTag("", "shr:resendforall");
            serializer.attribute("", "xmlns:shr", "http://www.api.rest.jam.ixlalor.com/share");
            // Boolean.toString gives the literal true or false as the element text.
            serializer.text(Boolean.toString(resendToAll));
            serializer.endTag("", "shr:resendforall");
            
            serializer.endTag("", "share");
            serializer.endTag("", "resendmailsharerequest");
            serializer.endTag("", "oorest");
            
            serializer.endDocument();
            return writer.toString();

        } catch (final Exception e) {
            // Checked serializer errors are wrapped unchecked, because getBodyContent declares
            // none.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Serializable parseResponse(final HttpResponse answer) throws IOException {        
        // No data from the server is parsed; the caller gets back the sharing it passed in.
        return sharing;
    }

}
