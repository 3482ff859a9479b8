/*
 * Drives the tablet app's files tab from launch and login, under Robolectric, against a StubServer
 * whose storage folder for the test user the tests fill before starting. Each test seeds files
 * with write or image, calls start, then acts through helpers. The helpers find views in the
 * "files:right" fragment, tap entries of whichever ActionMenuView is shown, fill the latest
 * dialog, and poll with AppDriver.waitFor until the list, a file or the server state matches.
 * setUp starts a new server and tearDown closes the driver, so no server state carries from test
 * to test. serve must run before write or image, because it sets storage, and start must run
 * before any view helper, because it sets activity.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ActionMenuView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.FolderContentFragment;
import com.ixlalor.jam.mobile.android.tablet.ui.ModifyItemActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.PreviewItemActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.SendOnlineActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.ZoomImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.treeview.TreeViewList;
import stubserver.StubServer;

/**
 * The jobs of the files tab, from the app's start, logged in to the stand-in server as jdoe; then
 * the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

    /**
     * A fresh root for each test: it holds the server's working folder, a copied data folder when
     * one is needed, and the files handed to uploads.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built by serve with its server; a test that calls serve again stops the old server first,
     * since tearDown closes only this one.
     */
    private AppDriver app;
    /**
     * Set by start; every view, menu and toast helper reads through it.
     */
    private FragmentActivity activity;
    /**
     * The test user's folder on the server side: seeded before launch, then checked to see what an
     * upload, rename or delete did on the server.
     */
    private File storage;

    /** A spinner selection reaches its listener on the next layout, as on a device. */
    @BeforeClass
    public static void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void fakeSpinners() {
        // Cleared after the class so later test classes in the same JVM get Robolectric's default
        // spinner handling.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void setUp() throws Exception {
        // Android sets its image codecs up before an app starts; Robolectric's native ones, on
        // their first use, which two thumbnail threads at once can deadlock.
        BitmapFactory.decodeFile("stubs/server/data/jdoe-picture.png");
        // Serves the shared data folder in place; a test that needs other options serves a copy
        // instead.
        serve(new File("stubs/server/data"));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** Decoded by the host's own image codecs, as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void browseFoldersSortAndShowThumbnails() throws Exception {
        // Created in this order, newest last (the stand-in dates items by their creation).
        write("My files/Reports/q1.txt", 10);
        // write sleeps before each file, so these three get distinct, increasing creation times
        // that the date sort below depends on.
        write("My files/Big.bin", 2000);
        write("My files/notes.txt", 300);
        image("My pictures/cat.png", 400, 200);
        start();
        // The root lists the user's three top folders.
        shows("My files;My music;My pictures;");

        open("My files");
        // Folders come first, then files, each by name; the shared folder comes from the server
        // data, not from this test.
        shows("Reports;Shared with Anna;Big.bin;notes.txt;");
        // The tree follows: its sub-folders are listed, and a tap opens one.
        TreeViewList tree = (TreeViewList) activity.findViewById(R.id.folderTree);
        int reports = treeRow(tree, "Reports");
        // Taps as a user would, passing the row's view, position and id; getChildAt by position
        // holds while the tree is not scrolled.
        tree.performItemClick(tree.getChildAt(reports), reports, tree.getItemIdAtPosition(reports));
        shows("q1.txt;");
        view(R.id.imgBtnUp).performClick();
        shows("Reports;Shared with Anna;Big.bin;notes.txt;");
        back();
        shows("My files;My music;My pictures;");
        back();
        // A first Back at the root only warns with a toast instead of leaving.
        assertEquals(activity.getString(R.string.BACK_ONE_MORE_TIME_TO_EXIT), ShadowToast.getTextOfLatestToast());

        open("My files");
        shows("Reports;Shared with Anna;Big.bin;notes.txt;");
        ((Spinner) view(R.id.spinnerOrderBy)).setSelection(1);
        // Order 1 puts the larger file first (Big.bin at 2000 bytes before notes.txt at 300), with
        // the folders after the files.
        shows("Big.bin;notes.txt;Reports;Shared with Anna;");
        ((Spinner) view(R.id.spinnerOrderBy)).setSelection(2);
        // Order 2 puts the newer file first: notes.txt was written after Big.bin.
        shows("notes.txt;Big.bin;Reports;Shared with Anna;");

        // Thumbnails: the stand-in scales the stored image to 200 pixels.
        back();
        open("My pictures");
        shows("cat.png;");
        view(R.id.toggleListThumbnails).performClick();
        assertEquals(View.VISIBLE, view(R.id.itemGrid).getVisibility());
        // cat.png is 400 by 200, so scaling its longer side to 200 keeps the 2:1 ratio and gives
        // 200 by 100.
        shows(row("cat.png").findViewById(R.id.imgIcon), 200, 100);
    }

    @Test
    public void createRenameAndDelete() throws Exception {
        write("My files/notes.txt", 10);
        write("My files/todo.txt", 10);
        write("My files/old.txt", 10);
        start();
        open("My files");

        menu(R.id.menu_create_folder);
        // A name with a colon is refused with a toast, so the menu is opened again for a valid
        // name.
        type("a:b");
        assertEquals(activity.getString(R.string.ITEM_NAME_INVALID), latestToast());
        menu(R.id.menu_create_folder);
        type("Plans");
        // The new folder sorts among the folders, ahead of the files, and exists in the server
        // storage.
        shows("Plans;Shared with Anna;notes.txt;old.txt;todo.txt;");
        assertTrue(new File(storage, "My files/Plans").isDirectory());

        check("notes.txt");
        menu(R.id.menu_rename);
        type("todo.txt");
        // Renaming onto a sibling's name is refused.
        assertEquals(activity.getString(R.string.ITEM_NAME_ALREADY_EXISTS), latestToast());
        // The dialog comes back for another name.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        type("minutes.txt");
        shows("Plans;Shared with Anna;minutes.txt;old.txt;todo.txt;");
        assertTrue(new File(storage, "My files/minutes.txt").isFile());
        check("Plans");
        menu(R.id.menu_rename);
        type("Projects");
        shows("Projects;Shared with Anna;minutes.txt;old.txt;todo.txt;");
        assertTrue(new File(storage, "My files/Projects").isDirectory());

        check("Projects");
        check("old.txt");
        check("todo.txt");
        menu(R.id.menu_delete);
        // One confirmation deletes a folder and two files checked together.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows("Shared with Anna;minutes.txt;");
        assertFalse(new File(storage, "My files/Projects").exists());
        assertFalse(new File(storage, "My files/old.txt").exists());
        assertFalse(new File(storage, "My files/todo.txt").exists());
    }

    @Test
    public void uploadFromTheChooserAndFromAnotherApp() throws Exception {
        start();
        open("My files");
        shows("Shared with Anna;");

        choose(folder.newFile("upload.txt"));
        // The toast joins the file name and the running-transfer text.
        assertEquals("upload.txt " + activity.getString(R.string.RUNNING_TRANSFERT), latestToast());
        // The upload ends in the background; the folder is then shown again with the new file.
        shows("Shared with Anna;upload.txt;");
        assertTrue(new File(storage, "My files/upload.txt").isFile());
        // The last notification's ticker tells the end of the upload.
        assertEquals(activity.getString(R.string.UPLOAD_FINISHED), lastNotification().tickerText);

        // Another application shares files: the user picks the folder, then uploads there.
        ArrayList<Uri> files = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(folder.newFile("a.txt")),
                Uri.fromFile(folder.newFile("b.txt"))));
        // Two files arrive in EXTRA_STREAM of a multiple send; sendOnline returns once the popup
        // lists the root's three folders.
        ListView folders = sendOnline(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        folders.performItemClick(folders.getChildAt(0), 0, folders.getItemIdAtPosition(0));
        // Row 0 is My files, which now holds the shared folder and upload.txt, so two rows show
        // that its content is loaded.
        AppDriver.waitFor(() -> folders.getCount() == 2);
        Activity popup = (Activity) folders.getContext();
        popup.findViewById(R.id.btnUpload).performClick();
        // The popup closes as soon as the upload is started.
        assertTrue(popup.isFinishing());
        shows("Shared with Anna;a.txt;b.txt;upload.txt;");
    }

    /** The notification of the upload running has a cancel button. */
    @Test
    public void anUploadIsCancelledFromItsNotification() throws Exception {
        // A pipe holds the upload until the test writes in it.
        File pipe = new File(folder.getRoot(), "slow.txt");
        // Needs a host with mkfifo; reading the pipe blocks until data is written and the writer
        // closes.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        FileOutputStream[] writer = new FileOutputStream[1];
        new Thread(() -> {
            try {
                // Opening a FIFO for writing blocks until a reader opens it, so writer[0] is set
                // only once the app has begun reading the upload; the one-element array lets the
                // thread hand the stream back.
                writer[0] = new FileOutputStream(pipe);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        start();
        open("My files");
        shows("Shared with Anna;");
        choose(pipe);
        AppDriver.waitFor(() -> writer[0] != null);
        assertEquals(activity.getString(R.string.UPLOADING), lastNotification().tickerText);

        AppTestSupport.cancelTransfer(lastNotification());
        // The ten bytes and the close end the blocked read, so the upload can return and act on
        // the cancel.
        writer[0].write(new byte[10]);
        writer[0].close();
        // String.valueOf because the blank Notification from lastNotification has a null ticker.
        AppDriver.waitFor(() -> activity.getString(R.string.UPLOAD_CANCELED).equals(
                String.valueOf(lastNotification().tickerText)));
        assertFalse(new File(storage, "My files/slow.txt").exists());
    }

    @Test
    public void downloadOpenAndSaveForOfflineUse() throws Exception {
        write("My files/notes.txt", 300);
        start();
        open("My files");
        shows("Shared with Anna;notes.txt;");

        // External storage reports 1000 blocks, all free, and is marked mounted before the
        // download to disk.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        check("notes.txt");
        menu(R.id.menu_download_on_disk);
        assertEquals(activity.getString(R.string.FILES_WILL_DOWNLOAD_IN_FOLDER), latestToast());
        // Polls until the Downloads folder holds the full 300 bytes, not only the first part.
        waitForFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "notes.txt"), 300);

        // A viewer of plain text is installed: the file is downloaded and handed to it.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        // Registers an activity that handles ACTION_VIEW of text/plain, so the panel's button
        // offers OPEN_WITH.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        open("notes.txt");
        assertEquals(activity.getString(R.string.OPEN_WITH), ((Button) view(R.id.btnOpen)).getText().toString());
        view(R.id.btnOpen).performClick();
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals("text/plain", viewIntent.getType());
        // The started intent points at a local copy of the whole file.
        assertEquals(300, new File(viewIntent.getData().getPath()).length());

        check("notes.txt");
        menu(R.id.menu_save_locally);
        // Saving runs under a progress dialog; its closing marks the end of the copy.
        AppDriver.waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
        // The saved copy is listed in the saved files folder, at the top of the tree.
        TreeViewList tree = (TreeViewList) activity.findViewById(R.id.folderTree);
        int saved = treeRow(tree, activity.getString(R.string.SAVED_FILES));
        tree.performItemClick(tree.getChildAt(saved), saved, tree.getItemIdAtPosition(saved));
        shows("notes.txt;");
        // The listed item's path is the local copy itself.
        File copy = new File(((Item) shown().getItemAtPosition(0)).getPath());
        assertEquals(300, copy.length());

        // It is renamed on the device only, to a name that no other saved file has.
        Files.write(new File(copy.getParentFile(), "other.txt").toPath(), new byte[1]);
        check("notes.txt");
        menu(R.id.menu_rename);
        type("other.txt");
        assertEquals(activity.getString(R.string.ITEM_NAME_ALREADY_EXISTS), latestToast());
        type("notes-local.txt");
        shows("notes-local.txt;other.txt;");
        File renamed = new File(copy.getParentFile(), "notes-local.txt");
        assertEquals(300, renamed.length());
        assertFalse(copy.exists());
        // The copy is renamed on the device only; the server keeps notes.txt under its old name.
        assertTrue(new File(storage, "My files/notes.txt").isFile());

        // Its local copy is deleted after confirmation.
        check("notes-local.txt");
        menu(R.id.menu_local_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows("other.txt;");
        assertFalse(renamed.exists());
    }

    @Test
    public void lockModifyOnlineAndMarkForSync() throws Exception {
        write("My files/notes.txt", 10);
        write("My files/report.docx", 10);
        start();
        open("My files");
        shows("Shared with Anna;notes.txt;report.docx;");

        check("notes.txt");
        menu(R.id.menu_lock_unlock);
        // waitForLock requires both the server and the listed item to agree.
        waitForLock("notes.txt", true);
        assertEquals(View.VISIBLE, row("notes.txt").findViewById(R.id.imgLock).getVisibility());
        check("notes.txt");
        menu(R.id.menu_lock_unlock);
        waitForLock("notes.txt", false);

        // Online edit: the server's form is shown, and the file is unlocked when the user leaves it.
        open("report.docx");
        view(R.id.btnModify).performClick();
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Looks up the id the server gave this file, to match it against the editor URL.
        long report = app.server.itemId("jdoe", "My files/report.docx");
        assertTrue(form.getStringExtra("zoho_url").endsWith("/easyshare/private/editor/" + report));
        // Opening the editor locks the file on the server.
        assertTrue(app.server.isLocked(report));
        ActivityController<ModifyItemActivity> editor = Robolectric.buildActivity(ModifyItemActivity.class, form)
                .setup();
        editor.get().finish();
        shadowOf(activity).receiveResult(form, shadowOf(editor.get()).getResultCode(),
                shadowOf(editor.get()).getResultIntent());
        waitForLock("report.docx", false);

        check("Shared with Anna");
        menu(R.id.menu_mark_sync);
        assertEquals(activity.getString(R.string.MARK_TO_SYNC_OK), latestToast());
        // Waits until the stored item, read back through the DAO, has sync enabled.
        AppDriver.waitFor(() -> DAOFactory.getItemDAO().get((Item) shown().getItemAtPosition(0)).isSyncEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewImagesInTheGalleryAndPlayAVideo() throws Exception {
        image("My pictures/a.png", 400, 300);
        image("My pictures/b.png", 300, 400);
        write("My pictures/clip.mp4", 5000);
        start();
        open("My pictures");
        shows("a.png;b.png;clip.mp4;");
        Item a = (Item) shown().getItemAtPosition(0);
        Item b = (Item) shown().getItemAtPosition(1);
        open("a.png");
        // The properties panel shows the small thumbnail.
        shows(view(R.id.detailsBox).findViewById(R.id.imgIcon), 200, 150);
        assertEquals(activity.getString(R.string.VISUALIZE), ((Button) view(R.id.btnOpen)).getText().toString());
        view(R.id.btnOpen).performClick();
        PreviewItemActivity preview = Robolectric.buildActivity(PreviewItemActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
        // Pages show the stand-in's slideshow images (never enlarged), decoded.
        Field drawable = ZoomImage.class.getDeclaredField("drawable");
        drawable.setAccessible(true);
        // Passes once a page tagged with item a holds a decoded 400 by 300 bitmap, the file's own
        // size.
        AppDriver.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i).findViewById(R.id.image);
                Object shown = drawable.get(page);
                if (a.equals(page.getTag()) && shown instanceof BitmapDrawable
                        && ((BitmapDrawable) shown).getBitmap().getWidth() == 400
                        && ((BitmapDrawable) shown).getBitmap().getHeight() == 300) {
                    return true;
                }
            }
            return false;
        });

        // Paging moves the thumbnail strip and the title along.
        pager.setCurrentItem(1, false);
        // Moves without animation, then runs the queued page-change callbacks so the strip and
        // title update.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((Gallery) preview.findViewById(R.id.gallery)).getSelectedItemPosition());
        assertEquals("b.png", preview.getSupportActionBar().getTitle());

        // HD: the file itself is downloaded for the page shown.
        menu(preview, R.id.menu_hd_preview);
        // Passes once the local file for b reaches the length of b.png on the server.
        waitForFile(JamStorageManager.getInstance().getLocalFileForItem(b),
                new File(storage, "My pictures/b.png").length());

        // A video plays in place of the gallery, and its controls hide with the interface.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        // The pager keeps neighbouring pages as children, so each child is checked and only a
        // visible play button is tapped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View play = pager.getChildAt(i).findViewById(R.id.btnPlay);
            if (play.getVisibility() == View.VISIBLE) {
                play.performClick();
            }
        }
        AppDriver.waitFor(() -> preview.findViewById(R.id.customMediaPlayer) != null
                && preview.findViewById(R.id.customMediaPlayer).getVisibility() == View.VISIBLE);
        // Advancing the main looper by six seconds lets the interface hide itself.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.customMediaPlayer).getVisibility());
        assertFalse(preview.getSupportActionBar().isShowing());
    }

    // ------------------------------------------------------------------------------------------
    // Rules and error paths
    // ------------------------------------------------------------------------------------------

    /** Failures raised before any server answer carry no server code. */
    @Test
    public void unreachableServerFailuresAreToldToTheUser() throws Exception {
        write("My files/notes.txt", 10);
        start();
        open("My files");
        check("notes.txt");
        // Stopped once the folder is shown, so both actions below fail without any server answer.
        app.server.stop();
        // Refused, or cut off: either is told.
        List<String> told = Arrays.asList(activity.getString(R.string.NETWORK_ISSUE),
                activity.getString(R.string.ERROR));

        menu(R.id.menu_rename);
        type("minutes.txt");
        assertTrue(told.contains(latestToast()));
        menu(R.id.menu_create_folder);
        type("Plans");
        assertTrue(told.contains(latestToast()));
    }

    @Test
    public void uploadsGoOnlyWhereTheFolderTakesThem() throws Exception {
        start();
        shows("My files;My music;My pictures;");
        // At the root the upload entry is disabled.
        assertFalse(findMenu(activity.getWindow().getDecorView(), R.id.menu_upload).findItem(R.id.menu_upload)
                .isEnabled());
        ListView folders = sendOnline(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                Intent.EXTRA_STREAM, Uri.fromFile(folder.newFile("a.txt"))));
        ((Activity) folders.getContext()).findViewById(R.id.btnUpload).performClick();
        // A share into the root is refused with a dialog.
        assertEquals(activity.getString(R.string.CANNOT_IMPORT_IN_THIS_FOLDER),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A picture album takes pictures only.
        open("My pictures");
        shows("");
        menu(R.id.menu_create_folder);
        type("Holidays");
        open("Holidays");
        shows("");
        Intent chooser = choose(folder.newFile("notes.txt"));
        // The chooser's inner intent asks only for images when the folder is a picture album.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals("notes.txt " + activity.getString(R.string.FILETYPE_NOT_SUPPORTED_FOR_THIS_FOLDER),
                latestToast());
        // The refused file never reaches the server storage.
        assertFalse(new File(storage, "My pictures/Holidays/notes.txt").exists());
    }

    @Test
    public void theContentListensOnceAfterAPopupCoveredIt() throws Exception {
        start();
        // A popup activity pauses the screen without stopping it.
        app.controller.pause().resume();
        app.idle();
        int listeners = 0;
        // Reads the post office's private listener list by reflection and counts the holders whose
        // messageType is 12; a pause and resume must leave one, not one per resume.
        for (Object holder : (List<?>) field(((JamActivity) activity).getJamPostOffice(), "listeners")) {
            listeners += (Integer) field(holder, "messageType") == 12 ? 1 : 0;
        }
        assertEquals(1, listeners);
    }

    @Test
    public void theNoThirdPartyPolicyKeepsFilesFromOtherApps() throws Exception {
        File data = folder.newFolder("data");
        for (File file : new File("stubs/server/data").listFiles()) {
            // Copies the data so the options can be changed without touching the shared folder.
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        File options = new File(data, "options.xml");
        // Switches the blocked option on by exact text replacement; if that text differs, nothing
        // changes and the asserts below fail.
        Files.write(options.toPath(), new String(Files.readAllBytes(options.toPath()), "UTF-8").replace(
                "name=\"blocked\" value=\"false\" enable=\"false\"", "name=\"blocked\" value=\"true\" enable=\"true\"")
                .getBytes("UTF-8"));
        // The server from setUp is stopped here, because serve replaces app and tearDown closes
        // only the last one.
        app.server.stop();
        serve(data);
        write("My files/notes.txt", 10);
        image("My files/cat.png", 20, 20);
        start();
        open("My files");
        open("notes.txt");
        assertEquals(activity.getString(R.string.OPEN_WITH), ((Button) view(R.id.btnOpen)).getText().toString());
        // With the option on, handing the file to another app is disabled.
        assertFalse(view(R.id.btnOpen).isEnabled());
        // The app's own preview stays.
        open("cat.png");
        assertTrue(view(R.id.btnOpen).isEnabled());
    }

    // ------------------------------------------------------------------------------------------

    private void serve(File data) throws Exception {
        // Starts a StubServer on a fresh working folder of the test's temporary root, serving the
        // given data.
        app = new AppDriver(StubServer.start(0, 0, folder.newFolder(), data));
        // Every write, image and storage assertion resolves paths against this folder.
        storage = app.server.storageRoot("jdoe");
    }

    private void start() throws Exception {
        // Launches first, then logs in; the returned activity is the one all view helpers read.
        activity = app.launch();
        app.logIn("jdoe", "secret", "ws1");
    }

    private void write(String path, int size) throws Exception {
        // Spaces successive writes so their creation times differ; the date sort relies on it.
        Thread.sleep(5);
        File file = new File(storage, path);
        // Creates missing parent folders, so paths like My files/Reports/q1.txt work on an empty
        // store.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    private void image(String path, int width, int height) throws Exception {
        // Writes a black RGB PNG of the given size; it creates no parent folder, so the path's
        // folder must already exist.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(storage, path));
    }

    /** Uploads from the menu, the file chooser giving this file. */
    private Intent choose(File file) {
        menu(R.id.menu_upload);
        // The upload menu starts a chooser for a result; the file's Uri is handed back as the
        // chosen data.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return chooser;
    }

    /** Another application shares files: the folder list of the popup, at the root. */
    private static ListView sendOnline(Intent send) {
        Activity popup = Robolectric.buildActivity(SendOnlineActivity.class, send).setup().get();
        ListView folders = (ListView) popup.findViewById(android.R.id.list);
        // Three rows means the popup has loaded the root's top folders.
        AppDriver.waitFor(() -> folders.getCount() == 3);
        return folders;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared by the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void waitForFile(File file, long length) {
        // A file still being written fails the length check, so this waits for a complete copy.
        AppDriver.waitFor(() -> file.length() == length);
    }

    private void waitForLock(String name, boolean locked) {
        long id = app.server.itemId("jdoe", "My files/" + name);
        // The row's item must also reflect the lock, so the list has reloaded since the server
        // changed.
        AppDriver.waitFor(() -> app.server.isLocked(id) == locked
                && ((Item) shown().getItemAtPosition(position(name))).isLocked() == locked);
    }

    /** The latest notification; a blank one while the service replaces one with the next. */
    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // A blank notification, whose ticker is null, keeps callers' polls going instead of
        // failing on an empty list.
        return all.isEmpty() ? new Notification() : all.get(all.size() - 1);
    }

    private View view(int id) {
        // All lookups go through the files tab's right-hand fragment, where the list, grid and
        // properties panel live.
        return activity.getSupportFragmentManager().findFragmentByTag("files:right").getView().findViewById(id);
    }

    private AbsListView shown() {
        // The list and the grid are switched by the thumbnails toggle; whichever is visible is the
        // one read.
        return (AbsListView) view(view(R.id.itemList).getVisibility() == View.VISIBLE ? R.id.itemList
                : R.id.itemGrid);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < shown().getCount(); i++) {
            // Each name ends with ';', so an empty folder gives "" and the expectations compare
            // whole strings.
            names.append(((Item) shown().getItemAtPosition(i)).getName()).append(';');
        }
        return names.toString();
    }

    /**
     * Back, once the properties panel that a folder load slides out is closed (Back closes an open
     * panel first); closed at once here, as the slide's timing depends on the host.
     */
    private void back() {
        ((FolderContentFragment) activity.getSupportFragmentManager().findFragmentByTag("files:right"))
                .hidePropertiesBox(false);
        // With the panel closed, Back acts on the folder history instead of on the panel.
        activity.onBackPressed();
    }

    /** Waits until this image view shows a decoded bitmap of this size, not its placeholder. */
    private static void shows(View image, int width, int height) {
        // A placeholder drawable, or a bitmap of another size, keeps the poll going.
        AppDriver.waitFor(() -> ((ImageView) image).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth() == width
                && ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getHeight() == height);
    }

    /** Waits until the folder content lists these names, in this order. */
    private void shows(String expected) {
        try {
            AppDriver.waitFor(() -> names().equals(expected));
        } catch (AssertionError e) {
            // On timeout, asserts again so the failure shows the expected and actual lists.
            assertEquals(expected, names());
        }
    }

    /** The row or cell shown for this name. */
    private View row(String name) {
        View[] row = new View[1];
        AppDriver.waitFor(() -> {
            for (int i = 0; i < shown().getChildCount(); i++) {
                // Each row's checkbox carries its Item as tag; only rows on screen are seen, and a
                // later match replaces an earlier one.
                Object item = shown().getChildAt(i).findViewById(R.id.cbxItem).getTag();
                if (item != null && ((Item) item).getName().equals(name)) {
                    row[0] = shown().getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    private int position(String name) {
        // Waits for the name with its ';', then takes its exact index in the list.
        AppDriver.waitFor(() -> names().contains(name + ";"));
        return Arrays.asList(names().split(";")).indexOf(name);
    }

    private void open(String name) {
        int position = position(name);
        // Uses the position as a child index too, which holds while the list is not scrolled; then
        // runs the main looper so the click's work is done.
        shown().performItemClick(shown().getChildAt(position), position, shown().getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private void check(String name) {
        // Checking a row starts or extends the selection, whose action mode carries the item
        // menus.
        row(name).findViewById(R.id.cbxItem).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int treeRow(ListView tree, String name) {
        for (int i = 0; i < tree.getCount(); i++) {
            if (((Item) tree.getItemAtPosition(i)).getName().equals(name)) {
                // The first row with this name wins.
                return i;
            }
        }
        throw new AssertionError(name + " not in the tree");
    }

    private void menu(int id) {
        menu(activity, id);
    }

    /** Taps a menu entry of the action bar, or of the selection's action mode, once enabled. */
    private static void menu(Activity activity, int id) {
        AppDriver.waitFor(() -> {
            Menu menu = findMenu(activity.getWindow().getDecorView(), id);
            return menu != null && menu.findItem(id).isEnabled();
        });
        // Fires the item through its menu, as a tap would, once a shown menu has it enabled.
        findMenu(activity.getWindow().getDecorView(), id).performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private static Menu findMenu(View view, int id) {
        // Hidden menu views are skipped, so the action mode's menu is found instead of the action
        // bar's beneath it.
        if (view instanceof ActionMenuView && view.isShown() && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            return ((ActionMenuView) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = findMenu(((ViewGroup) view).getChildAt(i), id);
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /** Types in the text field of the dialog shown and taps OK, then waits for it to go. */
    private void type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        // Clears toasts, so the wait below and latestToast see only what this tap produces.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns on a toast (a refusal, with the dialog possibly still open) or on the dialog
        // closing.
        AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null || !dialog.isShowing());
    }

    private String latestToast() {
        // Polls because toasts raised by background work reach the main thread later.
        AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
