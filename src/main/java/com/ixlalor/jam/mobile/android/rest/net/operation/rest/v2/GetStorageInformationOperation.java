/*
 * Fetches total, used and available storage from the server with an empty request body, then
 * stores the values through the storage-information DAO and returns them. parseResponse walks the
 * XML reply with a pull parser. It reads the text of the "global", "used" and "available" tags as
 * byte counts and ignores every other tag. The response stream is closed whether parsing succeeds
 * or fails.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.StorageInformation;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

/**
 * Get storage information (total, used and available) and store it.
 */
public class GetStorageInformationOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = -965493843922907579L;

    /**
     * Package-private constructor that fixes the resource path.
     */
    GetStorageInformationOperation() {
        super("/storage/getstorageinformation");
    }

    @Override
    protected String getBodyContent() {
        return "";
    }

    @Override
    protected Serializable parseResponse(HttpResponse response) throws IOException {
        StorageInformation result = new StorageInformation();

        InputStream content = response.getEntity().getContent();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(content, null);
            int eventType = parser.getEventType();
            // An abort ends the loop early, but the partly filled result still goes through the
            // DAO update and is returned.
            while (eventType != XmlPullParser.END_DOCUMENT && !isAborted()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    long valueInByte;
                    if ("global".equals(tagName)) {
                        // nextText moves the parser to the matching END_TAG, so next() continues
                        // after the element. For example, "1048576" becomes 1048576; text that is
                        // not a number throws NumberFormatException.
                        valueInByte = Long.parseLong(parser.nextText());
                        result.setTotal(valueInByte);
                    } else if ("used".equals(tagName)) {
                        valueInByte = Long.parseLong(parser.nextText());
                        result.setUsed(valueInByte);
                    } else if ("available".equals(tagName)) {
                        valueInByte = Long.parseLong(parser.nextText());
                        result.setAvailable(valueInByte);
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Every failure, including IOException and number format errors, leaves as an
            // unchecked RuntimeException, so the DAO update below is skipped.
            throw new RuntimeException(e);
        } finally {
            try {
                content.close();
            } catch (Exception e) {
            }
        }
        DAOFactory.getStorageInformationDAO().update(result);
        return result;
    }
}
