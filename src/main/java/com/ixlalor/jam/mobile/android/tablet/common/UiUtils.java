/*
 * Static helpers for the tablet UI, with no state shared between calls except the log tag. The
 * dialog and toast helpers build, show and return Android dialogs and toasts, and the dialogs are
 * titled with the app name. The tab helpers reach through private action bar fields by reflection
 * and call setSelection on the compact tab spinner, choosing the Sherlock or native path by the
 * bar's runtime type. The icon helpers map an Item's folder flag, content type, name and sync
 * status to drawable ids at three sizes. The rest hit-test a screen point against a view and size
 * popup windows in pixels derived from dip.
 */
package com.ixlalor.jam.mobile.android.tablet.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.app.ActionBarImpl;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.tablet.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * GUI tools
 * 
 * 
 */
public class UiUtils {

    /**
     * Log tag used by every warning the reflection helpers write.
     */
    private static final String TAG = "UIUtils";

    /**
     * Create a {@link ProgressDialog} waiting for user interaction
     * 
     * @param context
     * @param message
     * @return
     */
    public static ProgressDialog showLoadingDialog(final Context context, final String message) {
        final ProgressDialog loading = new ProgressDialog(context);
        // Not cancelable, so the back key cannot dismiss it: the caller owns the returned dialog
        // and must dismiss it when loading ends.
        loading.setCancelable(false);
        loading.setTitle(R.string.app_name);
        // Indeterminate mode shows a spinner with no progress value, so callers never need to
        // report a percentage.
        loading.setIndeterminate(true);
        loading.setMessage(message);
        // Shown before returning, so the caller receives a dialog that is already visible.
        loading.show();
        return loading;
    }

    /**
     * Create a {@link ProgressDialog} for loading
     * 
     * @param context
     * @return
     */
    public static ProgressDialog showLoadingDialog(final Context context) {
        // Uses the localized LOADING string as the message, then follows the same path as the
        // two-argument overload.
        return showLoadingDialog(context, context.getString(R.string.LOADING));
    }

    /**
     * Set correct selected tab
     * 
     * @param bar
     * @param index
     */
    public static void actionBarCompacTabHack(final ActionBar bar, final int index) {
        // ActionBarImpl is Sherlock's own implementation and holds the tab scroll view directly.
        // Any other bar is handled by the native path, which first unwraps a platform action bar
        // from its mActionBar field.
        if (bar instanceof ActionBarImpl) {
            // Sherlock
            actionBarCompactTabHackSherlock(bar, index);
        } else {
            // Native
            actionBarCompactTabHackNative(bar, index);
        }
    }

    /**
     * Set correct selected tab for sherlock
     * 
     * @param bar
     * @param index
     */
    public static void actionBarCompactTabHackSherlock(final ActionBar bar, final int index) {
        // Reflection chain: bar, then its mTabScrollView, then that view's mTabSpinner, then
        // setSelection(index). getDeclaredField searches only the exact runtime class and not its
        // superclasses, so a subclass of the expected class ends in NoSuchFieldException and is
        // only logged.
        try {
            final Field mTabScrollViewField = bar.getClass().getDeclaredField("mTabScrollView");
            mTabScrollViewField.setAccessible(true);

            // If this field is null, the getClass call on the next line throws
            // NullPointerException, which is caught below.
            final Object mTabScrollView = mTabScrollViewField.get(bar);

            final Field mTabSpinnerField = mTabScrollView.getClass().getDeclaredField("mTabSpinner");
            mTabSpinnerField.setAccessible(true);

            final Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);

            // Unlike getDeclaredField, getMethod finds public methods inherited from superclasses,
            // so setSelection need not be declared on the spinner's own class.
            final Method setSelectionMethod = mTabSpinner.getClass().getMethod("setSelection", new Class[] { int.class });
            // The int is boxed for invoke and unboxed again. An exception thrown inside
            // setSelection arrives wrapped in InvocationTargetException.
            setSelectionMethod.invoke(mTabSpinner, index);
        } catch (final NoSuchFieldException e) {
            // Each caught failure is logged as a warning and swallowed, so the caller continues
            // and the selected tab stays as it was. Exceptions of types not listed here still
            // propagate.
            Log.w(TAG, e);
        } catch (final IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (final IllegalAccessException e) {
            Log.w(TAG, e);
        } catch (final NoSuchMethodException e) {
            Log.w(TAG, e);
        } catch (final InvocationTargetException e) {
            Log.w(TAG, e);
        } catch (final NullPointerException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Set correct selected tab for native
     * 
     * @param bar
     * @param index
     */
    public static void actionBarCompactTabHackNative(final ActionBar bar, final int index) {
        try {
            // One extra hop compared with the Sherlock path: the wrapper's mActionBar field holds
            // the platform action bar, and its mTabScrollView is then read the same way.
            final Field mActionBarField = bar.getClass().getDeclaredField("mActionBar");
            mActionBarField.setAccessible(true);

            final Object mActionBarImpl = mActionBarField.get(bar);

            final Field mTabScrollViewField = mActionBarImpl.getClass().getDeclaredField("mTabScrollView");
            mTabScrollViewField.setAccessible(true);

            final Object mTabScrollView = mTabScrollViewField.get(mActionBarImpl);

            final Field mTabSpinnerField = mTabScrollView.getClass().getDeclaredField("mTabSpinner");
            mTabSpinnerField.setAccessible(true);

            final Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);

            final Method setSelectionMethod = mTabSpinner.getClass().getMethod("setSelection", new Class[] { int.class });
            setSelectionMethod.invoke(mTabSpinner, index);
        } catch (final NoSuchFieldException e) {
            // Same policy as the Sherlock path: the listed failures are logged and swallowed.
            Log.w(TAG, e);
        } catch (final IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (final IllegalAccessException e) {
            Log.w(TAG, e);
        } catch (final NoSuchMethodException e) {
            Log.w(TAG, e);
        } catch (final InvocationTargetException e) {
            Log.w(TAG, e);
        } catch (final NullPointerException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Display an {@link AlertDialog}
     * 
     * @param context
     * @param message
     * @return
     */
    public static AlertDialog showAlertDialog(final Context context, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(R.string.app_name);
        // A null listener means the OK button only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        // Builder.show creates the dialog, shows it and returns it, so the caller can dismiss it
        // later.
        return builder.show();
    }

    /**
     * Display a {@link Toast}
     * 
     * @param context
     * @param message
     * @return
     */
    public static Toast showToast(final Context context, final String message) {
        // Defaults to the short duration.
        return showToast(context, message, false);
    }

    /**
     * Display a {@link Toast}
     * 
     * @param context
     * @param message
     * @param longToast
     * @return
     */
    public static Toast showToast(final Context context, final String message, final boolean longToast) {
        // longToast selects LENGTH_LONG, otherwise LENGTH_SHORT. The toast is shown here and also
        // returned so it can be cancelled.
        final Toast toast = Toast.makeText(context, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /**
     * Returns small icons for the specified Item
     * 
     * @param item
     * @return The Id of the icon file
     */
    public static int getSmallIconForItem(Item item) {
        // Folders are matched by exact, case-sensitive content type. Files are matched by content
        // type prefix and then by name extension. For example, "image/png" gives the image icon
        // whatever the name is, while "application/pdf" named "report.pdf" reaches the extension
        // checks and gets the pdf icon.
        int id;
        if (item.isFolder()) {
            final String contentType = item.getContentType();
            // The null check has to come before the equals calls, which would throw on null. Null
            // and any unrecognised string both end in the generic folder icon.
            if (contentType == null) {
                id = R.drawable.icon_folder_small;
            } else if (contentType.equals("ROOTFOLDER")) {
                id = R.drawable.icon_folder_root_small;
            } else if (contentType.equals("DOWNLOADSFOLDER")) {
                id = R.drawable.icon_folder_downloads_small;
            } else if (contentType.equals("MYPICTUREFOLDER")) {
                id = R.drawable.icon_folder_pictures_small;
            } else if (contentType.equals("MYMUSICFOLDER")) {
                id = R.drawable.icon_folder_music_small;
            } else if (contentType.equals("MYMOVIEFOLDER")) {
                id = R.drawable.icon_folder_movies_small;
            } else if (contentType.equals("MYFOLDERSYNC")) {
                id = R.drawable.icon_folder_synchros_small;
            } else if (contentType.equals("MYFACEBOOKFOLDER")) {
                id = R.drawable.icon_folder_facebook_small;
            } else if (contentType.equals("MYPICASAFOLDER")) {
                id = R.drawable.icon_folder_picasa_small;
            } else if (contentType.equals("MYFLICKRFOLDER")) {
                id = R.drawable.icon_folder_flickr_small;
            } else if (contentType.equals("MYWINDOWSLIVEFOLDER")) {
                id = R.drawable.icon_folder_winlive_small;
            } else if (contentType.equals("MYCLOUDFOLDER")) {
                id = R.drawable.icon_folder_cloud_small;
            } else if (contentType.equals("MYCOMPUTERFOLDER")) {
                id = R.drawable.icon_folder_computer_small;
            } else {
                id = R.drawable.icon_folder_small;
            }
        } else {
            final String contentType = item.getContentType();
            // TextUtils.isEmpty treats null and "" the same way, and both give the unknown-file
            // icon.
            if (TextUtils.isEmpty(contentType)) {
                id = R.drawable.icon_file_unk_small;
            } else if (contentType.startsWith("image")) {
                id = R.drawable.icon_file_image_small;
            } else if (contentType.startsWith("audio")) {
                id = R.drawable.icon_file_audio_small;
            } else if (contentType.startsWith("video")) {
                id = R.drawable.icon_file_video_small;
            } else {
                // Other types are recognized by file extension
                final String name = item.getName();
                // Extension matching is case-sensitive, so "REPORT.DOC" falls through to the
                // unknown icon.
                if (name.endsWith(".doc") || name.endsWith(".docx")) {
                    id = R.drawable.icon_file_word_small;
                } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
                    id = R.drawable.icon_file_excel_small;
                } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
                    id = R.drawable.icon_file_ppt_small;
                } else if (name.endsWith(".pdf")) {
                    id = R.drawable.icon_file_pdf_small;
                } else {
                    id = R.drawable.icon_file_unk_small;
                }
            }
        }
        return id;
    }

    /**
     * Returns medium icons for the specified Item
     * 
     * @param item
     * @return The Id of the icon file
     */
    public static int getMediumIconForItem(Item item) {
        // Same decision table as the small icons, but returning medium drawables. Keep the three
        // size methods in step when adding a type.
        int id;
        if (item.isFolder()) {
            final String contentType = item.getContentType();
            if (contentType == null) {
                id = R.drawable.icon_folder_medium;
            } else if (contentType.equals("ROOTFOLDER")) {
                id = R.drawable.icon_folder_root_medium;
            } else if (contentType.equals("DOWNLOADSFOLDER")) {
                id = R.drawable.icon_folder_downloads_medium;
            } else if (contentType.equals("MYPICTUREFOLDER")) {
                id = R.drawable.icon_folder_pictures_medium;
            } else if (contentType.equals("MYMUSICFOLDER")) {
                id = R.drawable.icon_folder_music_medium;
            } else if (contentType.equals("MYMOVIEFOLDER")) {
                id = R.drawable.icon_folder_movies_medium;
            } else if (contentType.equals("MYFOLDERSYNC")) {
                id = R.drawable.icon_folder_synchros_medium;
            } else if (contentType.equals("MYFACEBOOKFOLDER")) {
                id = R.drawable.icon_folder_facebook_medium;
            } else if (contentType.equals("MYPICASAFOLDER")) {
                id = R.drawable.icon_folder_picasa_medium;
            } else if (contentType.equals("MYFLICKRFOLDER")) {
                id = R.drawable.icon_folder_flickr_medium;
            } else if (contentType.equals("MYWINDOWSLIVEFOLDER")) {
                id = R.drawable.icon_folder_winlive_medium;
            } else if (contentType.equals("MYCLOUDFOLDER")) {
                id = R.drawable.icon_folder_cloud_medium;
            } else if (contentType.equals("MYCOMPUTERFOLDER")) {
                id = R.drawable.icon_folder_computer_medium;
            } else {
                id = R.drawable.icon_folder_medium;
            }
        } else {
            final String contentType = item.getContentType();
            // Equivalent to the TextUtils.isEmpty test in the small-icon method.
            if (contentType == null || "".equals(contentType)) {
                id = R.drawable.icon_file_unk_medium;
            } else if (contentType.startsWith("image")) {
                id = R.drawable.icon_file_image_medium;
            } else if (contentType.startsWith("audio")) {
                id = R.drawable.icon_file_audio_medium;
            } else if (contentType.startsWith("video")) {
                id = R.drawable.icon_file_video_medium;
            } else {
                // Other types are recognized by file extension
                final String name = item.getName();
                // Same case-sensitive extension checks as the small-icon method. A null name
                // throws here too.
                if (name.endsWith(".doc") || name.endsWith(".docx")) {
                    id = R.drawable.icon_file_word_medium;
                } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
                    id = R.drawable.icon_file_excel_medium;
                } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
                    id = R.drawable.icon_file_ppt_medium;
                } else if (name.endsWith(".pdf")) {
                    id = R.drawable.icon_file_pdf_medium;
                } else {
                    id = R.drawable.icon_file_unk_medium;
                }
            }
        }
        return id;
    }

    /**
     * Returns large icons for the specified Item. Folders have no large icons.
     * 
     * @param item
     * @return The Id of the icon file or 0 for a folder
     */
    public static int getLargeIconForItem(Item item) {
        int id;
        // Folders have no large drawable. Android never assigns 0 as a resource id, so callers can
        // test the result against 0.
        if (item.isFolder()) {
            id = 0;
        } else {
            final String contentType = item.getContentType();
            if (contentType == null || "".equals(contentType)) {
                id = R.drawable.icon_file_unk_large;
            } else if (contentType.startsWith("image")) {
                id = R.drawable.icon_file_image_large;
            } else if (contentType.startsWith("audio")) {
                id = R.drawable.icon_file_audio_large;
            } else if (contentType.startsWith("video")) {
                id = R.drawable.icon_file_video_large;
            } else {
                // Other types are recognized by file extension
                final String name = item.getName();
                // Same extension rules as the other sizes, returning large drawables.
                if (name.endsWith(".doc") || name.endsWith(".docx")) {
                    id = R.drawable.icon_file_word_large;
                } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
                    id = R.drawable.icon_file_excel_large;
                } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
                    id = R.drawable.icon_file_ppt_large;
                } else if (name.endsWith(".pdf")) {
                    id = R.drawable.icon_file_pdf_large;
                } else {
                    id = R.drawable.icon_file_unk_large;
                }
            }
        }
        return id;
    }

    /**
     * Returns the sync status icon.
     * 
     * @return The Id of the icon file.
     */
    public static int getSyncIconForItem(final Item item) {
        int id;
        // Each of the four handled statuses maps to one drawable. A null status makes the switch
        // throw NullPointerException before any case is checked.
        switch (item.getSyncStatus()) {
            case TO_SYNCHRONIZE:
                id = R.drawable.icon_sync_to_sync;
                break;

            case SYNCHRONIZED:
                id = R.drawable.icon_sync_synced;
                break;

            case SYNCHRONIZING:
                id = R.drawable.icon_sync_synchronizing;
                break;

            case TEMPORARY_DISABLED:
                id = R.drawable.icon_sync_disabled;
                break;

            default:
                // Any status without a case lands here, so a new sync status needs its own case
                // and drawable or this method will throw for it.
                throw new IllegalStateException("Unknown item's sync status : " + item.getSyncStatus());
        }
        return id;
    }

    /**
     * Test if given point is inside view bound
     * 
     * @param x
     * @param y
     * @param checkedView
     * @return
     */
    public static boolean isPointInsideView(final int x, final int y, final View checkedView) {
        final int[] location = new int[2];
        // Fills location with the view's top-left corner in screen coordinates, so x and y must be
        // screen coordinates too.
        checkedView.getLocationOnScreen(location);
        // Both edges are inclusive. For a view at (100,200) of size 50x30: (150,230) is inside,
        // (151,230) is outside and (99,210) is outside.
        return x < location[0] ? false : x > location[0] + checkedView.getWidth() ? false : y < location[1] ? false
                : y > location[1] + checkedView.getHeight() ? false : true;
    }

    /**
     * Resize popup window
     * 
     * @param window
     * @param activityContext
     */
    public static void resizePopupWindow(final Window window, final Context activityContext) {
        final WindowManager wm = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // On non-phone devices the width is the larger of 600dip in pixels and 60% of the display
        // width, and the height is 80% of the display height. For a 1280x800 display at 160 dpi,
        // 600px is less than 768, giving 768x640. At 320 dpi, 600dip is 1200px, so the width
        // becomes 1200.
        if (!AndroidUtils.isPhoneDevice(activityContext)) {
            window.setLayout(Math.max(getPixelFromDip(600, activityContext), (int) (display.getWidth() * 0.6)),
                    (int) (display.getHeight() * 0.8));
            // The dialog background is replaced only on the non-phone branch; phones keep the
            // window's existing background.
            window.setBackgroundDrawableResource(R.drawable.dialog_full_holo_light);
        } else {
            // Fullscreen
            window.setLayout(display.getWidth(), display.getHeight());
        }
    }

    /**
     * Converts a value in dip to pixels.
     * 
     * @param dip the value in dip
     * @param activityContext the activity context
     * @return the value in pixel
     */
    public static int getPixelFromDip(final int dip, final Context activityContext) {
        final Resources resources = activityContext.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is Android's baseline density, where one dip is one pixel. For example, 600 dip
        // at 240 dpi gives 900.0 pixels.
        final float px = dip * (metrics.densityDpi / 160f);
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel. For
        // example, 10 dip at 120 dpi is 7.5, which becomes 8.
        return (int) (px + 0.5f);
    }
}
