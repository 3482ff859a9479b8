/*
 * Serializes a share-by-mail request into XML: the mail subject and body, the items to share, the
 * recipients and the share options. The reply body is read and thrown away. Recipients come from
 * one contacts list but are written in three passes, so online contacts, online groups and email
 * addresses each form a block in that order. Options come from a map keyed by option; the end date
 * is formatted as a timestamp and every other value goes through toString. An empty password
 * element is added whenever no password option is present.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import android.util.Xml;

import com.ixlalor.jam.mobile.android.rest.common.bean.ContactWrapper;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlSerializer;

public class CreateShareByMailOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = -6509643493353177024L;

    /**
     * The request reads mailTitle, mailBody, items, contacts and options. The last three are
     * iterated, so they must be non-null.
     */
    private final ShareByMailParams params;

    CreateShareByMailOperation(ShareByMailParams params) {
        super("/shares/sharebymail");
        this.params = params;
    }

    @Override
    protected String getBodyContent() {
        // The body is built by the private helper below; this override only returns its string.
        return serializeRequestBody();
    }

    @Override
    protected Serializable parseResponse(HttpResponse httpResponse) throws IOException {
        // EntityUtils.toString reads the whole entity, which consumes the response body. Its text
        // is dropped, so this operation always yields null.
        EntityUtils.toString(httpResponse.getEntity());
        return null;
    }

    private String serializeRequestBody() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "oorest");
            {
                serializer.attribute("", "xmlns", "http://www.api.rest.jam.ixlalor.com/createsharebymailrequest");

                serializer.startTag("", "createsharebymailrequest");
                {
                    serializer.startTag("", "mailinformation");
                    {
                        serializer.startTag("", "mailsubject");
                        // Subject and body text go in as given; XmlSerializer.text escapes markup
                        // characters such as < and &.
                        serializer.text(params.mailTitle);
                        serializer.endTag("", "mailsubject");
                        serializer.startTag("", "mailcontent");
                        serializer.text(params.mailBody);
                        serializer.endTag("", "mailcontent");
                    }
                    serializer.endTag("", "mailinformation");

                    serializer.startTag("", "shareitems");
                    {
                        // Each item becomes share/shr:itemid holding its numeric id, and the shr
                        // prefix is declared on each id element.
                        for (final Item item : params.items) {
                            serializer.startTag("", "share");
                            {
                                serializer.startTag("", "shr:itemid");
                                serializer.attribute("", "xmlns:shr", "http://www.api.rest.jam.ixlalor.com/share");
                                serializer.text(Long.toString(item.getItemId()));
                                serializer.endTag("", "shr:itemid");
                            }
                            serializer.endTag("", "share");
                        }
                    }
                    serializer.endTag("", "shareitems");

                    serializer.startTag("", "sharecontacts");
                    {
                        // This first pass keeps only ONLINE_CONTACT entries. For example, contacts
                        // [email a, group 2, contact 5] are written as contact 5, then
                        // contactgroup 2, then mail a. An entry of any other type is skipped by
                        // all three passes.
                        for (final ContactWrapper contactWrapper : params.contacts) {
                            if (contactWrapper.getType().equals(ContactWrapper.Type.ONLINE_CONTACT)) {
                                serializer.startTag("", "contact");
                                {
                                    serializer.startTag("", "ctct:id");
                                    serializer.attribute("", "xmlns:ctct", "http://www.api.rest.jam.ixlalor.com/contact");
                                    // The id is cast to Integer before toString, so getId must
                                    // hold an Integer for online contacts and groups.
                                    serializer.text(((Integer) contactWrapper.getId()).toString());
                                    serializer.endTag("", "ctct:id");
                                }
                                serializer.endTag("", "contact");
                            }
                        }
                        for (final ContactWrapper contactWrapper : params.contacts) {
                            // The second pass writes ONLINE_GROUP entries as contactgroup/ctgp:id.
                            if (contactWrapper.getType().equals(ContactWrapper.Type.ONLINE_GROUP)) {
                                serializer.startTag("", "contactgroup");
                                {
                                    serializer.startTag("", "ctgp:id");
                                    serializer.attribute("", "xmlns:ctgp", "http://www.api.rest.jam.ixlalor.com/contactgroup");
                                    serializer.text(((Integer) contactWrapper.getId()).toString());
                                    serializer.endTag("", "ctgp:id");
                                }
                                serializer.endTag("", "contactgroup");
                            }
                        }
                        for (final ContactWrapper contactWrapper : params.contacts) {
                            // The third pass writes EMAIL entries as a mail element with an
                            // address and a name.
                            if (contactWrapper.getType().equals(ContactWrapper.Type.EMAIL)) {
                                serializer.startTag("", "mail");
                                {
                                    serializer.startTag("", "address");
                                    serializer.text(contactWrapper.getEmail());
                                    serializer.endTag("", "address");

                                    // The name element is always present. It stays empty when the
                                    // display name is null or equals the email; for example, a
                                    // display name identical to the address gives an empty name
                                    // tag.
                                    serializer.startTag("", "name");
                                    if ((contactWrapper.getDisplayName() != null)
                                            && !contactWrapper.getDisplayName().equals(contactWrapper.getEmail())) {
                                        serializer.text(contactWrapper.getDisplayName());
                                    }
                                    serializer.endTag("", "name");
                                }
                                serializer.endTag("", "mail");
                            }
                        }

                    }
                    serializer.endTag("", "sharecontacts");

                    serializer.startTag("", "shareoptions");

                    // Each option's tag name is whatever its toString returns, and options appear
                    // in the order of the map's key set.
                    for (final ShareByMailParams.ShareByMailOption option : this.params.options.keySet()) {
                        serializer.startTag("", option.toString());
                        // The END_DATE_OPTION value is cast to Date and formatted to the second
                        // with no zone. Any other value uses toString, so it must be non-null.
                        if (option == ShareByMailParams.ShareByMailOption.END_DATE_OPTION) {
                            final SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            final Date date = (Date) this.params.options.get(option);
                            serializer.text(formater.format(date));
                        } else {
                            serializer.text(this.params.options.get(option).toString());
                        }
                        serializer.endTag("", option.toString());
                    }
                    // Without a password option the request still carries an empty password
                    // element. When the option is present, its own tag was already written by the
                    // loop above.
                    if (!this.params.options.containsKey(ShareByMailParams.ShareByMailOption.PASSWORD_OPTION)) {
                        serializer.startTag("", "password");
                        serializer.endTag("", "password");
                    }
                    serializer.endTag("", "shareoptions");
                }
                serializer.endTag("", "createsharebymailrequest");
            }
            // end <oorest>
            serializer.endTag("", "oorest");

            serializer.endDocument();
            return writer.toString();

        } catch (final RuntimeException e) {
            // Unchecked exceptions are rethrown as they are; checked ones from the serializer are
            // wrapped, because the method cannot declare them.
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

}
