package com.ixlalor.jam.mobile.android.rest.dao;

/**
 * Operations on database element
 * 
 * @param <T>
 *            the type of the POJO to persist or delete
 */
public interface JamDAO<T> {

    /**
     * Get the bean from the DB.
     * 
     * @param bean
     *            the example bean to look up.
     * @return the stored bean
     */
    abstract T get(T bean);

    /**
     * Save the bean to the DB.
     * 
     * @param bean
     *            the bean to persist.
     * @return the persisted bean
     */
    abstract T insert(T bean);

    /**
     * Update the bean in the DB.
     * 
     * @param bean
     *            the bean to persist.
     * @return the updated bean
     */
    T update(T bean);

    /**
     * Delete the bean in the DB.
     * 
     * @param bean
     *            the bean to delete.
     * @return true if at least on element has been deleted.
     */
    abstract boolean delete(T bean);

}
