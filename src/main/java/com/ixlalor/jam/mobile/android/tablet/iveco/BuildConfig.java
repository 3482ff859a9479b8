package com.ixlalor.jam.mobile.android.tablet.iveco;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
