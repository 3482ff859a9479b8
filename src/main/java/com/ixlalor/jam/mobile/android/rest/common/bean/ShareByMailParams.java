/*
 * Serializable holder of mail-sharing arguments: the items, recipient contacts, mail title and
 * body, plus an options map keyed by ShareByMailOption.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import java.io.Serializable;
import java.util.Map;

public class ShareByMailParams implements Serializable {

    private static final long serialVersionUID = -3893856744080968950L;

    public Item[] items;
    public ContactWrapper[] contacts;
    public String mailTitle;
    public String mailBody;
    /**
     * Values are untyped Object, so each value's kind must fit the group its key belongs to in
     * ShareByMailOption; nothing here checks it.
     */
    public Map<ShareByMailOption, Object> options;

    /**
     * Enum to map parameters given in {@link ShareByMailParams}
     */
    public enum ShareByMailOption {
        // String parameter
        PASSWORD_OPTION {
            // Each constant overrides toString to give a lowercase key string, so toString differs
            // from name(): for example PASSWORD_OPTION.toString() returns password.
            @Override
            public String toString() {
                return "password";
            }
        },

        // Integer parameters
        MAX_DOWNLOADS_OPTION {
            @Override
            public String toString() {
                return "maxdownload";
            }
        },

        // Date parameter
        END_DATE_OPTION {
            @Override
            public String toString() {
                return "enddate";
            }
        },

        // Boolean parameters
        AUTO_DELETE_OPTION {
            @Override
            public String toString() {
                return "automaticdelete";
            }
        },
        DOWNLOAD_ACK_OPTION {
            @Override
            public String toString() {
                return "downloadacknoledgment";
            }
        },

        // Share name
        SHARING_NAME {
            @Override
            public String toString() {
                return "sharename";
            }
        }
    }

}
