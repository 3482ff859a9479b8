/*
 * Displays the current user's account details read from OperationServiceV2 and offers an edit
 * action. The user is fetched in onCreate so that onCreateView and the menu can check contact
 * status. It is fetched again in onResume, which fills the text views and sets the profile
 * picture, so onCreateView must already have created the view fields. A contact sees only
 * workspace, login and connection, with the personal-details block hidden and no edit menu.
 * Choosing edit hands control to the hosting GlobalActivity.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;

import java.io.File;

/**
 * Fragment showing the current user's account information.
 */
public class ProfileAccountDetailsFragment extends SherlockFragment {

	private TextView txtViewName;
	private TextView txtViewEmail;
	private TextView txtViewPhone;
	private TextView txtViewCompany;
	private TextView txtViewAddress;
	private TextView txtViewCity;
	private TextView txtViewZipCode;
	private TextView txtViewCountry;
	private TextView txtViewWorkspace;
	private TextView txtViewLogin;
	private TextView txtViewConnection;

	/**
	 * Set in onCreate so onCreateView and onCreateOptionsMenu can test isContact, then replaced in
	 * onResume so changes made while the fragment was paused are shown.
	 */
	private User user;

	/**
	 * Cast in onAttach, so a host that is not a GlobalActivity throws ClassCastException there; it
	 * supplies reachability for the menu and handles the edit action.
	 */
	private GlobalActivity activity;

	/*
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.user = OperationServiceV2.getInstance().getActualUser();

		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = (GlobalActivity) activity;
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

		View rootView = inflater.inflate(R.layout.profile_account_details,
				container, false);

		this.txtViewName = (TextView) rootView.findViewById(R.id.txtViewName);
		this.txtViewEmail = (TextView) rootView.findViewById(R.id.txtViewEmail);
		this.txtViewPhone = (TextView) rootView.findViewById(R.id.txtViewPhone);
		this.txtViewCompany = (TextView) rootView
				.findViewById(R.id.txtViewCompany);
		this.txtViewAddress = (TextView) rootView
				.findViewById(R.id.txtViewAddress);
		this.txtViewCity = (TextView) rootView.findViewById(R.id.txtViewCity);
		this.txtViewZipCode = (TextView) rootView
				.findViewById(R.id.txtViewZiptcode);
		this.txtViewCountry = (TextView) rootView
				.findViewById(R.id.txtViewCountry);
		this.txtViewWorkspace = (TextView) rootView
				.findViewById(R.id.txtViewWorkspace);
		this.txtViewLogin = (TextView) rootView.findViewById(R.id.txtViewLogin);
		this.txtViewConnection = (TextView) rootView
				.findViewById(R.id.txtViewConnection);

		// Contacts have no personal details to show, so the whole block is removed from the
		// layout; fillFields also skips those views for them.
		if (this.user.isContact()) {
			rootView.findViewById(R.id.layoutUserDetails).setVisibility(
					View.GONE);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.user = OperationServiceV2.getInstance().getActualUser();
		fillFields();
		loadProfilePicture(user);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Only non-contacts get the edit item, and its enabled state reflects network reachability
		// when the menu is built, not later changes.
		if (!this.user.isContact()) {
			inflater.inflate(R.menu.profile_account_details, menu);

			MenuItem item = menu.findItem(R.id.menu_edit);
			if (item != null) {
				item.setEnabled(activity.isInternetReachable());
				// When the Configuration pack check is true, the edit item stays in the menu but
				// is hidden.
				if (Configuration.isPackFnac()) {
					item.setVisible(false);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (R.id.menu_edit == item.getItemId()) {
			activity.editProfileDetails();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void fillFields() {
		if (!this.user.isContact()) {
			txtViewName.setText(this.user.getFirstname() + " "
					+ this.user.getLastname());
			txtViewEmail.setText(this.user.getEmail());
			txtViewPhone.setText(this.user.getPhone());
			txtViewCompany.setText(this.user.getCompany());
			txtViewAddress.setText(this.user.getAddress());
			txtViewCity.setText(this.user.getCity());
			txtViewZipCode.setText(this.user.getZipcode());
			txtViewCountry.setText(this.user.getCountry());

			// A TextView needs the selected state to run marquee scrolling, if its layout uses
			// that ellipsizing, so long values can scroll instead of being cut.
			txtViewName.setSelected(true);
			txtViewEmail.setSelected(true);
			txtViewPhone.setSelected(true);
			txtViewCompany.setSelected(true);
			txtViewAddress.setSelected(true);
			txtViewCity.setSelected(true);
			txtViewZipCode.setSelected(true);
			txtViewCountry.setSelected(true);
		}

		txtViewWorkspace.setText(this.user.getWorkspace());
		txtViewLogin.setText(this.user.getLogin());
		// The label depends only on the service's current useSLL flag, not on the user: true shows
		// HTTPS, false shows HTTP.
		txtViewConnection
				.setText((OperationServiceV2.getInstance().useSLL()) ? "HTTPS"
						: "HTTP");

		this.txtViewWorkspace.setSelected(true);
		this.txtViewLogin.setSelected(true);
		this.txtViewConnection.setSelected(true);
	}

	private void loadProfilePicture(User user) {
		File file = JamUtils.getPathForPictureProfile(user);

		// This ImageView is never added to the layout; it only turns the stored file, or the
		// fallback resource when no file exists, into a Drawable.
		ImageView imgProfilePic = new ImageView(getActivity());
		if (file.exists()) {
			Uri uri = Uri.fromFile(file);
			imgProfilePic.setImageURI(uri);
		} else {
			imgProfilePic.setImageResource(R.drawable.profil);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so they must be set first;
		// here the icon is fixed at 45 by 45 pixels beside the name.
		imgProfilePic.getDrawable().setBounds(new Rect(0, 0, 45, 45));

		txtViewName.setCompoundDrawables(imgProfilePic.getDrawable(), null,
				null, null);
	}

}
