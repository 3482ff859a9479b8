package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Operation that returns the content of a given folder
 * 
 * 
 */
public class GetFolderContentOperation extends SimplePostRestOperation {

	private static final long serialVersionUID = 5750281905705007325L;
	/**
	 * Request templates are built on first use and shared by all instances; "$folderId" and
	 * "$parentId" are filled in for each request.
	 */
	private static String standardXmlRequest = null;
	private static String multimediaXmlRequest = null;

	private final boolean isMultimediaFolder;
	private final Item folder;

	/**
	 * Build a new {@link GetFolderContentOperation}
	 */
	GetFolderContentOperation(final Item folder) {
		super("/folders/foldercontent");
		// This flag selects the resource URL, the request template and the response element to
		// read.
		isMultimediaFolder = JamUtils.isMultimediaFolder(folder);
		this.folder = folder;
		if (isMultimediaFolder) {
			// If the requested folder is a multimedia folder, use
			// the /multimedia/multimediacontentitems resource instead of
			// the /folders/foldercontent one
			resourceUrl = "/multimedia/multimediacontentitems";
		}
	}

	@Override
	protected String getBodyContent() {
		if (isMultimediaFolder) {
			if (multimediaXmlRequest == null) {
				multimediaXmlRequest = serializeMultimediaFolderRequestBody();
			}
			// "$" is escaped because replaceFirst takes a regex. Example:
			// "<itm:id>$folderId</itm:id>" with id 42 becomes "<itm:id>42</itm:id>".
			final String req = multimediaXmlRequest.replaceFirst("\\$folderId", Long.toString(folder.getItemId()));
			return req.replaceFirst("\\$parentId", Long.toString(folder.getParentId()));
		} else {
			if (standardXmlRequest == null) {
				standardXmlRequest = serializeStandardFolderRequestBody();
			}
			return standardXmlRequest.replaceFirst("\\$folderId", Long.toString(folder.getItemId()));
		}
	}

	@Override
	protected Serializable parseResponse(final HttpResponse httpResponse) throws IllegalStateException, IOException {

		final ItemCacheService itemCacheService = ItemCacheService.getInstance();
		// First, get a list of current items in cache
		// The purpose is to delete & update items after the update
		// and to compare the lastModifDate
		final List<Item> oldList = itemCacheService.listItemsWithParent(folder, true);

		// Init an empty list to generate items to update in cache
		final List<Item> itemsToUpdate = new ArrayList<Item>();
		final List<Item> itemsToInsert = new ArrayList<Item>();
		// Parse server response, update or create items
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Must be namespace-aware; otherwise getElementsByTagNameNS("*", ...) does not match by
		// local name.
		factory.setNamespaceAware(true);
		try {
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final Document dom = builder.parse(httpResponse.getEntity().getContent());
			final Element root = dom.getDocumentElement();
			final Node folderContent;
			if (isMultimediaFolder) {
				// we asked for a multimedia folder...
				folderContent = root.getElementsByTagNameNS("*", "multimediacontentresponse").item(0);
			} else {
				// Only the first matching element is used; if there is none, folderContent is null
				// and the parse ends in an IOException.
				folderContent = root.getElementsByTagNameNS("*", "foldercontentresponse").item(0);
			}
			final NodeList items = folderContent.getChildNodes();
			for (int i = 0; i < items.getLength() && !isAborted(); i++) {
				// Every child node is cast to Element; any other node type throws
				// ClassCastException, which becomes an IOException.
				final Element item = (Element) items.item(i);
				// Get id to know what kind of operation should we do
				// if there is already an item in cache
				final Node idNode = item.getElementsByTagNameNS("*", "id").item(0);
				if (idNode != null) {
					// A non-numeric id stops the whole parse with an IOException.
					final long itemId = Long.parseLong(idNode.getTextContent());
					Item cacheItem = null;
					// We have the item id, is the item already in cache ?
					for (Item itemInCache : oldList) {
						if (itemInCache.getItemId() == itemId) {
							cacheItem = itemInCache;
							itemsToUpdate.add(cacheItem);
							// this item is updated and not deleted
							oldList.remove(itemInCache);
							break;
						}
					}

					// reuse the cached instance if any,
					// and keep its previous lastModifDate
					Date lastModifDate = null;
					if (cacheItem == null) {
						cacheItem = new Item();
						itemsToInsert.add(cacheItem);
					} else {
						// Read the old date before parseItem overwrites it, so a server-side
						// change can be detected.
						lastModifDate = cacheItem.getLastModifDate();
					}
					RestParsers.parseItem(cacheItem, item, false);

					// Ownership and parent ids always come from the requested folder, overriding
					// any parsed values.
					cacheItem.setUserId(folder.getUserId());
					cacheItem.setParentId(folder.getItemId());
					cacheItem.setParentParentId(folder.getParentId());

					// Only for cached files whose date changed. New items have no old date, and
					// folders are skipped.
					if (lastModifDate != null && !lastModifDate.equals(cacheItem.getLastModifDate())
							&& !cacheItem.isFolder()) {
						// The item has changed on the server
						// Delete the smaller thumbnails if exist
						if (JamUtils.hasThumbnail(cacheItem)) {
							File thumbFile = JamUtils.getThumbnailFileForItem(cacheItem,
									Configuration.ThumbnailSize.SMALL);
							if (thumbFile.exists()) {
								thumbFile.delete();
							}
							thumbFile = JamUtils.getThumbnailFileForItem(cacheItem,
									Configuration.ThumbnailSize.MEDIUM);
							if (thumbFile.exists()) {
								thumbFile.delete();
							}
						}
						// And the cache file
						File cacheFile;
						if (cacheItem.isSavedItem()) {
							cacheFile = JamUtils.getSavedFileForItem(cacheItem);
						} else {
							cacheFile = JamUtils.getLocalFileForItem(cacheItem);
						}
						if (cacheFile.exists()) {
							cacheFile.delete();
						}
					}
				}
			}
		} catch (RuntimeException e) {
			// Every parse failure is logged and reported as an IOException that carries no cause.
			Log.w("RestOperation", e);
			throw new IOException();
		} catch (Exception e) {
			Log.w("RestOperation", e);
			throw new IOException();
		}

		// And deletes obsolete items (remaining items in oldList)
		List<Item> result;
		// On abort, the cache is left unchanged and null is returned.
		if (isAborted()) {
			result = null;
		} else {
			// The cache is changed in this order: delete the leftovers, update matched items,
			// insert new ones.
			if (oldList.size() > 0) {
				itemCacheService.delete(oldList);
			}

			if (itemsToUpdate.size() > 0) {
				try {
					itemCacheService.update(itemsToUpdate);
				} catch (Exception e) {
					Log.w("RestOperation", e);
					throw new IOException();
				}
			}

			try {
				// The list returned by insert is extended with the updated items and sorted, so it
				// holds every child the server returned.
				result = itemCacheService.insert(itemsToInsert);
			} catch (Exception e) {
				Log.w("RestOperation", e);
				throw new IOException();
			}

			result.addAll(itemsToUpdate);
			Collections.sort(result);
		}
		return (Serializable) result;
	}

	@Override
	public boolean useCache() {
		return true;
	}

	/**
	 * Template with a "$folderId" placeholder, filled in by getBodyContent.
	 */
	private String serializeStandardFolderRequestBody() {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "oorest");
			// Add the namespace to the "oorest" tag
			serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/foldercontentrequest");
			serializer.startTag("", "foldercontentrequest");
			serializer.startTag("", "folder");
			serializer.startTag("", "itm:id");
			serializer.attribute("", "xmlns:itm", "http://www.api.rest.jam.ixlalor.com/item");
			serializer.text("$folderId");
			serializer.endTag("", "itm:id");
			serializer.endTag("", "folder");
			serializer.endTag("", "foldercontentrequest");
			serializer.endTag("", "oorest");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			// This should not happen
			throw new RuntimeException(e);
		}
	}

	/**
	 * Template with "$folderId" and "$parentId" placeholders and an empty searchtypes element.
	 */
	private String serializeMultimediaFolderRequestBody() {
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

}
