package com.ixlalor.jam.mobile.android.rest.dao;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;

import java.util.List;

/**
 * {@link JamDAO} for the {@link Contact} object.
 * 
 */
public interface ContactDAO extends JamDAO<Contact> {

    /**
     * Get the existing contacts for the specified user and the specified type.<br>
     * All {@link Contact}s are attached to a {@link User}. Each {@link User} having several {@link Contact}s.
     * 
     * @param user
     *            a {@link User} having existing contacts.
     * @param type
     *            the type of the {@link Contact}
     * @return the existing {@link Contact}s
     */
    abstract List<Contact> getContactsForUser(User user, Configuration.AddressbookEntryType type);

    /**
     * Insert all the {@link Contact}s in one transaction.<br>
     * Theirs identifiers will be set in each bean.
     * 
     * @param contacts
     *            the contacts to insert
     * @return the inserted contacts
     */
    List<Contact> insertAll(List<Contact> contacts);

    /**
     * Delete the {@link Contact}s for the specified user.<br>
     * 
     * @param user
     *            the user for who will be deleted contacts.
     * @param type
     *            the type of the {@link Contact}
     * @return true if at least on element has been deleted.
     * @see #insertAll(List)
     * @see #update(Object)
     */
    boolean deleteContactsForUser(User user, Configuration.AddressbookEntryType type);

}
