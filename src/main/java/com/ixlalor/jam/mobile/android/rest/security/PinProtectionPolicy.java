/*
 * Turns the server's pin options into stored settings for the pin protection policy.
 * setupWithOptions reads the pin-forced flag first. When it is set, the method enables and locks
 * the policy and hands the config to setupPinType; otherwise it unlocks the policy and writes
 * unforced defaults. setupEraseData runs in both cases. The listener then gets policyChecked
 * directly, so check() is not run for this policy during a setup pass. Every value goes through
 * storeOption or removeOption of SecurityPolicy, whose last argument marks whether the user may
 * change it.
 */
package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.common.SecuredSharedPreferencesV2;
import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.common.utils.DurationUtils;

import java.util.Map;

public class PinProtectionPolicy extends SecurityPolicy {

    /**
     * Floor for any forced minimum length, and the value stored when no length or a non-positive
     * one is given.
     */
    public static final int DEFAULT_MIN_PIN_LENGTH = 4;
    /**
     * Failure count stored unforced whenever erasing data is not forced or no positive attempt
     * count is given.
     */
    public static final int DEFAULT_MAX_PIN_FAILURES = 5;

    /**
     * setupPinType only produces open, complex or account; none is never chosen in this class.
     */
    public static enum LockerType {
        none, open, complex, account
    };

    public PinProtectionPolicy() {
        // Uses securedWithoutLock instead of the base default securedWithLock for every read and
        // write of this policy's preferences.
        super(Security.POLICY_PIN_PROTECTION, SecuredSharedPreferencesV2.ProtectionType.securedWithoutLock);
    }

    @Override
    public void setupWithOptions(Map<String, Option> config, SecurityPolicyListener listener, Context context) {
        Option option = config.get(Security.OPTION_FORCE_PIN);
        boolean forcePin = false;
        if (option != null) {
            forcePin = Boolean.valueOf(option.getValue());
        }
        // Boolean.valueOf is true only for "true", ignoring case, so a missing option or any other
        // text leaves the pin unforced.
        if (forcePin) {
            if (!isEnabled()) {
                setEnabled(true);
            }
            setForced(true);
        } else {
            setForced(false);
            // Set the default values here
            storeOption(Security.OPTION_MIN_PIN_LENGTH, Integer.toString(DEFAULT_MIN_PIN_LENGTH), false);
            // Any earlier forced validity duration is dropped rather than reset, so getOptionValue
            // returns null for it until a forced setup stores one.
            removeOption(Security.OPTION_PIN_VALIDITY_DURATION);
            storeOption(Security.OPTION_PIN_TYPE, Security.PIN_TYPE_OPEN, false);
        }
        // Both flags were just written above, so this holds when the pin was forced; only then are
        // pin type, length and duration taken from the config.
        if (isEnabled() && isForced()) {
            setupPinType(config);
        }
        setupEraseData(config);
        listener.policyChecked(this);
    }

    /**
     * Erase-on-failure is forced only when the auto-delete option is present and true. Example:
     * auto-delete "true" with nbr-attempt "3" stores both forced, with 3; nbr-attempt "0" or
     * absent stores 5 unforced instead.
     */
    private void setupEraseData(Map<String, Option> config) {
        Option option = config.get(Security.OPTION_ERASE_DATA);
        boolean eraseData = false;
        boolean forced = false;
        if (option != null) {
            eraseData = Boolean.valueOf(option.getValue());
            forced = true;
        }
        Option optionAttempt = config.get(Security.OPTION_MAX_PIN_FAILURE);
        int maxFail = -1;
        if (optionAttempt != null) {
            maxFail = Integer.valueOf(optionAttempt.getValue());
        }
        if (eraseData && forced) {
            storeOption(Security.OPTION_ERASE_DATA, Boolean.toString(eraseData), true);
            if (maxFail > 0) {
                storeOption(Security.OPTION_MAX_PIN_FAILURE, Integer.toString(maxFail), true);
            } else {
                storeOption(Security.OPTION_MAX_PIN_FAILURE, Integer.toString(DEFAULT_MAX_PIN_FAILURES), false);
            }
        } else {
            // Without a forced erase, the user's last stored choice is rewritten unforced, so it
            // is kept but becomes editable; an empty or missing value is left alone.
            String oldValue = getOptionValue(Security.OPTION_ERASE_DATA);
            if (!TextUtils.isEmpty(oldValue)) {
                storeOption(Security.OPTION_ERASE_DATA, oldValue, false);
            }
            storeOption(Security.OPTION_MAX_PIN_FAILURE, Integer.toString(DEFAULT_MAX_PIN_FAILURES), false);

        }
    }

    /**
     * Maps the PINType option to a LockerType and stores it. An empty or absent value stores open
     * unforced. A known value is stored forced under its enum name, which matches the Security
     * PIN_TYPE strings; an unknown value falls back to open and is also stored forced.
     */
    private void setupPinType(Map<String, Option> config) {
        String pinType = null;
        Option option = config.get(Security.OPTION_PIN_TYPE);
        if (option != null) {
            pinType = option.getValue();
        }
        LockerType type = LockerType.open;
        if (TextUtils.isEmpty(pinType)) {
            storeOption(Security.OPTION_PIN_TYPE, Security.PIN_TYPE_OPEN, false);
        } else {
            if (Security.PIN_TYPE_OPEN.equals(pinType)) {
                type = LockerType.open;
            } else if (Security.PIN_TYPE_ACCOUNT.equals(pinType)) {
                type = LockerType.account;
            } else if (Security.PIN_TYPE_COMPLEX.equals(pinType)) {
                type = LockerType.complex;
            } else {
                Log.w("PinProtectionPolicy", "Unknown locker type " + pinType + ", using open instead");
                type = LockerType.open;
            }
            storeOption(Security.OPTION_PIN_TYPE, type.toString(), true);
        }
        // Only the open type carries a length rule and a validity duration; a forced open type
        // without a pin-length option drops any stored length.
        if (type == LockerType.open) {
            Option minPinLengthOption = config.get(Security.OPTION_MIN_PIN_LENGTH);
            if (minPinLengthOption != null) {
                setupMinPinLength(minPinLengthOption);
            } else {
                removeOption(Security.OPTION_MIN_PIN_LENGTH);
            }
            Option pinValidityDuration = config.get(Security.OPTION_PIN_VALIDITY_DURATION);
            if (pinValidityDuration != null) {
                setupPinValidityDuration(pinValidityDuration);
            }
        } else {
            if (type == LockerType.account) {
                // Account locking clears the stored passcode and resets its failure count in the
                // app's plain preferences, which sit outside the policy preferences.
                Context context = SecurityPolicyManager.getInstance().getContext();
                SharedPreferences prefs = context.getSharedPreferences("IXLALOR_JAM_PREF",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove("PREF_PASSCODE_VALUE");
                edit.putInt("PREF_PASSCODE_NB_FAILS", 0);
                edit.commit();
            }
            removeOption(Security.OPTION_MIN_PIN_LENGTH);
            removeOption(Security.OPTION_PIN_VALIDITY_DURATION);
        }
    }

    /**
     * Stores the minimal pin length
     */
    private void setupMinPinLength(Option minPinLengthOption) {
        int minPinLength = Integer.valueOf(minPinLengthOption.getValue());
        // Positive values are raised to the default floor and forced: "2" becomes 4, "6" stays 6.
        // Zero or a negative value stores 4 unforced.
        if (minPinLength > 0) {
            minPinLength = Math.max(minPinLength, DEFAULT_MIN_PIN_LENGTH);
            storeOption(Security.OPTION_MIN_PIN_LENGTH, Integer.toString(minPinLength), true);
        } else {
            storeOption(Security.OPTION_MIN_PIN_LENGTH, Integer.toString(DEFAULT_MIN_PIN_LENGTH), false);
        }
    }

    private void setupPinValidityDuration(Option option) {
        long pinValidityDuration = DurationUtils.getDurationFromISO8601(option.getValue());
        // A non-positive result from the ISO 8601 parse clears the setting instead of storing it.
        if (pinValidityDuration > 0) {
            storeOption(Security.OPTION_PIN_VALIDITY_DURATION, Long.toString(pinValidityDuration), true);
        } else {
            removeOption(Security.OPTION_PIN_VALIDITY_DURATION);
        }
    }

}
