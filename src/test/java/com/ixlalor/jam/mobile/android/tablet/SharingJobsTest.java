package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.TokenEditText;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Sharing jobs from the app's start, logged in to the stand-in as jdoe: share files by mail and by
 * link, share a folder, and the sharings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        StubServer server = StubServer.start(0, 0, folder.newFolder("storage"), new File("stubs/server/data"));
        app = new AppDriver(server);
        new File(server.storageRoot("jdoe"), "My files/report.txt").createNewFile();
        app.launch();
        app.logIn("jdoe", "secret", "ws1");
    }

    @After
    public void tearDown() throws Exception {
        app.server.stop();
        AppTestSupport.resetSingletons();
    }

    @Test
    public void sharingFilesByMailSendsToTypedPickedAndDeviceRecipients() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Activity share = startFromProperties("report.txt", 0);
        TokenEditText tokens = (TokenEditText) share.findViewById(R.id.tokenEditText);
        type(tokens.getEditText(), "someone@example.org,");
        pickFromAddressBook(share, 0, "Anna Smith");
        pickFromAddressBook(share, 1, "Team");
        Intent device = chooseAddressBook(share, 1);
        assertEquals(Intent.ACTION_PICK, device.getAction());
        Shadows.shadowOf(share).receiveResult(device, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
        assertEquals(4, tokens.getAdapter().getCount());
        ((EditText) share.findViewById(R.id.editTxtDescription)).setText("Quarterly report");
        ((EditText) share.findViewById(R.id.editTxtMessage)).setText("Here it is");
        ((Spinner) share.findViewById(R.id.spinDuration)).setSelection(1);
        ((CheckBox) share.findViewById(R.id.cBoxNotifDl)).performClick();
        ((CheckBox) share.findViewById(R.id.cBoxUsePassword)).performClick();
        ((EditText) share.findViewById(R.id.editTxtPassword)).setText("pw");
        ((CheckBox) share.findViewById(R.id.cBoxLimitNbDl)).performClick();
        ((EditText) share.findViewById(R.id.editTxtNbDl)).setText("3");

        menu(share, R.id.menu_valid_share);
        awaitFinished(share);
        assertEquals(share.getString(R.string.SHARE_BY_MAIL_CREATED), ShadowToast.getTextOfLatestToast());

        Sharing sharing = (Sharing) showSharings().getListView().getItemAtPosition(0);
        assertEquals("Quarterly report", sharing.getName());
        assertEquals(Sharing.SharingType.SHARE_BY_MAIL, sharing.getType());
        assertTrue(sharing.getEndDate() != null);
        Set<String> mails = new TreeSet<String>();
        for (Contact contact : sharing.getContacts()) {
            mails.add(contact.getEmail());
        }
        assertEquals("[anna@example.com, carol@example.net, paul@example.com, someone@example.org]", mails.toString());
        assertEquals("Quarterly report", detailsText(R.id.txtViewName));
    }

    // ------------------------------------------------------------------------------------------

    /** The device address book: one contact (id 5) and its e-mail. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/contacts/5")) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] { 5L, "Carol Jones" });
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
            if ("5".equals(args[0])) {
                cursor.addRow(new Object[] { "carol@example.net" });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ListView files() {
        return (ListView) fragment(app.activity(), "files:right").getView().findViewById(R.id.itemList);
    }

    private static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            String label = row instanceof Item ? ((Item) row).getName() : ((Contact) row).getDisplayName().trim();
            if (name.equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row of this name once it is listed. */
    private static void tap(final ListView list, final String name) {
        AppDriver.waitFor(() -> position(list, name) >= 0);
        int p = position(list, name);
        list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
        ShadowLooper.idleMainLooper();
    }

    /** Opens "My files" in the files tab. */
    private void openMyFiles() {
        tap(files(), "My files");
        AppDriver.waitFor(() -> position(files(), "report.txt") >= 0);
        app.idle();
    }

    /**
     * Shows the properties of a file of "My files", taps Share and the entry at this position of
     * its menu (0 by mail, 1 by link), and starts the screen it asks for.
     */
    private Activity startFromProperties(String name, int entry) {
        openMyFiles();
        tap(files(), name);
        fragment(app.activity(), "files:right").getView().findViewById(R.id.btnShare).performClick();
        chooseInMenu(entry);
        return start(Shadows.shadowOf(app.activity()).getNextStartedActivity());
    }

    private static void chooseInMenu(int entry) {
        ShadowLooper.idleMainLooper();
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        entries.performItemClick(null, entry, entries.getItemIdAtPosition(entry));
        ShadowLooper.idleMainLooper();
    }

    /** Builds the started activity in the same app, and waits for its setup. */
    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            final FragmentActivity activity = (FragmentActivity) Robolectric
                    .buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                            intent).setup().get();
            AppDriver.waitFor(() -> fragment(activity, "progressDialog") == null);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /** Taps the address book button and the source at this position; returns the intent. */
    private static Intent chooseAddressBook(Activity share, int source) {
        share.findViewById(R.id.btnAdressBook).performClick();
        chooseInMenu(source);
        return Shadows.shadowOf(share).getNextStartedActivityForResult().intent;
    }

    /** Picks a contact (spinner position 0) or a group (1) of this name in the app's address book. */
    private static void pickFromAddressBook(Activity share, int type, String name) {
        Intent intent = chooseAddressBook(share, 0);
        FragmentActivity picker = (FragmentActivity) start(intent);
        ListFragment list = (ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fragmentPicker);
        ((Spinner) list.getView().findViewById(R.id.spinContactType)).setSelection(type);
        ShadowLooper.idleMainLooper();
        tap(list.getListView(), name);
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(share).receiveResult(intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
    }

    /** Chooses an item of the activity's menu, as a tap on it does. */
    private static void menu(Activity activity, int id) {
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void awaitFinished(final Activity activity) {
        AppDriver.waitFor(() -> activity.isFinishing());
    }

    private String detailsText(int id) {
        return ((TextView) fragment(app.activity(), "sharings:right").getView().findViewById(id)).getText().toString();
    }

    /** Selects the sharings tab and waits for the server's list. */
    private ListFragment showSharings() {
        com.actionbarsherlock.app.ActionBar bar = ((com.actionbarsherlock.app.SherlockFragmentActivity) app.activity())
                .getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if ("sharings".equals(bar.getTabAt(i).getTag())) {
                bar.getTabAt(i).select();
            }
        }
        app.idle();
        final ListFragment list = (ListFragment) fragment(app.activity(), "sharings:left");
        AppDriver.waitFor(() -> list.getListAdapter().getCount() > 0);
        return list;
    }
}
