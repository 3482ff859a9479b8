/*
 * Shows one address-book entry in a fragment. A single contact appears as a flat list of titled
 * sections, holding label/value rows and a read-only row of permission checkboxes. A group appears
 * as an expandable list whose groups are the member contacts and whose children are each member's
 * sections. showContactDetails is the entry point: it cancels pending requests, resets both
 * adapters and picks a list by entry type. contactToSections builds the sections for both paths
 * and may start a permission request, whose result later refills the shared rights map and redraws
 * both adapters.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.Configuration.AddressbookEntryType;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.AddressbookDetailsFragment.ContactDetailsAdapter.ContactEntry;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.AddressbookDetailsFragment.ContactDetailsAdapter.ContactSection;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.AddressbookDetailsFragment.ContactDetailsAdapter.RightsContactEntry;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.AddressbookDetailsFragment.ContactDetailsAdapter.RightsContactEntry.Right;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressbookDetailsFragment extends SherlockFragment {

	/**
	 * The two lists are created in onCreateView and shown one at a time; emptyView takes their
	 * place when no entry is set.
	 */
	private ListView detailsListView;
	private ExpandableListView expandableListView;
	private TextView txtViewGroupName;
	private TextView txtViewContactName;
	private TextView emptyView;
	private ContactDetailsAdapter adapter;
	private GroupExpandableAdapter expandableAdapter;
	private GlobalActivity activity;
	/**
	 * The entry on screen; null means nothing is selected, which also drives the menu state and is
	 * saved under the "contact" key across recreation.
	 */
	private Contact contact;
	/**
	 * Group member listing in flight, or null; cleared by its own callbacks and by cancelRequests.
	 */
	private Operation runningOperation;
	/**
	 * Permission requests still running, one per contact whose rights row is shown; added in
	 * contactToSections and removed by the callbacks or by cancelRequests.
	 */
	private final List<Operation> permissionOperations = new ArrayList<Operation>();
	private View rootView;

	/**
	 * Flattens a list of sections into one row sequence: each section contributes a header row
	 * followed by one row per entry, and rows are found by walking the sections in order.
	 */
	public static class ContactDetailsAdapter extends BaseAdapter {

		public interface ContactEntry {
		}

		/**
		 * Titled block of entries; the entries list is copied on construction, so later changes to
		 * the caller's list do not reach the adapter.
		 */
		public static class ContactSection {
			String name;
			List<ContactEntry> entries;

			public ContactSection(String name, List<ContactEntry> entries) {
				this.name = name;
				this.entries = new ArrayList<ContactEntry>(entries);
			}
		}

		/**
		 * Label/value row; the key is fixed while the value can be replaced.
		 */
		public static class KeyValueContactEntry implements ContactEntry,
				Map.Entry<String, String> {

			private final String key;
			private String value;

			public KeyValueContactEntry(String key, String value) {
				this.key = key;
				this.value = value;
			}

			@Override
			public String getKey() {
				return key;
			}

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public String setValue(String newValue) {
				this.value = newValue;
				return value;
			}
		}

		/**
		 * Row of five permission flags; getView reads every Right from the map and unboxes it, so
		 * the map must hold all five keys with non-null values.
		 */
		public static class RightsContactEntry implements ContactEntry {

			enum Right {
				READ, WRITE, MODIFY, DELETE, SHARE
			}

			/**
			 * Shared with the permission listener in contactToSections, which refills it in place,
			 * so a redraw picks up new values without rebuilding the entry.
			 */
			Map<Right, Boolean> rightsMaps;

			public RightsContactEntry(Map<Right, Boolean> rightsMaps) {
				this.rightsMaps = rightsMaps;
			}
		}

		private final LayoutInflater inflater;
		private final List<ContactSection> sections;

		/**
		 * Starts empty; rows come only through addSection.
		 */
		public ContactDetailsAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			this.sections = new ArrayList<ContactSection>();
		}

		public void addSection(ContactSection section) {
			this.sections.add(section);
			// Refreshes once per added section, so displayContact's loop triggers one refresh for
			// each section.
			notifyDataSetChanged();
		}

		public void clear() {
			this.sections.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Counts one header row per section plus its entries: sections of 9 and 3 entries give
			// 2 + 9 + 3 = 14 rows.
			int count = sections.size();
			for (ContactSection section : sections) {
				count += section.entries.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// i counts rows in the same order as getCount. With sections of 9 and 3 entries,
			// position 0 is the first header, 1 to 9 its entries, 10 the second header and 11 to
			// 13 its entries; positions past the end yield null.
			int i = 0;
			for (ContactSection section : sections) {
				if (i == position) {
					return section;
				}
				i++;
				for (ContactEntry entry : section.entries) {
					if (i == position) {
						return entry;
					}
					i++;
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// None of the row classes here override hashCode, so this is the identity hash and ids
			// follow the row objects rather than their positions.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused; every call inflates a fresh row layout chosen by the
			// row object's class.
			Object object = getItem(position);
			View view = null;
			if (object instanceof ContactSection) {
				view = inflater.inflate(
						R.layout.addressbook_contact_details_list_section,
						parent, false);
				((TextView) view.findViewById(R.id.txtViewTitle))
						.setText(((ContactSection) object).name);
			} else if (object instanceof KeyValueContactEntry) {
				view = inflater
						.inflate(R.layout.addressbook_contact_details_list_item,
								parent, false);
				((TextView) view.findViewById(R.id.txtViewLabel))
						.setText(((KeyValueContactEntry) object).getKey());
				((TextView) view.findViewById(R.id.txtViewValue))
						.setText(((KeyValueContactEntry) object).getValue());
				view.findViewById(R.id.txtViewValue).setSelected(true); // required
																		// for
																		// scrolling
																		// text.
			} else if (object instanceof RightsContactEntry) {
				RightsContactEntry entry = (RightsContactEntry) object;
				view = inflater.inflate(R.layout.addressbook_contact_rights, parent,
						false);
				// The checkboxes only mirror the map; setClickable(false) keeps taps from toggling
				// them.
				CheckBox cbx = (CheckBox) view.findViewById(R.id.cbxRead);
				cbx.setChecked(entry.rightsMaps.get(Right.READ));
				cbx.setClickable(false);
				CheckBox cbxWrite = (CheckBox) view.findViewById(R.id.cbxWrite);
				cbxWrite.setChecked(entry.rightsMaps.get(Right.WRITE));
				cbxWrite.setClickable(false);
				CheckBox cbxModify = (CheckBox) view.findViewById(R.id.cbxModify);
				cbxModify.setChecked(entry.rightsMaps.get(Right.MODIFY));
				cbxModify.setClickable(false);
				CheckBox cbxDelete = (CheckBox) view.findViewById(R.id.cbxDelete);
				cbxDelete.setChecked(entry.rightsMaps.get(Right.DELETE));
				cbxDelete.setClickable(false);
				CheckBox cbxShare = (CheckBox) view.findViewById(R.id.cbxShare);
				cbxShare.setChecked(entry.rightsMaps.get(Right.SHARE));
				cbxShare.setClickable(false);
			}
			return view;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is a section header and type 1 covers both label/value and rights rows,
			// matching getItemViewType.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Object object = getItem(position);
			return object instanceof ContactSection ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only adapter position 0, the first section header, reports disabled; the
			// contact-name header view is added as non-selectable in onCreateView.
			return position != 0;
		}

	}

	/**
	 * Lists the members of a group: each group row is a member contact, and each child row is one
	 * of that member's sections, drawn as a single view holding all its entries.
	 */
	public static class GroupExpandableAdapter extends BaseExpandableListAdapter {

		private final LayoutInflater inflater;
		private final List<Contact> contactList;
		/**
		 * Per-member sections keyed by contact; every contact in contactList needs an entry here,
		 * because getChildrenCount and getChild call methods on the looked-up list.
		 */
		private final Map<Contact, List<ContactDetailsAdapter.ContactSection>> contactsDetails;

		public GroupExpandableAdapter(Activity activity) {
			this.inflater = activity.getLayoutInflater();
			this.contactList = new ArrayList<Contact>();
			this.contactsDetails = new HashMap<Contact, List<ContactSection>>();
		}

		/**
		 * Appends rather than replaces; showContactDetails clears the adapter before parse
		 * supplies the members, so a group is listed once.
		 */
		public void addAll(List<Contact> contactList,
				Map<Contact, List<ContactDetailsAdapter.ContactSection>> contactsDetails) {
			this.contactList.addAll(contactList);
			this.contactsDetails.putAll(contactsDetails);
			notifyDataSetChanged();
		}

		public void clear() {
			this.contactList.clear();
			this.contactsDetails.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getGroupCount() {
			return contactList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			Contact contact = getGroup(groupPosition);
			// Looks up by contact, which works because parse passes the same Contact objects both
			// in the list and as map keys.
			return contactsDetails.get(contact).size();
		}

		@Override
		public Contact getGroup(int groupPosition) {
			return contactList.get(groupPosition);
		}

		@Override
		public ContactDetailsAdapter.ContactSection getChild(int groupPosition,
				int childPosition) {
			Contact group = getGroup(groupPosition);
			List<ContactDetailsAdapter.ContactSection> sectionsDetails = contactsDetails
					.get(group);
			return sectionsDetails.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return getGroup(groupPosition).getId();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Contact group = getGroup(groupPosition);
			List<ContactDetailsAdapter.ContactSection> sectionsDetails = contactsDetails
					.get(group);
			String name = sectionsDetails.get(childPosition).name;
			// Mixes the member id with the section name hash. For example, id 5 with a section
			// named "A" (hash 65) gives (5 + 31) * 31 + 65 = 1181; a null name counts as 0.
			return (group.getId() + 31) * 31 + (name == null ? 0 : name.hashCode());
		}

		@Override
		public boolean hasStableIds() {
			// Ids come from contact ids and section names, not positions, as getGroupId and
			// getChildId show.
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Contact contact = getGroup(groupPosition);
			// The row layout root is cast straight to a TextView that holds the display name.
			View view = inflater.inflate(R.layout.addressbook_group_details_list_item,
					parent, false);
			((TextView) view).setText(contact.getDisplayName());
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ContactDetailsAdapter.ContactSection section = getChild(groupPosition,
					childPosition);
			// The section layout root is used as a ViewGroup, and each entry's row is appended to
			// it; a section with no entries shows only its title.
			View view = inflater.inflate(R.layout.addressbook_group_details_list_section,
					parent, false);
			((TextView) view.findViewById(R.id.txtViewTitle)).setText(section.name);
			View entryView = null;
			for (ContactDetailsAdapter.ContactEntry entry : section.entries) {
				if (entry instanceof ContactDetailsAdapter.KeyValueContactEntry) {
					entryView = inflater.inflate(
							R.layout.addressbook_contact_details_list_item, parent,
							false);
					((TextView) entryView.findViewById(R.id.txtViewLabel))
							.setText(((ContactDetailsAdapter.KeyValueContactEntry) entry)
									.getKey());
					((TextView) entryView.findViewById(R.id.txtViewValue))
							.setText(((ContactDetailsAdapter.KeyValueContactEntry) entry)
									.getValue());
					((ViewGroup) view).addView(entryView);
				} else if (entry instanceof ContactDetailsAdapter.RightsContactEntry) {
					ContactDetailsAdapter.RightsContactEntry rentry = (ContactDetailsAdapter.RightsContactEntry) entry;
					entryView = inflater.inflate(R.layout.addressbook_contact_rights,
							parent, false);
					CheckBox cbx = (CheckBox) entryView.findViewById(R.id.cbxRead);
					cbx.setChecked(rentry.rightsMaps
							.get(ContactDetailsAdapter.RightsContactEntry.Right.READ));
					cbx.setClickable(false);
					CheckBox cbxWrite = (CheckBox) entryView.findViewById(R.id.cbxWrite);
					cbxWrite.setChecked(rentry.rightsMaps
							.get(ContactDetailsAdapter.RightsContactEntry.Right.WRITE));
					cbxWrite.setClickable(false);
					CheckBox cbxModify = (CheckBox) entryView.findViewById(R.id.cbxModify);
					cbxModify.setChecked(rentry.rightsMaps
							.get(ContactDetailsAdapter.RightsContactEntry.Right.MODIFY));
					cbxModify.setClickable(false);
					CheckBox cbxDelete = (CheckBox) entryView.findViewById(R.id.cbxDelete);
					cbxDelete.setChecked(rentry.rightsMaps
							.get(ContactDetailsAdapter.RightsContactEntry.Right.DELETE));
					cbxDelete.setClickable(false);
					CheckBox cbxShare = (CheckBox) entryView.findViewById(R.id.cbxShare);
					cbxShare.setChecked(rentry.rightsMaps
							.get(ContactDetailsAdapter.RightsContactEntry.Right.SHARE));
					cbxShare.setClickable(false);
					((ViewGroup) view).addView(entryView);
				}
			}
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are read-only summaries, so none can be selected.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this fragment contribute the add, edit and delete items built in
		// onCreateOptionsMenu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GlobalActivity; any other activity type fails this cast with a
		// ClassCastException.
		this.activity = (GlobalActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.rootView = inflater.inflate(R.layout.addressbook_contact_details_list,
				container, false);

		emptyView = (TextView) rootView.findViewById(android.R.id.empty);

		detailsListView = (ListView) this.rootView
				.findViewById(R.id.listContactDetails);
		// Both headers are inflated without a parent and added before setAdapter, with
		// isSelectable false so tapping them does nothing.
		txtViewContactName = (TextView) this.activity.getLayoutInflater().inflate(
				R.layout.addressbook_contact_details_list_header, null);
		detailsListView.addHeaderView(txtViewContactName, null, false);
		adapter = new ContactDetailsAdapter(this.activity.getLayoutInflater());
		detailsListView.setAdapter(adapter);
		expandableListView = (ExpandableListView) this.rootView
				.findViewById(R.id.listContacts);
		txtViewGroupName = (TextView) this.activity.getLayoutInflater().inflate(
				R.layout.addressbook_contact_details_list_header, null);
		// The group header differs from the contact header only by a group icon on its left.
		txtViewGroupName.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_group_black_big, 0, 0, 0);
		expandableListView.addHeaderView(txtViewGroupName, null, false);
		expandableListView.setHeaderDividersEnabled(true);
		expandableAdapter = new GroupExpandableAdapter(this.activity);
		expandableListView.setAdapter(expandableAdapter);

		// A saved contact takes precedence; otherwise the current field value is shown, and null
		// gives the empty view. showContactDetails needs the adapters and views created above, so
		// this runs last.
		if (savedInstanceState != null) {
			showContactDetails((Contact) savedInstanceState.get("contact"));
		} else {
			showContactDetails(contact);
		}
		return this.rootView;
	}

	@Override
	public void onDestroyView() {
		// Stops pending requests together with the view whose adapters their callbacks update.
		cancelRequests();
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The edit menu exists for private contacts, and with no entry shown (an empty list) to
		// add one; its items are enabled only while the internet is reachable.
		if (contact == null
				|| contact.getAddressbookEntryType() == AddressbookEntryType.PRIVATE_CONTACT) {
			inflater.inflate(R.menu.addressbook_details_menu, menu);
			MenuItem menuItem = menu.findItem(R.id.menu_add);
			if (menuItem != null) {
				// Enabled states are read only when the menu is built; the invalidateOptionsMenu
				// call in showContactDetails is what rebuilds them.
				menuItem.setEnabled(activity.isInternetReachable());
			}
			menuItem = menu.findItem(R.id.menu_delete);
			if (menuItem != null) {
				menuItem.setEnabled(activity.isInternetReachable());
				// With no contact shown, delete and edit are hidden, leaving only add.
				menuItem.setVisible(contact != null);
			}
			menuItem = menu.findItem(R.id.menu_edit);
			if (menuItem != null) {
				menuItem.setEnabled(activity.isInternetReachable());
				menuItem.setVisible(contact != null);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putSerializable requires Contact to be Serializable; a null contact is stored as null
		// and restores to the empty view.
		outState.putSerializable("contact", contact);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Add passes null to editContactDetails, while edit passes the shown contact; delete asks
		// for confirmation first.
		if (R.id.menu_add == item.getItemId()) { // add contact
			activity.editContactDetails(null);
		} else if (R.id.menu_delete == item.getItemId()) { // delete contact
			this.deleteContact();
		} else if (R.id.menu_edit == item.getItemId()) { // edit contact
			activity.editContactDetails(contact);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Cancels the group listing and every permission request still running. A cancelled request
	 * reports only later, on the main thread, so the list is not changed while it is walked.
	 */
	private void cancelRequests() {
		if (runningOperation != null) {
			OperationServiceV2.getInstance().cancelOperation(runningOperation);
			runningOperation = null;
		}
		for (Operation operation : permissionOperations) {
			OperationServiceV2.getInstance().cancelOperation(operation);
		}
		permissionOperations.clear();
	}

	public void showContactDetails(Contact contact) {

		// Cancelling first keeps results of requests for the previous entry from landing in the
		// freshly cleared adapters.
		cancelRequests();

		this.contact = contact;
		// Rebuilds the menu, since onCreateOptionsMenu depends on whether a contact is shown and
		// on its type.
		activity.invalidateOptionsMenu();
		adapter.clear();
		expandableAdapter.clear();

		if (contact == null) {
			detailsListView.setVisibility(View.GONE);
			expandableListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			// Groups go to the expandable list and every other entry type goes to the flat list.
			if (contact.getAddressbookEntryType() == AddressbookEntryType.GROUP) {
				displayGroup();
			} else {
				displayContact();
			}
		}
	}

	private void displayContact() {
		// Scrolls back to the top so a new contact does not open at the previous scroll position.
		detailsListView.smoothScrollToPosition(0);
		detailsListView.setVisibility(View.VISIBLE);
		expandableListView.setVisibility(View.GONE);
		txtViewContactName.setText(contact.getDisplayName());
		List<ContactSection> list = contactToSections(contact);
		for (ContactSection section : list) {
			adapter.addSection(section);
		}
	}

	private List<ContactSection> contactToSections(Contact contact) {
		// At most two sections: Information, which is added even when all its values are empty,
		// and Account, for non-group entries only.
		ArrayList<ContactSection> sections = new ArrayList<ContactSection>(2);
		ArrayList<ContactEntry> list = new ArrayList<ContactDetailsAdapter.ContactEntry>();
		addKeyValueEntry(contact.getEmail(), R.string.EMAIL, list);
		addKeyValueEntry(contact.getPhoneNumber(), R.string.PHONE, list);
		addKeyValueEntry(contact.getCompagny(), R.string.COMPANY, list);
		addKeyValueEntry(contact.getDepartment(), R.string.DEPARTMENT, list);
		addKeyValueEntry(contact.getRole(), R.string.ROLE, list);
		addKeyValueEntry(contact.getAddress(), R.string.ADDRESS, list);
		addKeyValueEntry(contact.getCity(), R.string.CITY, list);
		addKeyValueEntry(contact.getZipcode(), R.string.ZIPCODE, list);
		addKeyValueEntry(contact.getCountry(), R.string.COUNTRY, list);

		sections.add(new ContactSection(getString(R.string.INFORMATION), list));

		if (contact.getAddressbookEntryType() != AddressbookEntryType.GROUP) {

			ArrayList<ContactEntry> accountList = new ArrayList<ContactDetailsAdapter.ContactEntry>();
			addKeyValueEntry(contact.getLogin(), R.string.LOGIN, accountList);
			// Status and type are mapped to string resources through Contact helpers, then pass
			// through the same empty check as the other values.
			addKeyValueEntry(
					getString(Contact.getResourceIdForStatus(
							contact.getStatus(), activity)), R.string.STATUS, accountList);
			addKeyValueEntry(
					getString(Contact.getResourceIdForContactType(
							contact.getType(), activity)), R.string.TYPE, accountList);
			// The rights row and its permission request appear only when the Configuration check
			// is false and the contact has a non-empty password.
			if (!Configuration.isPackFnac()
					&& contact.getAddressbookEntryType() != AddressbookEntryType.GROUP
					&& !TextUtils.isEmpty(contact.getPassword())) {
				// Filled first from the contact's current flags so the row can be drawn at once,
				// then refilled when the permission request finishes.
				Map<RightsContactEntry.Right, Boolean> map = new HashMap<ContactDetailsAdapter.RightsContactEntry.Right, Boolean>();
				map.put(RightsContactEntry.Right.READ, contact.hasReadPermission());
				map.put(RightsContactEntry.Right.WRITE, contact.hasWritePermission());
				map.put(RightsContactEntry.Right.MODIFY, contact.hasModifyPermission());
				map.put(RightsContactEntry.Right.DELETE, contact.hasDeletePermission());
				map.put(RightsContactEntry.Right.SHARE, contact.hasSharePermission());
				accountList.add(new ContactDetailsAdapter.RightsContactEntry(map));

				// Every permission request started here is kept in permissionOperations. In group
				// mode, parse calls this once per member.
				Operation permissionOperation = OperationServiceV2.getInstance().getContactPermission(contact,
						new BaseOperationResultListener<Contact>(activity) {
							@Override
							public void operationFinished(Operation operation,
									Contact result) {
								super.operationFinished(operation, result);
								// Removed first so that a later showContactDetails or
								// onDestroyView does not cancel a finished operation.
								AddressbookDetailsFragment.this.permissionOperations.remove(operation);
								// The listener reads flags from the contact passed to
								// contactToSections, not from result, and writes them into the
								// same map the rights entry holds.
								map.clear();
								map.put(RightsContactEntry.Right.READ,
										contact.hasReadPermission());
								map.put(RightsContactEntry.Right.WRITE,
										contact.hasWritePermission());
								map.put(RightsContactEntry.Right.MODIFY,
										contact.hasModifyPermission());
								map.put(RightsContactEntry.Right.DELETE,
										contact.hasDeletePermission());
								map.put(RightsContactEntry.Right.SHARE,
										contact.hasSharePermission());
								adapter.notifyDataSetChanged();
								// Group members are shown by the expandable list.
								expandableAdapter.notifyDataSetChanged();
							}

							@Override
							public void operationFailed(Operation operation,
									OperationException operationException) {
								super.operationFailed(operation, operationException);
								AddressbookDetailsFragment.this.permissionOperations.remove(operation);
							}
						});
				// Kept so cancelRequests can stop it if another entry is shown or the view is
				// destroyed before it finishes.
				permissionOperations.add(permissionOperation);
			}

			sections.add(new ContactSection(getString(R.string.ACCOUNT_INFOS),
					accountList));
		}
		return sections;
	}

	private void displayGroup() {
		expandableListView.smoothScrollToPosition(0);
		detailsListView.setVisibility(View.GONE);
		expandableListView.setVisibility(View.VISIBLE);
		txtViewGroupName.setText(contact.getDisplayName());
		// The loading dialog is handed to the listener; the returned operation is kept so
		// cancelRequests can stop it.
		this.runningOperation = OperationServiceV2.getInstance().listContactsInGroup(contact,
				new BaseOperationResultListener<List<Contact>>(activity, UiUtils
						.showLoadingDialog(activity)) {
					@Override
					public void operationFinished(Operation operation, List<Contact> result) {
						super.operationFinished(operation, result);
						// Cleared before parse so the field does not keep pointing at a finished
						// operation.
						AddressbookDetailsFragment.this.runningOperation = null;
						AddressbookDetailsFragment.this.parse(result);
					}

					@Override
					public void operationFailed(Operation operation,
							OperationException operationException) {
						super.operationFailed(operation, operationException);
						AddressbookDetailsFragment.this.runningOperation = null;
					}
				});

	}

	/**
	 * Builds every member's sections first and then adds them in one addAll, so the list refreshes
	 * once; each member may start its own permission request through contactToSections.
	 */
	public void parse(List<Contact> contacts) {
		HashMap<Contact, List<ContactSection>> contactsDetails = new HashMap<Contact, List<ContactSection>>(
				contacts.size());
		for (Contact cont : contacts) {
			List<ContactSection> list = contactToSections(cont);
			contactsDetails.put(cont, list);
		}
		this.expandableAdapter.addAll(contacts, contactsDetails);
	}

	private void deleteContact() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The message is the DELETE_CONTACT string followed directly by the display name.
		builder.setMessage(getString(R.string.DELETE_CONTACT) + contact.getDisplayName());
		builder.setTitle(R.string.app_name);
		// No only closes the dialog; only Yes sends the delete request.
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This request is not stored in any field, so cancelRequests does not cancel it.
				OperationServiceV2.getInstance().deleteContact(
						contact,
						new BaseOperationResultListener<Contact>(activity, UiUtils
								.showLoadingDialog(activity)) {
							@Override
							public void operationFinished(Operation operation,
									Contact result) {
								super.operationFinished(operation, result);
								// On success the activity is told the contact list changed, with
								// null as argument; failures are handled by
								// BaseOperationResultListener alone.
								activity.notifyContactListChanged(null);
							}
						});
			}
		});
		builder.show();
	}

	private void addKeyValueEntry(String value, int labelResId,
			List<ContactEntry> list) {
		// TextUtils.isEmpty is true for both null and "", so either leaves the row out; the label
		// comes from getString, which needs the fragment attached.
		if (!TextUtils.isEmpty(value)) {
			list.add(new ContactDetailsAdapter.KeyValueContactEntry(getString(labelResId),
					value));
		}
	}
}
