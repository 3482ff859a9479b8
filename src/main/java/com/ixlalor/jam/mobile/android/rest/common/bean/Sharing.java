/*
 * Holds one share made by mail or by link: its id, name, type, dates, enabled flag, download
 * totals, shared items, contacts and per-contact download counts. fillFromXml streams the share's
 * XML and hands nested folder or file elements to Item.fillFromXml in fast mode and contact
 * elements to Contact.fillFromXml. This class never creates the contacts, items or
 * downloadsByContactMap collections, so the caller must set them through the setters before
 * fillFromXml meets those elements, or it throws NullPointerException. Start and end dates stay
 * raw strings and are converted on each read.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import android.text.TextUtils;

import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Sharing implements Serializable {

    private static final long serialVersionUID = 2549604391859896605L;

    /** SHARE BY MAIL OR SHAREBY LINK BEAN */
    private int id;
    private String name = "";
    private SharingType type;
    private Date creationDate;
    private boolean isEnabled;
    /**
     * Raw date text as received; getStartDate and getEndDate convert it with JamUtils on every
     * call. An empty endDate, the default, means no end date.
     */
    private String startDate;
    private String endDate = "";
    private int downloadsCount;
    private List<Contact> contacts;
    private List<Item> items;
    /**
     * Maps a contact id to its download count: each contact element seeds 0, and entries in
     * contactdownloads overwrite that.
     */
    private Map<Integer, Integer> downloadsByContactMap;

    public int getId() {
        return id;
    }

    public Date getCreationDate() {
        return creationDate != null ? new Date(creationDate.getTime()) : null;
    }

    public Date getStartDate() {
        return JamUtils.xmlDatetoDateObject(startDate);
    }

    public String getStartDateStr() {
        return startDate;
    }

    public Date getEndDate() {
        // A null or empty endDate returns null without calling the date converter.
        return !TextUtils.isEmpty(endDate) ? JamUtils.xmlDatetoDateObject(endDate) : null;
    }

    public String getEndDateStr() {
        return endDate;
    }

    public int getDownloadsCount() {
        return downloadsCount;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public List<Item> getItems() {
        return items;
    }

    public Map<Integer, Integer> getDownloadsByContactMap() {
        return downloadsByContactMap;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    // =========== SETTERS

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SharingType getType() {
        return type;
    }

    public void setType(SharingType type) {
        this.type = type;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setEnabled(final boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setCreationDate(final Date creationDate) {
        // The argument must be non-null, because getTime is called on it; the stored value is a
        // copy.
        this.creationDate = new Date(creationDate.getTime());
    }

    public void setStartDate(final String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(final String endDate) {
        this.endDate = endDate;
    }

    public void setDownloadsCount(final int downloadsCount) {
        this.downloadsCount = downloadsCount;
    }

    public void setContacts(final List<Contact> contacts) {
        this.contacts = contacts;
    }

    public void setItems(final List<Item> items) {
        this.items = items;
    }

    public void setDownloadsByContactMap(final Map<Integer, Integer> downloadsByContactMap) {
        this.downloadsByContactMap = downloadsByContactMap;
    }

    // ========= Override methods
    @Override
    public String toString() {
        return "Sharing [id=" + id + ", creationDate=" + creationDate + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash depends only on id: for id 7 the result is 31 + 7 = 38, which matches equals
        // comparing id alone.
        result = prime * result + id;

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // fast return if the object is this
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // isAssignableFrom accepts Sharing and any subclass, so any such object with the same id
        // is equal, whatever its other fields.
        if (!Sharing.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        final Sharing other = (Sharing) obj;
        if (id != other.id) {
            return false;
        }

        return true;
    }

    // ================= Xml parsing methods ====================== //
    public void fillFromXml(final XmlPullParser parser) throws IOException {
        // Reads events until the shareByMailType end tag or END_DOCUMENT. share, id, dates,
        // enabled and nbdownload set scalar fields, while folder, file and contact elements each
        // build a new child object.
        try {
            boolean inItemsShared = false;
            // inShare limits nbdownload to the share element, so an nbdownload tag outside it is
            // not taken as the total.
            boolean inShare = false;

            String tagName;
            int eventType;
            do {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if ("share".equals(tagName)) {
                        inShare = true;
                    } else if ("id".equals(tagName)) {
                        id = Integer.parseInt(parser.nextText());
                    } else if ("creationdate".equals(tagName)) {
                        creationDate = JamUtils.xmlDatetoDateObject(parser.nextText());
                    } else if ("startdate".equals(tagName)) {
                        startDate = parser.nextText();
                    } else if ("enddate".equals(tagName)) {
                        endDate = parser.nextText();
                    } else if ("enabled".equals(tagName)) {
                        isEnabled = Boolean.parseBoolean(parser.nextText());
                    } else if ("nbdownload".equals(tagName) && inShare) {
                        downloadsCount = Integer.parseInt(parser.nextText());
                    } else if ("items".equals(tagName)) { // start items parsing
                        inItemsShared = true;

                    } else if (inItemsShared && ("folder".equals(tagName) || "file".equals(tagName))) {
                        // Each folder or file inside items becomes a new Item parsed in fast mode,
                        // so only its id, name and content type are filled; items must be
                        // non-null.
                        final Item item = new Item();
                        item.fillFromXml(parser, true);
                        items.add(item);
                    } else if ("contact".equals(tagName)) {
                        final Contact contact = new Contact();
                        contact.fillFromXml(parser, true);
                        contacts.add(contact);
                        // Seeding 0 means a contact with no contactdownload entry still reports
                        // zero downloads; contacts and downloadsByContactMap must be non-null.
                        downloadsByContactMap.put(contact.getId(), 0);
                    } else if ("contactdownloads".equals(tagName)) {
                        parseContactsDownload(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = parser.getName();
                    if ("shareByMailType".equals(tagName)) {
                        break;
                    } else if ("share".equals(tagName)) {
                        inShare = false;
                    } else if ("items".equals(tagName)) {
                        inItemsShared = false;
                    }
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (final IOException e) {
            // IOException and RuntimeException are rethrown unchanged; other checked exceptions,
            // such as XmlPullParserException, are wrapped in RuntimeException.
            throw e;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Collects idcontact and nbdownload inside each contactdownload and stores the pair when that
     * element ends, stopping at the contactdownloads end tag. Example: a contactdownload with
     * idcontact 12 and nbdownload 3 puts 12 mapped to 3, replacing the 0 seeded for that contact.
     */
    private void parseContactsDownload(final XmlPullParser parser) throws IOException {
        try {
            boolean inCD = false;
            String tagName;
            int nbDl = 0, cId = 0, eventType;
            do {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if ("contactdownload".equals(tagName)) {
                        inCD = true;
                    } else if (inCD) {
                        if ("idcontact".equals(tagName)) {
                            cId = Integer.parseInt(parser.nextText());
                        } else if ("nbdownload".equals(tagName)) {
                            nbDl = Integer.parseInt(parser.nextText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = parser.getName();
                    if ("contactdownload".equals(tagName)) {
                        // End of contact download
                        downloadsByContactMap.put(cId, nbDl);
                        inCD = false;
                    } else if ("contactdownloads".equals(tagName)) {
                        // End of contact downloads
                        break;
                    }
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (final IOException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Kind of share described by a Sharing; fillFromXml never sets it, only setType does.
     */
    public enum SharingType {
        SHARE_BY_MAIL, SHARE_BY_LINK;
    }

}
