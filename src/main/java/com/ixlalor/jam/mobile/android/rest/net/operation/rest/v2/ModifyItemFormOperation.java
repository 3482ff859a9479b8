/*
 * Requests an online-editing URL for one item by posting a URL-encoded form, instead of the XML
 * bodies the other operations send. execute builds the headers and form fields, sends them through
 * the shared RestProcessor, and parses the reply unless the operation was aborted. parseResponse
 * pull-parses the XML and returns the "url" attribute of the matching tag, or null when no such
 * tag appears. Once execute ends, whether by returning or by throwing, the HttpPost is aborted in
 * a finally block.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.AbstractRestOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

public class ModifyItemFormOperation extends AbstractRestOperation {

    private static final long serialVersionUID = 3593779545776615251L;

    /**
     * The item whose getItemId() is sent as the "iid" form field; it must be non-null when execute
     * runs.
     */
    private Item itemToModify;

    /**
     * Modify the given item
     * 
     * @param itemToModify
     *            the item to modify
     */
    public ModifyItemFormOperation(Item itemToModify) {
        this.itemToModify = itemToModify;
    }

    @Override
    public boolean useCache() {
        return false;
    }

    @Override
    public Serializable execute() throws UserNotLoggedException, IOException, OperationException {
        HttpPost post = new HttpPost();
        LinkedList<Header> requestHeaders = new LinkedList<Header>();
        requestHeaders.add(new BasicHeader("Host", Configuration.getServerUrl()));
        requestHeaders.add(new BasicHeader("Connection", "keep-alive"));
        requestHeaders.add(new BasicHeader("Origin", (Configuration.forceSSL() ? "https" : "http") + "://" + Configuration.getServerUrl()));
        requestHeaders.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));

        requestHeaders.add(new BasicHeader("Accept", "*/*"));
        requestHeaders.add(new BasicHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3"));

        // setHeaders replaces every header already set on the request with exactly this list.
        post.setHeaders(requestHeaders.toArray(new Header[requestHeaders.size()]));

        // nextInt(Integer.MAX_VALUE) returns a value from 0 to Integer.MAX_VALUE - 1, which is
        // sent as decimal text in the "dummy" field, for example 123456 as "123456".
        int randomDummy = new Random().nextInt(Integer.MAX_VALUE);

        LinkedList<NameValuePair> formparams = new LinkedList<NameValuePair>();
        formparams.add(new BasicNameValuePair("action", "v4.modifyonline"));
        formparams.add(new BasicNameValuePair("c", "undefined"));
        formparams.add(new BasicNameValuePair("dummy", Integer.toString(randomDummy)));
        formparams.add(new BasicNameValuePair("iid", Long.toString(itemToModify.getItemId())));

        // The fields are encoded in list order, giving a body such as
        // action=v4.modifyonline&c=undefined&dummy=123456&iid=42.
        post.setEntity(new UrlEncodedFormEntity(formparams));

        RestProcessor restProcessor = RestProcessor.getInstance();
        try {
            HttpResponse response = restProcessor.executeRequest("/easyshare/private/webjam", post);
            // If the operation was aborted while the request was in flight, the response is left
            // unparsed and null is returned.
            if (isAborted()) {
                return null;
            } else {
                return parseResponse(response);
            }
        } finally {
            // Aborting the request after its body has been read frees the underlying connection.
            // The isAborted check skips a second abort.
            if (!post.isAborted()) {
                post.abort();
            }
        }
    }

    public String parseResponse(HttpResponse response) throws IllegalStateException, IOException {
        String result = null;
        InputStream content = response.getEntity().getContent();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(content, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !isAborted()) {
                // The tag name is compared without regard to case. If several matching tags
                // appear, the last one's url wins, and a missing attribute yields null.
                if (eventType == XmlPullParser.START_TAG && "zohoUrl".equalsIgnoreCase(parser.getName())) {
                    result = parser.getAttributeValue(null, "url");
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Parse errors leave as an unchecked RuntimeException, while the stream is still
            // closed in the finally block.
            throw new RuntimeException(e);
        } finally {
            try {
                content.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

}
