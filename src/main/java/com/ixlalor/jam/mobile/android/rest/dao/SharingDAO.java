package com.ixlalor.jam.mobile.android.rest.dao;

import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;

import java.util.List;

/**
 * {@link JamDAO} for the {@link Sharing} object.
 * 
 */
public interface SharingDAO extends JamDAO<Sharing> {

    /**
     * Get the existing sharings
     * 
     * @param start
     *            index of the first sharing
     * @param count
     *            number of elements to return
     * @return the existing {@link Sharing}s
     */
    abstract List<Sharing> getSharing(int start, int count);

    /**
     * Fill the contacts of a sharing
     * 
     * @param sharing
     */
    void fillContactsInSharing(Sharing sharing);

    /**
     * Fill the resources of a sharing
     * 
     * @param sharing
     */
    void fillItemsInSharing(Sharing sharing);

    /**
     * Insert all the {@link Sharing}s in one transaction.<br>
     * Theirs identifiers will be set in each bean.
     * 
     * @param sharings
     *            the sharings to insert
     * @return the inserted sharings
     */
    List<Sharing> insert(List<Sharing> sharings);

    /**
     * Delete all the elements
     * 
     * @return true if the elements have been deleted
     */
    boolean deleteAll();
}
