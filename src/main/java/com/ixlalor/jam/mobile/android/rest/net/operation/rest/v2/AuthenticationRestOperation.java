/*
 * Logs a user in by POSTing the login, password and workspace as XML to the authentication
 * resource, then turns the XML reply into a stored User. execute clears cookies and delegates to
 * the superclass. The overrides getBodyContent, parseResponse and handleRequestFailed supply the
 * request body, the reply parsing and the mapping of HTTP failures to authentication error codes.
 * parseResponse inserts or updates the user through the user DAO. Depending on whether the user is
 * a contact and on a configuration flag, it then runs more folder operations synchronously before
 * returning the saved user.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Log;
import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.dao.UserDAO;
import com.ixlalor.jam.mobile.android.rest.net.operation.RestParsers;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class AuthenticationRestOperation extends SimplePostRestOperation {

	private static final long serialVersionUID = 1757795954771935L;

	private final String login;

	private final String pwd;

	private final String workspace;

	/**
	 * Stores the credentials as given. A null password is written as empty text in the body.
	 */
	AuthenticationRestOperation(final String login, final String pwd, final String workspace) {
		super("/authentication");
		this.login = login;
		this.pwd = pwd;
		this.workspace = workspace;
	}

	@Override
	protected String getBodyContent() {
		return serializeRequestBody();
	}

	@Override
	protected Serializable parseResponse(final HttpResponse httpResponse) throws IllegalStateException,
			IOException {
		final UserDAO userDAO = DAOFactory.getUserDAO();

		// Create a new factory
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// getElementsByTagNameNS with the "*" wildcard below matches on local names only when the
		// parser is namespace aware.
		factory.setNamespaceAware(true);
		try {
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final Document dom = builder.parse(httpResponse.getEntity().getContent());
			Element child;
			final Element root = dom.getDocumentElement();

			// Takes the first authenticationresponse element at any depth and in any namespace. If
			// it is absent, item(0) is null and the next line throws NullPointerException, which
			// the RuntimeException catch below turns into an IOException.
			child = (Element) root.getElementsByTagNameNS("*", "authenticationresponse").item(0);
			final Node textCode = child.getElementsByTagNameNS("*", "id").item(0);
			// A non-numeric id throws NumberFormatException, which also ends as an IOException.
			final int id = Integer.parseInt(textCode.getFirstChild().getNodeValue());

			boolean newUser = false;
			// Looks the user up by a User that carries only the id. A null result means the user
			// is not stored yet, so a fresh User is filled and later inserted instead of updated.
			User user = userDAO.get(new User(id));
			if (user == null) {
				user = new User();
				newUser = true;
			}
			// Server fields are parsed first. The login, workspace and password from this request
			// are set afterwards, so the locally supplied values win for those fields.
			RestParsers.parseUserAuthInfos(user, child);

			user.setLogin(login);
			user.setWorkspace(workspace);
			user.setPassword(pwd);

			// The instance returned by the DAO, not the one built above, supplies the root item
			// and contact flag used below.
			final User userSave;
			if (newUser) {
				userSave = userDAO.insert(user);
			} else {
				userSave = userDAO.update(user);
			}

			// Resync only synced folders when user is a contact
			if (userSave.isContact()) {
				// Each folder whose parent is the root item gets its own GetFolderInformation, run
				// one after another. An exception from any of them reaches the outer catches and
				// fails the whole login with IOException.
				for (final Item synchedFolder : DAOFactory.getItemDAO().getFoldersWithParent(userSave.getRootItem())) {
					// Send request to resync item content
					final GetFolderInformation operation = new GetFolderInformation(synchedFolder);
					operation.execute();
				}
			}

			// Check if we have to sync the multimedia folder
			if (!userSave.isContact() && Configuration.isPackFnac()) {
				try {
					// Find the multimedia folder
					final GetFolderContentOperation request = new GetFolderContentOperation(userSave.getRootItem());
					final List<Item> items = (List<Item>) request.execute();
					// If execute returns null, isEmpty throws NullPointerException, which the
					// inner RuntimeException catch only logs.
					if (!items.isEmpty()) {
						// Update if it exists
						for (final Item item : items) {
							final String contentType = item.getContentType();
							// Only the first item with this content type is fetched; break skips
							// any later ones.
							if ("MYFILEFOLDER".equals(contentType)) {
								final GetFolderContentOperation folderRequest = new GetFolderContentOperation(item);
								folderRequest.execute();
								break;
							}
						}
					}
				} catch (final RuntimeException e) {
					Log.w("RestOperation", e);
				} catch (final Exception e) {
					Log.w("RestOperation", e);
				}
			}

			return userSave;
		} catch (final RuntimeException e) {
			// Any parsing, DAO or sync failure is rethrown as an IOException without a cause, so
			// the original error appears only in the log.
			Log.w("RestOperation", e);
			throw new IOException();
		} catch (final Exception e) {
			Log.w("RestOperation", e);
			throw new IOException();
		}
	}

	@Override
	public Serializable execute() throws UserNotLoggedException, IOException, OperationException {
		// Clearing cookies first stops the authentication request from carrying a previous
		// session's cookies.
		RestProcessor.getInstance().clearCookies();
		Serializable result;
		try {
			result = super.execute();
		} catch (final UserNotLoggedException e) {
			// A not-logged failure is thrown as an OperationException with code 14.
			throw new OperationException(OperationException.AUTH_USER_NOT_LOGGED);
		}

		// On abort, cookies are cleared again so that a session set by the stopped login is not
		// kept.
		if (isAborted()) {
			RestProcessor.getInstance().clearCookies();
		}
		return result;
	}

	@Override
	public OperationException handleRequestFailed(final HttpResponseException httpResponse) {
		final OperationException output;
		// Maps 403 to wrong login or password, 412 to bad workspace, 405 to an existing session
		// and 411 to a suspended account. Any other status falls back to the superclass mapping.
		if (httpResponse.getStatusCode() == 403) {
			output = new OperationException(OperationException.AUTH_WRONG_LOGIN_PASSWORD);
		} else if (httpResponse.getStatusCode() == 412) {
			output = new OperationException(OperationException.AUTH_BAD_WORKSPACE);
		} else if (httpResponse.getStatusCode() == 405) {
			output = new OperationException(OperationException.AUTH_SESSION_ALREADY_EXISTS);
		} else if (httpResponse.getStatusCode() == 411) {
			output = new OperationException(OperationException.AUTH_ACCOUNT_SUSPENDED);
		} else {
			output = super.handleRequestFailed(httpResponse);
		}

		return output;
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
			// Produces an oorest root with a default namespace that wraps authenticationrequest
			// with login, passwd and workspace children. Checked serializer exceptions are wrapped
			// in RuntimeException.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "oorest");
			serializer.attribute("", "xmlns",
					"http://www.api.rest.jam.ixlalor.com/authenticationrequest");
			serializer.startTag("", "authenticationrequest");
			serializer.startTag("", "login");
			serializer.text(login);
			serializer.endTag("", "login");

			serializer.startTag("", "passwd");
			serializer.text(pwd == null ? "" : pwd);
			serializer.endTag("", "passwd");

			serializer.startTag("", "workspace");
			serializer.text(workspace);
			serializer.endTag("", "workspace");

			serializer.endTag("", "authenticationrequest");
			serializer.endTag("", "oorest");
			serializer.endDocument();

			return writer.toString();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
