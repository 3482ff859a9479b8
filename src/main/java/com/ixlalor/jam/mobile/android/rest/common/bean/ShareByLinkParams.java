/*
 * Serializable holder of link-sharing arguments: the items, an optional password and end date;
 * items starts as an empty array rather than null.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import java.io.Serializable;
import java.util.Date;

public class ShareByLinkParams implements Serializable {

    private static final long serialVersionUID = 882357775197062906L;

    /** SHARE BY LINK PARAMS */
    public Item[] items = {};
    public String password;
    public Date endDate;

}
