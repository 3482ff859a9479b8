/*
 * Wraps android.util.Log. Each level method first calls Log.isLoggable with the fixed "JamLogger"
 * tag and logs only if that level is enabled, using a tag taken from the caller. One log setting
 * for "JamLogger" therefore turns output on or off for every caller, while each message still
 * carries its own caller's tag.
 */
package com.ixlalor.jam.mobile.android.rest.common.utils;

import android.util.Log;

public class JamLogger {

    /**
     * This tag is used only for the isLoggable check and never as the tag on a logged message.
     */
    private static final String TAG = "JamLogger";

    public static void v(Object caller, String msg) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(getTag(caller), msg);
        }
    }

    public static void v(Object caller, String msg, Throwable tr) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(getTag(caller), msg, tr);
        }
    }

    public static void d(Object caller, String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(getTag(caller), msg);
        }
    }

    public static void d(Object caller, String msg, Throwable tr) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(getTag(caller), msg, tr);
        }
    }

    public static void i(Object caller, String msg) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(getTag(caller), msg);
        }
    }

    public static void i(Object caller, String msg, Throwable tr) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(getTag(caller), msg, tr);
        }
    }

    public static void w(Object caller, String msg) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(getTag(caller), msg);
        }
    }

    public static void w(Object caller, String msg, Throwable tr) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(getTag(caller), msg, tr);
        }
    }

    public static void w(Object caller, Throwable tr) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(getTag(caller), tr);
        }
    }

    public static void e(Object caller, String msg) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(getTag(caller), msg);
        }
    }

    public static void e(Object caller, String msg, Throwable tr) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(getTag(caller), msg, tr);
        }
    }

    /**
     * A String caller is used as the tag as it is, so static code can pass a name; any other
     * object gives its class's simple name, so an instance of Foo logs as "Foo". A null caller
     * throws NullPointerException, because null is not a String and getClass is then called on it.
     */
    private static String getTag(final Object caller) {
        if (caller instanceof String) {
            return (String) caller;
        }

        return caller.getClass().getSimpleName();
    }

}
