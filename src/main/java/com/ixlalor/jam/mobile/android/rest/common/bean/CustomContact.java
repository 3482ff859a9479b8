package com.ixlalor.jam.mobile.android.rest.common.bean;

import java.io.Serializable;

/**
 * A recipient of the first version of the share-by-mail request, which the v2 factory refuses.
 */
public class CustomContact implements Serializable {

    private static final long serialVersionUID = -6480617386003617005L;
}
