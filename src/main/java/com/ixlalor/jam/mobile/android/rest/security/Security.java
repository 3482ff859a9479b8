/*
 * Holds the string keys shared by the security package: option names matched against each server
 * Option's name, policy identifiers, and the allowed PIN type values.
 */
package com.ixlalor.jam.mobile.android.rest.security;

public final class Security {

    /**
     * Option names looked up in the config map that SecurityPolicyManager builds from the server
     * response; they also form the option part of stored preference keys.
     */
    public static final String OPTION_ERASE_DATA = "auto-delete";
    public static final String OPTION_MAX_PIN_FAILURE = "nbr-attempt";
    public static final String OPTION_MIN_PIN_LENGTH = "pin-length";
    public static final String OPTION_PIN_VALIDITY_DURATION = "PINValidityDuration";
    public static final String OPTION_PIN_TYPE = "PINType";

    public static final String OPTION_FORCE_PIN = "pin-forced";
    public static final String OPTION_FORCE_STORAGE_ENCRYPTION = "cipher";
    public static final String OPTION_NO_CACHE = "read";
    public static final String OPTION_NO_THIRD_APP = "blocked";
    public static final String OPTION_DISALLOW_MOBILE_NETWORK = "disallow3GConnection";
    public static final String OPTION_APP_SESSION_TIMEOUT = "timeoutDisconnect";
    public static final String OPTION_CACHE_RETENTION = "forceCacheRetentionTime";
    public static final String OPTION_FORCE_WIPE_ON_DISCONNECT = "forceDataWypeAfterDisconnect";
    public static final String OPTION_OFFLINE_RETENTION = "forceOfflineRetentionTime";
    public static final String OPTION_OFFLINE_DATA_RETENTION = "offlineDataRetention";
    public static final String OPTION_SESSION_DURATION = "sessionDuration";
    public static final String OPTION_RETENTION_TIME = "rententionTime";

    /**
     * Policy identifiers, used both as keys of the manager's policy map and inside each policy's
     * preference key prefix.
     */
    public static final String POLICY_PIN_PROTECTION = "POLICY_PIN_PROTECTION";
    public static final String POLICY_NO_CACHE = "POLICY_NO_CACHE";
    public static final String POLICY_STORAGE_ENCRYPTION = "POLICY_STORAGE_ENCRYPTION";
    public static final String POLICY_NO_THIRD_APP = "POLICY_NO_THIRD_APP";
    public static final String POLICY_DISALLOW_MOBILE_NETWORK = "POLICY_DISALLOW_MOBILE_NETWORK";
    public static final String POLICY_FORCE_WIPE_ON_DISCONNECT = "POLICY_FORCE_WIPE_ON_DISCONNECT";
    public static final String POLICY_APP_SESSION_TIMEOUT = "POLICY_APP_SESSION_TIMEOUT";
    public static final String POLICY_DATA_RETENTION = "POLICY_DATA_RETENTION";

    /**
     * These equal the LockerType enum names, so PinProtectionPolicy can store type.toString() and
     * compare it with them.
     */
    public static final String PIN_TYPE_OPEN = "open";
    public static final String PIN_TYPE_ACCOUNT = "account";
    public static final String PIN_TYPE_COMPLEX = "complex";

    /**
     * Private, so the class only serves as a holder of constants.
     */
    private Security() {

    }

}
