/*
 * Counts the entries of several folders one at a time, POSTing one folder-content request per id
 * and counting name start tags in each XML reply. execute loops over a copy of the ids and builds
 * each body from a template that is serialized once and kept in a static field shared by all
 * instances. Each result goes out as a CountedItem through the ProgressHandler set by
 * setProgressOperationHandler. execute itself always returns null. Abort is checked before each
 * request, after the response and after parsing, so a stopped operation posts nothing further.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.app.PendingIntent;
import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.bean.CountedItem;
import com.ixlalor.jam.mobile.android.rest.net.ProgressHandler;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.AbstractRestOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CountFolderContentOperation extends AbstractRestOperation {

	private static final long serialVersionUID = 5750281905705007325L;

	/**
	 * Not serialized. It must be set through setProgressOperationHandler before execute reaches
	 * postProgress, or that call throws NullPointerException.
	 */
	private transient ProgressHandler handler;

	/**
	 * Holds the request template with a $folderId placeholder. It is built on first use and reused
	 * by every instance for the life of the process.
	 */
	private static String xmlRequest = null;

	private final long[] folderIds;

	CountFolderContentOperation(final long[] folderIds) {
		// The copy keeps later changes to the caller's array from altering which folders are
		// counted.
		this.folderIds = Arrays.copyOf(folderIds, folderIds.length);
	}

	@Override
	public Serializable execute() throws UserNotLoggedException, IOException, OperationException {
		for (final long folderId : folderIds) {
			if (isAborted()) {
				break;
			}

			HttpResponse httpResponse = null;

			// Build the request
			final HttpPost request = new HttpPost();

			// Compute body
			final String bodyContent = getBodyContent(folderId);
			if (bodyContent != null) {
				StringEntity entity;
				// Sends the body as UTF-8 text/xml.
				entity = new StringEntity(bodyContent, "UTF-8");
				entity.setContentEncoding("UTF-8");
				entity.setContentType("text/xml");
				request.setEntity(entity);
			}

			final RestProcessor restProcessor = RestProcessor.getInstance();
			try {
				// Execute request
				httpResponse = restProcessor.executeRestRequest("/folders/foldercontent", request);

				// Check if request has been aborted
				if (isAborted()) {
					return null;
				}

				// Handle http response
				final CountedItem countedItem = new CountedItem();
				countedItem.folderId = folderId;
				countedItem.count = parseResponse(httpResponse);

				// Check if request has been aborted
				if (isAborted()) {
					return null;
				}

				// Post progress
				handler.postProgress(countedItem);

			} catch (final PendingIntent.CanceledException e) {
				Log.w("RestOperation", e);
			} finally {
				// Aborting in finally ends the HTTP request whether or not the response was read
				// or parsing failed.
				if (!request.isAborted()) {
					request.abort();
				}
			}
		}
		return null;
	}

	@Override
	public void setProgressOperationHandler(final ProgressHandler handler) {
		this.handler = handler;
	}

	@Override
	public boolean useCache() {
		return false;
	}

	public String getBodyContent(final long folderId) {
		if (xmlRequest == null) {
			xmlRequest = serializeRequestBody();
		}
		// The dollar sign is escaped because replaceFirst takes a regex. For folderId 42, the id
		// element's text "$folderId" becomes "42".
		return xmlRequest.replaceFirst("\\$folderId", Long.toString(folderId));
	}

	public int parseResponse(final HttpResponse httpResponse) throws IllegalStateException, IOException {
		int count = 0;

		// Construct XML parser
		final InputStream stream = httpResponse.getEntity().getContent();
		final XmlPullParser foldercontentParser = Xml.newPullParser();

		try {
			foldercontentParser.setInput(stream, null);

			// Count the "name" tags of the result
			int eventType = foldercontentParser.getEventType();
			// Counts every start tag named name at any depth, ignoring case. A reply with none
			// gives 0, and an abort during parsing returns the partial count.
			while (eventType != XmlPullParser.END_DOCUMENT && !isAborted()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					final String startTag = foldercontentParser.getName();
					if ("name".equalsIgnoreCase(startTag)) {
						count++;
					}
					break;
				default:
					// Do nothing
					break;
				}
				// Finally, get next event
				eventType = foldercontentParser.next();
			}
		} catch (final Exception e) {
			// Parser errors become RuntimeException. The finally block still closes the stream and
			// ignores any error from closing.
			throw new RuntimeException(e);
		} finally {
			try {
				stream.close();
			} catch (final Exception e) {
				// DO NOTHING
			}
		}
		return count;
	}

	/**
	 * Constructs body content
	 *
	 * @return xml representation of request
	 */
	private String serializeRequestBody() {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();

		try {
			// Construct XML
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "oorest");
			serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/foldercontentrequest");
			serializer.startTag("", "foldercontentrequest");
			serializer.startTag("", "folder");
			serializer.startTag("", "itm:id");
			serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
			// This literal placeholder is replaced per folder by getBodyContent.
			serializer.text("$folderId");
			serializer.endTag("", "itm:id");
			serializer.endTag("", "folder");

			serializer.endTag("", "foldercontentrequest");
			serializer.endTag("", "oorest");
			serializer.endDocument();

			return writer.toString();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

}
