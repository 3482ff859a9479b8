/*
 * Requests information on one folder from /folders/getfolderinformation and stores the result.
 * getBodyContent sends only the folder's item id. parseResponse reads the DOM reply and fills the
 * stored Item for that folder, or a new one, from it. It then copies user and parent ids from the
 * requested folder, writes the Item back through the item DAO and returns it.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * Operation that returns informations on a folder
 * 
 * 
 */
public class GetFolderInformation extends SimplePostRestOperation {

	private static final long serialVersionUID = -4649981747400237119L;

	private final Item folder;

	/**
	 * Build a new {@link GetFolderInformation}
	 */
	protected GetFolderInformation(final Item folder) {
		super("/folders/getfolderinformation");
		this.folder = folder;
	}

	@Override
	protected String getBodyContent() {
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
			serializer.text(Long.toString(folder.getItemId()));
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
	protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {
		// Parse server response, update or create the item
		Item item;
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final Document dom = builder.parse(httpResponse.getEntity().getContent());
			final Element root = dom.getDocumentElement();
			// Navigation is by position: the reply element must be the root's first child node and
			// the folder element its first child, with no whitespace or other nodes before them.
			final Node folderInformationResponse = root.getFirstChild();
			final Node folderNode = folderInformationResponse.getFirstChild();
			// Starts from the Item the DAO already holds for this folder so it is updated in
			// place; a new Item is used when none exists.
			item = DAOFactory.getItemDAO().get(folder);
			if (item == null) {
				item = new Item();
			}
			RestParsers.parseItem(item, (Element) folderNode, false);
			// These ids come from the requested folder, not from the reply.
			item.setUserId(folder.getUserId());
			item.setParentId(folder.getParentId());
			item.setParentParentId(folder.getParentParentId());
			// update is called for both the reused and the new Item.
			DAOFactory.getItemDAO().update(item);
		} catch (RuntimeException e) {
			Log.w("RestOperation", e);
			throw new IOException();
		} catch (Exception e) {
			Log.w("RestOperation", e);
			throw new IOException();
		}

		return item;
	}

}
