/*
 * Checked exception that carries an integer reason code and an optional string jamCode instead of
 * a message. Callers tell failures apart by comparing getCode with the constants declared here.
 */
package com.ixlalor.jam.mobile.android.rest.common;

public class OperationException extends Exception {

    private static final long serialVersionUID = -8369537154046265744L;

    // generic used to manage REST server error
    public static final int GENERIC_ERROR = 0;

    // authentication used to manage REST server error
    public static final int AUTH_WRONG_LOGIN_PASSWORD = 10;
    public static final int AUTH_BAD_WORKSPACE = 11;
    public static final int AUTH_ACCOUNT_SUSPENDED = 12;
    public static final int AUTH_SESSION_ALREADY_EXISTS = 13;
    /**
     * Distinct from USER_NOT_LOGGED (3), so a check for one value does not match the other.
     */
    public static final int AUTH_USER_NOT_LOGGED = 14;

    // CLOUD ITEM managed reasons
    public static final int ITEM_FILE_NAME_ALREADY_EXIST_REASON = 30;
    public static final int ITEM_FILE_DOESNT_EXIST = 31;
    public static final int ITEM_THUMBNAIL_DOESNT_EXIST = 32;

    // used to manage connection problems
    public static final int NO_INTERNET_ACCESS = 1;
    public static final int TIME_OUT = 2;
    public static final int USER_NOT_LOGGED = 3;

    // used to manage remote storage exceptions
    public static final int NOT_ENOUGH_SPACE = 20;
    public static final int PERMISSION_DENIED = 21;

    private int code;
    private String jamCode;

    public OperationException(int code) {
        // Leaves jamCode null.
        this(code, null);
    }

    public OperationException(int code, String jamCode) {
        // No message is passed, so getMessage returns null and the code carries the detail.
        super();
        this.code = code;
        this.jamCode = jamCode;
    }

    public int getCode() {
        return code;
    }

    /**
     * Code and jamCode stay mutable after construction, so a handler can change them before
     * rethrowing.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getJamCode() {
        return jamCode;
    }

    public void setJamCode(String jamCode) {
        this.jamCode = jamCode;
    }
}
