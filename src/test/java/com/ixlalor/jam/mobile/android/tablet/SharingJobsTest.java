/*
 * Drives the tablet app end to end under Robolectric against a StubServer started for each test.
 * setUp places report.txt in the user's "My files", launches the app and logs in, and tearDown
 * closes the AppDriver. Each test walks the screens by building the activities the app starts and
 * handing results back through Robolectric shadows. It then checks the outcome in the UI, through
 * toasts, dialogs, list rows and the details pane. It also checks through OperationServiceV2 calls
 * whose answers a ResultCatcher awaits. Helpers share the `app` field and the main looper, and
 * most of them idle the looper after acting so that posted work runs before the next assertion.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.ResultCatcher;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ContactWrapper;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByLinkParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams.ShareByMailOption;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.TokenEditText;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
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

    /**
     * A fresh directory for each test, removed by JUnit afterwards; it holds the server's storage
     * and the named pipe one test makes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built in setUp and used by every helper for the server, the current activity, the activity
     * controller and idling.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // Storage goes under the temporary folder, so each test gets its own storage directory,
        // while the shared data is read from stubs/server/data, a path relative to the working
        // directory.
        StubServer server = StubServer.start(0, 0, folder.newFolder("storage"), new File("stubs/server/data"));
        app = new AppDriver(server);
        // Made before the app launches, so the first listing of "My files" already shows it;
        // createNewFile needs "My files" to exist under the storage root, or it throws an
        // IOException.
        new File(server.storageRoot("jdoe"), "My files/report.txt").createNewFile();
        app.launch();
        // Every test starts logged in, with launch done before logIn.
        app.logIn("jdoe", "secret", "ws1");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void sharingFilesByMailSendsToTypedPickedAndDeviceRecipients() throws Exception {
        // Registers DeviceContacts under the contacts authority, so the device-book pick below
        // resolves contact 5 to an e-mail address.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Entry 0 of the Share menu opens the share by mail screen.
        Activity share = startFromProperties("report.txt", 0);
        TokenEditText tokens = (TokenEditText) share.findViewById(R.id.tokenEditText);
        // The trailing separator closes the typed address into a token; the count of 4 checked
        // below includes it.
        type(tokens.getEditText(), "someone@example.org,");
        // Source 0 is the app's address book; pick then finds the picker screen this tap started.
        chooseAddressBook(share, 0);
        pick(share, 0, "Anna Smith");
        chooseAddressBook(share, 0);
        // Spinner position 1 lists groups, so this token is a group rather than a single contact.
        pick(share, 1, "Team");
        chooseAddressBook(share, 1);
        // The device source starts a system pick activity, which Robolectric does not run, so its
        // result is handed back by hand below.
        Intent device = Shadows.shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, device.getAction());
        Shadows.shadowOf(share).receiveResult(device, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
        // One token each: the typed address, the picked contact, the picked group and the device
        // contact.
        assertEquals(4, tokens.getAdapter().getCount());
        ((EditText) share.findViewById(R.id.editTxtDescription)).setText("Quarterly report");
        ((EditText) share.findViewById(R.id.editTxtMessage)).setText("Here it is");
        ((Spinner) share.findViewById(R.id.spinDuration)).setSelection(1);
        ((CheckBox) share.findViewById(R.id.cBoxNotifDl)).performClick();
        ((CheckBox) share.findViewById(R.id.cBoxUsePassword)).performClick();
        ((EditText) share.findViewById(R.id.editTxtPassword)).setText("pw");
        ((CheckBox) share.findViewById(R.id.cBoxLimitNbDl)).performClick();
        ((EditText) share.findViewById(R.id.editTxtNbDl)).setText("3");

        // Sending only starts the work; awaitFinished waits until the screen finishes itself, and
        // only then is the toast read.
        menu(share, R.id.menu_valid_share);
        awaitFinished(share);
        assertEquals(share.getString(R.string.SHARE_BY_MAIL_CREATED), ShadowToast.getTextOfLatestToast());

        // The only sharing made sits at row 0; showSharings returns once the list has a row.
        Sharing sharing = (Sharing) showSharings().getListView().getItemAtPosition(0);
        assertEquals("Quarterly report", sharing.getName());
        assertEquals(Sharing.SharingType.SHARE_BY_MAIL, sharing.getType());
        // The duration chosen with the spinner gives the sharing an end date.
        assertTrue(sharing.getEndDate() != null);
        // A TreeSet sorts the addresses and folds duplicates, so the check holds whatever order
        // the contacts come back in.
        Set<String> mails = new TreeSet<String>();
        for (Contact contact : sharing.getContacts()) {
            mails.add(contact.getEmail());
        }
        assertEquals("[anna@example.com, carol@example.net, paul@example.com, someone@example.org]", mails.toString());
        // The details pane is read with no row tapped, so the tab fills it on its own once the
        // list has loaded.
        assertEquals("Quarterly report", detailsText(R.id.txtViewName));
    }

    @Test
    public void sharingAFolderGivesTheChosenRightsToTheContact() throws Exception {
        // The folder and its file are made on the server before "My files" is opened, so they
        // appear in its first listing.
        File project = new File(app.server.storageRoot("jdoe"), "My files/Project");
        project.mkdir();
        new File(project, "plan.txt").createNewFile();
        openMyFiles();
        // The folder's Item is kept so its content can be queried later from the other account.
        Item folder = (Item) files().getItemAtPosition(position(files(), "Project"));
        // Ticking the row starts the selection's action mode, whose share-by-folder item then
        // starts the share screen.
        check("Project");
        actionModeItem(R.id.menu_share_by_folder);
        Activity share = start(Shadows.shadowOf(app.activity()).getNextStartedActivity());
        // Unlike the mail screen, this button goes straight to the picker, so no source menu is
        // chosen.
        share.findViewById(R.id.btnAdressBook).performClick();
        pick(share, 0, "Anna Smith");
        ((CheckBox) share.findViewById(R.id.cbxDelete)).performClick();
        ((CheckBox) share.findViewById(R.id.cbxShare)).performClick();

        // The checks below expect no delete or share right, so the two clicks above untick boxes
        // that start ticked.
        menu(share, R.id.menu_valid_share);
        awaitFinished(share);
        assertEquals(share.getString(R.string.SHARE_BY_FOLDER_CREATED), ShadowToast.getTextOfLatestToast());

        // Anna, signed in, finds the folder's file with the rights given.
        ResultCatcher<User> signIn = new ResultCatcher<User>();
        // Signs in through the same service singleton as the contact just picked, so the folder
        // content below is read from that account's side.
        OperationServiceV2.getInstance().tryAuthentication("asmith", "secret", "ws1", signIn);
        signIn.await();
        ResultCatcher<List<Item>> content = new ResultCatcher<List<Item>>();
        OperationServiceV2.getInstance().getFolderContent(folder, content);
        // The folder holds only plan.txt, so row 0 is it.
        Item plan = content.await().get(0);
        assertEquals("plan.txt", plan.getName());
        assertTrue(plan.hasReadPermission() && plan.hasWritePermission() && plan.hasModifyPermission());
        // Delete and share stay off whether asked through the has-getters or through
        // checkDeletePermission.
        assertFalse(plan.hasDeletePermission() || plan.hasSharePermission() || plan.checkDeletePermission(null));
    }

    @Test
    public void sharingFilesByLinkShowsAndCopiesTheLink() throws Exception {
        // Entry 1 of the Share menu opens the share by link screen.
        Activity share = startFromProperties("report.txt", 1);
        ((Spinner) share.findViewById(R.id.spinDuration)).setSelection(1);
        ((CheckBox) share.findViewById(R.id.cBoxUsePassword)).performClick();
        ((EditText) share.findViewById(R.id.editTxtPassword)).setText("pw");

        // The latest dialog here is the Share menu picked above; the wait below needs a newer one
        // to tell that the link's dialog is up.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu(share, R.id.menu_valid_share);
        // The link is copied, then shown (a loading dialog is shown before, while it is asked for).
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        // Waiting on both conditions keeps the dialog from being read before it has replaced the
        // earlier ones.
        AppDriver.waitFor(() -> clipboard.getPrimaryClip() != null && ShadowAlertDialog.getLatestAlertDialog() != menu);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link points at the server's HTTP port on the loopback address; the link itself is
        // the failure message if the check fails.
        assertTrue(link, link.startsWith("http://127.0.0.1:" + app.server.httpPort() + "/easyshare/link/"));
        assertEquals(share.getString(R.string.SHARE_BY_LINK_CREATED) + link,
                ((TextView) Shadows.shadowOf(shown).getView()).getText().toString());
        // The positive button dismisses the dialog and finishes the screen; idling runs that
        // finish.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(share.isFinishing());

        Sharing sharing = (Sharing) showSharings().getListView().getItemAtPosition(0);
        assertEquals(Sharing.SharingType.SHARE_BY_LINK, sharing.getType());
        // 86400000 ms is one day, and rounding absorbs the seconds the test takes: with spinner
        // position 1 the end lies 7 days out, so for example 604,790,000 ms left gives 6.9999
        // days, which rounds to 7.
        assertEquals(7, Math.round((sharing.getEndDate().getTime() - System.currentTimeMillis()) / 86400000.0));
    }

    @Test
    public void theSharingsListLoadsTwentyAtATimeAndKeepsItsCache() throws Exception {
        // 45 sharings made straight on the server: two full pages of 20 and a last page of 5.
        for (int i = 0; i < 45; i++) {
            shareByLink();
        }
        ListFragment list = showSharings();
        // The list starts with one page of 20.
        AppDriver.waitFor(() -> list.getListAdapter().getCount() == 20);
        // The load-next row is the parent of its progress bar.
        View loadNext = (View) list.getView().findViewById(R.id.progressBar).getParent();
        // Each tap loads one more page, 20 to 40 and then the last 5 to 45; the row stays enabled
        // until that short page.
        for (int expected : new int[] { 40, 45 }) {
            assertTrue(loadNext.isEnabled());
            loadNext.performClick();
            AppDriver.waitFor(() -> list.getListAdapter().getCount() == expected);
        }
        // After a page shorter than 20 there is nothing more to load.
        assertFalse(loadNext.isEnabled());

        // Refresh drops the extra pages and reloads only the first 20.
        menu(app.activity(), R.id.menu_refresh);
        AppDriver.waitFor(() -> list.getListAdapter().getCount() == 20);
        // Kept to compare with the row shown offline.
        Sharing newest = (Sharing) list.getListAdapter().getItem(0);

        // Offline, the sharings tab shows the first page kept from the server.
        Shadows.shadowOf((ConnectivityManager) app.activity().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network, leaving the tab and coming back rebuilds the sharings list from
        // what was kept rather than from the server.
        selectTab("files");
        ListFragment again = showSharings();
        assertEquals(20, again.getListAdapter().getCount());
        assertEquals(newest, again.getListAdapter().getItem(0));
        // Row 0 holds id 45, the last of the 45 made, so the list runs newest first.
        assertEquals(45, newest.getId());
    }

    @Test
    public void aSharingIsResentAndDisabledFromItsDetails() throws Exception {
        // The sharing is made straight through the service, not the form: one item by its server
        // id, one online contact of id 7, an empty body and the name "Weekly".
        ShareByMailParams params = new ShareByMailParams();
        params.items = new Item[] { new Item(app.server.itemId("jdoe", "My files/report.txt"), 0, 0, 0) };
        params.contacts = new ContactWrapper[] { new ContactWrapper(7, ContactWrapper.Type.ONLINE_CONTACT) };
        params.mailTitle = "Report";
        params.mailBody = "";
        params.options = new HashMap<ShareByMailOption, Object>();
        params.options.put(ShareByMailOption.SHARING_NAME, "Weekly");
        ResultCatcher<ShareByMailParams> created = new ResultCatcher<ShareByMailParams>();
        OperationServiceV2.getInstance().createShareByMail(params, created);
        created.await();
        ListFragment list = showSharings();
        // The details pane shows row 0, the only sharing, as enabled.
        assertEquals("Weekly", detailsText(R.id.txtViewName));
        assertEquals(app.activity().getString(R.string.ENABLED), detailsText(R.id.txtViewStatus));

        // Resend answers later, so the wait is for the first toast.
        menu(app.activity(), R.id.menu_resend);
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.activity().getString(R.string.SHARING_MAIL_RESENDED), ShadowToast.getTextOfLatestToast());

        // Disable asks for confirmation first, and the positive button gives it.
        menu(app.activity(), R.id.menu_disable);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the answer update both the details pane and the list row.
        app.idle();
        assertEquals(app.activity().getString(R.string.DISABLED), detailsText(R.id.txtViewStatus));
        assertFalse(((Sharing) list.getListAdapter().getItem(0)).isEnabled());
        // A disabled sharing's menu no longer offers disable, so the action call returns false.
        assertFalse(app.activity().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL,
                R.id.menu_disable, 0));

        // The server keeps the sharing disabled, under its name.
        menu(app.activity(), R.id.menu_refresh);
        // The refresh reloads from the server, so row 0 now shows what the server kept.
        app.idle();
        Sharing reloaded = (Sharing) list.getListAdapter().getItem(0);
        assertFalse(reloaded.isEnabled());
        assertEquals("Weekly", reloaded.getName());
    }

    @Test
    public void theMailFormRefusesWhatTheCodeRefuses() throws Exception {
        // DeviceContacts again, this time for contact 6, which has no e-mail.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Activity share = startFromProperties("report.txt", 0);
        EditText recipients = ((TokenEditText) share.findViewById(R.id.tokenEditText)).getEditText();
        // With no recipient, validation refuses before anything is sent.
        assertRefused(share, R.string.NO_CONTACT_SPECIFIED);
        // The separator makes the field check the word at once and toast it as invalid, without
        // adding a token.
        type(recipients, "nobody;");
        assertEquals("nobody" + share.getString(R.string.IS_NOT_VALID_EMAIL), ShadowToast.getTextOfLatestToast());
        // Contact 6 has no e-mail row in DeviceContacts, so picking it raises an alert instead of
        // a token.
        chooseAddressBook(share, 1);
        Shadows.shadowOf(share).receiveResult(Shadows.shadowOf(share).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "6")));
        assertEquals(share.getString(R.string.SELECTED_CONTACT_HAS_NO_EMAIL), latestAlert());
        // Clears the field so that only one valid address follows.
        recipients.setText("");
        type(recipients, "someone@example.org;");
        ((EditText) share.findViewById(R.id.editTxtDescription)).setText("");
        // An empty description is refused.
        assertRefused(share, R.string.EMPTY_DESCRIPTION);
        ((EditText) share.findViewById(R.id.editTxtDescription)).setText("Report");
        ((CheckBox) share.findViewById(R.id.cBoxUsePassword)).performClick();
        // A ticked password box with no password is refused.
        assertRefused(share, R.string.INVALID_PASSWORD);
        ((EditText) share.findViewById(R.id.editTxtPassword)).setText("pw");
        ((CheckBox) share.findViewById(R.id.cBoxLimitNbDl)).performClick();
        // A ticked downloads limit with no number is refused.
        assertRefused(share, R.string.INVALID_DOWNLOADS_LIMIT);

        ResultCatcher<List<Sharing>> listed = new ResultCatcher<List<Sharing>>();
        // The first page of 20 sharings on the server is empty, so none of the refused forms
        // reached it.
        OperationServiceV2.getInstance().listSharings(0, 20, listed);
        assertTrue(listed.await().isEmpty());
    }

    @Test
    public void aShareTheServerRefusesKeepsItsForm() throws Exception {
        Activity share = startFromProperties("report.txt", 0);
        TokenEditText tokens = (TokenEditText) share.findViewById(R.id.tokenEditText);
        // One valid recipient token.
        type(tokens.getEditText(), "someone@example.org;");
        // Deleting the file on the server after the form is filled makes the server refuse the
        // share.
        new File(app.server.storageRoot("jdoe"), "My files/report.txt").delete();

        menu(share, R.id.menu_valid_share);
        // The error arrives as a toast once the request fails.
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(share.getString(R.string.ERROR)));
        // The screen stays open and keeps its token.
        assertFalse(share.isFinishing());
        assertEquals(1, tokens.getAdapter().getCount());
    }

    @Test
    public void aDisablingTheServerMissesIsUndone() throws Exception {
        shareByLink();
        ListFragment list = showSharings();
        // The server stops after the list is shown, so the disable request cannot reach it.
        app.server.stop();

        menu(app.activity(), R.id.menu_disable);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The row is put back to enabled after the failure.
        assertTrue(((Sharing) list.getListAdapter().getItem(0)).isEnabled());
        assertEquals(app.activity().getString(R.string.ENABLED), detailsText(R.id.txtViewStatus));
        // The disable action is offered again.
        assertTrue(menuWith(app.activity().getWindow().getDecorView(), R.id.menu_disable) != null);
    }

    @Test
    public void aDisablingThatEndsAfterTheScreenClosesStillDisablesTheSharing() throws Exception {
        shareByLink();
        showSharings();
        // A download into a pipe holds the operation queue until the test reads the pipe.
        File pipe = new File(folder.getRoot(), "held");
        // mkfifo is an external command, so this needs a system that has it; waitFor lets the pipe
        // exist before it is used.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        Item report = new Item(app.server.itemId("jdoe", "My files/report.txt"), 0, 0, 0);
        // Writing into a named pipe blocks until a reader opens it, so this download stays in the
        // operation queue and the disable below waits behind it.
        OperationServiceV2.getInstance().downloadItem(report, pipe, new ResultCatcher<File>());

        menu(app.activity(), R.id.menu_disable);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling hands the disable to the queue before the screen goes.
        ShadowLooper.idleMainLooper();
        // The activity is destroyed while its disable is still waiting.
        app.controller.pause().stop().destroy();
        // Opening the pipe for reading releases the blocked download; the stream is closed at
        // once, as its bytes are not needed.
        new FileInputStream(pipe).close();
        ResultCatcher<List<Sharing>> listed = new ResultCatcher<List<Sharing>>();
        // The server's list shows the sharing disabled, so the queued disable ran without its
        // screen.
        OperationServiceV2.getInstance().listSharings(0, 20, listed);
        assertFalse(listed.await().get(0).isEnabled());
    }

    @Test
    public void theShareActionsFollowTheSelection() throws Exception {
        // The empty folder gives a folder row beside report.txt.
        new File(app.server.storageRoot("jdoe"), "My files/Project").mkdir();
        // The root "My files" row, ticked alone, enables neither action; the second check unticks
        // it.
        check("My files");
        assertShareActions(false, false);
        check("My files");
        openMyFiles();
        // One file ticked: share on, share by folder off.
        check("report.txt");
        assertShareActions(true, false);
        // A file and a folder together: both off.
        check("Project");
        assertShareActions(false, false);
        // Unticking the file leaves only the folder, which enables both.
        check("report.txt");
        assertShareActions(true, true);
    }

    // ------------------------------------------------------------------------------------------

    /** The device address book: contacts 5, with an e-mail, and 6, without. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Contact lookups, whose path is under /contacts/, get one row: the id from the URI's
            // last segment and one fixed name. MatrixCursor.addRow throws IllegalArgumentException
            // unless the projection has exactly two columns.
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] { Long.valueOf(uri.getLastPathSegment()), "Carol Jones" });
                return cursor;
            }
            // Any other query is answered as an e-mail lookup whose first selection argument is
            // the contact id; only "5" gets an address, so contact 6 yields an empty cursor. The
            // arguments must not be null.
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

    /**
     * The list of the files tab's right-hand fragment, looked up on each call so that it follows
     * whichever fragment holds the "files:right" tag.
     */
    private ListView files() {
        return (ListView) fragment(app.activity(), "files:right").getView().findViewById(R.id.itemList);
    }

    private static Fragment fragment(FragmentActivity activity, String tag) {
        // Returns null when no fragment has the tag.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Rows may be Items or Contacts, and contact names are trimmed before comparing. Returns the
     * first match or -1; any other row type throws a ClassCastException.
     */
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
        // Rows may arrive from the server later, hence the wait.
        AppDriver.waitFor(() -> position(list, name) >= 0);
        int p = position(list, name);
        // A row view is made from the adapter and passed to the click, so the click needs no
        // laid-out child views.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
        // Runs the work the click posted.
        ShadowLooper.idleMainLooper();
    }

    /** Opens "My files" in the files tab. */
    private void openMyFiles() {
        tap(files(), "My files");
        // Waiting for report.txt tells that the folder's content has loaded.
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
        // Once the file is tapped, its properties show in the right-hand fragment; its Share
        // button opens a menu dialog.
        fragment(app.activity(), "files:right").getView().findViewById(R.id.btnShare).performClick();
        chooseInMenu(entry);
        return start(Shadows.shadowOf(app.activity()).getNextStartedActivity());
    }

    private static void chooseInMenu(int entry) {
        // Idles first so the menu dialog is shown and is the latest one.
        ShadowLooper.idleMainLooper();
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Clicks by position with no view, which the dialog's list accepts as its choice.
        entries.performItemClick(null, entry, entries.getItemIdAtPosition(entry));
        ShadowLooper.idleMainLooper();
    }

    /** Builds the started activity in the same app, and waits for its setup. */
    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            // The activity class is loaded from the intent's component name; setup takes it
            // through create, start and resume.
            final FragmentActivity activity = (FragmentActivity) Robolectric
                    .buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                            intent).setup().get();
            // Waits until no fragment tagged progressDialog remains, that is, until the screen's
            // loading ends.
            AppDriver.waitFor(() -> fragment(activity, "progressDialog") == null);
            return activity;
        } catch (ClassNotFoundException e) {
            // A missing class fails the test.
            throw new AssertionError(e);
        }
    }

    private static void type(EditText field, String text) {
        // Characters are appended one at a time so that listeners on the field react to each one
        // as to a key press, above all to the separator that ends an address.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /** Taps the address book button and the source at this position (0 the app's, 1 the device's). */
    private static void chooseAddressBook(Activity share, int source) {
        share.findViewById(R.id.btnAdressBook).performClick();
        chooseInMenu(source);
    }

    /**
     * Picks a contact (spinner position 0) or a group (1) of this name in the address book screen
     * the share screen has started.
     */
    private static void pick(Activity share, int type, String name) {
        // The intent the share screen started for a result is taken here.
        Intent intent = Shadows.shadowOf(share).getNextStartedActivityForResult().intent;
        FragmentActivity picker = (FragmentActivity) start(intent);
        ListFragment list = (ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fragmentPicker);
        ((Spinner) list.getView().findViewById(R.id.spinContactType)).setSelection(type);
        // Idles so the list reloads for the chosen type.
        ShadowLooper.idleMainLooper();
        tap(list.getListView(), name);
        // A pick finishes the picker.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the share screen as the system
        // would do.
        Shadows.shadowOf(share).receiveResult(intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
    }

    /** Chooses an item of the activity's menu, as a tap on it does. */
    private static void menu(Activity activity, int id) {
        // Fails the test unless the menu handled the item.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void awaitFinished(final Activity activity) {
        // Waits until the screen has called finish.
        AppDriver.waitFor(() -> activity.isFinishing());
    }

    private String detailsText(int id) {
        // Reads a text view of the sharings tab's right-hand details fragment.
        return ((TextView) fragment(app.activity(), "sharings:right").getView().findViewById(id)).getText().toString();
    }

    private static String latestAlert() {
        // Throws a NullPointerException if no alert dialog has been shown.
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void assertRefused(Activity share, int message) {
        // Tries to send; a refusal shows an alert with the message and keeps the screen open.
        menu(share, R.id.menu_valid_share);
        assertEquals(share.getString(message), latestAlert());
        assertFalse(share.isFinishing());
    }

    /** Ticks or unticks the row of this name in the files tab. */
    private void check(String name) {
        AppDriver.waitFor(() -> position(files(), name) >= 0);
        int p = position(files(), name);
        // Clicks the checkbox of a fresh row view; the list's selection follows the click.
        files().getAdapter().getView(p, null, files()).findViewById(R.id.cbxItem).performClick();
        app.idle();
    }

    private void assertShareActions(boolean share, boolean shareFolder) {
        View decor = app.activity().getWindow().getDecorView();
        // menuWith returns null when no action menu holds the item, which fails here with a
        // NullPointerException.
        assertEquals(share, menuWith(decor, R.id.menu_share).findItem(R.id.menu_share).isEnabled());
        assertEquals(shareFolder, menuWith(decor, R.id.menu_share_by_folder).findItem(R.id.menu_share_by_folder)
                .isEnabled());
    }

    /** Chooses an item of the selection's action mode, as a tap on it does. */
    private void actionModeItem(int id) {
        // Idles first so the action mode's menu is in the view tree.
        ShadowLooper.idleMainLooper();
        // Fails unless the item was handled.
        assertTrue(menuWith(app.activity().getWindow().getDecorView(), id).performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Menu menuWith(View view, int id) {
        // A depth-first search of the view tree for an ActionMenuView whose menu holds the item;
        // the first found in child order wins, and null means none holds it.
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            return ((ActionMenuView) view).getMenu();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = menuWith(((ViewGroup) view).getChildAt(i), id);
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    /** A share by link of report.txt, made on the server. */
    private void shareByLink() {
        // Only the items are set.
        ShareByLinkParams params = new ShareByLinkParams();
        params.items = new Item[] { new Item(app.server.itemId("jdoe", "My files/report.txt"), 0, 0, 0) };
        ResultCatcher<String> created = new ResultCatcher<String>();
        OperationServiceV2.getInstance().createShareByLink(params, created);
        // Blocks until the server answers, so the sharing exists before the next step.
        created.await();
    }

    private void selectTab(String tag) {
        ActionBar bar = ((SherlockFragmentActivity) app.activity()).getSupportActionBar();
        // Selects every tab whose tag matches; idling then runs the tab change.
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (tag.equals(bar.getTabAt(i).getTag())) {
                bar.getTabAt(i).select();
            }
        }
        app.idle();
    }

    /** Selects the sharings tab and waits for a list. */
    private ListFragment showSharings() {
        selectTab("sharings");
        final ListFragment list = (ListFragment) fragment(app.activity(), "sharings:left");
        // Waits for a first row, so a test needs at least one sharing before calling this.
        AppDriver.waitFor(() -> list.getListAdapter().getCount() > 0);
        return list;
    }
}
