/*
 * Reads "forceDataWypeAfterDisconnect" to decide whether data is wiped after logging off. Only a
 * present option changes state, marking the policy forced and enabling it from the value.
 */
package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;

import com.ixlalor.jam.mobile.android.rest.common.bean.Option;

import java.util.Map;

/**
 * Plugin that enforces force wipe after log off
 */
public class ForceWipeOnDisconnectPolicy extends
        SecurityPolicy {

    public ForceWipeOnDisconnectPolicy() {
        super("POLICY_FORCE_WIPE_ON_DISCONNECT");
    }

    @Override
    public void setupWithOptions(Map<String, Option> securityOptions,
            SecurityPolicyListener listener, Context context) {

        Option disallowMobileOpt = securityOptions.get("forceDataWypeAfterDisconnect");
        // When the option is absent, the forced and enabled flags keep their previous values, yet
        // setup is still reported complete.
        if (disallowMobileOpt != null) {
            setForced(true);
            setEnabled(Boolean.valueOf(disallowMobileOpt.getValue()));
        }
        listener.policySetupComplete(this);
    }
}
