/*
 * Holds process-wide settings in static fields: preference key names, REST endpoint paths,
 * directory paths and feature flags read from string resources. checkConfiguration is the entry
 * point. It re-reads the root name on every call and, while SERVER_URL is still null, runs
 * loadConfiguration once with the application context. That run fills the paths and flags, then
 * initializes SecureUtils, RestProcessor, DAOFactory, ItemCacheService and OperationServiceV2 in
 * that order. Until it has run, the path getters and getServerUrl return null and the flags keep
 * their field defaults.
 */
package com.ixlalor.jam.mobile.android.rest.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ixlalor.jam.mobile.android.rest.R;
import com.ixlalor.jam.mobile.android.rest.common.utils.SecureUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

/**
 * Global configuration file
 * 
 */
public class Configuration {

    /**
     * Key under which setHostUrl writes, and getHostUrl reads, the host URL in the APP_PREFERENCES
     * file.
     */
    public static final String PREF_HOST_URL = "pref_host_url";

    /**
     * Stored entries are looked up by the string value, not the constant name, so changing a value
     * such as "pref_login" leaves data written under the old key unread.
     */
    public static final String PREF_LOGIN = "pref_login";
    public static final String PREF_PASSWORD = "pref_password";
    public static final String PREF_WORKSPACE = "pref_workspace";
    public static final String PREF_SAVE_INFOS = "pref_save_infos";
    public static final String PREF_USE_SSL = "pref_use_ssl";
    public static final String PREF_USE_STRONG_SSL = "pref_use_strong_ssl";
    /**
     * These are the defaults until loadConfiguration overwrites them from resources;
     * AUTO_RECONNECT is never assigned elsewhere in this class, so isAutoReconnectEnabled always
     * returns true.
     */
    private static boolean IS_PROFILE_READ_ONLY = false;
    private static boolean AUTO_RECONNECT = true;
    private static boolean FORCE_SSL = true;
    private static boolean IS_PACK_FNAC = false;

    /**
     * Root name.
     */
    private static String DEFAULT_ROOT_NAME;

    /**
     * Some of these values differ from their constant names, for example PREF_ACCOUNT_ID is stored
     * as "pref_item_account_id".
     */
    public static final String PREF_ACCOUNT_ID = "pref_item_account_id";
    public static final String PREF_ITEM_ROOT = "pref_item_root_id";
    public static final String PREF_ITEM_ROOT_NUMBER = "pref_item_root_number";
    public static final String PREF_ACCOUNT_TYPE = "pref_account_type";

    /**
     * These keys use the constant name itself as the stored string.
     */
    public static final String PREF_AUTO_SYNC_ENABLED = "PREF_AUTO_SYNC_ENABLED";
    public static final String PREF_AUTO_SYNC_FREQ = "PREF_AUTO_SYNC_FREQ";
    public static final String PREF_AUTO_SYNC_ONLY_WIFI = "PREF_AUTO_SYNC_ONLY_WIFI";
    public static final String PREF_SYNC_RUNNING = "PREF_SYNC_RUNNING";
    public static final String PREF_AUTO_SYNC_MANUAL = "PREF_AUTO_SYNC_MANUAL";
    public static final String PREF_AUTO_SYNC_NEXT_SYNC_DATE = "PREF_AUTO_SYNC_NEXT_SYNC_DATE";
    public static final String PREF_LAST_SYNC_DATE = "PREF_LAST_SYNC_DATE";

    public static final String PREF_PASSCODE_ENABLED = "PREF_PASSCODE_ENABLED";
    public static final String PREF_PASSCODE_EXPIRATION = "PREF_PASSCODE_EXPIRATION";
    public static final String PREF_PASSCODE_VALUE = "PREF_PASSCODE_VALUE";
    public static final String PREF_LAST_TIME_ACTIVE = "PREF_LAST_TIME_ACTIVE";
    /**
     * Unlike its neighbours, this key is lower-case and differs from the constant name.
     */
    public static final String PREF_LAST_REQUEST_TIME = "pref_last_req_time";
    public static final String PREF_PASSCODE_NB_FAILS = "PREF_PASSCODE_NB_FAILS";
    public static final String PREF_PASSCODE_ERASE_DATA = "PREF_PASSCODE_ERASE_DATA";

    /**
     * Stays false unless loadConfiguration parses the IS_MY_FOLDER_SPECIAL resource as "true",
     * ignoring case.
     */
    private static boolean IS_MY_FOLDER_SPECIAL = false;

    /**
     * Name of the private SharedPreferences file opened by setHostUrl and getHostUrl.
     */
    public static final String APP_PREFERENCES = "IXLALOR_JAM_PREF";

    /**
     * Saved items directory name
     */
    private static String SAVED_ITEMS_DIR_NAME;
    /**
     * Outbox directory name
     */
    private static String OUTBOX_DIR_NAME;
    /**
     * Application data directory
     */
    private static String APP_DATA_DIR;

    /**
     * Internal path
     */
    private static String INTERNAL_DATA_DIR;

    /**
     * Cache directory
     */
    private static String CACHE_DIR;

    /**
     * Relative name, the app_name string plus a trailing slash, set by loadConfiguration; null
     * before it runs.
     */
    private static String DOWNLOADS_DIRECTORY;

    /**
     * Server URL
     */
    private static String SERVER_URL;

    /**
     * Thumbnails
     */
    public static final String THUMBNAILS_CACHE_DIR = "thumbnails/";
    /**
     * Relative names ending in a slash, like THUMBNAILS_CACHE_DIR, so they can be appended to a
     * path that ends in a slash without adding a separator.
     */
    public static final String THUMBNAILS_SMALL_CACHE_DIR = "small/";
    public static final String THUMBNAILS_MEDIUM_CACHE_DIR = "medium/";

    /**
     * Saved items folder id
     */
    public static final long SAVED_ITEMS_FOLDER_ID = -99;

    /**
     * Number of sharings by response
     */
    public final static int NB_SHARINGS_BY_RESPONSE = 10;

    /**
     * Server session expired time in millis
     */
    public final static int SERVER_SESSION_IN_MILLIS = 1800000; // 30 min

    /**
     * Toast timeout (ms)
     */
    public static final int TOAST_TIMEOUT = 0;

    /**
     * time before asking passcode
     */
    public static final long MAX_INACTIVE_TIME_BEFORE_PASSCODE = 800;

    /**
     * REST context URL
     */
    public static final String CONTEXT_URL = "/easyshare/api/rest";
    /**
     * URL for authentication
     */
    public static final String URL_REST_AUTHENTICATION = "/authentication";
    /**
     * URL to disconnect
     */
    public static final String URL_REST_DISCONNECT = "/disconnect";
    /**
     * URL for folder content
     */
    public static final String URL_REST_FOLDERCONTENT = "/folders/foldercontent";
    /**
     * Endpoint paths, each starting with a slash and carrying neither a host nor the CONTEXT_URL
     * prefix.
     */
    public static final String URL_REST_DOWNLOAD = "/files/downloadfile";
    public static final String URL_REST_UPLOAD = "/files/uploadfile";
    public static final String URL_REST_LOCK_FILES = "/files/lockfile";
    public static final String URL_REST_UNLOCK_FILES = "/files/unlockfile";
    public static final String URL_REST_CREATE_FOLDER = "/folders/createfolder";
    public static final String URL_REST_CREATE_MULTIMEDIA_FOLDER = "/multimedia/createmultimediafolder";
    public static final String URL_REST_DELETE_FOLDER = "/folders/deletefolder";
    public static final String URL_REST_RENAME_FOLDER = "/folders/renamefolder";
    public static final String URL_REST_DELETE_FILE = "/files/deletefile";
    public static final String URL_REST_SEARCH_FILE = "/files/searchfile";
    public static final String URL_REST_RENAME_FILE = "/files/renamefile";
    public static final String URL_REST_GET_FOLDER_INFORMATION = "/folders/getfolderinformation";
    public static final String URL_REST_GET_MULTIMEDIA_CONTENT = "/multimedia/multimediacontentitems";
    public static final String URL_REST_DOWNLOAD_MEDIUM_THUMBNAIL = "/image/downloadslideshowoutputstream";
    public static final String URL_REST_DOWNLOAD_SMALL_THUMBNAIL = "/image/downloadthumbnailoutputstream";
    public static final String URL_REST_STORAGE_INFORMATIONS = "/storage/getstorageinformation";
    public static final String URL_REST_OPTIONS_INFO = "/options/optionsinfos";
    public static final String URL_REST_GET_PROFILE_PICTURE = "/account/myaccountprofilepicture";
    public static final String URL_REST_GET_PROFILE = "/account/myaccountinformation";
    public static final String URL_REST_UPDATE_PROFILE = "/account/updatemyaccountinformation";
    public static final String URL_REST_RESEND_SHARE_BY_MAIL = "/shares/resendmailshare";
    public static final String URL_REST_UPDATE_SHARE_BY_MAIL = "/shares/updateshare";
    public static final String URL_REST_LIST_SHARE_BY_MAIL = "/shares/listsharebymail";
    public static final String URL_REST_CREATE_SHARE_BY_MAIL = "/shares/sharebymail";
    public static final String URL_REST_CREATE_SHARE_BY_FOLDER = "/shares/sharebyfolder";
    public static final String URL_REST_CREATE_SHARE_BY_LINK = "/shares/sharebylink";
    public static final String URL_REST_LIST_CONTACT_GROUP = "/contactgroups/liscontactgroup";
    public static final String URL_REST_LIST_CONTACT_BY_GROUP = "/contactgroups/listcontactbycontactgroup";
    public static final String URL_REST_CREATE_CONTACT = "/contacts/createcontact";
    public static final String URL_REST_UPDATE_CONTACT = "/contacts/updatecontact";
    public static final String URL_REST_LIST_PRIVATE_CONTACT = "/contacts/listprivatecontact";
    public static final String URL_REST_LIST_PUBLIC_CONTACT = "/contacts/listpubliccontact";
    public static final String URL_REST_GET_CONTACT_INFORMATION = "/contacts/getcontactinformation";
    public static final String URL_REST_DELETE_CONTACT = "/contacts/deletecontact";

    /**
     * URL for modify item form
     */
    public static final String URL_REST_MODIFY_ITEM_FORM = "/easyshare/private/webjam";

    /**
     * Different account types
     */
    public static final String ACCOUNT_USER = "USER";
    public static final String ACCOUNT_CONTACT = "CONTACT";
    /**
     * Plain int codes, not tied to AddressbookEntryType: CONTACT_GROUP_TYPE is 1 while the ordinal
     * of GROUP is 3.
     */
    public static final int PRIVATE_CONTACTS_TYPE = 0;
    public static final int CONTACT_GROUP_TYPE = 1;

    /**
     * Enumeration of the different possible type of address book entry
     * 
     */
    public enum AddressbookEntryType {
        PRIVATE_CONTACT, EXTERN_CONTACT, PUBLIC_CONTACT, GROUP
    }

    public enum ThumbnailSize {
        MEDIUM, SMALL, ORIGINAL
    }

    /**
     * Load mandatory resources
     */
    private static void loadLocalNames(Context context) {
        // Called on every checkConfiguration, so the root name is re-read each time from the
        // context passed in, unlike the values loadConfiguration sets only once.
        DEFAULT_ROOT_NAME = context.getString(R.string.DEFAULT_ROOT_NAME);
    }

    /**
     * Returns the value of the SERVER_URL string resource, or null before checkConfiguration has
     * run.
     */
    public static String getServerUrl() {
        return SERVER_URL;
    }

    public static String getDefaultRootName() {
        return DEFAULT_ROOT_NAME;
    }

    /**
     * Relative, localized name from the FAVORITES string with a trailing slash; null before
     * loading.
     */
    public static String getSavedDirName() {
        return SAVED_ITEMS_DIR_NAME;
    }

    /**
     * Relative, localized name from the OUTBOX string with a trailing slash; null before loading.
     */
    public static String getOutboxDirName() {
        return OUTBOX_DIR_NAME;
    }

    /**
     * Absolute path on external storage; with a storage root of /sdcard and app_name MyApp it is
     * /sdcard/MyApp/.
     */
    public static String getAppDataDir() {
        return APP_DATA_DIR;
    }

    /**
     * Absolute path of the app's private files directory plus a trailing slash.
     */
    public static String getInternalDataDir() {
        return INTERNAL_DATA_DIR;
    }

    /**
     * Absolute external path of the form storage root, then /Android/data/, the package name and
     * /cache/.
     */
    public static String getCacheDir() {
        return CACHE_DIR;
    }

    public static String getDownloadDirectory() {
        return DOWNLOADS_DIRECTORY;
    }

    public static boolean isMyFolderSpecial() {
        return IS_MY_FOLDER_SPECIAL;
    }

    public static boolean isProfileReadOnly() {
        return IS_PROFILE_READ_ONLY;
    }

    public static boolean isAutoReconnectEnabled() {
        return AUTO_RECONNECT;
    }

    /**
     * True by default; after loading it becomes false if the FORCE_SSL resource holds any text
     * other than "true" in any letter case.
     */
    public static boolean forceSSL() {
        return FORCE_SSL;
    }

    /**
     * Set only by loadConfiguration, which uses them to build APP_DATA_DIR and CACHE_DIR.
     */
    private static String APP_NAME;
    private static String PACKAGE_NAME;

    /**
     * Load mandatory resources
     */
    private static void loadConfiguration(Context context) {

        // SERVER_URL serves as the done-once marker: it is assigned first, so later calls skip the
        // whole block, including the service initialization at its end.
        if (SERVER_URL == null) {
            SERVER_URL = context.getString(R.string.SERVER_URL);
            DOWNLOADS_DIRECTORY = context.getString(R.string.app_name) + "/";

            // Boolean.parseBoolean gives true only for "true" ignoring case, so resource text such
            // as "yes" or "1" gives false.
            String special = context.getString(R.string.IS_MY_FOLDER_SPECIAL);
            if (special != null) {
                IS_MY_FOLDER_SPECIAL = Boolean.parseBoolean(special);
            }
            special = context.getString(R.string.IS_PACK_FNAC);
            if (special != null) {
                IS_PACK_FNAC = Boolean.parseBoolean(special);
            }

            special = context.getString(R.string.IS_PROFILE_READ_ONLY);
            if (special != null) {
                IS_PROFILE_READ_ONLY = Boolean.parseBoolean(special);
            }

            special = context.getString(R.string.FORCE_SSL);
            if (special != null) {
                FORCE_SSL = Boolean.parseBoolean(special);
            }

            APP_NAME = context.getString(R.string.app_name);
            PACKAGE_NAME = context.getPackageName();
            // With a storage root of /sdcard and package com.example.app this gives
            // /sdcard/Android/data/com.example.app/cache/.
            CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + PACKAGE_NAME
                    + "/cache/";
            APP_DATA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + APP_NAME + "/";
            SAVED_ITEMS_DIR_NAME = context.getString(R.string.FAVORITES) + "/";
            OUTBOX_DIR_NAME = context.getString(R.string.OUTBOX) + "/";
            // Built from getFilesDir, so unlike the two paths above it lies in the app's internal
            // storage rather than on external storage.
            INTERNAL_DATA_DIR = context.getFilesDir().getAbsolutePath() + "/";

            // These run only on the first load, after every path and flag above has been set, and
            // receive the application context that checkConfiguration passes in.
            SecureUtils.init(context);
            RestProcessor.init(context);
            DAOFactory.init(context);
            ItemCacheService.init(context);
            OperationServiceV2.init(context);
        }
    }

    public static void setHostUrl(String hostUrl, Context context) {
        // Uses commit, which writes synchronously on the calling thread before returning.
        SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(Configuration.PREF_HOST_URL, hostUrl);
        edit.commit();
    }

    public static String getHostUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // Falls back to SERVER_URL when no host has been stored; that fallback is null if
        // checkConfiguration has not run yet.
        return preferences.getString(Configuration.PREF_HOST_URL, SERVER_URL);
    }

    /**
     * Put mandatory resources
     */
    public static void checkConfiguration(Context context) {
        // Runs on every call. The guard below and the one inside loadConfiguration both test
        // SERVER_URL, so the configuration loads at most once per process.
        loadLocalNames(context);
        if (SERVER_URL == null) {
            // Passes the application context, so the services initialized inside receive it
            // instead of the caller's context, which may be an Activity.
            loadConfiguration(context.getApplicationContext());
        }
    }

    /**
     * Follows the same rule as the other flags: false by default, and true after loading only if
     * its resource reads "true" ignoring case.
     */
    public static boolean isPackFnac() {
        return IS_PACK_FNAC;
    }

}
