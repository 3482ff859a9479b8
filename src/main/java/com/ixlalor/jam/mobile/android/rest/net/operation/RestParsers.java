/*
 * Turns XML responses from a REST service into bean objects: options, items and their permissions,
 * user profile and login data, sharings, contacts and share links. Most methods walk the direct
 * children of a DOM element, match each child's local name and pass its text to a setter. The two
 * XmlPullParser methods instead advance a streaming parser. parseSharing hands its parts to
 * private helpers, which reuse parseItem and parseContact in fast mode. parseUserAuthInfos also
 * writes root items through the ItemDAO, so calling it changes stored data as well as the User.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation;

import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.dao.ItemDAO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

public class RestParsers {

    /**
     * Log tag; it is used only when parseUserProfile logs an IOException.
     */
    private final static String TAG = RestParsers.class.getSimpleName();

    // Option
    private final static String OPTION_NAME = "name";
    private final static String OPTION_DEFAULTVALUE = "defaultValue";
    private final static String OPTION_ENABLE = "enable";
    private final static String OPTION_USERMODIFIABLE = "usermodifiable";

    /**
     * Only direct children are read, and names are matched ignoring case. Any child with an
     * unknown name is skipped, as is any text or whitespace node, whose local name is null.
     * Boolean.parseBoolean yields false for any text other than "true" in any case, so "enable"
     * set to "yes" disables the option.
     */
    public static void parseOption(Option option, Element baseNode) {
        final NodeList nl = baseNode.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            final Node node = nl.item(i);
            final String nodeName = node.getLocalName();

            if (OPTION_NAME.equalsIgnoreCase(nodeName)) {
                option.setName(node.getTextContent());
            } else if (OPTION_DEFAULTVALUE.equalsIgnoreCase(nodeName)) {
                option.setValue(node.getTextContent());
            } else if (OPTION_ENABLE.equalsIgnoreCase(nodeName)) {
                option.setEnabled(Boolean.parseBoolean(node.getTextContent()));
            } else if (OPTION_USERMODIFIABLE.equalsIgnoreCase(nodeName)) {
                // The flag is inverted: usermodifiable "true" gives forced false, and any other
                // text, including an empty one, gives forced true.
                option.setForced(!Boolean.parseBoolean(node.getTextContent()));
            }
        }
    }

    // Item
    private final static String ITEM_ID = "id";
    private final static String ITEM_NAME = "name";
    private final static String ITEM_LOCALISED_NAME = "localisedName";
    private final static String ITEM_PARENT_ID = "parentid";
    private final static String ITEM_TYPE = "type";
    private final static String ITEM_CONTENT_TYPE = "contenttype";
    private final static String ITEM_SIZE = "size";
    private final static String ITEM_PATH = "path";
    private final static String ITEM_CREATION_DATE = "creationdate";
    private final static String ITEM_LAST_MODIFICATION_DATE = "lastmodificationdate";
    private final static String ITEM_PERMISSIONS = "itempermission";
    private final static String ITEM_IS_DELETABLE = "isDeletable";
    private final static String ITEM_IS_LOCKED = "isLocked";

    // Item type values
    private final static String ITEM_TYPE_FOLDER = "folder";
    private final static String ITEM_TYPE_MEDIATHEQUE = "mediatheque";

    /**
     * Fills the given item from one element. With fastParsing only id, name, localisedName and
     * contenttype are read. Otherwise the full set of fields is read, including nested
     * permissions. Afterwards a content type is filled in if none was found. Unlike parseOption,
     * child names are matched case-sensitively.
     */
    public static void parseItem(Item item, Element baseNode, boolean fastParsing) {
        String nodeName = baseNode.getLocalName();
        // The folder flag comes from the element's own name, not from a child. Any other element
        // name leaves the flag as the item already had it.
        if (ITEM_TYPE_FOLDER.equalsIgnoreCase(nodeName)
                || ITEM_TYPE_MEDIATHEQUE.equalsIgnoreCase(nodeName)) {
            item.setFolder(true);
        }

        // Name priority : 1 localizedName, 2 name
        boolean userNameSet = false;

        // This flag makes localisedName win whatever the child order. If name comes first it is
        // later overwritten. If name comes after, it is skipped.
        final NodeList l = baseNode.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            final Node node = l.item(i);
            nodeName = node.getLocalName();
            if (ITEM_ID.equals(nodeName)) {
                // Long.parseLong throws NumberFormatException on empty or non-numeric text, and
                // nothing here catches it, so one bad id stops the whole parse.
                item.setItemId(Long.parseLong(node.getTextContent()));
            } else if (ITEM_NAME.equals(nodeName)) {
                if (!userNameSet) {
                    item.setName(node.getTextContent());
                }
            } else if (ITEM_LOCALISED_NAME.equals(nodeName)) {
                item.setName(node.getTextContent());
                userNameSet = true;
            } else if (ITEM_CONTENT_TYPE.equals(nodeName)) {
                item.setContentType(node.getTextContent());
            } else if (!fastParsing) {
                if (ITEM_PARENT_ID.equals(nodeName)) {
                    item.setParentId(Long.parseLong(node.getTextContent()));
                } else if (ITEM_TYPE.equals(nodeName)) {
                    item.setContentType(node.getTextContent());
                } else if (ITEM_SIZE.equals(nodeName)) {
                    item.setSize(Long.parseLong(node.getTextContent()));
                } else if (ITEM_PATH.equals(nodeName)) {
                    item.setPath(node.getTextContent());
                } else if (ITEM_IS_DELETABLE.equals(nodeName)) {
                    item.setCanDelete(Boolean.parseBoolean(node.getTextContent()));
                } else if (ITEM_CREATION_DATE.equals(nodeName)) {
                    item.setCreationDate(JamUtils.xmlDatetoDateObject(node.getTextContent()));
                } else if (ITEM_LAST_MODIFICATION_DATE.equals(nodeName)) {
                    item.setLastModifDate(JamUtils.xmlDatetoDateObject(node.getTextContent()));
                } else if (ITEM_PERMISSIONS.equals(nodeName)) {
                    parseItemsPermissions(item, node);
                } else if (ITEM_IS_LOCKED.equals(nodeName)) {
                    item.setLocked(Boolean.parseBoolean(node.getTextContent()));
                }
            }
        }

        // fall back when no content type was given
        if (TextUtils.isEmpty(item.getContentType())) {
            if (item.isFolder()) {
                item.setContentType("FOLDER");
            } else {
                // use file name extension instead
                item.setContentType(JamUtils.getMimeTypeForFile(new File(item.getName())));
            }
        }
    }

    // Item Permissions
    private final static String PERMISSION_READ = "read";
    private final static String PERMISSION_WRITE = "write";
    private final static String PERMISSION_DELETE = "delete";
    private final static String PERMISSION_MODIFY = "modify";
    private final static String PERMISSION_SHARE = "share";

    /**
     * Each recognised child sets one permission flag. A flag with no matching child keeps the
     * item's existing value rather than being reset to false.
     */
    public static void parseItemsPermissions(Item item, Node permissionNode) {
        NodeList l = permissionNode.getChildNodes();

        for (int i = 0; i < l.getLength(); i++) {
            Node node = l.item(i);
            String nodeName = node.getLocalName();

            if (PERMISSION_READ.equals(nodeName)) {
                item.setReadPermission(Boolean.parseBoolean(node.getTextContent()));
            } else if (PERMISSION_WRITE.equals(nodeName)) {
                item.setWritePermission(Boolean.parseBoolean(node.getTextContent()));
            } else if (PERMISSION_DELETE.equals(nodeName)) {
                item.setDeletePermission(Boolean.parseBoolean(node.getTextContent()));
            } else if (PERMISSION_MODIFY.equals(nodeName)) {
                item.setModifyPermission(Boolean.parseBoolean(node.getTextContent()));
            } else if (PERMISSION_SHARE.equals(nodeName)) {
                item.setSharePermission(Boolean.parseBoolean(node.getTextContent()));
            }
        }

    }

    // Profile info
    private final static String PROFILE_NODE = "myaccountinformation";
    private final static String PROFILE_FIRSTNAME = "firstname";
    /**
     * The "name" tag holds the last name in the profile response.
     */
    private final static String PROFILE_LASTNAME = "name";
    private final static String PROFILE_EMAIL = "mail";
    private final static String PROFILE_ADDRESS = "address";
    private final static String PROFILE_CITY = "city";
    private final static String PROFILE_ZIPCODE = "zipcode";
    private final static String PROFILE_COUNTRY = "country";
    /**
     * "tel" fills the phone field and "society" fills the company field.
     */
    private final static String PROFILE_PHONE = "tel";
    private final static String PROFILE_COMPANY = "society";

    /**
     * Parsing method for profile user info.
     */
    public static void parseUserProfile(User user, XmlPullParser parser) {
        try {
            int eventType;
            do {
                // next() runs before the first check, so the event the parser is on when called is
                // never examined. The caller should leave the parser on or before the start of the
                // profile block. Each nextText() call moves the parser to the matching end tag, so
                // the loop resumes after that field.
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String nodeName = parser.getName();

                    if (PROFILE_LASTNAME.equals(nodeName)) {
                        user.setLastname(parser.nextText());
                    } else if (PROFILE_FIRSTNAME.equals(nodeName)) {
                        user.setFirstname(parser.nextText());
                    } else if (PROFILE_EMAIL.equals(nodeName)) {
                        user.setEmail(parser.nextText());
                    } else if (PROFILE_CITY.equals(nodeName)) {
                        user.setCity(parser.nextText());
                    } else if (PROFILE_ADDRESS.equals(nodeName)) {
                        user.setAddress(parser.nextText());
                    } else if (PROFILE_ZIPCODE.equals(nodeName)) {
                        user.setZipcode(parser.nextText());
                    } else if (PROFILE_COUNTRY.equals(nodeName)) {
                        user.setCountry(parser.nextText());
                    } else if (PROFILE_PHONE.equals(nodeName)) {
                        user.setPhone(parser.nextText());
                    } else if (PROFILE_COMPANY.equals(nodeName)) {
                        user.setCompany(parser.nextText());
                    }
                } else if (eventType == XmlPullParser.END_TAG && PROFILE_NODE.equals(parser.getName())) {
                    // return in case of PROFILE_NODE endTag (Only node containing user profil info).
                    return;
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (IOException e) {
            // An IOException is only logged, and the method returns normally with whatever fields
            // were set before the failure. Any other exception, such as a parser error, is wrapped
            // in a RuntimeException.
            Log.d(TAG, "Error while parsing profile : " + e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Auth infos
    private final static String USER_ID = "id";
    private final static String USER_LOGIN = "login";
    private final static String USER_TYPE = "type";
    private final static String USER_MAIL = "mail";
    private final static String USER_ITEM_ROOT = "item_root";

    /**
     * Reads id, type and mail from the direct children. It then syncs root items with the store: a
     * single root for a normal user, or a set of shared roots for a contact. The ItemDAO is used
     * only in this second step.
     */
    public static void parseUserAuthInfos(User user, Element baseNode) {
        ItemDAO itemDAO = DAOFactory.getItemDAO();

        // account infos
        final NodeList l = baseNode.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            final Node node = l.item(i);
            final String nodeName = node.getLocalName();

            if (USER_ID.equals(nodeName)) {
                user.setUserId(Integer.parseInt(node.getTextContent()));
            } else if (USER_TYPE.equals(nodeName)) {
                // valueOf needs the text to match a constant name exactly, with the same case and
                // no surrounding spaces. Otherwise it throws IllegalArgumentException.
                user.setAccounType(User.AccountType.valueOf(node.getTextContent()));
            } else if (USER_MAIL.equals(nodeName)) {
                user.setEmail(node.getTextContent());
            }
        }

        // root infos
        final NodeList rootsList = baseNode.getElementsByTagNameNS("*", USER_ITEM_ROOT);

        // This branch is chosen after the loop, so any account data set there is already on the
        // user when isContact() is checked.
        if (!user.isContact()) {
            // A non-contact response must contain at least one item_root. With none, item(0)
            // returns null and the next line fails. Only the first root is used.
            Node rootNode = rootsList.item(0);
            long rootId = Long.parseLong(rootNode.getTextContent());

            // There are three cases. A different stored root is deleted and replaced, for example
            // stored 12 and received 15 deletes 12 and inserts 15. No stored root (zero or less)
            // inserts the new one. The same id does nothing. The delete runs before setRootItemId,
            // so it acts on the item built from the old id.
            if (user.getRootItemId() > 0 && user.getRootItemId() != rootId) {
                itemDAO.delete(user.getRootItem());// clean previous rootItem
                user.setRootItemId(rootId);
                itemDAO.insert(user.getRootItem());
            } else if (user.getRootItemId() <= 0) {
                user.setRootItemId(rootId);
                itemDAO.insert(user.getRootItem());
            }
        } else {
            // synchronize all shared roots with the stored ones
            if (user.getRootItemId() <= 0 && user.getRootItemId() != -999L) {
                user.setRootItemId(-999L);
                itemDAO.insert(user.getRootItem());
            }

            Item rootItem = user.getRootItem();
            // This list holds the stored children of the root and is changed below. Each id that
            // is still returned is removed from it, so what remains at the end is only stored
            // roots missing from the response.
            List<Item> personalRoots = itemDAO.getItemsWithParent(rootItem, true);
            for (int i = 0; i < rootsList.getLength(); i++) {
                Node rootNode = rootsList.item(i);
                long rootId = Long.parseLong(rootNode.getTextContent());
                boolean found = false;
                for (int j = 0; j < personalRoots.size(); j++) {
                    Item itemAtJ = personalRoots.get(j);
                    if (itemAtJ.getItemId() == rootId) {
                        // The removal is safe inside the index loop only because of the break
                        // right after it. A root id repeated in the response matches at most once,
                        // so the repeat is not found and is inserted again.
                        personalRoots.remove(j);
                        found = true;
                        break;
                    }
                }

                // not found? record it
                if (!found) {
                    Item item = new Item(rootId, rootItem.getItemId(), rootItem.getParentId(),
                            user.getUserId());
                    // shared roots are stored as folders
                    item.setFolder(true);
                    itemDAO.insert(item);
                }
            }

            // remove the stored roots that are no longer returned
            if (personalRoots.size() > 0) {
                itemDAO.delete(personalRoots);
            }
        }
    }

    // Sharing
    public static void parseSharing(Sharing sharing, Element baseNode) {
        // The sharing type is taken from the element's own name. Any other name leaves the
        // existing type unchanged.
        final NodeList l = baseNode.getChildNodes();

        final String nodeName = baseNode.getLocalName();
        if (nodeName.equals("shareByMailType")) {
            sharing.setType(Sharing.SharingType.SHARE_BY_MAIL);
        } else if (nodeName.equals("shareByLinkType")) {
            sharing.setType(Sharing.SharingType.SHARE_BY_LINK);
        }

        // hold sub info
        final ArrayList<Item> items = new ArrayList<Item>();
        final ArrayList<Contact> contacts = new ArrayList<Contact>();
        // Download counts, keyed by contact id, filled from the contactdownloads block.
        final HashMap<Integer, Integer> downloadsByContactMap = new HashMap<Integer, Integer>();

        for (int i = 0; i < l.getLength(); i++) {
            final Node node = l.item(i);
            final String subName = node.getLocalName();

            if ("share".equals(subName)) {
                parseSharingInfos(sharing, node);
            } else if ("items".equals(subName)) {
                parseItemShared(items, node);
            } else if ("contacts".equals(subName)) {
                parseSharingContact(contacts, node);
            } else if ("contactdownloads".equals(subName)) {
                parseContactsDownload(downloadsByContactMap, node);
            }
        }

        sharing.setContacts(contacts);
        sharing.setItems(items);
        sharing.setDownloadsByContactMap(downloadsByContactMap);
    }

    // <editor-fold desc="SharingInfos parsing">

    private static void parseSharingInfos(Sharing sharing, Node sharingInfos) {
        // creationdate is converted to a date object, while startdate and enddate are stored as
        // the raw text from the response.
        final NodeList l = sharingInfos.getChildNodes();

        for (int i = 0; i < l.getLength(); i++) {
            final Node node = l.item(i);
            final String nodeName = node.getLocalName();

            if ("id".equals(nodeName)) {
                sharing.setId(Integer.parseInt(node.getTextContent()));
            } else if ("name".equals(nodeName)) {
                sharing.setName(node.getTextContent());
            } else if (ITEM_CREATION_DATE.equals(nodeName)) {
                sharing.setCreationDate(JamUtils.xmlDatetoDateObject(node.getTextContent()));
            } else if ("startdate".equals(nodeName)) {
                sharing.setStartDate(node.getTextContent());
            } else if ("enddate".equals(nodeName)) {
                sharing.setEndDate(node.getTextContent());
            } else if ("enabled".equals(nodeName)) {
                sharing.setEnabled(Boolean.parseBoolean(node.getTextContent()));
            } else if ("nbdownload".equals(nodeName)) {
                sharing.setDownloadsCount(Integer.parseInt(node.getTextContent()));
            }
        }

    }

    /**
     * Each element child is one entry holding an idcontact and an nbdownload. A missing value
     * defaults to 0, so an entry without idcontact is stored under key 0. For example, idcontact 4
     * with nbdownload 3 stores 4 -> 3. A repeated contact id overwrites the earlier count.
     */
    private static void parseContactsDownload(Map<Integer, Integer> downloadMap, Node contactsDownload) {

        final NodeList l = contactsDownload.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            final Node node = l.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            int contactId = 0;
            int downloadCount = 0;

            final NodeList downloadNodes = node.getChildNodes();
            for (int j = 0; j < downloadNodes.getLength(); j++) {
                final Node downloadNode = downloadNodes.item(j);
                final String nodeName = downloadNode.getLocalName();

                if ("idcontact".equals(nodeName)) {
                    contactId = Integer.parseInt(downloadNode.getTextContent());
                } else if ("nbdownload".equals(nodeName)) {
                    downloadCount = Integer.parseInt(downloadNode.getTextContent());
                }
            }

            downloadMap.put(contactId, downloadCount);
        }
    }

    /**
     * Each element child is parsed as an item in fast mode, so only its id, names, content type,
     * folder flag and fallback type are set. Text nodes between elements are skipped by the
     * node-type check.
     */
    private static void parseItemShared(List<Item> items, Node itemsSharedNodes) {
        final NodeList l = itemsSharedNodes.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            final Node node = l.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            final Item item = new Item();
            parseItem(item, (Element) node, true);
            items.add(item);
        }

        // Sort the list
        Collections.sort(items);

    }

    /**
     * Works like parseItemShared, using fast contact parsing and Contact's natural ordering. The
     * sort covers every contact already in the list.
     */
    private static void parseSharingContact(List<Contact> contacts, Node contactsNode) {
        final NodeList l = contactsNode.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            final Node node = l.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            final Contact contact = new Contact();
            parseContact(contact, (Element) node, true);
            contacts.add(contact);
        }

        // Sort the list
        Collections.sort(contacts);
    }

    // </editor-fold>

    // <editor-fold desc="Contact parsing">

    public static void parseContact(Contact contact, Element baseNode, boolean fastParsing) {
        // The basic fields are always read. The rest are read only when fastParsing is false. The
        // two branch sets use different names, so each child matches at most one setter. The
        // numeric fields use Integer.valueOf, which throws NumberFormatException on non-numeric
        // text.
        final NodeList l = baseNode.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            final Node node = l.item(i);
            final String nodeName = node.getLocalName();

            if ("id".equals(nodeName)) {
                contact.setId(Integer.valueOf(node.getTextContent()));
            } else if ("name".equals(nodeName)) {
                String name = node.getTextContent();
                // Only first and last names are trimmed. The other text fields are stored exactly
                // as received.
                if(name != null) name = name.trim();
                contact.setLastname(name);
            } else if ("firstname".equals(nodeName)) {
                String name = node.getTextContent();
                if(name != null) name = name.trim();
                contact.setFirstname(name);
            } else if ("mail".equals(nodeName)) {
                contact.setEmail(node.getTextContent());
            } else if ("type".equals(nodeName)) {
                contact.setType(node.getTextContent());
            }

            if (!fastParsing) {
                if ("accountid".equals(nodeName)) {
                    contact.setAccountId(Integer.valueOf(node.getTextContent()));
                } else if ("society".equals(nodeName)) {
                    contact.setCompany(node.getTextContent());
                } else if ("functions".equals(nodeName)) {
                    contact.setRole(node.getTextContent());
                } else if ("department".equals(nodeName)) {
                    contact.setDepartment(node.getTextContent());
                } else if ("address".equals(nodeName)) {
                    contact.setAddress(node.getTextContent());
                } else if ("city".equals(nodeName)) {
                    contact.setCity(node.getTextContent());
                } else if ("zipcode".equals(nodeName)) {
                    contact.setZipcode(node.getTextContent());
                } else if ("country".equals(nodeName)) {
                    contact.setCountry(node.getTextContent());
                } else if ("tel".equals(nodeName)) {
                    contact.setPhoneNumber(node.getTextContent());
                } else if ("login".equals(nodeName)) {
                    contact.setLogin(node.getTextContent());
                } else if ("passwd".equals(nodeName)) {
                    String password = node.getTextContent();
                    // keep only what follows a "scheme://" prefix
                    if (password.contains("://")) {
                        password = password.substring(password.indexOf("://") + 3);
                    }
                    contact.setPassword(password);
                } else if ("status".equals(nodeName)) {
                    contact.setStatus(Integer.valueOf(node.getTextContent()));
                } else if ("rightlist".equals(nodeName)) {
                    parseContactPermissions(contact, node);
                }
            }
        }
    }

    /**
     * Same idea as parseItemsPermissions, except that the modify flag is read from an "update"
     * child, not "modify". Flags with no matching child keep their existing value.
     */
    public static void parseContactPermissions(Contact contact, Node contactPermissions) {
        final NodeList l = contactPermissions.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            final Node node = l.item(i);
            final String nodeName = node.getLocalName();

            if (PERMISSION_READ.equals(nodeName)) {
                contact.setReadPermission(Boolean.parseBoolean(node.getTextContent()));
            } else if (PERMISSION_WRITE.equals(nodeName)) {
                contact.setWritePermission(Boolean.parseBoolean(node.getTextContent()));
            } else if (PERMISSION_DELETE.equals(nodeName)) {
                contact.setDeletePermission(Boolean.parseBoolean(node.getTextContent()));
            } else if ("update".equals(nodeName)) {
                contact.setModifyPermission(Boolean.parseBoolean(node.getTextContent()));
            } else if (PERMISSION_SHARE.equals(nodeName)) {
                contact.setSharePermission(Boolean.parseBoolean(node.getTextContent()));
            }
        }
    }

    // </editor-fold>

    public static String parseShareByLink(XmlPullParser parser) throws IOException {
        // Starts from the parser's current event, not the next one, so a url tag the parser is
        // already on is found. It returns the text of the first url element, matched ignoring
        // case, or null if the document ends without one. An IOException is passed straight to the
        // caller, while other exceptions are wrapped in a RuntimeException.
        String link = null;
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String nodeName = parser.getName();
                    if ("url".equalsIgnoreCase(nodeName)) {
                        link = parser.nextText();
                        break;
                    }
                }

                eventType = parser.next();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return link;
    }

}
