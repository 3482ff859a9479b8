/*
 * Runs the tablet address book end to end with Robolectric: each test boots the app through
 * AppDriver over a fresh StubServer, logs in, then reads state back out of the views of the
 * GlobalActivity fragments tagged addressbook:left, addressbook:right and files:right. Menu
 * actions are found by walking the decor view to its ActionMenuView, and dialogs are read and
 * answered through ShadowAlertDialog. The contact form is built as a separate activity from the
 * intent the address book started, and its result is handed back by hand. Waiting uses
 * AppDriver.waitFor or, where a passing state must be caught before the next task changes it,
 * stepUntil.
 */
package com.ixlalor.jam.mobile.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.ResultCatcher;
import com.ixlalor.jam.mobile.android.rest.common.Configuration.AddressbookEntryType;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.ui.AddressBookEditActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The address book tab, from the app's start, logged in to the stand-in as a user: its lists,
 * the details of a contact or a group, and the contact form that creates, edits and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created per test around a new StubServer and closed in tearDown.
     */
    private AppDriver app;
    /**
     * Set by start or by the turn test, and replaced after each app.turn() because a turn
     * recreates the activity; every pane helper reads fragments through it.
     */
    private GlobalActivity activity;

    @Before
    public void setUp() throws Exception {
        // Ports 0 and 0 let the server take free ports; storage starts as an empty temporary
        // folder, and accounts and contacts come from stubs/server/data.
        app = new AppDriver(StubServer.start(0, 0, folder.newFolder("storage"), new File("stubs/server/data")));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void listsCachedThenServerContactsSwitchesToGroupsFiltersAndRefreshes() throws Exception {
        start();
        // Left in the cache by an earlier session of the same user (account 42).
        Contact cached = new Contact();
        cached.setId(99);
        cached.setFirstname("Zoe");
        cached.setLastname("Cached");
        cached.setAccountId(42);
        cached.setType(Contact.TYPE_CONTACT);
        cached.setStatus(Contact.STATUS_OPENED);
        cached.setAddressbookEntryType(AddressbookEntryType.PRIVATE_CONTACT);
        // Inserted straight through the DAO before login, so the list has it to show before the
        // server answers.
        DAOFactory.getContactDAO().insert(cached);

        app.submitLogin("jdoe", "secret", "ws1");
        // The cache first, until the server's list comes and replaces it.
        stepUntil(() -> listShown() && list().getCount() > 0);
        // Checked right after stepUntil stops on the first non-empty list; a free-running wait
        // could pass this state before it is seen.
        assertEquals("Zoe Cached;", names());
        awaitNames("Anna Smith;Paul Martin;");

        // Position 1 of the type spinner lists groups; names() joins getDisplayName values, and
        // the group's display name reads " Team" with a leading space.
        spinner().setSelection(1);
        awaitNames(" Team;");
        spinner().setSelection(0);
        awaitNames("Anna Smith;Paul Martin;");

        // The icon is clicked before typing, and the filtered list is asserted with no wait, so
        // filtering must happen on setText itself.
        View search = menu(activity).findItem(R.id.menu_search).getActionView();
        search.findViewById(R.id.imgSearchIcon).performClick();
        ((EditText) search.findViewById(R.id.editTxtSearch)).setText("pau");
        assertEquals("Paul Martin;", names());

        // Added on the server meanwhile: a refresh brings it, and the filter still applies.
        Contact added = new Contact();
        added.setFirstname("Pauline");
        added.setLastname("Roy");
        added.setEmail("pauline@example.com");
        added.setAddressbookEntryType(AddressbookEntryType.PRIVATE_CONTACT);
        ResultCatcher<Contact> creation = new ResultCatcher<Contact>();
        // Created through the service, not the app's screens, and awaited so the server holds it
        // before the refresh.
        OperationServiceV2.getInstance().createOrUpdateContact(added, creation);
        creation.await();
        click(activity, R.id.menu_refresh);
        // "pau" matches Paul Martin and Pauline Roy but not Anna Smith, so two names show.
        awaitNames("Paul Martin;Pauline Roy;");
    }

    @Test
    public void showsAContactWithItsRightsAndAGroupWithItsMembers() throws Exception {
        openAddressBook("jdoe", "ws1");

        // The five flags follow rightsIn's order: read, write, modify, delete, share; the first
        // contact, Anna, is expected to have read and write.
        AppDriver.waitFor(() -> shownRights().equals("true true false false false"));
        assertTrue(detailTexts(detailsList()).contains("anna@example.com;"));

        spinner().setSelection(1);
        awaitNames(" Team;");
        // The member list fills after the group is selected, so the wait comes before checking
        // which right-hand view is visible.
        AppDriver.waitFor(() -> groupMembers().getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(View.VISIBLE, groupMembers().getVisibility());
        assertEquals(View.GONE, detailsList().getVisibility());
        String members = detailTexts(groupMembers());
        // members is passed as the failure message, so a mismatch shows the whole text.
        assertTrue(members, members.contains("Team;Anna Smith;Paul Martin;"));
    }

    /**
     * A member's rights come after the members: an open member shows them once they are in,
     * without being scrolled or opened again.
     */
    @Test
    public void aGroupMemberShowsTheRightsReadFromTheServer() throws Exception {
        openAddressBook("jdoe", "ws1");
        spinner().setSelection(1);
        awaitNames(" Team;");
        // Also waits for the loading dialog to close, so the click below is not made during a
        // load.
        AppDriver.waitFor(() -> groupMembers().getExpandableListAdapter().getGroupCount() == 2 && !showingLoading());

        // Opened again, its first member open on its account section.
        list().performItemClick(laidOut(list()).getChildAt(0), 0, list().getItemIdAtPosition(0));
        // stepUntil rather than waitFor, so the assertion below can see the rights before the
        // server's reply is applied.
        stepUntil(() -> groupMembers().getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListView members = groupMembers();
        members.expandGroup(0);
        // Selects child 1 of group 0; the remeasure and relayout at the list's own size that
        // follow make it build the child views that rightsIn searches.
        members.setSelectedChild(0, 1, true);
        members.measure(View.MeasureSpec.makeMeasureSpec(members.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(members.getHeight(), View.MeasureSpec.EXACTLY));
        members.layout(members.getLeft(), members.getTop(), members.getRight(), members.getBottom());
        // All five flags are unchecked before the rights arrive from the server.
        assertEquals("false false false false false", rightsIn(members));

        // The same views, with no further layout, must then turn to read and write.
        AppDriver.waitFor(() -> rightsIn(members).equals("true true false false false"));
    }

    @Test
    public void createsAContactFromAnEmptyAddressBook() throws Exception {
        openAddressBook("mlee", "ws2");
        // mlee's address book is empty, so names() gives "" and only the add action is offered.
        assertEquals("", names());
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_add).isVisible() && menu.findItem(R.id.menu_add).isEnabled());
        assertFalse(menu.findItem(R.id.menu_edit).isVisible() || menu.findItem(R.id.menu_delete).isVisible());

        // openForm returns the intent the address book started for a result; the form is then
        // built from that intent as its own activity.
        ShadowActivity.IntentForResult request = openForm(R.id.menu_add);
        Activity form = formActivity(request);
        // A new contact's form hides the rights section, while the edit test sees it shown for an
        // existing one.
        assertEquals(View.GONE, form.findViewById(R.id.layoutRights).getVisibility());
        type(form, R.id.editFirstName, "Eve");
        type(form, R.id.editLastName, "Adams");
        type(form, R.id.editEmail, "eve@example.com");
        save(form, request);

        // The toast and the new list entry are checked right after save, before any refresh, so
        // they come from the form's result.
        assertEquals("Contact created", ShadowToast.getTextOfLatestToast());
        assertEquals("Eve Adams;", names());
        AppDriver.waitFor(() -> detailTexts(detailsList()).contains("eve@example.com;"));
        // The server has it: its list keeps it.
        click(activity, R.id.menu_refresh);
        app.idle();
        AppDriver.waitFor(() -> !showingLoading());
        assertEquals("Eve Adams;", names());
    }

    @Test
    public void editsAContactAndItsRights() throws Exception {
        openAddressBook("jdoe", "ws1");
        AppDriver.waitFor(() -> shownRights().equals("true true false false false"));

        ShadowActivity.IntentForResult request = openForm(R.id.menu_edit);
        Activity form = formActivity(request);
        // The edit form opens on the selected contact, Anna, with modify unchecked as her details
        // showed.
        assertEquals("Anna", ((EditText) form.findViewById(R.id.editFirstName)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutRights).getVisibility());
        assertFalse(((CheckBox) form.findViewById(R.id.cbxModify)).isChecked());
        type(form, R.id.editPhone, "+44 20 0000 0001");
        ((CheckBox) form.findViewById(R.id.cbxModify)).setChecked(true);
        // With modify now checked, the rights expected after saving become "true true true false
        // false".
        save(form, request);

        assertEquals("Contact updated", ShadowToast.getTextOfLatestToast());
        AppDriver.waitFor(() -> detailTexts(detailsList()).contains("+44 20 0000 0001;"));
        // The details read the rights from the server again.
        AppDriver.waitFor(() -> shownRights().equals("true true true false false"));
    }

    /** Names are required, then a valid e-mail; the server's refusal leaves the form open. */
    @Test
    public void theFormRefusesMissingNamesABadEmailAndAServerRefusal() throws Exception {
        openAddressBook("jdoe", "ws1");
        ShadowActivity.IntentForResult request = openForm(R.id.menu_edit);
        Activity form = formActivity(request);

        type(form, R.id.editLastName, "");
        click(form, R.id.menu_valid);
        assertEquals("First name and last name cannot be empty", alertMessage());
        // The positive button only closes the alert; the form stays open for correction.
        answer(DialogInterface.BUTTON_POSITIVE);
        type(form, R.id.editLastName, "Smith");
        type(form, R.id.editEmail, "anna-at-example.com");
        click(form, R.id.menu_valid);
        assertEquals("This e-mail address is not valid", alertMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Neither validation alert finishes the form.
        assertFalse(form.isFinishing());

        // Removed from the server while the form is open.
        Contact anna = (Contact) request.intent.getSerializableExtra(AddressBookEditActivity.EXTRA_CONTACT);
        // The contact is taken from the intent that started the form and deleted through the
        // service, so the form's next save goes to a contact the server no longer has.
        ResultCatcher<Contact> removal = new ResultCatcher<Contact>();
        OperationServiceV2.getInstance().deleteContact(anna, removal);
        removal.await();
        type(form, R.id.editEmail, "anna@example.com");
        click(form, R.id.menu_valid);
        // Only the toast's prefix is checked; String.valueOf keeps a null toast from throwing
        // while waiting.
        AppDriver.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void deletesAContactAfterConfirmation() throws Exception {
        openAddressBook("jdoe", "ws1");

        // Delete acts on the contact in the details pane, Anna Smith, the first one listed.
        click(activity, R.id.menu_delete);
        assertEquals("Delete the contact Anna Smith", alertMessage());
        // The negative answer leaves both contacts in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Anna Smith;Paul Martin;", names());

        click(activity, R.id.menu_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitNames("Paul Martin;");
        // After the deletion the details pane moves on to the remaining contact, Paul.
        AppDriver.waitFor(() -> detailTexts(detailsList()).contains("paul@example.com;"));
        click(activity, R.id.menu_refresh);
        AppDriver.waitFor(() -> !showingLoading());
        assertEquals("Paul Martin;", names());
    }

    /**
     * Turning the tablet recreates the screen: the files keep their order and grid, the address
     * book its groups list, also when it was left for another tab before two turns.
     */
    @Test
    public void theFilesAndAddressBookTabsComeBackFromATurn() throws Exception {
        // Sizes of 10 and 2000 bytes; spinner position 1 is expected to put b.bin before a.txt.
        File root = app.server.storageRoot("jdoe");
        Files.write(new File(root, "a.txt").toPath(), new byte[10]);
        Files.write(new File(root, "b.bin").toPath(), new byte[2000]);
        activity = (GlobalActivity) app.launch();
        app.logIn("jdoe", "secret", "ws1");
        // endsWith lets other root entries, such as the "My files" folder, come before the two
        // files.
        AppDriver.waitFor(() -> fileNames().endsWith("a.txt;b.bin;"));
        ((Spinner) pane("files:right").findViewById(R.id.spinnerOrderBy)).setSelection(1);
        // Switches from the list to the grid; fileNames reads whichever of the two is visible.
        pane("files:right").findViewById(R.id.toggleListThumbnails).performClick();
        String bySize = fileNames();
        assertTrue(bySize, bySize.startsWith("b.bin;a.txt;"));
        // turn returns the recreated activity, which every helper must use from here on.
        activity = (GlobalActivity) app.turn();
        AppDriver.waitFor(() -> fileNames().equals(bySize));
        assertEquals(View.VISIBLE, pane("files:right").findViewById(R.id.itemGrid).getVisibility());

        showTab(GlobalActivity.TAB_ADDRESSBOOK);
        awaitNames("Anna Smith;Paul Martin;");
        spinner().setSelection(1);
        awaitNames(" Team;");
        activity = (GlobalActivity) app.turn();
        awaitNames(" Team;");

        showTab(GlobalActivity.TAB_PROFILE);
        activity = (GlobalActivity) app.turn();
        activity = (GlobalActivity) app.turn();
        showTab(GlobalActivity.TAB_ADDRESSBOOK);
        awaitNames(" Team;");
        // The spinner's position, not only the names shown, must come back as groups.
        assertEquals(1, spinner().getSelectedItemPosition());
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Starts the app and asks it for the address book, as the dashboard and notifications do: it
     * is the first tab shown after the login.
     */
    private void start() throws Exception {
        activity = (GlobalActivity) app.launch();
        // The new intent asks for the address book tab before any login has been made.
        app.controller.newIntent(new Intent(activity, GlobalActivity.class).putExtra(
                GlobalActivity.EXTRA_SELECTED_TAB, GlobalActivity.TAB_ADDRESSBOOK));
        app.idle();
    }

    /**
     * Logs in and waits for the server's list (loaded under a loading dialog, the cache being
     * empty), its first entry shown.
     */
    private void openAddressBook(String login, String workspace) throws Exception {
        start();
        app.submitLogin(login, "secret", workspace);
        // Waits for the empty view's text, no loading dialog, and either an empty list or a shown
        // contact, so each test starts from a settled screen.
        AppDriver.waitFor(() -> listShown()
                && "No contact".equals(((TextView) pane("addressbook:left").findViewById(android.R.id.empty)).getText())
                && !showingLoading() && (list().getCount() == 0 || contactShown()));
    }

    /** A tap on the action bar's tab. */
    private void showTab(String tag) {
        ActionBar bar = activity.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (tag.equals(bar.getTabAt(i).getTag())) {
                bar.getTabAt(i).select();
            }
        }
        // Runs the main looper so the tab's fragment switch completes before a caller reads its
        // panes.
        ShadowLooper.idleMainLooper();
    }

    private String fileNames() {
        View pane = pane("files:right");
        // Reads the grid when it is visible and the list otherwise, so the same helper works
        // before and after the toggle.
        AbsListView shown = (AbsListView) pane.findViewById(
                pane.findViewById(R.id.itemGrid).getVisibility() == View.VISIBLE ? R.id.itemGrid : R.id.itemList);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < shown.getCount(); i++) {
            names.append(((Item) shown.getItemAtPosition(i)).getName()).append(';');
        }
        return names.toString();
    }

    private boolean listShown() {
        // Both checks guard pane(), which would throw if the fragment were missing.
        return activity.getSupportFragmentManager().findFragmentByTag("addressbook:left") != null
                && pane("addressbook:left") != null;
    }

    private View pane(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private ListView list() {
        return (ListView) pane("addressbook:left").findViewById(android.R.id.list);
    }

    private Spinner spinner() {
        return (Spinner) pane("addressbook:left").findViewById(R.id.spinContactType);
    }

    private ListView detailsList() {
        return (ListView) pane("addressbook:right").findViewById(R.id.listContactDetails);
    }

    private ExpandableListView groupMembers() {
        return (ExpandableListView) pane("addressbook:right").findViewById(R.id.listContacts);
    }

    private boolean contactShown() {
        return detailsList().getVisibility() == View.VISIBLE || groupMembers().getVisibility() == View.VISIBLE;
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list().getCount(); i++) {
            names.append(((Contact) list().getItemAtPosition(i)).getDisplayName()).append(';');
        }
        return names.toString();
    }

    private void awaitNames(String expected) {
        // The loading dialog must be gone too, so a list that matches while a load is still
        // running is not taken as final.
        AppDriver.waitFor(() -> expected.equals(names()) && !showingLoading());
    }

    private static boolean showingLoading() {
        // Looks only at the most recent dialog, and counts it only if it is a ProgressDialog that
        // is still showing.
        return ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog
                && ShadowAlertDialog.getLatestDialog().isShowing();
    }

    private String shownRights() {
        return rightsIn(laidOut(detailsList()));
    }

    /** Lays a list out on a tall screen, as the user would see it. */
    private static ViewGroup laidOut(ViewGroup list) {
        // 800 by 4000 pixels, exact, so the rows get child views that findViewById and appendTexts
        // can reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list;
    }

    private static String rightsIn(ViewGroup list) {
        // Takes the first read checkbox among the laid-out rows and reads its sibling checkboxes
        // from the same parent; "" means no rights row was built.
        View rights = list.findViewById(R.id.cbxRead);
        if (rights == null) {
            return "";
        }
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] { R.id.cbxRead, R.id.cbxWrite, R.id.cbxModify, R.id.cbxDelete, R.id.cbxShare }) {
            shown.append(((CheckBox) ((View) rights.getParent()).findViewById(id)).isChecked()).append(' ');
        }
        // trim drops the last space, giving for example "true true false false false".
        return shown.toString().trim();
    }

    private static String detailTexts(ViewGroup list) {
        StringBuilder texts = new StringBuilder();
        appendTexts(laidOut(list), texts);
        return texts.toString();
    }

    private static void appendTexts(View view, StringBuilder texts) {
        // CheckBox is a TextView, so it is excluded; the text of every other TextView is joined
        // with ';' in depth-first order.
        if (view instanceof TextView && !(view instanceof CheckBox)) {
            texts.append(((TextView) view).getText()).append(';');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The options menu of an activity, as its action bar holds it. */
    private static Menu menu(Activity activity) {
        // Idles first so pending menu updates run before the search.
        ShadowLooper.idleMainLooper();
        return findMenu(activity.getWindow().getDecorView());
    }

    private static Menu findMenu(View view) {
        // Depth-first search of the view tree; the first ActionMenuView's menu wins, and null
        // means the bar shows none.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = findMenu(((ViewGroup) view).getChildAt(i));
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    private static void click(Activity activity, int itemId) {
        // performIdentifierAction returns false when no item has the id, which fails the test with
        // that id in the message.
        assertTrue("no menu item " + itemId, menu(activity).performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert must still be showing, so an alert closed earlier is not read.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void answer(int button) {
        // Clicks the dialog's own button and idles so its click handler runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ShadowActivity.IntentForResult openForm(int itemId) {
        click(activity, itemId);
        // Robolectric records activities started for a result instead of launching them; the next
        // one must be the edit form.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddressBookEditActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    private static Activity formActivity(ShadowActivity.IntentForResult request) {
        // setup takes the form through create, start and resume; the wait then lets any
        // progressDialog fragment it shows go away.
        AddressBookEditActivity form = Robolectric.buildActivity(AddressBookEditActivity.class, request.intent)
                .setup().get();
        AppDriver.waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        return form;
    }

    private static void type(Activity form, int fieldId, String text) {
        ((EditText) form.findViewById(fieldId)).setText(text);
    }

    /** Saves the form and hands its result back to the address book. */
    private void save(Activity form, ShadowActivity.IntentForResult request) {
        click(form, R.id.menu_valid);
        // A refused save never finishes the form, so this wait times out rather than passes.
        AppDriver.waitFor(form::isFinishing);
        // Delivers the form's result code and intent to the address book as an activity result for
        // the intent that started the form.
        shadowOf(activity).receiveResult(request.intent, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper one task at a time until the condition holds, so that a state the next
     * task would change is seen.
     */
    private static void stepUntil(Callable<Boolean> condition) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 5000 steps; each one runs a single queued task, or jumps to a delayed task, or
        // sleeps 5 ms for background work.
        for (int i = 0; i < 5000 && !condition.call(); i++) {
            if (!main.isIdle()) {
                // One task at a time, so the condition is checked again between tasks.
                main.runOneTask();
            } else if (!main.getNextScheduledTaskTime().isZero()
                    && main.getNextScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 50) {
                // Used only for a task due within 50 ms of now; a zero next-task time is taken to
                // mean nothing is scheduled.
                main.runToNextTask();
            } else {
                Thread.sleep(5);
            }
        }
        // Checked once more after the loop, which also ends after 5000 steps.
        assertTrue("the app did not get there", condition.call());
    }
}
