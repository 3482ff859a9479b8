/*
 * Enables or disables the mobile-network restriction from the "disallow3GConnection" option and
 * always marks the policy forced. A missing option disables it, and the listener is told that
 * setup is complete.
 */
package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;

import com.ixlalor.jam.mobile.android.rest.common.bean.Option;

import java.util.Map;

/**
 * Disallows the mobile network.
 * parameter : disallow3GConnection (value true|false)
 */
public class DisallowMobileNetworkPolicy extends
        SecurityPolicy {

    public DisallowMobileNetworkPolicy() {
        super("POLICY_DISALLOW_MOBILE_NETWORK");
    }

    @Override
    public void setupWithOptions(Map<String, Option> securityOptions,
            SecurityPolicyListener listener, Context context) {

        Option disallowMobileOpt = securityOptions.get("disallow3GConnection");
        if (disallowMobileOpt != null) {
            // Boolean.valueOf is true only for "true", ignoring case; any other value disables the
            // policy.
            setEnabled(Boolean.valueOf(disallowMobileOpt.getValue()));
        }
        else {
            setEnabled(false);
        }

        setForced(true);
        listener.policySetupComplete(this);
    }
}
