package com.ixlalor.jam.mobile.android.rest.common.bean;

/**
 * All object implementing this interface can have a label display in adapter list view. Replace if/else test on object
 * class by call of getLabel method.
 */
public interface ItemWithLabel<T> extends Comparable<T> {

    /**
     * Text a list row shows for this object.
     */
    public String getLabel();

}
