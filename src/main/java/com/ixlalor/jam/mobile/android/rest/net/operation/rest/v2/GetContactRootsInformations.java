/*
 * Fetches folder information for each id in a list of root ids and returns the matching Item
 * objects as one sorted list. execute sends one XML POST per id to /folders/getfolderinformation,
 * with a body built by getBodyContent, and hands each response to parseResponse, which keeps the
 * first folder element. A SocketException triggers one resend of the same request, and a finally
 * block aborts the request after every id.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.net.ProgressHandler;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.AbstractRestOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fetch public roots of the current contacts.
 * 
 */
public class GetContactRootsInformations extends AbstractRestOperation {

	private static final long serialVersionUID = -557412854533506972L;
	private final long rootIds[];

	public GetContactRootsInformations(final long[] rootIds) {
		// Copies the array so later changes to the caller's array do not alter the ids to fetch; a
		// null array throws NullPointerException here.
		this.rootIds = Arrays.copyOf(rootIds, rootIds.length);
	}

	@Override
	public Serializable execute() throws UserNotLoggedException, IOException, OperationException {
		final RestProcessor processor = RestProcessor.getInstance();
		// Sized for one root per id, but an id whose response has no folder element adds nothing,
		// so the result can be shorter.
		List<Item> roots = new ArrayList<Item>(rootIds.length);
		HttpPost postRequest = null;
		for (long rootId : rootIds) {
			postRequest = new HttpPost();
			HttpResponse httpResponse = null;
			try {
				final String body = getBodyContent(rootId);
				if (body != null) {
					final StringEntity stringEntity = new StringEntity(body, "UTF-8");
					stringEntity.setContentEncoding("UTF-8");
					stringEntity.setContentType("text/xml");
					postRequest.setEntity(stringEntity);
				}
				httpResponse = processor.executeRestRequest("/folders/getfolderinformation", postRequest);
				// An abort between requests returns null and drops any roots already collected.
				if (isAborted()) {
					return null;
				}
				final Item root = parseResponse(httpResponse);
				if (root != null) {
					roots.add(root);
				}
			} catch (SocketException e) {
				Log.w(GetContactRootsInformations.class.getSimpleName(), "Socket timeout durung parsing. Retry.");
				// Resends once with the same request; a second SocketException is not caught and
				// leaves execute as an IOException after the finally block runs.
				httpResponse = processor.executeRestRequest("/folders/getfolderinformation", postRequest);
				if (isAborted()) {
					return null;
				}
				final Item root = parseResponse(httpResponse);
				if (root != null) {
					roots.add(root);
				}
			} finally {
				// Runs on success, early return and exception, so each id's request is ended
				// before the next one is created.
				if (!postRequest.isAborted()) {
					postRequest.abort();
				}
			}
		}
		Log.d(GetContactRootsInformations.class.getSimpleName(), roots.size()
				+ " folders returned for contact's root");
		// Sorting uses Item's natural order, so the result order does not depend on the order of
		// rootIds.
		Collections.sort(roots);
		return (Serializable) roots;
	}

	/**
	 * Scans pull-parser events until the first start tag named folder, ignoring case, and fills
	 * one Item from it. Returns null when there is no such tag or the operation is aborted first.
	 * IOException passes through, other parser errors are wrapped in RuntimeException, and the
	 * stream is closed either way.
	 */
	private Item parseResponse(final HttpResponse httpResponse) throws IOException {
		Item root = null;
		final InputStream is = httpResponse.getEntity().getContent();
		final XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && !isAborted()) {
				if (eventType == XmlPullParser.START_TAG) {
					final String eltName = parser.getName();
					if ("folder".equalsIgnoreCase(eltName)) {
						root = new Item();
						root.fillFromXml(parser, false);
						break;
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
		return root;
	}

	/**
	 * For rootId 42 the body is an XML declaration, then oorest, folderinformationrequest, folder
	 * and itm:id nested in that order, with text 42 and the itm prefix declared on the id element
	 * itself.
	 */
	private String getBodyContent(final long rootId) {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "oorest");
			serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/folderinformationrequest");
			serializer.startTag("", "folderinformationrequest");
			serializer.startTag("", "folder");
			serializer.startTag("", "itm:id");
			serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
			serializer.text(Long.toString(rootId));
			serializer.endTag("", "itm:id");
			serializer.endTag("", "folder");
			serializer.endTag("", "folderinformationrequest");
			serializer.endTag("", "oorest");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			// This should not happen
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setProgressOperationHandler(ProgressHandler handler) {
		// No download
	}

	@Override
	public boolean useCache() {
		return false;
	}

}
