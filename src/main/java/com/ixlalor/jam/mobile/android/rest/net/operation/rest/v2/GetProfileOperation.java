/*
 * Fetches the current account's profile from /account/myaccountinformation with an empty request
 * body, fills the given User from the reply and saves it through the user DAO.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

/**
 * Operation that returns the account information of a given user
 * 
 * 
 */
public class GetProfileOperation extends SimplePostRestOperation {

	private static final long serialVersionUID = -1471362605236073990L;

	private final User user;

	/**
	 * Build a new {@link GetProfileOperation}
	 */
	GetProfileOperation(final User user) {
		super("/account/myaccountinformation");
		this.user = user;
	}

	@Override
	protected String getBodyContent() {
		return "";
	}

	@Override
	protected Serializable parseResponse(final HttpResponse httpResponse) throws IOException {
		// Parse server response, update the user
		final InputStream is = httpResponse.getEntity().getContent();
		final XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			// Stops at the first start tag named exactly myaccountinformation, matched
			// case-sensitively. If no such tag appears or the operation is aborted first, the user
			// is neither changed nor saved.
			while (eventType != XmlPullParser.END_DOCUMENT && !isAborted()) {
				if (eventType == XmlPullParser.START_TAG) {
					final String eltName = parser.getName();
					if ("myaccountinformation".equals(eltName)) {
						RestParsers.parseUserProfile(user, parser);
						DAOFactory.getUserDAO().update(user);
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			// Stream errors pass through as IOException, other parser errors become
			// RuntimeException, and the stream is closed either way.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		// Returns the same User instance given to the constructor, whether or not it was updated.
		return user;
	}
}
