/*
 * Lists the items of one multimedia folder from /multimedia/multimediacontentitems. The request
 * body comes from a static template with $folderId and $parentId placeholders, built once, shared
 * by all instances and filled on each call. parseResponse pull-parses the reply into a flat list
 * of Items. equals and hashCode depend only on folderId and parentId, so two operations for the
 * same pair compare equal.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Operation that returns the items of a given multimedia folder
 * 
 * 
 */
public class GetMultimediaFolderContent extends SimplePostRestOperation {

	private static final long serialVersionUID = -4573369427215315302L;

	/*
	 * To avoid some processing, we cache the request body for the multimedia
	 * folder, so it doesn't need to be generated each time
	 */
	private static String xmlRequest = null;

	/**
	 * Both ids fill the request template and define the operation's identity.
	 */
	private final long folderId;
	private final long parentId;

	/**
	 * Build a new {@link GetMultimediaFolderContent}
	 */
	public GetMultimediaFolderContent(final long folderId, final long parentId) {
		super("/multimedia/multimediacontentitems");
		this.folderId = folderId;
		this.parentId = parentId;
	}

	@Override
	protected String getBodyContent() {
		if (xmlRequest == null) {
			// Initialize the xmlRequest
			xmlRequest = serializeRequestBody();

		}
		// has to modify the id !
		final String req = xmlRequest.replaceFirst("\\$folderId", Long.toString(folderId));
		// For folderId 7 and parentId 3 the two placeholders become 7 and 3. Long.toString yields
		// only digits and an optional minus sign, so replaceFirst finds no $ or backslash to
		// interpret in the replacement.
		return req.replaceFirst("\\$parentId", Long.toString(parentId));
	}

	@Override
	protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {

		final InputStream is = httpResponse.getEntity().getContent();
		final XmlPullParser parser = Xml.newPullParser();
		List<Item> result = new ArrayList<Item>();
		try {
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			// Every start tag named folder, file or mediatheque, ignoring case, becomes one Item
			// in document order. Scanning stops at the end of the document or on abort.
			while (eventType != XmlPullParser.END_DOCUMENT && !isAborted()) {
				if (eventType == XmlPullParser.START_TAG) {
					final String eltName = parser.getName();
					if ("folder".equalsIgnoreCase(eltName) || "file".equalsIgnoreCase(eltName)
							|| "mediatheque".equalsIgnoreCase(eltName)) {
						final Item child = new Item();
						child.fillFromXml(parser, false);
						result.add(child);
					}
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		// An abort discards the partial list and returns null, even if parsing reached the end.
		if (isAborted()) {
			result = null;
		}
		return (Serializable) result;
	}

	private String serializeRequestBody() {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "oorest");
			// Add the namespace to the "oorest" tag
			serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/multimediacontentrequest");
			serializer.startTag("", "multimediacontentrequest");
			serializer.startTag("", "folder");
			serializer.startTag("", "itm:id");
			serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
			serializer.text("$folderId");
			serializer.endTag("", "itm:id");
			serializer.startTag("", "itm:parentid");
			serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
			serializer.text("$parentId");
			serializer.endTag("", "itm:parentid");
			serializer.endTag("", "folder");
			serializer.startTag("", "searchtypes");
			serializer.endTag("", "searchtypes");
			serializer.endTag("", "multimediacontentrequest");
			serializer.endTag("", "oorest");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			// This should not happen
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean useCache() {
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each long's high and low halves together; for folderId 1 and parentId 2 the hash
		// is 31 * (31 + 1) + 2 = 994.
		result = prime * result + (int) (folderId ^ (folderId >>> 32));
		result = prime * result + (int) (parentId ^ (parentId >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final GetMultimediaFolderContent other = (GetMultimediaFolderContent) obj;
		if (folderId != other.folderId)
			return false;
		if (parentId != other.parentId)
			return false;
		return true;
	}

}
