/*
 * Makes a Sharing load its contacts, items and per-contact download map through the sharing DAO
 * the first time a getter finds them null. Each overriding getter reads the base value, asks
 * DAOFactory's sharing DAO to fill this object, then calls itself again to read the filled value.
 */
package com.ixlalor.jam.mobile.android.rest.dao.impl;

import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;

import java.util.List;
import java.util.Map;

/**
 * Implementation of the bean Sharing with lazy loading behavior for some attributes.
 * It is necessary to override each of the getter of the attribute you need lazy loading.
 */
public class LazySharingImpl extends Sharing {

    private static final long serialVersionUID = 1010013296418411184L;

    @Override
    public List<Contact> getContacts() {
        List<Contact> result = null;

        result = super.getContacts();

        // A null list means not yet loaded; an empty list counts as loaded and is returned without
        // a DAO call.
        if (result == null) {
            DAOFactory.getSharingDAO().fillContactsInSharing(this);
            result = getContacts();
        }

        return result;
    }

    @Override
    public List<Item> getItems() {
        List<Item> result = null;

        result = super.getItems();

        if (result == null) {
            DAOFactory.getSharingDAO().fillItemsInSharing(this);
            result = getItems();
        }

        return result;
    }

    @Override
    public Map<Integer, Integer> getDownloadsByContactMap() {
        Map<Integer, Integer> result = null;

        result = super.getDownloadsByContactMap();

        if (result == null) {
            // Uses the same fill call as getContacts, not a separate one for downloads.
            DAOFactory.getSharingDAO().fillContactsInSharing(this);
            result = getDownloadsByContactMap();
        }

        return result;
    }
}
