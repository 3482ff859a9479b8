package com.ixlalor.jam.mobile.android.rest.common.bean;

import java.io.Serializable;

/**
 * A security option of the server: its name and value, whether it is enabled, and whether the
 * user may not change it.
 */
public class Option implements Serializable {

    private static final long serialVersionUID = -2403818870112379652L;

    private String name;
    private String value;
    private boolean enabled;
    private boolean forced;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }
}
