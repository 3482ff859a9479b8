package com.ixlalor.jam.mobile.android.rest.common.bean;

import java.io.Serializable;

/**
 * The storage quota of the account, in bytes. A negative total or available means unlimited.
 */
public class StorageInformation implements Serializable {

    private static final long serialVersionUID = 1648117364128796313L;

    private long total;
    private long used;
    private long available;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public long getAvailable() {
        return available;
    }

    public void setAvailable(long available) {
        this.available = available;
    }
}
