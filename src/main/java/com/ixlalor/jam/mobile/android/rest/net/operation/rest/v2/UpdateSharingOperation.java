/*
 * Builds the XML body for updating a share and returns the same Sharing object as the operation's
 * result. The root uses a default namespace. The share's id, name, enabled flag and end date are
 * each written in a second namespace that every one of those elements declares on itself. The
 * response content is not read.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.text.TextUtils;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class UpdateSharingOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = 3502144166343951453L;
    /**
     * Source of every serialized field, and also the object parseResponse returns.
     */
    private final Sharing updatedSharing;

    public UpdateSharingOperation(final Sharing updatedSharing) {
        super("/shares/updateshare");
        this.updatedSharing = updatedSharing;
    }

    @Override
    protected String getBodyContent() {

        // A fresh formatter per call. No time zone is set, so the device default applies, and the
        // output carries neither a zone offset nor milliseconds.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "oorest");
            // The default namespace on the root applies to the unprefixed oorest,
            // updatesharerequest and share elements.
            serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/updatesharerequest");
            serializer.startTag("", "updatesharerequest");
            serializer.startTag("", "share");

            serializer.startTag("", "shr:id");
            // No ancestor declares the shr prefix, so each shr element declares it again.
            serializer.attribute("", "xmlns:shr", "http://www.api.rest.jam.ixlalor.com/share");
            serializer.text(Integer.toString(updatedSharing.getId()));
            serializer.endTag("", "shr:id");

            serializer.startTag("", "shr:name");
            serializer.attribute("", "xmlns:shr", "http://www.api.rest.jam.ixlalor.com/share");
            // A null name and an empty name both produce an empty element.
            if (!TextUtils.isEmpty(updatedSharing.getName())) {
                serializer.text(updatedSharing.getName());
            } else {
                serializer.text("");
            }
            serializer.endTag("", "shr:name");

            serializer.startTag("", "shr:enabled");
            serializer.attribute("", "xmlns:shr", "http://www.api.rest.jam.ixlalor.com/share");
            // Written as "true" or "false".
            serializer.text(Boolean.toString(updatedSharing.isEnabled()));
            serializer.endTag("", "shr:enabled");

            serializer.startTag("", "shr:enddate");
            serializer.attribute("", "xmlns:shr", "http://www.api.rest.jam.ixlalor.com/share");
            // A share with no end date gets an empty enddate element instead of an omitted one.
            if (updatedSharing.getEndDate() != null) {
                serializer.text(dateFormat.format(updatedSharing.getEndDate()));
            } else {
                serializer.text("");
            }
            serializer.endTag("", "shr:enddate");

            serializer.endTag("", "share");
            serializer.endTag("", "updatesharerequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();

            return writer.toString();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {
        // The response is not parsed; the caller gets back the Sharing it supplied.
        return updatedSharing;
    }
}
