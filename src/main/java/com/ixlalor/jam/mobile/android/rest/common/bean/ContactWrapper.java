/*
 * Serializable description of one share recipient, identified by an id plus a kind. The Contact
 * constructor maps an address-book entry to ONLINE_GROUP or ONLINE_CONTACT and copies its display
 * name and e-mail. The two-argument constructor leaves both null for the setters to fill.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;

import java.io.Serializable;

/**
 * A recipient of a share: a contact or a group of the address book, by its id, or a typed e-mail
 * address.
 */
public class ContactWrapper implements Serializable {

    private static final long serialVersionUID = 3322290316155934772L;

    public enum Type {
        ONLINE_CONTACT, ONLINE_GROUP, EMAIL
    }

    /**
     * Declared as Object: the Contact constructor stores a boxed Integer, while the other
     * constructor accepts any value, so readers must check the type before casting.
     */
    private final Object id;
    private final Type type;
    private String displayName;
    private String email;

    public ContactWrapper(Object id, Type type) {
        this.id = id;
        this.type = type;
    }

    public ContactWrapper(Contact contact) {
        // Any entry type other than GROUP, null included, becomes ONLINE_CONTACT; for example a
        // GROUP entry with id 12 yields Integer 12 and ONLINE_GROUP.
        this(Integer.valueOf(contact.getId()),
                contact.getAddressbookEntryType() == Configuration.AddressbookEntryType.GROUP ? Type.ONLINE_GROUP
                        : Type.ONLINE_CONTACT);
        displayName = contact.getDisplayName();
        email = contact.getEmail();
    }

    public Object getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
