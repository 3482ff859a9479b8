/*
 * Models one stored file or folder with its permissions and local synchronization state. An
 * instance is built empty and filled from a server XML element by fillFromXml, or rebuilt across
 * Android components through writeToParcel and the Parcel constructor, which must handle fields in
 * the same order. Identity for equals and hashCode is the tuple itemId, parentId, parentParentId
 * and userId, while compareTo puts folders before files and then orders by name. The getters and
 * setters copy Date values, and the owning User is loaded through the DAO layer on first request.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class Item implements Serializable, Parcelable, Comparable<Item> {

    private static final long serialVersionUID = -3315639459551210000L;

    /*
     * ============ ITEM BEAN ================
     */

    private long uniqueId;
    /**
     * itemId, parentId, parentParentId and userId together are the identity compared by equals and
     * hashed by hashCode; uniqueId is not part of it, so two items that differ only in uniqueId
     * are equal.
     */
    private long itemId;
    private boolean isFolder;
    private long parentId;
    private long parentParentId;
    private int userId;
    private long size;
    private String name;
    private String path;
    private User user;
    private Date creationDate;
    private Date lastModifDate;
    private String contentType;

    /** Number of items inside this folder */
    private int childrendCount = -1;
    /**
     * Neither childrendCount nor indexInFolder is written to a parcel, so an unparcelled copy has
     * the count back at its -1 initializer and the index at 0.
     */
    private int indexInFolder;
    /**
     * canDelete is separate from the permission flags: it comes from the isDeletable tag and
     * checkDeletePermission does not read it.
     */
    private boolean canDelete = true;
    /** Current user right. */
    private boolean permRead = true;
    /**
     * Every permission flag starts true, and parseItemPermissions only overwrites flags whose tag
     * is present, so a missing tag leaves that permission granted.
     */
    private boolean permWrite = true;
    private boolean permDelete = true;
    private boolean permShare = true;
    private boolean permModify = true;

    private boolean isLocked;

    /*
     * ============ ITEM WITH CONTEXT BEAN ================
     */

    private boolean syncEnabled;
    /**
     * A null syncStatus means the item is not synchronized, which is exactly what isSyncedItem
     * tests; syncEnabled is stored independently.
     */
    private SynchronizationStatus syncStatus;
    private Date lastSyncDate;
    /**
     * writeToParcel skips lastTimeLoaded, so it is null in an unparcelled copy.
     */
    private Date lastTimeLoaded;

    /**
     * -1 marks these ids as unset; itemId is left at 0. getUser throws for any userId that is not
     * positive, including this default.
     */
    public Item() {
        userId = -1;
        parentId = -1;
        uniqueId = -1;
        parentParentId = -1;
    }

    /**
     * Called by Android deserialization system.
     */
    public Item(final Parcel in) {
        uniqueId = in.readLong();
        itemId = in.readLong();
        parentId = in.readLong();
        parentParentId = in.readLong();
        userId = in.readInt();
        isFolder = in.readInt() == 1;
        size = in.readLong();
        name = in.readString();
        path = in.readString();
        syncEnabled = in.readInt() == 1;
        final String statusName = in.readString();
        if (!TextUtils.isEmpty(statusName)) {
            // valueOf throws IllegalArgumentException when the text matches no
            // SynchronizationStatus constant name.
            syncStatus = SynchronizationStatus.valueOf(statusName);
        }
        long time = in.readLong();
        if (time > 0) {
            lastSyncDate = new Date(time);
        }
        time = in.readLong();
        if (time > 0) {
            creationDate = new Date(time);
        }
        time = in.readLong();
        if (time > 0) {
            lastModifDate = new Date(time);
        }
        contentType = in.readString();

        canDelete = in.readInt() == 1;
        permRead = in.readInt() == 1;
        permWrite = in.readInt() == 1;
        permDelete = in.readInt() == 1;
        permShare = in.readInt() == 1;
        permModify = in.readInt() == 1;

        isLocked = in.readInt() == 1;

        // Do not copy lastTimeLoaded

    }

    /**
     * Only uniqueId is set and the identity fields keep their defaults (itemId 0, the others -1),
     * so all items built this way are equal to each other.
     */
    public Item(long uniqueId) {
        this();
        this.uniqueId = uniqueId;
    }

    /**
     * Sets exactly the four identity fields, so the result equals any Item with the same four
     * values whatever its name or state.
     */
    public Item(final long itemId, final long parentId, final long parentParentId, final int userId) {
        this();
        this.itemId = itemId;
        this.parentId = parentId;
        this.userId = userId;
        this.parentParentId = parentParentId;
    }

    // ================ Getters ======================== //

    /**
     * @return the uniqueId
     */
    public long getUniqueId() {
        return uniqueId;
    }

    public long getItemId() {
        return itemId;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public String getName() {
        return name;
    }

    public long getParentId() {
        return parentId;
    }

    public int getUserId() {
        return userId;
    }

    public String getPath() {
        return path;
    }

    public Date getCreationDate() {
        return creationDate != null ? new Date(creationDate.getTime()) : null;
    }

    public Date getLastModifDate() {
        return lastModifDate != null ? new Date(lastModifDate.getTime()) : null;
    }

    public long getSize() {
        return size;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the same field as getContentType; fillFromXml writes both the contenttype and type
     * tags into it.
     */
    public String getFolderType() {
        return contentType;
    }

    public int getIndexInFolder() {
        return indexInFolder;
    }

    public boolean canDelete() {
        return canDelete;
    }

    /**
     * The AccountInformation argument is not read here; the result is the stored flag, set from
     * XML, a setter or a parcel.
     */
    public boolean checkReadPermission(final AccountInformation ai) {
        return permRead;
    }

    public boolean checkWritePermission(final AccountInformation ai) {
        return permWrite;
    }

    public boolean checkModifiyPermission(final AccountInformation ai) {
        return permModify;
    }

    /** If can not modify file, can not delete it. */
    public boolean checkDeletePermission(final AccountInformation ai) {
        // Example: permModify false with permDelete true gives false here, while
        // hasDeletePermission returns true for the same item.
        return permModify && permDelete;
    }

    public boolean checkSharePermission(final AccountInformation ai) {
        return permShare;
    }

    public long getParentParentId() {
        return parentParentId;
    }

    public void setParentParentId(final long parentParentId) {
        this.parentParentId = parentParentId;
    }

    public int getChildrendCount() {
        return childrendCount;
    }

    // ================ CONTEXT METHODS ================ //

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public SynchronizationStatus getSyncStatus() {
        return syncStatus;
    }

    public Date getLastSyncDate() {
        return lastSyncDate != null ? new Date(lastSyncDate.getTime()) : null;
    }

    public Date getLastTimeLoaded() {
        return lastTimeLoaded != null ? new Date(lastTimeLoaded.getTime()) : null;
    }

    public boolean hasReadPermission() {
        return this.permRead;
    }

    public boolean hasWritePermission() {
        return this.permWrite;
    }

    public boolean hasModifyPermission() {
        return this.permModify;
    }

    public boolean hasDeletePermission() {
        return this.permDelete;
    }

    public boolean hasSharePermission() {
        return this.permShare;
    }

    // ================= Setters ===================
    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setUserId(final int userId) {
        this.userId = userId;
    }

    public void setChildrendCount(final int childrendCount) {
        this.childrendCount = childrendCount;
    }

    public void setIndexInFolder(final int indexInFolder) {
        this.indexInFolder = indexInFolder;
    }

    public void setSyncStatus(final SynchronizationStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setSyncEnabled(final boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public void setLastSyncDate(final Date lastSyncDate) {
        // Stores a copy so later changes to the caller's Date do not reach this item; null clears
        // the value.
        if (lastSyncDate != null) {
            this.lastSyncDate = new Date(lastSyncDate.getTime());
        } else {
            this.lastSyncDate = null;
        }
    }

    public void setLastTimeLoaded(final Date lastTimeLoaded) {
        if (lastTimeLoaded != null) {
            this.lastTimeLoaded = new Date(lastTimeLoaded.getTime());
        } else {
            this.lastTimeLoaded = null;
        }
    }

    public void setItemId(final long itemId) {
        this.itemId = itemId;
    }

    public void setFolder(final boolean isFolder) {
        this.isFolder = isFolder;
    }

    public void setParentId(final long parentId) {
        this.parentId = parentId;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setCreationDate(final Date creationDate) {
        if (creationDate != null) {
            this.creationDate = new Date(creationDate.getTime());
        } else {
            this.creationDate = null;
        }
    }

    public void setLastModifDate(final Date lastModifDate) {
        if (lastModifDate != null) {
            this.lastModifDate = new Date(lastModifDate.getTime());
        } else {
            this.lastModifDate = null;
        }
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public void setCanDelete(final boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setReadPermission(final boolean permRead) {
        this.permRead = permRead;
    }

    public void setWritePermission(final boolean permWrite) {
        this.permWrite = permWrite;
    }

    public void setModifyPermission(final boolean permModify) {
        this.permModify = permModify;
    }

    public void setDeletePermission(final boolean permDelete) {
        this.permDelete = permDelete;
    }

    public void setSharePermission(final boolean permShare) {
        this.permShare = permShare;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    // ================ Other methods ======================== //

    public boolean isSavedItem() {
        // True for the saved-items folder itself (itemId match) and its direct children (parentId
        // match); deeper descendants do not match because parentParentId is not compared.
        return parentId == Configuration.SAVED_ITEMS_FOLDER_ID
                || itemId == Configuration.SAVED_ITEMS_FOLDER_ID;
    }

    public boolean isSyncedItem() {
        return syncStatus != null;
    }

    /** Lazy method. */
    public User getUser() {
        // The first call with a positive userId fetches the user through the DAO, looked up with a
        // User built from that id, and caches it; later calls return the cached object even if
        // userId has changed since. A userId of 0 or less throws IllegalArgumentException. If the
        // DAO returns null, nothing is cached and the next call queries again.
        if (user == null) {
            if (userId > 0) {
                user = DAOFactory.getUserDAO().get(new User(userId));
            } else {
                throw new IllegalArgumentException("The item " + this + " has a non valid user");
            }
        }
        return user;
    }

    // ================ Override methods ======================== //

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Item [name=");
        builder.append(name);
        builder.append(", itemId=");
        builder.append(itemId);
        builder.append(", isFolder=");
        builder.append(isFolder);
        builder.append(", parentId=");
        builder.append(parentId);
        builder.append(", parentParentId=");
        builder.append(parentParentId);
        builder.append(", userId=");
        builder.append(userId);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XOR of its high and low halves, then the four
        // identity fields are mixed with multiplier 31. Example: itemId 1, parentId 2,
        // parentParentId 3, userId 4 gives 32, 994, 30817 and finally 955331.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (itemId ^ (itemId >>> 32));
        result = prime * result + (int) (parentId ^ (parentId >>> 32));
        result = prime * result + (int) (parentParentId ^ (parentParentId >>> 32));
        result = prime * result + userId;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // getClass comparison means an instance of a subclass never equals a plain Item; name,
        // uniqueId, permissions and sync state take no part.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Item other = (Item) obj;
        if (itemId != other.itemId) {
            return false;
        }
        if (parentId != other.parentId) {
            return false;
        }
        if (parentParentId != other.parentParentId) {
            return false;
        }
        if (userId != other.userId) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(final Item another) {
        // Folders sort before files, and within the same kind names are compared ignoring case;
        // both names must be non-null or compareToIgnoreCase throws NullPointerException. Example:
        // folder b against file a gives -1, and file B against file a gives a positive value.
        if (isFolder && !another.isFolder) {
            return -1;
        }
        if (!isFolder && another.isFolder) {
            return 1;
        }

        return name.compareToIgnoreCase(another.name);
    }

    // ================= Xml parsing methods ============================== //

    public void fillFromXml(final XmlPullParser parser, final boolean fastParsing) throws IOException {
        // The parser must stand on this item's start tag. A folder or mediatheque tag sets
        // isFolder and any other tag leaves it unchanged; that value later decides which end tag
        // stops the loop. With fastParsing only id, name and contenttype are read.
        if ("folder".equalsIgnoreCase(parser.getName()) || "mediatheque".equalsIgnoreCase(parser.getName())) {
            isFolder = true;
        }

        try {
            // While between versions and its end tag, folder or file end tags nested in the
            // version list do not end parsing of this item.
            boolean inVersions = false;
            String tagName;
            int eventType;
            do {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();

                    if ("id".equals(tagName)) {
                        itemId = Long.parseLong(parser.nextText());
                    } else if ("name".equals(tagName)) {
                        name = parser.nextText();
                    } else if ("contenttype".equals(tagName)) {
                        contentType = parser.nextText();

                    }
                    // More complex tag if detail method
                    else if (!fastParsing) {
                        if ("parentid".equals(tagName)) {
                            parentId = Long.parseLong(parser.nextText());
                        } else if ("type".equals(tagName)) {
                            // type writes the same field as contenttype, so whichever of the two
                            // tags comes later wins.
                            contentType = parser.nextText();
                        } else if ("size".equals(tagName)) {
                            size = Long.parseLong(parser.nextText());
                        } else if ("path".equals(tagName)) {
                            path = parser.nextText();
                        } else if ("isDeletable".equals(tagName)) {
                            canDelete = Boolean.parseBoolean(parser.nextText());
                        } else if ("creationdate".equals(tagName)) {
                            creationDate = JamUtils.xmlDatetoDateObject(parser.nextText());
                        } else if ("lastmodificationdate".equals(tagName)) {
                            lastModifDate = JamUtils.xmlDatetoDateObject(parser.nextText());
                        } else if ("versions".equals(tagName)) {
                            inVersions = true;
                        } else if ("itempermission".equals(tagName)) {
                            // Consumes events through the itempermission end tag, so this loop
                            // never sees that tag.
                            parseItemPermissions(parser);
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = parser.getName();
                    // In version tag for folder or file, ignore end tag
                    if ("versions".equals(tagName)) {
                        inVersions = false;
                    }

                    // If the end tag corresponding the object we were dealing
                    // with, stop
                    else if (!inVersions
                            && (isFolder && ("folder".equals(tagName) || "mediatheque".equals(tagName)) || !isFolder
                                    && "file".equals(tagName))) {
                        // Stops at the end tag that matches this item's kind outside a versions
                        // block: folder or mediatheque for a folder, file for a file; any other
                        // end tag keeps the loop running, at worst until END_DOCUMENT.
                        break;
                    }
                }

            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (final RuntimeException e) {
            // RuntimeExceptions such as NumberFormatException from parseLong pass through
            // unchanged, but every checked exception, including IOException from the parser, is
            // wrapped in RuntimeException, so the declared IOException never escapes.
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads child tags until the itempermission end tag. Boolean.parseBoolean yields true only for
     * the text true in any case, so any other text, including empty, revokes that permission.
     */
    private void parseItemPermissions(final XmlPullParser parser) {
        try {
            String tagName;
            int eventType;
            do {
                eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if ("write".equals(tagName)) {
                        permWrite = Boolean.parseBoolean(parser.nextText());
                    } else if ("read".equals(tagName)) {
                        permRead = Boolean.parseBoolean(parser.nextText());
                    } else if ("delete".equals(tagName)) {
                        permDelete = Boolean.parseBoolean(parser.nextText());
                    } else if ("modify".equals(tagName)) {
                        permModify = Boolean.parseBoolean(parser.nextText());
                    } else if ("share".equals(tagName)) {
                        permShare = Boolean.parseBoolean(parser.nextText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = parser.getName();
                    if ("itempermission".equals(tagName)) {
                        break;
                    }
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order must match the reads in the Parcel constructor, so a new field goes at
        // the same position in both. A null syncStatus is sent as an empty string and a null date
        // as 0, which the reader turns back into null.
        out.writeLong(uniqueId);
        out.writeLong(itemId);
        out.writeLong(parentId);
        out.writeLong(parentParentId);
        out.writeInt(userId);
        out.writeInt(isFolder ? 1 : 0);
        out.writeLong(size);
        out.writeString(name);
        out.writeString(path);
        out.writeInt(syncEnabled ? 1 : 0);
        out.writeString(syncStatus != null ? syncStatus.toString() : "");
        out.writeLong(lastSyncDate != null ? lastSyncDate.getTime() : 0);
        out.writeLong(creationDate != null ? creationDate.getTime() : 0);
        out.writeLong(lastModifDate != null ? lastModifDate.getTime() : 0);
        out.writeString(contentType);

        out.writeInt(canDelete ? 1 : 0);
        out.writeInt(permRead ? 1 : 0);
        out.writeInt(permWrite ? 1 : 0);
        out.writeInt(permDelete ? 1 : 0);
        out.writeInt(permShare ? 1 : 0);
        out.writeInt(permModify ? 1 : 0);
        out.writeInt(isLocked ? 1 : 0);

        // Do not copy lastTimeLoaded

    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(final Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(final int size) {
            return new Item[size];
        }
    };

    /**
     * Constant names are how syncStatus is encoded in a parcel, through toString on write and
     * valueOf on read.
     */
    public enum SynchronizationStatus {
        SYNCHRONIZED, TO_SYNCHRONIZE, SYNCHRONIZING, TEMPORARY_DISABLED;
    }
}
