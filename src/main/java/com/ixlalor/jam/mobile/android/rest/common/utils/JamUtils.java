/*
 * Static helpers that format byte sizes and minute counts for display, parse server timestamps,
 * and sort folders by their content-type string to decide where uploads, new subfolders and given
 * file types are allowed. Most of the code maps an Item and its User to device files: saved
 * copies, downloads, outbox, sync copies, cache and thumbnails, mostly built from Configuration's
 * base directories plus the user's login. Wherever an item name becomes part of a path,
 * requireInside checks that the canonical result stays under the intended folder. The delete and
 * rename helpers resolve every old location first and only then touch the file system, the file
 * returned by JamStorageManager.getEncryptedFile and the item DAO. They therefore depend on the
 * path helpers giving the same file for the same item state.
 */
package com.ixlalor.jam.mobile.android.rest.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ixlalor.jam.mobile.android.rest.R;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.Configuration.ThumbnailSize;
import com.ixlalor.jam.mobile.android.rest.common.bean.AccountInformation;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * All members are static, and the class holds no instance state. The only shared object is
 * NUM_FORMAT, which the static block configures once.
 */
public class JamUtils {

    /**
     * Content-type strings that Item.getContentType() is compared against with exact,
     * case-sensitive equals in the folder checks below.
     */
    public static final String DOWNLOADS_FOLDER_TYPE = "DOWNLOADSFOLDER";
    public static final String MY_FILES_FOLDER_TYPE = "MYFILEFOLDER";
    public static final String ROOT_FOLDER_TYPE = "ROOTFOLDER";
    public static final String STANDARD_FOLDER_TYPE = "FOLDER";
    public static final String MY_CLOUD_FOLDER = "MYCLOUDFOLDER";

    public static final String FACEBOOK_FOLDER = "MYFACEBOOKFOLDER";
    public static final String PICASA_FOLDER = "MYPICASAFOLDER";
    public static final String FLICKR_FOLDER = "MYFLICKRFOLDER";
    public static final String WINDOWS_LIVE_FOLDER = "MYWINDOWSLIVEFOLDER";
    public static final String MY_PICTURES = "MYPICTUREFOLDER";
    public static final String MY_MUSIC = "MYMUSICFOLDER";
    public static final String MY_MOVIES = "MYMOVIEFOLDER";
    public static final String COMPUTER_FOLDER = "MYCOMPUTERFOLDER";
    public static final String MY_SYNCHROS = "MYFOLDERSYNC";
    public static final String PICTURES_ALBUM = "IMAGEALBUM";
    public static final String MUSIC_PLAYLIST = "MUSICPLAYLIST";
    public static final String MOVIES_PLAYLIST = "MOVIEPLAYLIST";
    public static final String ALL_ITEMS = "ALLMYITEMS";
    /**
     * Binary size units. The long literal keeps every product in long arithmetic, so TB, which is
     * 2^40, cannot overflow an int.
     */
    public static final long KB = 1024l;
    public static final long MB = 1024l * 1024;
    public static final long GB = MB * 1024;
    public static final long TB = GB * 1024;
    /**
     * Created with the default locale at class load, so the decimal separator follows that locale;
     * a French locale shows 1.5 as "1,5".
     */
    private static final NumberFormat NUM_FORMAT = NumberFormat.getInstance();
    private static final String TAG = "JamUtils";

    // Duration constants
    private static final int HOUR_IN_MINUTES = 60;
    /**
     * 24 * 60 = 1440 minutes per day; WEEK_IN_MINUTES is 7 * 1440 = 10080.
     */
    private static final int DAY_IN_MINUTES = 24 * HOUR_IN_MINUTES;
    private static final int WEEK_IN_MINUTES = 7 * DAY_IN_MINUTES;

    // approximation of a month value
    private static final int MONTH_IN_MINUTES = 43829;

    // approximation of a year value
    private static final int YEAR_IN_MINUTES = 525948;

    /**
     * Captures the single digit of an offset of the form +0d:00, and the replacement writes it
     * back with $1 and no colon, so "+02:00" becomes "+0200". Any other offset text reaches the
     * parser unchanged.
     */
    private static final String REGEXP_DATETIME_1 = "\\+0([0-9]){1}\\:00";
    private static final String REGEXP_DATETIME_2 = "+0$100";

    private static final String FILE_PROFILE_PICTURE = "profile";

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Extensions checked case-insensitively by isFileModifiable; any other extension makes a file
     * non-modifiable.
     */
    private static final String[] ZOHO_EXTENSIONS = { "doc", "rtf", "odt", "sxw", "xls",
            "ods", "sxc", "csv", "ppt", "pps", "odp", "xlsx", "docx" };

    static {
        // At most one fraction digit is shown, so 1536 bytes, which is 1536 / 1024 = 1.5, prints
        // as "1.5".
        NUM_FORMAT.setMaximumFractionDigits(1);
    }

    /**
     * Mutable result of getReadableDurantion: a whole count and an already localised unit string.
     */
    public static class Duration {
        public int quantity;

        public String unit;

        @Override
        public String toString() {
            // A quantity of zero or below prints the unit alone, which is how the UNLIMITED case
            // comes out without a leading "0".
            return (quantity <= 0) ? unit : (quantity + " " + unit);
        }
    }

    /**
     * Picks the largest unit that keeps the value below 1024 of it and divides as a double before
     * formatting. For example, 5 * MB + 512 * KB gives 5.5 followed by the MBYTE string. Zero uses
     * the singular BYTE string, and any other value under 1 KB, including negative ones, uses
     * BYTES.
     */
    public static String sizeToString(long size, Context context) {
        String result;
        if (size < KB) {
            result = size == 0 ? "0 " + context.getString(R.string.BYTE) : size + " " + context.getString(R.string.BYTES);
        } else if (size < MB) {
            result = NUM_FORMAT.format(size / (double) KB) + " " + context.getString(R.string.KBYTE);
        } else if (size < GB) {
            result = NUM_FORMAT.format(size / (double) MB) + " " + context.getString(R.string.MBYTE);
        } else if (size < TB) {
            result = NUM_FORMAT.format(size / (double) GB) + " " + context.getString(R.string.GBYTE);
        } else {
            // Sizes of 1 TB or more produce an empty string, not a terabyte value.
            result = "";
        }
        return result;
    }

    /**
     * Returns the largest unit of which at least one whole unit fits, truncating by integer
     * division; the singular string is chosen only when the quantity is exactly 1. Zero or
     * negative input means unlimited.
     */
    public static Duration getReadableDurantion(int durationInMin, Context context) {

        Duration result = new Duration();

        // unlimited
        if (durationInMin <= 0) {
            result.unit = context.getString(R.string.UNLIMITED);
            result.quantity = 0;
        }
        // less than 1 hour
        else if (durationInMin < HOUR_IN_MINUTES) {
            result.quantity = durationInMin;
            if (result.quantity == 1) {
                result.unit = context.getString(R.string.MINUTE);
            } else {
                result.unit = context.getString(R.string.MINUTES);
            }
        }
        // less than 1 day
        else if (durationInMin < DAY_IN_MINUTES) {
            // Integer division drops the remainder: 90 minutes gives 90 / 60 = 1, so "1 hour", and
            // 150 gives 2 hours.
            result.quantity = durationInMin / HOUR_IN_MINUTES;
            if (result.quantity == 1) {
                result.unit = context.getString(R.string.HOUR);
            } else {
                result.unit = context.getString(R.string.HOURS);
            }
        }
        // less than 1 week
        else if (durationInMin < WEEK_IN_MINUTES) {
            result.quantity = durationInMin / DAY_IN_MINUTES;
            if (result.quantity == 1) {
                result.unit = context.getString(R.string.DAY);
            } else {
                result.unit = context.getString(R.string.DAYS);
            }
        }
        // less than 1 month
        else if (durationInMin < MONTH_IN_MINUTES) {
            // This branch covers 10080 to 43828 minutes, so the quantity is 1 to 4 weeks.
            // MONTH_IN_MINUTES is about 30.44 days and YEAR_IN_MINUTES about 365.24 days.
            result.quantity = durationInMin / WEEK_IN_MINUTES;
            if (result.quantity == 1) {
                result.unit = context.getString(R.string.WEEK);
            } else {
                result.unit = context.getString(R.string.WEEKS);
            }
        }
        // less than 1 year
        else if (durationInMin < YEAR_IN_MINUTES) {
            result.quantity = durationInMin / MONTH_IN_MINUTES;
            if (result.quantity == 1) {
                result.unit = context.getString(R.string.MONTH);
            } else {
                result.unit = context.getString(R.string.MONTHS);
            }
        }
        // more than 1 year
        else {
            // For example, 1,051,896 minutes / 525948 = 2, so "2 years".
            result.quantity = durationInMin / YEAR_IN_MINUTES;
            if (result.quantity == 1) {
                result.unit = context.getString(R.string.YEAR);
            } else {
                result.unit = context.getString(R.string.YEARS);
            }
        }

        return result;
    }

    /**
     * Convert a string like "2011-05-08T20:13:33.683+02:00" into a Date object.
     *
     * @param date
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public static Date xmlDatetoDateObject(String date) {
        // A new formatter is built on every call, and its Z pattern expects an offset without a
        // colon, hence the rewrite first. On a parse failure the error is logged and null is
        // returned, so callers must handle null. The input itself must not be null, because
        // replaceAll is called on it.
        Date result = null;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // remove the colon from the timezone offset
            result = formatter.parse(date.replaceAll(REGEXP_DATETIME_1, REGEXP_DATETIME_2));
        } catch (ParseException e) {
            Log.e("Item", "Error while parsing xml date " + date, e);
            result = null;
        }
        return result;
    }

    public static boolean isContact(AccountInformation ai) {
        // Calling equals on the literal makes a null account type give false rather than throw.
        return "CONTACT".equals(ai.getAccountType());
    }

    public static boolean isUser(AccountInformation ai) {
        return "USER".equals(ai.getAccountType());
    }

    public static boolean isValidEmail(String email) {
        return Pattern.matches(
                "^[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)+$",
                email.toLowerCase(Locale.getDefault()));
    }

    /**
     * Returns true if this item has a thumbnail we can ask the server for.
     *
     * @param item
     * @return
     */
    public static boolean hasThumbnail(Item item) {
        // Any content type with the "image" prefix counts, for example "image/png"; a null type
        // gives false.
        return item.getContentType() == null ? false : item.getContentType()
                .startsWith("image");

    }

    /**
     * Identifies whether the given item is a multimedia folder ( {@link JamUtils#MY_PICTURES},
     * {@link JamUtils#MY_MUSIC}, {@link JamUtils#MY_MOVIES}, {@link JamUtils#PICTURES_ALBUM},
     * {@link JamUtils#MUSIC_PLAYLIST}, {@link JamUtils#MOVIES_PLAYLIST} or {@link JamUtils#ALL_ITEMS} ) or a standard
     * folder or no folder at all.
     *
     * @param item
     * @return
     */
    public static boolean isMultimediaFolder(Item item) {
        // True only for the seven listed multimedia types. A null or empty type, as well as
        // standard and service folders, gives false.
        boolean result = false;
        String type = item.getContentType();
        if (!TextUtils.isEmpty(type)) {

            if (type.equals(MY_PICTURES)) {
                result = true;
            } else if (type.equals(MY_MUSIC)) {
                result = true;
            } else if (type.equals(MY_MOVIES)) {
                result = true;
            } else if (type.equals(PICTURES_ALBUM)) {
                result = true;
            } else if (type.equals(MUSIC_PLAYLIST)) {
                result = true;
            } else if (type.equals(MOVIES_PLAYLIST)) {
                result = true;
            } else if (type.equals(ALL_ITEMS)) {
                result = true;
            }
        }
        return result;
    }

    public static boolean canDeleteFolder(Item folder) {
        return folder.canDelete() && folder.hasDeletePermission();
    }

    /**
     * Any negative parent id other than -999 counts as root; zero and positive ids never do.
     * canUploadInFolder and canCreateFolder both refuse root folders.
     */
    public static boolean isRootFolder(Item folder) {
        // -999 is excluded from the root folders
        return folder.getParentId() < 0 && folder.getParentId() != -999L;
    }

    /**
     * Identifies whether the given folder allows the upload of files in it, regarding its contentType, its write
     * permission and whether it is a root folder.
     *
     * @param folder
     * @return
     */
    public static boolean canUploadInFolder(Item folder) {
        // Write permission and not being a root folder are required first. After that, an empty
        // type or one of the listed types allows upload. The listed types include albums,
        // playlists and the service folders, but not MY_PICTURES, MY_MUSIC or MY_MOVIES. Which
        // file types may go in is decided separately by checkFileTypeBeforeUpload.
        boolean result = false;
        if (folder.hasWritePermission() && !isRootFolder(folder)) {

            String type = folder.getContentType();

            if (TextUtils.isEmpty(type)) {
                result = true;
            } else if (type.equals(STANDARD_FOLDER_TYPE)) {
                result = true;
            } else if (type.equals(MY_FILES_FOLDER_TYPE) && !Configuration.isMyFolderSpecial()) {
                result = true;
            } else if (type.equals(MY_CLOUD_FOLDER)) {
                result = true;
            } else if (type.equals(PICTURES_ALBUM)) {
                result = true;
            } else if (type.equals(MUSIC_PLAYLIST)) {
                result = true;
            } else if (type.equals(MOVIES_PLAYLIST)) {
                result = true;
            } else if (type.equals(FACEBOOK_FOLDER)) {
                result = true;
            } else if (type.equals(PICASA_FOLDER)) {
                result = true;
            } else if (type.equals(FLICKR_FOLDER)) {
                result = true;
            } else if (type.equals(WINDOWS_LIVE_FOLDER)) {
                result = true;
            }
        }
        return result;

    }

    /**
     * Identify whether the given folder allows the creation of subfolder, regarding its contentType, its write
     * permission and whether it is a root folder.
     *
     * @param folder
     * @return
     */
    public static boolean canCreateFolder(Item folder) {
        // Uses the same permission and root gates as canUploadInFolder but a different set of
        // types: MY_FILES is always allowed, and so are MY_PICTURES, MY_MUSIC and MY_MOVIES.
        // Albums, playlists and the service folders such as FACEBOOK_FOLDER refuse subfolders.
        boolean result = false;

        if (folder.hasWritePermission() && !isRootFolder(folder)) {

            String type = folder.getContentType();

            if (TextUtils.isEmpty(type)) {
                result = true;
            } else if (type.equals(STANDARD_FOLDER_TYPE)) {
                result = true;
            } else if (type.equals(MY_FILES_FOLDER_TYPE)) {
                result = true;
            } else if (type.equals(MY_CLOUD_FOLDER)) {
                result = true;
            } else if (type.equals(MY_PICTURES)) {
                result = true;
            } else if (type.equals(MY_MUSIC)) {
                result = true;
            } else if (type.equals(MY_MOVIES)) {
                result = true;
            }

        }
        return result;
    }

    /**
     * Identify whether the given file can be uploaded in the given folder.
     *
     * @param folder
     * @param fileToUpload
     * @return
     */
    public static boolean checkFileTypeBeforeUpload(Item folder, File fileToUpload) {
        // Typed folders (albums and playlists) require the file's MIME major type to match.
        // Wildcard folders accept everything except for the three service types, which filter by
        // image or video.
        boolean result = false;
        String folderMimeType = getMimeTypeForFolder(folder);
        String type = folder.getContentType();
        String fileMimeType = getMimeTypeForFile(fileToUpload);

        if (!folderMimeType.startsWith("*")) {
            folderMimeType = folderMimeType.substring(0, folderMimeType.indexOf('/'));

            if (fileMimeType.startsWith(folderMimeType)) {
                result = true;
            }

        } else if (type != null) {
            // flickr & picasa => only media files
            if (type.equals(PICASA_FOLDER) || type.equals(FLICKR_FOLDER)) {
                if (fileMimeType.startsWith("image") || fileMimeType.startsWith("video")) {
                    result = true;
                }
            }
            // facebook => only image files
            else if (type.equals(FACEBOOK_FOLDER)) {
                if (fileMimeType.startsWith("image")) {
                    result = true;
                }
            } else {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    public static boolean isVirtualFolder(Item folder) {
        // True only for ALL_ITEMS; the null and length checks just keep a missing type from being
        // compared.
        return (folder.getContentType() != null && folder.getContentType().length() != 0) && folder.getContentType().equals(ALL_ITEMS);
    }

    public static String getMimeTypeForFolder(Item folder) {
        String mimeType = "*/*";

        String type = folder.getContentType();
        if (TextUtils.isEmpty(type)) {
            mimeType = "*/*";
        } else if (type.equals(PICTURES_ALBUM)) {
            mimeType = "image/*";
        } else if (type.equals(MUSIC_PLAYLIST)) {
            mimeType = "audio/*";
        } else if (type.equals(MOVIES_PLAYLIST)) {
            mimeType = "video/*";
        }
        return mimeType;
    }

    public static String getMimeTypeForFile(File file) {
        // Looks up the text after the last dot, lowercased, in Android's MimeTypeMap. Anything
        // unknown falls back to DEFAULT_MIME_TYPE, so the result is never null.
        String mimeTypeFile = file.getName();
        String mimeType = DEFAULT_MIME_TYPE;

        int lastPoint = mimeTypeFile.lastIndexOf('.');

        // The extension must be non-empty: "archive." keeps the default type. A leading dot
        // counts, so ".bashrc" looks up "bashrc".
        if (lastPoint >= 0 && (lastPoint + 1 < mimeTypeFile.length())) {
            mimeTypeFile = mimeTypeFile.substring(lastPoint + 1).toLowerCase(Locale.getDefault());

            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypeFile);
            if (mimeType == null) {
                mimeType = DEFAULT_MIME_TYPE;
            }
        }

        return mimeType;
    }

    // *************** RETRIEVE PATHS *****************

    /**
     * Returns the path where saved files for the given user are.
     *
     * @param user
     * @return
     */
    public static String getSavedFilesPathForUser(User user) {
        // Configuration.getSavedDirName() is appended directly after the "<login>/" folder.
        return getAppDataPathForUser(user) + Configuration.getSavedDirName();
    }

    /**
     * Returns the application data path for the given user.
     *
     * @param user
     * @return
     */
    public static String getAppDataPathForUser(User user) {
        // The login is appended straight onto Configuration.getAppDataDir(), so that string needs
        // a trailing separator for each login to get its own folder.
        return Configuration.getAppDataDir() + user.getLogin() + "/";
    }

    /**
     * Returns the outbox path for the given user.
     *
     * @param user
     * @return
     */
    public static String getOutboxDataPathForUser(User user) {
        // Here the login folder sits inside the outbox directory, not inside the user's app data
        // folder.
        return Configuration.getAppDataDir() + Configuration.getOutboxDirName() + user.getLogin() + "/";
    }

    /**
     * Returns the sync path for the given user.
     *
     * @param user
     * @return
     */
    public static String getSyncPathForUser(User user) {
        // Sync copies live under the internal data directory, not under app data, in
        // "<login>/sync/".
        return Configuration.getInternalDataDir() + user.getLogin() + "/sync/";
    }

    /**
     * Returns the cache path for the given user.
     *
     * @param user
     * @return
     */
    public static String getCachePathForUser(User user) {
        // Same layout as app data, but rooted at Configuration.getCacheDir(); isCacheFile tests
        // against that root.
        return Configuration.getCacheDir() + user.getLogin() + "/";
    }

    /**
     * Returns a File object for the given item in the "Saved files" directory.
     *
     * @param item
     * @return
     */
    public static File getSavedFileForItem(Item item) {

        File itemFile;
        // A saved item already carries its full stored path, which is used as is. Other items get
        // a name under the user's saved folder, which is created if missing.
        if (item.isSavedItem()) {

            itemFile = new File(item.getPath());

        } else {
            File folder = new File(getSavedFilesPathForUser(item.getUser()));
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // A name such as "../x" resolves outside the folder and makes requireInside throw
            // IllegalArgumentException.
            itemFile = requireInside(folder, new File(folder, item.getName()));
        }
        return itemFile;
    }

    /**
     * Returns the download File destination (application data) for the given Item.
     *
     * @param item
     * @return
     */
    public static File getDownloadDestinationForItem(Item item) {
        // Mirrors the item's server path under the user's app data folder: both the folder and the
        // final file must stay inside it, and the folder is created before the file check.
        String appDataPath = getAppDataPathForUser(item.getUser());
        File folder = requireInside(new File(appDataPath), new File(appDataPath + item.getPath()));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File itemFile = requireInside(folder, new File(folder, item.getName()));
        return itemFile;
    }

    /**
     * Returns the given file if it resolves to the base folder or to a location below it.
     *
     * @param base
     * @param file
     * @return
     */
    private static File requireInside(File base, File file) {
        // Canonical paths resolve "." and ".." and symbolic links before comparing, so a name
        // cannot step out of base through those.
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Comparing against basePath plus a separator stops a sibling with a longer name from
            // passing: with base "/a/b", the path "/a/bc" is refused and "/a/b/c" is accepted. The
            // base itself is also accepted.
            if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Path " + file.getPath() + " is outside " + base.getPath());
            }
        } catch (IOException e) {
            // An IOException is turned into IllegalArgumentException, so callers only see one
            // unchecked exception for both failures.
            throw new IllegalArgumentException("Cannot resolve " + file.getPath(), e);
        }
        return file;
    }

    /**
     * Returns the File in the outbox folder for the given item.
     *
     * @param item
     * @return
     */
    public static File getOutboxFileForItem(Item item) {
        // Each user has one flat outbox folder, so two outbox items with the same name map to the
        // same file.
        File folder = new File(getOutboxDataPathForUser(item.getUser()));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File itemFile = requireInside(folder, new File(folder, item.getName()));
        return itemFile;
    }

    public static File getSyncFileForItem(Item item) {
        // Layout is sync/<parentId>/<itemId>; the item name is not used, so no containment check
        // is needed. A folder is refused with IllegalArgumentException.
        if (item.isFolder()) {
            throw new IllegalArgumentException("Item is a folder ");
        }
        File syncFolder = new File(JamUtils.getSyncPathForUser(item.getUser()));

        File parentFolder = new File(syncFolder, Long.toString(item.getParentId()));
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }
        return new File(parentFolder, Long.toString(item.getItemId()));
    }

    /**
     * Returns the cache File for the given Item.
     *
     * @param item
     * @return
     */
    public static File getCacheFileForItem(Item item) {
        // Layout is cache/<login>/<itemId>/<name>, so the same name in different items never
        // collides.
        File folder = new File(getCachePathForUser(item.getUser()), Long.toString(item.getItemId()));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File itemFile = requireInside(folder, new File(folder, item.getName()));
        return itemFile;
    }

    /**
     * Returns the File containing the given item's content on the device.
     *
     * @param item
     * @return
     */
    public static File getLocalFileForItem(Item item) {
        File file;
        // The saved flag is tested before the synced flag, so an item with both set resolves to
        // its saved copy; anything else uses the download destination.
        if (item.isSavedItem()) {
            file = getSavedFileForItem(item);
        } else if (item.isSyncedItem()) {
            file = getSyncFileForItem(item);
        } else {
            file = getDownloadDestinationForItem(item);
        }
        return file;
    }

    public static boolean isLocalFileValid(Item item, File file) {
        // Valid when the file exists and the item's last modification date is not later than the
        // file's timestamp; equal times count as valid. The item must have a last modification
        // date.
        return file.exists() && !item.getLastModifDate().after(new Date(file.lastModified()));
    }

    /**
     * Returns whether the given file is in cache
     *
     * @param file
     * @return
     */
    public static boolean isCacheFile(File file) {
        boolean isCache = false;
        try {
            // Compares the canonical path string with the cache root prefix. If canonicalisation
            // fails, a warning is logged and false is returned.
            String canon = file.getCanonicalPath();
            isCache = canon.startsWith(Configuration.getCacheDir());
        } catch (IOException ef) {
            Log.w(TAG, "Error while canonizing " + file.getPath());
        }
        return isCache;
    }

    public static File getLocalFileForSyncedFolder(Item item) {
        // sync/<itemId> for a folder is the same directory getSyncFileForItem uses as the parent
        // for the folder's own files.
        if (!item.isFolder()) {
            throw new IllegalArgumentException("Item is not a folder ");
        }
        File syncFolder = new File(JamUtils.getSyncPathForUser(item.getUser()));
        return new File(syncFolder, Long.toString(item.getItemId()));
    }

    /**
     * Test the target file given as parameter and return a new file that prevent any name conflict.
     *
     * @param targetFile
     * @return the file given in parameter if its name is free. A renamed file otherwise.
     */
    public static File ensureNameAvailability(File targetFile) {
        // Returns targetFile itself if nothing exists there. Otherwise it appends " (1)", " (2)"
        // and so on before the extension until a free name is found. "Report.PDF" taken becomes
        // "Report (1).pdf", because the extension is lowercased only in generated names.
        File result = targetFile;
        File folder = targetFile.getParentFile();

        String name = targetFile.getName();
        String ext = "";

        int sepIndex = name.lastIndexOf('.');
        // A name with no usable extension keeps its whole name: "notes" becomes "notes (1)". A
        // leading dot counts as the extension, so ".hidden" becomes " (1).hidden".
        if (sepIndex > -1 && sepIndex + 1 < name.length()) {
            ext = name.substring(sepIndex).toLowerCase(Locale.getDefault());
            name = name.substring(0, sepIndex);
        }

        int i = 1;
        // Each pass checks the disk again and i grows by one, so the loop ends at the first number
        // not yet on disk.
        while (result.exists()) {
            result = new File(folder, name + " (" + (i++) + ")" + ext);
        }

        return result;
    }

    // *************** RETRIEVE THUMBNAILS *****************

    /**
     * Returns the {@link File} where the thumbnail for the given item should be stored.
     *
     * @param item
     * @return
     */
    public static File getThumbnailFileForItem(Item item, ThumbnailSize size) {
        File result;
        // ORIGINAL reuses the content file itself. Saved and synced items keep thumbnails next to
        // their own copies, and any other item uses the user's cache folder, keyed by item id.
        if (size == ThumbnailSize.ORIGINAL) {
            result = getLocalFileForItem(item);
        } else {
            if (item.isSavedItem()) {
                result = getThumbnailFileForSavedItem(new File(item.getPath()), size);
            } else if (item.isSyncedItem()) {
                result = getThumbnailFileForSyncedItem(item, size);
            } else {
                // In this branch any size other than MEDIUM goes to "small/", which is the reverse
                // default of getThumbnailFileForSyncedItem.
                StringBuilder resultPath = new StringBuilder(getCachePathForUser(item.getUser()));
                resultPath.append("thumbnails/");
                if (size == ThumbnailSize.MEDIUM) {
                    resultPath.append("medium/");
                } else {
                    resultPath.append("small/");
                }
                File thumbFolder = new File(resultPath.toString());
                if (!thumbFolder.exists()) {
                    thumbFolder.mkdirs();
                }

                result = new File(thumbFolder, Long.toString(item.getItemId()));
            }
        }

        return result;
    }

    public static File getThumbnailFileForSyncedItem(Item item, ThumbnailSize size) {
        // Gives sync/<parentId>/thumbnails/small|medium/<itemId>, inside the same parent folder as
        // the synced file. Any size other than SMALL uses "medium/".
        StringBuilder resultPath = new StringBuilder(getSyncPathForUser(item.getUser()));
        resultPath.append(item.getParentId());
        resultPath.append('/');
        resultPath.append("thumbnails/");
        if (size == ThumbnailSize.SMALL) {
            resultPath.append("small/");
        } else {
            resultPath.append("medium/");
        }

        File thumbFolder = new File(resultPath.toString());
        if (!thumbFolder.exists()) {
            thumbFolder.mkdirs();
        }
        return (new File(thumbFolder, Long.toString(item.getItemId())));
    }

    /**
     * Return the path of the thumbnail image for an item which is saved.
     *
     * @param savedFile
     * @param size
     * @return
     */
    public static File getThumbnailFileForSavedItem(File savedFile, ThumbnailSize size) {
        File result;

        // The thumbnail folder is a hidden ".thumbnails" folder next to the saved file; the saved
        // file must have a parent folder.
        StringBuilder resultPath = new StringBuilder(savedFile.getParentFile().getAbsolutePath());
        resultPath.append("/.");
        resultPath.append("thumbnails/");
        File thumbFolder = new File(resultPath.toString());
        if (!thumbFolder.exists()) {
            // The empty ".nomedia" file tells Android's media scanner to skip the folder. It is
            // written only when the folder is first created, and a failure is only logged.
            thumbFolder.mkdirs();
            File nomedia;
            try {
                nomedia = new File(thumbFolder, ".nomedia");
                nomedia.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        // The name is the saved file's name, an underscore, then the size's toString, so each size
        // gets its own file in the same folder.
        StringBuilder thumbName = new StringBuilder(savedFile.getName());
        thumbName.append("_");
        thumbName.append(size.toString());
        result = new File(thumbFolder, thumbName.toString());

        return result;
    }

    // *************** RETRIEVE PATHS ON SDCARD *****************

    /**
     * Returns the File where to save the specified item in the public download directory.
     *
     * @return
     */
    public static File getDownloadsPathForItem(Item item) {
        // Targets the public Downloads directory under the item's own name and refuses saved items
        // with IllegalArgumentException.
        if (item.isSavedItem()) {
            throw new IllegalArgumentException("Item " + item + " is a saved item");
        }
        File destDirStr = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The directory is created first so that requireInside can canonicalise against an
        // existing base.
        destDirStr.mkdirs();
        // Path without escaped characters
        return requireInside(destDirStr, new File(destDirStr, item.getName()));
    }

    /**
     * Returns the local file of the user profile picture.
     *
     * @param user
     * @return
     */
    public static File getPathForPictureProfile(User user) {
        // One fixed file name per user in the user's cache folder, so each new picture overwrites
        // the previous one.
        File file = new File(getCachePathForUser(user));
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, FILE_PROFILE_PICTURE);
    }

    /**
     * Delete the local file for the given item.
     *
     * @param item
     */
    public static void deleteItemFromCache(Item item) {

        // delete thumbnail(s)
        if (JamUtils.hasThumbnail(item)) {
            // Both thumbnail sizes are removed for image items, along with their counterparts from
            // JamStorageManager.getEncryptedFile; each delete runs only after an existence check.
            Log.i(TAG, "Deleting thumbnail for " + item.getName());
            File f = JamUtils.getThumbnailFileForItem(item, Configuration.ThumbnailSize.SMALL);
            if (f.exists()) {
                f.delete();
            }
            // The counterpart is derived from the path just resolved, so it must be computed
            // before the path changes.
            f = JamStorageManager.getEncryptedFile(f);
            if (f.exists()) {
                f.delete();
            }

            f = JamUtils.getThumbnailFileForItem(item, Configuration.ThumbnailSize.MEDIUM);
            if (f.exists()) {
                f.delete();
            }
            f = JamStorageManager.getEncryptedFile(f);
            if (f.exists()) {
                f.delete();
            }
        }

        // delete local file
        if (item.isSavedItem()) {
            // Saved items lose their saved copy and its counterpart.
            File f = JamUtils.getSavedFileForItem(item);
            if (f.exists()) {
                f.delete();
            }
            f = JamStorageManager.getEncryptedFile(f);
            if (f.exists()) {
                f.delete();
            }
        } else {
            // Other items lose the download destination and its counterpart; resolving it also
            // creates its folder if missing. A synced copy is not touched here, and deleteItem
            // handles that.
            File f = JamUtils.getDownloadDestinationForItem(item);
            if (f.exists()) {
                f.delete();
            }
            f = JamStorageManager.getEncryptedFile(f);
            if (f.exists()) {
                f.delete();
            }
        }

    }

    public static void deleteItem(Item item) {
        // Runs the cache cleanup first, then removes the item's main local file and, for non-saved
        // items, its database row.
        deleteItemFromCache(item);

        // For a synced item, getLocalFileForItem returns the sync copy, so this step removes what
        // deleteItemFromCache left. For a plain downloaded item, the file was already deleted and
        // the existence check skips it.
        File f = item.isSavedItem() ? JamUtils.getSavedFileForItem(item) : JamUtils
                .getLocalFileForItem(item);
        if (!item.isSavedItem()) {
            // Saved items are found by their path on disk, not through the item DAO, so only other
            // items are removed from it.
            DAOFactory.getItemDAO().delete(item);
        }
        if (f.exists()) {
            f.delete();
        }
        f = JamStorageManager.getEncryptedFile(f);
        if (f.exists()) {
            f.delete();
        }

    }

    /**
     * Rename the item and return it.
     *
     * @param item
     * @return
     */
    public static Item renameItem(Item item, String name) {

        // Old thumbnail and content paths must be captured before the name or path changes,
        // because every path helper derives them from the item's current state.
        File oldThumbSmall = null;
        File oldThumbMedium = null;
        File oldFile = null;

        if (JamUtils.hasThumbnail(item)) {
            oldThumbSmall = JamUtils.getThumbnailFileForItem(item, Configuration.ThumbnailSize.SMALL);
            oldThumbMedium = JamUtils.getThumbnailFileForItem(item, Configuration.ThumbnailSize.MEDIUM);
        }

        if (!item.isFolder()) {
            if (item.isSavedItem()) {
                // The stored file name must end with the current item name. With
                // "/sd/Saved/a_photo.jpg", name "photo.jpg" and new name "pic.jpg", the new path
                // is "/sd/Saved/a_pic.jpg".
                oldFile = JamUtils.getSavedFileForItem(item);
                // A saved item is found by its path: the new one keeps the folder, and the prefix
                // of the stored name.
                item.setPath(new File(oldFile.getParentFile(), oldFile.getName().substring(0,
                        oldFile.getName().length() - item.getName().length()) + name).getPath());
            } else {
                oldFile = JamUtils.getLocalFileForItem(item);
            }
        }

        // From here on, every path helper returns the new location, which becomes the renameTo
        // target.
        item.setName(name);

        File destDir;
        if (oldThumbSmall != null) {
            destDir = JamUtils.getThumbnailFileForItem(item, Configuration.ThumbnailSize.SMALL);
            // Cache thumbnails are keyed by item id, so for non-saved, non-synced items source and
            // target are the same file. For saved items the thumbnail name follows the new path.
            oldThumbSmall.renameTo(destDir);
        }

        if (oldThumbMedium != null) {
            destDir = JamUtils.getThumbnailFileForItem(item, Configuration.ThumbnailSize.MEDIUM);
            oldThumbMedium.renameTo(destDir);
        }

        if (oldFile != null) {

            // For a saved item getSavedFileForItem returns the path just set; for other items the
            // helper rebuilds the path from the new name. Folders have no oldFile, so only their
            // record changes.
            if (item.isSavedItem()) {
                destDir = JamUtils.getSavedFileForItem(item);
            } else {
                destDir = JamUtils.getLocalFileForItem(item);
            }

            oldFile.renameTo(destDir);
        }

        // The new name reaches the database only for non-saved items, after the files have been
        // moved.
        if (!item.isSavedItem()) {
            DAOFactory.getItemDAO().update(item);
        }

        return item;
    }

    /**
     * cannot edit folder or locked files, cannot edit file without extension
     *
     * @param item
     * @return
     */
    public static boolean isFileModifiable(Item item) {
        // Requires a non-folder, unlocked item whose text after the last dot matches
        // ZOHO_EXTENSIONS regardless of case. A name without a dot, or ending in a dot, gives
        // false.
        boolean result = false;

        if (!item.isFolder() && !item.isLocked()) {
            int p = item.getName().lastIndexOf(".");
            if (p >= 0) {
                // For example, "Budget.XLSX" gives "XLSX", which matches "xlsx", so the result is
                // true; "photo.jpg" gives false.
                String ext = (item.getName()).substring(p + 1);
                // check if it is zoho type
                for (String e : ZOHO_EXTENSIONS) {
                    if (e.equalsIgnoreCase(ext)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

}
