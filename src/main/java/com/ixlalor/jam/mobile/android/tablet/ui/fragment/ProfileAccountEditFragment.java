/*
 * Edit form for the current user's profile. onCreateView loads the user from OperationServiceV2
 * and copies its fields into the text views, and the menu's validate item runs saveUser. saveUser
 * requires a first name, a last name and a valid email, then builds a modified User and sends it
 * through updateProfileInformations while a loading dialog is shown. The host activity is told
 * through ProfileAccountEditingCallback when the update succeeds or the user cancels; a failed
 * update leaves the form open. At most one update request is tracked at a time.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;

public class ProfileAccountEditFragment extends SherlockFragment {

	private TextView editFirstname;
	private TextView editLastname;
	private TextView editEmail;
	private TextView editPhone;
	private TextView editCompany;
	private TextView editAddress;
	private TextView editCity;
	private TextView editZipCode;
	private TextView editCountry;

	private User user;

	/**
	 * Update request still in flight, or null; both result callbacks clear it, and each new save
	 * cancels it and replaces it.
	 */
	private Operation runningOperation;
	/**
	 * Set in onAttach only when the host implements ProfileAccountEditingCallback; the cancel item
	 * and a successful save both report through it.
	 */
	private ProfileAccountEditingCallback callback;

	/*
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ProfileAccountEditingCallback) {
			callback = (ProfileAccountEditingCallback) activity;
		}
	}

	/*
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.profile_account_edit,
				container, false);

		this.editFirstname = (TextView) rootView
				.findViewById(R.id.editFirstName);
		this.editLastname = (TextView) rootView.findViewById(R.id.editLastName);
		this.editEmail = (TextView) rootView.findViewById(R.id.editEmail);
		this.editPhone = (TextView) rootView.findViewById(R.id.editPhone);
		this.editCompany = (TextView) rootView.findViewById(R.id.editCompany);
		this.editAddress = (TextView) rootView.findViewById(R.id.editAddress);
		this.editCity = (TextView) rootView.findViewById(R.id.editCity);
		this.editZipCode = (TextView) rootView.findViewById(R.id.editZiptcode);
		this.editCountry = (TextView) rootView.findViewById(R.id.editCountry);

		// Pressing the keyboard's Next action on the first name moves focus to the last name; any
		// other action returns false so default handling applies.
		this.editFirstname
				.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean result;
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							editLastname.requestFocus();
							result = true;
						} else {
							result = false;
						}

						return result;
					}
				});

		// The user is read here rather than in onCreate, so every new view shows the current
		// stored values; fillFields needs both the views and the user.
		user = OperationServiceV2.getInstance().getActualUser();
		fillFields();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.edit_form_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cancel and validate are handled here and return true; any other item goes to the
		// superclass.
		boolean result = true;
		if (R.id.menu_cancel == item.getItemId()) {
			callback.profileAccountEditingCancelled();
		} else if (R.id.menu_valid == item.getItemId()) {
			saveUser();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void fillFields() {
		editFirstname.setText(user.getFirstname());
		editLastname.setText(user.getLastname());
		editEmail.setText(user.getEmail());
		editPhone.setText(user.getPhone());
		editCompany.setText(user.getCompany());
		editAddress.setText(user.getAddress());
		editCity.setText(user.getCity());
		editZipCode.setText(user.getZipcode());
		editCountry.setText(user.getCountry());
	}

	private void saveUser() {
		// cancel a previous update that is still running
		if (this.runningOperation != null) {
			OperationServiceV2.getInstance().cancelOperation(runningOperation);
			this.runningOperation = null;
		}

		String firstname = editFirstname.getText().toString();
		String lastname = editLastname.getText().toString();

		// Names are checked before the email, and each failure shows a single alert and sends
		// nothing. For example, an empty last name shows the name alert even when the email is
		// also invalid.
		if (!TextUtils.isEmpty(firstname) && !TextUtils.isEmpty(lastname)) {

			String email = editEmail.getText().toString();

			// An email must be non-empty and pass JamUtils.isValidEmail, otherwise the
			// invalid-email alert is shown.
			if (!TextUtils.isEmpty(email) && JamUtils.isValidEmail(email)) {
				// The request carries a new User built from the current one, with every form field
				// overwritten by the entered text; phone, company, address, city, zip code and
				// country may be empty.
				User userToUpdate = new User(user);
				userToUpdate.setFirstname(firstname);
				userToUpdate.setLastname(lastname);
				userToUpdate.setEmail(email);
				userToUpdate.setPhone(editPhone.getText().toString());
				userToUpdate.setCompany(editCompany.getText().toString());
				userToUpdate.setAddress(editAddress.getText().toString());
				userToUpdate.setCity(editCity.getText().toString());
				userToUpdate.setZipcode(editZipCode.getText().toString());
				userToUpdate.setCountry(editCountry.getText().toString());

				// The loading dialog is shown before the request starts and is passed to the
				// listener along with the activity.
				this.runningOperation = OperationServiceV2.getInstance()
						.updateProfileInformations(
								userToUpdate,
								new BaseOperationResultListener<User>(
										getActivity(),
										UiUtils.showLoadingDialog(
												getActivity(),
												getActivity().getString(
														R.string.UPDATING))) {

									@Override
									public void operationFinished(
											Operation operation, User result) {
										super.operationFinished(operation,
												result);
										// Cleared before the host is notified, so a later save
										// does not try to cancel a request that has already
										// finished.
										runningOperation = null;

										callback.profileAccountFinished();
									}

									@Override
									public void operationFailed(
											Operation operation,
											OperationException operationException) {
										super.operationFailed(operation,
												operationException);
										// On failure only the tracked request is cleared; the form
										// stays open so the user can correct it and save again.
										runningOperation = null;
									}
								});
			} else {
				UiUtils.showAlertDialog(getActivity(), getActivity()
						.getString(R.string.INVALID_EMAIL));
			}
		} else {
			UiUtils.showAlertDialog(getActivity(), getActivity().getString(
					R.string.EMPTY_NAME_FIELS));
		}
	}

	/**
	 * Implemented by the host activity to leave editing: profileAccountFinished after a successful
	 * save, and profileAccountEditingCancelled from the cancel item.
	 */
	public interface ProfileAccountEditingCallback {
		void profileAccountFinished();

		void profileAccountEditingCancelled();
	}

}
