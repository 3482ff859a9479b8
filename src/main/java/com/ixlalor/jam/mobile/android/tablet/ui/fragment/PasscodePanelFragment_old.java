/*
 * Shows a PIN-entry dialog with an on-screen keypad and hands the typed code to a listener. The
 * static showPasscodePanel methods either return the panel already registered under the tag or
 * create one. A new panel stores its cancellable, dimBackground and canDisconnect flags as
 * arguments; onCreate, onStart and setupView read them back. Keys append their String tag to the
 * passcode field, and OK is enabled only from four characters. OK passes the text to the listener,
 * whose return value decides between dismissing and clearing the field. On phones, orientation
 * changes re-inflate the layout in place and keep the typed text.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.AppUtils;

/**
 * A passcode panel which also support replacement of content
 * 
 * 
 */
@Deprecated
public class PasscodePanelFragment_old extends SherlockDialogFragment {

	/**
	 * Tag used by the two-argument showPasscodePanel, both to find an existing panel and to
	 * register a new one.
	 */
	public static final String PASSCODE_PANEL_TAG = "passcodePanel";

	/**
	 * onPasscodeCancelled is called from onCancel. onPasscodeKeyedIn receives the typed text when
	 * OK is pressed and returns true to close the panel, or false to keep it open with an emptied
	 * field.
	 */
	public interface PasscodeListener {

		public void onPasscodeCancelled(PasscodePanelFragment_old passcodePanel);

		public boolean onPasscodeKeyedIn(PasscodePanelFragment_old passcodePanel,
				String passcode);
	}

	public static PasscodePanelFragment_old showPasscodePanel(
			SherlockFragmentActivity parentActivity, boolean canDisconnect) {

		// Shorthand for a panel that is not cancellable, has a dimmed background and uses the
		// default tag.
		return PasscodePanelFragment_old.showPasscodePanel(parentActivity, false, true,
				canDisconnect, PASSCODE_PANEL_TAG);
	}

	/**
	 * Lookup-or-create, so repeated calls with one tag do not stack dialogs; the caller sets the
	 * listener on the returned instance. A fragment of another type under the same tag makes the
	 * final cast throw ClassCastException.
	 */
	public static PasscodePanelFragment_old showPasscodePanel(
			SherlockFragmentActivity parentActivity, boolean cancellable,
			boolean dimBackground, boolean canDisconnect, String tag) {

		// Check if dialog is already present
		final FragmentTransaction transaction = parentActivity
				.getSupportFragmentManager().beginTransaction();
		Fragment fragment = parentActivity.getSupportFragmentManager()
				.findFragmentByTag(tag);

		// If not found, create
		if (fragment != null) {
			fragment = (PasscodePanelFragment_old) fragment;

		} else {
			// These keys are read back in onCreate, onStart and setupView; as fragment arguments
			// they are kept when the framework re-creates the fragment.
			final Bundle b = new Bundle();
			b.putBoolean("cancellable", cancellable);
			b.putBoolean("dimBackground", dimBackground);
			b.putBoolean("canDisconnect", canDisconnect);

			Log.i(tag, "Showing Passcode Panel");
			final PasscodePanelFragment_old passcodePanel = new PasscodePanelFragment_old();
			passcodePanel.setArguments(b);

			// Commit transaction
			passcodePanel.show(transaction, tag);
			fragment = passcodePanel;
		}

		return (PasscodePanelFragment_old) fragment;
	}

	private String title;

	private String subtitle;

	private TextView edtTxtPasscode;

	private PasscodeListener listener;

	private Button btnOk;

	private Button btnDisconnect;

	private TextView txtViewSubTitle;

	private TextView txtViewTitle;

	/**
	 * Shared by every child of the keyboard layout: a key's String tag is appended to the field,
	 * while views with no String tag or an empty one do nothing.
	 */
	private OnClickListener keyClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Object object = v.getTag();

			if (object instanceof String) {
				final String key = (String) object;
				if (!TextUtils.isEmpty(key)) {
					edtTxtPasscode.append(key);
				}
			}
		}
	};

	/**
	 * New Constructor (Default)
	 */
	public PasscodePanelFragment_old() {

	}

	/**
	 * Applies the dialog style, dimmed or transparent depending on the arguments
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing flag defaults to the dimmed style here.
		if (getArguments().getBoolean("dimBackground", true)) {
			setStyle(DialogFragment.STYLE_NO_TITLE,
					R.style.JamTabletTheme_PasscodeDialog);
		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE,
					R.style.JamTabletTheme_PasscodeDialog_Transparent);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View rootView;

		// Check if device is a phone, and if the device is in portrait mode
		if (!AndroidUtils.isPhoneDevice(getActivity())
				|| AndroidUtils.isInPortraitOrientation(getActivity())) {
			rootView = inflater.inflate(R.layout.passcode_panel, container, false);

		} else {
			rootView = inflater.inflate(R.layout.passcode_panel_land, container, false);
		}

		// Setup listeners
		setupView(rootView);

		Log.i(getTag(), "onCreateView");
		return rootView;
	}

	@Override
	public void onAttach(final Activity activity) {

		super.onAttach(activity);

		Log.i(getTag(), "onAttach");
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		Log.i(getTag(), "onViewCreated");
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Only phones re-inflate, since tablets always use passcode_panel. The text is read first
		// because setupView rebinds edtTxtPasscode to the new view; restoring it fires the
		// watcher, so OK is re-enabled for four or more characters.
		if (AndroidUtils.isPhoneDevice(getActivity())) {
			final CharSequence passcode = edtTxtPasscode.getText();

			int layoutRes;
			if (AndroidUtils.isInPortraitOrientation(getActivity())) {
				layoutRes = R.layout.passcode_panel;
			} else {
				layoutRes = R.layout.passcode_panel_land;
			}

			((ViewGroup) getView()).removeAllViews();

			// Inflating with attach true into the emptied root keeps the dialog's own view and
			// window, and swaps only its content.
			final View rootView = LayoutInflater.from(getActivity()).inflate(layoutRes,
					(ViewGroup) getView(), true);
			setupView(rootView);

			edtTxtPasscode.setText(passcode);
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// Cancellable ?
		setCancelable(getArguments().getBoolean("cancellable", false));

		// Listener not defined, so dismiss immediately
		if (listener == null) {
			dismiss();
		}
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public void setPasscodeListener(final PasscodeListener listener) {
		this.listener = listener;
	}

	public void resetPasscodeField() {
		// Also fires the text watcher, which disables OK.
		edtTxtPasscode.setText("");
	}

	public void setTitle(final String title) {
		// Stored so setupView can re-apply it after each inflation; the view is updated now only
		// once it exists.
		this.title = title;

		if (txtViewTitle != null) {
			txtViewTitle.setText(title);
		}
	}

	public void setSubtitle(final String subtitle) {
		this.subtitle = subtitle;

		if (txtViewSubTitle != null) {
			txtViewSubTitle.setText(subtitle);
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {

		super.onCancel(dialog);

		if (listener != null) {
			listener.onPasscodeCancelled(this);
		}
	}

	private void validPasscode() {
		// Runs on OK; true from the listener closes the panel, false lets the user try again with
		// an empty field.
		final boolean dismiss = listener.onPasscodeKeyedIn(this, edtTxtPasscode
				.getEditableText().toString());

		if (dismiss) {
			dismiss();

		} else {
			resetPasscodeField();
		}
	}

	/**
	 * Binds the fields to a freshly inflated root. It is called from onCreateView and after each
	 * phone re-inflation, so every view field points at the current layout.
	 */
	private void setupView(final View rootView) {

		edtTxtPasscode = (TextView) rootView.findViewById(R.id.editTxtPasscode);

		// Setup buttons
		btnOk = (Button) rootView.findViewById(R.id.keyOk);
		btnDisconnect = (Button) rootView.findViewById(R.id.keyDisconnect);

		txtViewSubTitle = (TextView) rootView.findViewById(R.id.textViewSubTitle);
		txtViewTitle = (TextView) rootView.findViewById(R.id.txtViewTitle);

		final ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.layoutKeyboard);

		// The back and OK listeners are set after this loop, so they replace the key listener if
		// those buttons sit inside layoutKeyboard.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View keyView = viewGroup.getChildAt(i);
			keyView.setOnClickListener(keyClickListener);
		}

		// Listen for back button presses
		rootView.findViewById(R.id.keyBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Removes the last character on each press and does nothing when the field is
				// already empty.
				final StringBuilder sb = new StringBuilder(edtTxtPasscode.getEditableText()
						.toString());

				// Are there still characters ?
				if (sb.length() != 0) {
					// Remove one character at a time
					sb.setLength(sb.length() - 1);
					edtTxtPasscode.setText(sb.toString());
				}
			}
		});

		// Listen for validation
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				validPasscode();
			}
		});

		// The disconnect row is shown and wired only when the flag was set; otherwise it is
		// removed from the layout.
		if (getArguments().getBoolean("canDisconnect", false)) {
			rootView.findViewById(R.id.layoutDisconnect).setVisibility(View.VISIBLE);
			btnDisconnect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					AppUtils.forceDisconnect(PasscodePanelFragment_old.this
							.getActivity());
				}
			});

		} else {
			rootView.findViewById(R.id.layoutDisconnect).setVisibility(View.GONE);
		}

		// Listen for text changes (to enable/disable OK button)
		edtTxtPasscode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {

				// If the string is empty or below minimum length, just disable
				// the button
				if (TextUtils.isEmpty(s) || s.length() < 4) {
					btnOk.setEnabled(false);

				} else {
					btnOk.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});

		// Setup title
		if (TextUtils.isEmpty(title)) {
			// Written back to the field so the default title survives later re-inflations.
			title = getActivity().getString(R.string.ENTER_YOUR_PIN);
		}

		txtViewTitle.setText(title);

		txtViewSubTitle.setText(subtitle);
	}

}
