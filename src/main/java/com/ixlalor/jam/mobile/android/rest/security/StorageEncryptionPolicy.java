/*
 * Keeps storage encryption in line with the server's cipher option. setupWithOptions always marks
 * the policy forced and compares the stored enabled flag with the server value. Only when they
 * differ does it keep the listener and call the overridden setEnabled, which converts stored files
 * through JamStorageManager when a passcode exists. finishSetup reports completion to that kept
 * listener once; when the value is unchanged, setup reports completion at once.
 */
package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;

import java.util.Map;

public class StorageEncryptionPolicy extends SecurityPolicy {

    private static final String TAG = "StorageEncryption";
    /**
     * Set only while a change started by setupWithOptions is pending and null otherwise, so
     * setEnabled called from elsewhere reports to nobody.
     */
    private SecurityPolicyListener listener;

    public StorageEncryptionPolicy() {
        super(Security.POLICY_STORAGE_ENCRYPTION);
    }

    @Override
    public void setupWithOptions(Map<String, Option> config, SecurityPolicyListener listener, Context context) {
        // Clears any listener left from an earlier setup before deciding whether this one waits.
        this.listener = null;
        boolean oldValue = isEnabled();
        Option encryptionOption = config.get(Security.OPTION_FORCE_STORAGE_ENCRYPTION);
        boolean newValue = false;
        if (encryptionOption != null) {
            newValue = Boolean.valueOf(encryptionOption.getValue());
        }
        // Forced even when the cipher option is absent, which then means encryption off.
        setForced(true);
        if (oldValue != newValue) {
            this.listener = listener;
            setEnabled(newValue);
        } else {
            listener.policySetupComplete(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled == isEnabled()) {
            finishSetup();
        } else {
            Context context = SecurityPolicyManager.getInstance().getContext();
            final SharedPreferences prefs = context
                    .getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
            String passcode = prefs.getString("PREF_PASSCODE_VALUE", null);
            // Without a stored passcode the enabled flag stays as it was, so the next setup pass
            // sees the same difference and tries again.
            if (TextUtils.isEmpty(passcode)) {
                Log.w(TAG, "Unable to force storage encryption, no pin protection is available");
                finishSetup();
            } else {
                setupEncryption(enabled);
            }

        }
    }

    private void setupEncryption(boolean enabled) {
        User actualUser = OperationServiceV2.getInstance().getActualUser();
        // The files are converted while the stored flag still gives the old mode, which
        // enableStorageEncryption compares with. The new flag is stored before setup completes so
        // the chain continues with it.
        if (actualUser == null) {
            // Without a signed-in user no files are converted, but the flag below is still
            // updated.
            Log.w(TAG, "No authenticated user, aborting file encryption");
        } else {
            JamStorageManager.getInstance().enableStorageEncryption(enabled);
            System.gc();
        }
        super.setEnabled(enabled);
        finishSetup();
    }

    private void finishSetup() {
        if (listener != null) {
            listener.policySetupComplete(this);
            // Cleared after the callback so that a later call cannot report a second completion.
            listener = null;
        }
    }

}
