/*
 * Shares one folder with a set of online contacts and contact groups by POSTing XML that carries
 * the folder id, two notification flags and one entry per recipient. The read, write, modify,
 * share and delete flags from ShareByFolderParams are the same for every recipient, and each entry
 * also carries a notify flag fixed to true. Contacts are written in one pass and groups in a
 * second, so all contact elements come before all group elements whatever their order in the list.
 * The reply body is read in full and discarded, and the result is null.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.ContactWrapper;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByFolderParams;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * This REST operation send a share by folder request.
 *
 */
public class CreateShareByFolderOperation extends SimplePostRestOperation {

	private static final long serialVersionUID = -1709581374534146395L;

	private final ShareByFolderParams params;

	/**
	 * Keeps the params reference; its fields are read only when the body is built.
	 */
	protected CreateShareByFolderOperation(final ShareByFolderParams params) {
		super("/shares/sharebyfolder");
		this.params = params;
	}

	@Override
	protected String getBodyContent() {
		return serializeRequestBody();
	}

	@Override
	protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {

		// Consume the response
		EntityUtils.toString(httpResponse.getEntity());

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
			serializer.attribute("", "xmlns",
					"http://www.api.rest.jam.ixlalor.com/createsharebyfolderrequest");
			serializer.startTag("", "createsharebyfolderrequest");

			// Added id of the folder
			serializer.startTag("", "folderid");
			// The folder to share comes from params.folder and is written as a decimal item id.
			serializer.text(Long.toString(params.folder.getItemId()));
			serializer.endTag("", "folderid");

			// Added notifyaccess
			serializer.startTag("", "notifyaccess");
			serializer.text(Boolean.toString(params.notifyaccess));
			serializer.endTag("", "notifyaccess");

			// Added notify me
			serializer.startTag("", "notifyme");
			serializer.text(Boolean.toString(params.notifyme));
			serializer.endTag("", "notifyme");

			// Added contacts
			for (final ContactWrapper contact : params.contacts) {
				// Only ONLINE_CONTACT entries are written in this pass; entries of any other type
				// are left out of the request entirely.
				if (contact.getType().equals(ContactWrapper.Type.ONLINE_CONTACT)) {

					serializer.startTag("", "contact");

					serializer.startTag("", "id");
					// The id is written as decimal text.
					serializer.text(((Integer) contact.getId()).toString());
					serializer.endTag("", "id");

					serializer.startTag("", "option");

					// Each option element redeclares the ctct namespace prefix as an attribute.
					serializer.startTag("", "ctct:read");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.read));
					serializer.endTag("", "ctct:read");

					serializer.startTag("", "ctct:write");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.write));
					serializer.endTag("", "ctct:write");

					serializer.startTag("", "ctct:modify");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.modify));
					serializer.endTag("", "ctct:modify");

					serializer.startTag("", "ctct:share");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.share));
					serializer.endTag("", "ctct:share");

					serializer.startTag("", "ctct:delete");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.delete));
					serializer.endTag("", "ctct:delete");

					// Add tag notify, always set to true
					serializer.startTag("", "ctct:notify");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(true));
					serializer.endTag("", "ctct:notify");

					serializer.endTag("", "option");
					serializer.endTag("", "contact");

				}
			}

			// Added contacts group
			for (final ContactWrapper contact : params.contacts) {
				if (contact.getType().equals(ContactWrapper.Type.ONLINE_GROUP)) {

					serializer.startTag("", "contactgroup");

					serializer.startTag("", "id");
					serializer.text(((Integer) contact.getId()).toString());
					serializer.endTag("", "id");

					serializer.startTag("", "option");

					serializer.startTag("", "ctct:read");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.read));
					serializer.endTag("", "ctct:read");

					serializer.startTag("", "ctct:write");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.write));
					serializer.endTag("", "ctct:write");

					serializer.startTag("", "ctct:modify");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.modify));
					serializer.endTag("", "ctct:modify");

					serializer.startTag("", "ctct:share");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.share));
					serializer.endTag("", "ctct:share");

					serializer.startTag("", "ctct:delete");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(params.delete));
					serializer.endTag("", "ctct:delete");

					// Add tag notify, always set to true
					serializer.startTag("", "ctct:notify");
					serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/option");
					serializer.text(Boolean.toString(true));
					serializer.endTag("", "ctct:notify");

					serializer.endTag("", "option");
					serializer.endTag("", "contactgroup");
				}
			}
			serializer.endTag("", "createsharebyfolderrequest");
			serializer.endTag("", "oorest");
			serializer.endDocument();
			return writer.toString();
		} catch (final RuntimeException e) {
			throw e;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
