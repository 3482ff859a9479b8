/*
 * Creates a multimedia folder under a parent given only by its numeric id, POSTing the folder name
 * and parent id as XML to the multimedia folder-creation path. No parent item is inspected, so the
 * caller chooses this variant. The reply is not parsed and the result is null.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class CreateMediaFolderOperation extends SimplePostRestOperation {

	private static final long serialVersionUID = -940281117381151526L;

	private final String folderName;

	private final long parentId;

	/**
	 * Unlike the other constructors in this package, this one is public. parentId is written as
	 * decimal text.
	 */
	public CreateMediaFolderOperation(final String folderName, final long parentId) {
		super("/multimedia/createmultimediafolder");
		this.folderName = folderName;
		this.parentId = parentId;
	}

	@Override
	protected String getBodyContent() {
		return serializeRequestBody();
	}

	@Override
	protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {
		return null;
	}

	/**
	 * Constructs body content
	 *
	 * @return xml representation of request
	 */
	private String serializeRequestBody() {
		// Produces oorest, then createmultimediafolderrequest, then folder holding itm-prefixed
		// parentid and name elements, each declaring the itm namespace itself.
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();

		try {
			// Construct XML
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "oorest");
			serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/createmultimediafolderrequest");
			serializer.startTag("", "createmultimediafolderrequest");
			serializer.startTag("", "folder");
			serializer.startTag("", "itm:parentid ");
			serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
			serializer.text(Long.toString(parentId));
			serializer.endTag("", "itm:parentid ");
			serializer.startTag("", "itm:name");
			serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
			serializer.text(folderName);
			serializer.endTag("", "itm:name");
			serializer.endTag("", "folder");

			serializer.endTag("", "createmultimediafolderrequest");
			serializer.endTag("", "oorest");
			serializer.endDocument();

			return writer.toString();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
