package com.ixlalor.jam.mobile.android.rest.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;

/**
 * Static helpers for screen, file, network and storage queries. Every method is static and works
 * through Android system services or the file system.
 */
public class AndroidUtils {
    /** Constant used for logs. */
    private static final String TAG = "AndroidUtils";

    /**
     * Return true if the App is launched in debug mode.
     * 
     * @param context Current activity.
     * @return true if the App is launched in debug mode.
     */
    public static boolean isInDebugMode(final Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Treats the device as a phone when its smallest screen side is under 600 density-independent
     * pixels. A null context gives false.
     */
    public static boolean isPhoneDevice(Context context) {
        boolean isPhone = false;
        if (context != null) {
            float density = 0;
            int smallestSide = 0;
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // From API 16, real metrics include the system bars, so the full physical screen is
            // measured.
            if (Build.VERSION.SDK_INT >= 16) {
                display.getRealMetrics(metrics);
                density = metrics.density;
                smallestSide = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels
                        : metrics.widthPixels;
            } else if (Build.VERSION.SDK_INT >= 14) {
                try {
                    // On API 14 and 15 the raw size is read through reflection. Any failure leaves
                    // density at 0 so the fallback below runs.
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");

                    int realHeight = (Integer) mGetRawH.invoke(display);
                    int realWidth = (Integer) mGetRawW.invoke(display);

                    smallestSide = realHeight > realWidth ? realWidth : realHeight;
                    density = metrics.density;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

            }
            // A density still at 0 means no real size was obtained. The window metrics used
            // instead may leave out the system bars.
            if (density == 0) {
                density = metrics.density;
                smallestSide = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels
                        : metrics.widthPixels;
            }
            // Pixels divided by density give dp. For example, 1080 px at density 3.0 is 360 dp, so
            // a phone, while 1600 px at density 2.0 is 800 dp, so not a phone.
            isPhone = ((smallestSide / density) < 600);
        }
        return isPhone;
    }

    /**
     * Portrait only when the display is taller than it is wide. A square display counts as not
     * portrait.
     */
    public static boolean isInPortraitOrientation(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int windowHeight = display.getHeight();
        int windowWidth = display.getWidth();

        return windowHeight > windowWidth;
    }

    /**
     * Get a file {@link File} from the {@link Uri} path. <br/>
     * If the files come from the phone memory it will be found easily.<br/>
     * If the files come from a remote storage, the file will be downloaded into
     * the application cache directory.
     * 
     * @param uri The {@link Uri} of the file.
     * @param parentActivity The parent activity to call for the resolver.
     * @return The {@link File} corresponding to the specified {@link Uri}, null if the path is not
     *         valid or if the path can't be resolved.
     */
    public static File getFileFromUri(final Uri uri, Activity parentActivity) {
        // A URI without a scheme cannot be resolved, so null is returned.
        if (TextUtils.isEmpty(uri.getScheme())) {
            return null;
        }

        if ("file".startsWith(uri.getScheme())) {
            try {
                URI fileUri = new URI(uri.toString());
                return new File(fileUri);
            } catch (URISyntaxException e) {
                Log.w(TAG, e);
                return null;
            }
        }

        // For content URIs, the media DATA column gives a local path when the provider has one.
        // Otherwise the content is copied into the cache directory under its display name.
        if ("content".startsWith(uri.getScheme())) {
            String[] proj = { MediaStore.Images.Media.DATA, MediaStore.MediaColumns.DISPLAY_NAME };
            Cursor cursor = null;
            String pathTo = null;

            // media files, in the media DB
            try {
                cursor = parentActivity.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    pathTo = cursor.getString(column_index);
                }
            } catch (IllegalArgumentException ex) {
                // No data column available: fall back to the display name below.
            }

            // remote file
            if (pathTo == null && cursor != null) {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    // Reached only when no local path was found. The display name becomes the name
                    // of the cache file.
                    final int column_index = cursor
                            .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    cursor.moveToFirst();
                    pathTo = cursor.getString(column_index);

                    if (pathTo != null && !pathTo.isEmpty()) {
                        inputStream = parentActivity.getContentResolver().openInputStream(uri);
                        // Copy the content in cache as a file
                        File cacheDir = parentActivity.getCacheDir();
                        File tempFile = new File(cacheDir, pathTo);
                        // The display name comes from the provider and may contain ".." or
                        // separators. This check keeps the copy inside the cache directory.
                        if (!isInsideDirectory(cacheDir, tempFile)) {
                            throw new IOException("Invalid file name: " + pathTo);
                        }
                        // An existing cache file with the same name is overwritten.
                        outputStream = new FileOutputStream(tempFile);
                        byte[] buffer = new byte[1024];
                        int bytes;
                        while ((bytes = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytes);
                        }
                        outputStream.flush();
                        outputStream.close();
                        return tempFile;
                    }
                } catch (Exception ex) {
                    // The display name, if any, is kept as the path.
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    cursor.close();
                    cursor = null;
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            // A content URI never yields null here. An unresolved name gives a File with an empty
            // path.
            if (pathTo == null) {
                pathTo = "";
            }

            // If the copy failed after the display name was read, pathTo still holds that name, so
            // a relative File is returned.
            return new File(pathTo);

        }

        return null;
    }

    /**
     * True only when the file's canonical path, with ".." and links resolved, lies under dir. The
     * added trailing separator stops a sibling such as /cache2 from matching /cache.
     */
    private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Return true if the device has an Active and process Data connection.
     * 
     * @param context The context to resolve Connectivity service.
     * @return true if a Data connection is found.
     */
    public static boolean isOnline(final Context context) {
        boolean isOnline;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            // With a signed-in user and the mobile-network policy enabled, only Wi-Fi counts as
            // online. Otherwise any connected or connecting network does.
            if (OperationServiceV2.getInstance().isAuthenticatedInApp()
                    && SecurityPolicyManager.getInstance(context).isPolicyEnable(
                            "POLICY_DISALLOW_MOBILE_NETWORK")) {
                int type = netInfo.getType();
                isOnline = type == ConnectivityManager.TYPE_WIFI;
            } else {
                isOnline = true;
            }
        } else {
            isOnline = false;
        }

        return isOnline;
    }

    public static boolean isConnectedViaMobileNetwork(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Check the external storage state.
     * 
     * @return True if the external storage is mounted.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Check the external storage state.
     * 
     * @return The number of available bytes.
     */
    public static long getAvailableStorageSpace() {
        // The product is computed in long because block counts can exceed the int range. For
        // example, 4096 × 1,000,000 = 4,096,000,000 bytes, which is past the int limit.
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        final long blockSize = stat.getBlockSize();
        final long availableBlocks = stat.getAvailableBlocks();

        return blockSize * availableBlocks;
    }

    /**
     * Check the external storage state.
     * 
     * @return The number of total bytes.
     */
    public static long getTotalStorageSpace() {
        // Same computation as above, but over all blocks instead of the free ones.
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        final long blockSize = stat.getBlockSize();
        final long blockCount = stat.getBlockCount();

        return blockSize * blockCount;
    }

    /**
     * Get the downloads directory in the external storage, creating it if needed.
     * 
     * @param context The current activity.
     * @return The downloads directory.
     */
    public static File getDownloadsDirectory(final Context context) {
        File rootDir = Environment.getExternalStorageDirectory();
        File androidDriveCacheDir = new File(rootDir, Configuration.getDownloadDirectory());
        if (!androidDriveCacheDir.exists()) {
            // mkdir creates only the last path level, and its result is not checked.
            androidDriveCacheDir.mkdir();
        }
        return androidDriveCacheDir;
    }

    /**
     * Delete a specified directory and all the files within it.
     * 
     * @param dir The directory to be deleted.
     * @return True if all the files are deleted and the directory too.
     */
    public static boolean deleteDir(File dir) {
        // Children are deleted depth-first because delete() removes only empty directories. The
        // first failure stops the walk and leaves the remaining entries. A plain file skips the
        // loop and is deleted directly.
        if (dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Overwrites dst with src through file channels. Returns true when at least one byte was
     * transferred, so an empty source gives false. Both streams are closed even when the transfer
     * throws.
     */
    public static boolean copyFile(final File src, final File dst) throws IOException {
        FileChannel fcsrc = null;
        FileChannel fchash = null;

        FileInputStream fis = null;
        FileOutputStream fos = null;
        // Copy files
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);

            fcsrc = fis.getChannel();
            fchash = fos.getChannel();

            boolean result = fcsrc.transferTo(0, fcsrc.size(), fchash) > 0;

            return result;

        } finally {
            if (fos != null) {
                fos.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

}
