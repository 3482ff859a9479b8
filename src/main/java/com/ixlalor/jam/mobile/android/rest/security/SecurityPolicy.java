/*
 * Base class for every security policy. It persists a policy's enabled and forced flags and its
 * named options in the POLICY_SHARED_PREFERENCES file of SecuredSharedPreferencesV2; each option
 * is stored as a value plus a forced flag. Every accessor reaches that file through
 * SecurityPolicyManager.getInstance(), so the manager must be created with a context before any of
 * them is used. The manager drives each policy through setupWithOptions and check, and reaches the
 * next policy only when this one calls policySetupComplete or policyChecked on the listener.
 */
package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlalor.jam.mobile.android.rest.common.SecuredSharedPreferencesV2;
import com.ixlalor.jam.mobile.android.rest.common.SecuredSharedPreferencesV2.ProtectionType;
import com.ixlalor.jam.mobile.android.rest.common.bean.Option;

import java.util.Map;

public class SecurityPolicy {

    /**
     * Key parts; combined with the identifier, they keep each policy's entries apart in the one
     * shared file.
     */
    public static final String POLICY_PREFS = "POLICY_SHARED_PREFERENCES";
    public static final String PREF_POLICY_PREFIX = "policy_";
    public static final String PREF_ENABLED = "_enabled";
    public static final String PREF_FORCED = "_forced";
    public static final String PREF_OPTION_PREFIX = "_option_";
    public static final String PREF_VALUE = "_value";

    private String identifier;
    /**
     * Passed to every edit and read; the one-argument constructor uses securedWithLock.
     */
    private ProtectionType protectionType;

    /**
     * Callbacks a policy uses to hand control back: policySetupComplete after setupWithOptions,
     * policyChecked after check.
     */
    public static interface SecurityPolicyListener {
        void policySetupComplete(SecurityPolicy policy);

        void policyChecked(SecurityPolicy policy);
    }

    public SecurityPolicy(String identifier) {
        this(identifier, ProtectionType.securedWithLock);
    }

    public SecurityPolicy(String identifier, ProtectionType protectionType) {
        this.identifier = identifier;
        this.protectionType = protectionType;
    }

    public void setEnabled(boolean enabled) {
        SecuredSharedPreferencesV2 prefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(
                SecurityPolicyManager.getInstance().getContext(), POLICY_PREFS);
        SharedPreferences.Editor edit = prefs.edit(protectionType);
        edit.putBoolean(policyEnabledPref(), enabled);
        edit.commit();
    }

    public boolean isEnabled() {
        SecuredSharedPreferencesV2 prefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(
                SecurityPolicyManager.getInstance().getContext(), POLICY_PREFS);
        // Reads false when the flag was never written.
        boolean enabled = prefs.getBoolean(policyEnabledPref(), false, protectionType);
        return enabled;
    }

    public void setForced(boolean forced) {
        SecuredSharedPreferencesV2 prefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(
                SecurityPolicyManager.getInstance().getContext(), POLICY_PREFS);
        SharedPreferences.Editor edit = prefs.edit(protectionType);
        edit.putBoolean(policyForcedPref(), forced);
        edit.commit();
    }

    public boolean isForced() {
        SecuredSharedPreferencesV2 prefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(
                SecurityPolicyManager.getInstance().getContext(), POLICY_PREFS);
        boolean forced = prefs.getBoolean(policyForcedPref(), false, protectionType);
        return forced;
    }

    /**
     * Value and forced flag are written in one commit, so the pair stays together. A forced option
     * is one that SecurityPolicyManager.setOptionValue refuses to overwrite.
     */
    public void storeOption(String name, String value, boolean forced) {
        SecuredSharedPreferencesV2 prefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(
                SecurityPolicyManager.getInstance().getContext(), POLICY_PREFS);
        SharedPreferences.Editor edit = prefs.edit(protectionType);
        edit.putString(policyOptionValuePref(name), value);
        edit.putBoolean(policyOptionForcedPref(name), forced);
        edit.commit();
    }

    public String getOptionValue(String name) {
        SecuredSharedPreferencesV2 prefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(
                SecurityPolicyManager.getInstance().getContext(), POLICY_PREFS);
        // Returns null when the option was never stored or has been removed.
        String value = prefs.getString(policyOptionValuePref(name), null, protectionType);
        return value;
    }

    public boolean isOptionForced(String name) {
        SecuredSharedPreferencesV2 prefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(
                SecurityPolicyManager.getInstance().getContext(), POLICY_PREFS);
        boolean forced = prefs.getBoolean(policyOptionForcedPref(name), false, protectionType);
        return forced;
    }

    /**
     * Removes both entries written by storeOption, so isOptionForced then reads false.
     */
    public void removeOption(String name) {
        SecuredSharedPreferencesV2 prefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(
                SecurityPolicyManager.getInstance().getContext(), POLICY_PREFS);
        SharedPreferences.Editor edit = prefs.edit(protectionType);
        edit.remove(policyOptionValuePref(name));
        edit.remove(policyOptionForcedPref(name));
        edit.commit();
    }

    /**
     * The default setup ignores the config and reports completion, after which the manager runs
     * check.
     */
    public void setupWithOptions(Map<String, Option> config, SecurityPolicyListener listener, Context context) {
        listener.policySetupComplete(this);
    }

    /**
     * A disabled policy reports checked at once; an enabled one goes through applyPolicy, which
     * subclasses override and which must end with policyChecked for the chain to go on.
     */
    public void check(SecurityPolicyListener listener, Context context) {
        if (isEnabled()) {
            applyPolicy(listener, context);
        } else {
            listener.policyChecked(this);
        }
    }

    public void applyPolicy(SecurityPolicyListener listener, Context context) {
        listener.policyChecked(this);
    }

    public void reset() {
        // Do nothing by default
    }

    public void pause(Context context) {
        // Do nothing by default
    }

    private String policyEnabledPref() {
        return PREF_POLICY_PREFIX + identifier + PREF_ENABLED;
    }

    private String policyForcedPref() {
        return PREF_POLICY_PREFIX + identifier + PREF_FORCED;
    }

    /**
     * Example: identifier POLICY_PIN_PROTECTION and option PINType give
     * policy_POLICY_PIN_PROTECTION_option_PINType_value. The _option_ part keeps an option's
     * _forced key apart from the policy's own policy_POLICY_PIN_PROTECTION_forced.
     */
    private String policyOptionValuePref(String option) {
        return PREF_POLICY_PREFIX + identifier + PREF_OPTION_PREFIX + option + PREF_VALUE;
    }

    private String policyOptionForcedPref(String option) {
        return PREF_POLICY_PREFIX + identifier + PREF_OPTION_PREFIX + option + PREF_FORCED;
    }

    public String getIdentifier() {
        return identifier;
    }
}
