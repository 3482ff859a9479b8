package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.net.Uri;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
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
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.ModifyItemActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.PreviewItemActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.SendOnlineActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.treeview.TreeViewList;
import stubserver.StubServer;

/**
 * The jobs of the files tab, from the app's start, logged in to the stand-in server as jdoe.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;
    private FragmentActivity activity;
    private File storage;

    /** A spinner selection reaches its listener on the next layout, as on a device. */
    @BeforeClass
    public static void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void fakeSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void setUp() throws Exception {
        app = new AppDriver(StubServer.start(0, 0, folder.newFolder("storage"), new File("stubs/server/data")));
        storage = app.server.storageRoot("jdoe");
    }

    /** The PostOffice is shared by the activities of the process: the screens of a test stop listening. */
    @After
    public void tearDown() throws Exception {
        if (app.controller != null) {
            app.controller.pause().stop().destroy();
        }
        app.server.stop();
        AppTestSupport.resetSingletons();
    }

    @Test
    public void browseFoldersSortAndShowThumbnails() throws Exception {
        // Created in this order, newest last (the stand-in dates items by their creation).
        write("My files/Reports/q1.txt", 10);
        write("My files/Big.bin", 2000);
        write("My files/notes.txt", 300);
        image("My pictures/cat.png", 400, 200);
        start();
        shows("My files;My music;My pictures;");

        open("My files");
        shows("Reports;Shared with Anna;Big.bin;notes.txt;");
        // The tree follows: its sub-folders are listed, and a tap opens one.
        TreeViewList tree = (TreeViewList) activity.findViewById(R.id.folderTree);
        int reports = treeRow(tree, "Reports");
        tree.performItemClick(tree.getChildAt(reports), reports, tree.getItemIdAtPosition(reports));
        shows("q1.txt;");
        view(R.id.imgBtnUp).performClick();
        shows("Reports;Shared with Anna;Big.bin;notes.txt;");
        activity.onBackPressed();
        shows("My files;My music;My pictures;");
        activity.onBackPressed();
        shows("My files;My music;My pictures;");
        assertEquals(activity.getString(R.string.BACK_ONE_MORE_TIME_TO_EXIT), ShadowToast.getTextOfLatestToast());

        open("My files");
        shows("Reports;Shared with Anna;Big.bin;notes.txt;");
        ((Spinner) view(R.id.spinnerOrderBy)).setSelection(1);
        shows("Big.bin;notes.txt;Reports;Shared with Anna;");
        ((Spinner) view(R.id.spinnerOrderBy)).setSelection(2);
        shows("notes.txt;Big.bin;Reports;Shared with Anna;");

        // Thumbnails: the stand-in scales the stored image to 200 pixels.
        activity.onBackPressed();
        open("My pictures");
        shows("cat.png;");
        view(R.id.toggleListThumbnails).performClick();
        assertEquals(View.VISIBLE, view(R.id.itemGrid).getVisibility());
        final AbsListView grid = shown();
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.imgIcon);
                return icon.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 200;
            }
        });
        Item cat = (Item) grid.getItemAtPosition(0);
        assertTrue(JamStorageManager.getInstance().getThumbnailFileForItem(cat, Configuration.ThumbnailSize.SMALL)
                .exists());
    }

    @Test
    public void createRenameAndDelete() throws Exception {
        write("My files/notes.txt", 10);
        write("My files/todo.txt", 10);
        write("My files/old.txt", 10);
        start();
        open("My files");

        menu(R.id.menu_create_folder);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, "a:b");
        assertEquals(activity.getString(R.string.ITEM_NAME_INVALID), latestToast());
        menu(R.id.menu_create_folder);
        type(ShadowAlertDialog.getLatestAlertDialog(), "Plans");
        shows("Plans;Shared with Anna;notes.txt;old.txt;todo.txt;");
        assertTrue(new File(storage, "My files/Plans").isDirectory());

        check("notes.txt");
        menu(R.id.menu_rename);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, "todo.txt");
        assertEquals(activity.getString(R.string.ITEM_NAME_ALREADY_EXISTS), latestToast());
        // The dialog comes back with the name refused.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        type(dialog, "minutes.txt");
        shows("Plans;Shared with Anna;minutes.txt;old.txt;todo.txt;");
        assertTrue(new File(storage, "My files/minutes.txt").isFile());

        check("old.txt");
        check("todo.txt");
        menu(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows("Plans;Shared with Anna;minutes.txt;");
        assertFalse(new File(storage, "My files/old.txt").exists());
        assertFalse(new File(storage, "My files/todo.txt").exists());
    }


    @Test
    public void uploadFromTheChooserAndFromAnotherApp() throws Exception {
        File local = folder.newFile("upload.txt");
        File second = folder.newFile("second.txt");
        start();
        open("My files");
        shows("Shared with Anna;");

        menu(R.id.menu_upload);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        assertEquals("upload.txt " + activity.getString(R.string.RUNNING_TRANSFERT), latestToast());
        // The upload ends in the background; the folder is then shown again with the new file.
        shows("Shared with Anna;upload.txt;");
        assertTrue(new File(storage, "My files/upload.txt").isFile());
        assertEquals(activity.getString(R.string.UPLOAD_FINISHED), lastNotification().tickerText);

        // Another application shares a file: the user picks the folder, then uploads there.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(second));
        FragmentActivity popup = Robolectric.buildActivity(SendOnlineActivity.class, send).setup().get();
        final ListView folders = (ListView) popup.findViewById(android.R.id.list);
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folders.getCount() == 3;
            }
        });
        folders.performItemClick(folders.getChildAt(0), 0, folders.getItemIdAtPosition(0));
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folders.getCount() == 2 && ((Item) folders.getItemAtPosition(1)).getName().equals("upload.txt");
            }
        });
        popup.findViewById(R.id.btnUpload).performClick();
        assertTrue(popup.isFinishing());
        shows("Shared with Anna;second.txt;upload.txt;");
        assertTrue(new File(storage, "My files/second.txt").isFile());
    }

    @Test
    public void downloadOpenAndSaveForOfflineUse() throws Exception {
        write("My files/notes.txt", 300);
        start();
        open("My files");
        shows("Shared with Anna;notes.txt;");

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        check("notes.txt");
        menu(R.id.menu_download_on_disk);
        assertEquals(activity.getString(R.string.FILES_WILL_DOWNLOAD_IN_FOLDER), latestToast());
        final File downloaded = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        waitForFile(downloaded, 300);

        // A viewer of plain text is installed: the file is downloaded and handed to it.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        open("notes.txt");
        assertEquals(activity.getString(R.string.OPEN_WITH), ((Button) view(R.id.btnOpen)).getText().toString());
        view(R.id.btnOpen).performClick();
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent viewIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals("text/plain", viewIntent.getType());
        assertEquals(300, new File(viewIntent.getData().getPath()).length());

        check("notes.txt");
        menu(R.id.menu_save_locally);
        // The saved copy is listed in the saved files folder, at the top of the tree.
        TreeViewList tree = (TreeViewList) activity.findViewById(R.id.folderTree);
        int saved = treeRow(tree, activity.getString(R.string.SAVED_FILES));
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowProgressDialog.getLatestDialog() == null || !ShadowProgressDialog.getLatestDialog().isShowing();
            }
        });
        tree.performItemClick(tree.getChildAt(saved), saved, tree.getItemIdAtPosition(saved));
        shows("notes.txt;");
        File copy = new File(((Item) shown().getItemAtPosition(0)).getPath());
        assertEquals(300, copy.length());

        // Its local copy is deleted after confirmation.
        check("notes.txt");
        menu(R.id.menu_local_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows("");
        assertFalse(copy.exists());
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
        waitForLock("notes.txt", true);
        assertEquals(View.VISIBLE, row("notes.txt").findViewById(R.id.imgLock).getVisibility());
        check("notes.txt");
        menu(R.id.menu_lock_unlock);
        waitForLock("notes.txt", false);

        // Online edit: the server's form is shown, and the file is unlocked when the user leaves it.
        open("report.docx");
        view(R.id.btnModify).performClick();
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        long report = app.server.itemId("jdoe", "My files/report.docx");
        assertTrue(form.getStringExtra("zoho_url").endsWith("/easyshare/private/editor/" + report));
        assertTrue(app.server.isLocked(report));
        ActivityController<ModifyItemActivity> editor = Robolectric.buildActivity(ModifyItemActivity.class, form).setup();
        editor.get().finish();
        shadowOf(activity).receiveResult(form, shadowOf(editor.get()).getResultCode(),
                shadowOf(editor.get()).getResultIntent());
        waitForLock("report.docx", false);

        check("Shared with Anna");
        menu(R.id.menu_mark_sync);
        assertEquals(activity.getString(R.string.MARK_TO_SYNC_OK), latestToast());
        assertTrue(DAOFactory.getItemDAO().get((Item) shown().getItemAtPosition(0)).isSyncEnabled());
    }

    @Test
    public void previewImagesInTheGalleryAndPlayAVideo() throws Exception {
        image("My pictures/a.png", 400, 300);
        image("My pictures/b.png", 300, 400);
        write("My pictures/clip.mp4", 5000);
        start();
        open("My pictures");
        shows("a.png;b.png;clip.mp4;");
        open("a.png");
        assertEquals(activity.getString(R.string.VISUALIZE), ((Button) view(R.id.btnOpen)).getText().toString());
        view(R.id.btnOpen).performClick();
        final PreviewItemActivity preview = Robolectric.buildActivity(PreviewItemActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
        final Item a = (Item) shown().getItemAtPosition(0);
        final Item b = (Item) shown().getItemAtPosition(1);
        // Pages show the stand-in's slideshow images.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JamStorageManager.getInstance().getThumbnailFileForItem(a, Configuration.ThumbnailSize.MEDIUM)
                        .exists();
            }
        });

        // Paging moves the thumbnail strip and the title along.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((Gallery) preview.findViewById(R.id.gallery)).getSelectedItemPosition());
        assertEquals("b.png", preview.getSupportActionBar().getTitle());

        // HD: the file itself is downloaded for the page shown.
        menu(preview, R.id.menu_hd_preview);
        waitForFile(JamStorageManager.getInstance().getLocalFileForItem(b), new File(storage, "My pictures/b.png")
                .length());

        // A video plays in place of the gallery, and its controls hide with the interface.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE) {
                page = pager.getChildAt(i);
            }
        }
        page.findViewById(R.id.btnPlay).performClick();
        ShadowLooper.idleMainLooper();
        final View controls = preview.findViewById(R.id.customMediaPlayer);
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controls.getVisibility() == View.VISIBLE;
            }
        });
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, controls.getVisibility());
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
        app.server.stop();

        menu(R.id.menu_rename);
        type(ShadowAlertDialog.getLatestAlertDialog(), "minutes.txt");
        // Refused, or cut off: either is told.
        List<String> told = Arrays.asList(activity.getString(R.string.NETWORK_ISSUE), activity.getString(R.string.ERROR));
        assertTrue(told.contains(latestToast()));
        menu(R.id.menu_create_folder);
        type(ShadowAlertDialog.getLatestAlertDialog(), "Plans");
        assertTrue(told.contains(latestToast()));
    }

    @Test
    public void theContentListensOnceAfterAPopupCoveredIt() throws Exception {
        start();
        // A popup activity pauses the screen without stopping it.
        app.controller.pause().resume();
        app.idle();
        int listeners = 0;
        for (Object holder : (List<?>) field(((JamActivity) activity).getJamPostOffice(), "listeners")) {
            if ((Integer) field(holder, "messageType") == 12) {
                listeners++;
            }
        }
        assertEquals(1, listeners);
    }

    @Test
    public void theNoThirdPartyPolicyKeepsFilesFromOtherApps() throws Exception {
        File data = folder.newFolder("data");
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        File options = new File(data, "options.xml");
        Files.write(options.toPath(), new String(Files.readAllBytes(options.toPath()), "UTF-8").replace(
                "name=\"blocked\" value=\"false\" enable=\"false\"", "name=\"blocked\" value=\"true\" enable=\"true\"")
                .getBytes("UTF-8"));
        app.server.stop();
        app = new AppDriver(StubServer.start(0, 0, folder.newFolder("other"), data));
        storage = app.server.storageRoot("jdoe");
        write("My files/notes.txt", 10);
        image("My files/cat.png", 20, 20);
        start();
        open("My files");
        open("notes.txt");
        assertEquals(activity.getString(R.string.OPEN_WITH), ((Button) view(R.id.btnOpen)).getText().toString());
        assertFalse(view(R.id.btnOpen).isEnabled());
        // The app's own preview stays.
        open("cat.png");
        assertTrue(view(R.id.btnOpen).isEnabled());
    }

    // ------------------------------------------------------------------------------------------

    private void start() throws Exception {
        activity = app.launch();
        app.logIn("jdoe", "secret", "ws1");
    }

    private File write(String path, int size) throws Exception {
        Thread.sleep(5);
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    private File image(String path, int width, int height) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void waitForFile(final File file, final long length) {
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() == length;
            }
        });
    }

    private void waitForLock(final String name, final boolean locked) {
        final long id = app.server.itemId("jdoe", "My files/" + name);
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.server.isLocked(id) == locked && ((Item) shown().getItemAtPosition(position(name))).isLocked() == locked;
            }
        });
    }

    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.get(all.size() - 1);
    }

    private View view(int id) {
        return activity.getSupportFragmentManager().findFragmentByTag("files:right").getView().findViewById(id);
    }

    private AbsListView shown() {
        return (AbsListView) (view(R.id.itemList).getVisibility() == View.VISIBLE ? view(R.id.itemList)
                : view(R.id.itemGrid));
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        AbsListView list = shown();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((Item) list.getItemAtPosition(i)).getName()).append(';');
        }
        return names.toString();
    }

    /** Waits until the folder content lists these names, in this order. */
    private void shows(final String expected) {
        try {
            AppDriver.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return names().equals(expected);
                }
            });
        } catch (AssertionError e) {
            assertEquals(expected, names());
        }
    }

    /** The row or cell shown for this name. */
    private View row(final String name) {
        final View[] row = new View[1];
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AbsListView list = shown();
                for (int i = 0; i < list.getChildCount(); i++) {
                    Object item = list.getChildAt(i).findViewById(R.id.cbxItem).getTag();
                    if (item != null && ((Item) item).getName().equals(name)) {
                        row[0] = list.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    private int position(final String name) {
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names().contains(name + ";");
            }
        });
        AbsListView list = shown();
        for (int i = 0; i < list.getCount(); i++) {
            if (((Item) list.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not in " + names());
    }

    private void open(String name) {
        AbsListView list = shown();
        int position = position(name);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private void check(String name) {
        row(name).findViewById(R.id.cbxItem).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int treeRow(ListView tree, String name) {
        for (int i = 0; i < tree.getCount(); i++) {
            if (((Item) tree.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not in the tree");
    }

    private void menu(int id) {
        menu(activity, id);
    }

    /** Taps a menu entry of the action bar, or of the selection's action mode, once enabled. */
    private static void menu(final Activity activity, final int id) {
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Menu menu = findMenu(activity.getWindow().getDecorView(), id);
                return menu != null && menu.findItem(id).isEnabled();
            }
        });
        findMenu(activity.getWindow().getDecorView(), id).performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private static Menu findMenu(View view, int id) {
        if (view instanceof ActionMenuView && view.isShown() && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            return ((ActionMenuView) view).getMenu();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = findMenu(((ViewGroup) view).getChildAt(i), id);
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    /** Types in the dialog's text field and taps OK, then waits for the server's answer. */
    private void type(final AlertDialog dialog, String text) {
        EditText field = (EditText) findView(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(text);
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null || !dialog.isShowing();
            }
        });
        app.idle();
    }

    private String latestToast() {
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    private static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
