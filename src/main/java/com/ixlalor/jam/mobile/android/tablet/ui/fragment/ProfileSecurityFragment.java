/*
 * Shows and changes the PIN settings: whether a passcode protects the app, whether data is erased,
 * and a button to change the PIN. Each action first records its flow in currentPinConfigState and
 * then starts an asynchronous step. Disabling and modifying begin with
 * activity.tryAccessingSecuredArea, and setting begins with PasscodeManager.setupPasscode. The
 * result callbacks (onAccessGranted/onAccessDenied, passcodeSetUpConfirmed/passcodeSetUpCancelled)
 * read that state to decide what to do. A modification chains a granted access into a new setup,
 * and updatePinLayout keeps the dependent rows enabled, dimmed or unticked to match the PIN box.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;
import com.ixlalor.jam.mobile.android.rest.security.PinProtectionPolicy;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.PasscodeManager;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;

import java.security.GeneralSecurityException;

public class ProfileSecurityFragment extends SherlockFragment implements JamActivity.SecuredAreaAccessListener,
        PasscodeManager.PasscodeSetupListener {

    private CheckBox cbxEnablePin;
    private CheckBox cbxEraseData;
    private Button btnModifyPin;

    private View layoutEraseData;
    private View layoutModifyPin;

    private JamActivity activity;

    /**
     * Names the flow the pending callback belongs to, because the callbacks themselves carry no
     * context; null when no flow is pending.
     */
    private PinConfigState currentPinConfigState;
    private String passcodeToConfirm;

    public ProfileSecurityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be a JamActivity, which provides the secured-area prompt and the fragment
        // manager used below.
        this.activity = (JamActivity) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.profile_security, container, false);

        cbxEnablePin = (CheckBox) rootView.findViewById(R.id.cbxEnablePin);
        cbxEraseData = (CheckBox) rootView.findViewById(R.id.cbxEraseData);
        btnModifyPin = (Button) rootView.findViewById(R.id.btnModifyPin);
        layoutEraseData = rootView.findViewById(R.id.layoutEraseData);
        layoutModifyPin = rootView.findViewById(R.id.layoutModifyPin);

        // Set initial state
        cbxEnablePin.setChecked(PasscodeManager.isSecurityPasscodeEnabled(activity));
        // When the passcode is forced, the box still shows its state but cannot be clicked to turn
        // protection off.
        cbxEnablePin.setEnabled(!PasscodeManager.isSecurityPasscodeForced(activity));

        cbxEraseData.setChecked(PasscodeManager.isErasingEnabled(activity));
        // Runs before the erase listener is attached, so unticking erase here for a disabled PIN
        // is not stored.
        updatePinLayout(cbxEnablePin.isChecked());

        // A PIN setup of this screen restored after a rotation starts again with this instance: a
        // new PIN when none is set (the box stays ticked meanwhile), else a changed one.
        final PasscodeDialogFragment setup = (PasscodeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PasscodeManager.CONFIG_PASSCODE_FRAG_TAG);
        if (setup != null && setup.isCancelable()) {
            // The tick state before forcing it on decides the flow: ticked means a PIN already
            // exists and is being changed, unticked means a first PIN is being set.
            currentPinConfigState = cbxEnablePin.isChecked() ? PinConfigState.MODIFING : PinConfigState.SETTING;
            cbxEnablePin.setChecked(true);
            PasscodeManager.setupPasscode(activity, true, this);
        }

        cbxEnablePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before onClick runs, so negating gives the state
                // before the click. A click on an unticked box gives false, which enablePin treats
                // as a request to set a PIN.
                final boolean originState = !cbxEnablePin.isChecked();
                enablePin(originState);
            }
        });

        // The listener is attached only when erasing is not forced: a forced option cannot be
        // stored.
        if (!PasscodeManager.isErasingForced(activity)) {
            cbxEraseData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores every change, including the untick that updatePinLayout(false) makes
                    // when protection is turned off.
                    PasscodeManager.setErasingEnabled(activity, isChecked);
                }
            });
        }

        btnModifyPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPin();
            }
        });

        return rootView;
    }

    private void enablePin(final boolean enableState) {
        // false means the box was unticked before the click, so a new PIN is set without
        // authentication; true means the current passcode must be entered before protection is
        // removed.
        if (!enableState) {
            PasscodeManager.getPasscodeType(activity);
            currentPinConfigState = PinConfigState.SETTING;
            // The click has already ticked the box, and it stays ticked while setup runs;
            // passcodeSetUpCancelled unticks it.
            PasscodeManager.setupPasscode(activity, true, this);
        } else {
            currentPinConfigState = PinConfigState.DISABLING;
            activity.tryAccessingSecuredArea(this);
        }
    }

    private void modifyPin() {
        // Changing the PIN needs the current passcode first; onAccessGranted then starts the
        // setup.
        currentPinConfigState = PinConfigState.MODIFING;
        activity.tryAccessingSecuredArea(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updatePinLayout(final boolean pinEnabled) {
        // Erasing enabled only if code protection is enabled and erasing isn't
        // forced
        cbxEraseData.setEnabled(!PasscodeManager.isErasingForced(activity) && pinEnabled);

        // Change pin enabled only if code protection is enabled and type
        // different from account
        btnModifyPin.setEnabled(pinEnabled
                && PasscodeManager.getPasscodeType(activity) != PinProtectionPolicy.LockerType.account);

        // View.setAlpha exists only from Honeycomb on; older devices show the rows undimmed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layoutEraseData.setAlpha(pinEnabled ? 1f : 0.6f);
            layoutModifyPin.setAlpha(pinEnabled ? 1f : 0.6f);
        }

        if (!pinEnabled) {
            // Untick erasing if pin disabled
            cbxEraseData.setChecked(false);
        }
    }

    @Override
    public void onAccessDenied() {
        // The click already unticked the box, so a denied disabling must tick it again.
        if (currentPinConfigState == PinConfigState.DISABLING) {
            cbxEnablePin.setChecked(true);
        }
        // Cleared on every denial, so a later callback does not act on a stale flow.
        currentPinConfigState = null;
    }

    @Override
    public void onAccessGranted() {
        // When used has been authenticated
        // Erase pin or allow modification
        if (currentPinConfigState == PinConfigState.DISABLING) {
            // Order: tick off and dim the UI, clear the stored passcode, then drop key protection.
            // A key failure only shows a toast and leaves the box unticked.
            cbxEnablePin.setChecked(false);
            updatePinLayout(false);
            PasscodeManager.disableSecurityPasscode(activity);
            try {
                KeysHolder.getInstance().disableProtection();
            } catch (GeneralSecurityException e) {
                Toast.makeText(getActivity(), "Error while disabling password : " + e.getMessage(), Toast.LENGTH_LONG)
                .show();
            }
            // Not cleared for MODIFING, because the setup callbacks started next still read it.
            currentPinConfigState = null;

        } else if (currentPinConfigState == PinConfigState.MODIFING) {
            // Start process
            PasscodeManager.setupPasscode(activity, true, this);
        }

    }

    @Override
    public void passcodeSetUpCancelled() {
        if (currentPinConfigState == PinConfigState.MODIFING) {
            // Nothing to do
        }
        // A cancelled modification keeps the old PIN with the box still ticked. A cancelled first
        // setup unticks the box the click had ticked.
        if (currentPinConfigState == PinConfigState.SETTING) {
            // Untick checkbox
            cbxEnablePin.setChecked(false);
        }

    }

    @Override
    public void passcodeSetUpConfirmed() {
        // Re-ticks the box for SETTING and enables the rows that need a pin. A confirmed
        // modification needs no UI change.
        if (currentPinConfigState == PinConfigState.SETTING) {
            // Enable checkbox
            cbxEnablePin.setChecked(true);
            // Enables the erase box and the modify button, unless the passcode type is account.
            updatePinLayout(true);
        }

    }

    /**
     * The flows that currentPinConfigState can name; null stands for no pending flow.
     */
    private static enum PinConfigState {
        DISABLING, SETTING, MODIFING;
    }
}
