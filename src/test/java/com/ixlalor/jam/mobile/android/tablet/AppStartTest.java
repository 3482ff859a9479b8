/*
 * Drives the app through AppDriver against a StubServer started for each test on fresh temporary
 * storage, and checks the first screen the launcher activity shows and what a logged-in user sees.
 * setUp builds the server and the driver before each test, and tearDown closes the driver
 * afterwards, so every test starts from an empty storage folder plus the data directory. The first
 * test ends by saving a screenshot of the login dialog. The second seeds a file into jdoe's
 * storage before launch and then reads the rows of the file list once they have loaded.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.tablet.iveco.IvecoApplication;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start, as the README's start command runs it: the launcher activity, the login
 * dialog pointed at the stand-in server, and a screenshot of it (to the file named by the
 * start.screenshot property).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * A new temporary folder per test keeps each run's server storage apart from every other run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // The server writes into a fresh "storage" folder under the rule's folder and reads its
        // data from stubs/server/data, relative to the working directory.
        StubServer server = StubServer.start(0, 0, folder.newFolder("storage"), new File("stubs/server/data"));
        app = new AppDriver(server);
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when the test fails, so the driver is closed either way.
        app.close();
    }

    @Test
    public void theAppStartsToTheLoginDialog() throws Exception {
        FragmentActivity activity = app.launch();

        // Robolectric creates the application class named in the manifest, so this checks that the
        // build's manifest names IvecoApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof IvecoApplication);
        assertTrue(activity instanceof GlobalActivity);
        // Right after launch, and before the driver points the app at the server, the splash
        // screen is still shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
        app.pointAtServer(false);
        // When the start.screenshot property is unset, the image goes to target/start.png.
        app.screenshot(new File(System.getProperty("start.screenshot", "target/start.png")), "loginDialog");
    }

    @Test
    public void loggingInShowsTheRootFolderContent() throws Exception {
        // The file is created in jdoe's storage before launch, so it is already there when the
        // root folder is first listed after login.
        new File(app.server.storageRoot("jdoe"), "notes.txt").createNewFile();
        final FragmentActivity activity = app.launch();
        app.logIn("jdoe", "secret", "ws1");

        // A finished login removes the dialog fragment and sets the splash screen to GONE, not
        // just INVISIBLE.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loginDialog"));
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
        final Fragment content = activity.getSupportFragmentManager().findFragmentByTag("files:right");
        assertNotNull(content);
        // The list fills asynchronously, so the test polls until it has at least one row before
        // reading any of them.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) content.getView().findViewById(R.id.itemList)).getCount() > 0;
            }
        });
        ListView list = (ListView) content.getView().findViewById(R.id.itemList);
        // Each name is followed by ';', for example "My files;notes.txt;", so a check can match a
        // name up to its separator.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((Item) list.getItemAtPosition(i)).getName()).append(';');
        }
        // The joined names are also the failure message, so a miss shows the whole list.
        assertTrue(names.toString(), names.toString().contains("notes.txt;"));
        assertTrue(names.toString(), names.toString().contains("My files;"));
    }
}
