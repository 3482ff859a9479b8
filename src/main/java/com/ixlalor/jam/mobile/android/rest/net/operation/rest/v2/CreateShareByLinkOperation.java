/*
 * Builds the XML request that creates a share link for a set of items, and turns the XML reply
 * into a share object. getBodyContent serializes the items from the params given at construction,
 * plus an optional password and end date. parseResponse reads the response entity with a pull
 * parser and hands it to RestParsers.parseShareByLink.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByLinkParams;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CreateShareByLinkOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = -3861720894389540272L;

    /**
     * The request reads three fields: items, password and endDate. items is iterated, so it must
     * be non-null.
     */
    private final ShareByLinkParams params;

    CreateShareByLinkOperation(ShareByLinkParams params) {
        super("/shares/sharebylink");
        this.params = params;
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
                // The namespace is written as a plain attribute, which declares the default
                // namespace for oorest and everything inside it.
                serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/createsharebylinkrequest");

                serializer.startTag("", "createsharebylinkrequest");

                // Each item becomes item/itm:id holding its numeric id, and the itm prefix is
                // declared again on each id element. An empty list gives a
                // createsharebylinkrequest with no item children.
                for (final Item item : this.params.items) {
                    serializer.startTag("", "item");
                    {
                        serializer.startTag("", "itm:id");
                        serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
                        serializer.text(Long.toString(item.getItemId()));
                        serializer.endTag("", "itm:id");
                    }
                    serializer.endTag("", "item");
                }

                // TextUtils.isEmpty is true for both null and "", so the password element appears
                // only for a non-empty password.
                if (!TextUtils.isEmpty(this.params.password)) {
                    serializer.startTag("", "password");
                    serializer.text(this.params.password);
                    serializer.endTag("", "password");
                }

                if (this.params.endDate != null) {
                    serializer.startTag("", "enddate");
                    // The pattern gives local time to the second with a literal T, with no zone
                    // and no milliseconds.
                    final SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    serializer.text(formater.format(this.params.endDate));
                    serializer.endTag("", "enddate");
                }

                serializer.endTag("", "createsharebylinkrequest");

            }
            // end <oorest>
            serializer.endTag("", "oorest");

            serializer.endDocument();
            return writer.toString();
        } catch (final RuntimeException e) {
            // Unchecked exceptions pass through unchanged. Checked ones, such as IOException from
            // the serializer, are wrapped because this override cannot declare them.
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Serializable parseResponse(HttpResponse httpResponse) throws IOException {
        // rest run succeeds, extract
        // response body in xml and parse the share
        final InputStream inputStream = httpResponse.getEntity().getContent();

        XmlPullParser parser = Xml.newPullParser();
        Serializable shareByLink = null;
        try {
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(inputStream, null);
            shareByLink = RestParsers.parseShareByLink(parser);
        } catch (XmlPullParserException ex) {
            // Parse errors are logged and then reported as a bare IOException without the cause,
            // which fits the method's throws clause.
            Log.w("RestOperation", ex);
            throw new IOException();
        } finally {
            try {
                // Closing in finally frees the stream on both success and failure. Close errors
                // are swallowed so they cannot hide the parsed result or the IOException.
                inputStream.close();
            } catch (Exception e) {
            }
        }

        return shareByLink;
    }
}
