/*
 * Serializable holder of the arguments for sharing one folder: the folder, the recipient contacts,
 * two notification flags and five permission flags.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import java.io.Serializable;

public class ShareByFolderParams implements Serializable {

    private static final long serialVersionUID = -4381336067004377209L;

    /** SHARE BY FOLDER PARAMS */
    public Item folder;

    public ContactWrapper[] contacts;

    public boolean notifyme;

    public boolean notifyaccess;

    public boolean read;

    public boolean write;

    public boolean delete;

    public boolean share;

    public boolean modify;

}
