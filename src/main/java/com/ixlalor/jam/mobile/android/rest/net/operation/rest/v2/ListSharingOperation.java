/*
 * Fetches one page of shared items, described by a limit and an offset, stores it through the
 * sharing DAO and returns it. getBodyContent sends the two numbers in an XML request.
 * parseResponse first clears every stored sharing when offset is 0. It then DOM-parses the reply
 * and builds one Sharing per element child of the response list with RestParsers.parseSharing.
 * Parsed sharings are inserted even when an abort stopped the loop early, but the caller then
 * receives null.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ListSharingOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = 4425460722586377912L;
    /**
     * Position of the first requested item; 0 means the first page and also triggers clearing the
     * stored sharings in parseResponse.
     */
    private final int offset;
    /**
     * Maximum number of items asked for. For example, offset 20 with limit 10 requests the 10
     * items that start at offset 20.
     */
    private final int limit;

    /**
     * List the <code>limit</code> first shared items starting at offset
     * <code>offset</code>.
     * 
     * @param offset
     * @param limit
     */

    ListSharingOperation(final int offset, final int limit) {
        super(/* The URL of the request */"/shares/listsharebymail");
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    protected String getBodyContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "oorest");
            serializer
                    .attribute("", "xmlns",
                            "http://www.api.rest.jam.ixlalor.com/listsharebymailrequest");
            serializer.startTag("", "listsharebymailrequest");
            // The limit element is written before the offset element inside the request.
            serializer.startTag("", "limit");
            serializer.text(Integer.toString(limit));
            serializer.endTag("", "limit");
            serializer.startTag("", "offset");
            serializer.text(Integer.toString(offset));
            serializer.endTag("", "offset");
            serializer.endTag("", "listsharebymailrequest");
            serializer.endTag("", "oorest");
            serializer.endDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    @Override
    protected Serializable parseResponse(HttpResponse response) throws IOException {
        // Only a request starting at offset 0 empties the table. Later pages keep what earlier
        // pages stored, so paging from 0 upward rebuilds the whole list.
        if (offset == 0) {
            DAOFactory.getSharingDAO().deleteAll();
        }

        ArrayList<Sharing> result;

        DocumentBuilderFactory domFactory = DocumentBuilderFactory
                .newInstance();
        domFactory.setNamespaceAware(true);
        try {
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document doc = builder.parse(response.getEntity().getContent());
            Element firstElement = doc.getDocumentElement();
            // A reply without this element makes item(0) return null, and the next line then
            // throws NullPointerException, which is reported as IOException.
            Node itemsNode = firstElement.getElementsByTagNameNS("*", "listsharebymailresponse").item(0);
            NodeList sharingNodeList = itemsNode.getChildNodes();
            // The capacity counts text nodes too, so it can exceed the number of sharings actually
            // added.
            result = new ArrayList<Sharing>(sharingNodeList.getLength());
            for (int i = 0; i < sharingNodeList.getLength() && !isAborted(); i++) {
                // Text nodes between the sharings, such as whitespace, are skipped.
                if (sharingNodeList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element sharingNode = (Element) sharingNodeList.item(i);
                Sharing sharing = new Sharing();
                RestParsers.parseSharing(sharing, sharingNode);
                result.add(sharing);
            }
            // The insert sits inside the try, so a DAO failure is also reported as IOException. It
            // receives whatever was parsed before an abort.
            DAOFactory.getSharingDAO().insert(result);
        } catch (RuntimeException e) {
            Log.w("RestOperation", e);
            throw new IOException();
        } catch (Exception e) {
            Log.w("RestOperation", e);
            throw new IOException();
        }

        // An abort is reported as null even though the partial page was already stored.
        if (isAborted())
            result = null;
        return result;
    }
}
