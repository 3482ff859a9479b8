package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ixlalor.jam.mobile.android.rest.security.PinProtectionPolicy;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.AppUtils;
import com.ixlalor.jam.mobile.android.tablet.common.PasscodeManager;

public class PasscodeDialogFragment extends SherlockDialogFragment {

    private PasscodeListener passcodeListener;
    private boolean passcodeCanDisconnect;
    private boolean passcodeCancelable;
    private int passcodeState;
    private EditText passcodeInput;
    private TextView passcodeSubtitle;

    public static final String PASSCODE_DIALOG_TAG = "passcodeDialog";

    public static final int STATE_NEW_PIN = 20;
    public static final int STATE_CONFIRM_NEW_PIN = 21;
    public static final int STATE_CHECK_PIN = 22;

    /**
     * Create the dialog depending on the passcode state.
     */
    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder;
        Context context;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity(), AppUtils.getAlertDialogTheme());
            context = alertDialogBuilder.getContext();
        } else {
            alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
            context = getSherlockActivity().getBaseContext();
        }

        switch (passcodeState) {
        case (STATE_NEW_PIN):
            alertDialogBuilder.setTitle(R.string.ENTER_A_NEW_PIN);
            break;

        case (STATE_CONFIRM_NEW_PIN):
            alertDialogBuilder.setTitle(R.string.CONFIRM_PIN);
            break;

        case (STATE_CHECK_PIN):
            alertDialogBuilder.setTitle(R.string.ENTER_YOUR_PIN);
            break;
        }

        if (passcodeCanDisconnect) {
            alertDialogBuilder.setNegativeButton(R.string.DISCONNECT, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.forceDisconnect(getActivity());
                }
            });
        }

        // Empty listener: the OK button's click is handled in the OnShowListener
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here
            }
        });

        View root = LayoutInflater.from(context).inflate(R.layout.passcode_dialog, null);
        alertDialogBuilder.setView(root);
        passcodeInput = (EditText) root.findViewById(R.id.passcodeInput);
        passcodeSubtitle = (TextView) root.findViewById(R.id.subtitle);

        // Show the minimum length only when a new PIN is entered and the locker type is not the account
        if (PasscodeManager.getPasscodeType(getActivity()) != PinProtectionPolicy.LockerType.account
                && passcodeState != STATE_CHECK_PIN) {
            int minlength = PasscodeManager.minimumPinLength(getActivity());
            passcodeSubtitle.setText(getString(R.string.MIN_PASSCODE_LENGTH_VAR, minlength));
        }

        final AlertDialog alert = alertDialogBuilder.create();

        // To avoid the dialog to be closed after a wrong passcode is typed, override the button's OnClickListener in
        // its OnShowListener
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInt) {
                passcodeInput.requestFocus();

                Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String passcode = passcodeInput.getText().toString();
                        validatePasscode(passcode);
                    }
                });
            }
        });

        return alert;
    }

    /**
     * Backing out of a cancelable dialog tells the listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (passcodeListener != null) {
            passcodeListener.onPasscodeCancelled(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setCancelable(passcodeCancelable);
    }

    /**
     * Set the passcode state.
     */
    public void setPasscodeState(int passcodeState) {
        this.passcodeState = passcodeState;
    }

    /**
     * Set <code>passcodeCanDisconnect</code> boolean to true if the action can disconnect the user or not. If true, a
     * button will be displayed at the bottom of the passcode dialog.
     */
    public void setPasscodeCanDisconnect(boolean passcodeCanDisconnect) {
        this.passcodeCanDisconnect = passcodeCanDisconnect;
    }

    /**
     * Set <code>passcodeCancelable</code> boolean to true if the dialog is cancelable.
     */
    public void setPasscodeCancelable(boolean passcodeCancelable) {
        this.passcodeCancelable = passcodeCancelable;
    }

    public void setPasscodeListener(PasscodeListener listener) {
        this.passcodeListener = listener;
    }

    /**
     * Validate passcode entered by the user.
     */
    private void validatePasscode(String passcode) {
        boolean dismiss = passcodeListener.onPasscodeKeyedIn(PasscodeDialogFragment.this, passcode);

        if (dismiss) {
            // Passcode accepted: dismiss the dialog
            try {
                dismiss();
            } catch (NullPointerException e) {
                // Ignored
            }
        } else {
            // Passcode rejected: keep the dialog and clear the EditText so that user can try it again.
            resetPasscodeInput();
        }
    }

    private void resetPasscodeInput() {
        passcodeInput.setText("");
    }

    /**
     * Set the dialog subtitle.
     */
    public void setSubtitle(String subtitle) {
        passcodeSubtitle.setText(subtitle);
    }

    /**
     * Set the dialog title.
     */
    public void setTitle(String title) {
        getDialog().setTitle(title);
    }

    /**
     * Set error message if the passcode length is not correct.
     */
    public void setLengthError() {
        int minlength = PasscodeManager.minimumPinLength(getActivity());
        passcodeInput.setError(getString(R.string.MIN_PASSCODE_LENGTH_VAR, minlength));
    }

    /**
     * Set error message if the new passcode is the same as the old one.
     */
    public void setSamePasscodeError() {
        passcodeInput.setError(getString(R.string.PASSCODE_ALREADY_USED));
    }

    public interface PasscodeListener {

        /**
         * Called when user cancel passcode
         */
        void onPasscodeCancelled(PasscodeDialogFragment dialog);

        /**
         * Called when user type a passcode.
         * 
         * @param passcode
         * @return true if passcode is correct, false if not.
         */
        boolean onPasscodeKeyedIn(PasscodeDialogFragment dialog, String passcode);
    }
}
