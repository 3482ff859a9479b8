/*
 * Shows a login dialog that collects a login, a password, a workspace and optional server and SSL
 * settings, then authenticates through OperationServiceV2 and hands the logged user to a
 * LoginListener. onCreateView binds the widgets and wires their listeners. It fills the fields
 * from saved instance state, or else from the "IXLALOR_JAM_PREF" shared preferences;
 * onSaveInstanceState writes the bundle keys that onCreateView reads back. tryLogin sets the host
 * URL and SSL flags, reloads the HTTPS connection and starts authentication, whose callbacks lead
 * to handleAuthenticationSucceed or handleAuthenticationFailed. On success the entered values are
 * stored under the PREF_ keys and the dialog dismisses; cancelling it finishes the host activity.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;

import java.util.ArrayList;

/**
 * Display login screen and login the user.
 */
public class LoginDialogFragment extends SherlockDialogFragment {

    /**
     * Keys in the "IXLALOR_JAM_PREF" preferences file. handleAuthenticationSucceed writes them
     * only after a successful login, and onCreateView reads them only when there is no saved
     * instance state.
     */
    public static final String PREF_LOGIN = "PREF_LOGIN_LOGIN";
    public static final String PREF_WORKSPACE = "PREF_LOGIN_WORKSPACE";
    public static final String PREF_SERVER = "PREF_LOGIN_SERVER";
    public static final String PREF_USE_SSL = "PREF_LOGIN_USE_SSL";
    /**
     * Holds the checked state of cbxDontUseStrongSSL as it is, without negation, both when written
     * and when read back.
     */
    public static final String PREF_USE_STRONG_SSL = "PREF_LOGIN_US_STRONG_SSL";

    /**
     * Told about each successful login; may be null, in which case a successful login only stores
     * preferences and dismisses.
     */
    private LoginListener loginListener;

    /**
     * Kept in a field so the advanced options listener can look up the options table after
     * onCreateView has returned.
     */
    protected View rootView;

    protected EditText fieldLogin;
    protected EditText fieldPassword;
    protected EditText fieldWorkspace;
    protected CheckBox advancedOptions;
    protected CheckBox cbxUseSLL;
    protected CheckBox cbxDontUseStrongSSL;
    protected EditText fieldServer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(SherlockDialogFragment.STYLE_NO_TITLE, R.style.JamTabletTheme_LoginDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_dialog_fragment, container, false);

        fieldLogin = (EditText) rootView.findViewById(R.id.editTxtLogin);
        fieldPassword = (EditText) rootView.findViewById(R.id.editTxtPassword);
        fieldWorkspace = (EditText) rootView.findViewById(R.id.editTxtWorkspace);
        advancedOptions = (CheckBox) rootView.findViewById(R.id.checkBoxOptions);
        cbxUseSLL = (CheckBox) rootView.findViewById(R.id.useSSL);
        cbxDontUseStrongSSL = (CheckBox) rootView.findViewById(R.id.useStrongSSL);
        fieldServer = (EditText) rootView.findViewById(R.id.editTxtServer);

        // Initialize fieldServer from the configured host when it is not the default server
        if (!getActivity().getText(R.string.SERVER_URL).toString().equals(Configuration.getHostUrl(getActivity()))) {
            // Pre-fills only a host that differs from R.string.SERVER_URL, so with the default
            // host configured the field stays empty.
            fieldServer.setText(Configuration.getHostUrl(getActivity()));
        }

        // SSL options are only editable for a custom server
        if ("".equals(fieldServer.getText().toString())
                || getActivity().getText(R.string.SERVER_URL).toString().equals(fieldServer.getText().toString())) {
            // For an empty or default server, SSL is forced on, the strong-SSL opt-out is forced
            // off and both boxes are locked. The text watcher below applies the same rule on every
            // later edit.
            cbxUseSLL.setChecked(true);
            cbxUseSLL.setEnabled(false);

            cbxDontUseStrongSSL.setChecked(false);
            cbxDontUseStrongSSL.setEnabled(false);
        } else {
            cbxUseSLL.setEnabled(true);
            cbxDontUseStrongSSL.setEnabled(true);
        }

        advancedOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GONE rather than INVISIBLE, so the hidden options table takes no layout space.
                final int visibility = isChecked ? View.VISIBLE : View.GONE;
                rootView.findViewById(R.id.tableLayoutOptions).setVisibility(visibility);
            }
        });

        // Reapplies the default-server rule as the user types. Clearing the field re-checks and
        // locks cbxUseSLL. Typing any other host unlocks both boxes but keeps their current
        // checked states.
        fieldServer.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Disabled SSL options in case of default server
                if ("".equals(s.toString())
                        || getActivity().getText(R.string.SERVER_URL).toString().equals(s.toString())) {
                    cbxUseSLL.setChecked(true);
                    cbxUseSLL.setEnabled(false);

                    cbxDontUseStrongSSL.setChecked(false);
                    cbxDontUseStrongSSL.setEnabled(false);
                } else {
                    cbxUseSLL.setEnabled(true);
                    cbxDontUseStrongSSL.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do here...
            }
        });

        fieldWorkspace.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action on the workspace field submits the form; any other action
                // returns false, which leaves that action to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before tryLogin, so it does not stay over the
                    // progress or alert dialog that tryLogin shows.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    tryLogin();
                    handled = true;
                }
                return handled;
            }
        });

        // Login button
        Button btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLogin();
            }
        });

        // handleAuthenticationSucceed saves to the same file name, so the values read here are the
        // ones stored by the last successful login.
        SharedPreferences preferences = getActivity().getSharedPreferences("IXLALOR_JAM_PREF",
                Context.MODE_PRIVATE);

        // Saved instance state takes precedence over preferences, so unsaved edits, including the
        // password, survive recreation. The password is never read from preferences.
        if (savedInstanceState != null) {
            // Restore field value
            fieldLogin.setText(savedInstanceState.getString("login"));
            fieldPassword.setText(savedInstanceState.getString("password"));
            fieldWorkspace.setText(savedInstanceState.getString("workspace"));
            // Default to SSL
            cbxUseSLL.setChecked(savedInstanceState.getBoolean("ssl", true));
            // The bundle holds the positive strong-SSL flag, so it is negated back into the
            // opt-out box. A missing key gives true, which leaves the box unchecked.
            cbxDontUseStrongSSL.setChecked(!savedInstanceState.getBoolean("strongSSL", true));

        } else {
            // Initialisation
            fieldLogin.setText(preferences.getString(PREF_LOGIN, ""));
            fieldWorkspace.setText(preferences.getString(PREF_WORKSPACE, ""));
            // With nothing stored yet, SSL defaults to on and the strong-SSL opt-out defaults to
            // off.
            cbxUseSLL.setChecked(preferences.getBoolean(PREF_USE_SSL, true));
            cbxDontUseStrongSSL.setChecked(preferences.getBoolean(PREF_USE_STRONG_SSL, false));

            final String server = preferences.getString(PREF_SERVER, "");
            // A stored default host is not shown, so the field stays empty. For a custom host,
            // setText fires the text watcher, which unlocks the SSL boxes.
            if (!server.equals(getActivity().getText(R.string.SERVER_URL).toString())) {
                fieldServer.setText(server);
            }
        }

        // Setup forgotten password link.
        TextView txtForgottenPwd = (TextView) rootView.findViewById(R.id.txtViewForgottenPwd);
        // The link is set up only when the layout contains this view; otherwise nothing is done.
        if (txtForgottenPwd != null) {
            final SpannableString forgottenPwdTxt = new SpannableString(getString(R.string.FORGOTTEN_PASSWORD));
            // The underline spans the whole string, from index 0 to its length, so the text looks
            // like a link.
            forgottenPwdTxt.setSpan(new UnderlineSpan(), 0, forgottenPwdTxt.length(), 0);
            txtForgottenPwd.setText(forgottenPwdTxt, TextView.BufferType.SPANNABLE);

            txtForgottenPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recoverPassword();
                }
            });
        }

        // Select All text into login field
        fieldLogin.selectAll();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back cancels the dialog, which reaches onCancel and finishes the activity. Touches
        // outside the dialog do not cancel it.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreateView. The server field is not put in the
        // bundle.
        outState.putString("login", fieldLogin.getText().toString());
        outState.putString("password", fieldPassword.getText().toString());
        outState.putString("workspace", fieldWorkspace.getText().toString());
        outState.putBoolean("ssl", cbxUseSLL.isChecked());
        // The inverse of the checkbox is stored, and onCreateView inverts it again when restoring,
        // so the box comes back in the same state.
        outState.putBoolean("strongSSL", !cbxDontUseStrongSSL.isChecked());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancelling the login dialog finishes the activity.
        getActivity().finish();
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Try to recover password
     */
    private void recoverPassword() {
        // Two paths. When isPackFnac is true, the user picks a workspace from a fixed list in a
        // chooser dialog. Otherwise the workspace typed in the form is used and must not be empty.
        if (Configuration.isPackFnac()) {
            // Let the user choose the pack version, its workspace is used for the recovery page
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.CHOOSE_PACK_FNAC_VERSIOn);

            final Spinner spinner = new Spinner(getActivity());
            spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Each pair holds a display label in first and the workspace name in second; the
            // second value goes into the recovery URL.
            final ArrayList<Pair<String, String>> versions = new ArrayList<Pair<String, String>>();
            versions.add(new Pair<String, String>("Retail pack version 2012", "packfnac"));
            versions.add(new Pair<String, String>("Retail pack version 2011", "packfnacpc2011"));

            final ArrayAdapter<Pair<String, String>> adapter = new ArrayAdapter<Pair<String, String>>(getActivity(),
                    android.R.layout.simple_spinner_item, android.R.id.text1, versions) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Without this override the row would show the Pair's toString, so both the
                    // closed view and the drop-down rows overwrite text1 with the label.
                    View view = super.getView(position, convertView, parent);
                    ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).first);
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).first);
                    return view;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            builder.setView(spinner);

            builder.setPositiveButton(R.string.RECOVER_MY_PASSWORD, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If the user never touches the spinner, this is the first entry, so the 2012
                    // workspace is used.
                    final int position = spinner.getSelectedItemPosition();
                    final String workspace = adapter.getItem(position).second;
                    // The chosen workspace is inserted unchanged, both in the path and as the
                    // workspace query parameter.
                    final String url = "http://partner.example/workspace/" + workspace
                            + "/resources/jsp/forgotten_password/forgotten_password.jsp?workspace=" + workspace
                            + "&product=easyshare&email=null&lang=fr&forgottenPasswordView=INITIAL";
                    // Opens the page in whichever app handles ACTION_VIEW for this URI; the login
                    // dialog stays open behind it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });

            builder.show();

        } else {
            final String workspace = fieldWorkspace.getText().toString();
            // With an empty workspace the user only sees an alert and no page is opened.
            if (TextUtils.isEmpty(workspace)) {
                // We need workspace for redirection to login page
                UiUtils.showAlertDialog(getActivity(), getString(R.string.WORKSPACE_NEEDED_FOR_PWD_RECOVERY));
            } else {

                // The typed workspace text goes into the query string unchanged.
                final String url = "http://sharing.example/easyshare/pagebook?workspace=" + workspace
                        + "&product=easyshare&bookName=easyshare.forgottenpassword&cthashc=start";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }

    /**
     * Try to login the user
     */
    protected void tryLogin() {
        // The connectivity check comes first, so when offline nothing changes, not even the
        // configured host.
        if (!AndroidUtils.isOnline(getActivity())) {
            // No access to internet
            UiUtils.showAlertDialog(getActivity(), getString(R.string.NO_INTERNET_ACCESS));
        } else {
            final String login = fieldLogin.getText().toString();
            final String password = fieldPassword.getText().toString();
            final String workspace = fieldWorkspace.getText().toString();

            // Initialize server
            final String server;
            // An empty server field means the default R.string.SERVER_URL host.
            if ("".equals(fieldServer.getText().toString())) {
                server = getActivity().getText(R.string.SERVER_URL).toString();
            } else {
                server = fieldServer.getText().toString();
            }
            // The host is saved before the fields are validated, so an attempt rejected for empty
            // fields still changes the configured host.
            Configuration.setHostUrl(server, getActivity());

            // Login, password and workspace must all be non-empty; only the server field may be
            // left empty.
            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(workspace)) {
                // All fields are fulfilled.
                final ProgressDialog progressDialog = UiUtils.showLoadingDialog(getActivity());
                // Initialize SSL
                if (AndroidUtils.isInDebugMode(getActivity()) || (!Configuration.forceSSL() && cbxUseSLL != null)) {
                    // The checkbox is honoured only in debug mode or when SSL is not forced, and
                    // on that path isPackFnac turns SSL off. Otherwise SSL is forced on.
                    final boolean useSLL = (Configuration.isPackFnac() ? false : cbxUseSLL.isChecked());
                    OperationServiceV2.getInstance().setUseSSL(useSLL);
                } else {
                    // Force SSL
                    OperationServiceV2.getInstance().setUseSSL(true);
                }

                // Initialize strong SSL
                {
                    // Strong SSL is the inverse of the opt-out box and is always off when
                    // isPackFnac is true. For example, with the box unchecked and isPackFnac
                    // false, strong SSL is true.
                    final boolean useStrongSSL = Configuration.isPackFnac() ? false : cbxDontUseStrongSSL.isChecked()
                            ? false : true;
                            OperationServiceV2.getInstance().setUseStrongSSL(useStrongSSL);
                }

                // First : Destroy and reload SSL connection
                RestProcessor.getInstance().reloadHttpsConnection(getActivity().getApplicationContext());
                // This call comes after the SSL flags are set and the connection is reloaded, so
                // the request uses the new settings. Both callbacks dismiss the progress dialog
                // before handling the outcome.
                Operation operation = OperationServiceV2.getInstance().tryAuthentication(login, password, workspace,
                        new BaseOperationResultListener<User>(getActivity(), progressDialog) {
                    @Override
                    public void operationFinished(Operation operation, User result) {
                        super.operationFinished(operation, result);
                        progressDialog.dismiss();
                        handleAuthenticationSucceed(result);
                    }

                    @Override
                    public void operationFailed(Operation operation, OperationException operationException) {
                        progressDialog.dismiss();
                        // Known authentication codes get a dedicated alert. Any other code is
                        // passed on to the base listener's failure handling.
                        if (!handleAuthenticationFailed(operationException.getCode())) {
                            super.operationFailed(operation, operationException);
                        }
                    }
                });

                // Handle operation creation failure
                if (operation == null) {
                    // A null operation means no authentication request was started, and this is
                    // reported to the user as missing internet access.
                    UiUtils.showAlertDialog(getActivity(), getString(R.string.NO_INTERNET_ACCESS));
                }

            } else {
                UiUtils.showAlertDialog(getActivity(), getString(R.string.FILL_ALL_FIELDS));
            }
        }
    }

    /**
     * Handle user's authentication succeeded.
     * 
     * @param user
     */
    @TargetApi(9)
    protected void handleAuthenticationSucceed(User user) {
        JamLogger.d(this, "User logged with account : " + user);

        // Contact accounts are refused when isPackFnac is true. The session that was just opened
        // is disconnected, and the dialog stays open with the login text selected for another
        // attempt.
        if (Configuration.isPackFnac() && user.isContact()) {
            // Contact not allowed for this pack. Show alert, disconnect and request another login.
            OperationServiceV2.getInstance().disconnect(null, true);
            UiUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.CONTACT_NOT_ALLOWED));
            // Select All text into login field
            fieldLogin.requestFocus();
            fieldLogin.selectAll();

        } else {
            // Store values in preferences
            final SharedPreferences preferences = getActivity().getSharedPreferences("IXLALOR_JAM_PREF",
                    Context.MODE_PRIVATE);
            // The login and workspace are taken from the returned User rather than the typed
            // fields. The server is stored as typed, so it is empty when the default host was
            // used.
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LoginDialogFragment.PREF_LOGIN, user.getLogin());
            editor.putString(LoginDialogFragment.PREF_WORKSPACE, user.getWorkspace());
            editor.putString(PREF_SERVER, fieldServer.getText().toString());
            editor.putBoolean(PREF_USE_SSL, cbxUseSLL.isChecked());
            editor.putBoolean(PREF_USE_STRONG_SSL, cbxDontUseStrongSSL.isChecked());

            // apply() exists from Gingerbread onward, which matches @TargetApi(9), and writes
            // asynchronously. Older versions use the synchronous commit().
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            } else {
                editor.commit();
            }

            // The listener is notified before dismiss(), while the fragment is still attached.
            if (loginListener != null) {
                loginListener.onUserLogged(user);
            }
            dismiss();
        }
    }

    /**
     * Handle error on user authentication.
     * 
     * @param errorCode
     *            error code.
     * @return true if the error has been handled.
     */
    protected boolean handleAuthenticationFailed(int errorCode) {
        // Starts as true; only the default branch clears it, so any code not listed returns false
        // and the caller falls back to the base listener.
        boolean handled = true;
        switch (errorCode) {
        case OperationException.AUTH_WRONG_LOGIN_PASSWORD:
            UiUtils.showAlertDialog(getActivity(), getString(R.string.WRONG_LOGIN_PASSWORD));
            break;

        case OperationException.AUTH_BAD_WORKSPACE:
            UiUtils.showAlertDialog(getActivity(), getString(R.string.BAD_WORKSPACE));
            break;

        case OperationException.AUTH_ACCOUNT_SUSPENDED:
            UiUtils.showAlertDialog(getActivity(), getString(R.string.ACCOUNT_SUSPENDED));
            break;

        default:
            handled = false;
        }

        return handled;
    }

    /**
     * Set through setLoginListener. onUserLogged runs only after the preferences of a successful,
     * non-refused login have been saved, and before the dialog dismisses.
     */
    public interface LoginListener {
        /**
         * Call when user logged successfully.
         * 
         * @param user
         */
        void onUserLogged(User user);
    }
}
