/*
 * Asks the server for the options in the "securemobi" category and turns the reply into a list of
 * Option beans. getBodyContent builds the XML request with the Android pull serializer.
 * parseResponse reads the reply with a namespace-aware DOM parser, collects every "property"
 * element in the response namespace, and fills one Option per element through
 * RestParsers.parseOption. Any parsing or filling failure is logged and reported to the caller as
 * a plain IOException.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class GetSecurityOptionsOperation extends SimplePostRestOperation {

	private static final String TAG = "GetSecurityOptionsOperation";
	private static final long serialVersionUID = -4134521479569154720L;

	/**
	 * Protected, so only subclasses or classes in this package can create the operation; it always
	 * posts to the fixed options path.
	 */
	protected GetSecurityOptionsOperation() {
		super("/options/optionsinfos");
	}

	@Override
	protected String getBodyContent() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Passing true as the standalone flag makes the XML declaration say standalone="yes".
			// The default namespace is written as an ordinary xmlns attribute on the root element.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "oorest");
			serializer
					.attribute("", "xmlns",
							"http://www.api.rest.jam.ixlalor.com/optionsinfosrequest");
			serializer.startTag("", "optionsinfosrequest");
			serializer.startTag("", "category");
			serializer.text("securemobi");
			serializer.endTag("", "category");
			serializer.endTag("", "optionsinfosrequest");
			serializer.endTag("", "oorest");
			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return writer.toString();
	}

	@Override
	protected Serializable parseResponse(HttpResponse response)
			throws IOException {

		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS to match "property" by its
		// namespace URI; without it no element would match and the list would be empty.
		domFactory.setNamespaceAware(true);
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(response.getEntity().getContent());
			Element firstElement = doc.getDocumentElement();
			NodeList propertiesList = firstElement
					.getElementsByTagNameNS(
							"http://www.api.rest.jam.ixlalor.com/optionsinfosresponse",
							"property");

			Log.i(TAG, propertiesList.getLength() + " properties");
			List<Option> options = new ArrayList<Option>();
			// When the reply holds no matching property, the loop never runs and an empty list is
			// returned, not null.
			for (int i = 0; i < propertiesList.getLength(); i++) {
				Log.i(TAG, propertiesList.toString());
				Option opt = new Option();
				Element One = (Element) propertiesList.item(i);
				RestParsers.parseOption(opt, One);
				options.add(opt);
			}

			return (Serializable) options;

		} catch (RuntimeException e) {
			Log.w(TAG, e);
			throw new IOException();
		} catch (Exception e) {
			Log.w(TAG, e);
			throw new IOException();
		}
	}

}
