/*
 * Creates a folder under a parent item by POSTing its name and the parent's id as XML. When
 * JamUtils.isMultimediaFolder reports the parent as multimedia, both the resource path and the
 * body's request element switch to the multimedia variant. The constructor and getBodyContent each
 * make that check on the same parent, so the two choices stay matched. The reply is not parsed and
 * the result is null.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class CreateFolderOperation extends SimplePostRestOperation {

	private static final long serialVersionUID = -826195647048776162L;

	private final String folderName;

	private final Item parent;

	CreateFolderOperation(final String folderName, final Item parent) {
		super("/folders/createfolder");

		// If it is a multimedia folder 
		if (JamUtils.isMultimediaFolder(parent)) {
			// Overwrites the inherited path that the super call just set.
			resourceUrl = "/multimedia/createmultimediafolder";
		}
		
		this.folderName = folderName;
		this.parent = parent;
	}

	@Override
	protected String getBodyContent() {
		// Must pick the same variant as the constructor did for resourceUrl, since both test the
		// same parent.
		return JamUtils.isMultimediaFolder(parent) ? serializeRequestMultimediaBody() : serializeRequestBody();
	}

	@Override
	protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {
		// The response body is not read here.
		return null;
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
			serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/createfolderrequest");
			serializer.startTag("", "createfolderrequest");
			serializer.startTag("", "folder");
			// The parent id is written as decimal text from parent.getItemId(), and the itm prefix
			// is declared again on each element that uses it.
			serializer.startTag("", "itm:parentid ");
			serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
			serializer.text(Long.toString(parent.getItemId()));
			serializer.endTag("", "itm:parentid ");
			serializer.startTag("", "itm:name");
			serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
			serializer.text(folderName);
			serializer.endTag("", "itm:name");
			serializer.endTag("", "folder");

			serializer.endTag("", "createfolderrequest");
			serializer.endTag("", "oorest");
			serializer.endDocument();

			return writer.toString();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Constructs body content for multimedia folder
	 *
	 * @return xml representation of request
	 */
	private String serializeRequestMultimediaBody() {
		// Same layout as serializeRequestBody; only the default namespace and the request element
		// name differ.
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
			serializer.text(Long.toString(parent.getItemId()));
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
