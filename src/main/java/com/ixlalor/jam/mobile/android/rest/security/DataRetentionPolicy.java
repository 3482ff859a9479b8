package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;
import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;

import java.util.Map;

/**
 * DataRetention security policy.
 * Optionally enforces the configured data retention policy for cached files on the device.
 * This config property is used : "rententionTime".
 * Specify forceCacheRetentionTime to force cleanup strategy on cache data, and
 * forceOfflineRetentionTime to enforce cleanup on offline files.
 */
public class DataRetentionPolicy extends
        SecurityPolicy {

    public DataRetentionPolicy() {
        super("POLICY_DATA_RETENTION");
    }

    @Override
    public void setupWithOptions(Map<String, Option> securityOptions,
            SecurityPolicyListener listener, Context context) {
        // Set before any early return, so the policy is forced whether or not it ends up enabled.
        setForced(true);

        Option forceCacheOpt = securityOptions.get("forceCacheRetentionTime");
        boolean forceCleanCache = false;
        if (forceCacheOpt != null) {
            // Boolean.valueOf yields true only for "true" in any letter case. Any other value
            // counts as false.
            forceCleanCache = Boolean.valueOf(forceCacheOpt.getValue());
        }
        Option forceOfflineOpt = securityOptions.get("forceOfflineRetentionTime");
        boolean forceCleanOffline = false;
        if (forceOfflineOpt != null) {
            forceCleanOffline = Boolean.valueOf(forceOfflineOpt.getValue());
        }

        if (forceCleanCache || forceCleanOffline) {
            Option expirationTimeOption = securityOptions.get("rententionTime");
            // Only the presence of the duration is checked. Its value is cached as given, without
            // parsing.
            if (expirationTimeOption == null) {
                // retention policy enabled but no duration in config
                // disable plugin
                Log.w("DataRetentionPolicy",
                        "Retention policy enabled but no duration in config. Retention policy will be disabled");
                setEnabled(false);
                listener.policySetupComplete(this);
                return;
            }
            // The duration and both flags are cached together, and all three are removed together
            // when disabled.
            storeOption("rententionTime", expirationTimeOption.getValue(), true);
            storeOption("forceCacheRetentionTime", Boolean.toString(forceCleanCache), true);
            storeOption("forceOfflineRetentionTime", Boolean.toString(forceCleanOffline), true);

            setEnabled(true);
        }
        else {
            // disable + remove parameters
            setEnabled(false);
            // Clears values cached by an earlier enabled setup, so they do not outlive the config.
            removeOption("rententionTime");
            removeOption("forceCacheRetentionTime");
            removeOption("forceOfflineRetentionTime");
            listener.policySetupComplete(this);
            return;
        }

        listener.policySetupComplete(this);
    }

    @Override
    public void applyPolicy(SecurityPolicyListener listener, Context context) {
        // start policy enforcement
        JamStorageManager.getInstance().checkRetentionPolicy();
        listener.policyChecked(this);
    }
}
